package org.quaroro.kiura.better_character;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

import org.quaroro.kiura.better_character.client.BetterCharacterClientConfig;
import org.quaroro.kiura.better_character.client.KeyMappings;
import org.quaroro.kiura.better_character.client.render.ChestBumpLayer;
import org.quaroro.kiura.better_character.client.render.CosmeticEquipmentLayer;
import org.quaroro.kiura.better_character.client.render.HairExtensionLayer;
import org.quaroro.kiura.better_character.client.render.HairExtensionRenderer;
import org.quaroro.kiura.better_character.client.render.TextureCompositor;
import org.quaroro.kiura.better_character.customization.CustomizationAttachments;
import org.quaroro.kiura.better_character.network.NetworkHandler;
import org.quaroro.kiura.better_character.sound.ModSounds;
import org.quaroro.kiura.better_character.unlock.CosmeticGameRules;
import org.quaroro.kiura.better_character.unlock.CosmeticUnlockItems;

/**
 * The NeoForge 1.21.1 mod: registers the appearance attachment, vouchers, sounds, payloads and game rule;
 * on the client also its config, player render layers, resource reload listener and key mapping.
 */
@Mod(BetterCharacterMod.MOD_ID)
public final class BetterCharacterMod {
    public static final String MOD_ID = "better_character";

    public BetterCharacterMod(IEventBus modBus, ModContainer container) {
        CustomizationAttachments.register(modBus);
        CosmeticUnlockItems.register(modBus);
        ModSounds.register(modBus);
        // Payloads are registered when the mod bus fires its registration event, not during
        // construction.
        modBus.addListener(NetworkHandler::register);
        // The game rule must be registered before any world exists.
        CosmeticGameRules.register();
        // This check keeps the nested Client class from loading on a dedicated server, so
        // client-only calls belong in Client rather than here.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            Client.register(modBus, container);
        }
    }

    /** The client-only registrations: a dedicated server never loads this class, nor the client types it names. */
    private static final class Client {
        private static void register(IEventBus modBus, ModContainer container) {
            // Only the client registers this config, so a dedicated server never creates or reads
            // the file.
            container.registerConfig(ModConfig.Type.CLIENT, BetterCharacterClientConfig.SPEC);
            modBus.addListener(Client::addLayers);
            modBus.addListener(Client::registerReloadListeners);
            modBus.addListener(KeyMappings::register);
        }

        /** The chest, hair extension and cosmetic equipment layers go on the wide and the slim player renderer. */
        private static void addLayers(EntityRenderersEvent.AddLayers event) {
            // Each skin model has its own renderer, so every renderer gets its own layer
            // instances.
            for (PlayerSkin.Model skin : event.getSkins()) {
                PlayerRenderer renderer = event.getSkin(skin);
                // A skin model without a player renderer is skipped instead of failing the whole
                // event.
                if (renderer == null) continue;
                // Layers draw in the order added, after the ones the renderer already holds.
                renderer.addLayer(new ChestBumpLayer(renderer));
                renderer.addLayer(new HairExtensionLayer(renderer));
                // The slim renderer's narrower arms are passed on, so equipment is fitted to that
                // arm width.
                renderer.addLayer(new CosmeticEquipmentLayer(renderer, skin == PlayerSkin.Model.SLIM));
            }
        }

        private static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
            // The cast picks the reload listener form that takes only the resource manager. Both
            // renderers hear of every client resource reload, the compositor first.
            event.registerReloadListener((ResourceManagerReloadListener) resourceManager -> {
                TextureCompositor.onResourceReload();
                HairExtensionRenderer.onResourceReload();
            });
        }
    }
}
