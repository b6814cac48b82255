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
 * Live editor for how the custom totem sits in the hands. Applied slider changes
 * rewrite the totem model and reload resources, so the change is visible on the
 * real in-game hand render - raise a totem to see it. Values are saved to the
 * config each time they are applied.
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
        int y = 8;

        // Single column on the left of the screen - the game world stays
        // visible on the right so you can watch the hands move.
        this.addRenderableWidget(new StringWidget(PANEL_X, y, PANEL_WIDTH, 16,
                Component.translatable("gifotem.transform.title"), this.font));
        y += 16;
        this.addRenderableWidget(new StringWidget(PANEL_X, y, PANEL_WIDTH, 32,
                Component.translatable("gifotem.transform.hint"), this.font));
        y += 34;

        // Offsets span -8..8, rotations -180..180 and scale 0.1..3.0. A stored value outside its
        // range only moves the knob to the nearest end; config keeps it until the slider moves.
        y = addSlider(y, "gifotem.transform.offset_x", -8, 8, config.handOffsetX, v -> config.handOffsetX = v);
        y = addSlider(y, "gifotem.transform.offset_y", -8, 8, config.handOffsetY, v -> config.handOffsetY = v);
        y = addSlider(y, "gifotem.transform.offset_z", -8, 8, config.handOffsetZ, v -> config.handOffsetZ = v);
        y = addSlider(y, "gifotem.transform.rot_x", -180, 180, config.handRotX, v -> config.handRotX = v);
        y = addSlider(y, "gifotem.transform.rot_y", -180, 180, config.handRotY, v -> config.handRotY = v);
        y = addSlider(y, "gifotem.transform.rot_z", -180, 180, config.handRotZ, v -> config.handRotZ = v);
        y = addSlider(y, "gifotem.transform.scale", 0.1, 3.0, config.handScale, v -> config.handScale = v);
        y += 4;

        this.addRenderableWidget(Button.builder(Component.translatable("gifotem.transform.reset"),
                        b -> onReset())
                .bounds(PANEL_X, y, PANEL_WIDTH / 2 - 4, 20)
                .build());
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE,
                        b -> onClose())
                .bounds(PANEL_X + PANEL_WIDTH / 2 + 4, y, PANEL_WIDTH / 2 - 4, 20)
                .build());
    }

    /** Adds one slider row; returns the y coordinate for the next row. */
    private int addSlider(int y, String labelKey, double min, double max, double initial, DoubleConsumer setter) {
        this.addRenderableWidget(new ValueSlider(PANEL_X, y, PANEL_WIDTH, 20, labelKey, min, max, initial, setter));
        // Row pitch is a 20-px slider plus a 2-px gap.
        return y + 22;
    }

    private void onReset() {
        config.resetHandTransform();
        // Applied before the rebuild so the pack and the saved config already hold the defaults.
        applyNow();
        // Rebuild the screen so every slider picks up its default value.
        ClientScreens.setScreen(this.minecraft, new GifotemTransformScreen(parent, config));
    }

    private void applyNow() {
        try {
            // If the model update throws, save is skipped. The in-memory values are kept and the
            // error is only logged.
            TotemPackManager.updateHandTransform(config);
            config.save();
        } catch (IOException e) {
            Gifotem.LOGGER.error("Failed to update Custom Totem hand transform", e);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Not pausing keeps the world rendering behind the panel, so the hands visibly update.
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public void onClose() {
        ClientScreens.setScreen(this.minecraft, this.parent);
    }

    /**
     * One slider row. While dragging it only updates the config value and the
     * label (cheap - shows the number live); the expensive resource reload runs
     * once when the drag is released (or a handled key adjusts it), so dragging
     * stays smooth instead of rewriting files every frame.
     */
    private final class ValueSlider extends AbstractSliderButton {
        private final String labelKey;
        private final double min;
        private final double max;
        private final DoubleConsumer setter;

        ValueSlider(int x, int y, int width, int height, String labelKey, double min, double max, double initial, DoubleConsumer setter) {
            // Clamp first so the normalized start stays within 0..1. Example: offset 2 in -8..8
            // gives (2 + 8) / 16 = 0.625.
            super(x, y, width, height, Component.empty(), toNormalized(clampToRange(initial, min, max), min, max));
            this.labelKey = labelKey;
            this.min = min;
            this.max = max;
            this.setter = setter;
            this.updateMessage();
        }

        private static double clampToRange(double v, double min, double max) {
            return Math.max(min, Math.min(max, v));
        }

        private static double toNormalized(double real, double min, double max) {
            return (real - min) / (max - min);
        }

        /** Converts the slider's internal 0..1 position back to the real value. */
        private double realValue() {
            // Example: 0.625 in -8..8 gives -8 + 0.625 * 16 = 2.
            return min + value * (max - min);
        }

        @Override
        protected void updateMessage() {
            this.setMessage(Component.translatable("gifotem.transform.slider_value",
                    Component.translatable(labelKey),
                    String.format(Locale.ROOT, "%.2f", realValue())));
        }

        @Override
        protected void applyValue() {
            // Only writes the config value during a drag; the reload waits for release or a key.
            setter.accept(realValue());
        }

        @Override
        public void onRelease(MouseButtonEvent event) {
            super.onRelease(event);
            applyNow();
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // Only keys the slider actually handled trigger a reload.
            boolean handled = super.keyPressed(event);
            if (handled) {
                applyNow();
            }
            return handled;
        }
    }
}
