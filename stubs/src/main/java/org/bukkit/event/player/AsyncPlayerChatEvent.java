package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for the Minecraft server's API (not the real one): a chat line, fired first. */
public class AsyncPlayerChatEvent extends PlayerEvent {
	private String message;

	public AsyncPlayerChatEvent(Player player, String message) {
		super(player);
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
