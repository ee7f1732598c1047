package net.teltelio.resourcepackmenu.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;
import net.teltelio.resourcepackmenu.ResourcePackMenu;
import net.teltelio.resourcepackmenu.pack.ResourcePackEntry;

import org.slf4j.Logger;

/**
 * Caches pack icons (pack.png) loaded from resource packs.
 * Prevents reading files from disk on every frame.
 */
public class PackIconCache {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Maps pack id to registered texture; a null value records a miss, so lookups that failed are
     * not retried.
     */
    private final Map<String, Identifier> cache = new HashMap<>();

    /**
     * Returns the icon texture for {@code entry}, or null if no icon can be found.
     *
     * The icon is first read from {@code entry.iconPath} (a file path, or a ZIP archive
     * with a {@code zip:} prefix). If that is missing or unreadable, it is read from the
     * live repository using {@link ResourcePackEntry#resolveRepositoryId()}.
     *
     * Results, including misses, are cached per id.
     *
     * @param entry the pack entry — {@code entry.id}, or the repository id if that is null,
     *              is used as the cache key
     * @return the icon texture, or null if no icon was found
     */
    public Identifier getIcon(ResourcePackEntry entry) {
        if (entry == null) return null;
        String packId = entry.id != null ? entry.id : entry.resolveRepositoryId();
        if (packId == null || packId.isBlank()) return null;
        // Uses containsKey rather than a null check on get, so cached misses return null without
        // reloading.
        if (cache.containsKey(packId)) return cache.get(packId);

        NativeImage image = null;
        if (entry.iconPath != null && !entry.iconPath.isBlank()) {
            image = loadImage(entry.iconPath);
        }
        // fallback: read from the live pack in the repository
        if (image == null) {
            image = loadFromRepository(entry.resolveRepositoryId());
        }
        if (image == null) {
            // Misses stay cached for the life of this instance; an icon added later is not picked
            // up.
            cache.put(packId, null);
            return null;
        }

        // Identifier paths allow only lowercase a-z, digits and /._-. Every other character, and
        // "_" itself, becomes "_", its hex code and "_", so two ids never share a texture; for
        // example "file/My Pack!" becomes "file/_4d_y_20__50_ack_21_".
        String safeId = Pattern.compile("[^a-z0-9/.-]").matcher(packId)
                .replaceAll(match -> "_" + Integer.toHexString(match.group().codePointAt(0)) + "_");
        Identifier location = Identifier.fromNamespaceAndPath(
                ResourcePackMenu.MODID, "pack_icon/" + safeId
        );

        DynamicTexture texture = new DynamicTexture(
                () -> "pack_icon_" + safeId,
                image
        );

        TextureManager manager = Minecraft.getInstance().getTextureManager();
        // Registered before caching so the returned location can always be rendered.
        manager.register(location, texture);

        cache.put(packId, location);
        return location;
    }

    /**
     * Overload for callers that hold a raw id string + iconPath.
     *
     * @deprecated Use {@link #getIcon(ResourcePackEntry)}.
     */
    @Deprecated
    public Identifier getIcon(String packId, String iconPath) {
        // The cache key comes from packId, or from resolveRepositoryId() when packId is null.
        ResourcePackEntry entry = new ResourcePackEntry();
        entry.id = packId;
        entry.iconPath = iconPath;
        return getIcon(entry);
    }

    /**
     * Reads pack.png from the first layer of the repository pack that provides one.
     */
    private NativeImage loadFromRepository(String repositoryId) {
        if (repositoryId == null || repositoryId.isBlank()) return null;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return null;
        Pack pack = mc.getResourcePackRepository().getPack(repositoryId);
        if (pack == null) return null;
        try (var opened = pack.open()) {
            for (PackResources resources : opened.toList()) {
                // Every layer is closed after use. The first layer providing pack.png wins, and a
                // failing layer is logged and skipped.
                try (PackResources layer = resources) {
                    IoSupplier<InputStream> supplier =
                            resources.getRootResource("pack.png");
                    if (supplier == null) continue;
                    try (InputStream stream = supplier.get()) {
                        return NativeImage.read(stream);
                    }
                } catch (Exception e) {
                    LOGGER.debug("Failed to load icon from pack layer {}", repositoryId, e);
                }
            }
        } catch (Exception e) {
            LOGGER.debug("Failed to load icon from pack {}", repositoryId, e);
        }
        return null;
    }

    private NativeImage loadImage(String iconPath) {
        if (iconPath.startsWith("zip:")) {
            // Strips the 4-character prefix: "zip:/packs/a.zip" opens "/packs/a.zip".
            return loadFromZip(iconPath.substring(4));
        }
        return loadFromFile(Path.of(iconPath));
    }

    private NativeImage loadFromFile(Path path) {
        try {
            // A missing file returns null without a warning, letting getIcon try the repository.
            if (!Files.exists(path)) return null;
            try (InputStream stream = Files.newInputStream(path)) {
                return NativeImage.read(stream);
            }
        } catch (IOException e) {
            LOGGER.warn("Failed to load icon {}", path, e);
            return null;
        }
    }

    private NativeImage loadFromZip(String zipPath) {
        try {
            try (FileSystem fs = FileSystems.newFileSystem(
                    Path.of(zipPath), (ClassLoader) null)) {
                Path icon = fs.getPath("pack.png");
                if (!Files.exists(icon)) return null;
                // The image is read before the try block closes the zip file system.
                return NativeImage.read(Files.newInputStream(icon));
            }
        } catch (IOException e) {
            LOGGER.warn("Failed to load icon from zip {}", zipPath, e);
            return null;
        }
    }
}
