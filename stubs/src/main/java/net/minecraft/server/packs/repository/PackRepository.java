// Stand-in for the game (Minecraft 26.3 client): the packs on offer and the selected ones, listed
// from the bottom (lowest priority) to the top.
package net.minecraft.server.packs.repository;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.server.packs.PackResources;

import org.slf4j.Logger;

public class PackRepository {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final Path packsDirectory;
    private final List<Pack> builtInPacks;
    private Map<String, Pack> available = Map.of();
    private List<Pack> selected = List.of();

    public PackRepository(Path packsDirectory, List<Pack> builtInPacks) {
        this.packsDirectory = packsDirectory;
        this.builtInPacks = builtInPacks;
    }

    /** Lists vanilla, the built-in packs and the folder's packs anew, keeping the selection. */
    public void reload() {
        List<String> selectedIds = List.copyOf(getSelectedIds());
        Map<String, Pack> packs = new LinkedHashMap<>();
        Pack vanilla = Pack.vanilla();
        packs.put(vanilla.getId(), vanilla);
        builtInPacks.forEach(pack -> packs.put(pack.getId(), pack));
        if (Files.isDirectory(packsDirectory)) {
            try (Stream<Path> files = Files.list(packsDirectory)) {
                files.sorted()
                        .filter(path -> Files.isDirectory(path) || path.getFileName().toString().toLowerCase().endsWith(".zip"))
                        .map(Pack::fromPath)
                        .filter(pack -> pack != null)
                        .forEach(pack -> packs.put(pack.getId(), pack));
            } catch (IOException ex) {
                LOGGER.warn("Failed to list {}", packsDirectory, ex);
            }
        }
        available = packs;
        setSelected(selectedIds);
    }

    public Collection<Pack> getAvailablePacks() {
        return available.values();
    }

    public Pack getPack(String id) {
        return available.get(id);
    }

    /** Keeps the known ids in the given order, once each; missing required packs go to the bottom. */
    public void setSelected(Collection<String> ids) {
        List<Pack> packs = new ArrayList<>();
        for (String id : ids) {
            Pack pack = available.get(id);
            if (pack != null && !packs.contains(pack)) {
                packs.add(pack);
            }
        }
        for (Pack pack : available.values()) {
            if (pack.isRequired() && !packs.contains(pack)) {
                packs.add(0, pack);
            }
        }
        selected = List.copyOf(packs);
    }

    public Collection<String> getSelectedIds() {
        return selected.stream().map(Pack::getId).toList();
    }

    public Collection<Pack> getSelectedPacks() {
        return selected;
    }

    public List<PackResources> openAllSelected() {
        return selected.stream().map(pack -> (PackResources) pack.open()).toList();
    }
}
