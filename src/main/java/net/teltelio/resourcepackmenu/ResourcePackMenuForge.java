/*
 * Forge entry point for the mod. Its constructor stores the loader's config directory in
 * ModPlatform, so that later getConfigDir calls do not throw. It then registers a common-setup
 * listener on the mod bus group that only logs an initialization message.
 */
package net.teltelio.resourcepackmenu;

import com.mojang.logging.LogUtils;

import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

@Mod(ResourcePackMenu.MODID)
public final class ResourcePackMenuForge {

    private static final Logger LOGGER = LogUtils.getLogger();

    public ResourcePackMenuForge(FMLJavaModLoadingContext context) {
        ModPlatform.init(FMLPaths.CONFIGDIR.get());

        BusGroup modBusGroup = context.getModBusGroup();
        // The listener is attached through the setup event's bus for this mod's bus group, so it
        // only sees this mod's setup event.
        FMLCommonSetupEvent.getBus(modBusGroup).addListener(this::commonSetup);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("Resource Pack Menu (Forge 26.3) initialized");
    }
}
