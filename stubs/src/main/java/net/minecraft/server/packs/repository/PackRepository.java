/*
 * Stand-in for Minecraft's resource pack repository: the built-in "vanilla" pack plus one
 * "file/<folder>" pack for each folder under resourcepacks/ that holds a pack.mcmeta.
 */
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

public class PackRepository {
    private final Path directory;
    private final List<String> available = new ArrayList<>();
    private final List<String> selected = new ArrayList<>(List.of("vanilla"));

    public PackRepository(Path directory) {
        this.directory = directory;
        reload();
    }

    /** Rescans the folder; selected packs that are gone are dropped. */
    public void reload() {
        available.clear();
        available.add("vanilla");
        try (Stream<Path> folders = Files.list(directory)) {
            folders.filter(folder -> Files.isRegularFile(folder.resolve("pack.mcmeta")))
                    .map(folder -> "file/" + folder.getFileName())
                    .sorted()
                    .forEach(available::add);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        selected.retainAll(available);
    }

    public Collection<String> getAvailableIds() {
        return List.copyOf(available);
    }

    /** The selected packs in priority order, lowest first. */
    public Collection<String> getSelectedIds() {
        return List.copyOf(selected);
    }

    public void setSelected(Collection<String> ids) {
        selected.clear();
        selected.addAll(ids);
    }
}
