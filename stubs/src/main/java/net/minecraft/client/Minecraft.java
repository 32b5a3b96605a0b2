// Stand-in for Minecraft 1.21.1 and Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.IReloadableResourceManager;
import net.minecraft.client.resources.SimpleReloadableResourceManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.integrated.IntegratedServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Session;

/** The client: its player, world, game directory and on-screen text. */
public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Gui gui;
    public LocalPlayer player;
    public ClientLevel level;
    private final User user;

    public Minecraft(File gameDirectory, User user, Gui gui) {
        this.gameDirectory = gameDirectory;
        this.user = user;
        this.gui = gui;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    /** The connection to a server; null while not in a world. */
    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    // Tasks handed to the client thread; they run on the next tick.
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    // Rendering: textures, resources, models, skins.
    public final Font font = new Font();
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ResourceManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final SkinManager skinManager = new SkinManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(entityModels);

    public GameProfile getGameProfile() {
        return new GameProfile(user.getProfileId(), user.getName());
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    // The window, its screen and the devices around it: a 1280x720 window at GUI scale 2.
    public static final boolean ON_OSX = false;
    public Screen screen;
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    private final Window window = new Window(1280, 720, 2);
    private final RenderTarget mainRenderTarget = new RenderTarget(1280, 720);
    private final ToastComponent toasts = new ToastComponent();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();

    /** The old screen is removed, the new one built at the window's GUI size; out of a world no screen means the title screen. */
    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        // No death screen for a dead player here, unlike Minecraft.
        if (screen == null && level == null) screen = new TitleScreen();
        this.screen = screen;
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public Window getWindow() {
        return window;
    }

    public boolean isWindowActive() {
        // Fixed; Minecraft answers whether the window has focus.
        return true;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    // ---- Stand-in for Forge 1.12.2 (Minecraft 1.12.2): its members, SRG names ----
    private final Thread legacyThread = Thread.currentThread();
    private final Queue<Runnable> scheduledTasks = new ArrayDeque<>();
    private final IReloadableResourceManager legacyResourceManager = new SimpleReloadableResourceManager();
    private final TextureManager legacyTextureManager = new TextureManager();
    private final Framebuffer framebuffer = new Framebuffer(854, 480, true);
    private final SoundHandler soundHandler = new SoundHandler();
    private final Session session = new Session("Dev",
            UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)));
    /** The game folder. */
    public File field_71412_D = new File("run");
    /** The server joined by address; none in single player. */
    public ServerData field_71422_O;
    /** The server run for a single-player world. */
    public IntegratedServer field_71437_Z;
    /** The connection while in a world. */
    public NetHandlerPlayClient legacyConnection;
    /** The window's width and height in pixels. */
    public int field_71443_c = 854;
    public int field_71440_d = 480;
    public GuiScreen field_71462_r;
    /** The client's player and world while in a world. */
    public EntityPlayerSP field_71439_g;
    public WorldClient field_71441_e;
    private final RenderManager legacyRenderManager = new RenderManager();
    private final ItemRenderer legacyItemRenderer = new ItemRenderer(this);
    public final FontRenderer field_71466_p = new FontRenderer();
    public final EntityRenderer field_71460_t = new EntityRenderer();

    public static Minecraft func_71410_x() {
        // When unset, builds one with null user and gui; 1.12.2 only returns the instance, maybe
        // null.
        return instance == null ? new Minecraft(new File("run"), null, null) : instance;
    }

    /** Closes the open screen and opens the given one (or none) at the scaled window size. */
    public void func_147108_a(GuiScreen screen) {
        if (field_71462_r != null) field_71462_r.func_146281_b();
        // Null stays null; 1.12.2 opens the main menu out of a world, or game over for a dead
        // player.
        field_71462_r = screen;
        if (screen != null) {
            ScaledResolution resolution = new ScaledResolution(this);
            screen.func_146280_a(this, resolution.func_78326_a(), resolution.func_78328_b());
        }
    }

    public RenderManager func_175598_ae() {
        return legacyRenderManager;
    }

    public ItemRenderer func_175597_ag() {
        return legacyItemRenderer;
    }

    public TextureManager func_110434_K() {
        return legacyTextureManager;
    }

    public IReloadableResourceManager func_110442_L() {
        return legacyResourceManager;
    }

    public SoundHandler func_147118_V() {
        return soundHandler;
    }

    public Session func_110432_I() {
        return session;
    }

    public ServerData func_147104_D() {
        return field_71422_O;
    }

    public IntegratedServer func_71401_C() {
        return field_71437_Z;
    }

    public NetHandlerPlayClient func_147114_u() {
        return legacyConnection;
    }

    public Framebuffer func_147110_a() {
        return framebuffer;
    }

    /** Runs the task now on the client thread; from another thread it waits for the next tick. */
    public void func_152344_a(Runnable task) {
        if (Thread.currentThread() == legacyThread) {
            // A throwing task throws to the caller; 1.12.2 puts the exception in the future it
            // returns.
            task.run();
            return;
        }
        synchronized (scheduledTasks) {
            scheduledTasks.add(task);
        }
    }

    /** One client tick's share of the queued tasks. */
    public void runScheduledTasks() {
        while (true) {
            Runnable task;
            synchronized (scheduledTasks) {
                task = scheduledTasks.poll();
            }
            if (task == null) return;
            // A throw ends the loop and leaves later tasks queued; 1.12.2 logs it and runs the
            // rest.
            task.run();
        }
    }
}
