/*
 * Applies the index's enabled packs to the client. It turns their order into a repository
 * selection, saves that selection to the game options, and starts a resource reload. apply wraps
 * applyInner, so an exception thrown before the reload starts becomes an error result instead of
 * escaping. The returned future completes on the client thread with an ApplyResult once the reload
 * ends. On success, each applied entry's lastUsedAt is stamped and the index is saved through
 * ResourcePackIndexIO.
 */
package net.teltelio.resourcepackmenu.pack;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.util.Unit;
import net.minecraft.util.Util;

import org.slf4j.Logger;

public class ResourcePackApplyService {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static CompletableFuture<ApplyResult> apply(ResourcePackIndex index) {
        Minecraft mc = Minecraft.getInstance();
        try {
            return applyInner(mc, index);
        } catch (Throwable t) {
            LOGGER.error("Could not start resource reload", t);
            return CompletableFuture.completedFuture(ApplyResult.error("Could not apply packs."));
        }
    }

    private static CompletableFuture<ApplyResult> applyInner(Minecraft mc, ResourcePackIndex index) {
        // Holds the enabled entries in ascending order. This same list is stamped with lastUsedAt
        // after success, including entries that are skipped below for lacking an id.
        List<ResourcePackEntry> active = index.packs.stream()
                .filter(e -> e.enabled)
                .sorted(Comparator.comparingInt(e -> e.order))
                .toList();

        List<String> ids = new ArrayList<>();
        // Walks backwards so the smallest order ends up last. Entries A=0, B=1, C=2 give [C, B,
        // A], and prepending "vanilla" then makes ["vanilla", C, B, A].
        for (int i = active.size() - 1; i >= 0; i--) {
            String repositoryId = active.get(i).resolveRepositoryId();
            if (repositoryId == null || repositoryId.isBlank()) {
                continue;
            }
            ids.add(repositoryId);
        }
        if (!ids.contains("vanilla")) {
            ids.add(0, "vanilla");
        }

        PackRepository repository = mc.getResourcePackRepository();
        // Rescans the pack sources so that files added since the last scan are known before the
        // selection is made.
        repository.reload();
        Collection<Pack> availablePacks = repository.getAvailablePacks();
        for (Pack pack : availablePacks) {
            // Each required pack missing from the list is inserted at the front, ahead of vanilla,
            // so setSelected receives all of them.
            if (pack.isRequired() && !ids.contains(pack.getId())) {
                ids.add(0, pack.getId());
            }
        }
        repository.setSelected(ids);

        List<String> incompatibleIds = new ArrayList<>();
        for (Pack pack : repository.getSelectedPacks()) {
            // Fixed-position packs are never recorded as incompatible. Any other selected pack
            // that fails the compatibility check is listed in options.incompatibleResourcePacks.
            if (!pack.isFixedPosition() && !pack.getCompatibility().isCompatible()) {
                incompatibleIds.add(pack.getId());
            }
        }

        Options options = mc.options;
        // The options get a copy of ids and are saved before the reload begins.
        options.resourcePacks = new ArrayList<>(ids);
        options.incompatibleResourcePacks = incompatibleIds;
        options.save();

        List<PackResources> list = repository.openAllSelected();
        ReloadableResourceManager resourceManager = (ReloadableResourceManager) mc.getResourceManager();
        // Loading runs on the background executor, while mc serves as the executor for main-thread
        // reload steps.
        ReloadInstance reload = resourceManager.createReload(Util.backgroundExecutor(), mc, CompletableFuture.completedFuture(Unit.INSTANCE), list);
        CompletableFuture<ApplyResult> done = new CompletableFuture<>();
        reload.done().whenComplete((unused, asyncError) -> {
            // Completion may arrive on a worker thread, so the result is handled inside mc.execute
            // on the client thread.
            mc.execute(() -> {
                Throwable failure = asyncError;
                // Even when done() finished without an error, checkExceptions can still surface a
                // failure recorded during the reload.
                if (failure == null) {
                    try {
                        reload.checkExceptions();
                    } catch (Throwable t) {
                        failure = t;
                    }
                }
                if (failure != null) {
                    LOGGER.error("Resource pack reload failed", failure);
                    // On failure, the client's pack reset runs and the caller gets an error
                    // result. The done future is never completed exceptionally.
                    mc.clearResourcePacksOnError(failure, null, null);
                    done.complete(ApplyResult.error("Reload failed; packs were reset."));
                    return;
                }

                mc.levelExtractor.allChanged();
                // Update last used timestamp
                for (ResourcePackEntry entry : active) {
                    entry.lastUsedAt = System.currentTimeMillis();
                }
                // Save updated index
                ResourcePackIndexIO.save(index);
                SystemToast.add(
                        mc.gui.toastManager(),
                        SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                        Component.literal("Resource Packs"),
                        Component.literal("Applied successfully")
                );
                done.complete(ApplyResult.success());
            });
        });
        return done;
    }

    public static class ApplyResult {
        public final boolean success;
        public final String message;

        private ApplyResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public static ApplyResult success() {
            // A success carries a null message; only error results set one.
            return new ApplyResult(true, null);
        }

        public static ApplyResult error(String message) {
            return new ApplyResult(false, message);
        }
    }
}
