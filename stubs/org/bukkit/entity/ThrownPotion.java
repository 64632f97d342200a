// Stand-in for the Bukkit API, not the real one: only what the plugin calls.
package org.bukkit.entity;

public interface ThrownPotion extends Projectile {
}
