// Stand-in for the NeoForge loader: constructs the @Mod classes with a mod bus of the real event
// bus, registers the client-side @EventBusSubscriber classes on the game bus, posts common setup,
// and posts ScreenEvent.Init.Post on the game bus after every screen init.
package net.neoforged.fml;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ScreenEvent;

public final class ModLoader {
    private ModLoader() {
    }

    public static void load(Minecraft client, Class<?>... modClasses) throws ReflectiveOperationException {
        FMLPaths.loadAbsolutePaths(client.gameDirectory.toPath());
        IEventBus modBus = BusBuilder.builder().build();
        IEventBus gameBus = BusBuilder.builder().build();
        for (Class<?> type : modClasses) {
            if (type.isAnnotationPresent(Mod.class)) {
                type.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, new ModContainer());
            }
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                gameBus.register(type);
            }
        }
        modBus.post(new FMLCommonSetupEvent());
        client.screenInitHooks.add(screen -> gameBus.post(new ScreenEvent.Init.Post(screen)));
    }
}
