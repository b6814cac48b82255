/*
 * Stand-in for Minecraft's pause menu: Back to Game closes it; the other buttons do nothing here.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.literal("Game Menu"));
    }

    @Override
    protected void init() {
        int left = this.width / 2 - 102;
        int y = this.height / 4 + 8;
        addRenderableWidget(Button.builder(Component.literal("Back to Game"), b -> onClose()).bounds(left, y, 204, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Options..."), b -> {}).bounds(left, y + 24, 98, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Disconnect"), b -> {}).bounds(left + 106, y + 24, 98, 20).build());
    }
}
