// Stand-in for the game (Minecraft 26.3 client): a resource reload in progress.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;

public interface ReloadInstance {
    CompletableFuture<?> done();

    void checkExceptions();
}
