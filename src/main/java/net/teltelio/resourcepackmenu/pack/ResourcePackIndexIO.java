/*
 * Keeps the mod's list of resource packs as a pretty-printed JSON index in the mod's config
 * folder, while the pack files themselves live in the game's resourcepacks folder. loadOrCreate
 * reads the index, first copying a legacy saveme index when none exists, and falls back to
 * rebuildIndex when the file is empty or unreadable. syncWithDefaultDir reconciles the index with
 * what is on disk and with the game's PackRepository. syncWithDefaultDir and rebuildIndex end in
 * save, which writes through a temp file after passing favorites to ResourcePackFavoritesIO.
 */
package net.teltelio.resourcepackmenu.pack;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackCompatibility;
import net.minecraft.server.packs.repository.PackRepository;
import net.teltelio.resourcepackmenu.ModPlatform;
import net.teltelio.resourcepackmenu.ResourcePackMenu;

import org.slf4j.Logger;

public class ResourcePackIndexIO {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Shared for reading and writing the index; output is pretty-printed JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Holds the index file under config/MODID/resourcepacks, a different folder from getPacksDir.
     */
    public static Path getBaseDir() {
        return ModPlatform.getConfigDir()
                .resolve(ResourcePackMenu.MODID)
                .resolve("resourcepacks");
    }

    /**
     * The game's own resourcepacks folder under the game directory, where imported pack files are
     * copied and which the sync and rebuild methods scan.
     */
    public static Path getPacksDir() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("resourcepacks");
    }

    public static Path getIndexPath() {
        return getBaseDir().resolve("resourcepacks_index.json");
    }

    /**
     * Migration runs before the existence check, so a copied legacy index is loaded instead of a
     * new empty one being written. A missing file yields a new empty index that is saved right
     * away. An empty file (Gson returns null), or a read or parse error, rebuilds from the packs
     * folder, and that rebuild's save replaces the unreadable file.
     */
    public static ResourcePackIndex loadOrCreate() {
        ensureDirs();
        migrateLegacyIndexIfNeeded();
        Path indexPath = getIndexPath();
        if (!Files.exists(indexPath)) {
            ResourcePackIndex index = new ResourcePackIndex();
            ResourcePackFavoritesIO.applyToIndex(index);
            save(index);
            return index;
        }
        try (BufferedReader reader = Files.newBufferedReader(indexPath, StandardCharsets.UTF_8)) {
            ResourcePackIndex index = GSON.fromJson(reader, ResourcePackIndex.class);
            if (index == null) {
                LOGGER.warn("Resource pack index was empty, rebuilding.");
                return rebuildIndex();
            }
            // A JSON object without a packs field leaves the list null; replacing it keeps later
            // loops and add calls from failing.
            if (index.packs == null) {
                index.packs = new ArrayList<>();
            }
            // Favorites are applied on this path just as on the create and rebuild paths.
            ResourcePackFavoritesIO.applyToIndex(index);
            return index;
        } catch (IOException | JsonParseException ex) {
            LOGGER.error("Failed to read resource pack index, rebuilding.", ex);
            return rebuildIndex();
        }
    }

    /**
     * Copies, rather than moves, the index from the older config/saveme location when the new
     * index is missing, so the legacy file stays in place. A failed copy is only logged, and
     * loading continues as if there were no legacy index.
     */
    private static void migrateLegacyIndexIfNeeded() {
        Path indexPath = getIndexPath();
        if (Files.exists(indexPath)) {
            return;
        }
        Path legacyIndexPath = ModPlatform.getConfigDir()
                .resolve("saveme")
                .resolve("resourcepacks")
                .resolve("resourcepacks_index.json");
        if (!Files.exists(legacyIndexPath)) {
            return;
        }
        try {
            Files.createDirectories(indexPath.getParent());
            Files.copy(legacyIndexPath, indexPath, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.info("Migrated resource pack index from legacy saveme config.");
        } catch (IOException ex) {
            LOGGER.warn("Failed to migrate legacy saveme resource pack index.", ex);
        }
    }

    /**
     * Reconciles in three steps: drop non-built-in entries whose file is gone, add entries for
     * files not yet indexed, then refresh built-in packs. Paths are compared after
     * normalizeStoredPath, so /game/resourcepacks/../resourcepacks/A.zip and
     * /game/resourcepacks/A.zip count as one pack. The lookup maps are built before anything is
     * removed, so user state of dropped entries can still be copied onto re-read ones. Returns the
     * same index object it was given.
     */
    public static ResourcePackIndex syncWithDefaultDir(ResourcePackIndex index) {
        Path packsDir = getPacksDir();
        Map<String, ResourcePackEntry> previousByPath = new HashMap<>();
        Map<String, ResourcePackEntry> previousByFileName = new HashMap<>();
        for (ResourcePackEntry entry : index.packs) {
            // When two entries share a path or file name, the later one wins in the map.
            String stored = normalizeStoredPath(entry.storedPath);
            if (stored != null) {
                previousByPath.put(stored, entry);
            }
            if (entry.gameFileName != null) {
                previousByFileName.put(entry.gameFileName, entry);
            }
            // Fills in a missing repository id for file entries, using the same file/ form as the
            // import service.
            if (entry.repositoryId == null && entry.gameFileName != null && !entry.isBuiltIn()) {
                entry.repositoryId = "file/" + entry.gameFileName;
            }
        }

        Set<String> existingPaths = new HashSet<>();
        // If the folder does not exist, existingPaths stays empty and every non-built-in entry is
        // removed below.
        if (Files.exists(packsDir)) {
            try (Stream<Path> stream = Files.list(packsDir)) {
                // Only directories and files ending in .zip, in any letter case, count as packs;
                // other files are ignored.
                stream
                        .filter(p -> Files.isDirectory(p) || p.getFileName().toString().toLowerCase().endsWith(".zip"))
                        .forEach(p -> existingPaths.add(normalizeStoredPath(p.toString())));
            } catch (IOException ex) {
                LOGGER.warn("Failed to scan default resourcepacks folder.", ex);
                // An unreadable folder is no proof that its packs are gone, so the index stays.
                return index;
            }
        }

        // Built-in entries are kept here because they have no stored path; entries with a blank or
        // invalid storedPath are dropped.
        index.packs.removeIf(entry -> {
            if (entry.isBuiltIn()) {
                return false;
            }
            String path = normalizeStoredPath(entry.storedPath);
            return path == null || !existingPaths.contains(path);
        });

        // Each on-disk path without a matching entry is read with
        // ResourcePackStorage.readEntryFromPackPath; when that returns null the path is skipped
        // and stays unindexed.
        for (String path : existingPaths) {
            boolean exists = index.packs.stream()
                    .anyMatch(entry -> {
                        String entryPath = normalizeStoredPath(entry.storedPath);
                        return entryPath != null && path.equals(entryPath);
                    });
            if (!exists) {
                ResourcePackEntry entry = ResourcePackStorage.readEntryFromPackPath(Path.of(path));
                if (entry != null) {
                    // Carry user state over from a previous entry for the same path or file name.
                    ResourcePackEntry previous = previousByPath.get(path);
                    if (previous == null && entry.gameFileName != null) {
                        previous = previousByFileName.get(entry.gameFileName);
                    }
                    if (previous != null) {
                        // Id, pinned, enabled, order and lastUsedAt come from the previous entry;
                        // everything else, such as name, description and hash, comes from the
                        // fresh read.
                        entry.id = previous.id;
                        entry.pinned = previous.pinned;
                        entry.enabled = previous.enabled;
                        entry.order = previous.order;
                        entry.lastUsedAt = previous.lastUsedAt;
                    }
                    index.packs.add(entry);
                }
            }
        }

        // Built-in packs are synced after the file scan, and favorites are applied just before the
        // save.
        syncBuiltInPacks(index);
        ResourcePackFavoritesIO.applyToIndex(index);
        save(index);
        return index;
    }

    /**
     * Mirrors the game's non-file packs into the index as builtin entries, skipping vanilla, file/
     * ids (the folder packs handled by syncWithDefaultDir) and required packs. reload() rescans
     * the repository first so the available list is current. Any exception is logged and
     * swallowed; the stale-entry removal comes last, so a failure part way leaves built-in entries
     * in place rather than dropping them. Does not save.
     */
    public static void syncBuiltInPacks(ResourcePackIndex index) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return;
        }
        try {
            PackRepository repository = mc.getResourcePackRepository();
            repository.reload();
            Set<String> availableIds = new HashSet<>();
            for (Pack pack : repository.getAvailablePacks()) {
                String packId = pack.getId();
                if (packId == null || packId.isBlank()) {
                    continue;
                }
                if ("vanilla".equals(packId) || packId.startsWith("file/") || pack.isRequired()) {
                    continue;
                }
                availableIds.add(packId);
                // An existing entry matched by repositoryId, gameFileName or the builtin:<id> form
                // keeps its id and user state (enabled, pinned, order); only its metadata is
                // refreshed and storedPath is cleared.
                ResourcePackEntry existing = findByRepositoryId(index, packId);
                String title = pack.getTitle().getString();
                String description = pack.getDescription().getString();
                String compatibility = resolvePackCompatibility(pack);
                if (existing != null) {
                    existing.repositoryId = packId;
                    existing.sourceType = "builtin";
                    existing.name = title;
                    existing.description = description;
                    existing.minecraftVersionCompatibility = compatibility;
                    existing.storedPath = null;
                    existing.gameFileName = packId;
                    continue;
                }
                ResourcePackEntry entry = new ResourcePackEntry();
                // New built-in entries get the fixed id builtin:<packId>, which findByRepositoryId
                // also matches on later syncs.
                entry.id = "builtin:" + packId;
                entry.name = title;
                entry.description = description;
                entry.sourceType = "builtin";
                entry.repositoryId = packId;
                entry.gameFileName = packId;
                entry.storedPath = null;
                entry.iconPath = null;
                entry.packFormat = null;
                entry.minecraftVersionCompatibility = compatibility;
                entry.contentHash = null;
                entry.addedAt = System.currentTimeMillis();
                entry.lastUsedAt = 0L;
                entry.enabled = false;
                entry.pinned = false;
                entry.order = -1;
                index.packs.add(entry);
            }
            // Built-in entries whose pack id did not appear in this scan are removed; entries with
            // a null repositoryId are kept.
            index.packs.removeIf(entry ->
                    entry.isBuiltIn()
                            && entry.repositoryId != null
                            && !availableIds.contains(entry.repositoryId));
        } catch (Exception ex) {
            LOGGER.warn("Failed to sync built-in resource packs from repository.", ex);
        }
    }

    private static ResourcePackEntry findByRepositoryId(ResourcePackIndex index, String packId) {
        for (ResourcePackEntry entry : index.packs) {
            if (packId.equals(entry.repositoryId)
                    || packId.equals(entry.gameFileName)
                    || ("builtin:" + packId).equals(entry.id)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Maps the game's compatibility to a label: a compatible pack gives Compatible, TOO_OLD gives
     * Compatible (older format), and anything else gives Not compatible.
     */
    private static String resolvePackCompatibility(Pack pack) {
        PackCompatibility compatibility = pack.getCompatibility();
        if (compatibility.isCompatible()) {
            return "Compatible";
        }
        if (compatibility == PackCompatibility.TOO_OLD) {
            return "Compatible (older format)";
        }
        return "Not compatible";
    }

    /**
     * Returns an absolute, normalized string for comparing paths, or null for null, blank or
     * unparseable input; relative paths resolve against the working directory, not the game
     * directory.
     */
    private static String normalizeStoredPath(String pathString) {
        if (pathString == null || pathString.isBlank()) {
            return null;
        }
        try {
            return Path.of(pathString).toAbsolutePath().normalize().toString();
        } catch (Exception ex) {
            LOGGER.warn("Ignoring invalid pack path: {}", pathString);
            return null;
        }
    }

    /**
     * ResourcePackFavoritesIO.updateFromIndex runs before the index file is written. Both failure
     * paths only log. On a temp write error the old index is untouched; if the move fails,
     * including when the file system cannot move atomically, the old index stays and the temp file
     * is left behind.
     */
    public static void save(ResourcePackIndex index) {
        ResourcePackFavoritesIO.updateFromIndex(index);
        ensureDirs();
        Path indexPath = getIndexPath();
        // Write to a temp file first so a failed write never corrupts the existing index.
        Path tmpPath = indexPath.resolveSibling(indexPath.getFileName().toString() + ".tmp");
        try (BufferedWriter writer = Files.newBufferedWriter(tmpPath, StandardCharsets.UTF_8)) {
            GSON.toJson(index, writer);
        } catch (IOException ex) {
            LOGGER.error("Failed to write resource pack index temp file.", ex);
            return;
        }
        try {
            Files.move(tmpPath, indexPath,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ex) {
            LOGGER.error("Failed to replace resource pack index.", ex);
        }
    }

    /**
     * Only creates the game's packs folder; a failure is logged and callers carry on.
     */
    private static void ensureDirs() {
        try {
            Files.createDirectories(getPacksDir());
        } catch (IOException ex) {
            LOGGER.error("Failed to create resource pack directories.", ex);
        }
    }

    /**
     * Builds a new index from scratch: every readable directory or .zip in the packs folder,
     * sorted by file name, gets a fresh entry from readEntryFromPackPath. Built-in packs and
     * favorites are then added, and the result is saved. User state such as order or enabled flags
     * is not read back from the old index file.
     */
    public static ResourcePackIndex rebuildIndex() {
        ResourcePackIndex index = new ResourcePackIndex();
        Path packsDir = getPacksDir();
        if (Files.exists(packsDir)) {
            try (Stream<Path> stream = Files.list(packsDir)) {
                stream
                        .filter(p -> Files.isDirectory(p) || p.getFileName().toString().toLowerCase().endsWith(".zip"))
                        .sorted(Comparator.comparing(Path::getFileName))
                        .forEach(packDir -> {
                            ResourcePackEntry entry = ResourcePackStorage.readEntryFromPackPath(packDir);
                            if (entry != null) {
                                index.packs.add(entry);
                            }
                        });
            } catch (IOException ex) {
                // A listing failure leaves the index without file packs, but built-ins are still
                // synced and the result saved.
                LOGGER.error("Failed to scan packs directory.", ex);
            }
        }
        syncBuiltInPacks(index);
        ResourcePackFavoritesIO.applyToIndex(index);
        save(index);
        return index;
    }
}
