/*
 * Loads the NeoForge build of the mod in this process and drives one session from console lines,
 * with one instance holding the client, the integrated server, the local operator player Dev and
 * two event buses. The constructor sets everything up in a fixed order: mod classes and
 * subscribers, registry and payload events, reload listeners and renderer layers, key mappings,
 * then the server, Dev's login and the title screen. handle sends "/" lines to the server's
 * command dispatcher and other lines to the verbs map, then settle delivers pending connection
 * traffic, redraws the open screen and prints new sounds, music, toasts and screen changes.
 * Counters of what was already printed let each sound and toast print once.
 */
package example;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.suggestion.Suggestion;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * Plays the game's part for the NeoForge mod: loads it, starts an integrated server with the
 * operator Dev, connects the client and then runs console lines (see README "Starts").
 */
public final class NeoForgeExample {
    /**
     * The package folder modClasses walks under the code root.
     */
    private static final String MOD_PACKAGE = "org.quaroro.kiura.better_character";

    private final PrintStream out;
    /**
     * Receives the loader-time events: registries, payload handlers, reload listeners, layers and
     * key mappings.
     */
    private final IEventBus modBus = BusBuilder.builder().build();
    /**
     * Installed as NeoForge.EVENT_BUS; carries commands, logins, ticks, interaction, tracking and
     * rendering events.
     */
    private final IEventBus gameBus = BusBuilder.builder().build();
    /**
     * Shared by Dev's server listener and client listener; runPending delivers what was queued on
     * it.
     */
    private final Connection connection = new Connection();
    private final ModContainer container = new ModContainer();
    private final Map<String, Consumer<String>> verbs = new LinkedHashMap<>();
    private final Minecraft minecraft;
    private final MinecraftServer server;
    private final ServerPlayer player;
    /**
     * How many of the overworld's played sounds were printed already; settle prints only later
     * ones.
     */
    private int soundsShown;
    /**
     * Taken from RegisterKeyMappingsEvent; pressOrRelease resolves names and codes against it.
     */
    private List<KeyMapping> keyMappings;
    // The pointer, the mouse button held (-1: none) and the last frame drawn of the open screen.
    private double pointerX;
    private double pointerY;
    /**
     * Set by press and release of key.mouse.*, read by drag; click leaves it unchanged.
     */
    private int heldButton = -1;
    /**
     * Replaced whenever settle or render draws the screen; printScreen reads its widgets and text.
     */
    private GuiGraphics lastFrame;
    private Screen shownScreen;
    /**
     * Toasts and client sounds printed so far, counted the same way as soundsShown.
     */
    private int toastsShown;
    private int clientSoundsShown;

    private NeoForgeExample(PrintStream out, Path gameDirectory) throws ReflectiveOperationException, IOException {
        this.out = out;
        // ModList is set first, so code that checks for loaded mods during construction sees these
        // three ids.
        ModList.set(new ModList(Set.of("minecraft", "neoforge", "better_character")));
        // The offline UUID made from the name, also used for the client's User and both player
        // entities.
        UUID devId = UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8));
        // The Gui prints to out, so chat and overlay messages appear on the console.
        minecraft = new Minecraft(gameDirectory.toFile(), new User("Dev", devId), new Gui(out::println));
        // gameBus becomes NeoForge.EVENT_BUS before any mod class is constructed, so anything
        // registering through it lands on this bus.
        NeoForge.EVENT_BUS = gameBus;

        // The loader: the @Mod class gets the mod bus, @EventBusSubscriber classes join their bus.
        for (Class<?> type : modClasses()) {
            if (type.isAnnotationPresent(Mod.class)) {
                // The loader hands the constructor what its parameters ask for.
                Constructor<?> constructor = type.getConstructors()[0];
                Object[] arguments = new Object[constructor.getParameterCount()];
                for (int index = 0; index < arguments.length; index++) {
                    Class<?> parameter = constructor.getParameterTypes()[index];
                    // IEventBus gets the mod bus, ModContainer the container, and any other type
                    // Dist.CLIENT; e.g. (IEventBus, ModContainer, Dist) gets modBus, container,
                    // CLIENT.
                    arguments[index] = parameter == IEventBus.class ? modBus : parameter == ModContainer.class ? container : Dist.CLIENT;
                }
                constructor.newInstance(arguments);
            }
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            // Only subscribers that list Dist.CLIENT are registered; bus MOD picks modBus, any
            // other value gameBus.
            if (subscriber != null && Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : gameBus).register(type);
            }
        }
        // Registries are filled in this fixed order, then payload handlers register.
        modBus.post(new RegisterEvent(NeoForgeRegistries.ATTACHMENT_TYPES));
        modBus.post(new RegisterEvent(BuiltInRegistries.SOUND_EVENT));
        modBus.post(new RegisterEvent(BuiltInRegistries.ITEM));
        modBus.post(new RegisterEvent(BuiltInRegistries.CREATIVE_MODE_TAB));
        modBus.post(new RegisterPayloadHandlersEvent());
        // The first resource load: reload listeners run, then the renderers are built and get their layers.
        RegisterClientReloadListenersEvent reloadListeners = modBus.post(new RegisterClientReloadListenersEvent());
        // post returns the event, so the listeners it gathered are read afterwards.
        reloadListeners.listeners().forEach(listener -> {
            // Only ResourceManagerReloadListener implementations reload here; other listeners are
            // skipped.
            if (listener instanceof ResourceManagerReloadListener simple) simple.onResourceManagerReload(minecraft.getResourceManager());
        });
        modBus.post(new EntityRenderersEvent.AddLayers(minecraft.getEntityRenderDispatcher().getSkinMap()));
        // Must come before printLoaded, which lists these mappings.
        keyMappings = modBus.post(new RegisterKeyMappingsEvent()).mappings();
        printLoaded();

        // The integrated server, its commands, then Dev joins and the client connects.
        server = new MinecraftServer(false);
        // Commands are registered before any player joins, so Dev's commands and suggestions find
        // them.
        gameBus.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        ClientLevel level = new ClientLevel();
        // Dev gets permission level 4.
        player = new ServerPlayer(server, server.overworld(), "Dev", devId, 4);
        // Messages to Dev go to the client's Gui: overlay ones as the overlay message, others to
        // chat.
        player.connection = new ServerGamePacketListenerImpl(connection, () -> minecraft.player, message -> {
            if (message.overlay()) minecraft.gui.setOverlayMessage(message.text(), false);
            else minecraft.gui.addChatMessage(message.text());
        });
        server.overworld().addFreshEntity(player);
        // Added both to the overworld and to the player list that commands and stop use.
        server.getPlayerList().getPlayers().add(player);
        minecraft.level = level;
        // The client listener shares the connection and reaches the server player through the
        // supplier.
        minecraft.player = new LocalPlayer(level, devId, "Dev", new ClientPacketListener(connection, () -> player));
        level.addFreshEntity(minecraft.player);
        // The logged-in event fires once both sides exist; runPending then delivers what its
        // handlers sent.
        gameBus.post(new PlayerEvent.PlayerLoggedInEvent(player));
        connection.runPending();
        out.println("Dev joined the integrated server (operator)");
        minecraft.setScreen(new TitleScreen());
        // Prints "[screen] TitleScreen" and draws its first frame, so printScreen works from the
        // start.
        settle();

        // Verbs are registered last; handle can only be used once the constructor has returned.
        verbs.put("tick", this::tick);
        verbs.put("use", argument -> use());
        // Sets the selection directly, with no range check and no output.
        verbs.put("select", argument -> player.getInventory().selected = Integer.parseInt(argument.trim()));
        verbs.put("inv", argument -> inventory());
        verbs.put("suggest", this::suggest);
        verbs.put("join", this::join);
        verbs.put("render", argument -> render());
        verbs.put("screen", argument -> printScreen());
        verbs.put("click", this::click);
        verbs.put("drag", this::drag);
        verbs.put("scroll", this::scroll);
        // Each character goes to charTyped with modifiers 0; no key events are sent.
        verbs.put("type", text -> text.chars().forEach(character -> toScreen(screen -> screen.charTyped((char) character, 0))));
        verbs.put("key", this::key);
        verbs.put("press", argument -> pressOrRelease(argument, true));
        verbs.put("release", argument -> pressOrRelease(argument, false));
    }

    public static NeoForgeExample start(PrintStream out) {
        // The "run" folder relative to the working directory.
        return start(out, Path.of("run"));
    }

    public static NeoForgeExample start(PrintStream out, Path gameDirectory) {
        try {
            return new NeoForgeExample(out, gameDirectory);
        } catch (ReflectiveOperationException | IOException failure) {
            // A load failure, including a class modClasses cannot load, surfaces as
            // IllegalStateException.
            throw new IllegalStateException("The mod did not load", failure);
        }
    }

    public static void main(String[] args) throws IOException {
        NeoForgeExample example = start(System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            example.handle(line);
        }
        // Called once stdin ends.
        example.stop();
    }

    /** One console line: a chat command or a verb. */
    public void handle(String line) {
        if (line.isBlank()) return;
        if (line.startsWith("/")) {
            // The whole line, slash included, goes to the dispatcher as Dev's command source.
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
        } else {
            // Splits at the first space: "tick 5" gives verb tick and argument "5"; "inv" gives an
            // empty argument.
            int space = line.indexOf(' ');
            String verb = space < 0 ? line : line.substring(0, space);
            Consumer<String> action = verbs.get(verb);
            if (action == null) out.println("Unknown console command: " + verb);
            else action.accept(space < 0 ? "" : line.substring(space + 1));
        }
        // settle runs after every line, unknown verbs and commands included.
        settle();
    }

    /** The client leaves and the server stops. */
    public void stop() {
        // The client logs out first, then the server removes Dev, the client drops its player and
        // level, and the stopped event fires.
        gameBus.post(new ClientPlayerNetworkEvent.LoggingOut());
        gameBus.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.getPlayerList().getPlayers().remove(player);
        minecraft.player = null;
        minecraft.level = null;
        gameBus.post(new ServerStoppedEvent(server));
        // The client goes on ticking out of the world.
        gameBus.post(new ClientTickEvent.Post());
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    /**
     * Delivers what crossed the connection, draws a frame of the open screen (the game draws them
     * all the time) and shows what changed meanwhile: sounds, music, toasts and the screen.
     */
    private void settle() {
        // Pending traffic goes first, so the frame and the printed changes reflect delivered
        // packets.
        connection.runPending();
        // A frame that switched the screen is followed by one of the new screen.
        for (Screen drawn = null; minecraft.screen != null && minecraft.screen != drawn; ) {
            drawn = minecraft.screen;
            lastFrame = new GuiGraphics(new MultiBufferSource.BufferSource());
            drawn.render(lastFrame, (int) pointerX, (int) pointerY, 0.0F);
        }
        List<SoundEvent> sounds = server.overworld().playedSounds();
        // Prints each new sound once by advancing soundsShown.
        for (; soundsShown < sounds.size(); soundsShown++) out.println("[sound] " + sounds.get(soundsShown).getLocation());
        List<SimpleSoundInstance> clientSounds = minecraft.getSoundManager().started();
        for (; clientSoundsShown < clientSounds.size(); clientSoundsShown++) {
            SimpleSoundInstance sound = clientSounds.get(clientSoundsShown);
            // Only sounds from the MUSIC source print, but every started sound advances the
            // counter.
            if (sound.getSource() == SoundSource.MUSIC) out.println("[music] " + sound.getLocation());
        }
        for (; toastsShown < minecraft.getToasts().shown().size(); toastsShown++) out.println("[toast] " + minecraft.getToasts().shown().get(toastsShown));
        // Identity comparison; a closed screen prints as "none: back to the game".
        if (minecraft.screen != shownScreen) {
            shownScreen = minecraft.screen;
            out.println("[screen] " + (shownScreen == null ? "none: back to the game" : shownScreen.getClass().getSimpleName()));
        }
    }

    /** Input to the open screen, if any. */
    private void toScreen(Consumer<Screen> input) {
        // Without an open screen the input is dropped.
        if (minecraft.screen != null) input.accept(minecraft.screen);
    }

    /**
     * The open screen and the widgets its last frame drew (those of a screen drawn beneath it left
     * out), numbered in drawing order, then the text it drew outside its widgets.
     */
    private void printScreen() {
        Screen screen = minecraft.screen;
        // Nothing to list until a frame has been drawn.
        if (screen == null || lastFrame == null) {
            out.println("No screen is open");
            return;
        }
        out.println(screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\" " + screen.width + "x" + screen.height);
        int index = 0;
        for (GuiGraphics.DrawnWidget drawn : lastFrame.widgets()) {
            Screen owner = Screen.ownerOf(drawn.outermost());
            // Widgets owned by another screen are skipped; those with no owner are kept.
            if (owner != null && owner != screen) continue;
            AbstractWidget widget = drawn.widget();
            String label = widget.getMessage().getString();
            // index counts printed widgets only, so skipped ones leave no gaps.
            StringBuilder line = new StringBuilder(String.format("%3d \"%s\" x=%d y=%d w=%d h=%d %s", index++, label,
                    widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight(), widget.active ? "active" : "inactive"));
            if (widget instanceof EditBox box) line.append(" value=\"").append(box.getValue()).append('"');
            // The tooltip prints only when it differs from the label, with line breaks shown as "
            // / ".
            String tooltip = widget.getTooltip() == null ? label : widget.getTooltip().message().getString();
            if (!tooltip.equals(label)) line.append(" tooltip=\"").append(tooltip.replace("\n", " / ")).append('"');
            out.println(line);
        }
        // Then the text drawn outside any widget.
        lastFrame.textOutsideWidgets().forEach(text -> out.println("    text: " + text));
    }

    /** A left click by default: pressed and released at the point. */
    private void click(String argument) {
        String[] parts = argument.trim().split("\\s+");
        pointerX = Double.parseDouble(parts[0]);
        pointerY = Double.parseDouble(parts[1]);
        int button = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
        // The GLFW state changes before each callback, so the screen sees the button down during
        // mouseClicked and up during mouseReleased.
        GLFW.setMouseButtonDown(button, true);
        toScreen(screen -> screen.mouseClicked(pointerX, pointerY, button));
        GLFW.setMouseButtonDown(button, false);
        toScreen(screen -> screen.mouseReleased(pointerX, pointerY, button));
    }

    /** The pointer moves to the point; with a mouse button held (press key.mouse.left) the screen gets the drag. */
    private void drag(String argument) {
        String[] parts = argument.trim().split("\\s+");
        double x = Double.parseDouble(parts[0]);
        double y = Double.parseDouble(parts[1]);
        // The delta is from the previous pointer: (10, 10) to (15, 12) gives 5 and 2; the pointer
        // is updated afterwards.
        if (heldButton >= 0) toScreen(screen -> screen.mouseDragged(x, y, heldButton, x - pointerX, y - pointerY));
        pointerX = x;
        pointerY = y;
    }

    private void scroll(String argument) {
        String[] parts = argument.trim().split("\\s+");
        pointerX = Double.parseDouble(parts[0]);
        pointerY = Double.parseDouble(parts[1]);
        // The third number is the vertical amount; the horizontal one is always 0.
        toScreen(screen -> screen.mouseScrolled(pointerX, pointerY, 0.0, Double.parseDouble(parts[2])));
    }

    /** A key stroke to the open screen: pressed, then released. */
    private void key(String argument) {
        int code = Integer.parseInt(argument.trim());
        // Only the screen gets the stroke; no GLFW key state or mapping changes, unlike
        // pressOrRelease.
        toScreen(screen -> screen.keyPressed(code, 0, 0));
        toScreen(screen -> screen.keyReleased(code, 0, 0));
    }

    /**
     * A key held down or let go, named as a key mapping, as key.mouse.left|right|middle or by its
     * code. With no screen open a key press clicks the mappings bound to it; with one, the screen
     * gets the key.
     */
    private void pressOrRelease(String argument, boolean down) {
        String name = argument.trim();
        List<String> mouse = List.of("key.mouse.left", "key.mouse.right", "key.mouse.middle");
        if (mouse.contains(name)) {
            // The list index is the button: left 0, right 1, middle 2; releasing any of them
            // clears heldButton.
            int button = mouse.indexOf(name);
            GLFW.setMouseButtonDown(button, down);
            heldButton = down ? button : -1;
            toScreen(screen -> {
                if (down) screen.mouseClicked(pointerX, pointerY, button);
                else screen.mouseReleased(pointerX, pointerY, button);
            });
            return;
        }
        // A mapping name wins; otherwise the text is parsed as a key code.
        int code = keyMappings.stream().filter(mapping -> mapping.getName().equals(name)).findFirst()
                .map(KeyMapping::keyCode).orElseGet(() -> Integer.parseInt(name));
        GLFW.setKeyDown(code, down);
        // A press sets mappings only when no screen is open, but a release always clears them, so
        // a key held before a screen opened is still let go.
        if (down && minecraft.screen == null) {
            keyMappings.stream().filter(mapping -> mapping.keyCode() == code).forEach(mapping -> mapping.setDown(true));
        } else if (!down) {
            keyMappings.stream().filter(mapping -> mapping.keyCode() == code).forEach(mapping -> mapping.setDown(false));
        }
        // With a screen open it gets the key event either way.
        toScreen(screen -> {
            if (down) screen.keyPressed(code, 0, 0);
            else screen.keyReleased(code, 0, 0);
        });
    }

    private void tick(String argument) {
        // A blank argument means one tick.
        int count = argument.isBlank() ? 1 : Integer.parseInt(argument.trim());
        for (int index = 0; index < count; index++) {
            long started = System.nanoTime();
            // The client works first (tasks, screen tick, client tick event, game time), then the
            // server and its tick event, then settle prints what changed.
            minecraft.runAllTasks();
            toScreen(Screen::tick);
            gameBus.post(new ClientTickEvent.Post());
            if (minecraft.level != null) minecraft.level.setGameTime(minecraft.level.getGameTime() + 1);
            server.tickServer();
            gameBus.post(new ServerTickEvent.Post(server));
            settle();
            // What is left of the 50 ms tick: 12 ms of work leaves 38 ms of sleep.
            long left = 50_000_000L - (System.nanoTime() - started);
            if (left > 0) {
                try {
                    Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
                } catch (InterruptedException interrupted) {
                    // The interrupt flag is restored and the remaining ticks are skipped.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * One frame: the open screen, then each of the client's players through the player renderer of its arm width, between
     * RenderPlayerEvent.Pre and Post; prints the textures, the skin's parts, the layers that drew and the
     * height scale the pose carried meanwhile.
     */
    private void render() {
        Screen screen = minecraft.screen;
        if (screen != null) {
            // Redraws the screen now, replacing lastFrame.
            lastFrame = new GuiGraphics(new MultiBufferSource.BufferSource());
            screen.render(lastFrame, (int) pointerX, (int) pointerY, 0.0F);
            out.println(screen.getClass().getSimpleName() + ": " + lastFrame.drawn().size() + " drawn, "
                    + lastFrame.widgets().size() + " widgets");
        }
        if (minecraft.level == null) return;
        for (Player each : minecraft.level.players()) {
            // Only client player entities are drawn.
            if (!(each instanceof AbstractClientPlayer player)) continue;
            // The renderer is picked by the skin's model.
            PlayerRenderer renderer = minecraft.getEntityRenderDispatcher().getSkinMap().get(player.getSkin().model());
            PoseStack poseStack = new PoseStack();
            MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
            // A cancelled Pre skips both the drawing and the Post event.
            if (gameBus.post(new RenderPlayerEvent.Pre(player, poseStack)).isCanceled()) {
                out.println(player.getScoreboardName() + ": not drawn");
                continue;
            }
            // Copied after Pre, so it holds what Pre handlers applied before the renderer's own
            // work.
            Matrix4f applied = new Matrix4f(poseStack.last().pose());
            renderer.render(player, player.getYRot(), 1.0F, poseStack, buffers, 0xF000F0);
            gameBus.post(new RenderPlayerEvent.Post(player, poseStack));
            buffers.endBatch();
            // m11 is the y scale and the drop is -m31 / scale: m11 0.9 and m31 0.18 print scale
            // 0.90, drop -0.20; the part count is the cutout buffer's vertices divided by 24, so
            // 144 gives 6.
            float scale = applied.m11();
            out.printf(Locale.ROOT, "%s: %s model, texture %s, %d parts; layers drawn: %s; scale %.2f, drop %.2f; pose %s%n",
                    player.getScoreboardName(), player.getSkin().model(), renderer.getTextureLocation(player),
                    buffers.drawn().getOrDefault(RenderType.entityCutoutNoCull(renderer.getTextureLocation(player)), List.of()).size() / 24,
                    renderer.drawnLayers().isEmpty() ? "none" : String.join(", ", renderer.drawnLayers().stream().map(layer -> layer.getClass().getSimpleName()).toList()),
                    scale, 0.0F - applied.m31() / scale, poseStack.last().pose().equals(new Matrix4f()) ? "restored" : "left changed");
            // Every buffer this player filled, with its vertex count divided by 4.
            buffers.drawn().forEach((type, vertices) -> out.println("  " + type.texture() + " (" + type.name() + "): " + vertices.size() / 4 + " faces"));
        }
    }

    /** Right-click with the selected item: the event first, then the item's own use if not cancelled. */
    private void use() {
        // The event is posted even with an empty hand; nothing is printed.
        PlayerInteractEvent.RightClickItem event = gameBus.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND));
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        // The item's own use runs only if the event was not cancelled and the hand holds
        // something.
        if (!event.isCanceled() && !stack.isEmpty()) stack.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
    }

    private void inventory() {
        Inventory inventory = player.getInventory();
        // Empty slots are skipped; "*" marks the selected slot.
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty()) continue;
            out.println((slot == inventory.selected ? "*" : " ") + slot + ": " + stack.getCount() + " x "
                    + stack.getHoverName().getString() + " (" + BuiltInRegistries.ITEM.getKey(stack.getItem()) + ")");
        }
        out.println("selected slot " + inventory.selected);
    }

    /** The chat box's completions for a partly typed command. */
    private void suggest(String command) {
        List<String> texts = new ArrayList<>();
        // Completions for the command text as Dev, in the dispatcher's order.
        for (Suggestion suggestion : server.getCommands().suggest(player.createCommandSourceStack(), command).getList()) {
            texts.add(suggestion.getText());
        }
        out.println("suggestions: " + String.join(" ", texts));
    }

    /** Another player joins; no client of theirs runs here, so what they are sent is only kept. */
    private void join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name.trim()).getBytes(StandardCharsets.UTF_8));
        ServerPlayer other = new ServerPlayer(server, server.overworld(), name.trim(), id, 0);
        // No network connection and a message sink that drops everything.
        other.connection = new ServerGamePacketListenerImpl(null, () -> null, message -> {
        });
        server.overworld().addFreshEntity(other);
        server.getPlayerList().getPlayers().add(other);
        // A client copy so render draws them; this needs a client level, which stop clears.
        minecraft.level.addFreshEntity(new AbstractClientPlayer(minecraft.level, id, name.trim()));
        gameBus.post(new PlayerEvent.PlayerLoggedInEvent(other));
        // Tracking starts in both directions before the matching events are posted.
        player.startTracking(other);
        other.startTracking(player);
        gameBus.post(new PlayerEvent.StartTracking(player, other));
        gameBus.post(new PlayerEvent.StartTracking(other, player));
        out.println(name.trim() + " joined the game");
    }

    private void printLoaded() {
        // Items, sounds and payloads count only ids in the better_character namespace; attachment
        // types count the whole registry.
        long items = BuiltInRegistries.ITEM.entries().keySet().stream().filter(id -> id.getNamespace().equals("better_character")).count();
        long sounds = BuiltInRegistries.SOUND_EVENT.entries().keySet().stream().filter(id -> id.getNamespace().equals("better_character")).count();
        long payloads = PayloadRegistrar.registered().keySet().stream().filter(id -> id.getNamespace().equals("better_character")).count();
        out.println("Loaded better_character: " + NeoForgeRegistries.ATTACHMENT_TYPES.size() + " attachment(s), "
                + items + " items, " + sounds + " sounds, " + payloads + " payloads");
        // Every creative tab is listed.
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB.entries().values()) {
            out.println("Creative tab " + tab.getDisplayName().getString() + ": " + tab.getDisplayItems().size() + " vouchers");
        }
        for (ModConfig config : container.configs()) out.println("Config registered: " + config.type());
        for (KeyMapping mapping : keyMappings) out.println("Key mapping registered: " + mapping.getName() + " (key " + mapping.keyCode() + ", " + mapping.getCategory() + ")");
        minecraft.getEntityRenderDispatcher().getSkinMap().forEach((skin, renderer) -> out.println("Layers on the "
                + skin + " player renderer: " + String.join(", ", renderer.layers().stream().map(layer -> layer.getClass().getSimpleName()).toList())));
    }

    /** Every compiled class of the mod, as the loader scans the mod file. */
    private static List<Class<?>> modClasses() throws IOException {
        Path root;
        try {
            root = Path.of(NeoForgeExample.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException failure) {
            // The URISyntaxException is wrapped so callers handle only IOException.
            throw new IOException(failure);
        }
        Path folder = root.resolve(MOD_PACKAGE.replace('.', File.separatorChar));
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(folder)) {
            // Sorted paths keep loading and registration in the same order from run to run.
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).sorted().toList()) {
                // a/b/C.class becomes a.b.C: separators turn into dots and the trailing ".class"
                // is removed.
                String name = root.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                try {
                    classes.add(Class.forName(name, false, NeoForgeExample.class.getClassLoader()));
                } catch (ClassNotFoundException | LinkageError unreadable) {
                    // Any class that fails to load stops the scan, and start turns this into
                    // IllegalStateException.
                    throw new IOException("Cannot load " + name, unreadable);
                }
            }
        }
        return classes;
    }
}
