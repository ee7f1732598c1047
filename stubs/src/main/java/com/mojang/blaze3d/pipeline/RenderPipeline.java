// Stand-in for the game (Minecraft 26.3 client): names how something is drawn; nothing is rasterised.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
