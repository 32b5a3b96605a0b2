// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.util.text;

public interface ITextComponent {
    /** The text as shown, translated. */
    String func_150260_c();
}
