package org.bukkit.command;

/** Stand-in for the Minecraft server's API (not the real one): runs a plugin's command. */
public interface CommandExecutor {
	boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
