// Stand-in for the Bukkit API, not the real one: only what the plugin calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {

	void cancelTasks(JavaPlugin plugin);
}
