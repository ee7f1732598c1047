package net.teltelio.resourcepackmenu;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Opens files and folders in the desktop's own file manager.
 */
public final class PlatformOpen {

    private PlatformOpen() {
    }

    /**
     * Starts the system's opener on the path and does not wait for it. Throws when the opener
     * cannot be started.
     */
    public static void openPath(Path path) throws IOException {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String opener = os.contains("win") ? "explorer" : os.contains("mac") ? "open" : "xdg-open";
        new ProcessBuilder(opener, path.toAbsolutePath().toString()).start();
    }
}
