// Stand-in for the Bukkit API, which no registry serves.
package org.bukkit.event;

/** Base of the events the stand-in server fires; each may end cancelled. */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
