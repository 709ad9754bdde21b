package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for the Minecraft server's API (not the real one): the older chat event, fired second. */
public class PlayerChatEvent extends AsyncPlayerChatEvent {
	public PlayerChatEvent(Player player, String message) {
		super(player, message);
	}
}
