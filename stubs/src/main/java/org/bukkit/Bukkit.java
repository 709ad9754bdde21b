package org.bukkit;

/** Stand-in for the Minecraft server's API (not the real one): the running server. */
public final class Bukkit {
	private static Server server;

	public static Server getServer() {
		return server;
	}

	public static void setServer(Server server) {
		Bukkit.server = server;
	}
}
