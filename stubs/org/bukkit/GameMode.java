// Stand-in for the Bukkit API, not the real one: only what the plugin calls.
package org.bukkit;

public enum GameMode {
	SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
