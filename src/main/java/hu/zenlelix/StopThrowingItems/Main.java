/*
 * Enforces per-player cooldowns on thrown lingering and splash potions, snowballs, eggs and
 * experience bottles, driven by config.yml, by cancelling ProjectileLaunchEvent when a player
 * throws again too soon. onEnable checks the server version string, loads the config into the
 * config field, registers the listener and the command, and creates the five static timestamp
 * maps. onProjectileLaunch reads and writes those maps, and clearCooldowns empties one player's
 * entries on quit or kick or nulls all five on disable. The enabled flag makes the command and
 * launch handlers return at once when the plugin did not start, so they never touch the null maps.
 * The command either shows help lines or reloads the config.
 */
package hu.zenlelix.StopThrowingItems;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Egg;
import org.bukkit.entity.LingeringPotion;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.SplashPotion;
import org.bukkit.entity.ThrownExpBottle;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener, CommandExecutor {

	/**
	 * Parsed config.yml that every handler reads. loadConfig sets it and replaces it on each
	 * reload, and it is a separate object from JavaPlugin's getConfig().
	 */
	private FileConfiguration config;
	private File config_file;
	/**
	 * Set true at the start of onEnable and back to false when the version check fails or on
	 * disable; onCommand and onProjectileLaunch return at once while it is false.
	 */
	private boolean enabled;

	/**
	 * Expected value of config-version. loadConfig only warns on a mismatch and does not migrate
	 * the file.
	 */
	private int cver = 3;

	/**
	 * These are static, set in onEnable and nulled in onDisable through clearCooldowns(null).
	 */
	private static Map<String, Long> cooldownTimeLing = null;
	/**
	 * Like the lingering map, each of these maps a player name to the millisecond time of that
	 * player's last allowed throw: snow holds snowballs, splash holds splash potions, egg holds
	 * eggs and orb holds experience bottles.
	 */
	private static Map<String, Long> cTimeSnow = null;
	private static Map<String, Long> cTimeSplash = null;
	private static Map<String, Long> cTimeEgg = null;
	private static Map<String, Long> cTimeOrb = null;

	@SuppressWarnings("deprecation")
	@Override
	public void onEnable() {
		try {
			enabled = true;
			String ver = Bukkit.getVersion();

			// Plain substring test on the server version text. When none match, the plugin
			// disables itself and returns before loading the config or creating the maps, leaving
			// enabled false so the handlers stay inert.
			if (!ver.contains("1.9") && !ver.contains("1.10") && !ver.contains("1.11") && !ver.contains("1.12")
					&& !ver.contains("1.13") && !ver.contains("1.14")) {

				Bukkit.getConsoleSender().sendMessage(
						"[StopThrowingItems]§c Your server version is not supported by StopThrowingItems plugin!");
				enabled = false;
				getServer().getPluginManager().disablePlugin(this);
				return;
			}

			loadConfig();

			Bukkit.getPluginManager().registerEvents(this, this);

			// Fresh empty maps on each enable. onDisable sets them to null, so any handler that
			// reaches them needs enabled to be true.
			cooldownTimeLing = new HashMap<>();
			cTimeSnow = new HashMap<>();
			cTimeSplash = new HashMap<>();
			cTimeEgg = new HashMap<>();
			cTimeOrb = new HashMap<>();

			getCommand("stopthrowingitems").setExecutor(this);

		} catch (Throwable e) {
			e.printStackTrace();
			logConsole(Level.WARNING,
					"Please report it here:\nhttps://tracker.example/stopthrowingitems/issues");
		}
	}

	@Override
	public void onDisable() {
		try {
			// Passing null drops all five timestamp maps instead of removing one player's entries.
			clearCooldowns(null);
			getServer().getScheduler().cancelTasks(this);
			enabled = false;
		} catch (Throwable e) {
			e.printStackTrace();
			logConsole(Level.WARNING,
					"Please report it here:\nhttps://tracker.example/stopthrowingitems/issues");
		}
	}

	private void loadConfig() {
		try {
			if (!getDataFolder().exists())
				getDataFolder().mkdir();

			config_file = new File(getDataFolder(), "config.yml");
			if (config_file.exists()) {
				// Reads the file into this class's own config object. reloadConfig refreshes
				// JavaPlugin's separate copy, and saveDefaultConfig writes the bundled file only
				// when none exists, so the user's file is kept.
				config = YamlConfiguration.loadConfiguration(config_file);
				config.load(config_file);
				reloadConfig();
				saveDefaultConfig();

				// Compares the stored object with the boxed int, so only an integer value of 3
				// counts as current. A missing key is reported as version 0 through getInt.
				if (!config.isSet("config-version") || !config.get("config-version").equals(cver)) {
					logConsole(Level.WARNING, "Found outdated configuration (config.yml)! (Your version: "
							+ config.getInt("config-version") + " | Newest version: " + cver + ")");
				}
			} else {
				// First run: copies the config.yml bundled in the plugin jar into the data folder
				// and then parses it.
				saveResource("config.yml", false);
				config = YamlConfiguration.loadConfiguration(config_file);
				logConsole(Level.INFO, "The 'config.yml' file successfully created!");
			}
		} catch (Throwable e) {
			e.printStackTrace();
			logConsole(Level.WARNING,
					"Please report it here:\nhttps://tracker.example/stopthrowingitems/issues");
		}
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		// Every path returns true, so Bukkit never prints the command's usage text.
		if (!enabled) {
			return true;
		}
		try {

			if (!cmd.getName().equalsIgnoreCase("stopthrowingitems")) {
				return true;
			}

			// With no arguments, each line of messages.chat-messages is sent with %command%
			// replaced by the alias the sender typed and with & colour codes translated.
			if (args.length == 0) {
				if (sender.hasPermission("stopthrowingitems.help")) {
					for (String line : config.getStringList("messages.chat-messages")) {
						sender.sendMessage(
								ChatColor.translateAlternateColorCodes('&', line.replace("%command%", label)));
					}
				} else {
					// A missing or empty no-permission message makes the denial silent.
					if (config.contains("messages.no-permission")
							&& !config.getString("messages.no-permission").equals("")) {
						sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
								config.getString("messages.no-permission").replace("%perm%", "stopthrowingitems.help")));
					}
				}
				return true;
			}

			// reload and rl re-run loadConfig; any other argument falls through and does nothing.
			if (args[0].equalsIgnoreCase("reload") || args[0].equalsIgnoreCase("rl")) {
				if (sender.hasPermission("stopthrowingitems.reload")) {
					loadConfig();

					if (config.contains("messages.reload-config")
							&& !config.getString("messages.reload-config").equals("")) {
						sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
								config.getString("messages.reload-config")));
					}
				} else {
					if (config.contains("messages.no-permission")
							&& !config.getString("messages.no-permission").equals("")) {
						sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
								config.getString("messages.no-permission")
										.replace("%perm%", "stopthrowingitems.reload")));
					}
				}
				return true;
			}
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			logConsole(Level.WARNING,
					"Please report it here:\nhttps://tracker.example/stopthrowingitems/issues");
		}
		return true;
	}

	/**
	 * These counters are kept per player name. Each starts at 1 and is incremented before the
	 * compare, so with max-amount-to-start-cooldown set to 3 the first two throws pass unchecked and
	 * the cooldown check begins on the third.
	 */
	private Map<String, Integer> iEgg = new HashMap<>(), iSnow = new HashMap<>(), iLing = new HashMap<>(),
			iSplash = new HashMap<>(), iExp = new HashMap<>();

	/**
	 * HIGHEST runs after the other listeners that may cancel. Throws they already cancelled are
	 * skipped below.
	 */
	@EventHandler(priority = EventPriority.HIGHEST)
	public void onProjectileLaunch(ProjectileLaunchEvent ev) {
		if (!enabled) {
			return;
		}

		// Launches that other listeners already cancelled are neither checked nor timed.
		if (!ev.isCancelled() && ev.getEntity() != null) {
			Projectile projectile = ev.getEntity();
			long now = System.currentTimeMillis();

			// Only player-thrown projectiles are limited; projectiles from dispensers or mobs pass
			// through.
			if (ev.getEntity().getShooter() != null && ev.getEntity().getShooter() instanceof Player) {
				Player pl = (Player) ev.getEntity().getShooter();

				if (pl == null || !pl.isOnline())
					return;

				String plName = pl.getName();

				// Game mode names are lowercased, so whitelisted-gamemodes entries must be written
				// like survival or creative.
				String wName = pl.getWorld().getName(),
						gmName = pl.getGameMode().name().toLowerCase();

				// All five last-throw times are fetched up front. A null means no allowed throw of
				// that type is on record for this player.
				Long ctL = cooldownTimeLing.get(plName),
						ctS = cTimeSnow.get(plName),
						ctSp = cTimeSplash.get(plName),
						ctE = cTimeEgg.get(plName),
						ctExp = cTimeOrb.get(plName);

				// Lingering and splash potions are tested by two separate ifs inside this branch,
				// each with its own settings. Arrows, ender pearls and other types match none of
				// these branches and are never limited.
				if (projectile instanceof ThrownPotion) {
					if (config.getBoolean("lingering-potion.enable") && ev.getEntity() instanceof LingeringPotion) {
						// The cooldown applies only when a non-empty bypass-permission is
						// configured and the player lacks it. If that key is missing or empty,
						// nobody is limited for this type.
						if (config.contains("lingering-potion.bypass-permission")
								&& !config.getString("lingering-potion.bypass-permission").equals("")
								&& !pl.hasPermission(config.getString("lingering-potion.bypass-permission"))) {

							// Throws in a whitelisted world or game mode skip the check and do not
							// update the timestamp.
							if (!config.getStringList("lingering-potion.whitelisted-worlds").contains(wName)) {
								if (!config.getStringList("lingering-potion.whitelisted-gamemodes").contains(gmName)) {

									int seconds = config.getInt("lingering-potion.interval");

									// A zero, negative or missing interval falls back to three
									// seconds.
									if (seconds <= 0) {
										seconds = 3;
									}

									// With no record, cooldownEnd lands seconds*1000 ms after the
									// epoch, which the current clock is long past, so the first
									// throw passes.
									if (ctL == null)
										ctL = 0L;

									// Example: with interval 3, a last allowed throw at 10000 ms
									// and now at 11500 ms, cooldownEnd is 13000. That leaves 1500
									// ms, so getSeconds returns 2 and the throw is cancelled.
									long cooldownEnd = ctL + (seconds * 1000);

									// With a positive max, throws are counted and only those past
									// the max are compared with the cooldown. With 0 or less,
									// every throw is compared.
									if (config.getInt("lingering-potion.max-amount-to-start-cooldown") > 0) {

										// With max 3, throw one makes the counter 2 and throw two
										// makes it 3, and both pass. Throw three makes it 4 and is
										// checked against the time of throw two. A cancelled throw
										// leaves the counter above the max, so the next throw is
										// checked too.
										iLing.put(plName, iLing.getOrDefault(plName, 1) + 1);

										if (iLing.get(plName) > config.getInt("lingering-potion.max-amount-to-start-cooldown")) {
											if (now < cooldownEnd) {
												int timeRemaining = getSeconds(cooldownEnd, now);
												sendWaitMsg(pl,
														config.getString("messages.wait-messages.lingering-potion"),
														timeRemaining);
												ev.setCancelled(true);
												return;
											}
											// After a checked throw passes, the counter restarts
											// at 1, so the next max-1 throws go unchecked again.
											iLing.put(plName, 1);
										}
									} else {
										if (now < cooldownEnd) {
											int timeRemaining = getSeconds(cooldownEnd, now);
											sendWaitMsg(pl, config.getString("messages.wait-messages.lingering-potion"),
													timeRemaining);
											ev.setCancelled(true);
											return;
										}
									}

									// Every throw that was not cancelled reaches this line,
									// counted or not, so a checked throw is timed against the most
									// recent allowed throw.
									cooldownTimeLing.put(plName, now);
								}
							}
						}
					}

					// Same flow as the lingering potion check above, using the splash-potion keys,
					// cTimeSplash and iSplash.
					if (config.getBoolean("splash-potion.enable") && ev.getEntity() instanceof SplashPotion) {
						if (config.contains("splash-potion.bypass-permission")
								&& !config.getString("splash-potion.bypass-permission").equals("")
								&& !pl.hasPermission(config.getString("splash-potion.bypass-permission"))) {

							if (!config.getStringList("splash-potion.whitelisted-worlds").contains(wName)) {
								if (!config.getStringList("splash-potion.whitelisted-gamemodes").contains(gmName)) {

									int seconds = config.getInt("splash-potion.interval");

									if (seconds <= 0) {
										seconds = 3;
									}

									if (ctSp == null)
										ctSp = 0L;

									long cooldownEnd = ctSp + (seconds * 1000);

									if (config.getInt("splash-potion.max-amount-to-start-cooldown") > 0) {

										iSplash.put(plName, iSplash.getOrDefault(plName, 1) + 1);

										if (iSplash.get(plName) > config.getInt("splash-potion.max-amount-to-start-cooldown")) {
											if (now < cooldownEnd) {
												int timeRemaining = getSeconds(cooldownEnd, now);
												sendWaitMsg(pl,
														config.getString("messages.wait-messages.splash-potion"),
														timeRemaining);
												ev.setCancelled(true);
												return;
											}
											iSplash.put(plName, 1);
										}
									} else {
										if (now < cooldownEnd) {
											int timeRemaining = getSeconds(cooldownEnd, now);
											sendWaitMsg(pl, config.getString("messages.wait-messages.splash-potion"),
													timeRemaining);
											ev.setCancelled(true);
											return;
										}
									}

									cTimeSplash.put(plName, now);
								}
							}
						}
					}

				} else if (projectile instanceof Snowball) {
					// Same flow as the potion checks, using the snowball keys, cTimeSnow and
					// iSnow.
					if (config.getBoolean("snowball.enable") && ev.getEntity() instanceof Snowball) {
						if (config.contains("snowball.bypass-permission")
								&& !config.getString("snowball.bypass-permission").equals("")
								&& !pl.hasPermission(config.getString("snowball.bypass-permission"))) {

							if (!config.getStringList("snowball.whitelisted-worlds").contains(wName)) {
								if (!config.getStringList("snowball.whitelisted-gamemodes").contains(gmName)) {

									int seconds = config.getInt("snowball.interval");

									if (seconds <= 0) {
										seconds = 3;
									}

									if (ctS == null)
										ctS = 0L;

									long cooldownEnd = ctS + (seconds * 1000);

									if (config.getInt("snowball.max-amount-to-start-cooldown") > 0) {

										iSnow.put(plName, iSnow.getOrDefault(plName, 1) + 1);

										if (iSnow.get(plName) > config.getInt("snowball.max-amount-to-start-cooldown")) {
											if (now < cooldownEnd) {
												int timeRemaining = getSeconds(cooldownEnd, now);
												sendWaitMsg(pl, config.getString("messages.wait-messages.snowball"),
														timeRemaining);
												ev.setCancelled(true);
												return;
											}
											iSnow.put(plName, 1);
										}
									} else {
										if (now < cooldownEnd) {
											int timeRemaining = getSeconds(cooldownEnd, now);
											sendWaitMsg(pl, config.getString("messages.wait-messages.snowball"),
													timeRemaining);
											ev.setCancelled(true);
											return;
										}
									}

									cTimeSnow.put(plName, now);
								}
							}
						}
					}
				} else if (projectile instanceof Egg) {
					// Same flow as the potion checks, using the egg keys, cTimeEgg and iEgg.
					if (config.getBoolean("egg.enable") && ev.getEntity() instanceof Egg) {
						if (config.contains("egg.bypass-permission")
								&& !config.getString("egg.bypass-permission").equals("")
								&& !pl.hasPermission(config.getString("egg.bypass-permission"))) {

							if (!config.getStringList("egg.whitelisted-worlds").contains(wName)) {
								if (!config.getStringList("egg.whitelisted-gamemodes").contains(gmName)) {
									int seconds = config.getInt("egg.interval");

									if (seconds <= 0) {
										seconds = 3;
									}

									if (ctE == null)
										ctE = 0L;

									long cooldownEnd = ctE + (seconds * 1000);

									if (config.getInt("egg.max-amount-to-start-cooldown") > 0) {

										iEgg.put(plName, iEgg.getOrDefault(plName, 1) + 1);

										if (iEgg.get(plName) > config.getInt("egg.max-amount-to-start-cooldown")) {
											if (now < cooldownEnd) {
												int timeRemaining = getSeconds(cooldownEnd, now);
												sendWaitMsg(pl, config.getString("messages.wait-messages.egg"),
														timeRemaining);
												ev.setCancelled(true);
												return;
											}
											iEgg.put(plName, 1);
										}
									} else {
										if (now < cooldownEnd) {
											int timeRemaining = getSeconds(cooldownEnd, now);
											sendWaitMsg(pl, config.getString("messages.wait-messages.egg"),
													timeRemaining);
											ev.setCancelled(true);
											return;
										}
									}

									cTimeEgg.put(plName, now);
								}
							}
						}
					}
				} else if (projectile instanceof ThrownExpBottle) {
					// The exp-orb keys govern thrown experience bottles, together with cTimeOrb
					// and iExp; otherwise the flow matches the potion checks.
					if (config.getBoolean("exp-orb.enable") && ev.getEntity() instanceof ThrownExpBottle) {
						if (config.contains("exp-orb.bypass-permission")
								&& !config.getString("exp-orb.bypass-permission").equals("")
								&& !pl.hasPermission(config.getString("exp-orb.bypass-permission"))) {

							if (!config.getStringList("exp-orb.whitelisted-worlds").contains(wName)) {
								if (!config.getStringList("exp-orb.whitelisted-gamemodes").contains(gmName)) {
									int seconds = config.getInt("exp-orb.interval");

									if (seconds <= 0) {
										seconds = 3;
									}

									if (ctExp == null)
										ctExp = 0L;

									long cooldownEnd = ctExp + (seconds * 1000);

									if (config.getInt("exp-orb.max-amount-to-start-cooldown") > 0) {

										iExp.put(plName, iExp.getOrDefault(plName, 1) + 1);

										if (iExp.get(plName) > config.getInt("exp-orb.max-amount-to-start-cooldown")) {
											if (now < cooldownEnd) {
												int timeRemaining = getSeconds(cooldownEnd, now);
												sendWaitMsg(pl, config.getString("messages.wait-messages.exp-orb"),
														timeRemaining);
												ev.setCancelled(true);
												return;
											}
											iExp.put(plName, 1);
										}
									} else {
										if (now < cooldownEnd) {
											int timeRemaining = getSeconds(cooldownEnd, now);
											sendWaitMsg(pl, config.getString("messages.wait-messages.exp-orb"),
													timeRemaining);
											ev.setCancelled(true);
											return;
										}
									}

									cTimeOrb.put(plName, now);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The quit and kick handlers run even when enabled is false. clearCooldowns checks each map
	 * for null, so the call does not fail then.
	 */
	@EventHandler
	public void onPlayerLeave(PlayerQuitEvent e) {
		clearCooldowns(e.getPlayer().getName());
	}

	@EventHandler
	public void onPlayerKick(PlayerKickEvent e) {
		clearCooldowns(e.getPlayer().getName());
	}

	/**
	 * A null name means plugin shutdown: the maps are dropped and only the next onEnable recreates
	 * them. For a player name, the entry is removed from each non-null timestamp map, and the
	 * per-type throw counters keep their values.
	 */
	private void clearCooldowns(String name) {
		if (name == null) {
			cooldownTimeLing = null;
			cTimeSnow = null;
			cTimeSplash = null;
			cTimeEgg = null;
			cTimeOrb = null;
		} else {
			if (cooldownTimeLing != null) {
				if (cooldownTimeLing.get(name) != null) {
					cooldownTimeLing.remove(name);
				}
			}

			if (cTimeSnow != null) {
				if (cTimeSnow.get(name) != null) {
					cTimeSnow.remove(name);
				}
			}

			if (cTimeSplash != null) {
				if (cTimeSplash.get(name) != null) {
					cTimeSplash.remove(name);
				}
			}

			if (cTimeEgg != null) {
				if (cTimeEgg.get(name) != null) {
					cTimeEgg.remove(name);
				}
			}

			if (cTimeOrb != null) {
				if (cTimeOrb.get(name) != null) {
					cTimeOrb.remove(name);
				}
			}
		}
	}

	private void sendWaitMsg(Player p, String msg, int time) {
		// A missing or empty wait message turns off the notice but not the cancellation. %s%
		// becomes s only when time is above 1, so a time of 1 reads as singular and 2 as plural.
		if (msg != null && !msg.equals(""))
			p.sendMessage(ChatColor.translateAlternateColorCodes('&',
					msg.replace("%time%", Integer.toString(time)).replace("%s%", time > 1 ? "s" : "")));
	}

	/**
	 * Whole seconds left, plus one. 2500 ms left gives 3, 400 ms gives 1, and exactly 2000 ms
	 * gives 3. Callers only use it while cooldownEnd > now, so the result is at least 1.
	 */
	private int getSeconds(long cooldownEnd, long now) {
		return (int) ((cooldownEnd - now) / 1000) + 1;
	}

	private void logConsole(Level level, String error) {
		// Writes through the server's global logger with a plugin prefix instead of the plugin's
		// own logger.
		Bukkit.getLogger().log(level, "[StopThrowingItems] " + error);
	}

}
