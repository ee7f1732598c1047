/*
 * Holds the config directory given by the active loader's entry point; init must run before
 * getConfigDir, which otherwise throws IllegalStateException.
 */
package net.teltelio.resourcepackmenu;

import java.nio.file.Path;

public final class ModPlatform {

    private static Path configDir;

    private ModPlatform() {
    }

    public static void init(Path dir) {
        configDir = dir;
    }

    public static Path getConfigDir() {
        if (configDir == null) {
            throw new IllegalStateException("ModPlatform was not initialized by the active loader.");
        }
        return configDir;
    }
}
