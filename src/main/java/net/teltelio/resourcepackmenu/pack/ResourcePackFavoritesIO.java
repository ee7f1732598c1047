/*
 * Keeps the pinned flag of index entries in favorites.json beside the index. Each pinned pack is
 * recorded under both its id and its game file name, so either one can restore the pin. Every
 * operation reads the file fresh through load, changes the sets, and writes the whole file back
 * through save, so no state is held between calls. While favorites.json is absent, load first
 * copies the saveme favorites file or derives favorites from the pinned entries of the saveme
 * index. applyToIndex pushes the stored pins onto entries, and updateFromIndex, setFavorite and
 * removeEntry write them back.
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
import java.util.HashSet;
import java.util.Set;

import net.teltelio.resourcepackmenu.ModPlatform;

import org.slf4j.Logger;

public class ResourcePackFavoritesIO {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String LEGACY_MOD_ID = "saveme";

    /**
     * Either set comes back null from JSON that omits it; load and save replace null with an empty
     * set.
     */
    public static class FavoritesData {
        public Set<String> packIds = new HashSet<>();
        public Set<String> gameFileNames = new HashSet<>();
    }

    public static Path getFavoritesPath() {
        return ResourcePackIndexIO.getBaseDir().resolve("favorites.json");
    }

    /**
     * Never returns null and never throws. A missing, empty or malformed file each yields empty
     * data, and the malformed case also logs an error.
     */
    public static FavoritesData load() {
        migrateLegacyFavoritesIfNeeded();
        Path favoritesPath = getFavoritesPath();
        if (!Files.exists(favoritesPath)) {
            return new FavoritesData();
        }
        try (BufferedReader reader = Files.newBufferedReader(favoritesPath, StandardCharsets.UTF_8)) {
            FavoritesData data = GSON.fromJson(reader, FavoritesData.class);
            // Gson returns null for an empty file, so that case is handled apart from parse
            // errors.
            if (data == null) {
                return new FavoritesData();
            }
            if (data.packIds == null) {
                data.packIds = new HashSet<>();
            }
            if (data.gameFileNames == null) {
                data.gameFileNames = new HashSet<>();
            }
            return data;
        } catch (IOException | JsonParseException ex) {
            LOGGER.error("Failed to read favorites file, starting fresh.", ex);
            return new FavoritesData();
        }
    }

    /**
     * Writes favorites.json.tmp in the same directory, then moves it over the real file as an
     * atomic move. Any failure is logged and the method returns without throwing.
     */
    public static void save(FavoritesData data) {
        if (data.packIds == null) {
            data.packIds = new HashSet<>();
        }
        if (data.gameFileNames == null) {
            data.gameFileNames = new HashSet<>();
        }
        try {
            Files.createDirectories(getFavoritesPath().getParent());
        } catch (IOException ex) {
            LOGGER.error("Failed to create favorites directory.", ex);
            return;
        }

        Path favoritesPath = getFavoritesPath();
        Path tempPath = favoritesPath.resolveSibling(favoritesPath.getFileName().toString() + ".tmp");
        try (BufferedWriter writer = Files.newBufferedWriter(tempPath, StandardCharsets.UTF_8)) {
            GSON.toJson(data, writer);
        } catch (IOException ex) {
            LOGGER.error("Failed to write favorites temp file.", ex);
            return;
        }

        try {
            Files.move(tempPath, favoritesPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ex) {
            LOGGER.error("Failed to replace favorites file.", ex);
        }
    }

    public static void applyToIndex(ResourcePackIndex index) {
        if (index == null || index.packs == null) {
            return;
        }
        FavoritesData favorites = load();
        // Sets pinned on every entry and clears it where nothing matches, so stale in-memory pins
        // are overwritten.
        for (ResourcePackEntry entry : index.packs) {
            entry.pinned = isFavorite(favorites, entry);
        }
    }

    public static void updateFromIndex(ResourcePackIndex index) {
        if (index == null || index.packs == null) {
            return;
        }
        FavoritesData favorites = load();
        // Rebuilds both sets from the index alone, so favorites for packs no longer in the index
        // are dropped.
        favorites.packIds.clear();
        favorites.gameFileNames.clear();
        for (ResourcePackEntry entry : index.packs) {
            if (!entry.pinned) {
                continue;
            }
            if (entry.id != null) {
                favorites.packIds.add(entry.id);
            }
            if (entry.gameFileName != null) {
                favorites.gameFileNames.add(entry.gameFileName);
            }
        }
        save(favorites);
    }

    public static void setFavorite(ResourcePackEntry entry, boolean pinned) {
        if (entry == null) {
            return;
        }
        // The entry is changed in memory even if the save below fails.
        entry.pinned = pinned;
        FavoritesData favorites = load();
        if (pinned) {
            if (entry.id != null) {
                favorites.packIds.add(entry.id);
            }
            if (entry.gameFileName != null) {
                favorites.gameFileNames.add(entry.gameFileName);
            }
        } else {
            if (entry.id != null) {
                favorites.packIds.remove(entry.id);
            }
            if (entry.gameFileName != null) {
                favorites.gameFileNames.remove(entry.gameFileName);
            }
        }
        save(favorites);
    }

    public static void removeEntry(ResourcePackEntry entry) {
        if (entry == null) {
            return;
        }
        FavoritesData favorites = load();
        if (entry.id != null) {
            favorites.packIds.remove(entry.id);
        }
        if (entry.gameFileName != null) {
            favorites.gameFileNames.remove(entry.gameFileName);
        }
        save(favorites);
    }

    /**
     * A match on either key is enough. For example, an entry with a null id and gameFileName
     * Foo.zip is still pinned if Foo.zip was saved.
     */
    private static boolean isFavorite(FavoritesData data, ResourcePackEntry entry) {
        if (entry.id != null && data.packIds.contains(entry.id)) {
            return true;
        }
        return entry.gameFileName != null && data.gameFileNames.contains(entry.gameFileName);
    }

    private static void migrateLegacyFavoritesIfNeeded() {
        Path currentPath = getFavoritesPath();
        // Skips all migration once favorites.json exists, so the saveme files are read only until
        // the first successful save.
        if (Files.exists(currentPath)) {
            return;
        }
        Path legacyFavoritesPath = ModPlatform.getConfigDir()
                .resolve(LEGACY_MOD_ID)
                .resolve("resourcepacks")
                .resolve("favorites.json");
        // A saveme favorites file takes precedence and is copied unchanged; the saveme index is
        // read only when that file is absent.
        if (Files.exists(legacyFavoritesPath)) {
            copyIfMissing(legacyFavoritesPath, currentPath);
            return;
        }
        Path legacyIndexPath = ModPlatform.getConfigDir()
                .resolve(LEGACY_MOD_ID)
                .resolve("resourcepacks")
                .resolve("resourcepacks_index.json");
        if (!Files.exists(legacyIndexPath)) {
            return;
        }
        try (BufferedReader reader = Files.newBufferedReader(legacyIndexPath, StandardCharsets.UTF_8)) {
            ResourcePackIndex legacyIndex = GSON.fromJson(reader, ResourcePackIndex.class);
            if (legacyIndex == null || legacyIndex.packs == null) {
                return;
            }
            FavoritesData favorites = new FavoritesData();
            for (ResourcePackEntry entry : legacyIndex.packs) {
                if (!entry.pinned) {
                    continue;
                }
                if (entry.id != null) {
                    favorites.packIds.add(entry.id);
                }
                if (entry.gameFileName != null) {
                    favorites.gameFileNames.add(entry.gameFileName);
                }
            }
            // Nothing is written when no entry was pinned, so with an unpinned saveme index this
            // migration runs again on every load.
            if (!favorites.packIds.isEmpty() || !favorites.gameFileNames.isEmpty()) {
                save(favorites);
            }
        } catch (IOException | JsonParseException ex) {
            LOGGER.warn("Failed to migrate legacy favorites from saveme index.", ex);
        }
    }

    private static void copyIfMissing(Path source, Path target) {
        if (Files.exists(target)) {
            return;
        }
        try {
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            LOGGER.warn("Failed to copy legacy favorites file.", ex);
        }
    }
}
