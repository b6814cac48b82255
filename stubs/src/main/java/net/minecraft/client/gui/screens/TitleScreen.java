/*
 * Stand-in for Minecraft's title menu: a few vanilla-like buttons that do nothing here.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Title Menu"));
    }

    @Override
    protected void init() {
        int left = this.width / 2 - 100;
        int y = this.height / 4 + 48;
        addRenderableWidget(Button.builder(Component.literal("Singleplayer"), b -> {}).bounds(left, y, 200, 20).build());
        // Minecraft puts a Realms button under Multiplayer; this menu has none.
        addRenderableWidget(Button.builder(Component.literal("Multiplayer"), b -> {}).bounds(left, y + 24, 200, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Options..."), b -> {}).bounds(left, y + 60, 98, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Quit Game"), b -> {}).bounds(left + 102, y + 60, 98, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Language"), b -> {}).bounds(left - 24, y + 60, 20, 20).build());
    }
}
