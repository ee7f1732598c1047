// Stand-in for the game (Minecraft 26.3 client): the draw context. Nothing is rasterised; every
// text, image, fill and tooltip is recorded with its position after the pose transform.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<Drawn> drawn = new ArrayList<>();

    /** One recorded draw: kind is "text", "image", "fill" or "tooltip". */
    public record Drawn(String kind, String text, Identifier texture, int x, int y, int width, int height, int color) {
    }

    public List<Drawn> drawn() {
        return drawn;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        // The pipeline, u, v and texture size are ignored; the game samples the drawn region from
        // u and v within the texture.
        record("image", null, texture, x, y, width, height, 0);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        record("fill", null, null, x1, y1, x2 - x1, y2 - y1, color);
    }

    public void text(Font font, String text, int x, int y, int color) {
        record("text", text, null, x, y, font.width(text), font.lineHeight, color);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    public void setTooltipForNextFrame(Font font, List<Component> lines, Optional<?> image, int x, int y) {
        String text = lines.stream().map(Component::getString).collect(Collectors.joining("\n"));
        // Recorded at once at the given point, while the game draws the tooltip after the rest of
        // the frame.
        record("tooltip", text, null, x, y, 0, 0, 0);
    }

    private void record(String kind, String text, Identifier texture, int x, int y, int width, int height, int color) {
        Vector2f from = pose.transformPosition(new Vector2f(x, y));
        Vector2f to = pose.transformPosition(new Vector2f(x + width, y + height));
        drawn.add(new Drawn(kind, text, texture, Math.round(from.x), Math.round(from.y),
                Math.round(to.x - from.x), Math.round(to.y - from.y), color));
    }
}
