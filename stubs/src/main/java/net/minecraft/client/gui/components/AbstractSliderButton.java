/*
 * Stand-in for Minecraft's slider widget: a value in 0..1 set by a click at a mouse position or
 * moved by the arrow keys.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void onClick(MouseButtonEvent event) {
        setValue((event.x() - (getX() + 4)) / (getWidth() - 8));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() != KeyEvent.LEFT && event.key() != KeyEvent.RIGHT) {
            return false;
        }
        double step = 1.0 / (getWidth() - 8);
        setValue(value + (event.key() == KeyEvent.LEFT ? -step : step));
        return true;
    }

    private void setValue(double newValue) {
        value = Math.max(0.0, Math.min(1.0, newValue));
        // Runs applyValue even for an unchanged value; Minecraft applies only a change, though it
        // always updates the message.
        applyValue();
        updateMessage();
    }
}
