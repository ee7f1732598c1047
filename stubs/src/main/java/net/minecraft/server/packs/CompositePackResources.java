// Stand-in for the game (Minecraft 26.3 client): a pack made of layers; the first layer that
// holds a file provides it.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.List;

import net.minecraft.server.packs.resources.IoSupplier;

public class CompositePackResources implements PackResources {
    private final List<PackResources> layers;

    public CompositePackResources(List<PackResources> layers) {
        this.layers = layers;
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... path) {
        for (PackResources layer : layers) {
            IoSupplier<InputStream> resource = layer.getRootResource(path);
            if (resource != null) {
                return resource;
            }
        }
        return null;
    }

    public List<PackResources> toList() {
        return layers;
    }

    @Override
    public void close() {
        layers.forEach(PackResources::close);
    }
}
