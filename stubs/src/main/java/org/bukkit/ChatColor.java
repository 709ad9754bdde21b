package org.bukkit;

/** Stand-in for the Minecraft server's API (not the real one): the colour codes the plugins use. */
public enum ChatColor {
	GREEN('a'), RED('c'), YELLOW('e'), WHITE('f'), GOLD('6');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00A7" + code;
	}
}
