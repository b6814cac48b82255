/*
 * Drives the mod's main settings screen. It lays out a column of buttons for picking an image,
 * browsing and forgetting previously applied images, resetting the totem, opening the hand editor,
 * and importing or clearing a sound, with a status line below. Picks go through FilePicker, whose
 * callbacks are moved back onto the client thread before TotemPackManager bakes and enables the
 * generated pack. Config fields are changed and saved only after a bake or clear succeeds. Two
 * separate flags, busy for the texture and soundBusy for the sound, block repeat actions and
 * decide which buttons are active and what the status line says.
 */
package com.altetra.gifotem.client;

import com.altetra.gifotem.Gifotem;

import java.io.File;
import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * The single Gifotem screen. Everything the user needs lives here: applying an
 * image, seeing what is currently active, and resetting to the vanilla totem.
 */
public class GifotemScreen extends Screen {
    /**
     * Full width of every full-width row; the history row splits it into prev, label, next and
     * forget with 2-pixel gaps.
     */
    private static final int WIDGET_WIDTH = 210;
    private static final int ARROW_WIDTH = 20;
    private static final int DELETE_WIDTH = 20;

    private final Screen parent;
    private final GifotemConfig config;

    private StringWidget statusWidget;
    private StringWidget historyLabel;
    private Button historyPrevButton;
    private Button historyNextButton;
    private Button historyForgetButton;
    private Button editButton;
    private Button soundStatusButton;
    private Button resetSoundButton;
    /**
     * True from the moment an image pick or apply starts until TotemPackManager reports back;
     * while set, picks, forgets, history applies and totem resets return early.
     */
    private boolean busy;
    /**
     * Sound counterpart of busy; it blocks only sound actions, so an image bake and a sound
     * conversion can run at the same time.
     */
    private boolean soundBusy;
    /** Stays null as long as applies keep succeeding, so the status line always shows the current GIF. */
    private Component lastError;
    /**
     * Holds the last sound import or clear failure; statusText shows it only when no texture work
     * or texture error takes precedence.
     */
    private Component lastSoundError;
    /** The history entry the navigator is pointing at. */
    private int historyIndex;

    public GifotemScreen(Screen parent, GifotemConfig config) {
        super(Component.translatable("gifotem.screen.title"));
        this.parent = parent;
        this.config = config;
        // Open the navigator on whatever is currently active so it doesn't jump anywhere unexpected.
        this.historyIndex = indexOf(config.imagePath);
    }

    /**
     * Returns the position of path in the saved history, falling back to 0 when path or history is
     * null or the path is not listed (List.indexOf gives -1 there).
     */
    private int indexOf(String path) {
        if (path == null || config.history == null) {
            return 0;
        }
        return Math.max(config.history.indexOf(path), 0);
    }

    @Override
    protected void init() {
        // Everything is positioned relative to the screen centre; init can run again when the
        // window is resized, so widgets are rebuilt while the busy flags and history index kept in
        // fields survive.
        int centerX = this.width / 2;
        int left = centerX - WIDGET_WIDTH / 2;
        // Starts 116 pixels above the vertical centre so the stack of rows, each 24 pixels apart,
        // sits roughly centred.
        int y = this.height / 2 - 116;

        // Instruction line at the top of the screen.
        this.addRenderableWidget(centeredLabel(centerX, y, Component.translatable("gifotem.screen.subtitle")));
        y += 24;

        this.addRenderableWidget(Button.builder(Component.translatable("gifotem.button.choose_image"),
                        b -> onPick())
                .bounds(left, y, WIDGET_WIDTH, 20)
                .build());
        y += 24;

        // History navigator: prev / name / next / forget. The name label fills the gap left over
        // by the arrow and forget buttons.
        int labelWidth = WIDGET_WIDTH - 2 * ARROW_WIDTH - DELETE_WIDTH - 3 * 2;
        this.historyPrevButton = this.addRenderableWidget(Button.builder(Component.literal("<"),
                        b -> browseHistory(-1))
                .bounds(left, y, ARROW_WIDTH, 20)
                .build());
        this.historyLabel = this.addRenderableWidget(new StringWidget(
                left + ARROW_WIDTH + 2, y, labelWidth, 20, historyText(), this.font));
        this.historyNextButton = this.addRenderableWidget(Button.builder(Component.literal(">"),
                        b -> browseHistory(1))
                .bounds(left + ARROW_WIDTH + 2 + labelWidth + 2, y, ARROW_WIDTH, 20)
                .build());
        this.historyForgetButton = this.addRenderableWidget(Button.builder(
                        Component.translatable("gifotem.button.forget"),
                        b -> onForgetSelected())
                .bounds(left + WIDGET_WIDTH - DELETE_WIDTH, y, DELETE_WIDTH, 20)
                .tooltip(Tooltip.create(Component.translatable("gifotem.tooltip.forget_image")))
                .build());
        y += 24;

        this.addRenderableWidget(Button.builder(Component.translatable("gifotem.button.use_selected"),
                        b -> useHistoryEntry())
                .bounds(left, y, WIDGET_WIDTH, 20)
                .build());
        y += 24;

        this.addRenderableWidget(Button.builder(Component.translatable("gifotem.button.reset_totem"),
                        b -> onClear())
                .bounds(left, y, WIDGET_WIDTH, 20)
                .build());
        y += 24;

        this.editButton = this.addRenderableWidget(Button.builder(Component.translatable("gifotem.button.edit_hand"),
                        b -> onEdit())
                .bounds(left, y, WIDGET_WIDTH, 20)
                .build());
        // Same rule refreshStatus applies later; set here so the initial state is right before any
        // refresh runs.
        this.editButton.active = config.enabled && config.imagePath != null;
        y += 24;

        this.soundStatusButton = this.addRenderableWidget(Button.builder(soundButtonText(),
                        b -> onPickSound())
                .bounds(left, y, WIDGET_WIDTH, 20)
                .build());
        y += 24;

        this.resetSoundButton = this.addRenderableWidget(Button.builder(
                        Component.translatable("gifotem.button.reset_sound"),
                        b -> onClearSound())
                .bounds(left, y, WIDGET_WIDTH, 20)
                .build());
        // Unlike refreshSoundStatus, this initial state does not look at soundBusy.
        this.resetSoundButton.active = config.customSoundEnabled;
        // The extra 4 pixels separate the status line from the buttons.
        y += 28;

        this.statusWidget = this.addRenderableWidget(centeredLabel(centerX, y, statusText()));
        y += 32;

        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(left, y, WIDGET_WIDTH, 20)
                .build());

        // Sets the history buttons' active state and clamps historyIndex now that the widgets
        // exist.
        refreshHistoryWidgets();
    }

    /** Builds a static label centered on the screen. */
    private StringWidget centeredLabel(int centerX, int y, Component text) {
        StringWidget widget = new StringWidget(centerX - WIDGET_WIDTH / 2, y, WIDGET_WIDTH, 20, text, this.font);
        widget.setMaxWidth(WIDGET_WIDTH);
        return widget;
    }

    /**
     * Shows a one-based position: index 1 of 5 entries appears as 2 of 5, with the file's base
     * name. Callers keep historyIndex in range before this runs.
     */
    private Component historyText() {
        if (config.history == null || config.history.isEmpty()) {
            return Component.translatable("gifotem.history.empty");
        }
        String name = new File(config.history.get(historyIndex)).getName();
        return Component.translatable("gifotem.history.entry", historyIndex + 1, config.history.size(), name);
    }

    /**
     * The null checks let this run before init has built the widgets.
     */
    private void refreshHistoryWidgets() {
        boolean hasHistory = config.history != null && !config.history.isEmpty();
        // A forget can shrink the list out from under the current selection; keep it in range.
        if (hasHistory && historyIndex >= config.history.size()) {
            historyIndex = config.history.size() - 1;
        }
        if (historyLabel != null) {
            historyLabel.setMessage(historyText());
        }
        if (historyPrevButton != null) {
            historyPrevButton.active = hasHistory;
        }
        if (historyNextButton != null) {
            historyNextButton.active = hasHistory;
        }
        if (historyForgetButton != null) {
            historyForgetButton.active = hasHistory && !busy;
        }
    }

    /** Moves the navigator one step through history, wrapping around at the ends. */
    private void browseHistory(int delta) {
        if (config.history == null || config.history.isEmpty()) {
            return;
        }
        int size = config.history.size();
        // Java's % keeps the sign of the dividend, so size is added before the second modulo; with
        // size 3 at index 0 and delta -1 this gives (-1 + 3) % 3 = 2, the last entry.
        historyIndex = ((historyIndex + delta) % size + size) % size;
        refreshHistoryWidgets();
    }

    /** Removes the navigated entry from history (and turns the totem off if it was the active one). */
    private void onForgetSelected() {
        if (busy || config.history == null || config.history.isEmpty()) {
            return;
        }
        String path = config.history.get(historyIndex);
        // Checked before forget removes the entry, since afterwards the path can no longer be
        // compared with the active one.
        boolean wasActive = path.equals(config.imagePath);
        config.forget(path);
        if (wasActive) {
            // The forgotten entry was the applied one - drop the custom texture like the totem reset does.
            lastError = null;
            // If TotemPackManager.clear throws, enabled and imagePath stay set even though the
            // history entry is already gone.
            try {
                TotemPackManager.clear();
                config.enabled = false;
                config.imagePath = null;
            } catch (IOException e) {
                Gifotem.LOGGER.error("Failed to clear Custom Totem texture after forget", e);
                lastError = Component.literal(e.getMessage() == null ? "" : e.getMessage());
            }
        }
        // Saved in both outcomes so the shortened history persists even if the texture clear
        // failed.
        config.save();
        // Forgetting the last position leaves the index past the end: with three entries and index
        // 2, two entries remain, so the index drops to 1.
        if (config.history.isEmpty()) {
            historyIndex = 0;
        } else if (historyIndex >= config.history.size()) {
            historyIndex = config.history.size() - 1;
        }
        refreshHistoryWidgets();
        refreshStatus();
    }

    /** Applies the currently navigated image, exactly as if it had been picked with "Choose image". */
    private void useHistoryEntry() {
        if (busy || config.history == null || config.history.isEmpty()) {
            return;
        }
        String path = config.history.get(historyIndex);
        File file = new File(path);
        // isFile is false both for a deleted path and for one that now names a directory.
        if (!file.isFile()) {
            // The file was moved/deleted out from under us; drop the dead entry instead of erroring out.
            config.forget(path);
            config.save();
            // The missing-file message goes through lastError, so it replaces the normal summary
            // on the status line until a later pick, apply or reset clears it.
            lastError = Component.translatable("gifotem.error.file_missing");
            refreshHistoryWidgets();
            refreshStatus();
            return;
        }
        applyImage(file);
    }

    /**
     * The order decides what is shown: texture work in progress, then texture error, then sound
     * work, then sound error, and only when none of these apply, the summary of the active texture
     * and sound.
     */
    private Component statusText() {
        if (busy) {
            return Component.translatable("gifotem.status.busy");
        }
        if (lastError != null) {
            return Component.translatable("gifotem.status.error", lastError);
        }
        if (soundBusy) {
            return Component.translatable("gifotem.status.sound_busy");
        }
        if (lastSoundError != null) {
            return Component.translatable("gifotem.status.sound_error", lastSoundError);
        }

        Component texture;
        if (config.enabled && config.imagePath != null) {
            texture = Component.literal(new File(config.imagePath).getName());
        } else {
            texture = Component.translatable("gifotem.status.vanilla_totem");
        }

        Component sound;
        if (config.customSoundEnabled && config.customSoundPath != null) {
            sound = Component.translatable("gifotem.status.custom_sound");
        } else {
            sound = Component.translatable("gifotem.status.vanilla_sound");
        }

        return Component.translatable("gifotem.status.current", texture, sound);
    }

    /**
     * Also re-derives the edit and forget buttons, because every path that changes busy or
     * imagePath ends here.
     */
    private void refreshStatus() {
        if (statusWidget != null) {
            statusWidget.setMessage(statusText());
        }
        if (editButton != null) {
            // The editor is only useful once a custom totem texture exists to move around.
            editButton.active = config.enabled && config.imagePath != null;
        }
        if (historyForgetButton != null) {
            historyForgetButton.active = config.history != null && !config.history.isEmpty() && !busy;
        }
    }

    /**
     * Checks the same condition as the button's active flag, in case the handler fires just after
     * the state has changed.
     */
    private void onEdit() {
        if (!config.enabled || config.imagePath == null) {
            return;
        }
        ClientScreens.setScreen(this.minecraft, new GifotemTransformScreen(this, config));
    }

    private void onPick() {
        if (busy) {
            return;
        }
        // busy is raised before the dialog opens so a second click cannot start another picker
        // while the first is open.
        busy = true;
        lastError = null;
        refreshStatus();

        // Captured into a local so both callbacks use the same client; each wraps its work in
        // client.execute so screen state and widgets are only touched on the client thread.
        Minecraft client = this.minecraft;
        FilePicker.pickImage(
                file -> client.execute(() -> applyImage(file)),
                () -> client.execute(() -> {
                    // User cancelled the dialog - keep whatever was active before.
                    busy = false;
                    refreshStatus();
                }));
    }

    /**
     * Entered both from a file pick and from useHistoryEntry, so it sets busy itself rather than
     * relying on onPick.
     */
    private void applyImage(File file) {
        busy = true;
        lastError = null;
        refreshStatus();
        // TotemPackManager runs the success callback on the client thread after enabling the pack;
        // if another bake is already running, it calls the error callback at once with an
        // IllegalStateException.
        TotemPackManager.applyAsync(file, config,
                () -> {
                    // Persist only once the bake succeeded, so a bad pick is never remembered.
                    config.enabled = true;
                    config.imagePath = file.getAbsolutePath();
                    config.remember(config.imagePath);
                    config.save();
                    lastError = null;
                    busy = false;
                    refreshStatus();
                    // Point the navigator at the image we just applied.
                    this.historyIndex = indexOf(config.imagePath);
                    refreshHistoryWidgets();
                },
                e -> {
                    Gifotem.LOGGER.error("Failed to bake Custom Totem texture", e);
                    // A null exception message becomes an empty literal so the status key still
                    // gets an argument.
                    lastError = Component.literal(e.getMessage() == null ? "" : e.getMessage());
                    busy = false;
                    refreshStatus();
                });
    }

    /**
     * The label doubles as progress: it reads as converting while soundBusy, otherwise change or
     * import depending on whether a custom sound is active.
     */
    private Component soundButtonText() {
        if (soundBusy) {
            return Component.translatable("gifotem.button.convert_sound");
        }
        return config.customSoundEnabled && config.customSoundPath != null
                ? Component.translatable("gifotem.button.change_sound")
                : Component.translatable("gifotem.button.import_sound");
    }

    private void refreshSoundStatus() {
        if (soundStatusButton != null) {
            soundStatusButton.setMessage(soundButtonText());
            // Disabling the button while converting stops a second conversion from being
            // requested; TotemPackManager would also reject it through the error callback.
            soundStatusButton.active = !soundBusy;
        }
        if (resetSoundButton != null) {
            resetSoundButton.active = !soundBusy && config.customSoundEnabled;
        }
        // The status line includes the sound state, so it is refreshed too.
        refreshStatus();
    }

    private void onPickSound() {
        if (soundBusy) {
            return;
        }
        soundBusy = true;
        lastSoundError = null;
        refreshSoundStatus();

        Minecraft client = this.minecraft;
        FilePicker.pickMp3(
                file -> client.execute(() -> applySound(file)),
                () -> client.execute(() -> {
                    // User cancelled the dialog - keep whatever sound was active before.
                    soundBusy = false;
                    refreshSoundStatus();
                }));
    }

    /**
     * customSoundEnabled and the path are set only once TotemPackManager reports success; on
     * failure the previous sound settings stay untouched.
     */
    private void applySound(File file) {
        soundBusy = true;
        lastSoundError = null;
        refreshSoundStatus();
        TotemPackManager.applySoundAsync(file,
                () -> {
                    // Persist only once the conversion succeeded, so a bad pick is never remembered.
                    config.customSoundEnabled = true;
                    config.customSoundPath = file.getAbsolutePath();
                    config.save();
                    lastSoundError = null;
                    soundBusy = false;
                    refreshSoundStatus();
                },
                e -> {
                    Gifotem.LOGGER.error("Failed to convert Custom Totem sound", e);
                    lastSoundError = Component.literal(e.getMessage() == null ? "" : e.getMessage());
                    soundBusy = false;
                    refreshSoundStatus();
                });
    }

    private void onClearSound() {
        if (soundBusy) {
            return;
        }
        // clearSound throws if a sound conversion is still running; the config then keeps the
        // custom sound and the message appears on the status line.
        lastSoundError = null;
        try {
            TotemPackManager.clearSound();
            config.customSoundEnabled = false;
            config.customSoundPath = null;
            config.save();
        } catch (IOException e) {
            Gifotem.LOGGER.error("Failed to clear Custom Totem sound", e);
            lastSoundError = Component.literal(e.getMessage() == null ? "" : e.getMessage());
        }
        refreshSoundStatus();
    }

    /**
     * clear first disables the generated pack, then deletes it; if it throws, enabled and
     * imagePath are left as they were.
     */
    private void onClear() {
        if (busy) {
            return;
        }
        lastError = null;
        try {
            TotemPackManager.clear();
            config.enabled = false;
            config.imagePath = null;
            config.save();
        } catch (IOException e) {
            Gifotem.LOGGER.error("Failed to clear Custom Totem texture", e);
            lastError = Component.literal(e.getMessage() == null ? "" : e.getMessage());
        }
        refreshStatus();
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public void onClose() {
        // Returns to whichever screen opened this one rather than closing all screens.
        ClientScreens.setScreen(this.minecraft, this.parent);
    }
}
