/*
 * Client-side proxy. It registers the two key bindings and the event handlers, clears the texture
 * and thumbnail caches on each resource reload, and hands received packets to ClientState. Each
 * client tick it advances ClientState and then opens the editor or the preset wheel on a key
 * press, but only in a world with no screen open. It also places a shortcut button on the main
 * menu beside button id 2, and it clears client state when the client leaves a server.
 */
package org.quaroro.kiura.better_character.legacy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.client.resources.IReloadableResourceManager;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.item.Item;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.client.model.ModelLoader;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;

public final class ClientProxy extends CommonProxy {
    private final WheelInput wheelInput = new WheelInput();
    private final WheelInput editorInput = new WheelInput();

    public static final KeyBinding EDITOR = new KeyBinding(
            "key.better_character.open_customization", 44, "key.categories.better_character");
    public static final KeyBinding WHEEL = new KeyBinding(
            "key.better_character.preset_wheel", 34, "key.categories.better_character");

    @Override public void preInit() {
        ClientRegistry.registerKeyBinding(EDITOR);
        ClientRegistry.registerKeyBinding(WHEEL);
        MinecraftForge.EVENT_BUS.register(this);
        MinecraftForge.EVENT_BUS.register(new LegacyRender());
    }

    @Override public void init() {
        ((IReloadableResourceManager) Minecraft.func_71410_x().func_110442_L())
                .func_110542_a(manager -> { LegacyTextures.clear(); LegacyThumbnails.clear(); });
    }

    @Override public void receive(Packet packet) {
        // ClientState holds unsynchronized static state, so the packet is queued as a task on the
        // client instead of being handled in place.
        Minecraft.func_71410_x().func_152344_a(() -> ClientState.receive(packet));
    }

    @SubscribeEvent
    public void models(ModelRegistryEvent event) {
        for (Item item : CosmeticItems.ALL_ITEMS) {
            ModelLoader.setCustomModelResourceLocation(item, 0,
                    new ModelResourceLocation(item.getRegistryName(), "inventory"));
        }
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        ClientState.tick();
        // Both inputs are polled every tick with the allowed flag passed in, so each of them sees
        // every tick even while a screen is open.
        boolean openWheel = wheelInput.pressed(
                WheelInput.down(WHEEL.func_151463_i()),
                mc.field_71462_r == null && mc.field_71439_g != null);
        boolean openEditor = editorInput.pressed(
                WheelInput.down(EDITOR.func_151463_i()),
                mc.field_71462_r == null && mc.field_71439_g != null);
        if (mc.field_71462_r == null && mc.field_71439_g != null) {
            // If both keys fire in the same tick, the editor wins.
            if (openEditor) mc.func_147108_a(new EditorScreen(null, ClientState.current()));
            else if (openWheel) mc.func_147108_a(new WheelScreen());
        }
    }

    @SubscribeEvent
    public void menu(GuiScreenEvent.InitGuiEvent.Post event) {
        if (!(event.getGui() instanceof GuiMainMenu)) return;
        // InitGui can fire again for the same menu, for example after a resize, so an existing
        // shortcut button stops a second one from being added.
        for (GuiButton button : event.getButtonList()) if (button.field_146127_k == MenuShortcutButton.ID) return;
        // This default position is used when the menu has no button with id 2.
        int x = event.getGui().field_146294_l / 2 + 104;
        int y = event.getGui().field_146295_m / 4 + 48;
        for (GuiButton button : event.getButtonList()) {
            if (button.field_146127_k == 2) {
                x = button.field_146128_h + button.field_146120_f + 4;
                // The button sits 4 pixels right of button 2 and is centred on it vertically.
                y = button.field_146129_i + (button.field_146121_g - MenuShortcutButton.SIZE) / 2;
                break;
            }
        }
        // Clamping keeps the whole button on screen: x ends up between 0 and the width minus the
        // button size.
        x = Math.max(0, Math.min(x, event.getGui().field_146294_l - MenuShortcutButton.SIZE));
        event.getButtonList().add(new MenuShortcutButton(x, y, ClientState.current()
                .getBackgroundStyle()));
    }

    @SubscribeEvent
    public void click(GuiScreenEvent.ActionPerformedEvent.Post event) {
        // The main menu is passed as the editor's parent screen.
        if (event.getGui() instanceof GuiMainMenu && event.getButton().field_146127_k == MenuShortcutButton.ID)
            Minecraft.func_71410_x().func_147108_a(new EditorScreen(event.getGui(),
                    ClientState.current()));
    }

    @SubscribeEvent
    public void disconnected(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
        // Clearing runs as a client task as well, so it stays in order with packet handling.
        Minecraft.func_71410_x().func_152344_a(() -> { ClientState.clear(); LegacyTextures.clear(); });
    }
}
