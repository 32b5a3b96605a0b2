package org.quaroro.kiura.better_character;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

import org.quaroro.kiura.better_character.customization.CustomizationAttachments;
import org.quaroro.kiura.better_character.network.NetworkHandler;
import org.quaroro.kiura.better_character.sound.ModSounds;
import org.quaroro.kiura.better_character.unlock.CosmeticGameRules;
import org.quaroro.kiura.better_character.unlock.CosmeticUnlockItems;

/** The NeoForge 1.21.1 mod: registers the appearance attachment, vouchers, sounds, payloads and game rule. */
@Mod(BetterCharacterMod.MOD_ID)
public final class BetterCharacterMod {
    public static final String MOD_ID = "better_character";

    public BetterCharacterMod(IEventBus modBus) {
        CustomizationAttachments.register(modBus);
        CosmeticUnlockItems.register(modBus);
        ModSounds.register(modBus);
        modBus.addListener(NetworkHandler::register);
        // The game rule must be registered before any world exists.
        CosmeticGameRules.register();
    }
}
