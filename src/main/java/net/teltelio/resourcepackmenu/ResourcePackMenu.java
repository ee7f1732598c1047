package net.teltelio.resourcepackmenu;

/**
 * Holds constants shared between the loader entry points.
 */
public final class ResourcePackMenu {
    /** Mod ID, also used as the namespace for the mod's textures. */
    public static final String MODID = "resource_pack_menu";

    /**
     * Private constructor: this class only holds constants and is never instantiated.
     */
    private ResourcePackMenu() {
    }
}
