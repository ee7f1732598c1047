// Stand-in for the game (Minecraft 26.3 client): a font whose glyphs are all 6 pixels wide.
package net.minecraft.client.gui;

public class Font {
    private static final int GLYPH_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * GLYPH_WIDTH;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth / GLYPH_WIDTH)));
    }
}
