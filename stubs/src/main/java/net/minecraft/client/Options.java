// Stand-in for the game (Minecraft 26.3 client): the pack options, kept in <game>/options.txt as
// "key:JSON list" lines.
package net.minecraft.client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class Options {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new Gson();
    private static final String RESOURCE_PACKS = "resourcePacks:";
    private static final String INCOMPATIBLE_RESOURCE_PACKS = "incompatibleResourcePacks:";

    public List<String> resourcePacks = new ArrayList<>();
    public List<String> incompatibleResourcePacks = new ArrayList<>();
    private final Path optionsFile;

    public Options(File gameDirectory) {
        this.optionsFile = gameDirectory.toPath().resolve("options.txt");
        if (!Files.exists(optionsFile)) {
            return;
        }
        try {
            for (String line : Files.readAllLines(optionsFile)) {
                // Every other key in the file is ignored.
                if (line.startsWith(RESOURCE_PACKS)) {
                    resourcePacks = readList(line.substring(RESOURCE_PACKS.length()));
                } else if (line.startsWith(INCOMPATIBLE_RESOURCE_PACKS)) {
                    incompatibleResourcePacks = readList(line.substring(INCOMPATIBLE_RESOURCE_PACKS.length()));
                }
            }
        } catch (IOException | RuntimeException ex) {
            LOGGER.error("Failed to load options", ex);
        }
    }

    private static List<String> readList(String json) {
        return GSON.fromJson(json, new TypeToken<ArrayList<String>>() { }.getType());
    }

    public void save() {
        try {
            Files.createDirectories(optionsFile.getParent());
            // Rewrites the file with only these two lines, so any other keys in options.txt are
            // lost; the game writes back every option.
            Files.write(optionsFile, List.of(
                    RESOURCE_PACKS + GSON.toJson(resourcePacks),
                    INCOMPATIBLE_RESOURCE_PACKS + GSON.toJson(incompatibleResourcePacks)));
        } catch (IOException ex) {
            LOGGER.error("Failed to save options", ex);
        }
    }
}
