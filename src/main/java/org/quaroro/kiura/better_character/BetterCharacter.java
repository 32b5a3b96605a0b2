/*
 * Registers the mod with Forge, opens one network channel and routes lifecycle events into the
 * sided proxy and the server state. Pre-init registers the same message and handler for both
 * directions before the proxy's own setup runs. Server start adds the cosmetic command. Server
 * stop clears the body-model compatibility and session state so that nothing carries over into the
 * next world.
 */
package org.quaroro.kiura.better_character;

import java.util.Map;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.SidedProxy;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppedEvent;
import net.minecraftforge.fml.common.network.NetworkCheckHandler;
import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import net.minecraftforge.fml.relauncher.Side;

import org.quaroro.kiura.better_character.compat.BodyModelCompatibility;
import org.quaroro.kiura.better_character.legacy.CommonProxy;
import org.quaroro.kiura.better_character.legacy.CosmeticCommand;
import org.quaroro.kiura.better_character.legacy.Packet;
import org.quaroro.kiura.better_character.legacy.ServerState;

@Mod(modid = BetterCharacter.ID, name = "Better Character", version = BetterCharacter.VERSION,
        acceptedMinecraftVersions = "[1.12.2]")
public final class BetterCharacter {

    public static final String ID = "better_character";
    public static final String VERSION = "3.0";

    public static final SimpleNetworkWrapper NETWORK =
            NetworkRegistry.INSTANCE.newSimpleChannel(ID);

    /** Proxy: common and client entry points. */
    @SidedProxy(clientSide = "org.quaroro.kiura.better_character.legacy.ClientProxy",
            serverSide = "org.quaroro.kiura.better_character.legacy.CommonProxy")
    public static CommonProxy proxy;

    /**
     * If the peer lists no version of this mod, it is accepted only when it is a server, so a
     * modded client may join a server without the mod but not the other way round; otherwise the
     * versions must be equal, so "3.0" accepts only "3.0".
     */
    @NetworkCheckHandler
    public boolean acceptsPeer(Map<String, String> versions, Side remoteSide) {
        String remote = versions.get(ID);
        return remote == null ? remoteSide == Side.SERVER : VERSION.equals(remote);
    }

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        // Both directions use discriminator 0; the packet's action number tells the messages
        // apart.
        NETWORK.registerMessage(Packet.Handler.class, Packet.class, 0, Side.SERVER);
        NETWORK.registerMessage(Packet.Handler.class, Packet.class, 0, Side.CLIENT);
        proxy.preInit();
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        proxy.init();
    }

    @Mod.EventHandler
    public void starting(FMLServerStartingEvent event) {
        event.registerServerCommand(new CosmeticCommand());
    }

    @Mod.EventHandler
    public void stopping(FMLServerStoppedEvent event) {
        BodyModelCompatibility.clearServer();
        ServerState.clearSession();
    }
}
