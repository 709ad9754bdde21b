package org.bukkit.event;

/** Stand-in for the Minecraft server's API (not the real one): a holder of event handlers. */
public interface Listener {
}
