package org.bukkit.event.player;

import java.net.InetAddress;

import org.bukkit.entity.Player;

/** Stand-in for the Minecraft server's API (not the real one): a login that may be refused. */
public class PlayerLoginEvent extends PlayerEvent {
	public enum Result {
		ALLOWED, KICK_OTHER
	}

	private Result result = Result.ALLOWED;
	private String kickMessage = "";

	public PlayerLoginEvent(Player player) {
		super(player);
	}

	public InetAddress getAddress() {
		return getPlayer().getAddress().getAddress();
	}

	public void disallow(Result result, String message) {
		this.result = result;
		kickMessage = message;
	}

	public Result getResult() {
		return result;
	}

	public String getKickMessage() {
		return kickMessage;
	}
}
