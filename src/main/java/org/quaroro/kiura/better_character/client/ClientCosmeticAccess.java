/*
 * Holds the server's latest cosmetic access state for this client and answers the editor's access
 * questions from it. receive replaces the state, may adopt the server's appearance for the local
 * player, submits the stored appearance on the first packet, and refreshes any open editor; clear
 * drops the state. Each query reads the volatile state into a local once, so all its checks use
 * the same packet. With no state, allows, colorPickerAllowed and limbRemovalAllowed answer true,
 * while canWithdraw and forceEnabled answer false and epoch answers 0.
 */
package org.quaroro.kiura.better_character.client;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

import org.quaroro.kiura.better_character.client.gui.CustomizationScreen;
import org.quaroro.kiura.better_character.client.gui.PresetGalleryScreen;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.quaroro.kiura.better_character.unlock.ColorChannel;
import org.quaroro.kiura.better_character.unlock.CosmeticAccessRules;
import org.quaroro.kiura.better_character.unlock.CosmeticCategory;

/** What the server last said about this client's cosmetic access (CosmeticAccessPacket). */
public final class ClientCosmeticAccess {
    /** The server's state; null while offline or before the first access packet. */
    private record State(long epoch, Set<String> denied, boolean restricted, boolean enabled, Set<String> owned) {
    }

    /**
     * Replaced as a whole record, never changed in place, so a reader holding the old reference
     * still sees one consistent packet.
     */
    private static volatile State state;

    private ClientCosmeticAccess() {
    }

    public static void receive(long epoch, Set<String> denied, boolean restricted, boolean forceAppearance,
                               CustomizationData appearance, boolean enabled, Set<String> owned) {
        // Must be taken before the assignment below, which makes state non-null.
        boolean first = state == null;
        // The sets are copied so later changes by the caller cannot alter the stored access.
        state = new State(epoch, Set.copyOf(denied), restricted, enabled, Set.copyOf(owned));
        LocalPlayer player = Minecraft.getInstance().player;
        // For example, on the first packet after joining the client has no server state for its
        // own UUID, so the sent appearance is adopted even when forceAppearance is false.
        if (player != null && (forceAppearance || !ClientCustomizationEvents.hasServerState(player.getUUID()))) {
            ClientCustomizationEvents.adoptServerAppearance(player.getUUID(), appearance);
        }
        // Runs after the new state is stored, so submitAppearance takes the new epoch from epoch()
        // for its request.
        if (first) {
            ClientCustomizationEvents.submitStored();
        }
        refreshOpenEditor();
    }

    /** An open CustomizationScreen, or one that is the parent of the open preset gallery, follows the new access. */
    private static void refreshOpenEditor() {
        Screen screen = Minecraft.getInstance().screen;
        // The gallery is checked first so the editor beneath it is refreshed even while the
        // gallery covers it.
        if (screen instanceof PresetGalleryScreen gallery) screen = gallery.parent();
        if (screen instanceof CustomizationScreen editor) editor.refreshCosmeticAccess();
    }

    public static void clear() {
        state = null;
    }

    /**
     * Does nothing for null data or while there is no state, so offline drafts keep every
     * cosmetic.
     */
    public static void sanitize(CustomizationData data) {
        State current = state;
        if (data != null && current != null) {
            CosmeticAccessRules.sanitize(data, current.denied());
        }
    }

    public static boolean allows(CosmeticCategory category, String id) {
        State current = state;
        return current == null || !current.denied().contains(category.key(id));
    }

    public static boolean canWithdraw(CosmeticCategory category, String id) {
        State current = state;
        String key = category.key(id);
        // All five conditions must hold, so offline, a disabled feature, a category that is not
        // lockable, an item not owned or an item now denied each answer false.
        return current != null && current.enabled() && category.lockable()
                && current.owned().contains(key) && !current.denied().contains(key);
    }

    /** Offline the picker is allowed, as in the 1.12.2 ClientState. */
    public static boolean colorPickerAllowed(ColorChannel channel) {
        State current = state;
        return current == null || !current.denied().contains(channel.key());
    }

    public static boolean limbRemovalAllowed() {
        State current = state;
        return current == null || !current.denied().contains(CosmeticAccessRules.LIMB_REMOVAL_DISABLED);
    }

    public static boolean forceEnabled() {
        State current = state;
        // Unlike the other flags, this defaults to false offline, because it is read from the
        // denied set's FORCE_ENABLED key.
        return current != null && current.denied().contains(CosmeticAccessRules.FORCE_ENABLED);
    }

    public static long epoch() {
        State current = state;
        return current == null ? 0L : current.epoch();
    }
}
