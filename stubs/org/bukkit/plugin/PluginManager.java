// Stand-in for the Bukkit API, not the real one: only what the plugin calls.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

	/** Each handler: its plugin, listener and method. */
	private final List<Object[]> handlers = new ArrayList<>();
	private final Set<JavaPlugin> disabled = new HashSet<>();

	/**
	 * Registers even for a disabled plugin; Bukkit throws IllegalPluginAccessException then.
	 */
	public void registerEvents(Listener listener, JavaPlugin plugin) {
		for (Method method : listener.getClass().getMethods())
			if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1)
				handlers.add(new Object[] { plugin, listener, method });
		handlers.sort(Comparator.comparing(h -> ((Method) h[2]).getAnnotation(EventHandler.class).priority()));
	}

	/** Calls onDisable once; the plugin then gets no more events or commands. */
	public void disablePlugin(JavaPlugin plugin) {
		if (disabled.add(plugin))
			plugin.onDisable();
	}

	public boolean isPluginEnabled(JavaPlugin plugin) {
		return !disabled.contains(plugin);
	}

	/** Hands the event to each enabled handler whose parameter takes it, MONITOR last. */
	public void callEvent(Object event) throws ReflectiveOperationException {
		for (Object[] h : handlers) {
			Method method = (Method) h[2];
			if (isPluginEnabled((JavaPlugin) h[0]) && method.getParameterTypes()[0].isInstance(event))
				method.invoke(h[1], event);
		}
	}
}
