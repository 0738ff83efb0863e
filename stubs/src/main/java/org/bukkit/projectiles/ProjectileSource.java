// Stand-in for the Bukkit API, which no registry serves.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
