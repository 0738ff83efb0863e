// Stand-in for the Bukkit API, which no registry serves.
package org.bukkit.event.entity;

import java.util.Collection;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.Event;

public class PotionSplashEvent extends Event {
    private final ThrownPotion potion;
    private final Collection<LivingEntity> affected;

    public PotionSplashEvent(ThrownPotion potion, Collection<LivingEntity> affected) {
        this.potion = potion;
        this.affected = affected;
    }

    public ThrownPotion getPotion() {
        return potion;
    }

    /**
     * The stored list itself, where Bukkit returns a copy.
     */
    public Collection<LivingEntity> getAffectedEntities() {
        return affected;
    }
}
