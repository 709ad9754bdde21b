package org.bukkit.event;

/** Stand-in for the Minecraft server's API (not the real one): handlers run in this order. */
public enum EventPriority {
	NORMAL, HIGHEST
}
