/*
 * Shows a panel of sliders that edit the held-totem offset, rotation and scale fields of the
 * shared config. Each slider writes its value into the config through its setter while it moves,
 * but the pack is updated and the config saved only when the mouse is released or a key press
 * moves the slider. Reset restores the defaults, applies them, and opens a fresh copy of the
 * screen. Done or Escape returns to the parent screen.
 */
package com.altetra.gifotem.client;

import com.altetra.gifotem.Gifotem;

import java.io.IOException;
import java.util.Locale;
import java.util.function.DoubleConsumer;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Slider panel for tuning the held-totem transform (offset, rotation and scale).
 * Changes are applied and saved when a slider is released or moved by keyboard.
 */
public class GifotemTransformScreen extends Screen {
    private static final int PANEL_X = 8;
    private static final int PANEL_WIDTH = 200;
    private final Screen parent;
    private final GifotemConfig config;

    public GifotemTransformScreen(Screen parent, GifotemConfig config) {
        super(Component.translatable("gifotem.transform.title"));
        this.parent = parent;
        this.config = config;
    }

    @Override
    protected void init() {
        // Widgets stack down from the top, and y always holds the next free row.
        int y = 8;

        addRenderableWidget(new StringWidget(PANEL_X, y, PANEL_WIDTH, 16, Component.translatable("gifotem.transform.title"), this.font));
        y += 16;
        addRenderableWidget(new StringWidget(PANEL_X, y, PANEL_WIDTH, 32, Component.translatable("gifotem.transform.hint"), this.font));
        y += 34;

        y = addSlider(y, "gifotem.transform.offset_x", -8.0, 8.0, config.handOffsetX, value -> config.handOffsetX = value);
        y = addSlider(y, "gifotem.transform.offset_y", -8.0, 8.0, config.handOffsetY, value -> config.handOffsetY = value);
        y = addSlider(y, "gifotem.transform.offset_z", -8.0, 8.0, config.handOffsetZ, value -> config.handOffsetZ = value);
        y = addSlider(y, "gifotem.transform.rot_x", -180.0, 180.0, config.handRotX, value -> config.handRotX = value);
        y = addSlider(y, "gifotem.transform.rot_y", -180.0, 180.0, config.handRotY, value -> config.handRotY = value);
        y = addSlider(y, "gifotem.transform.rot_z", -180.0, 180.0, config.handRotZ, value -> config.handRotZ = value);
        y = addSlider(y, "gifotem.transform.scale", 0.1, 3.0, config.handScale, value -> config.handScale = value);

        y += 4;
        addRenderableWidget(Button.builder(Component.translatable("gifotem.transform.reset"), button -> onReset())
                .bounds(PANEL_X, y, 96, 20)
                .build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(PANEL_X + 104, y, 96, 20)
                .build());
    }

    /**
     * Returns the next row's y: the 20-pixel slider height plus a 2-pixel gap.
     */
    private int addSlider(int y, String labelKey, double min, double max, double initial, DoubleConsumer setter) {
        addRenderableWidget(new ValueSlider(PANEL_X, y, PANEL_WIDTH, 20, labelKey, min, max, initial, setter));
        return y + 22;
    }

    private void onReset() {
        config.resetHandTransform();
        // Apply the reset values right away and rebuild the screen so the
        // sliders show them.
        applyNow();
        // Each slider reads its starting value only when it is built, so a new screen is needed to
        // show the reset values.
        minecraft.setScreen(new GifotemTransformScreen(parent, config));
    }

    /**
     * Updates the pack before saving, so if the update fails the save is skipped. Either
     * IOException is logged rather than rethrown, which keeps the screen open.
     */
    private void applyNow() {
        try {
            TotemPackManager.updateHandTransform(config);
            config.save();
        } catch (IOException e) {
            Gifotem.LOGGER.error("Failed to update Custom Totem hand transform", e);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    private final class ValueSlider extends AbstractSliderButton {
        private final String labelKey;
        private final double min;
        private final double max;
        private final DoubleConsumer setter;

        ValueSlider(
                int x,
                int y,
                int width,
                int height,
                String labelKey,
                double min,
                double max,
                double initial,
                DoubleConsumer setter
        ) {
            // The superclass needs a 0..1 position before this object's fields are set, so static
            // helpers convert the value. For example, an offset of 10 in -8..8 is clamped to 8 and
            // becomes 1.0, and 0 becomes 0.5.
            super(x, y, width, height, Component.empty(), toNormalized(clampToRange(initial, min, max), min, max));
            this.labelKey = labelKey;
            this.min = min;
            this.max = max;
            this.setter = setter;
            this.updateMessage();
        }

        private static double clampToRange(double value, double min, double max) {
            return Math.max(min, Math.min(max, value));
        }

        private static double toNormalized(double value, double min, double max) {
            // Assumes max differs from min, which holds for every range passed in by init.
            return (value - min) / (max - min);
        }

        private double realValue() {
            // Reverses the normalisation. A position of 0.25 on a -180..180 rotation gives -180 +
            // 0.25 * 360 = -90.
            return min + this.value * (max - min);
        }

        @Override
        protected void updateMessage() {
            // Locale.ROOT keeps a dot as the decimal separator whatever the system locale is.
            this.setMessage(Component.translatable(
                    "gifotem.transform.slider_value",
                    Component.translatable(labelKey),
                    String.format(Locale.ROOT, "%.2f", realValue())
            ));
        }

        @Override
        protected void applyValue() {
            // Only changes the config field in memory; nothing is saved here.
            this.setter.accept(realValue());
        }

        @Override
        public void onRelease(MouseButtonEvent event) {
            super.onRelease(event);
            // Runs after super so the last dragged value is already in the config when it is
            // applied.
            applyNow();
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            boolean handled = super.keyPressed(event);
            // Applies only when the slider used the key, so keys it ignores cause no save.
            if (handled) {
                applyNow();
            }
            return handled;
        }
    }
}
