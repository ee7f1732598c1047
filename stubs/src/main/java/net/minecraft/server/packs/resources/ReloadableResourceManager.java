// Stand-in for the game (Minecraft 26.3 client): serves assets/<namespace>/<path> from the class
// path, and reloads packs by reading each one's pack.mcmeta in the background.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.util.Unit;

public class ReloadableResourceManager implements ResourceManager {
    @Override
    public Optional<Resource> getResource(Identifier id) {
        URL url = ReloadableResourceManager.class.getClassLoader()
                .getResource("assets/" + id.namespace() + "/" + id.path());
        return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
    }

    /** Fails when a pack's pack.mcmeta cannot be read; finishes on the main executor. */
    public ReloadInstance createReload(Executor background, Executor main, CompletableFuture<Unit> waitingFor, List<PackResources> packs) {
        CompletableFuture<Unit> done = waitingFor.thenApplyAsync(unit -> {
            for (PackResources pack : packs) {
                try (pack) {
                    pack.getMetadataSection();
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            }
            return unit;
        }, background).thenApplyAsync(unit -> unit, main);
        return new ReloadInstance() {
            @Override
            public CompletableFuture<?> done() {
                return done;
            }

            @Override
            public void checkExceptions() {
                if (done.isCompletedExceptionally()) {
                    done.join();
                }
            }
        };
    }
}
