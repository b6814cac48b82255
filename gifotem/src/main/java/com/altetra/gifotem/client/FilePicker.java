/*
 * Lets the player choose a local file without blocking the game. pick shows a dialog on a daemon
 * thread, then calls onPicked with the file, or onCancelled when nothing usable was chosen. On
 * Windows this is a WinForms OpenFileDialog run in a PowerShell process; elsewhere it is an AWT
 * FileDialog. Both callbacks run on that picker thread, so callers must hand game work back to the
 * client thread.
 */
package com.altetra.gifotem.client;

import com.altetra.gifotem.Gifotem;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public final class FilePicker {
    private static final boolean WINDOWS = System.getProperty("os.name", "")
            .toLowerCase(Locale.ROOT).contains("win");

    private FilePicker() {}

    public static void pickImage(Consumer<File> onPicked, Runnable onCancelled) {
        pick(
                Component.translatable("gifotem.picker.image_title").getString(),
                Set.of("png", "jpg", "jpeg", "gif", "bmp"),
                Component.translatable("gifotem.picker.image_filter").getString(),
                onPicked,
                onCancelled
        );
    }

    public static void pickMp3(Consumer<File> onPicked, Runnable onCancelled) {
        pick(
                Component.translatable("gifotem.picker.sound_title").getString(),
                Set.of("mp3"),
                Component.translatable("gifotem.picker.sound_filter").getString(),
                onPicked,
                onCancelled
        );
    }

    /**
     * Only the AWT dialog uses the extension set, and only the Windows dialog uses the
     * label-and-pattern string, so callers supply both.
     */
    public static void pick(String title, Set<String> extensions, String windowsFilterLabelAndPattern, Consumer<File> onPicked, Runnable onCancelled) {
        Thread thread = new Thread(() -> {
            File chosen = null;
            try {
                chosen = WINDOWS
                        ? showWindowsDialog(title, windowsFilterLabelAndPattern)
                        : showAwtDialog(title, extensions);
            } catch (Throwable t) {
                Gifotem.LOGGER.error("Custom Totem file picker failed to open", t);
            }

            if (chosen != null) {
                onPicked.accept(chosen);
            } else if (onCancelled != null) {
                onCancelled.run();
            }
        }, "CustomTotem-FileChooser");
        thread.setDaemon(true);
        thread.start();
    }

    private static File showWindowsDialog(String title, String windowsFilterLabelAndPattern) throws Exception {
        String pattern = windowsFilterLabelAndPattern.substring(windowsFilterLabelAndPattern.indexOf('|') + 1);

        // Both values go inside PowerShell single-quoted strings, where a quote is escaped by
        // doubling it. The filter text must already be in WinForms "label|pattern" form, because a
        // catch-all pair is appended after it. The hidden TopMost owner form pulls the dialog
        // above the game window.
        String script =
                "Add-Type -AssemblyName System.Windows.Forms;" +
                        "[System.Windows.Forms.Application]::EnableVisualStyles();" +
                        "$f = New-Object System.Windows.Forms.OpenFileDialog;" +
                        "$f.Title = '" + title.replace("'", "''") + "';" +
                        "$f.Filter = '" + windowsFilterLabelAndPattern.replace("'", "''") + "|All files (*.*)|*.*';" +
                        "$owner = New-Object System.Windows.Forms.Form;" +
                        "$owner.TopMost = $true;" +
                        "$owner.StartPosition = 'CenterScreen';" +
                        "if ($f.ShowDialog($owner) -eq [System.Windows.Forms.DialogResult]::OK) { Write-Output $f.FileName }" +
                        "$owner.Dispose();";

        // -STA is needed because WinForms dialogs must run on a single-threaded apartment thread.
        ProcessBuilder pb = new ProcessBuilder(
                "powershell.exe", "-NoProfile", "-NonInteractive", "-STA",
                "-WindowStyle", "Hidden", "-Command", script
        );
        // Stderr is merged so that one reader drains both streams and the process cannot stall on
        // a full buffer.
        pb.redirectErrorStream(true);
        Process process = pb.start();

        String output = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // The last non-blank line is kept as the path, since the script writes the file name
            // last.
            while ((line = reader.readLine()) != null) {
                if (!line.isBlank()) {
                    output = line;
                }
            }
        }
        process.waitFor();

        if (output == null) {
            return null;
        }
        File file = new File(output.trim());
        // Anything that is not an existing file, such as merged error text, counts as a
        // cancellation.
        return file.isFile() ? file : null;
    }

    private static File showAwtDialog(String title, Set<String> extensions) {
        // Must run before any AWT window is built, or creating the Frame fails in a headless JVM.
        unstickHeadlessFlag();

        Frame owner = new Frame("Custom Totem");
        owner.setUndecorated(true);
        owner.setAlwaysOnTop(true);
        // An undecorated, always-on-top 1x1 owner at -1,-1 gives the dialog a frontmost parent
        // while staying nearly invisible.
        owner.setBounds(-1, -1, 1, 1);
        owner.setVisible(true);
        owner.toFront();

        try {
            FileDialog dialog = new FileDialog(owner, title, FileDialog.LOAD);
            dialog.setFilenameFilter((dir, name) -> {
                // The text after the last dot is lowercased before lookup. So "Photo.PNG" matches
                // "png", and a name with no dot, such as "README", is hidden.
                int dot = name.lastIndexOf('.');
                if (dot < 0) return false;
                return extensions.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
            });
            dialog.setAlwaysOnTop(true);
            dialog.setVisible(true); // modal; blocks until the user chooses or cancels

            String directory = dialog.getDirectory();
            String file = dialog.getFile();
            if (directory == null || file == null) return null;
            return new File(directory, file);
        } finally {
            owner.dispose();
        }
    }

    private static void unstickHeadlessFlag() {
        // The property alone has no effect once GraphicsEnvironment has cached its headless answer
        // in a static field, so that field is also forced to false. If reflection is refused, only
        // the property change remains.
        System.setProperty("java.awt.headless", "false");
        try {
            Field headlessField = GraphicsEnvironment.class.getDeclaredField("headless");
            headlessField.setAccessible(true);
            headlessField.set(null, Boolean.FALSE);
        } catch (Throwable ignored) {
        }
    }
}
