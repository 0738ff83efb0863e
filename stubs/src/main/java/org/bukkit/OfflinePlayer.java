// Stand-in for the Bukkit API, which no registry serves.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
}
