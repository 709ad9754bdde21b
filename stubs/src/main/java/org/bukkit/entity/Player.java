package org.bukkit.entity;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

/**
 * Stand-in for the Minecraft server's API (not the real one): a player connected over the
 * stand-in server's line protocol. Ops hold every permission.
 */
public class Player extends OfflinePlayer implements CommandSender {
	private final Socket socket;
	private final PrintWriter out;

	public Player(Server server, String name, Socket socket) throws IOException {
		super(server, name);
		this.socket = socket;
		out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
	}

	public String getDisplayName() {
		return getName();
	}

	public InetSocketAddress getAddress() {
		return (InetSocketAddress) socket.getRemoteSocketAddress();
	}

	public void sendMessage(String message) {
		out.println(message);
	}

	public void kickPlayer(String message) {
		sendMessage(message);
		try {
			socket.close();
		} catch (IOException ex) {
		}
	}

	/**
	 * Only ops pass; Bukkit resolves the node's attachments and default, so a node defaulting to
	 * true passes every player.
	 */
	public boolean hasPermission(String permission) {
		return isOp();
	}

	public Server getServer() {
		return server;
	}
}
