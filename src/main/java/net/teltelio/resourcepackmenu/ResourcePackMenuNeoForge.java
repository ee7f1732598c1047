/*
 * NeoForge entry point for the mod, doing the same two steps as the Forge one. The constructor
 * stores the config directory in ModPlatform so getConfigDir does not throw, then adds a
 * common-setup listener to the mod event bus that logs once setup fires.
 */
package net.teltelio.resourcepackmenu;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

@Mod(ResourcePackMenu.MODID)
public class ResourcePackMenuNeoForge {

    private static final Logger LOGGER = LogUtils.getLogger();

    public ResourcePackMenuNeoForge(IEventBus modEventBus, ModContainer modContainer) {
        ModPlatform.init(FMLPaths.CONFIGDIR.get());

        modEventBus.addListener(this::commonSetup);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("Resource Pack Menu (NeoForge 26.3) initialized");
    }
}
