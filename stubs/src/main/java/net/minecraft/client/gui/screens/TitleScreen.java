// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** The main menu; its game buttons lead nowhere here. */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }

    @Override
    protected void init() {
        int top = height / 4 + 24;
        // These buttons do nothing; Minecraft's open the world and server lists.
        addRenderableWidget(new Button(width / 2 - 100, top, 200, 20, Component.translatable("menu.singleplayer"),
                button -> {
                }, Button.DEFAULT_NARRATION));
        addRenderableWidget(new Button(width / 2 - 100, top + 24, 200, 20, Component.translatable("menu.multiplayer"),
                button -> {
                }, Button.DEFAULT_NARRATION));
    }
}
