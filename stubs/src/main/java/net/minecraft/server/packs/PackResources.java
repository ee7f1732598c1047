// Stand-in for the game (Minecraft 26.3 client): the files of one pack.
package net.minecraft.server.packs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    /** A file at the pack's root, or null when the pack has none. */
    IoSupplier<InputStream> getRootResource(String... path);

    /** The "pack" object of pack.mcmeta; throws when the file is missing or cannot be read. */
    default JsonObject getMetadataSection() throws IOException {
        IoSupplier<InputStream> meta = getRootResource("pack.mcmeta");
        if (meta == null) {
            throw new FileNotFoundException("pack.mcmeta");
        }
        try (Reader reader = new InputStreamReader(meta.get(), StandardCharsets.UTF_8)) {
            JsonObject pack = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("pack");
            if (pack == null) {
                throw new IOException("pack.mcmeta has no pack section");
            }
            return pack;
        } catch (RuntimeException ex) {
            throw new IOException("Unreadable pack.mcmeta", ex);
        }
    }

    @Override
    default void close() {
    }
}
