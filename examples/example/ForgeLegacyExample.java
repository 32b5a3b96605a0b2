/*
 * Loads the BetterCharacter mod the way FML does on a client, then drives a single-player session
 * from text lines. All state is static: the Minecraft instance, the running server, the local
 * player and the SAVE map persist between calls, so start must run before handle. Each line is
 * either a chat command for the local player or a key into VERBS. A world's life runs startServer,
 * then quit or stopServer; login and logout move each player's entity data out of and back into
 * SAVE, so rejoining the same world restores it. Ticks, frames and input verbs feed events to the
 * open screen, and report prints each screen change once.
 */
package example;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.integrated.IntegratedServer;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.WorldServer;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.client.model.ModelLoader;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.SidedProxy;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppedEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent.PlayerLoggedInEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent.PlayerLoggedOutEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;
import net.minecraftforge.fml.common.network.NetworkCheckHandler;
import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import net.minecraftforge.fml.relauncher.Side;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.quaroro.kiura.better_character.BetterCharacter;
import org.quaroro.kiura.better_character.legacy.Packet;

/**
 * Plays Forge 1.12.2's part for the port: loads the mod as FML does on the client, shows the main
 * menu, opens a single-player world on the integrated server with the operator player Dev, and reads
 * console lines (see {@link #handle(String)}).
 */
public final class ForgeLegacyExample {
    /** The side this start runs as. */
    static final Side SIDE = Side.CLIENT;
    /**
     * The name login compares against to decide whether the joining player becomes the client's
     * own EntityPlayerSP and whether its messages print without a name prefix.
     */
    static final String LOCAL_PLAYER = "Dev";

    /**
     * Every report goes here; start reassigns it, so anything printed before start goes to
     * System.out.
     */
    private static PrintStream out = System.out;
    /**
     * Created by load and kept for the whole process; start skips load once this is set, so later
     * starts reuse the same mod instance and its registered items.
     */
    private static BetterCharacter mod;
    private static Minecraft minecraft;
    /** The mouse on the open screen, and the screen last shown. */
    private static int mouseX;
    private static int mouseY;
    /**
     * report compares this by identity against the open screen, so each change prints once.
     */
    private static GuiScreen shown;
    /**
     * Filled by the item RegistryEvent in load, keyed by registry name in registration order;
     * nothing clears it, which matches a load that runs once per process.
     */
    private static final Map<ResourceLocation, Item> ITEMS = new LinkedHashMap<>();
    /** The world on disk, file name to compound; kept across sessions of the same world. */
    private static final Map<String, NBTTagCompound> SAVE = new HashMap<>();
    /**
     * Set by startServer and set back to null by stopServer; startServer throws while it is set,
     * and "/" lines, verbs and the tick loop test it or use it.
     */
    private static MinecraftServer server;
    /**
     * The local player's server entity; respawn replaces it, and use, select, inv and complete act
     * on it.
     */
    private static EntityPlayerMP player;

    /**
     * Lets a verb throw checked exceptions; handle catches every Exception and prints it as an
     * "Error:" line.
     */
    interface Verb {
        void run(String argument) throws Exception;
    }

    /** Console verbs besides "/<command>"; the argument is the rest of the line. */
    static final Map<String, Verb> VERBS = new LinkedHashMap<>();

    static {
        // An empty argument means one tick; a non-number throws NumberFormatException, which
        // handle prints.
        VERBS.put("tick", argument -> tick(argument.isEmpty() ? 1 : Integer.parseInt(argument)));
        VERBS.put("use", argument -> use());
        VERBS.put("select", argument -> {
            // Writes straight onto the server entity; clientTick copies field_70461_c to the
            // client player on the next tick.
            player.field_71071_by.field_70461_c = Integer.parseInt(argument);
            out.println("Selected hotbar slot " + argument);
        });
        VERBS.put("inv", argument -> inventory());
        VERBS.put("send", ForgeLegacyExample::send);
        VERBS.put("complete", argument -> out.println("[suggestions] "
                + String.join(", ", server.getCommandManager().getTabCompletions(player, argument))));
        VERBS.put("join", argument -> {
            String[] words = argument.split(" ");
            // "join Guest 1.2" logs in Guest with version 1.2 and permission level 0; with no
            // version the mod's own is sent, and "none" sends no entry at all, which acceptsPeer
            // then judges.
            login(words[0], words.length > 1 ? words[1] : BetterCharacter.VERSION, 0);
        });
        VERBS.put("leave", argument -> logout(find(argument)));
        VERBS.put("respawn", argument -> respawn());
        VERBS.put("restart", argument -> {
            // quit leaves SAVE filled, so players who rejoin the new world get back the data
            // logout stored.
            quit();
            startServer();
        });
        VERBS.put("quit", argument -> quit());
        VERBS.put("play", argument -> startServer());
        VERBS.put("screen", argument -> screen());
        VERBS.put("click", argument -> {
            int[] words = numbers(argument);
            // The button defaults to 0 when only x and y are given; press and release go to the
            // same point.
            int button = words.length > 2 ? words[2] : 0;
            mouse(words[0], words[1], button, true, 0);
            mouse(words[0], words[1], button, false, 0);
        });
        VERBS.put("drag", argument -> {
            int[] words = numbers(argument);
            // A move only (button -1); to drag, hold a button first with "press -100" and let go
            // with "release -100".
            mouse(words[0], words[1], -1, false, 0);
        });
        VERBS.put("scroll", argument -> {
            int[] words = numbers(argument);
            // The third number is the wheel amount; without it words[2] throws
            // ArrayIndexOutOfBoundsException, which handle prints.
            mouse(words[0], words[1], -1, false, words[2]);
        });
        VERBS.put("type", argument -> {
            for (char c : argument.toCharArray())
                Keyboard.addEvent(0, c, true);
            // The whole text is delivered in one input pass, after every character is queued.
            input();
        });
        VERBS.put("key", argument -> {
            Keyboard.addEvent(Integer.parseInt(argument), '\0', true);
            // Down then up are both queued before input runs, so the screen gets a complete stroke
            // in a single pass.
            Keyboard.addEvent(Integer.parseInt(argument), '\0', false);
            input();
        });
        VERBS.put("press", argument -> press(argument, true));
        VERBS.put("release", argument -> press(argument, false));
        VERBS.put("render", argument -> {
            frame();
            // frame clears the Tessellator's drawn list first, so only this frame's lines print.
            for (String line : Tessellator.func_178181_a().drawn)
                out.println("[render] " + line);
        });
        VERBS.put("peer", argument -> {
            String[] words = argument.split(" ");
            String version = words.length > 1 ? words[1] : BetterCharacter.VERSION;
            out.println("Peer " + words[0] + " " + version + ": "
                    + (acceptsPeer(version, Side.valueOf(words[0].toUpperCase())) ? "accepted" : "refused"));
        });
        VERBS.put("player", argument -> {
            // With no argument the local player is shown; otherwise find throws for a name not
            // online.
            EntityPlayerMP shown = argument.isEmpty() ? player : find(argument);
            out.printf(java.util.Locale.ROOT, "%s: height %.3f, width %.3f, eye height %.3f, %s%n",
                    shown.func_70005_c_(), shown.field_70131_O, shown.field_70130_N, shown.eyeHeight,
                    shown.getEntityBoundingBox());
        });
    }

    private ForgeLegacyExample() {
    }

    public static void main(String[] args) throws IOException {
        // Uses the "run" folder relative to the working directory, then handles each stdin line
        // until end of input.
        start(System.out, new File("run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine())
            handle(line);
        // After a "quit" line no server is left, so the world is stopped here only if one is still
        // open.
        if (server != null)
            stopServer();
    }

    /** Starts with a new game folder of its own. */
    public static void start(PrintStream output) {
        try {
            // A new temporary folder on each call, so separate starts share no game files.
            start(output, Files.createTempDirectory("forge-legacy").toFile());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the client over the game folder, loads the mod (once per process, as the game does),
     * shows the main menu, then opens a new world on the integrated server with Dev in it as an
     * operator.
     */
    public static void start(PrintStream output, File gameDirectory) {
        out = output;
        // A running world is closed first, so its players are logged out and saved before the old
        // Minecraft is replaced.
        if (server != null) {
            try {
                quit();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        minecraft = new Minecraft(gameDirectory, null, null);
        minecraft.field_71412_D = gameDirectory;
        // A window where the GUI scale is 1, so screen and window pixels are the same.
        minecraft.field_71443_c = 800;
        minecraft.field_71440_d = 450;
        // The mod loads once per process; later starts only print what is already loaded.
        if (mod == null)
            load();
        printLoaded();
        // Each start opens an empty world, unlike restart, which keeps SAVE.
        SAVE.clear();
        minecraft.func_147108_a(new GuiMainMenu());
        screen();
        // Showing the menu and printing it first makes the console show GuiMainMenu, then
        // "[screen] none" once startServer closes it.
        startServer();
    }

    private static void load() {
        // The order matters: proxies are filled before any event fires, subscribers are registered
        // before pre-init, items register before models, and init comes last.
        mod = new BetterCharacter();
        try {
            // Each @SidedProxy field gets a new instance of the class named for SIDE;
            // field.set(null, ...) means such fields must be static.
            for (Field field : BetterCharacter.class.getDeclaredFields()) {
                SidedProxy sided = field.getAnnotation(SidedProxy.class);
                if (sided != null)
                    field.set(null, Class.forName(SIDE.isClient() ? sided.clientSide() : sided.serverSide())
                            .getDeclaredConstructor().newInstance());
            }
            for (Class<?> type : modClasses())
                if (type.isAnnotationPresent(Mod.EventBusSubscriber.class))
                    MinecraftForge.EVENT_BUS.register(type);
        } catch (ReflectiveOperationException | IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot load the mod", e);
        }
        lifecycle(new FMLPreInitializationEvent());
        MinecraftForge.EVENT_BUS.post(new RegistryEvent.Register<>(Item.class, item -> {
            // A registry name already in ITEMS throws IllegalArgumentException out of the post,
            // which stops the load.
            if (ITEMS.putIfAbsent(item.getRegistryName(), item) != null)
                throw new IllegalArgumentException("Duplicate item " + item.getRegistryName());
        }));
        if (SIDE.isClient())
            MinecraftForge.EVENT_BUS.post(new ModelRegistryEvent());
        lifecycle(new FMLInitializationEvent());
    }

    private static void printLoaded() {
        // The header reads the @Mod annotation, so name, version, id and accepted versions follow
        // the mod's own declaration.
        Mod info = BetterCharacter.class.getAnnotation(Mod.class);
        out.println("Loaded " + info.name() + " " + info.version() + " (" + info.modid() + ") for Minecraft "
                + info.acceptedMinecraftVersions() + " as a " + (SIDE.isClient() ? "client" : "dedicated server"));
        out.println("Proxy: " + BetterCharacter.proxy.getClass().getSimpleName());
        // For each channel and each Side, lists every packet id and message type registered to be
        // received there.
        for (SimpleNetworkWrapper channel : NetworkRegistry.INSTANCE.channels.values())
            for (Side side : Side.values())
                channel.messages(side).forEach((id, type) -> out.println("Channel " + channel.getName()
                        + ": packet " + id + " " + type.getSimpleName() + " received on the " + side));
        // Items with a creative tab are counted as vouchers and the rest as aliases; e.g. 12
        // items, 8 of them in a tab, print 8 vouchers and 4 old-id aliases.
        long tab = ITEMS.values().stream().filter(item -> item.getCreativeTab() != null).count();
        out.println("Items: " + ITEMS.size() + " (" + tab + " vouchers in the creative tab, "
                + (ITEMS.size() - tab) + " old-id aliases), " + ModelLoader.ITEM_MODELS.size() + " with a model");
        for (KeyBinding key : ClientRegistry.KEY_BINDINGS)
            out.println("Key " + key.func_151464_g() + ": " + key.func_151463_i());
    }

    /** The mod's compiled classes, as FML scans its jar. */
    private static List<Class<?>> modClasses() throws IOException, URISyntaxException {
        // Resolves the root the mod's classes were loaded from, then the mod's package folder
        // beneath it, which Files.walk scans.
        Path root = Path.of(BetterCharacter.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path folder = root.resolve(BetterCharacter.class.getPackageName().replace('.', File.separatorChar));
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(file -> file.toString().endsWith(".class")).<Class<?>>map(file -> {
                // The path is made relative to the root and separators become dots, then the 6
                // characters of ".class" are cut: a/b/C.class becomes a.b.C.
                String name = root.relativize(file).toString().replace(File.separatorChar, '.');
                try {
                    // false loads a class without initializing it, so the scan runs no static
                    // blocks.
                    return Class.forName(name.substring(0, name.length() - 6), false,
                            ForgeLegacyExample.class.getClassLoader());
                } catch (ClassNotFoundException | LinkageError e) {
                    // A class that cannot be loaded is dropped from the list rather than stopping
                    // the load.
                    return null;
                }
            }).filter(type -> type != null).sorted((a, b) -> a.getName().compareTo(b.getName())).toList();
        }
    }

    /** Calls the mod's @Mod.EventHandler methods that take this event. */
    private static void lifecycle(Object event) {
        try {
            // getMethods covers public methods, inherited ones included; each @Mod.EventHandler
            // whose first parameter type accepts this event runs on the mod, so the event's type
            // picks the phase.
            for (Method method : BetterCharacter.class.getMethods())
                if (method.isAnnotationPresent(Mod.EventHandler.class)
                        && method.getParameterTypes()[0].isInstance(event))
                    method.invoke(mod, event);
        } catch (ReflectiveOperationException e) {
            // A failing handler's exception arrives wrapped in InvocationTargetException, then
            // wrapped again here.
            throw new IllegalStateException(e);
        }
    }

    /** FML's handshake: every @NetworkCheckHandler of the mod must accept the peer's mod list. */
    private static boolean acceptsPeer(String version, Side remoteSide) throws ReflectiveOperationException {
        Map<String, String> versions = new HashMap<>();
        // The peer's mod list holds only this mod; "none" leaves it empty, as for a peer without
        // the mod.
        if (!"none".equals(version))
            versions.put(BetterCharacter.ID, version);
        // Stops at the first handler that returns false; with no handlers at all, every peer is
        // accepted.
        for (Method method : BetterCharacter.class.getMethods())
            if (method.isAnnotationPresent(NetworkCheckHandler.class)
                    && !(Boolean) method.invoke(mod, versions, remoteSide))
                return false;
        return true;
    }

    /** The single-player world opens: the integrated server starts and Dev's client joins it. */
    private static void startServer() {
        if (server != null)
            throw new IllegalStateException("Already in a world");
        server = new IntegratedServer("world");
        // A single dimension at index 0 that saves into SAVE; login fetches it with
        // func_71218_a(0).
        server.field_71305_c = new WorldServer[]{new WorldServer(server, SAVE, 0)};
        // Every message on the mod's channel is printed, with the direction taken from the
        // context's side and the name from the server handler's player, which respawn repoints.
        BetterCharacter.NETWORK.arrived = (context, message) -> {
            Packet packet = (Packet) message;
            String name = context.getServerHandler().field_147369_b.func_70005_c_();
            out.println((context.side.isServer() ? "[packet from " : "[packet to ") + name + "] "
                    + packet.action + " " + packet.tag);
        };
        // Server-starting handlers run before anyone logs in.
        lifecycle(new FMLServerStartingEvent(server));
        out.println("Server started");
        // The client is tied to the server, its screen closed, and a client world and connection
        // made before login, which adds the client-side player to field_71441_e.
        minecraft.field_71437_Z = (IntegratedServer) server;
        minecraft.func_147108_a(null);
        minecraft.field_71441_e = new WorldClient();
        minecraft.legacyConnection = new NetHandlerPlayClient();
        // Prints "[screen] none" for the menu just closed.
        report();
        try {
            // Dev logs in with permission level 4 and the mod's own version; a refused login would
            // return null here.
            player = login(LOCAL_PLAYER, BetterCharacter.VERSION, 4);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Dev's client leaves the world (its connection closes), the server stops, the main menu shows
     * for a tick.
     */
    private static void quit() throws IOException {
        // The disconnect event fires while the client fields are still set; they are cleared only
        // afterwards.
        MinecraftForge.EVENT_BUS.post(new FMLNetworkEvent.ClientDisconnectionFromServerEvent());
        minecraft.field_71439_g = null;
        minecraft.field_71441_e = null;
        minecraft.legacyConnection = null;
        minecraft.field_71437_Z = null;
        // The client world is already null, so logout skips its removal from the client list.
        stopServer();
        minecraft.func_147108_a(new GuiMainMenu());
        report();
        // One tick and one frame with the menu open, out of the world.
        clientTick();
        frame();
    }

    /** Disconnects everyone, saves the world and the players, and fires the server-stopped event. */
    private static void stopServer() {
        // Copied because logout removes each player from this same list while it is being walked.
        for (EntityPlayerMP online : List.copyOf(server.func_184103_al().func_181057_v()))
            logout(online);
        // Each world writes its data into SAVE before the stopped event fires.
        for (WorldServer world : server.field_71305_c)
            world.save();
        lifecycle(new FMLServerStoppedEvent());
        // Cleared so startServer can open a world again.
        server = null;
        out.println("Server stopped");
    }

    private static EntityPlayerMP login(String name, String version, int permissionLevel)
            throws ReflectiveOperationException {
        // A refused player gets no entity on either side and no connection.
        if (!acceptsPeer(version, Side.CLIENT)) {
            out.println(name + " was refused: mod rejections [" + BetterCharacter.ID + "]");
            return null;
        }
        // The offline UUID depends only on the name, so the same name always finds the same
        // playerdata entry in SAVE.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // The client sees the player come in before the server's login packets arrive.
        AbstractClientPlayer seen = LOCAL_PLAYER.equals(name) ? new EntityPlayerSP(minecraft.field_71441_e, uuid, name)
                : new AbstractClientPlayer(minecraft.field_71441_e, uuid, name);
        // Only Dev becomes the client's own player; others are plain AbstractClientPlayer entries.
        if (seen instanceof EntityPlayerSP own)
            minecraft.field_71439_g = own;
        // Every joining player appears in the client world, so frame draws each of them.
        minecraft.field_71441_e.field_73010_i.add(seen);
        EntityPlayerMP joining = new EntityPlayerMP(server.func_71218_a(0), uuid, name);
        joining.permissionLevel = permissionLevel;
        NBTTagCompound saved = SAVE.get("playerdata/" + uuid);
        // Restores every key stored at the last logout into the new entity's data before any login
        // handler runs.
        if (saved != null)
            for (String key : saved.func_150296_c())
                joining.getEntityData().func_74782_a(key, saved.func_74781_a(key).func_74737_b());
        NetHandlerPlayServer connection = new NetHandlerPlayServer(joining);
        // Messages to this player go to the console, prefixed with "(name) " unless it is Dev.
        connection.display = text -> out.println((LOCAL_PLAYER.equals(name) ? "" : "(" + name + ") ") + text);
        NetworkRegistry.INSTANCE.connections.add(connection);
        List<EntityPlayerMP> online = server.func_184103_al().func_181057_v();
        online.add(joining);
        out.println(name + " joined the game");
        // The logged-in event fires once the player is in the online list; then each other online
        // player and the newcomer start tracking each other, one event per direction.
        MinecraftForge.EVENT_BUS.post(new PlayerLoggedInEvent(joining));
        // Copied so handlers that change the online list cannot disturb the loop.
        for (EntityPlayerMP other : List.copyOf(online))
            if (other != joining) {
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(joining, other));
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(other, joining));
            }
        return joining;
    }

    private static void logout(EntityPlayerMP leaving) {
        // The logged-out event fires before saving, so changes its handlers make to entity data
        // are stored.
        MinecraftForge.EVENT_BUS.post(new PlayerLoggedOutEvent(leaving));
        SAVE.put("playerdata/" + leaving.func_110124_au(), leaving.getEntityData().func_74737_b());
        server.func_184103_al().func_181057_v().remove(leaving);
        NetworkRegistry.INSTANCE.connections.remove(leaving.field_71135_a);
        // During quit the client world is already null, because quit clears it before stopServer
        // logs everyone out.
        if (minecraft.field_71441_e != null)
            minecraft.field_71441_e.field_73010_i.removeIf(seen -> seen.func_110124_au().equals(leaving.func_110124_au()));
        out.println(leaving.func_70005_c_() + " left the game");
    }

    private static EntityPlayerMP find(String name) {
        // The first online player with exactly this name; IllegalArgumentException otherwise.
        return server.func_184103_al().func_181057_v().stream()
                .filter(online -> online.func_70005_c_().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No player " + name));
    }

    /** Dev dies and comes back as a new entity on the same connection. */
    private static void respawn() {
        // The new entity takes the old one's world, UUID, name and permission level; only
        // permissionLevel is copied here, anything else is left to Clone handlers.
        EntityPlayerMP original = player;
        original.setDead();
        player = new EntityPlayerMP(original.func_71121_q(), original.func_110124_au(), original.func_70005_c_());
        player.permissionLevel = original.permissionLevel;
        // The connection is repointed both ways so later packets and the channel's server handler
        // reach the new entity.
        original.field_71135_a.field_147369_b = player;
        player.field_71135_a = original.field_71135_a;
        List<EntityPlayerMP> online = server.func_184103_al().func_181057_v();
        // The new entity takes the old one's place, so the online list keeps its order.
        online.set(online.indexOf(original), player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(player, original));
        out.println(player.func_70005_c_() + " respawned");
    }

    /** n server and client ticks at the game's pace, 50 ms each, a frame drawn after each. */
    private static void tick(int count) throws InterruptedException, IOException {
        for (int i = 0; i < count; i++) {
            // The deadline is taken before the work, so slow work shortens the sleep: 20 ms of
            // work leaves 30 ms, and over 50 ms there is no sleep at all.
            long next = System.nanoTime() + 50_000_000L;
            // Without a world only the client ticks.
            if (server != null)
                server.tick();
            clientTick();
            frame();
            report();
            long wait = next - System.nanoTime();
            if (wait > 0)
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
    }

    /**
     * One client tick: the tasks handed to the client thread, then the open screen takes its input
     * and updates (without one, the key events only leave their keys down for the key bindings),
     * the player's inventory arrives from the server, all between the client tick events.
     */
    private static void clientTick() throws IOException {
        // Scheduled tasks run before the START event, so handlers see their effects.
        minecraft.runScheduledTasks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        GuiScreen screen = minecraft.field_71462_r;
        if (screen != null) {
            screen.func_146269_k();
            // func_73876_c runs only if func_146269_k left the same screen open, so a screen that
            // input replaced is not updated.
            if (minecraft.field_71462_r == screen)
                screen.func_73876_c();
        } else {
            while (Keyboard.next() | Mouse.next()) ;
        }
        if (minecraft.field_71439_g != null) {
            // Copies slots 0 to 35, the off hand and the selected index from player, the server
            // entity, so after respawn the client follows the new one.
            for (int slot = 0; slot < 36; slot++)
                minecraft.field_71439_g.field_71071_by.func_70299_a(slot, player.field_71071_by.func_70301_a(slot));
            minecraft.field_71439_g.field_71071_by.offHand = player.field_71071_by.offHand;
            minecraft.field_71439_g.field_71071_by.field_70461_c = player.field_71071_by.field_70461_c;
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** One frame: every player in the world, Dev's hands in first person, then the open screen. */
    private static void frame() {
        // Cleared first so the render verb prints only this frame's lines.
        Tessellator.func_178181_a().drawn.clear();
        if (minecraft.field_71441_e != null) {
            // Each player in the client world is drawn at the origin, turned by its own
            // field_70177_z.
            for (EntityPlayer seen : List.copyOf(minecraft.field_71441_e.field_73010_i))
                minecraft.func_175598_ae().func_188391_a(seen, 0, 0, 0, seen.field_70177_z, 0, false);
            // func_78440_a(0) runs only with a client world, after the players.
            minecraft.func_175597_ag().func_78440_a(0);
        }
        if (minecraft.field_71462_r != null)
            minecraft.field_71462_r.func_73863_a(mouseX, mouseY, 0);
    }

    /** Prints the open screen when it changed. */
    private static void report() {
        if (minecraft.field_71462_r != shown) {
            shown = minecraft.field_71462_r;
            out.println("[screen] " + (shown == null ? "none" : shown.getClass().getSimpleName()));
        }
    }

    /** The open screen and its buttons: index, id, label, x, y, width, height, active. */
    private static void screen() {
        report();
        GuiScreen screen = minecraft.field_71462_r;
        out.println("Screen " + (screen == null ? "none" : screen.getClass().getSimpleName() + " " + screen.field_146294_l
                + "x" + screen.field_146295_m));
        if (screen != null)
            for (int i = 0; i < screen.field_146292_n.size(); i++) {
                GuiButton button = screen.field_146292_n.get(i);
                out.println("  " + i + " #" + button.field_146127_k + " \"" + button.field_146126_j + "\" " + button.field_146128_h
                        + " " + button.field_146129_i + " " + button.field_146120_f + " " + button.field_146121_g
                        + (button.field_146124_l ? " active" : " inactive"));
            }
    }

    /** The open screen takes the queued input at once, as on the game's next frame. */
    private static void input() throws IOException {
        // Without a screen the queued events wait until clientTick drains them.
        if (minecraft.field_71462_r != null)
            minecraft.field_71462_r.func_146269_k();
    }

    /** A mouse event at screen x, y (the window counts y from the bottom); button -1 is a move. */
    private static void mouse(int x, int y, int button, boolean down, int wheel) throws IOException {
        mouseX = x;
        mouseY = y;
        // Flips y to the window's bottom-up count: with height 450, screen y 10 becomes 450 - 10 -
        // 1 = 439.
        Mouse.addEvent(x, minecraft.field_71440_d - y - 1, button, down, wheel);
        input();
    }

    /** A key mapping by name, or a key code (a negative one is a mouse button, -100 the left), goes down or up. */
    private static void press(String key, boolean down) throws IOException {
        // A mapping name wins over a number; e.g. "press 30" with no mapping named "30" parses to
        // key code 30.
        int code = ClientRegistry.KEY_BINDINGS.stream().filter(binding -> binding.func_151464_g().equals(key))
                .mapToInt(KeyBinding::func_151463_i).findFirst().orElseGet(() -> Integer.parseInt(key));
        if (code < 0)
            mouse(mouseX, mouseY, code + 100, down, 0);
        else {
            Keyboard.addEvent(code, '\0', down);
            input();
        }
    }

    private static int[] numbers(String argument) {
        // Splits on single spaces; a doubled space gives an empty word and NumberFormatException.
        return Arrays.stream(argument.split(" ")).mapToInt(Integer::parseInt).toArray();
    }

    /** A right click in the air with the selected hotbar slot. */
    private static void use() {
        ItemStack held = player.func_184586_b(EnumHand.MAIN_HAND);
        // An empty main hand prints nothing.
        if (held.func_190926_b())
            return;
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, EnumHand.MAIN_HAND);
        EnumActionResult result;
        // post returns true when a handler cancelled the event; the result then comes from the
        // event and the item's own use is skipped.
        if (MinecraftForge.EVENT_BUS.post(event))
            result = event.getCancellationResult();
        else {
            ActionResult<ItemStack> used = held.func_77973_b().func_77659_a(player.field_70170_p, player, EnumHand.MAIN_HAND);
            // The stack the item returns replaces the one in the selected slot.
            player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, used.getResult());
            result = used.func_188397_a();
        }
        out.println("Use: " + result);
    }

    private static void inventory() {
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = player.field_71071_by.func_70301_a(slot);
            if (!stack.func_190926_b())
                out.println("slot " + slot + (slot == player.field_71071_by.field_70461_c ? " (selected)" : "") + ": "
                        + stack.func_190916_E() + " x " + stack.func_77973_b().getRegistryName() + " \""
                        + stack.getDisplayName() + "\"");
        }
        // Also lists the stacks in the player's world field_70170_p.dropped list.
        for (ItemStack stack : player.field_70170_p.dropped)
            out.println("on the ground: " + stack.func_190916_E() + " x " + stack.func_77973_b().getRegistryName());
    }

    /** "send <action> <tag>": Dev's client sends a Packet, e.g. send 3 {key:"tops/top_01",phase:0}. */
    private static void send(String argument) {
        // The limit of 2 keeps spaces inside the tag text.
        String[] words = argument.split(" ", 2);
        // With no tag the packet carries an empty compound.
        NBTTagCompound tag = words.length > 1 ? new TagReader(words[1]).compound() : new NBTTagCompound();
        // arrived, set in startServer, prints the packet when it arrives.
        BetterCharacter.NETWORK.sendToServer(new Packet(Integer.parseInt(words[0]), tag));
    }

    /**
     * One console line: "/<command>" runs as Dev's chat command; otherwise a verb: tick [n], use,
     * select <slot>, inv, send <action> <tag>, complete <partial line>, join <name> [version|none],
     * leave <name>, respawn, restart, quit, play, peer <client|server> [version|none], player [name],
     * and for the client: screen, click <x> <y> [button], drag <x> <y>, scroll <x> <y> <amount>,
     * type <text>, key <code>, press|release <key mapping or code>, render.
     */
    public static void handle(String line) {
        // Blank lines are ignored without a report.
        if (line.isBlank())
            return;
        try {
            if (line.startsWith("/")) {
                // Runs as the local player through the server's command manager; with no world
                // open the failure prints as an "Error:" line.
                server.getCommandManager().executeCommand(player, line.strip());
                return;
            }
            // Leading spaces are dropped; the argument keeps its own spacing.
            String[] words = line.stripLeading().split(" ", 2);
            Verb verb = VERBS.get(words[0]);
            if (verb == null)
                out.println("Unknown verb " + words[0] + "; verbs: /<command>, " + String.join(", ", VERBS.keySet()));
            else
                verb.run(words.length > 1 ? words[1] : "");
        } catch (Exception e) {
            out.println("Error: " + e);
        }
        // report runs after every line, after an error too.
        report();
    }

    /** Reads {key:value,...}: nested compounds, "text", 1b, 2L, 1.5f, true/false and plain ints. */
    private static final class TagReader {
        private final String text;
        /**
         * Index of the next unread character; each method moves it past what it consumed.
         */
        private int at;

        TagReader(String text) {
            this.text = text.strip();
        }

        NBTTagCompound compound() {
            NBTTagCompound tag = new NBTTagCompound();
            expect('{');
            // Reads pairs until the closing brace; a key is the text up to the next colon,
            // stripped, e.g. {a:1b,b:"x"} gives keys a and b.
            while (text.charAt(at) != '}') {
                int colon = text.indexOf(':', at);
                String key = text.substring(at, colon).strip();
                at = colon + 1;
                value(tag, key);
                // After a value a comma is skipped, so the loop resumes at the next key or the
                // brace.
                if (text.charAt(at) == ',')
                    at++;
            }
            // Steps past the closing brace, so a nested compound hands the outer reader the
            // character right after it.
            at++;
            return tag;
        }

        private void value(NBTTagCompound tag, String key) {
            // Spaces after the colon are skipped before the value's first character decides its
            // kind.
            while (text.charAt(at) == ' ')
                at++;
            if (text.charAt(at) == '{') {
                // A nested compound reads recursively and shares the same position.
                tag.func_74782_a(key, compound());
                return;
            }
            if (text.charAt(at) == '"') {
                // A string ends at the next double quote.
                int end = text.indexOf('"', at + 1);
                tag.func_74778_a(key, text.substring(at + 1, end));
                at = end + 1;
                return;
            }
            int end = at;
            // A bare word runs to the next comma or closing brace.
            while (end < text.length() && text.charAt(end) != ',' && text.charAt(end) != '}')
                end++;
            String word = text.substring(at, end).strip();
            at = end;
            // The last character is the suffix and the rest the number: 1b gives byte 1, 2L long
            // 2, 1.5f float 1.5, true a boolean, and 7 falls through to int 7.
            char suffix = word.charAt(word.length() - 1);
            String number = word.substring(0, word.length() - 1);
            if ("true".equals(word) || "false".equals(word))
                tag.func_74757_a(key, Boolean.parseBoolean(word));
            else if (suffix == 'b')
                tag.func_74774_a(key, Byte.parseByte(number));
            else if (suffix == 'L')
                tag.func_74772_a(key, Long.parseLong(number));
            else if (suffix == 'f')
                tag.func_74776_a(key, Float.parseFloat(number));
            else
                tag.func_74768_a(key, Integer.parseInt(word));
        }

        private void expect(char c) {
            // A wrong character throws, naming the expected one and the position.
            if (text.charAt(at) != c)
                throw new IllegalArgumentException("Expected " + c + " at " + at + " in " + text);
            at++;
        }
    }
}
