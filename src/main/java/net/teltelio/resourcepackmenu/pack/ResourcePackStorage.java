/*
 * Turns a resource pack on disk, either a zip file or a folder, into a ResourcePackEntry record,
 * and can also delete a stored pack. Each reader reads pack.mcmeta through readPackMeta and rates
 * the pack's format against the running game's client resource format with resolveCompatibility.
 * It also takes a SHA-256 content hash. readEntryFromPackPath is the entry point; it dispatches by
 * file kind and turns any read failure into a logged null. The rest of the class is public helpers
 * that hold no shared state.
 */
package net.teltelio.resourcepackmenu.pack;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;

import org.slf4j.Logger;

public class ResourcePackStorage {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * A regular file whose name ends in ".zip" in any letter case goes to the zip reader, and a
     * directory goes to the folder reader. Anything else, including a non-zip file or a missing
     * path, yields null. Any exception from either reader is logged and also becomes null, so
     * callers must handle null.
     */
    public static ResourcePackEntry readEntryFromPackPath(Path packPath) {
        try {
            if (Files.isRegularFile(packPath) && packPath.getFileName().toString().toLowerCase().endsWith(".zip")) {
                return readEntryFromZip(packPath);
            }
            if (!Files.isDirectory(packPath)) {
                return null;
            }
            return readEntryFromFolder(packPath);
        } catch (Exception ex) {
            LOGGER.error("Failed to read pack at {}", packPath, ex);
            return null;
        }
    }

    private static ResourcePackEntry readEntryFromZip(Path zipPath) throws IOException {
        // The zip is mounted as a file system and closed by try-with-resources; pack.mcmeta is
        // looked up at the archive root only.
        try (FileSystem fs = FileSystems.newFileSystem(zipPath, (ClassLoader) null)) {
            Path metaPath = fs.getPath("pack.mcmeta");
            if (!Files.exists(metaPath)) {
                LOGGER.warn("Missing pack.mcmeta in {}", zipPath);
                return null;
            }

            PackMeta meta = readPackMeta(Files.readString(metaPath, StandardCharsets.UTF_8));
            if (meta == null) {
                return null;
            }

            ResourcePackEntry entry = new ResourcePackEntry();
            // A fresh random id is made on every read, so reading the same pack twice gives two
            // ids; contentHash is the value that stays stable.
            entry.id = UUID.randomUUID().toString();
            // replace removes every ".zip" occurrence and is case-sensitive, so "a.zip.b.zip"
            // becomes "a.b" while "Pack.ZIP" keeps its suffix.
            entry.name = zipPath.getFileName().toString().replace(".zip", "");
            entry.description = meta.description;
            entry.sourceType = "zip";
            entry.storedPath = zipPath.toString();
            // The icon is recorded as a "zip:"-prefixed reference to the archive without checking
            // that pack.png exists inside it, unlike the folder reader.
            entry.iconPath = "zip:" + zipPath.toString();
            entry.packFormat = meta.packFormat;
            // Only pack_format is rated, through the one-argument overload, so min_format and
            // max_format from the metadata do not affect this string.
            entry.minecraftVersionCompatibility = resolveCompatibility(meta.packFormat);
            entry.contentHash = computeFileHash(zipPath);
            // addedAt is the file's last-modified time, not the moment it was read. The following
            // fields are fixed defaults: never used, disabled, unpinned, order -1.
            entry.addedAt = Files.getLastModifiedTime(zipPath).toMillis();
            entry.lastUsedAt = 0L;
            entry.enabled = false;
            entry.pinned = false;
            entry.order = -1;
            entry.gameFileName = zipPath.getFileName().toString();
            return entry;
        }
    }

    private static ResourcePackEntry readEntryFromFolder(Path folderPath) throws IOException {
        Path metaPath = folderPath.resolve("pack.mcmeta");
        if (!Files.exists(metaPath)) {
            LOGGER.warn("Missing pack.mcmeta in {}", folderPath);
            return null;
        }

        PackMeta meta = readPackMeta(Files.readString(metaPath, StandardCharsets.UTF_8));
        if (meta == null) {
            return null;
        }

        ResourcePackEntry entry = new ResourcePackEntry();
        entry.id = UUID.randomUUID().toString();
        entry.name = folderPath.getFileName().toString();
        entry.description = meta.description;
        entry.sourceType = "folder";
        entry.storedPath = folderPath.toString();
        Path iconPath = folderPath.resolve("pack.png");
        // Stays null when the folder has no pack.png.
        entry.iconPath = Files.exists(iconPath) ? iconPath.toString() : null;
        entry.packFormat = meta.packFormat;
        entry.minecraftVersionCompatibility = resolveCompatibility(meta.packFormat);
        // The folder hash covers only pack.mcmeta and pack.png, so edits to any other file in the
        // pack leave contentHash unchanged.
        entry.contentHash = computeFolderHash(folderPath, metaPath);
        entry.addedAt = Files.getLastModifiedTime(folderPath).toMillis();
        entry.lastUsedAt = 0L;
        entry.enabled = false;
        entry.pinned = false;
        entry.order = -1;
        entry.gameFileName = folderPath.getFileName().toString();
        return entry;
    }

    /**
     * Returns null for invalid JSON, a missing "pack" object or a missing or non-numeric
     * pack_format. Those exceptions are caught below. min_format and max_format default to
     * pack_format when the pack does not give them.
     */
    public static PackMeta readPackMeta(String json) {
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            JsonObject pack = root.getAsJsonObject("pack");
            if (pack == null) {
                return null;
            }
            String description = extractDescription(pack.get("description"));
            int packFormat = pack.get("pack_format").getAsInt();
            // For a pack giving only pack_format 15, both bounds become 15 and the range is 15-15.
            int minFormat = pack.has("min_format") ? pack.get("min_format").getAsInt() : packFormat;
            int maxFormat = pack.has("max_format") ? pack.get("max_format").getAsInt() : packFormat;
            return new PackMeta(description, packFormat, minFormat, maxFormat);
        } catch (Exception ex) {
            LOGGER.error("Failed to parse pack.mcmeta", ex);
            return null;
        }
    }

    public static String resolveCompatibility(int packFormat) {
        return resolveCompatibility(packFormat, packFormat);
    }

    public static String resolveCompatibility(int minFormat, int maxFormat) {
        // current is the game's own client resource pack format, so the same pack can rate
        // differently under another game version.
        int current = SharedConstants.getCurrentVersion().packVersion(PackType.CLIENT_RESOURCES);
        // Example: if the current format is 15, 15 or the range 13-16 is "Compatible", 13 or
        // 10-14 is "Compatible (older format)" and 18 or 16-18 is "Not compatible".
        if (minFormat <= current && current <= maxFormat) {
            return "Compatible";
        }
        // This branch also catches an inverted range: min 16 and max 14 with current 15 fails the
        // first test, and since 14 < 15 it is rated as older.
        if (maxFormat < current) {
            return "Compatible (older format)";
        }
        return "Not compatible";
    }

    /**
     * A missing description gives "" and a primitive gives its string form. An object or array is
     * read as a chat component and its plain text is returned. If that parse throws, the raw JSON
     * text is used instead.
     */
    private static String extractDescription(JsonElement element) {
        if (element == null) {
            return "";
        }
        if (element.isJsonPrimitive()) {
            return element.getAsString();
        }
        try {
            Component component = Component.Serializer.fromJson(element);
            return component == null ? "" : component.getString();
        } catch (Exception ex) {
            return element.toString();
        }
    }

    /**
     * Both parameters are ignored and nothing is written.
     */
    public static void extractIconIfPresent(Path packDir, Path sourcePackRoot) {
        // Icons are referenced by path or zip entry; no extraction required.
    }

    public static void extractIconFromZip(Path packDir, Path zipPath) {
        // No-op: icons are referenced by path or zip entry; no extraction required.
    }

    /**
     * The file is streamed through an OutputStream adapter into the digest, so a large zip is not
     * loaded into memory at once. The 32-byte SHA-256 result is Base64-encoded to 44 characters.
     * On failure it returns null, which the zip reader stores as contentHash.
     */
    public static String computeFileHash(Path path) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream inputStream = Files.newInputStream(path)) {
                inputStream.transferTo(new OutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        digest.update((byte) b);
                    }

                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        digest.update(b, off, len);
                    }
                });
            }
            return Base64.getEncoder().encodeToString(digest.digest());
        } catch (IOException | NoSuchAlgorithmException ex) {
            LOGGER.warn("Failed to hash file {}", path, ex);
        }
        return null;
    }

    /**
     * The metadata bytes are fed first and then the icon bytes, so the two inputs produce one
     * combined digest. Returns null on read failure.
     */
    public static String computeFolderHash(Path folder, Path metaPath) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            byte[] metaBytes = Files.readAllBytes(metaPath);
            digest.update(metaBytes);

            Path icon = folder.resolve("pack.png");
            if (Files.exists(icon)) {
                digest.update(Files.readAllBytes(icon));
            }
            return Base64.getEncoder().encodeToString(digest.digest());
        } catch (IOException | NoSuchAlgorithmException ex) {
            LOGGER.warn("Failed to hash folder {}", folder, ex);
        }
        return null;
    }

    /**
     * storedPath is deleted as given, and for entries built by this class that is the pack's own
     * location on disk. Null entries or paths are ignored.
     */
    public static void deleteStoredPack(ResourcePackEntry entry) {
        if (entry == null || entry.storedPath == null) {
            return;
        }
        try {
            Path stored = Path.of(entry.storedPath);
            if (Files.isDirectory(stored)) {
                try (Stream<Path> walk = Files.walk(stored)) {
                    // Reverse order so children are deleted before their parent directories.
                    walk.sorted((a, b) -> b.compareTo(a)).forEach(path -> {
                        try {
                            Files.deleteIfExists(path);
                        } catch (IOException ex) {
                            LOGGER.warn("Failed to delete {}", path, ex);
                        }
                    });
                }
            } else {
                Files.deleteIfExists(stored);
            }
        } catch (IOException ex) {
            LOGGER.warn("Failed to delete stored pack {}", entry.id, ex);
        }
    }

    /**
     * Holds the parsed metadata; all fields are final, and a null description is stored as "".
     */
    public static class PackMeta {
        public final String description;
        public final int packFormat;
        public final int minFormat;
        public final int maxFormat;

        public PackMeta(String description, int packFormat, int minFormat, int maxFormat) {
            this.description = Objects.requireNonNullElse(description, "");
            this.packFormat = packFormat;
            this.minFormat = minFormat;
            this.maxFormat = maxFormat;
        }
    }
}
