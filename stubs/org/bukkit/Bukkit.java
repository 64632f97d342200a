// Stand-in for the Bukkit API, not the real one: only what the plugin calls.
package org.bukkit;

import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {

	static Server server;

	public static String getVersion() {
		// Bare version; Bukkit's text also names the build.
		return server.version;
	}

	public static CommandSender getConsoleSender() {
		return server.console;
	}

	public static PluginManager getPluginManager() {
		return server.getPluginManager();
	}

	public static Logger getLogger() {
		return server.logger;
	}
}
