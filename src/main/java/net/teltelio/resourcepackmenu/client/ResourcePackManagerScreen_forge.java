/*
 * Runs a two-column manager screen: packs that are not enabled go in the left column, enabled
 * packs go in the right column in load order, and the user can pin, filter, drag to activate or
 * reorder, drop files to import, then Apply or go Back. All edits go to workingIndex, a deep copy
 * of savedIndex. Apply copies the working state back, writes favorites and passes the index to
 * ResourcePackApplyService; Back drops the copy. Background work goes through runAsync and returns
 * to the client thread with minecraft.execute before it touches the lists. Drag state is kept in
 * screen fields: a row click sets it, mouseDragged updates it and finishPackDrag uses it up on
 * release.
 */
package net.teltelio.resourcepackmenu.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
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
import java.util.stream.Stream;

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

public class ResourcePackManagerScreen_forge extends Screen {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final Component TITLE = Component.literal("Resource Pack Menu");
	private static final int COLOR_TITLE = 0xFF86ED4C;
	private static final int COLOR_HEADER = 0xFFFFFFFF;
	private static final int COLOR_PACK_NAME = 0xFFFFFFFF;
	private static final int COLOR_COMPAT_OK = 0xFF86ED4C;
	private static final int COLOR_INCOMPAT = 0xFFFFAA33;
	private static final int COLOR_STATUS = 0xFF86ED4C;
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
	private static final Identifier DEFAULT_PACK_ICON = Identifier.fromNamespaceAndPath(ResourcePackMenu.MODID,
			"textures/gui/default_pack_icon.png");
	private static final Identifier BACKGROUND_TEXTURE = Identifier.fromNamespaceAndPath(ResourcePackMenu.MODID,
			"textures/gui/resource_pack_background.png");
	private static final Identifier OPEN_DEFAULT_ICON = Identifier.fromNamespaceAndPath(ResourcePackMenu.MODID,
			"textures/gui/open_default.png");
	private static final Identifier OPEN_DEFAULT_ICON_HOVER = Identifier.fromNamespaceAndPath(ResourcePackMenu.MODID,
			"textures/gui/open_default_hover.png");

	/**
	 * Screen restored by Back, and by an Apply that succeeds.
	 */
	private final Screen parent;

	/**
	 * Pack state as loaded or last applied. Imports, pin toggles and the first-run flag are
	 * written here and saved to disk at once.
	 */
	private ResourcePackIndex savedIndex;
	/**
	 * Deep copy that the UI edits. Row entries hold references into this copy, so changing enabled
	 * or order on an entry shows up at the next refresh.
	 */
	private ResourcePackIndex workingIndex;

	private SavedPackList_forge savedList;
	private ActivePackList_forge activeList;
	/**
	 * Inclusive hit box of the "All Packs" header, worked out in init from font metrics and used
	 * by both mouseClicked and extractRenderState.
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
	 * Stay at 256 when the background texture cannot be read, so the cover-scaling in
	 * extractRenderState still has a non-zero size to divide by.
	 */
	private int backgroundTexWidth = 256;
	private int backgroundTexHeight = 256;
	/**
	 * Volatile because runAsync clears it on a background thread while click and render code on
	 * the client thread reads it.
	 */
	private volatile boolean isBusy = false;
	private volatile String statusMessage = "";
	private FilterMode_forge filterMode = FilterMode_forge.ALL;
	private final PackIconCache iconCache = new PackIconCache();
	/**
	 * Pack pressed in either column; non-null only between a left press on a row body and the next
	 * left release.
	 */
	@Nullable
	private ResourcePackEntry packDragSource;
	/**
	 * Gap index in the active order where a drop would land, or -1 when no insertion line should
	 * be drawn.
	 */
	private int activeListDropInsertIndex = -1;
	/**
	 * Set by the first drag event. A press and release without movement does nothing in
	 * finishPackDrag.
	 */
	private boolean packDragMoved;
	private boolean packDragFromSaved;

	public ResourcePackManagerScreen_forge(Screen parent) {
		super(TITLE);
		this.parent = parent;
	}

	private static boolean isLeftClick(MouseButtonEvent event) {
		return event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT;
	}

	@Override
	protected void init() {
		// Layout example: width 400, height 300 gives listWidth (400 - 36) / 2 = 182, listHeight
		// 248 - 56 = 192, the left list at x 12 and the right list at x 206. The minimums 80 and
		// 44 keep at least one row on very small windows.
		int padding = 12;
		int listTop = 56;
		int listBottom = height - 52;
		int listHeight = Math.max(44, listBottom - listTop);
		int listWidth = Math.max(80, (width - padding * 3) / 2);

		savedList = new SavedPackList_forge(minecraft, listWidth, listHeight, listTop, 44);
		savedList.setX(padding);
		activeList = new ActivePackList_forge(minecraft, listWidth, listHeight, listTop, 44);
		activeList.setX(padding + padding + listWidth);

		// The indexes load only while null, so a repeated init on this instance (after a resize or
		// on return from a confirm screen) keeps unapplied edits.
		try {
			if (savedIndex == null || workingIndex == null) {
				// Order matters: sync with the pack directory first, then let the game's current
				// selection set enabled and order, then overlay favorites, and only then copy into
				// workingIndex.
				savedIndex = ResourcePackIndexIO.loadOrCreate();
				savedIndex = ResourcePackIndexIO.syncWithDefaultDir(savedIndex);
				applyLegacySelections(savedIndex);
				ResourcePackFavoritesIO.applyToIndex(savedIndex);
				workingIndex = cloneIndex(savedIndex);
			}
		} catch (Exception ex) {
			// On failure, whatever loaded so far is kept and empty indexes fill the gaps, so the
			// screen still opens with a status message.
			LOGGER.error("Failed to load resource pack index.", ex);
			if (savedIndex == null) {
				savedIndex = new ResourcePackIndex();
			}
			if (workingIndex == null) {
				workingIndex = cloneIndex(savedIndex);
			}
			statusMessage = "Failed to load some packs. See logs.";
		}

		int filterY = 36;
		int headerBaselineY = 40;
		String allPacksHeader = "All Packs";
		int packIconsLeft = savedList.packIconsLeft();
		int textW = font.width(allPacksHeader);
		int lineH = font.lineHeight;
		// Example: packIconsLeft 20, text width 50, line height 9 gives a click box from x 18 to
		// 72 and from y 31 to 42 around the header drawn at y 40.
		allPacksLabelClickLeft = packIconsLeft - 2;
		allPacksLabelClickTop = headerBaselineY - lineH;
		allPacksLabelClickRight = packIconsLeft + textW + 2;
		allPacksLabelClickBottom = headerBaselineY + 2;

		int bottomY = height - 28;
		int bottomLinkWidth = 130;
		discordButton = Button.builder(Component.literal("Join Discord"), button ->
			ConfirmLinkScreen.confirmLinkNow(this, URI.create("https://community.example/invite"))
		).bounds(packIconsLeft, bottomY, bottomLinkWidth, 20).build();
		discordButton.setTooltip(Tooltip.create(Component.literal("Example Community")));

		// Back sits flush with the right edge of the active list's pin column and Apply sits 10 px
		// to its left. With pin right 380, Back is at 280 and Apply at 170.
		int pinColumnRight = activeList.packPinRight();
		int bottomButtonWidth = 100;
		int bottomButtonGap = 10;
		int backX = pinColumnRight - bottomButtonWidth;
		int applyX = backX - bottomButtonGap - bottomButtonWidth;
		applyButton = Button.builder(Component.literal("Apply"), button -> applyChanges()).bounds(applyX, bottomY,
				bottomButtonWidth, 20).build();
		cancelButton = Button.builder(Component.literal("Back"), button -> cancelChanges()).bounds(backX, bottomY,
				bottomButtonWidth, 20).build();
		// The three header icons run right to left from the left list's scrollbar: pinned filter
		// at scrollbar - 24, open folder 26 px further left, reset 26 px further again.
		int savedScrollX = savedList.scrollbarX();
		int iconGap = 6;
		int iconStride = 20 + iconGap;
		int pinnedFilterX = savedScrollX - 4 - 20;
		int openDefaultX = pinnedFilterX - iconStride;
		int resetIconX = openDefaultX - iconStride;
		// The custom draw ignores the WidgetSprites and stretches the whole texture to 20×20,
		// swapping to the selected texture on hover or focus.
		resetIconButton = new ImageButton(resetIconX, filterY, 20, 20,
				new WidgetSprites(RESET_CHECKBOX, RESET_CHECKBOX), button -> resetAll()
		) {
			@Override
			public void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
				Identifier texture = isHoveredOrFocused() ? RESET_CHECKBOX_SELECTED : RESET_CHECKBOX;
				guiGraphics.blit(RenderPipelines.GUI_TEXTURED, texture, getX(), getY(), 0, 0, width, height, width, height);
			}
		};
		resetIconButton.setTooltip(Tooltip.create(Component.literal("Reset to Default")));
		ImageButton openDefaultIconButton = new ImageButton(openDefaultX, filterY, 20, 20,
				new WidgetSprites(OPEN_DEFAULT_ICON, OPEN_DEFAULT_ICON), button -> openDefaultFolder()
		) {
			@Override
			public void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
				Identifier texture = isHoveredOrFocused() ? OPEN_DEFAULT_ICON_HOVER : OPEN_DEFAULT_ICON;
				guiGraphics.blit(RenderPipelines.GUI_TEXTURED, texture, getX(), getY(), 0, 0, width, height, width, height);
			}
		};
		openDefaultIconButton.setTooltip(Tooltip.create(Component.literal("Open Pack Folder")));
		ImageButton pinnedFilterButton = new ImageButton(pinnedFilterX, filterY, 20, 20,
				new WidgetSprites(PINNED_FILTER, PINNED_FILTER), button -> {
			// Switches between PINNED and ALL. Coming from any other mode it goes to PINNED.
			filterMode = filterMode == FilterMode_forge.PINNED ? FilterMode_forge.ALL : FilterMode_forge.PINNED;
			refreshLists();
		}
		) {
			@Override
			public void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
				Identifier texture = filterMode == FilterMode_forge.PINNED ? PINNED_FILTER_SELECTED : PINNED_FILTER;
				guiGraphics.blit(RenderPipelines.GUI_TEXTURED, texture, getX(), getY(), 0, 0, width, height, width, height);
			}
		};
		pinnedFilterButton.setTooltip(Tooltip.create(Component.literal("My Favorite")));

		addRenderableWidget(applyButton);
		addRenderableWidget(cancelButton);
		addRenderableWidget(discordButton);
		addRenderableWidget(savedList);
		addRenderableWidget(activeList);
		addRenderableWidget(resetIconButton);
		addRenderableWidget(openDefaultIconButton);
		addRenderableWidget(pinnedFilterButton);
		// Read before the first frame so the background is scaled from the real texture size.
		loadBackgroundTextureSize();

		refreshSavedList();
		refreshActiveList();

		// The first-run import check runs only until the saved flag is set, and it sets the flag
		// itself.
		if (!savedIndex.firstRunCompleted) {
			maybePromptImportExisting();
		}
	}

	@Override
	public void resize(int width, int height) {
		super.resize(width, height);
	}

	/**
	 * Accepts dropped paths only when idle. Regular files ending in .zip in any letter case import
	 * as archives, directories import as folders, and anything else is skipped without a message.
	 */
	public void onFilesDrop(List<Path> paths) {
		if (paths == null || paths.isEmpty() || isBusy) {
			return;
		}
		runAsync(() -> {
			int imported = 0;
			if (savedIndex == null) {
				savedIndex = ResourcePackIndexIO.loadOrCreate();
			}
			// Each path is tried on its own, so a failing pack is logged and the rest still
			// import. Only SUCCESS outcomes count toward the status.
			for (Path path : paths) {
				try {
					ResourcePackImportService.ImportOutcome outcome = null;
					if (Files.isRegularFile(path) && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip")) {
						outcome = ResourcePackImportService.importZip(path, savedIndex, true);
					} else if (Files.isDirectory(path)) {
						outcome = ResourcePackImportService.importFolder(path, savedIndex, true);
					}
					if (outcome != null && outcome.type == ResourcePackImportService.ImportOutcome.Type.SUCCESS) {
						imported++;
					}
				} catch (Exception ex) {
					LOGGER.error("Failed to import dropped pack {}", path, ex);
				}
			}
			// Re-synced with the pack directory after all imports, still on the background thread,
			// before the UI sees the result.
			savedIndex = ResourcePackIndexIO.syncWithDefaultDir(savedIndex);
			int importedCount = imported;
			// Back on the client thread, workingIndex is rebuilt from savedIndex, so any unapplied
			// toggles are replaced by the saved state. importedCount is the effectively final copy
			// the lambda needs.
			minecraft.execute(() -> {
				workingIndex = cloneIndex(savedIndex);
				refreshLists();
				statusMessage = importedCount > 0
									? "Imported " + importedCount + " pack(s)."
									: "No new packs imported.";
			});
		});
	}

	/**
	 * Shows no dialog: if the game's resourcepacks folder has any entry, it imports from there in
	 * the background and reports the count. An empty count clears the status.
	 */
	private void maybePromptImportExisting() {
		if (savedIndex.firstRunCompleted) {
			return;
		}
		boolean hasExisting = hasDefaultResourcePacks();
		if (!hasExisting) {
			savedIndex.firstRunCompleted = true;
			ResourcePackIndexIO.save(savedIndex);
			return;
		}
		// The flag is saved before the import starts, so this runs at most once per index even if
		// the import fails.
		savedIndex.firstRunCompleted = true;
		ResourcePackIndexIO.save(savedIndex);
		runAsync(() -> {
			int imported = ResourcePackImportService.importExistingFromDefault(savedIndex);
			minecraft.execute(() -> {
				if (imported > 0) {
					statusMessage = "Imported " + imported + " packs from default folder.";
				} else {
					statusMessage = "";
				}
				workingIndex = cloneIndex(savedIndex);
				refreshLists();
			});
		});
	}

	/**
	 * Any entry counts, file or directory, whether or not it is a valid pack. A missing folder or
	 * an I/O error gives false.
	 */
	private boolean hasDefaultResourcePacks() {
		try {
			Path defaultDir = Minecraft.getInstance().gameDirectory.toPath().resolve("resourcepacks");
			if (!Files.exists(defaultDir)) {
				return false;
			}
			try (Stream<Path> stream = Files.list(defaultDir)) {
				return stream.findAny().isPresent();
			}
		} catch (Exception ex) {
			return false;
		}
	}

	private void refreshLists() {
		refreshSavedList();
		refreshActiveList();
	}

	/**
	 * Rebuilds the left column from workingIndex and keeps the scroll position. It does nothing
	 * before init has created the list.
	 */
	private void refreshSavedList() {
		if (savedList == null || workingIndex == null) {
			return;
		}
		double savedScroll = savedList.scrollAmount();
		savedList.resetEntries();
		List<ResourcePackEntry> entries = new ArrayList<>(workingIndex.packs);
		// Sort keys: pinned first (the Boolean order is reversed so true leads), then names whose
		// first trimmed character is an ASCII letter, then the trimmed lower-case name. Example:
		// pinned "zeta", "Alpha", "1pack", "beta" gives zeta, Alpha, beta, 1pack.
		Comparator<ResourcePackEntry> comparator = Comparator.comparing((ResourcePackEntry entry) -> entry.pinned).reversed().thenComparing(entry -> sortGroup(entry.name)).thenComparing(entry -> normalizeName(entry.name));
		entries.sort(comparator);
		for (ResourcePackEntry entry : entries) {
			if (!savedLeftColumnShows(entry)) {
				continue;
			}
			savedList.addPackEntry(new SavedPackEntry_forge(entry));
		}
		savedList.setScrollAmount(savedScroll);
	}

	/**
	 * The left column never shows enabled packs, so a pack appears in at most one column.
	 */
	private boolean savedLeftColumnShows(ResourcePackEntry entry) {
		if (entry.enabled) {
			return false;
		}
		// The compatibility filters match the exact text stored on the entry: any value starting
		// with "Compatible", or exactly "Not compatible". A null value fails both.
		return switch (filterMode) {
			case ALL, INACTIVE -> true;
			case ACTIVE -> false;
			case PINNED -> entry.pinned;
			case COMPATIBLE -> entry.minecraftVersionCompatibility != null
					&& entry.minecraftVersionCompatibility.startsWith("Compatible");
			case NOT_COMPATIBLE -> "Not compatible".equals(entry.minecraftVersionCompatibility);
		};
	}

	/**
	 * Rebuilds the right column sorted by order and keeps the scroll position.
	 */
	private void refreshActiveList() {
		if (activeList == null || workingIndex == null) {
			return;
		}
		// Normalizing first keeps orders at 0..n-1, which dropInsertIndex and the reorder code
		// count as positions.
		normalizeActiveOrder();
		double activeScroll = activeList.scrollAmount();
		activeList.resetEntries();
		workingIndex.packs.stream()
				.filter(pack -> pack.enabled)
				.filter(this::activeRightColumnShows)
				.sorted(Comparator.comparingInt(entry -> entry.order))
				.forEach(entry -> activeList.addPackEntry(new ActivePackEntry_forge(entry)));
		activeList.setScrollAmount(activeScroll);
	}

	/**
	 * Only PINNED narrows the right column. Every other mode shows all enabled packs.
	 */
	private boolean activeRightColumnShows(ResourcePackEntry entry) {
		return switch (filterMode) {
			case ALL, ACTIVE, INACTIVE, COMPATIBLE, NOT_COMPATIBLE -> true;
			case PINNED -> entry.pinned;
		};
	}

	/**
	 * Ignored while busy. Pins and load order are copied into savedIndex first, then the working
	 * index goes to the apply service, whose result is handled on the client thread.
	 */
	private void applyChanges() {
		if (isBusy) {
			return;
		}
		ResourcePackFavoritesIO.applyToIndex(workingIndex);
		syncSavedFromWorking();
		isBusy = true;
		statusMessage = "Reloading resources...";
		// Failure status precedence: a thrown exception, then the service's own message, then a
		// generic text. Both outcomes copy workingIndex into savedIndex, and only success closes
		// the screen.
		ResourcePackApplyService.apply(workingIndex).whenComplete((result, ex) -> minecraft.execute(() -> {
			isBusy = false;
			boolean ok = ex == null && result != null && result.success;
			if (!ok) {
				if (ex != null) {
					LOGGER.error("Apply failed", ex);
					statusMessage = "Operation failed. See logs.";
				} else if (result != null && !result.success) {
					statusMessage = result.message != null ? result.message : "Apply failed.";
				} else {
					statusMessage = "Apply failed.";
				}
				savedIndex = cloneIndex(workingIndex);
				refreshLists();
			} else {
				savedIndex = cloneIndex(workingIndex);
				minecraft.gui.setScreen(parent);
			}
		}));
	}

	/**
	 * Clears every activation in the working copy only. Nothing is saved until Apply.
	 */
	private void resetAll() {
		workingIndex.packs.forEach(entry -> {
			entry.enabled = false;
			entry.order = -1;
		});
		refreshLists();
	}

	private void importZip() {
		Optional<Path> selected = ResourcePackImportService.pickZipFile();
		if (selected.isEmpty()) {
			statusMessage = "No file selected.";
			return;
		}
		Path zipPath = selected.get();
		runAsync(() -> {
			ResourcePackImportService.ImportOutcome outcome = ResourcePackImportService.importZip(zipPath, savedIndex);
			minecraft.execute(() -> handleImportOutcome(outcome,
							() -> ResourcePackImportService.importZip(zipPath, savedIndex, true), duplicate -> {
				if (duplicate != null) {
					ResourcePackStorage.deleteStoredPack(duplicate);
					savedIndex.packs.removeIf(entry -> entry.id.equals(duplicate.id));
					ResourcePackIndexIO.save(savedIndex);
				}
				return ResourcePackImportService.importZip(zipPath, savedIndex, true);
			}));
		});
	}

	private void importFolder() {
		Optional<Path> selected = ResourcePackImportService.pickFolder();
		if (selected.isEmpty()) {
			statusMessage = "No folder selected.";
			return;
		}
		Path folderPath = selected.get();
		runAsync(() -> {
			ResourcePackImportService.ImportOutcome outcome = ResourcePackImportService.importFolder(folderPath,
					savedIndex);
			minecraft.execute(() -> handleImportOutcome(outcome,
							() -> ResourcePackImportService.importFolder(folderPath, savedIndex, true), duplicate -> {
				if (duplicate != null) {
					ResourcePackStorage.deleteStoredPack(duplicate);
					savedIndex.packs.removeIf(entry -> entry.id.equals(duplicate.id));
					ResourcePackIndexIO.save(savedIndex);
				}
				return ResourcePackImportService.importFolder(folderPath, savedIndex, true);
			}));
		});
	}

	/**
	 * On SUCCESS the working copy is rebuilt from savedIndex, which drops unapplied edits, and the
	 * new entry is looked up by id in that fresh copy, because outcome.entry belongs to savedIndex
	 * while activation must change the working copy.
	 */
	private void handleImportOutcome(ResourcePackImportService.ImportOutcome outcome, Supplier<ResourcePackImportService.ImportOutcome> keepBoth, Function<ResourcePackEntry, ResourcePackImportService.ImportOutcome> replace) {
		switch (outcome.type) {
			case SUCCESS -> {
				statusMessage = "Pack imported.";
				workingIndex = cloneIndex(savedIndex);
				refreshLists();
				promptActivate(workingIndex.packs.stream().filter(pack -> pack.id.equals(outcome.entry.id)).findFirst().orElse(null));
			}
			// DUPLICATE opens DuplicatePackScreen_forge with both follow-up actions. INVALID and
			// ERROR only show the outcome's message.
			case DUPLICATE -> promptDuplicate(outcome.duplicate, keepBoth, replace);
			case INVALID, ERROR -> statusMessage = outcome.message;
		}
	}

	/**
	 * The screen switch is queued with minecraft.execute rather than done inside the current event
	 * handler.
	 */
	private void promptDuplicate(ResourcePackEntry duplicate,
			Supplier<ResourcePackImportService.ImportOutcome> keepBoth,
			Function<ResourcePackEntry, ResourcePackImportService.ImportOutcome> replace) {
		minecraft.execute(() -> {
			minecraft.gui.setScreen(new DuplicatePackScreen_forge(duplicate, keepBoth, replace));
		});
	}

	/**
	 * A null entry, such as an imported id not found in the working copy, skips the prompt.
	 */
	private void promptActivate(ResourcePackEntry entry) {
		if (entry == null) {
			return;
		}
		minecraft.execute(() -> {
			// The manager screen is restored before activation. Because the indexes are non-null,
			// its init keeps the current working edits and activate then updates the rebuilt
			// lists.
			minecraft.gui.setScreen(new ConfirmScreen(confirmed -> {
				minecraft.gui.setScreen(this);
				if (confirmed) {
					activate(entry);
				}
			}, Component.literal("Activate Pack"), Component.literal("Activate this pack now?")));
		});
	}

	/**
	 * Puts the pack at the end of the load order. Example: active orders 0, 1, 2 give 3.
	 */
	private void activate(ResourcePackEntry entry) {
		entry.enabled = true;
		entry.order = nextOrder();
		refreshLists();
	}

	/**
	 * Order -1 marks an inactive pack. normalizeActiveOrder also puts any enabled pack with a
	 * negative order last.
	 */
	private void deactivate(ResourcePackEntry entry) {
		entry.enabled = false;
		entry.order = -1;
		refreshLists();
	}

	/**
	 * Highest order among enabled packs plus one, or 0 when none is enabled.
	 */
	private int nextOrder() {
		int max = workingIndex.packs.stream()
				.filter(entry -> entry.enabled)
				.map(entry -> entry.order)
				.max(Integer::compareTo)
				.orElse(-1);
		return max + 1;
	}

	private void deletePack(ResourcePackEntry entry) {
		if (entry == null || entry.isBuiltIn()) {
			statusMessage = "Built-in packs cannot be deleted.";
			return;
		}
		ResourcePackStorage.deleteStoredPack(entry);
		ResourcePackFavoritesIO.removeEntry(entry);
		workingIndex.packs.removeIf(pack -> pack.id.equals(entry.id));
		savedIndex.packs.removeIf(pack -> pack.id.equals(entry.id));
		ResourcePackIndexIO.save(savedIndex);
		refreshLists();
	}

	/**
	 * Renumbers enabled packs to 0..n-1 in their current order. Negative orders go last, and the
	 * stable sort keeps ties in index order. Example: orders 5, -1, 2 become 1, 2, 0.
	 */
	private void normalizeActiveOrder() {
		List<ResourcePackEntry> active = new ArrayList<>(workingIndex.packs.stream()
				.filter(pack -> pack.enabled)
				.sorted(Comparator.comparingInt(pack -> pack.order < 0 ? Integer.MAX_VALUE : pack.order))
				.toList());
		for (int i = 0; i < active.size(); i++) {
			active.get(i).order = i;
		}
	}

	/**
	 * Sorts by the stored order without renumbering. Callers normalize first when they need
	 * contiguous positions.
	 */
	private List<ResourcePackEntry> sortedActivePacks() {
		return workingIndex.packs.stream()
				.filter(entry -> entry.enabled)
				.sorted(Comparator.comparingInt(entry -> entry.order))
				.toList();
	}

	/**
	 * insertIndex is a gap between rows, from 0 to size. Example: [A,B,C,D], dragging A to gap 3
	 * removes A to give [B,C,D], shifts the gap to 2, and gives [B,C,A,D] with orders rewritten
	 * 0..3.
	 */
	private void applyActivePackReorderAtInsert(ResourcePackEntry dragged, int insertIndex) {
		normalizeActiveOrder();
		List<ResourcePackEntry> active = new ArrayList<>(sortedActivePacks());
		int from = active.indexOf(dragged);
		if (from < 0) {
			return;
		}
		insertIndex = Mth.clamp(insertIndex, 0, active.size());
		// The gaps directly above and below the dragged pack leave the order unchanged, so they
		// return early.
		if (insertIndex == from || insertIndex == from + 1) {
			return;
		}
		active.remove(from);
		// Removing the pack shifts every later gap up by one, so a gap after the source is
		// reduced.
		if (insertIndex > from) {
			insertIndex--;
		}
		insertIndex = Mth.clamp(insertIndex, 0, active.size());
		active.add(insertIndex, dragged);
		for (int i = 0; i < active.size(); i++) {
			active.get(i).order = i;
		}
		refreshActiveList();
	}

	/**
	 * Drag fields are cleared before any check, so every release leaves no stale drag, whatever
	 * the drop result.
	 */
	private void finishPackDrag(double mouseX, double mouseY) {
		ResourcePackEntry src = packDragSource;
		boolean fromSaved = packDragFromSaved;
		boolean moved = packDragMoved;
		packDragSource = null;
		packDragFromSaved = false;
		activeListDropInsertIndex = -1;
		packDragMoved = false;
		if (src == null || !moved || savedList == null || activeList == null) {
			return;
		}
		// From the left column, only a drop on the active list has an effect. The drop gap is read
		// while the rows still hold where they were drawn; the pack is then appended at the end
		// with the next order and moved to that gap. A drop anywhere else is ignored.
		if (fromSaved) {
			if (activeList.isMouseOver(mouseX, mouseY)) {
				int drop = activeList.dropInsertIndex(mouseX, mouseY, src);
				if (!src.enabled) {
					activate(src);
				}
				if (drop >= 0) {
					applyActivePackReorderAtInsert(src, drop);
				}
			}
			return;
		}
		// From the right column, a drop on the left column deactivates the pack and a drop on the
		// right column reorders it. A drop elsewhere does nothing.
		if (savedList.isMouseOver(mouseX, mouseY)) {
			deactivate(src);
		} else if (activeList.isMouseOver(mouseX, mouseY)) {
			int drop = activeList.dropInsertIndex(mouseX, mouseY, src);
			if (drop >= 0) {
				applyActivePackReorderAtInsert(src, drop);
			}
		}
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// The header hit box is tested before the widgets, so a click there toggles the filter and
		// never reaches a list.
		if (isLeftClick(event) && event.x() >= allPacksLabelClickLeft
				&& event.x() <= allPacksLabelClickRight && event.y() >= allPacksLabelClickTop
				&& event.y() <= allPacksLabelClickBottom) {
			toggleAllActiveFilter();
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	/**
	 * Toggles between ALL and ACTIVE. Any other mode goes back to ALL. Both columns are rebuilt,
	 * because leaving the PINNED filter widens the right column too.
	 */
	private void toggleAllActiveFilter() {
		if (filterMode == FilterMode_forge.ACTIVE) {
			filterMode = FilterMode_forge.ALL;
		} else if (filterMode == FilterMode_forge.ALL) {
			filterMode = FilterMode_forge.ACTIVE;
		} else {
			filterMode = FilterMode_forge.ALL;
		}
		refreshLists();
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		// While a row drag is active, the event is consumed and the insertion gap is recomputed
		// from the live pointer, so the line follows the cursor and disappears outside the right
		// column.
		if (isLeftClick(event) && packDragSource != null && activeList != null) {
			packDragMoved = true;
			if (activeList.isMouseOver(event.x(), event.y())) {
				activeListDropInsertIndex = activeList.dropInsertIndex(event.x(), event.y(), packDragSource);
			} else {
				activeListDropInsertIndex = -1;
			}
			return true;
		}
		return super.mouseDragged(event, dragX, dragY);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		if (isLeftClick(event) && packDragSource != null) {
			// super still receives the release so the lists and buttons clear their own pressed or
			// dragging state.
			finishPackDrag(event.x(), event.y());
		}
		return super.mouseReleased(event);
	}

	/**
	 * Runs one task at a time. A request made while busy is dropped without notice, and the status
	 * shows "Working..." until the task or its callback replaces it.
	 */
	private void runAsync(Runnable task) {
		if (isBusy) {
			return;
		}
		isBusy = true;
		statusMessage = "Working...";
		CompletableFuture.runAsync(() -> {
			try {
				task.run();
			} catch (Exception ex) {
				LOGGER.error("Resource pack operation failed", ex);
				statusMessage = "Operation failed. See logs.";
			} finally {
				// isBusy is cleared when the background task returns, which can happen before a
				// callback it queued with minecraft.execute has run.
				isBusy = false;
			}
		}, Util.backgroundExecutor());
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
		if (savedList == null || activeList == null) {
			super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
			return;
		}

		// Cover scaling: the larger ratio fills the screen and the overflow is cropped by
		// centering. Example: a 256×256 texture on 480×270 gives scale 1.875, a 480×480 draw at y
		// -105.
		float scale = Math.max((float) width / backgroundTexWidth, (float) height / backgroundTexHeight);
		float drawWidth = backgroundTexWidth * scale;
		float drawHeight = backgroundTexHeight * scale;
		float drawX = (width - drawWidth) / 2f;
		float drawY = (height - drawHeight) / 2f;
		guiGraphics.pose().pushMatrix();
		guiGraphics.pose().translate(drawX, drawY);
		guiGraphics.pose().scale(scale, scale);
		guiGraphics.blit(RenderPipelines.GUI_TEXTURED, BACKGROUND_TEXTURE, 0, 0, 0, 0, backgroundTexWidth,
				backgroundTexHeight, backgroundTexWidth, backgroundTexHeight);
		guiGraphics.pose().popMatrix();
		guiGraphics.centeredText(font, title, width / 2, 10, COLOR_TITLE);
		guiGraphics.text(font, "All Packs", savedList.packIconsLeft(), 40, COLOR_HEADER);
		guiGraphics.text(font, "Active Packs", activeList.packIconsLeft(), 40, COLOR_HEADER);
		if (!statusMessage.isBlank()) {
			guiGraphics.text(font, statusMessage, savedList.packIconsLeft(), height - 44, COLOR_STATUS);
		}
		super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
		// The header tooltip uses the same inclusive box as the click test, so the hint shows
		// exactly where a click toggles the filter.
		if (mouseX >= allPacksLabelClickLeft && mouseX <= allPacksLabelClickRight && mouseY >= allPacksLabelClickTop
				&& mouseY <= allPacksLabelClickBottom) {
			guiGraphics.setTooltipForNextFrame(font, List.of(Component.literal("Toggle All / Active filter")),
					Optional.empty(), mouseX, mouseY);
		}
	}

	/**
	 * Left empty so the screen's default background is not drawn. The texture drawn in
	 * extractRenderState is the whole backdrop.
	 */
	@Override
	public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {

	}

	/**
	 * Left column list. Rows are 44 px, and the overrides remove the list backdrop and separators
	 * so the screen texture shows through.
	 */
	private class SavedPackList_forge extends ObjectSelectionList<SavedPackEntry_forge> {
		public SavedPackList_forge(Minecraft minecraft, int width, int height, int y, int itemHeight) {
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

		public void addPackEntry(SavedPackEntry_forge entry) {
			this.addEntry(entry);
		}

		public int scrollbarX() {
			return this.scrollBarX();
		}

		public int packIconsLeft() {
			return this.getRowLeft() + 4;
		}

		/**
		 * Rows fill the list width minus 10 px. packIconsLeft and the header positions derive from
		 * this.
		 */
		public int getRowWidth() {
			return this.width - 10;
		}

		@Override
		protected int scrollBarX() {
			return getX() + this.width - 2;
		}

		/**
		 * Limits clicks to the list's vertical span and from its left edge to 6 px past the
		 * scrollbar. A row that accepts a left click becomes focused and the list enters dragging
		 * mode so drag events keep reaching it.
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
			SavedPackEntry_forge entry = this.getEntryAtPosition(mouseX, mouseY);
			if (entry != null && entry.mouseClicked(event, doubleClick)) {
				setFocused(entry);
				if (isLeftClick(event)) {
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
			SavedPackEntry_forge entry = this.getEntryAtPosition(mouseX, mouseY);
			if (entry != null && entry.mouseReleased(event)) {
				return true;
			}
			return super.mouseReleased(event);
		}
	}

	/**
	 * Right column list. It matches the left list and adds the drop-gap calculation and the
	 * insertion line for drags.
	 */
	private class ActivePackList_forge extends ObjectSelectionList<ActivePackEntry_forge> {
		public ActivePackList_forge(Minecraft minecraft, int width, int height, int y, int itemHeight) {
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

		public void addPackEntry(ActivePackEntry_forge entry) {
			this.addEntry(entry);
		}

		public int scrollbarX() {
			return this.scrollBarX();
		}

		public int packIconsLeft() {
			return this.getRowLeft() + 4;
		}

		/**
		 * Right edge of the pin buttons inside rows. init aligns the Back button to it.
		 */
		public int packPinRight() {
			return this.getRowLeft() + this.getRowWidth() - 8;
		}

		public int getRowWidth() {
			return this.width - 10;
		}

		@Override
		protected int scrollBarX() {
			return getX() + this.width - 2;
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
			ActivePackEntry_forge entry = this.getEntryAtPosition(mouseX, mouseY);
			if (entry != null && entry.mouseClicked(event, doubleClick)) {
				setFocused(entry);
				if (isLeftClick(event)) {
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
			ActivePackEntry_forge entry = this.getEntryAtPosition(mouseX, mouseY);
			if (entry != null && entry.mouseReleased(event)) {
				return true;
			}
			return super.mouseReleased(event);
		}

		/**
		 * Returns the gap in sortedActivePacks where a drop at the pointer would land, or -1
		 * outside the list. Empty space inside the list means the end, and a row whose pack is not
		 * in the order gives 0.
		 */
		int dropInsertIndex(double mouseX, double mouseY, ResourcePackEntry dragged) {
			List<ResourcePackEntry> order = sortedActivePacks();
			if (!isMouseOver(mouseX, mouseY)) {
				return -1;
			}
			ActivePackEntry_forge at = getEntryAtPosition(mouseX, mouseY);
			if (at == null) {
				if (mouseY < getY()) {
					return 0;
				}
				if (mouseY > getBottom()) {
					return order.size();
				}
				return order.size();
			}
			int idx = order.indexOf(at.pack);
			if (idx < 0) {
				return 0;
			}
			// Uses the row's position from its last draw. Example: lastY 100 and row height 44
			// give a midpoint of 122, so pointer y 130 over row 2 returns gap 3.
			int midY = at.lastY + this.defaultEntryHeight / 2;
			if (mouseY >= midY) {
				idx++;
			}
			return Mth.clamp(idx, 0, order.size());
		}

		/**
		 * Draws a 2 px line in the title colour at the pending drop gap: the top edge of that row,
		 * or the bottom of the last row for the end gap.
		 */
		@Override
		protected void extractDecorations(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
			ResourcePackManagerScreen_forge screen = ResourcePackManagerScreen_forge.this;
			if (screen.packDragSource != null && screen.activeListDropInsertIndex >= 0) {
				int ins = screen.activeListDropInsertIndex;
				int n = getItemCount();
				int yLine;
				if (n <= 0) {
					yLine = getY() + 4;
				} else if (ins >= n) {
					yLine = getRowBottom(n - 1);
				} else {
					yLine = getRowTop(ins);
				}
				// Clamped so the line stays inside the list even when the target row is scrolled
				// out of view.
				yLine = Mth.clamp(yLine, getY() + 2, getBottom() - 2);
				guiGraphics.fill(getRowLeft(), yLine - 1, getRowRight(), yLine + 1, COLOR_TITLE);
			}
		}
	}

	/**
	 * Row in the left column. Its pin button toggles the pin, and a press anywhere else on the row
	 * starts a drag toward the active list.
	 */
	private class SavedPackEntry_forge extends ObjectSelectionList.Entry<SavedPackEntry_forge> {
		private final ResourcePackEntry pack;
		private final ImageButton pinButton;
		/**
		 * Content rectangle from the last draw. Clicks arrive between frames, so hit tests use
		 * these values instead of the list geometry.
		 */
		private int lastX;
		private int lastY;
		private int lastWidth;

		public SavedPackEntry_forge(ResourcePackEntry pack) {
			this.pack = pack;
			this.pinButton = new ImageButton(0, 0, 20, 20,
					new WidgetSprites(PIN_CHECKBOX, PIN_CHECKBOX), button -> togglePin(pack)
			) {
				@Override
				public void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
					boolean hovered = isHoveredOrFocused();
					Identifier texture;
					if (pack.pinned) {
						texture = hovered ? PIN_CHECKBOX_SELECTED_HOVER : PIN_CHECKBOX_SELECTED;
					} else {
						texture = hovered ? PIN_CHECKBOX_HOVER : PIN_CHECKBOX;
					}
					guiGraphics.blit(RenderPipelines.GUI_TEXTURED, texture, getX(), getY(), 0, 0, width, height, width, height);
				}
			};
		}

		/**
		 * Exposes the pin button as the row's only child so focus and narration can reach it.
		 */
		@Override
		public List<? extends GuiEventListener> children() {
			return List.of(pinButton);
		}

		@Override
		public void extractContent(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
			int x = getContentX();
			int y = getContentY();
			int width = getContentWidth();
			int height = getContentHeight();
			lastX = x;
			lastY = y;
			lastWidth = width;

			int iconSize = 32;
			int textX = x + iconSize + 8;
			guiGraphics.fill(x, y, x + width, y + height, 0x22000000);

			Identifier icon = iconCache.getIcon(pack);
			if (icon == null) {
				icon = DEFAULT_PACK_ICON;
			}
			guiGraphics.blit(RenderPipelines.GUI_TEXTURED, icon, x + 4, y + 4, 0, 0, iconSize, iconSize, iconSize,
					iconSize);

			// Layout: a 32 px icon at +4, text 8 px after it, and the pin button 28 px from the
			// right at y + 12. Example: width 172 places the button at x + 144 and gives the name
			// up to 98 px, never below 20.
			int buttonX = x + width - 20 - 8;
			int textMaxWidth = Math.max(20, buttonX - textX - 6);
			String name = font.plainSubstrByWidth(pack.name, textMaxWidth);
			guiGraphics.text(font, name, textX, y + 4, COLOR_PACK_NAME);

			// A missing compatibility text draws nothing. Only the exact value "Not compatible"
			// uses the warning colour.
			String compat = pack.minecraftVersionCompatibility == null ? "" : pack.minecraftVersionCompatibility;
			if (!compat.isBlank()) {
				int color = "Not compatible".equals(compat) ? COLOR_INCOMPAT : COLOR_COMPAT_OK;
				guiGraphics.text(font, compat, textX, y + 16, color);
			}

			int buttonY = y + 12;
			pinButton.setPosition(buttonX, buttonY);
			pinButton.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
		}

		/**
		 * Only left clicks count. The pin button is moved to its last drawn spot before testing,
		 * because a new row has not placed it until its first draw.
		 */
		public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
			double mouseX = event.x();
			double mouseY = event.y();
			if (!isLeftClick(event)) {
				return false;
			}
			updateButtonPositions();
			if (pinButton.mouseClicked(event, doubleClick)) {
				return true;
			}
			// A click on the pin area that the button did not accept returns false instead of
			// starting a drag.
			if (isOverSavedPinButton(mouseX, mouseY)) {
				return false;
			}
			ResourcePackManagerScreen_forge screen = ResourcePackManagerScreen_forge.this;
			// Starting a drag here only records the source. Movement and drop handling happen in
			// the screen's drag and release handlers.
			screen.packDragSource = pack;
			screen.packDragFromSaved = true;
			screen.packDragMoved = false;
			screen.activeListDropInsertIndex = -1;
			return true;
		}

		public boolean mouseReleased(MouseButtonEvent event) {
			updateButtonPositions();
			return pinButton.mouseReleased(event);
		}

		/**
		 * Inclusive 21 px square matching where updateButtonPositions places the pin button.
		 */
		private boolean isOverSavedPinButton(double mouseX, double mouseY) {
			int buttonX = lastX + lastWidth - 20 - 8;
			int buttonY = lastY + 12;
			return mouseX >= buttonX && mouseX <= buttonX + 20 && mouseY >= buttonY && mouseY <= buttonY + 20;
		}

		private void updateButtonPositions() {
			int buttonX = lastX + lastWidth - 20 - 8;
			int buttonY = lastY + 12;
			pinButton.setPosition(buttonX, buttonY);
		}

		@Override
		public Component getNarration() {
			return Component.literal(pack.name);
		}
	}

	/**
	 * Row in the right column. It has the same layout and pin handling as the left row, but a
	 * press also seeds the drop gap so the insertion line is ready before the first drag event.
	 */
	private class ActivePackEntry_forge extends ObjectSelectionList.Entry<ActivePackEntry_forge> {
		private final ResourcePackEntry pack;
		private final ImageButton pinButton;
		private int lastX;
		private int lastY;
		private int lastWidth;

		public ActivePackEntry_forge(ResourcePackEntry pack) {
			this.pack = pack;
			this.pinButton = new ImageButton(0, 0, 20, 20,
					new WidgetSprites(PIN_CHECKBOX, PIN_CHECKBOX), button -> togglePin(pack)
			) {
				@Override
				public void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
					boolean hovered = isHoveredOrFocused();
					Identifier texture;
					if (pack.pinned) {
						texture = hovered ? PIN_CHECKBOX_SELECTED_HOVER : PIN_CHECKBOX_SELECTED;
					} else {
						texture = hovered ? PIN_CHECKBOX_HOVER : PIN_CHECKBOX;
					}
					guiGraphics.blit(RenderPipelines.GUI_TEXTURED, texture, getX(), getY(), 0, 0, width, height, width, height);
				}
			};
		}

		@Override
		public List<? extends GuiEventListener> children() {
			return List.of(pinButton);
		}

		@Override
		public void extractContent(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
			int x = getContentX();
			int y = getContentY();
			int width = getContentWidth();
			int height = getContentHeight();
			lastX = x;
			lastY = y;
			lastWidth = width;
			// Row background
			guiGraphics.fill(x, y, x + width, y + height, 0x22000000);

			int iconSize = 32;
			int iconX = x + 4;
			int iconY = y + 4;
			Identifier icon = iconCache.getIcon(pack);
			if (icon == null) {
				icon = DEFAULT_PACK_ICON;
			}
			guiGraphics.blit(RenderPipelines.GUI_TEXTURED, icon, iconX, iconY, 0, 0, iconSize, iconSize, iconSize,
					iconSize);

			int buttonX = x + width - 20 - 8;
			int textX = iconX + iconSize + 8;
			int textMaxWidth = Math.max(20, buttonX - textX - 6);
			String name = font.plainSubstrByWidth(pack.name, textMaxWidth);
			guiGraphics.text(font, name, textX, y + 4, COLOR_PACK_NAME);

			String compat = pack.minecraftVersionCompatibility == null ? "" : pack.minecraftVersionCompatibility;
			if (!compat.isBlank()) {
				int color = "Not compatible".equals(compat) ? COLOR_INCOMPAT : COLOR_COMPAT_OK;
				guiGraphics.text(font, compat, textX, y + 16, color);
			}

			int buttonY = y + 12;
			pinButton.setPosition(buttonX, buttonY);
			pinButton.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
		}

		public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
			double mouseX = event.x();
			double mouseY = event.y();
			if (!isLeftClick(event)) {
				return false;
			}
			updateButtonPositions();
			if (pinButton.mouseClicked(event, doubleClick)) {
				return true;
			}
			if (isOverPinButton(mouseX, mouseY)) {
				return false;
			}
			ResourcePackManagerScreen_forge screen = ResourcePackManagerScreen_forge.this;
			screen.packDragSource = pack;
			screen.packDragFromSaved = false;
			screen.packDragMoved = false;
			// The initial gap is computed at the press point. For a press on the row's own upper
			// half it is the row's own gap, which the reorder treats as no change.
			screen.activeListDropInsertIndex = screen.activeList.dropInsertIndex(mouseX, mouseY, pack);
			return true;
		}

		public boolean mouseReleased(MouseButtonEvent event) {
			updateButtonPositions();
			return pinButton.mouseReleased(event);
		}

		private boolean isOverPinButton(double mouseX, double mouseY) {
			int buttonX = lastX + lastWidth - 20 - 8;
			int buttonY = lastY + 12;
			return mouseX >= buttonX && mouseX <= buttonX + 20 && mouseY >= buttonY && mouseY <= buttonY + 20;
		}

		private void updateButtonPositions() {
			int buttonX = lastX + lastWidth - 20 - 8;
			int buttonY = lastY + 12;
			pinButton.setPosition(buttonX, buttonY);
		}

		@Override
		public Component getNarration() {
			return Component.literal(pack.name);
		}
	}

	private void openFolder(ResourcePackEntry entry) {
		if (entry == null || entry.storedPath == null) {
			return;
		}
		try {
			Path folder = Minecraft.getInstance().gameDirectory.toPath().resolve("resourcepacks");
			PlatformOpen.openPath(folder);
		} catch (Exception ex) {
			statusMessage = "Failed to open folder.";
		}
	}

	/**
	 * Opens the game's resourcepacks folder with the platform handler. Any failure only sets the
	 * status text.
	 */
	private void openDefaultFolder() {
		try {
			Path folder = Minecraft.getInstance().gameDirectory.toPath().resolve("resourcepacks");
			PlatformOpen.openPath(folder);
		} catch (Exception ex) {
			statusMessage = "Failed to open default resourcepacks folder.";
		}
	}

	/**
	 * Leaving without Apply discards the working copy by replacing it with the saved state.
	 */
	private void cancelChanges() {
		workingIndex = cloneIndex(savedIndex);
		minecraft.gui.setScreen(parent);
	}

	/**
	 * Imports the game's current pack selection into the index. It reads from the pack repository,
	 * falls back to the options list only if that gives nothing, and leaves the index untouched
	 * when both are empty.
	 */
	private void applyLegacySelections(ResourcePackIndex index) {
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
		// With a non-empty selection, every pack starts inactive so only matched ids end up
		// enabled.
		for (ResourcePackEntry pack : index.packs) {
			pack.enabled = false;
			pack.order = -1;
		}
		List<String> selectable = new ArrayList<>();
		for (String entry : selected) {
			// Blank ids and "vanilla" are skipped before the positions are counted.
			if (entry == null || entry.isBlank() || "vanilla".equals(entry)) {
				continue;
			}
			selectable.add(entry);
		}
		for (int i = 0; i < selectable.size(); i++) {
			String packId = selectable.get(i);
			// The first entry matching any form of the id wins: resolved repository id, stored
			// repository id, the file name after a "file/" prefix, or the bare file name.
			ResourcePackEntry match = index.packs.stream()
					.filter(pack -> packId.equals(pack.resolveRepositoryId())
					|| packId.equals(pack.repositoryId)
					|| (packId.startsWith("file/") && packId.substring("file/".length()).equals(pack.gameFileName))
					|| packId.equals(pack.gameFileName))
					.findFirst()
					.orElse(null);
			if (match != null) {
				match.enabled = true;
				// Reversed so the first selected id gets the highest order. Example: X, Y, Z give
				// orders 2, 1, 0. Unmatched ids leave gaps that normalizeActiveOrder closes later.
				match.order = selectable.size() - 1 - i;
			}
		}
		ResourcePackIndexIO.save(index);
	}

	/**
	 * Reads only the image dimensions of the background texture for cover scaling. A missing
	 * resource keeps the 256 defaults, and errors are logged as warnings.
	 */
	private void loadBackgroundTextureSize() {
		try {
			Optional<Resource> optional = Minecraft.getInstance().getResourceManager().getResource(BACKGROUND_TEXTURE);
			if (optional.isPresent()) {
				try (InputStream input = optional.get().open()) {
					NativeImage image = NativeImage.read(input);
					backgroundTexWidth = image.getWidth();
					backgroundTexHeight = image.getHeight();
					image.close();
				}
			}
		} catch (Exception ex) {
			LOGGER.warn("Failed to read background texture size.", ex);
		}
	}

	/**
	 * Pinning takes effect at once: it updates both the working and saved entries and writes
	 * favorites and the index, without waiting for Apply. Ignored while a background task is busy,
	 * because that task changes and saves savedIndex.
	 */
	private void togglePin(ResourcePackEntry entry) {
		if (isBusy) {
			return;
		}
		boolean pinned = !entry.pinned;
		entry.pinned = pinned;
		ResourcePackEntry saved = savedIndex.packs.stream()
				.filter(pack -> pack.id.equals(entry.id))
				.findFirst()
				.orElse(null);
		if (saved != null) {
			saved.pinned = pinned;
		}
		ResourcePackFavoritesIO.setFavorite(entry, pinned);
		ResourcePackIndexIO.save(savedIndex);
		refreshLists();
	}

	/**
	 * Copies pin, enabled and order from working to saved entries matched by id. Working entries
	 * missing from savedIndex are skipped, and saved-only entries are left as they are.
	 */
	private void syncSavedFromWorking() {
		for (ResourcePackEntry working : workingIndex.packs) {
			ResourcePackEntry saved = savedIndex.packs.stream()
					.filter(pack -> pack.id.equals(working.id))
					.findFirst()
					.orElse(null);
			if (saved == null) {
				continue;
			}
			saved.pinned = working.pinned;
			saved.enabled = working.enabled;
			saved.order = working.order;
		}
		ResourcePackFavoritesIO.updateFromIndex(workingIndex);
	}

	/**
	 * Returns 0 for names starting with an ASCII letter after trimming and 1 otherwise, including
	 * null or blank names and accented letters.
	 */
	private int sortGroup(String name) {
		if (name == null || name.isBlank()) {
			return 1;
		}
		char first = Character.toLowerCase(name.trim().charAt(0));
		return first >= 'a' && first <= 'z' ? 0 : 1;
	}

	/**
	 * Null sorts as the empty string. Locale.ROOT keeps lower-casing independent of the user's
	 * locale.
	 */
	private String normalizeName(String name) {
		return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Builds new entry objects field by field so that edits to one index do not change the other's
	 * entries. The field values themselves are shared references, and fields not listed keep
	 * ResourcePackEntry's defaults.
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
	 * Asks how to handle an import that matches an existing pack. Escape is disabled, so one of
	 * the three buttons must be chosen.
	 */
	private class DuplicatePackScreen_forge extends Screen {
		private final ResourcePackEntry duplicate;
		private final Supplier<ResourcePackImportService.ImportOutcome> keepBoth;
		private final Function<ResourcePackEntry, ResourcePackImportService.ImportOutcome> replace;

		protected DuplicatePackScreen_forge(ResourcePackEntry duplicate,
				Supplier<ResourcePackImportService.ImportOutcome> keepBoth,
				Function<ResourcePackEntry, ResourcePackImportService.ImportOutcome> replace) {
			super(Component.literal("Duplicate Pack"));
			this.duplicate = duplicate;
			this.keepBoth = keepBoth;
			this.replace = replace;
		}

		@Override
		protected void init() {
			int centerX = width / 2;
			int y = height / 2 + 20;
			// Replace and Keep Both return to the manager before running on the background queue,
			// then feed the new outcome to handleImportOutcome, which can open this screen again
			// if the import still finds a duplicate.
			addRenderableWidget(Button.builder(Component.literal("Replace"), button -> {
				minecraft.gui.setScreen(ResourcePackManagerScreen_forge.this);
				runAsync(() -> {
					ResourcePackImportService.ImportOutcome outcome = replace.apply(duplicate);
					minecraft.execute(() -> handleImportOutcome(outcome, keepBoth, replace));
				});
			}).bounds(centerX - 155, y, 100, 20).build());
			addRenderableWidget(Button.builder(Component.literal("Keep Both"), button -> {
				minecraft.gui.setScreen(ResourcePackManagerScreen_forge.this);
				runAsync(() -> {
					ResourcePackImportService.ImportOutcome outcome = keepBoth.get();
					minecraft.execute(() -> handleImportOutcome(outcome, keepBoth, replace));
				});
			}).bounds(centerX - 45, y, 100, 20).build());
			// Cancel changes nothing on disk and only reports in the manager's status line.
			addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> {
				minecraft.gui.setScreen(ResourcePackManagerScreen_forge.this);
				statusMessage = "Import canceled.";
			}).bounds(centerX + 65, y, 100, 20).build());
		}

		@Override
		public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
			extractBackground(guiGraphics, mouseX, mouseY, partialTick);
			guiGraphics.centeredText(font, "This pack already exists.", width / 2, height / 2 - 20, 0xFFFFFFFF);
			guiGraphics.centeredText(font, "Replace it, keep both, or cancel?", width / 2, height / 2 - 8, 0xFFAAAAAA);
			super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
		}

		@Override
		public boolean shouldCloseOnEsc() {
			return false;
		}
	}

	/**
	 * Filter state read by savedLeftColumnShows and activeRightColumnShows. The header controls in
	 * init switch between ALL, ACTIVE and PINNED.
	 */
	private enum FilterMode_forge {
		ALL("All"),
		ACTIVE("Active"),
		INACTIVE("Inactive"),
		PINNED("Pinned"),
		COMPATIBLE("Compatible"),
		NOT_COMPATIBLE("Not Compatible");

		final String label;

		FilterMode_forge(String label) {
			this.label = label;
		}
	}
}
