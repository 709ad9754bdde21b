package org.bukkit.command;

/** Stand-in for the Minecraft server's API (not the real one): the console, which holds every permission. */
public class ConsoleCommandSender implements CommandSender {
	public void sendMessage(String message) {
		System.out.println(message);
	}

	public boolean hasPermission(String permission) {
		return true;
	}
}
