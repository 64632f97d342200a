// Stand-in for the Bukkit API, not the real one: only what the plugin calls.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

	String getName();

	boolean isOnline();

	World getWorld();

	GameMode getGameMode();
}
