/*
 * Shows a two-column screen for choosing resource packs: the left column lists packs that are off,
 * the right column lists packs that are on in load order, and dragging a row moves a pack between
 * columns or reorders it. Edits go to workingIndex, a copy of savedIndex; Apply copies them back,
 * updates favorites and hands the index to ResourcePackApplyService, while Back throws them away.
 * Imports run on a background thread through runAsync, which holds the isBusy flag, and return
 * their results to the client thread with Minecraft.execute before the copy and both lists are
 * rebuilt. Pins and deletions skip Apply and are saved at once. A nested dialog settles duplicate
 * imports by replacing the old pack, keeping both or cancelling.
 */
package net.teltelio.resourcepackmenu.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.teltelio.resourcepackmenu.PlatformOpen;
import net.teltelio.resourcepackmenu.ResourcePackMenu;
import net.teltelio.resourcepackmenu.pack.ResourcePackApplyService;
import net.teltelio.resourcepackmenu.pack.ResourcePackEntry;
import net.teltelio.resourcepackmenu.pack.ResourcePackFavoritesIO;
import net.teltelio.resourcepackmenu.pack.ResourcePackImportService;
import net.teltelio.resourcepackmenu.pack.ResourcePackIndex;
import net.teltelio.resourcepackmenu.pack.ResourcePackIndexIO;
import net.teltelio.resourcepackmenu.pack.ResourcePackStorage;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

public class ResourcePackManagerScreen extends Screen {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Component TITLE = Component.literal("Resource Pack Menu");
    private static final int COLOR_TITLE = 0xFF86ED4C;
    private static final int COLOR_HEADER = 0xFFFFFFFF;
    private static final int COLOR_PACK_NAME = 0xFFFFFFFF;
    /**
     * Also the color of the drop line that ActivePackList draws at the insertion gap while a pack
     * is dragged.
     */
    private static final int COLOR_COMPAT_OK = 0xFF86ED4C;
    private static final int COLOR_INCOMPAT = 0xFFFFAA33;
    private static final int COLOR_STATUS = 0xFF86ED4C;
    /**
     * The icon buttons below draw these textures whole at 20 by 20, and each picks its plain or
     * selected texture in its own extractContents rather than through WidgetSprites.
     */
    private static final Identifier RESET_CHECKBOX = Identifier.fromNamespaceAndPath(ResourcePackMenu.MODID,
            "textures/gui/reset_checkbox.png");
    private static final Identifier RESET_CHECKBOX_SELECTED = Identifier.fromNamespaceAndPath(ResourcePackMenu.MODID,
            "textures/gui/reset_checkbox_selected.png");
    private static final Identifier PIN_CHECKBOX = Identifier.fromNamespaceAndPath(ResourcePackMenu.MODID,
            "textures/gui/pin_checkbox.png");
    private static final Identifier PIN_CHECKBOX_SELECTED = Identifier.fromNamespaceAndPath(ResourcePackMenu.MODID,
            "textures/gui/pin_checkbox_selected.png");
    private static final Identifier PIN_CHECKBOX_HOVER = Identifier.fromNamespaceAndPath(ResourcePackMenu.MODID,
            "textures/gui/pin_checkbox_hover.png");
    private static final Identifier PIN_CHECKBOX_SELECTED_HOVER = Identifier.fromNamespaceAndPath(ResourcePackMenu.MODID,
            "textures/gui/pin_checkbox_selected_hover.png");
    private static final Identifier PINNED_FILTER = Identifier.fromNamespaceAndPath(ResourcePackMenu.MODID,
            "textures/gui/pinned_filter.png");
    private static final Identifier PINNED_FILTER_SELECTED = Identifier.fromNamespaceAndPath(ResourcePackMenu.MODID,
            "textures/gui/pinned_filter_selected.png");
    /**
     * Drawn in a row whenever iconCache returns no icon for that row's pack.
     */
    private static final Identifier DEFAULT_PACK_ICON = Identifier.fromNamespaceAndPath(ResourcePackMenu.MODID,
            "textures/gui/default_pack_icon.png");
    /**
     * Scaled to cover the whole screen in extractRenderState; its real pixel size is read by
     * loadBackgroundTextureSize.
     */
    private static final Identifier BACKGROUND_TEXTURE = Identifier.fromNamespaceAndPath(ResourcePackMenu.MODID,
            "textures/gui/resource_pack_background.png");
    private static final Identifier OPEN_DEFAULT_ICON = Identifier.fromNamespaceAndPath(ResourcePackMenu.MODID,
            "textures/gui/open_default.png");
    private static final Identifier OPEN_DEFAULT_ICON_HOVER = Identifier.fromNamespaceAndPath(ResourcePackMenu.MODID,
            "textures/gui/open_default_hover.png");

    /**
     * Screen shown again after a successful Apply or after Back.
     */
    private final Screen parent;
    /**
     * State as stored on disk. init loads it only while it or workingIndex is null, so later init
     * calls after a resize keep unapplied edits.
     */
    private ResourcePackIndex savedIndex;
    /**
     * Copy that the lists show and the user edits; enabled, order and pinned changes stay here
     * until Apply.
     */
    private ResourcePackIndex workingIndex;

    /**
     * Both lists are rebuilt in every init call and filled from workingIndex by refreshSavedList
     * and refreshActiveList.
     */
    private SavedPackList savedList;
    private ActivePackList activeList;

    /**
     * Hit rectangle around the All Packs header, set in init and tested both by mouseClicked and
     * by the tooltip check in extractRenderState.
     */
    private int allPacksLabelClickLeft;
    private int allPacksLabelClickTop;
    private int allPacksLabelClickRight;
    private int allPacksLabelClickBottom;

    private ImageButton resetIconButton;
    private Button applyButton;
    private Button cancelButton;
    private Button discordButton;

    /**
     * Pixel size of the background texture; stays 256 by 256 if the resource can't be read.
     */
    private int backgroundTexWidth = 256;
    private int backgroundTexHeight = 256;
    /**
     * Written from the background thread in runAsync and from the client thread, hence volatile.
     * While true, new background tasks, Apply, drops and pin toggles are ignored.
     */
    private volatile boolean isBusy = false;
    /**
     * Shown at the bottom left whenever it is not blank; background tasks may write it directly.
     */
    private volatile String statusMessage = "";
    /**
     * Filter applied to both columns; savedLeftColumnShows and activeRightColumnShows decide what
     * each mode keeps.
     */
    private FilterMode filterMode = FilterMode.ALL;
    private final PackIconCache iconCache = new PackIconCache();

    /**
     * Pack being moved between the saved (left) list and the active (right) list.
     * Reordering stays inside the active list; cross-list drops change enabled + order.
     */
    private @Nullable ResourcePackEntry packDragSource;
    /** 0..n insertion index in active pack list (0 = before first row, n = after last). */
    private int activeListDropInsertIndex = -1;
    /** True once the pointer moved while a pack row was pressed. */
    private boolean packDragMoved;
    /**
     * True when the drag began on a left-column row; finishPackDrag then reacts only to a drop on
     * the active list.
     */
    private boolean packDragFromSaved;

    public ResourcePackManagerScreen(Screen parent) {
        super(TITLE);
        this.parent = parent;
    }

    /**
     * Only the left mouse button starts drags, toggles the header filter and reaches the row click
     * handlers.
     */
    private static boolean isLeftClick(MouseButtonEvent event) {
        return event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT;
    }

    @Override
    protected void init() {
        // Worked example for a 400 by 240 screen: listHeight = max(44, 188 - 56) = 132 and
        // listWidth = max(80, (400 - 36) / 2) = 182, so the left list starts at x 12 and the right
        // list at 12 * 2 + 182 = 206. The floors keep both lists usable on tiny windows.
        int padding = 12;
        int columnTop = 56;
        int columnBottom = this.height - 52;
        int listHeight = Math.max(44, columnBottom - columnTop);
        int listWidth = Math.max(80, (this.width - padding * 3) / 2);
        // Row height of each pack card.
        int packCardSpacing = 44;
        this.savedList = new SavedPackList(this.minecraft, listWidth, listHeight, columnTop, packCardSpacing);
        this.savedList.setX(padding);
        this.activeList = new ActivePackList(this.minecraft, listWidth, listHeight, columnTop, packCardSpacing);
        this.activeList.setX(padding * 2 + listWidth);

        try {
            // Load sequence: read or create the index, match it with the default folder, take on
            // the game's current selection, then apply saved favorites. Only after all of this is
            // the working copy made, so both indexes start equal.
            if (this.savedIndex == null || this.workingIndex == null) {
                this.savedIndex = ResourcePackIndexIO.loadOrCreate();
                this.savedIndex = ResourcePackIndexIO.syncWithDefaultDir(this.savedIndex);
                applyLegacySelections(this.savedIndex);
                ResourcePackFavoritesIO.applyToIndex(this.savedIndex);
                this.workingIndex = cloneIndex(this.savedIndex);
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to load resource pack index.", ex);
            if (this.savedIndex == null) {
                this.savedIndex = new ResourcePackIndex();
            }
            if (this.workingIndex == null) {
                this.workingIndex = cloneIndex(this.savedIndex);
            }
            this.statusMessage = "Failed to load some packs. See logs.";
        }

        int buttonY = 36;
        int labelY = 40;
        String allPacksLabel = "All Packs";
        // Header, status line and bottom-left button all line up with the left list's icon column.
        int allPacksLabelX = this.savedList.packIconsLeft();
        int allPacksLabelWidth = this.font.width(allPacksLabel);
        int allPacksLabelHeight = this.font.lineHeight;
        // The rectangle spans from one line height above labelY to two pixels below it, and two
        // pixels past each end of the label text.
        this.allPacksLabelClickLeft = allPacksLabelX - 2;
        this.allPacksLabelClickTop = labelY - allPacksLabelHeight;
        this.allPacksLabelClickRight = allPacksLabelX + allPacksLabelWidth + 2;
        this.allPacksLabelClickBottom = labelY + 2;
        int bottomRowY = this.height - 28;
        // Goes through ConfirmLinkScreen, so the user confirms before the fixed invite address is
        // opened.
        this.discordButton = Button.builder(Component.literal("Join Discord"),
                button -> ConfirmLinkScreen.confirmLinkNow(this, URI.create("https://community.example/invite")))
                .bounds(this.savedList.packIconsLeft(), bottomRowY, 130, 20).build();
        this.discordButton.setTooltip(Tooltip.create(Component.literal("Acme Community")));
        // Back is right-aligned to packPinRight and Apply sits 10 pixels to its left, both 100
        // wide: applyX = packPinRight - 100 - 10 - 100.
        int applyX = this.activeList.packPinRight() - 100 - 10 - 100;
        this.applyButton = Button.builder(Component.literal("Apply"), button -> applyChanges()).bounds(applyX, bottomRowY, 100, 20).build();
        this.cancelButton = Button.builder(Component.literal("Back"), button -> cancelChanges()).bounds(this.activeList.packPinRight() - 100, bottomRowY, 100, 20).build();

        // The three icon buttons line up right to left from the left list's scrollbar. With x 12
        // and width 182, scrollbarX is 192, so the pinned filter sits at 168, open folder at 142
        // and reset at 116, each 20 wide with a 6 pixel gap.
        int iconGap = 6;
        int rightColumnX = this.savedList.scrollbarX();
        int pinnedFilterX = rightColumnX - 4 - 20;
        int openDefaultX = pinnedFilterX - (20 + iconGap);
        int resetX = openDefaultX - (20 + iconGap);
        // extractContents is overridden, so drawing ignores the WidgetSprites and swaps to the
        // selected texture while the button is hovered or focused.
        this.resetIconButton = new ImageButton(resetX, buttonY, 20, 20, new WidgetSprites(RESET_CHECKBOX, RESET_CHECKBOX), button -> resetAll()) {
            @Override
            public void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
                Identifier texture = this.isHoveredOrFocused() ? RESET_CHECKBOX_SELECTED : RESET_CHECKBOX;
                guiGraphics.blit(RenderPipelines.GUI_TEXTURED, texture, this.getX(), this.getY(), 0.0F, 0.0F, this.width, this.height, this.width, this.height);
            }
        };
        this.resetIconButton.setTooltip(Tooltip.create(Component.literal("Reset to Default")));

        ImageButton openDefaultIconButton = new ImageButton(openDefaultX, buttonY, 20, 20, new WidgetSprites(OPEN_DEFAULT_ICON, OPEN_DEFAULT_ICON), button -> openDefaultFolder()) {
            @Override
            public void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
                Identifier texture = this.isHoveredOrFocused() ? OPEN_DEFAULT_ICON_HOVER : OPEN_DEFAULT_ICON;
                guiGraphics.blit(RenderPipelines.GUI_TEXTURED, texture, this.getX(), this.getY(), 0.0F, 0.0F, this.width, this.height, this.width, this.height);
            }
        };
        openDefaultIconButton.setTooltip(Tooltip.create(Component.literal("Open Pack Folder")));

        // A click toggles between PINNED and ALL, and from any other mode it switches to PINNED.
        // Its texture follows filterMode, not hover, so it shows whether the filter is on.
        ImageButton pinnedFilterButton = new ImageButton(
                pinnedFilterX,
                buttonY,
                20,
                20,
                new WidgetSprites(PINNED_FILTER, PINNED_FILTER),
                button -> {
                    this.filterMode = this.filterMode == FilterMode.PINNED ? FilterMode.ALL : FilterMode.PINNED;
                    refreshLists();
                }
        ) {
            @Override
            public void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
                Identifier texture = ResourcePackManagerScreen.this.filterMode == FilterMode.PINNED
                        ? ResourcePackManagerScreen.PINNED_FILTER_SELECTED
                        : ResourcePackManagerScreen.PINNED_FILTER;
                guiGraphics.blit(RenderPipelines.GUI_TEXTURED, texture, this.getX(), this.getY(), 0.0F, 0.0F, this.width, this.height, this.width, this.height);
            }
        };
        pinnedFilterButton.setTooltip(Tooltip.create(Component.literal("My Favorite")));

        this.addRenderableWidget(this.applyButton);
        this.addRenderableWidget(this.cancelButton);
        this.addRenderableWidget(this.discordButton);
        this.addRenderableWidget(this.savedList);
        this.addRenderableWidget(this.activeList);
        this.addRenderableWidget(this.resetIconButton);
        this.addRenderableWidget(openDefaultIconButton);
        this.addRenderableWidget(pinnedFilterButton);
        // Read before the first frame so the cover scaling uses the texture's real proportions.
        loadBackgroundTextureSize();
        // Filled here because the lists are new objects on each init.
        refreshSavedList();
        refreshActiveList();

        // Runs at most once per index, since maybePromptImportExisting sets firstRunCompleted and
        // saves it.
        if (!this.savedIndex.firstRunCompleted) {
            maybePromptImportExisting();
        }
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
    }

    /**
     * Called with paths dropped onto the game window while this screen is open. Null or empty
     * input, or a busy screen, does nothing; runAsync would also refuse while busy.
     */
    public void onFilesDrop(List<Path> paths) {
        if (paths == null || paths.isEmpty() || this.isBusy) {
            return;
        }
        runAsync(() -> {
            int imported = 0;
            // Guard for an index that was never loaded; it is then read from disk on the
            // background thread.
            if (this.savedIndex == null) {
                this.savedIndex = ResourcePackIndexIO.loadOrCreate();
            }
            for (Path path : paths) {
                try {
                    ResourcePackImportService.ImportOutcome outcome = null;
                    // Only regular files ending in .zip, in any letter case, or directories are
                    // imported; other paths are skipped without a message. The third argument true
                    // is the same value the Keep Both choice passes.
                    if (Files.isRegularFile(path) && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip")) {
                        outcome = ResourcePackImportService.importZip(path, this.savedIndex, true);
                    } else if (Files.isDirectory(path)) {
                        outcome = ResourcePackImportService.importFolder(path, this.savedIndex, true);
                    }
                    // Counts only SUCCESS outcomes; duplicates, invalid packs and errors are left
                    // out of the count and get no dialog here.
                    if (outcome != null && outcome.type == ResourcePackImportService.ImportOutcome.Type.SUCCESS) {
                        imported++;
                    }
                } catch (Exception ex) {
                    LOGGER.error("Failed to import dropped pack {}", path, ex);
                }
            }
            // After all imports the index is matched against the default folder once.
            this.savedIndex = ResourcePackIndexIO.syncWithDefaultDir(this.savedIndex);
            // Effectively final copy of the counter, needed for the lambda below.
            int importedCount = imported;
            // On the client thread the working copy is rebuilt from savedIndex, which drops any
            // unapplied enable or order changes, and the lists are refreshed.
            this.minecraft.execute(() -> {
                this.workingIndex = cloneIndex(this.savedIndex);
                refreshLists();
                this.statusMessage = importedCount > 0 ? "Imported " + importedCount + " pack(s)." : "No new packs imported.";
            });
        });
    }

    /**
     * Shows no dialog: on the first run it marks firstRunCompleted and saves before importing, so
     * an import that fails or is cut short isn't tried again on the next open.
     */
    private void maybePromptImportExisting() {
        if (this.savedIndex.firstRunCompleted) {
            return;
        }
        // With nothing in the default folder there is nothing to import, but the flag is still set
        // and saved.
        boolean hasExisting = hasDefaultResourcePacks();
        if (!hasExisting) {
            this.savedIndex.firstRunCompleted = true;
            ResourcePackIndexIO.save(this.savedIndex);
            return;
        }

        this.savedIndex.firstRunCompleted = true;
        ResourcePackIndexIO.save(this.savedIndex);
        // The import runs in the background; back on the client thread the count is shown, or the
        // status is cleared when nothing came in, and the working copy is rebuilt from savedIndex.
        runAsync(() -> {
            int imported = ResourcePackImportService.importExistingFromDefault(this.savedIndex);
            this.minecraft.execute(() -> {
                if (imported > 0) {
                    this.statusMessage = "Imported " + imported + " packs from default folder.";
                } else {
                    this.statusMessage = "";
                }
                this.workingIndex = cloneIndex(this.savedIndex);
                refreshLists();
            });
        });
    }

    /**
     * True if gameDirectory/resourcepacks exists and holds at least one entry of any kind; any
     * exception counts as no packs.
     */
    private boolean hasDefaultResourcePacks() {
        try {
            Path defaultDir = Minecraft.getInstance().gameDirectory.toPath().resolve("resourcepacks");
            if (!Files.exists(defaultDir)) {
                return false;
            }
            // try-with-resources closes the directory stream, which Files.list keeps open until
            // closed.
            try (var stream = Files.list(defaultDir)) {
                return stream.findAny().isPresent();
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Both columns depend on workingIndex and filterMode, so most edits rebuild both.
     */
    private void refreshLists() {
        refreshSavedList();
        refreshActiveList();
    }

    private void refreshSavedList() {
        if (this.savedList == null || this.workingIndex == null) {
            return;
        }
        // The scroll offset is kept across the rebuild, so toggling a pack doesn't jump the list
        // back to the top.
        double savedScroll = this.savedList.scrollAmount();
        this.savedList.resetEntries();
        List<ResourcePackEntry> entries = new ArrayList<>(this.workingIndex.packs);
        // Order: pinned packs first (the reversed natural Boolean order puts true ahead of false),
        // then names starting with a to z ahead of all others, then trimmed lowercase name.
        // Example: pinned "zeta" comes before unpinned "Alpha", and unpinned "alpha" before "3D
        // Pack".
        Comparator<ResourcePackEntry> comparator = Comparator.comparing((ResourcePackEntry pack) -> pack.pinned).reversed()
                .thenComparing(pack -> sortGroup(pack.name))
                .thenComparing(pack -> normalizeName(pack.name));
        entries.sort(comparator);
        for (ResourcePackEntry entry : entries) {
            // Rows are sorted before filtering, so hidden packs don't change the order of the
            // visible ones.
            if (!savedLeftColumnShows(entry)) {
                continue;
            }
            this.savedList.addPackEntry(new SavedPackEntry(entry));
        }
        this.savedList.setScrollAmount(savedScroll);
    }

    /**
     * Enabled packs never appear here, so the left column holds only disabled packs under every
     * filter, and ACTIVE leaves it empty.
     */
    private boolean savedLeftColumnShows(ResourcePackEntry entry) {
        if (entry.enabled) {
            return false;
        }
        return switch (this.filterMode) {
            case ALL, INACTIVE -> true;
            case ACTIVE -> false;
            case PINNED -> entry.pinned;
            // COMPATIBLE matches any text starting with "Compatible", while NOT_COMPATIBLE needs
            // the exact string; a null compatibility matches neither.
            case COMPATIBLE -> entry.minecraftVersionCompatibility != null && entry.minecraftVersionCompatibility.startsWith("Compatible");
            case NOT_COMPATIBLE -> "Not compatible".equals(entry.minecraftVersionCompatibility);
        };
    }

    private void refreshActiveList() {
        if (this.activeList == null || this.workingIndex == null) {
            return;
        }
        // Orders are rewritten to 0..n-1 first, so with no filter hiding rows the row positions
        // match the order values that drop indexes use.
        normalizeActiveOrder();
        double activeScroll = this.activeList.scrollAmount();
        this.activeList.resetEntries();
        this.workingIndex.packs.stream()
                .filter(entry -> entry.enabled)
                .filter(this::activeRightColumnShows)
                .sorted(Comparator.comparingInt(entry -> entry.order))
                .forEach(entry -> this.activeList.addPackEntry(new ActivePackEntry(entry)));
        this.activeList.setScrollAmount(activeScroll);
    }

    /**
     * The right column shows every enabled pack except under PINNED, where only pinned ones
     * remain.
     */
    private boolean activeRightColumnShows(ResourcePackEntry entry) {
        return switch (this.filterMode) {
            case ALL, ACTIVE, INACTIVE, COMPATIBLE, NOT_COMPATIBLE -> true;
            case PINNED -> entry.pinned;
        };
    }

    private void applyChanges() {
        if (this.isBusy) {
            return;
        }
        // Favorites are applied onto the working copy, then its pin, enabled and order values are
        // copied into savedIndex before the reload starts.
        ResourcePackFavoritesIO.applyToIndex(this.workingIndex);
        syncSavedFromWorking();
        this.isBusy = true;
        this.statusMessage = "Reloading resources...";
        // whenComplete runs for success and failure alike, and execute moves the handling onto the
        // client thread so the screen and lists are changed there.
        ResourcePackApplyService.apply(this.workingIndex).whenComplete((result, ex) -> this.minecraft.execute(() -> {
            this.isBusy = false;
            boolean ok = ex == null && result != null && result.success;
            // Message on failure: an exception gives the generic log message, a result with
            // success false gives its own message or "Apply failed.", and a null result gives
            // "Apply failed.". The screen then stays open with savedIndex reset to the working
            // copy.
            if (!ok) {
                if (ex != null) {
                    LOGGER.error("Apply failed", ex);
                    this.statusMessage = "Operation failed. See logs.";
                } else {
                    if (result != null && !result.success) {
                        this.statusMessage = result.message != null ? result.message : "Apply failed.";
                    } else {
                        this.statusMessage = "Apply failed.";
                    }
                }
                this.savedIndex = cloneIndex(this.workingIndex);
                refreshLists();
                return;
            }
            // On success savedIndex is made equal to what was applied and the parent screen
            // returns.
            this.savedIndex = cloneIndex(this.workingIndex);
            this.minecraft.gui.setScreen(this.parent);
        }));
    }

    /**
     * Only the working copy changes, so Back undoes a reset and Apply makes it take effect.
     */
    private void resetAll() {
        this.workingIndex.packs.forEach(entry -> {
            entry.enabled = false;
            entry.order = -1;
        });
        refreshLists();
    }

    /**
     * The file picker runs on the calling thread; the import itself runs in the background and its
     * outcome is handled on the client thread.
     */
    private void importZip() {
        Optional<Path> selected = ResourcePackImportService.pickZipFile();
        if (selected.isEmpty()) {
            this.statusMessage = "No file selected.";
            return;
        }
        Path zipPath = selected.get();
        runAsync(() -> {
            ResourcePackImportService.ImportOutcome outcome = ResourcePackImportService.importZip(zipPath, this.savedIndex);
            // Keep Both re-imports with the extra argument true. Replace deletes the stored
            // duplicate, removes it from savedIndex by id and saves, then imports the same way.
            this.minecraft.execute(() -> handleImportOutcome(outcome, () -> ResourcePackImportService.importZip(zipPath, this.savedIndex, true), duplicate -> {
                if (duplicate != null) {
                    ResourcePackStorage.deleteStoredPack(duplicate);
                    this.savedIndex.packs.removeIf(entry -> entry.id.equals(duplicate.id));
                    ResourcePackIndexIO.save(this.savedIndex);
                }
                return ResourcePackImportService.importZip(zipPath, this.savedIndex, true);
            }));
        });
    }

    /**
     * Same flow as importZip, with a folder picker and importFolder.
     */
    private void importFolder() {
        Optional<Path> selected = ResourcePackImportService.pickFolder();
        if (selected.isEmpty()) {
            this.statusMessage = "No folder selected.";
            return;
        }
        Path folderPath = selected.get();
        runAsync(() -> {
            ResourcePackImportService.ImportOutcome outcome = ResourcePackImportService.importFolder(folderPath, this.savedIndex);
            this.minecraft.execute(() -> handleImportOutcome(outcome, () -> ResourcePackImportService.importFolder(folderPath, this.savedIndex, true), duplicate -> {
                if (duplicate != null) {
                    ResourcePackStorage.deleteStoredPack(duplicate);
                    this.savedIndex.packs.removeIf(entry -> entry.id.equals(duplicate.id));
                    ResourcePackIndexIO.save(this.savedIndex);
                }
                return ResourcePackImportService.importFolder(folderPath, this.savedIndex, true);
            }));
        });
    }

    /**
     * Decides what the UI does next for one import outcome; the keepBoth and replace callbacks
     * travel with it, so a repeated DUPLICATE can ask again.
     */
    private void handleImportOutcome(
            ResourcePackImportService.ImportOutcome outcome,
            Supplier<ResourcePackImportService.ImportOutcome> keepBoth,
            Function<ResourcePackEntry, ResourcePackImportService.ImportOutcome> replace
    ) {
        switch (outcome.type) {
            case SUCCESS -> {
                this.statusMessage = "Pack imported.";
                // The working copy is remade from savedIndex, so the new pack appears and
                // unapplied edits are dropped.
                this.workingIndex = cloneIndex(this.savedIndex);
                refreshLists();
                // The pack is looked up by id in the new working copy, so activation edits the
                // entry the lists show; if it isn't found no prompt appears.
                promptActivate(this.workingIndex.packs.stream().filter(pack -> pack.id.equals(outcome.entry.id)).findFirst().orElse(null));
            }
            case DUPLICATE -> promptDuplicate(outcome.duplicate, keepBoth, replace);
            case INVALID, ERROR -> this.statusMessage = outcome.message;
        }
    }

    private void promptDuplicate(
            ResourcePackEntry duplicate,
            Supplier<ResourcePackImportService.ImportOutcome> keepBoth,
            Function<ResourcePackEntry, ResourcePackImportService.ImportOutcome> replace
    ) {
        // Goes through execute, so the screen change runs on the client thread after the current
        // task.
        this.minecraft.execute(() -> this.minecraft.gui.setScreen(new DuplicatePackScreen(duplicate, keepBoth, replace)));
    }

    private void promptActivate(ResourcePackEntry entry) {
        if (entry == null) {
            return;
        }
        // Whatever the answer, this screen is shown again first; a yes then enables the pack at
        // the end of the load order.
        this.minecraft.execute(() -> this.minecraft.gui.setScreen(new ConfirmScreen(confirmed -> {
            this.minecraft.gui.setScreen(this);
            if (confirmed) {
                activate(entry);
            }
        }, Component.literal("Activate Pack"), Component.literal("Activate this pack now?"))));
    }

    private void activate(ResourcePackEntry entry) {
        // The pack goes last, because nextOrder is one past the highest enabled order.
        entry.enabled = true;
        entry.order = nextOrder();
        refreshLists();
    }

    private void deactivate(ResourcePackEntry entry) {
        entry.enabled = false;
        // -1 marks a pack with no place in the load order.
        entry.order = -1;
        refreshLists();
    }

    /**
     * Example: enabled orders 0, 1 and 4 give 5; with nothing enabled the max is empty and the
     * result is -1 + 1 = 0.
     */
    private int nextOrder() {
        return this.workingIndex.packs.stream()
                .filter(entry -> entry.enabled)
                .map(entry -> entry.order)
                .max(Integer::compareTo)
                .orElse(-1) + 1;
    }

    /**
     * Acts outside Apply: the stored pack and its favorite are removed, the entry is dropped by id
     * from both indexes, and savedIndex is saved at once. A null entry also gets the built-in
     * message.
     */
    private void deletePack(ResourcePackEntry entry) {
        if (entry == null || entry.isBuiltIn()) {
            this.statusMessage = "Built-in packs cannot be deleted.";
            return;
        }
        ResourcePackStorage.deleteStoredPack(entry);
        ResourcePackFavoritesIO.removeEntry(entry);
        this.workingIndex.packs.removeIf(pack -> pack.id.equals(entry.id));
        this.savedIndex.packs.removeIf(pack -> pack.id.equals(entry.id));
        ResourcePackIndexIO.save(this.savedIndex);
        refreshLists();
    }

    private void normalizeActiveOrder() {
        // Packs with a negative order sort last and keep their relative order, since sorting an
        // ordered stream is stable; then orders become 0..n-1. Example: orders 3, -1 and 7 become
        // 0, 2 and 1.
        List<ResourcePackEntry> active = new ArrayList<>(this.workingIndex.packs.stream()
                .filter(pack -> pack.enabled)
                .sorted(Comparator.comparingInt(pack -> pack.order < 0 ? Integer.MAX_VALUE : pack.order))
                .toList());
        for (int i = 0; i < active.size(); i++) {
            active.get(i).order = i;
        }
    }

    /**
     * Every enabled pack by order, ignoring the filter; drop indexes count positions in this list.
     */
    private List<ResourcePackEntry> sortedActivePacks() {
        return this.workingIndex.packs.stream()
                .filter(e -> e.enabled)
                .sorted(Comparator.comparingInt(e -> e.order))
                .toList();
    }

    /**
     * @param insertIndex 0..n insertion among current active order (same convention as
     *                    {@link ActivePackList#dropInsertIndex(double, double, ResourcePackEntry)}).
     */
    private void applyActivePackReorderAtInsert(ResourcePackEntry dragged, int insertIndex) {
        // Normalizing first makes each order equal to the pack's list position, so from and
        // insertIndex refer to the same slots.
        normalizeActiveOrder();
        List<ResourcePackEntry> active = new ArrayList<>(sortedActivePacks());
        int from = active.indexOf(dragged);
        // A pack that isn't enabled has no position, and nothing changes.
        if (from < 0) {
            return;
        }
        insertIndex = Mth.clamp(insertIndex, 0, active.size());
        // Inserting right before or right after the pack's own slot leaves the order unchanged.
        // Example with A, B, C, D and A at 0: insert index 0 or 1 does nothing.
        if (insertIndex == from || insertIndex == from + 1) {
            return;
        }
        active.remove(from);
        // Removing the pack shifts later slots down by one. Example: dragging A to index 3,
        // between C and D, removes A to give B, C, D, inserts at 2 and yields B, C, A, D.
        if (insertIndex > from) {
            insertIndex--;
        }
        insertIndex = Mth.clamp(insertIndex, 0, active.size());
        active.add(insertIndex, dragged);
        // Orders are rewritten to match list positions, 0..n-1.
        for (int i = 0; i < active.size(); i++) {
            active.get(i).order = i;
        }
        refreshActiveList();
    }

    private void finishPackDrag(double mouseX, double mouseY) {
        // The drag state is captured and then cleared, so every return below leaves no stale drag
        // or drop line behind.
        ResourcePackEntry src = this.packDragSource;
        boolean fromSaved = this.packDragFromSaved;
        boolean moved = this.packDragMoved;
        this.packDragSource = null;
        this.packDragFromSaved = false;
        this.activeListDropInsertIndex = -1;
        this.packDragMoved = false;

        // A press and release with no movement in between is not a drag and changes nothing.
        if (src == null || !moved || this.savedList == null || this.activeList == null) {
            return;
        }

        // Left-column drags act only when dropped on the active list; anywhere else the pack stays
        // disabled.
        if (fromSaved) {
            if (this.activeList.isMouseOver(mouseX, mouseY)) {
                // The drop index is computed before activate, while the rows still hold where they
                // were drawn. activate appends the pack last, so the gap index is still the place.
                int drop = this.activeList.dropInsertIndex(mouseX, mouseY, src);
                if (!src.enabled) {
                    activate(src);
                }
                if (drop >= 0) {
                    applyActivePackReorderAtInsert(src, drop);
                }
            }
            return;
        }

        // An active-list drag dropped on the left column disables the pack, dropped on the active
        // list moves it, and dropped anywhere else changes nothing.
        if (this.savedList.isMouseOver(mouseX, mouseY)) {
            deactivate(src);
        } else if (this.activeList.isMouseOver(mouseX, mouseY)) {
            int drop = this.activeList.dropInsertIndex(mouseX, mouseY, src);
            if (drop >= 0) {
                applyActivePackReorderAtInsert(src, drop);
            }
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A left click inside the All Packs header rectangle is handled here before any widget
        // sees it.
        if (isLeftClick(event)
                && event.x() >= this.allPacksLabelClickLeft
                && event.x() <= this.allPacksLabelClickRight
                && event.y() >= this.allPacksLabelClickTop
                && event.y() <= this.allPacksLabelClickBottom) {
            toggleAllActiveFilter();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * ACTIVE and ALL swap, and any other mode returns to ALL. Both columns are rebuilt, because
     * leaving the PINNED filter widens the right column too.
     */
    private void toggleAllActiveFilter() {
        if (this.filterMode == FilterMode.ACTIVE) {
            this.filterMode = FilterMode.ALL;
        } else if (this.filterMode == FilterMode.ALL) {
            this.filterMode = FilterMode.ACTIVE;
        } else {
            this.filterMode = FilterMode.ALL;
        }
        refreshLists();
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // While a row drag is in progress the event is consumed here: the drag counts as moved,
        // and the insertion index for the drop line is updated, or set to -1 when the pointer
        // leaves the active list.
        if (isLeftClick(event) && this.packDragSource != null && this.activeList != null) {
            this.packDragMoved = true;
            if (this.activeList.isMouseOver(event.x(), event.y())) {
                this.activeListDropInsertIndex = this.activeList.dropInsertIndex(event.x(), event.y(), this.packDragSource);
            } else {
                this.activeListDropInsertIndex = -1;
            }
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // The drop is settled first, and the release still goes to super so widgets get their
        // release too.
        if (isLeftClick(event) && this.packDragSource != null) {
            finishPackDrag(event.x(), event.y());
        }
        return super.mouseReleased(event);
    }

    /**
     * One task at a time: while busy the call returns without running the task. isBusy is cleared
     * in finally when the task ends, which can be before the work it posted with Minecraft.execute
     * has run on the client thread.
     */
    private void runAsync(Runnable task) {
        if (this.isBusy) {
            return;
        }
        this.isBusy = true;
        this.statusMessage = "Working...";
        CompletableFuture.runAsync(() -> {
            try {
                task.run();
            } catch (Exception ex) {
                LOGGER.error("Resource pack operation failed", ex);
                // Written from the background thread; the field is volatile so the render thread
                // sees the new text.
                this.statusMessage = "Operation failed. See logs.";
            } finally {
                this.isBusy = false;
            }
        }, Util.backgroundExecutor());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Before init has made the lists, only the default rendering runs.
        if (this.savedList == null || this.activeList == null) {
            super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
            return;
        }

        // Cover scaling: the larger ratio makes the texture fill both dimensions and the overflow
        // is centered off screen. Example: a 400 by 240 screen with a 256 by 256 texture gives
        // scale max(1.5625, 0.9375) = 1.5625, a 400 by 400 image and drawY = -80.
        float scale = Math.max((float) this.width / this.backgroundTexWidth, (float) this.height / this.backgroundTexHeight);
        float drawWidth = this.backgroundTexWidth * scale;
        float drawHeight = this.backgroundTexHeight * scale;
        float drawX = (this.width - drawWidth) / 2.0F;
        float drawY = (this.height - drawHeight) / 2.0F;
        // The translate and scale are pushed and popped so they affect only the background blit.
        guiGraphics.pose().pushMatrix();
        guiGraphics.pose().translate(drawX, drawY);
        guiGraphics.pose().scale(scale, scale);
        guiGraphics.blit(
                RenderPipelines.GUI_TEXTURED,
                BACKGROUND_TEXTURE,
                0,
                0,
                0.0F,
                0.0F,
                this.backgroundTexWidth,
                this.backgroundTexHeight,
                this.backgroundTexWidth,
                this.backgroundTexHeight
        );
        guiGraphics.pose().popMatrix();
        guiGraphics.centeredText(this.font, this.title, this.width / 2, 10, COLOR_TITLE);
        guiGraphics.text(this.font, "All Packs", this.savedList.packIconsLeft(), 24 + 16, COLOR_HEADER);
        guiGraphics.text(this.font, "Active Packs", this.activeList.packIconsLeft(), 24 + 16, COLOR_HEADER);
        if (!this.statusMessage.isBlank()) {
            guiGraphics.text(this.font, this.statusMessage, this.savedList.packIconsLeft(), this.height - 44, COLOR_STATUS);
        }
        // Widgets are drawn after the background and headings so they appear on top of them.
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

        // The same rectangle that mouseClicked tests, so the tooltip appears exactly where a click
        // toggles the filter.
        if (mouseX >= this.allPacksLabelClickLeft
                && mouseX <= this.allPacksLabelClickRight
                && mouseY >= this.allPacksLabelClickTop
                && mouseY <= this.allPacksLabelClickBottom) {
            guiGraphics.setTooltipForNextFrame(this.font, List.of(Component.literal("Toggle All / Active filter")), Optional.empty(), mouseX, mouseY);
        }
    }

    /**
     * Left empty, so the screen adds no background of its own; extractRenderState draws the
     * texture instead.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Left column list; the empty background and separator overrides let the screen's texture show
     * through behind the rows.
     */
    private class SavedPackList extends ObjectSelectionList<SavedPackEntry> {
        public SavedPackList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
            super(minecraft, width, height, y, itemHeight);
        }

        @Override
        protected void extractListBackground(GuiGraphicsExtractor guiGraphics) {
        }

        @Override
        protected void extractListSeparators(GuiGraphicsExtractor guiGraphics) {
        }

        public void resetEntries() {
            this.clearEntries();
        }

        public void addPackEntry(SavedPackEntry entry) {
            this.addEntry(entry);
        }

        /**
         * Public wrapper around the protected scrollBarX, used for the layout in init.
         */
        public int scrollbarX() {
            return this.scrollBarX();
        }

        /**
         * Left edge for headers, the status line and the bottom-left button, 4 pixels inside the
         * row area.
         */
        public int packIconsLeft() {
            return this.getRowLeft() + 4;
        }

        /**
         * Rows leave 10 pixels of the list width free.
         */
        @Override
        public int getRowWidth() {
            return this.width - 10;
        }

        /**
         * Scrollbar placed 2 pixels in from the list's right edge.
         */
        @Override
        protected int scrollBarX() {
            return this.getX() + this.width - 2;
        }

        /**
         * Clicks outside the list's height, left of it, or more than 6 pixels right of the
         * scrollbar's x are refused so other widgets can take them. A row that accepts the click
         * becomes focused and a left click marks the list as dragging; anything else falls back to
         * the list's default handling.
         */
        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            double mouseX = event.x();
            double mouseY = event.y();
            if (mouseY < this.getY() || mouseY > this.getBottom()) {
                return false;
            }
            int rightEdge = this.scrollbarX() + 6;
            if (mouseX < this.getX() || mouseX > rightEdge) {
                return false;
            }
            SavedPackEntry entry = this.getEntryAtPosition(mouseX, mouseY);
            if (entry != null && entry.mouseClicked(event, doubleClick)) {
                this.setFocused(entry);
                if (ResourcePackManagerScreen.isLeftClick(event)) {
                    this.setDragging(true);
                }
                return true;
            }
            return super.mouseClicked(event, doubleClick);
        }

        /**
         * Same bounds as mouseClicked; a release over a row goes to that row first so its pin
         * button can finish its click.
         */
        @Override
        public boolean mouseReleased(MouseButtonEvent event) {
            double mouseX = event.x();
            double mouseY = event.y();
            if (mouseY < this.getY() || mouseY > this.getBottom()) {
                return false;
            }
            int rightEdge = this.scrollbarX() + 6;
            if (mouseX < this.getX() || mouseX > rightEdge) {
                return false;
            }
            SavedPackEntry entry = this.getEntryAtPosition(mouseX, mouseY);
            if (entry != null && entry.mouseReleased(event)) {
                return true;
            }
            return super.mouseReleased(event);
        }
    }

    /**
     * Right column list with the same bounds handling as SavedPackList, plus the drop index and
     * drop line used while dragging.
     */
    private class ActivePackList extends ObjectSelectionList<ActivePackEntry> {
        public ActivePackList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
            super(minecraft, width, height, y, itemHeight);
        }

        @Override
        protected void extractListBackground(GuiGraphicsExtractor guiGraphics) {
        }

        @Override
        protected void extractListSeparators(GuiGraphicsExtractor guiGraphics) {
        }

        public void resetEntries() {
            this.clearEntries();
        }

        public void addPackEntry(ActivePackEntry entry) {
            this.addEntry(entry);
        }

        public int scrollbarX() {
            return this.scrollBarX();
        }

        public int packIconsLeft() {
            return this.getRowLeft() + 4;
        }

        /**
         * Right edge of the pin button area, 8 pixels inside the row; init aligns the Back button
         * with it.
         */
        public int packPinRight() {
            return this.getRowLeft() + this.getRowWidth() - 8;
        }

        @Override
        public int getRowWidth() {
            return this.width - 10;
        }

        @Override
        protected int scrollBarX() {
            return this.getX() + this.width - 2;
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            double mouseX = event.x();
            double mouseY = event.y();
            if (mouseY < this.getY() || mouseY > this.getBottom()) {
                return false;
            }
            int rightEdge = this.scrollbarX() + 6;
            if (mouseX < this.getX() || mouseX > rightEdge) {
                return false;
            }
            ActivePackEntry entry = this.getEntryAtPosition(mouseX, mouseY);
            if (entry != null && entry.mouseClicked(event, doubleClick)) {
                this.setFocused(entry);
                if (ResourcePackManagerScreen.isLeftClick(event)) {
                    this.setDragging(true);
                }
                return true;
            }
            return super.mouseClicked(event, doubleClick);
        }

        @Override
        public boolean mouseReleased(MouseButtonEvent event) {
            double mouseX = event.x();
            double mouseY = event.y();
            if (mouseY < this.getY() || mouseY > this.getBottom()) {
                return false;
            }
            int rightEdge = this.scrollbarX() + 6;
            if (mouseX < this.getX() || mouseX > rightEdge) {
                return false;
            }
            ActivePackEntry entry = this.getEntryAtPosition(mouseX, mouseY);
            if (entry != null && entry.mouseReleased(event)) {
                return true;
            }
            return super.mouseReleased(event);
        }

        /** Returns the 0..n insertion index for a drop at the given position, or -1 outside the list. */
        int dropInsertIndex(double mouseX, double mouseY, ResourcePackEntry dragged) {
            // Positions count in the full enabled order, not in the visible rows, which can differ
            // while PINNED hides some packs.
            List<ResourcePackEntry> order = ResourcePackManagerScreen.this.sortedActivePacks();
            if (!this.isMouseOver(mouseX, mouseY)) {
                return -1;
            }
            // With no row under the pointer inside the list, such as the empty space below the
            // last row, the drop goes to the end.
            ActivePackEntry at = this.getEntryAtPosition(mouseX, mouseY);
            if (at == null) {
                if (mouseY < this.getY()) {
                    return 0;
                }
                if (mouseY > this.getBottom()) {
                    return order.size();
                }
                return order.size();
            }
            // A row whose pack isn't in the enabled order gives 0.
            int idx = order.indexOf(at.pack);
            if (idx < 0) {
                return 0;
            }
            // The lower half of a row inserts after it. Example with 44-pixel rows: over row 2, a
            // pointer 22 or more pixels below that row's last drawn content top returns 3, and a
            // pointer above that returns 2.
            int midY = at.lastY + this.defaultEntryHeight / 2;
            if (mouseY >= midY) {
                idx++;
            }
            return Mth.clamp(idx, 0, order.size());
        }

        @Override
        protected void extractDecorations(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
            ResourcePackManagerScreen screen = ResourcePackManagerScreen.this;
            if (screen.packDragSource == null || screen.activeListDropInsertIndex < 0) {
                return;
            }
            int ins = screen.activeListDropInsertIndex;
            int n = this.getItemCount();
            int yLine;
            if (n <= 0) {
                yLine = this.getY() + 4;
            } else if (ins >= n) {
                yLine = this.getRowBottom(n - 1);
            } else {
                yLine = this.getRowTop(ins);
            }
            yLine = Mth.clamp(yLine, this.getY() + 2, this.getBottom() - 2);
            int left = this.getRowLeft();
            int right = this.getRowRight();
            guiGraphics.fill(left, yLine - 1, right, yLine + 1, COLOR_COMPAT_OK);
        }
    }

    /**
     * Row in the left column, wrapping one entry of workingIndex together with its own pin button.
     */
    private class SavedPackEntry extends ObjectSelectionList.Entry<SavedPackEntry> {
        private final ResourcePackEntry pack;
        private final ImageButton pinButton;
        /**
         * Content position and width from the last frame; the mouse handlers place the pin button
         * from them because the button is only positioned while drawing.
         */
        private int lastX;
        private int lastY;
        private int lastWidth;

        public SavedPackEntry(ResourcePackEntry pack) {
            this.pack = pack;
            // The pin texture follows pack.pinned and hover, and a click toggles the pin through
            // togglePin.
            this.pinButton = new ImageButton(0, 0, 20, 20, new WidgetSprites(PIN_CHECKBOX, PIN_CHECKBOX), button -> ResourcePackManagerScreen.this.togglePin(pack)) {
                @Override
                public void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
                    boolean hovered = this.isHoveredOrFocused();
                    Identifier texture;
                    if (pack.pinned) {
                        texture = hovered ? PIN_CHECKBOX_SELECTED_HOVER : PIN_CHECKBOX_SELECTED;
                    } else {
                        texture = hovered ? PIN_CHECKBOX_HOVER : PIN_CHECKBOX;
                    }
                    guiGraphics.blit(RenderPipelines.GUI_TEXTURED, texture, this.getX(), this.getY(), 0.0F, 0.0F, this.width, this.height, this.width, this.height);
                }
            };
        }

        @Override
        public List<? extends GuiEventListener> children() {
            // Exposes the pin button as the row's only child widget.
            return List.of(this.pinButton);
        }

        @Override
        public void extractContent(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Layout: 32-pixel icon 4 pixels in, text from x + 40, and a 20-pixel pin button 28
            // pixels from the right edge and 12 down. The name is cut to the gap before the button
            // minus 6 pixels, but never narrower than 20 pixels.
            int x = this.getContentX();
            int y = this.getContentY();
            int width = this.getContentWidth();
            int height = this.getContentHeight();
            this.lastX = x;
            this.lastY = y;
            this.lastWidth = width;

            final int iconSize = 32;
            final int textX = x + iconSize + 8;
            guiGraphics.fill(x, y, x + width, y + height, 0x22000000);
            Identifier icon = ResourcePackManagerScreen.this.iconCache.getIcon(this.pack);
            if (icon == null) {
                icon = ResourcePackManagerScreen.DEFAULT_PACK_ICON;
            }
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, icon, x + 4, y + 4, 0.0F, 0.0F, iconSize, iconSize, iconSize, iconSize);
            int buttonX = x + width - 20 - 8;
            int textMaxWidth = Math.max(20, buttonX - textX - 6);
            String name = ResourcePackManagerScreen.this.font.plainSubstrByWidth(this.pack.name, textMaxWidth);
            guiGraphics.text(ResourcePackManagerScreen.this.font, name, textX, y + 4, COLOR_PACK_NAME);
            String compat = this.pack.minecraftVersionCompatibility == null ? "" : this.pack.minecraftVersionCompatibility;
            if (!compat.isBlank()) {
                // Only the exact text "Not compatible" uses the warning color; any other non-blank
                // text uses the OK color.
                int color = "Not compatible".equals(compat) ? COLOR_INCOMPAT : COLOR_COMPAT_OK;
                guiGraphics.text(ResourcePackManagerScreen.this.font, compat, textX, y + 16, color);
            }
            int buttonY = y + 12;
            this.pinButton.setPosition(buttonX, buttonY);
            this.pinButton.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            double mouseX = event.x();
            double mouseY = event.y();
            // Only left clicks count. The pin button gets the first chance, a click over its area
            // that it doesn't take is refused so no drag starts, and any other click records this
            // pack as a drag from the left column with no drop line yet.
            if (!ResourcePackManagerScreen.isLeftClick(event)) {
                return false;
            }
            this.updateButtonPositions();
            if (this.pinButton.mouseClicked(event, doubleClick)) {
                return true;
            }
            if (isOverSavedPinButton(mouseX, mouseY)) {
                return false;
            }
            ResourcePackManagerScreen.this.packDragSource = this.pack;
            ResourcePackManagerScreen.this.packDragFromSaved = true;
            ResourcePackManagerScreen.this.packDragMoved = false;
            ResourcePackManagerScreen.this.activeListDropInsertIndex = -1;
            return true;
        }

        @Override
        public boolean mouseReleased(MouseButtonEvent event) {
            // Only the pin button reacts to a release; the drag itself ends in the screen's
            // mouseReleased.
            this.updateButtonPositions();
            if (this.pinButton.mouseReleased(event)) {
                return true;
            }
            return false;
        }

        /**
         * The same box that updateButtonPositions computes, with inclusive edges.
         */
        private boolean isOverSavedPinButton(double mouseX, double mouseY) {
            int buttonX = this.lastX + this.lastWidth - 20 - 8;
            int buttonY = this.lastY + 12;
            return mouseX >= buttonX && mouseX <= buttonX + 20 && mouseY >= buttonY && mouseY <= buttonY + 20;
        }

        private void updateButtonPositions() {
            int buttonX = this.lastX + this.lastWidth - 20 - 8;
            int buttonY = this.lastY + 12;
            this.pinButton.setPosition(buttonX, buttonY);
        }

        @Override
        public Component getNarration() {
            return Component.literal(this.pack.name);
        }
    }

    /**
     * Right column row, with the same layout and pin handling as SavedPackEntry.
     */
    private class ActivePackEntry extends ObjectSelectionList.Entry<ActivePackEntry> {
        private final ResourcePackEntry pack;
        private final ImageButton pinButton;
        private int lastX;
        private int lastY;
        private int lastWidth;

        public ActivePackEntry(ResourcePackEntry pack) {
            this.pack = pack;
            this.pinButton = new ImageButton(0, 0, 20, 20, new WidgetSprites(PIN_CHECKBOX, PIN_CHECKBOX), button -> ResourcePackManagerScreen.this.togglePin(pack)) {
                @Override
                public void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
                    boolean hovered = this.isHoveredOrFocused();
                    Identifier texture;
                    if (pack.pinned) {
                        texture = hovered ? PIN_CHECKBOX_SELECTED_HOVER : PIN_CHECKBOX_SELECTED;
                    } else {
                        texture = hovered ? PIN_CHECKBOX_HOVER : PIN_CHECKBOX;
                    }
                    guiGraphics.blit(RenderPipelines.GUI_TEXTURED, texture, this.getX(), this.getY(), 0.0F, 0.0F, this.width, this.height, this.width, this.height);
                }
            };
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return List.of(this.pinButton);
        }

        @Override
        public void extractContent(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            int x = this.getContentX();
            int y = this.getContentY();
            int width = this.getContentWidth();
            int height = this.getContentHeight();
            this.lastX = x;
            this.lastY = y;
            this.lastWidth = width;
            guiGraphics.fill(x, y, x + width, y + height, 0x22000000);
            int iconSize = 32;
            int iconX = x + 4;
            int iconY = y + 4;
            Identifier icon = ResourcePackManagerScreen.this.iconCache.getIcon(this.pack);
            if (icon == null) {
                icon = ResourcePackManagerScreen.DEFAULT_PACK_ICON;
            }
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, icon, iconX, iconY, 0.0F, 0.0F, iconSize, iconSize, iconSize, iconSize);
            int buttonX = x + width - 20 - 8;
            int textX = iconX + iconSize + 8;
            int textMaxWidth = Math.max(20, buttonX - textX - 6);
            String name = ResourcePackManagerScreen.this.font.plainSubstrByWidth(this.pack.name, textMaxWidth);
            guiGraphics.text(ResourcePackManagerScreen.this.font, name, textX, y + 4, COLOR_PACK_NAME);
            String compat = this.pack.minecraftVersionCompatibility == null ? "" : this.pack.minecraftVersionCompatibility;
            if (!compat.isBlank()) {
                int color = "Not compatible".equals(compat) ? COLOR_INCOMPAT : COLOR_COMPAT_OK;
                guiGraphics.text(ResourcePackManagerScreen.this.font, compat, textX, y + 16, color);
            }
            int buttonY = y + 12;
            this.pinButton.setPosition(buttonX, buttonY);
            this.pinButton.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            double mouseX = event.x();
            double mouseY = event.y();
            if (!ResourcePackManagerScreen.isLeftClick(event)) {
                return false;
            }
            this.updateButtonPositions();
            if (this.pinButton.mouseClicked(event, doubleClick)) {
                return true;
            }
            if (isOverPinButton(mouseX, mouseY)) {
                return false;
            }
            ResourcePackManagerScreen.this.packDragSource = this.pack;
            ResourcePackManagerScreen.this.packDragFromSaved = false;
            ResourcePackManagerScreen.this.packDragMoved = false;
            // Unlike a left-column press, this computes the insertion index at once, so the drop
            // line appears before the pointer moves.
            ResourcePackManagerScreen.this.activeListDropInsertIndex = ResourcePackManagerScreen.this.activeList.dropInsertIndex(mouseX, mouseY,
                    this.pack);
            return true;
        }

        @Override
        public boolean mouseReleased(MouseButtonEvent event) {
            this.updateButtonPositions();
            if (this.pinButton.mouseReleased(event)) {
                return true;
            }
            return false;
        }

        private boolean isOverPinButton(double mouseX, double mouseY) {
            int buttonX = this.lastX + this.lastWidth - 20 - 8;
            int buttonY = this.lastY + 12;
            return mouseX >= buttonX && mouseX <= buttonX + 20 && mouseY >= buttonY && mouseY <= buttonY + 20;
        }

        private void updateButtonPositions() {
            int buttonX = this.lastX + this.lastWidth - 20 - 8;
            int buttonY = this.lastY + 12;
            this.pinButton.setPosition(buttonX, buttonY);
        }

        @Override
        public Component getNarration() {
            return Component.literal(this.pack.name);
        }
    }

    private void openFolder(ResourcePackEntry entry) {
        // Does nothing without a stored path; otherwise opens gameDirectory/resourcepacks through
        // PlatformOpen and shows a status message if that throws.
        if (entry == null || entry.storedPath == null) {
            return;
        }
        try {
            Path folder = Minecraft.getInstance().gameDirectory.toPath().resolve("resourcepacks");
            PlatformOpen.openPath(folder);
        } catch (Exception ex) {
            this.statusMessage = "Failed to open folder.";
        }
    }

    private void openDefaultFolder() {
        // Opens gameDirectory/resourcepacks through PlatformOpen; any exception becomes a status
        // message.
        try {
            Path folder = Minecraft.getInstance().gameDirectory.toPath().resolve("resourcepacks");
            PlatformOpen.openPath(folder);
        } catch (Exception ex) {
            this.statusMessage = "Failed to open default resourcepacks folder.";
        }
    }

    private void cancelChanges() {
        // The working copy is restored before leaving, so if this same screen object is shown
        // again, its next init, which keeps the loaded indexes, starts from the saved state.
        this.workingIndex = cloneIndex(this.savedIndex);
        this.minecraft.gui.setScreen(this.parent);
    }

    private void applyLegacySelections(ResourcePackIndex index) {
        // Takes on the selection the game already has: the repository's selected ids, or the
        // options list if those are empty or fail. With nothing found the index is left untouched
        // and not saved.
        List<String> selected = new ArrayList<>();
        try {
            PackRepository repository = Minecraft.getInstance().getResourcePackRepository();
            selected.addAll(repository.getSelectedIds());
        } catch (Exception ignored) {
        }
        if (selected.isEmpty()) {
            List<String> fromOptions = Minecraft.getInstance().options.resourcePacks;
            if (fromOptions != null) {
                selected.addAll(fromOptions);
            }
        }
        if (selected.isEmpty()) {
            return;
        }

        // All packs are disabled first, so only the game's selection ends up enabled.
        for (ResourcePackEntry pack : index.packs) {
            pack.enabled = false;
            pack.order = -1;
        }

        List<String> selectable = new ArrayList<>();
        for (String entry : selected) {
            // Null, blank and "vanilla" ids are skipped, so they neither match a pack nor take an
            // order slot.
            if (entry == null || entry.isBlank() || "vanilla".equals(entry)) {
                continue;
            }
            selectable.add(entry);
        }

        for (int i = 0; i < selectable.size(); i++) {
            String packId = selectable.get(i);
            // An id matches by resolved or stored repository id, by gameFileName after a "file/"
            // prefix, or by gameFileName directly; the first matching pack in index order wins and
            // unmatched ids are skipped.
            ResourcePackEntry match = index.packs.stream()
                    .filter(candidate -> packId.equals(candidate.resolveRepositoryId())
                            || packId.equals(candidate.repositoryId)
                            || (packId.startsWith("file/") && packId.substring("file/".length()).equals(candidate.gameFileName))
                            || packId.equals(candidate.gameFileName))
                    .findFirst()
                    .orElse(null);
            if (match != null) {
                match.enabled = true;
                // Orders run against the selected list: with three selectable ids a, b and c, a
                // gets 2, b gets 1 and c gets 0, so c is first in the active column. Gaps left by
                // unmatched ids are closed later by normalizeActiveOrder.
                match.order = (selectable.size() - 1) - i;
            }
        }

        ResourcePackIndexIO.save(index);
    }
    private void loadBackgroundTextureSize() {
        // The image is opened only for its width and height and then closed; with no such
        // resource, or on any error, the 256 defaults stay.
        try {
            Optional<Resource> optional = Minecraft.getInstance().getResourceManager().getResource(BACKGROUND_TEXTURE);
            if (optional.isPresent()) {
                try (var input = optional.get().open()) {
                    NativeImage image = NativeImage.read(input);
                    this.backgroundTexWidth = image.getWidth();
                    this.backgroundTexHeight = image.getHeight();
                    image.close();
                }
            }
        } catch (Exception ex) {
            LOGGER.warn("Failed to read background texture size.", ex);
        }
    }

    /**
     * Pins bypass Apply. The new value goes into both indexes and favorites and is saved right
     * away. A pack found only in the working copy is pinned there and in favorites. Ignored while
     * a background task is busy, because that task changes and saves savedIndex.
     */
    private void togglePin(ResourcePackEntry entry) {
        if (this.isBusy) {
            return;
        }
        boolean pinned = !entry.pinned;
        entry.pinned = pinned;
        // The saved entry is found by id because the two indexes hold separate entry objects.
        ResourcePackEntry saved = this.savedIndex.packs.stream().filter(pack -> pack.id.equals(entry.id)).findFirst().orElse(null);
        if (saved != null) {
            saved.pinned = pinned;
        }
        ResourcePackFavoritesIO.setFavorite(entry, pinned);
        ResourcePackIndexIO.save(this.savedIndex);
        refreshLists();
    }

    private void syncSavedFromWorking() {
        // Copies pinned, enabled and order into savedIndex entries with the same id; a working
        // entry with no saved match is skipped. Favorites are then updated from the working copy.
        for (ResourcePackEntry working : this.workingIndex.packs) {
            ResourcePackEntry saved = this.savedIndex.packs.stream().filter(pack -> pack.id.equals(working.id)).findFirst().orElse(null);
            if (saved == null) {
                continue;
            }
            saved.pinned = working.pinned;
            saved.enabled = working.enabled;
            saved.order = working.order;
        }
        ResourcePackFavoritesIO.updateFromIndex(this.workingIndex);
    }

    /**
     * Group 0 for names whose first non-space character is a to z in either case, 1 for digits,
     * symbols, other letters, blank or null. Example: "Alpha" gives 0, "3D" gives 1, and "Édition"
     * gives 1 because é lies outside a to z.
     */
    private int sortGroup(String name) {
        if (name == null || name.isBlank()) {
            return 1;
        }
        char first = Character.toLowerCase(name.trim().charAt(0));
        return first >= 'a' && first <= 'z' ? 0 : 1;
    }

    /**
     * Sort key: trimmed and lowercased in the root locale, with null as the empty string.
     */
    private String normalizeName(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Copies every field into new entry objects, so changing enabled, order or pinned on the copy
     * leaves the source untouched; the field values themselves are assigned as they are.
     */
    private ResourcePackIndex cloneIndex(ResourcePackIndex source) {
        ResourcePackIndex copy = new ResourcePackIndex();
        copy.version = source.version;
        copy.firstRunCompleted = source.firstRunCompleted;
        for (ResourcePackEntry entry : source.packs) {
            ResourcePackEntry clone = new ResourcePackEntry();
            clone.id = entry.id;
            clone.name = entry.name;
            clone.description = entry.description;
            clone.sourceType = entry.sourceType;
            clone.storedPath = entry.storedPath;
            clone.iconPath = entry.iconPath;
            clone.packFormat = entry.packFormat;
            clone.minecraftVersionCompatibility = entry.minecraftVersionCompatibility;
            clone.contentHash = entry.contentHash;
            clone.addedAt = entry.addedAt;
            clone.lastUsedAt = entry.lastUsedAt;
            clone.enabled = entry.enabled;
            clone.pinned = entry.pinned;
            clone.order = entry.order;
            clone.gameFileName = entry.gameFileName;
            clone.repositoryId = entry.repositoryId;
            copy.packs.add(clone);
        }
        return copy;
    }

    /**
     * Filter chosen by the header label and the pin filter button; the two column filters give
     * each mode its effect, and label holds its display text.
     */
    private enum FilterMode {
        ALL("All"),
        ACTIVE("Active"),
        INACTIVE("Inactive"),
        PINNED("Pinned"),
        COMPATIBLE("Compatible"),
        NOT_COMPATIBLE("Not Compatible");

        final String label;

        FilterMode(String label) {
            this.label = label;
        }
    }

    /**
     * Modal choice for an import that matches a stored pack, closed only through its buttons.
     */
    private class DuplicatePackScreen extends Screen {
        private final ResourcePackEntry duplicate;
        private final Supplier<ResourcePackImportService.ImportOutcome> keepBoth;
        private final Function<ResourcePackEntry, ResourcePackImportService.ImportOutcome> replace;

        protected DuplicatePackScreen(
                ResourcePackEntry duplicate,
                Supplier<ResourcePackImportService.ImportOutcome> keepBoth,
                Function<ResourcePackEntry, ResourcePackImportService.ImportOutcome> replace
        ) {
            super(Component.literal("Duplicate Pack"));
            this.duplicate = duplicate;
            this.keepBoth = keepBoth;
            this.replace = replace;
        }

        @Override
        protected void init() {
            // Three 100-wide buttons at centerX - 155, - 45 and + 65, so 10 pixels apart, placed
            // 20 pixels below the middle.
            int centerX = this.width / 2;
            int y = this.height / 2 + 20;
            // Each choice first returns to the manager screen, then runs its callback in the
            // background through runAsync and handles the new outcome on the client thread with
            // the same callbacks, so another duplicate reopens this dialog.
            this.addRenderableWidget(Button.builder(Component.literal("Replace"), button -> {
                this.minecraft.gui.setScreen(ResourcePackManagerScreen.this);
                ResourcePackManagerScreen.this.runAsync(() -> {
                    ResourcePackImportService.ImportOutcome outcome = this.replace.apply(this.duplicate);
                    this.minecraft.execute(() -> ResourcePackManagerScreen.this.handleImportOutcome(outcome, this.keepBoth, this.replace));
                });
            }).bounds(centerX - 155, y, 100, 20).build());
            // Keep Both runs the keepBoth supplier, which re-imports with the extra argument true.
            this.addRenderableWidget(Button.builder(Component.literal("Keep Both"), button -> {
                this.minecraft.gui.setScreen(ResourcePackManagerScreen.this);
                ResourcePackManagerScreen.this.runAsync(() -> {
                    ResourcePackImportService.ImportOutcome outcome = this.keepBoth.get();
                    this.minecraft.execute(() -> ResourcePackManagerScreen.this.handleImportOutcome(outcome, this.keepBoth, this.replace));
                });
            }).bounds(centerX - 45, y, 100, 20).build());
            // Cancel changes nothing on disk and only sets the status message.
            this.addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> {
                this.minecraft.gui.setScreen(ResourcePackManagerScreen.this);
                ResourcePackManagerScreen.this.statusMessage = "Import canceled.";
            }).bounds(centerX + 65, y, 100, 20).build());
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
            // The background comes first, then the two message lines above the buttons, then the
            // widgets through super.
            this.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
            guiGraphics.centeredText(this.font, "This pack already exists.", this.width / 2, this.height / 2 - 20, 0xFFFFFFFF);
            guiGraphics.centeredText(this.font, "Replace it, keep both, or cancel?", this.width / 2, this.height / 2 - 8, 0xFFAAAAAA);
            super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        }

        /**
         * Esc is disabled so the dialog ends only through one of its three buttons.
         */
        @Override
        public boolean shouldCloseOnEsc() {
            return false;
        }
    }
}
