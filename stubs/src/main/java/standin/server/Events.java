// Stand-in Minecraft server: the plug-in manager, calling @EventHandler methods by priority and disabling plug-ins.
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

final class Events implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler how) {}

    private final StandInServer server;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    Events(StandInServer server) { this.server = server; }

    static String id(Plugin plugin) {
        return plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException here, which is not an IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler how = method.getAnnotation(EventHandler.class);
            if (how == null) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                server.logger.severe(id(plugin) + " attempted to register an invalid EventHandler method " + method);
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, how));
        }
    }

    @Override
    public void callEvent(Event event) {
        for (EventPriority priority : EventPriority.values()) for (Handler handler : handlers) {
            // There is no check that the handler's plug-in is still enabled, so events fired from
            // onDisable still reach it here; Bukkit skips handlers of disabled plug-ins.
            if (handler.how.priority() != priority || !handler.method.getParameterTypes()[0].isInstance(event)) continue;
            if (handler.how.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                server.logger.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + id(handler.plugin),
                    e instanceof InvocationTargetException target ? target.getCause() : e);
            }
        }
    }

    // onDisable runs while the listeners are still registered; afterwards the plug-in's tasks and listeners are gone.
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || !java.isEnabled()) return;
        server.logger.info("Disabling " + id(plugin));
        try {
            java.setEnabled(false);
        } catch (Throwable e) {
            server.logger.log(Level.SEVERE, "Error occurred while disabling " + id(plugin), e);
        }
        server.scheduler.cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin == plugin);
    }
}
