// Stand-in for the Bukkit API, which no registry serves.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

/** An arrow or other thing in flight, shot by its source. */
public class Projectile implements Entity {
    private final ProjectileSource shooter;

    public Projectile(ProjectileSource shooter) {
        this.shooter = shooter;
    }

    public ProjectileSource getShooter() {
        return shooter;
    }
}
