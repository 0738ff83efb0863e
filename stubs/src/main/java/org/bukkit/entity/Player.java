// Stand-in for the Bukkit API, which no registry serves.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.projectiles.ProjectileSource;

/** A player with no permissions, known by name; it prints and keeps what it is sent. */
public class Player implements LivingEntity, OfflinePlayer, CommandSender, ProjectileSource {
    private final String name;
    public final List<String> messages = new ArrayList<>();

    public Player(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return name;
    }

    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[" + name + "] " + message);
    }

    public boolean hasPermission(String permission) {
        return false;
    }

    public boolean equals(Object other) {
        return other instanceof Player player && player.name.equals(name);
    }

    public int hashCode() {
        return name.hashCode();
    }
}
