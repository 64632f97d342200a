// Stand-in for a Minecraft server, not the real one: it loads the plugin that plugin.yml names
// and reads console lines (join, a player's /command, throw, quit, kick, stop) from standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Egg;
import org.bukkit.entity.LingeringPotion;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.SplashPotion;
import org.bukkit.entity.ThrownExpBottle;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

	private static final Map<String, Class<?>> PROJECTILES = new HashMap<>();

	static {
		PROJECTILES.put("snowball", Snowball.class);
		PROJECTILES.put("egg", Egg.class);
		PROJECTILES.put("splash-potion", SplashPotion.class);
		PROJECTILES.put("lingering-potion", LingeringPotion.class);
		PROJECTILES.put("exp-bottle", ThrownExpBottle.class);
	}

	/**
	 * Bukkit.getVersion here returns this bare version text, whereas a real Bukkit server returns
	 * a longer string that contains it.
	 */
	final String version = System.getProperty("server.version", "1.14.4");
	final Logger logger = Logger.getLogger("Minecraft");
	final CommandSender console;
	private final PrintStream out;
	private final PluginManager pluginManager = new PluginManager();
	private final Map<String, PluginCommand> commands = new HashMap<>();
	private final Map<String, Player> players = new HashMap<>();
	private final JavaPlugin plugin;

	/** Loads the plugin from plugin.yml into folder/plugins/NAME and enables it. */
	@SuppressWarnings("unchecked")
	public Server(File folder, PrintStream out) throws Exception {
		this.out = out;
		console = new CommandSender() {
			@Override
			public boolean hasPermission(String name) {
				return true;
			}

			@Override
			public void sendMessage(String message) {
				out.println(message);
			}
		};
		logger.setUseParentHandlers(false);
		for (Handler handler : logger.getHandlers())
			logger.removeHandler(handler);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				out.println("[" + record.getLevel() + "] " + record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		Bukkit.server = this;

		Map<String, Object> description;
		try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
			description = new Yaml().load(in);
		}
		String name = (String) description.get("name");
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new File(new File(folder, "plugins"), name));
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
		for (Map.Entry<String, Map<String, Object>> entry : declared.entrySet()) {
			PluginCommand command = new PluginCommand(entry.getKey());
			commands.put(entry.getKey().toLowerCase(), command);
			for (Object alias : (List<?>) entry.getValue().getOrDefault("aliases", Collections.emptyList()))
				commands.put(alias.toString().toLowerCase(), command);
		}
		logger.info("Enabling " + name);
		plugin.onEnable();
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		// cancelTasks does nothing in this stub, unlike Bukkit, where it cancels every task the
		// plugin scheduled.
		return plugin -> {
		};
	}

	public PluginCommand getPluginCommand(String name) {
		return commands.get(name.toLowerCase());
	}

	/** Runs one console line; false once the server has stopped (on "stop" or null, the end of input). */
	public boolean handle(String line) throws Exception {
		if (line == null || line.trim().equals("stop")) {
			out.println("Stopping the server");
			pluginManager.disablePlugin(plugin);
			return false;
		}
		String[] words = line.trim().split("\\s+");
		Player player = players.get(words.length > 1 ? words[1] : "");
		if (words[0].equals("join") && words.length >= 4) {
			players.put(words[1], new OnlinePlayer(words[1], words[2], GameMode.valueOf(words[3].toUpperCase()),
					new HashSet<>(Arrays.asList(words).subList(4, words.length))));
		} else if (words[0].equals("throw") && player != null && words.length == 3 && PROJECTILES.containsKey(words[2])) {
			// The projectile answers every call, getShooter included, with the player.
			Object projectile = Proxy.newProxyInstance(Server.class.getClassLoader(),
					new Class<?>[] { PROJECTILES.get(words[2]) }, (proxy, method, args) -> player);
			ProjectileLaunchEvent event = new ProjectileLaunchEvent((org.bukkit.entity.Projectile) projectile);
			pluginManager.callEvent(event);
			out.println(words[1] + "'s " + words[2] + (event.isCancelled() ? " was cancelled" : " launched"));
		} else if ((words[0].equals("quit") || words[0].equals("kick")) && player != null) {
			pluginManager.callEvent(words[0].equals("quit") ? new PlayerQuitEvent(player) : new PlayerKickEvent(player));
			players.remove(words[1]);
		} else if (players.containsKey(words[0]) && words.length > 1 && words[1].startsWith("/")) {
			// NAME /LABEL [ARGS...]
			String label = words[1].substring(1);
			PluginCommand command = getPluginCommand(label);
			if (command == null || command.getExecutor() == null || !pluginManager.isPluginEnabled(plugin))
				out.println("Unknown command: /" + label);
			else
				command.getExecutor().onCommand(players.get(words[0]), command, label,
						Arrays.copyOfRange(words, 2, words.length));
		} else {
			out.println("Unknown line: " + line);
		}
		return true;
	}

	public static void main(String[] args) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		Server server = new Server(new File("."),
				new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
		for (boolean running = true; running;) {
			try {
				running = server.handle(in.readLine());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** A player that came online with "join NAME WORLD GAMEMODE [PERMISSION...]". */
	private class OnlinePlayer implements Player {

		private final String name;
		private final World world;
		private final GameMode gameMode;
		private final Set<String> permissions;

		OnlinePlayer(String name, String world, GameMode gameMode, Set<String> permissions) {
			this.name = name;
			this.world = () -> world;
			this.gameMode = gameMode;
			this.permissions = permissions;
		}

		@Override
		public boolean hasPermission(String permission) {
			return permissions.contains(permission);
		}

		@Override
		public void sendMessage(String message) {
			out.println(name + ": " + message);
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public boolean isOnline() {
			return players.get(name) == this;
		}

		@Override
		public World getWorld() {
			return world;
		}

		@Override
		public GameMode getGameMode() {
			return gameMode;
		}
	}
}
