// Stand-in for the game (Minecraft 26.3 client): a pack the repository offers, built in or found
// in the resourcepacks folder.
package net.minecraft.server.packs.repository;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.SharedConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.CompositePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;

import org.slf4j.Logger;

public class Pack {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final String id;
    private final Component title;
    private final Component description;
    private final PackCompatibility compatibility;
    private final boolean required;
    private final Supplier<PackResources> resources;

    private Pack(String id, Component title, Component description, PackCompatibility compatibility, boolean required, Supplier<PackResources> resources) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.compatibility = compatibility;
        this.required = required;
        this.resources = resources;
    }

    /** A pack that ships with the game; its only file is a pack.mcmeta of the current format. */
    public static Pack builtIn(String id, String title, String description) {
        return builtIn(id, title, description, false);
    }

    static Pack vanilla() {
        return builtIn("vanilla", "Default", "The default look and feel of Minecraft", true);
    }

    private static Pack builtIn(String id, String title, String description, boolean required) {
        JsonObject pack = new JsonObject();
        pack.addProperty("description", description);
        pack.addProperty("pack_format", SharedConstants.getCurrentVersion().packVersion(PackType.CLIENT_RESOURCES));
        JsonObject root = new JsonObject();
        root.add("pack", pack);
        byte[] meta = root.toString().getBytes(StandardCharsets.UTF_8);
        return new Pack(id, Component.literal(title), Component.literal(description), PackCompatibility.COMPATIBLE, required,
                () -> path -> List.of(path).equals(List.of("pack.mcmeta")) ? () -> new ByteArrayInputStream(meta) : null);
    }

    /**
     * A folder or zip with a pack.mcmeta, as "file/<name>", or null without one. Its description
     * and format range come from pack.mcmeta; one that cannot be read still lists the pack, and
     * the reload reports it.
     */
    static Pack fromPath(Path path) {
        String name = path.getFileName().toString();
        Supplier<PackResources> resources = () -> PathPackResources.open(path);
        try (PackResources pack = resources.get()) {
            if (pack.getRootResource("pack.mcmeta") == null) {
                return null;
            }
            JsonObject info;
            try {
                info = pack.getMetadataSection();
            } catch (IOException ex) {
                // A pack.mcmeta that cannot be read gives an empty object, so the pack is still
                // listed, as compatible and with an empty description. The game's repository
                // leaves such a pack out instead.
                info = new JsonObject();
            }
            Component description = info.has("description")
                    ? Component.Serializer.fromJson(info.get("description"))
                    : Component.literal("");
            int current = SharedConstants.getCurrentVersion().packVersion(PackType.CLIENT_RESOURCES);
            int format = formatOr(info, "pack_format", current);
            int min = formatOr(info, "min_format", format);
            int max = formatOr(info, "max_format", format);
            PackCompatibility compatibility = max < current ? PackCompatibility.TOO_OLD
                    : min > current ? PackCompatibility.TOO_NEW
                    : PackCompatibility.COMPATIBLE;
            return new Pack("file/" + name, Component.literal(name), description, compatibility, false, resources);
        } catch (RuntimeException ex) {
            LOGGER.warn("Skipping unreadable pack {}", path, ex);
            return null;
        }
    }

    private static int formatOr(JsonObject info, String key, int fallback) {
        return info.has(key) ? info.get(key).getAsInt() : fallback;
    }

    public String getId() {
        return id;
    }

    public Component getTitle() {
        return title;
    }

    public Component getDescription() {
        return description;
    }

    public PackCompatibility getCompatibility() {
        return compatibility;
    }

    public boolean isRequired() {
        return required;
    }

    /** Only the required vanilla pack keeps a fixed place, at the bottom. */
    public boolean isFixedPosition() {
        return required;
    }

    public CompositePackResources open() {
        return new CompositePackResources(List.of(resources.get()));
    }
}
