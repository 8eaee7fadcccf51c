package meteordevelopment.orbit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Replacement for the Orbit event bus. A posted event reaches every subscribed object's
 * {@link EventHandler} methods whose parameter type fits it. Annotated methods declared in a
 * superclass count too, and are called virtually, so an override without the annotation runs.
 */
public class EventBus {
    private final List<Object> subscribers = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Method>> handlers = new ConcurrentHashMap<>();

    public void subscribe(Object object) {
        if (!subscribers.contains(object)) subscribers.add(object);
    }

    public void unsubscribe(Object object) {
        subscribers.remove(object);
    }

    public <T> T post(T event) {
        for (Object subscriber : subscribers) {
            // Handlers run in subscription order, then in reflection order, with no priority,
            // unlike Orbit, which sorts listeners by priority.
            for (Method method : handlers.computeIfAbsent(subscriber.getClass(), EventBus::findHandlers)) {
                // A handler is called whenever its parameter type accepts the event, supertypes
                // included, whereas Orbit looks listeners up by the event's exact class.
                if (!method.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    method.invoke(subscriber, event);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException runtime) throw runtime;
                    throw new IllegalStateException(e.getCause());
                }
            }
        }
        return event;
    }

    private static List<Method> findHandlers(Class<?> type) {
        List<Method> found = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                String key = method.getName() + java.util.Arrays.toString(method.getParameterTypes());
                if (!method.isAnnotationPresent(EventHandler.class) || method.getParameterCount() != 1 || seen.contains(key)) continue;
                seen.add(key);
                method.setAccessible(true);
                found.add(method);
            }
        }
        return found;
    }
}
