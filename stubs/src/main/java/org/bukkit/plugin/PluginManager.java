package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the Minecraft server's API (not the real one): holds the plugins' event handlers
 * and calls them one event at a time, as the server's main thread would.
 */
public class PluginManager {
	private record Handler(Listener listener, Method method, EventHandler annotation) {
	}

	private final List<Handler> handlers = new CopyOnWriteArrayList<Handler>();

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			EventHandler annotation = method.getAnnotation(EventHandler.class);
			if (annotation != null) {
				handlers.add(new Handler(listener, method, annotation));
			}
		}
	}

	public synchronized void callEvent(PlayerEvent event) {
		for (EventPriority priority : EventPriority.values()) {
			for (Handler handler : handlers) {
				if (handler.annotation().priority() == priority && handler.method().getParameterTypes()[0] == event.getClass()
						&& !(handler.annotation().ignoreCancelled() && event.isCancelled())) {
					try {
						handler.method().invoke(handler.listener(), event);
					} catch (ReflectiveOperationException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}
}
