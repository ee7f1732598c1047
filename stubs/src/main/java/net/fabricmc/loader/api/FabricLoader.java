// Stand-in for the Fabric loader: starts the client entry points that fabric.mod.json names and
// fires AFTER_INIT after every screen init.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;

public final class FabricLoader {
    private static FabricLoader instance;
    private final Path configDir;

    private FabricLoader(Path configDir) {
        this.configDir = configDir;
    }

    public static FabricLoader getInstance() {
        // Null until launchClient runs, whereas Fabric's loader always has an instance.
        return instance;
    }

    public Path getConfigDir() {
        return configDir;
    }

    /** Loads every fabric.mod.json on the class path and runs its client entry points. */
    public static void launchClient(Minecraft client) throws IOException, ReflectiveOperationException {
        instance = new FabricLoader(client.gameDirectory.toPath().resolve("config"));
        ScreenEvents.AFTER_INIT.clear();
        client.screenInitHooks.add(screen ->
                ScreenEvents.AFTER_INIT.invoker().afterInit(client, screen, screen.width, screen.height));
        ClassLoader loader = FabricLoader.class.getClassLoader();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            JsonObject mod;
            try (InputStream stream = url.openStream(); Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(reader).getAsJsonObject();
            }
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("client")) {
                continue;
            }
            for (JsonElement entrypoint : entrypoints.getAsJsonArray("client")) {
                // Accepts only plain class-name strings; Fabric also allows entry objects with an
                // adapter and a value, and field or method references, which fail here.
                Class<?> type = Class.forName(entrypoint.getAsString(), true, loader);
                ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }
    }
}
