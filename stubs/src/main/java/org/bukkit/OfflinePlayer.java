package org.bukkit;

/** Stand-in for the Minecraft server's API (not the real one): a player known by name. */
public class OfflinePlayer {
	protected final Server server;
	private final String name;

	public OfflinePlayer(Server server, String name) {
		this.server = server;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean hasPlayedBefore() {
		return server.played.contains(name);
	}

	public boolean isOp() {
		return server.ops.contains(name);
	}

	public void setBanned(boolean banned) {
		if (banned) {
			server.bannedNames.add(name);
		} else {
			server.bannedNames.remove(name);
		}
	}
}
