// Stand-in for Forge's event bus: one bus per event type, and the registration of classes whose
// static methods carry @SubscribeEvent.
package net.minecraftforge.eventbus.api.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.eventbus.api.listener.SubscribeEvent;

public final class BusGroup {
    private final Map<Class<?>, EventBus<?>> buses = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <E> EventBus<E> bus(Class<E> eventType) {
        return (EventBus<E>) buses.computeIfAbsent(eventType, type -> new EventBus<>());
    }

    /**
     * Unlike Forge's register, this takes no MethodHandles.Lookup, and getMethods finds only
     * public methods, so non-public static listeners are never registered here.
     */
    public void register(Class<?> subscriber) {
        for (Method method : subscriber.getMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 1) {
                bus(method.getParameterTypes()[0]).addListener(event -> invoke(method, event));
            }
        }
    }

    private static void invoke(Method method, Object event) {
        try {
            method.invoke(null, event);
        } catch (InvocationTargetException ex) {
            throw new IllegalStateException(ex.getCause());
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
