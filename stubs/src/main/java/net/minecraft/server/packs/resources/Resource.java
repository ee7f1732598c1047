// Stand-in for the game (Minecraft 26.3 client): one file served by the resource manager.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public class Resource {
    private final IoSupplier<InputStream> stream;

    public Resource(IoSupplier<InputStream> stream) {
        this.stream = stream;
    }

    public InputStream open() throws IOException {
        return stream.get();
    }
}
