// Stand-in for NeoForge 21.1: only the members this project calls.
package net.neoforged.neoforge.client.event;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.neoforged.bus.api.Event;

public abstract class EntityRenderersEvent extends Event {
    /** The renderers are built; mods add their layers to them. */
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<PlayerSkin.Model, PlayerRenderer> skins;

        public AddLayers(Map<PlayerSkin.Model, PlayerRenderer> skins) {
            this.skins = skins;
        }

        public Set<PlayerSkin.Model> getSkins() {
            return skins.keySet();
        }

        /** The player renderer of an arm width; null when there is none. */
        public PlayerRenderer getSkin(PlayerSkin.Model model) {
            return skins.get(model);
        }
    }
}
