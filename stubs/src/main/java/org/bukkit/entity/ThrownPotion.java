// Stand-in for the Bukkit API, which no registry serves.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.potion.PotionEffect;
import org.bukkit.projectiles.ProjectileSource;

public class ThrownPotion extends Projectile {
    private final Collection<PotionEffect> effects;

    public ThrownPotion(ProjectileSource shooter, Collection<PotionEffect> effects) {
        super(shooter);
        this.effects = effects;
    }

    /**
     * Fixed here; Bukkit reads them from the potion item.
     */
    public Collection<PotionEffect> getEffects() {
        return effects;
    }
}
