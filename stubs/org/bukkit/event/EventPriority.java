// Stand-in for the Bukkit API, not the real one: only what the plugin calls.
package org.bukkit.event;

/** Handlers run in this order. */
public enum EventPriority {
	/**
	 * Bukkit also has LOWEST, LOW and HIGH, absent here.
	 */
	NORMAL, HIGHEST, MONITOR
}
