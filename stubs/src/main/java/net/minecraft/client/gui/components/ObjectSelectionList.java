// Stand-in for the game (Minecraft 26.3 client): a scrolling list of rows of one height, laid out
// from its position, size and scroll amount; each row is drawn inside its content box.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    /** Rows start this far below the top of the list. */
    private static final int TOP_PADDING = 4;

    protected final int defaultEntryHeight;
    private final List<E> entries = new ArrayList<>();
    private double scrollAmount;

    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.literal(""));
        this.defaultEntryHeight = itemHeight;
    }

    protected void clearEntries() {
        entries.clear();
    }

    protected int addEntry(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    protected int getItemCount() {
        return entries.size();
    }

    public double scrollAmount() {
        return scrollAmount;
    }

    /** Clamped to the rows that exist, so a list shorter than its height does not scroll. */
    public void setScrollAmount(double scrollAmount) {
        int max = Math.max(0, entries.size() * defaultEntryHeight + TOP_PADDING - height);
        this.scrollAmount = Math.max(0, Math.min(scrollAmount, max));
    }

    public int getRowWidth() {
        return 220;
    }

    protected int getRowLeft() {
        return getX() + width / 2 - getRowWidth() / 2 + 2;
    }

    protected int getRowRight() {
        return getRowLeft() + getRowWidth();
    }

    protected int getRowTop(int index) {
        return getY() + TOP_PADDING - (int) scrollAmount + index * defaultEntryHeight;
    }

    protected int getRowBottom(int index) {
        return getRowTop(index) + defaultEntryHeight;
    }

    protected int scrollBarX() {
        return getRowRight() + 6;
    }

    protected E getEntryAtPosition(double x, double y) {
        int offset = (int) Math.floor(y - getY()) + (int) scrollAmount - TOP_PADDING;
        int index = Math.floorDiv(offset, defaultEntryHeight);
        boolean inRow = x >= getRowLeft() && x <= getRowRight() && offset >= 0;
        return inRow && index < entries.size() ? entries.get(index) : null;
    }

    /** The screen keeps focus and drag state for its widgets, so the list needs none of its own. */
    protected void setFocused(E entry) {
    }

    protected void setDragging(boolean dragging) {
    }

    /** The row under the pointer gets the click; a row that takes it becomes focused. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // No scroll bar handling: the game's list also starts a scroll bar drag when the click
        // lands on the bar.
        E entry = isMouseOver(event.x(), event.y()) ? getEntryAtPosition(event.x(), event.y()) : null;
        if (entry == null || !entry.mouseClicked(event, doubleClick)) {
            return false;
        }
        setFocused(entry);
        setDragging(true);
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        extractListBackground(guiGraphics);
        E hovered = isMouseOver(mouseX, mouseY) ? getEntryAtPosition(mouseX, mouseY) : null;
        for (int i = 0; i < entries.size(); i++) {
            // Rows partly outside the list are drawn whole; the game clips them to the list's
            // bounds with a scissor.
            if (getRowBottom(i) <= getY() || getRowTop(i) >= getBottom()) {
                continue;
            }
            Entry<E> row = entries.get(i);
            row.x = getRowLeft();
            row.y = getRowTop(i);
            row.width = getRowWidth();
            row.height = defaultEntryHeight;
            // No selection highlight is drawn, unlike the game's list, which outlines the selected
            // row.
            row.extractContent(guiGraphics, mouseX, mouseY, row == hovered, partialTick);
        }
        // No scroll bar is drawn, although the game's list draws one when the rows overflow its
        // height.
        extractListSeparators(guiGraphics);
        extractDecorations(guiGraphics, mouseX, mouseY);
    }

    protected void extractListBackground(GuiGraphicsExtractor guiGraphics) {
        guiGraphics.fill(getX(), getY(), getX() + width, getBottom(), 0x80000000);
    }

    protected void extractListSeparators(GuiGraphicsExtractor guiGraphics) {
        guiGraphics.fill(getX(), getY() - 1, getX() + width, getY(), 0xFFFFFFFF);
        guiGraphics.fill(getX(), getBottom(), getX() + width, getBottom() + 1, 0xFFFFFFFF);
    }

    protected void extractDecorations(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
    }

    /** A row; its content box lies 2 pixels inside the row's bounds. */
    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        private static final int CONTENT_PADDING = 2;
        private int x;
        private int y;
        private int width;
        private int height;

        public abstract void extractContent(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, boolean hovered, float partialTick);

        public List<? extends GuiEventListener> children() {
            return List.of();
        }

        public abstract Component getNarration();

        protected int getContentX() {
            return x + CONTENT_PADDING;
        }

        protected int getContentY() {
            return y + CONTENT_PADDING;
        }

        protected int getContentWidth() {
            return width - CONTENT_PADDING * 2;
        }

        protected int getContentHeight() {
            return height - CONTENT_PADDING * 2;
        }
    }
}
