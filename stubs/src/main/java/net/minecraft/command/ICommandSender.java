// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.command;

import net.minecraft.entity.Entity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.ITextComponent;

public interface ICommandSender {
    String func_70005_c_();

    void func_145747_a(ITextComponent message);

    /** Whether the sender may run a command that needs the given operator level. */
    boolean func_70003_b(int permissionLevel, String command);

    MinecraftServer func_184102_h();

    Entity func_174793_f();
}
