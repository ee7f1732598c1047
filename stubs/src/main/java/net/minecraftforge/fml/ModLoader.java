// Stand-in for the Forge loader: constructs the @Mod classes, registers the client-side
// @Mod.EventBusSubscriber classes on the game bus, posts common setup, and posts
// ScreenEvent.Init.Post after every screen init.
package net.minecraftforge.fml;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

public final class ModLoader {
    private ModLoader() {
    }

    public static void load(Minecraft client, Class<?>... modClasses) throws ReflectiveOperationException {
        FMLPaths.loadAbsolutePaths(client.gameDirectory.toPath());
        BusGroup modBus = new BusGroup();
        BusGroup gameBus = new BusGroup();
        for (Class<?> type : modClasses) {
            if (type.isAnnotationPresent(Mod.class)) {
                // A mod class must have a public constructor taking FMLJavaModLoadingContext, or
                // getConstructor throws; Forge also accepts a no-argument constructor.
                type.getConstructor(FMLJavaModLoadingContext.class).newInstance(new FMLJavaModLoadingContext(modBus));
            }
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                gameBus.register(type);
            }
        }
        FMLCommonSetupEvent.getBus(modBus).post(new FMLCommonSetupEvent());
        client.screenInitHooks.add(screen -> gameBus.bus(ScreenEvent.Init.Post.class).post(new ScreenEvent.Init.Post(screen)));
    }
}
