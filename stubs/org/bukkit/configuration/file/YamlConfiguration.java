// Stand-in for the Bukkit API, not the real one: only what the plugin calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.util.logging.Level;

import org.bukkit.Bukkit;

public class YamlConfiguration extends FileConfiguration {

	/** An unreadable file gives an empty configuration, and the error is logged. */
	public static YamlConfiguration loadConfiguration(File file) {
		YamlConfiguration config = new YamlConfiguration();
		try {
			config.load(file);
		} catch (Exception e) {
			Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e);
		}
		return config;
	}
}
