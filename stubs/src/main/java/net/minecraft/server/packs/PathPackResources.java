// Stand-in for the game (Minecraft 26.3 client): a pack read from a folder, or from a zip archive
// that stays open until the pack is closed.
package net.minecraft.server.packs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources implements PackResources {
    private final Path root;
    private final Closeable archive;

    private PathPackResources(Path root, Closeable archive) {
        this.root = root;
        this.archive = archive;
    }

    public static PathPackResources open(Path path) {
        if (Files.isDirectory(path)) {
            return new PathPackResources(path, null);
        }
        try {
            FileSystem zip = FileSystems.newFileSystem(path, (ClassLoader) null);
            return new PathPackResources(zip.getPath("/"), zip);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... path) {
        Path file = root.resolve(String.join("/", path));
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }

    @Override
    public void close() {
        try {
            if (archive != null) {
                archive.close();
            }
        } catch (IOException ignored) {
            // Nothing was written, so there is nothing to lose.
        }
    }
}
