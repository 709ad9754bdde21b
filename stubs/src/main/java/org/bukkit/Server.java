package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Minecraft server (not the real host): the members of its API that the plugins
 * call, and a small server run as {@code java -jar stand-in-server.jar PORT PLUGIN.jar...}. It
 * loads each plugin through its plugin.yml and serves players a line protocol on PORT: the first
 * line is the player's name, each further line is chat or, after "/", a command; what a player
 * is sent comes back as lines. Console lines are plugin commands, "op NAME", "banlist" and "stop".
 */
public class Server {
	final Set<String> played = Collections.synchronizedSet(new HashSet<String>());
	final Set<String> ops = Collections.synchronizedSet(new HashSet<String>());
	final Set<String> bannedNames = Collections.synchronizedSet(new LinkedHashSet<String>());
	private final Set<String> ipBans = Collections.synchronizedSet(new LinkedHashSet<String>());
	private final List<Player> online = new CopyOnWriteArrayList<Player>();
	private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
	private final PluginManager pluginManager = new PluginManager();
	private final int port;

	public Server(int port) {
		this.port = port;
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(Integer.parseInt(args[0]));
		Bukkit.setServer(server);
		for (int i = 1; i < args.length; i++) {
			server.load(new File(args[i]));
		}
		ServerSocket listener = new ServerSocket(server.port);
		new Thread(() -> {
			while (true) {
				try {
					Socket socket = listener.accept();
					new Thread(() -> server.serve(socket)).start();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}).start();
		System.out.println("Done! Listening on port " + server.port);
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = console.readLine()) != null;) {
			server.console(line.trim());
		}
	}

	@SuppressWarnings("unchecked")
	private void load(File file) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, Server.class.getClassLoader());
		Map<String, Object> description;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, description, loader.findResource("config.yml"));
		plugins.add(plugin);
		plugin.onEnable();
		System.out.println("Enabled " + description.get("name") + " " + description.get("version"));
	}

	private void serve(Socket socket) {
		Player player = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String name = in.readLine();
			if (name == null) {
				return;
			}
			player = new Player(this, name.trim(), socket);
			// Neither ipBans nor bannedNames is checked before this event, so a banned player gets
			// in unless a plugin refuses the login; Bukkit's server marks a banned player's login
			// KICK_BANNED before plugins see it.
			PlayerLoginEvent login = new PlayerLoginEvent(player);
			pluginManager.callEvent(login);
			if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
				player.kickPlayer(login.getKickMessage());
				return;
			}
			online.add(player);
			PlayerJoinEvent join = new PlayerJoinEvent(player, ChatColor.YELLOW + player.getName() + " joined the game");
			pluginManager.callEvent(join);
			played.add(player.getName());
			if (join.getJoinMessage() != null) {
				broadcastMessage(join.getJoinMessage());
			}
			for (String line; !socket.isClosed() && (line = in.readLine()) != null;) {
				if (line.startsWith("/")) {
					dispatch(player, line.substring(1));
				} else {
					chat(player, line);
				}
			}
		} catch (IOException ex) {
			// The connection closed.
		} finally {
			if (player != null && online.remove(player)) {
				pluginManager.callEvent(new PlayerQuitEvent(player));
				broadcastMessage(ChatColor.YELLOW + player.getName() + " left the game");
			}
			try {
				socket.close();
			} catch (IOException ex) {
			}
		}
	}

	private void chat(Player player, String message) {
		AsyncPlayerChatEvent async = new AsyncPlayerChatEvent(player, message);
		pluginManager.callEvent(async);
		PlayerChatEvent chat = new PlayerChatEvent(player, async.getMessage());
		chat.setCancelled(async.isCancelled());
		pluginManager.callEvent(chat);
		if (!chat.isCancelled()) {
			broadcastMessage("<" + player.getDisplayName() + "> " + chat.getMessage());
		}
	}

	private synchronized void dispatch(CommandSender sender, String line) {
		String[] words = line.trim().split(" +");
		for (JavaPlugin plugin : plugins) {
			Command command = plugin.getCommand(words[0]);
			if (command != null) {
				// The command runs without testing any permission declared for it, unlike Bukkit's
				// plugin commands, which test that permission before calling the executor.
				if (!command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length))) {
					sender.sendMessage(command.getUsage().replace("<command>", words[0]));
				}
				return;
			}
		}
		sender.sendMessage("Unknown command.");
	}

	private void console(String line) {
		String[] words = line.split(" +");
		if (words[0].equals("op") && words.length == 2) {
			ops.add(words[1]);
			System.out.println("Made " + words[1] + " a server operator");
		} else if (line.equals("banlist")) {
			System.out.println("IP bans: " + ipBans);
			System.out.println("Banned players: " + bannedNames);
		} else if (line.equals("stop")) {
			for (JavaPlugin plugin : plugins) {
				plugin.onDisable();
			}
			System.exit(0);
		} else if (!line.isEmpty()) {
			dispatch(new ConsoleCommandSender(), line);
		}
	}

	public Player[] getOnlinePlayers() {
		return online.toArray(new Player[0]);
	}

	public Set<String> getIPBans() {
		return ipBans;
	}

	public void banIP(String address) {
		ipBans.add(address);
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public void broadcastMessage(String message) {
		for (Player player : online) {
			player.sendMessage(message);
		}
		System.out.println(message);
	}

	public OfflinePlayer getOfflinePlayer(String name) {
		return new OfflinePlayer(this, name);
	}

	/** Empty: the server listens on every address, and the address "" is this machine. */
	public String getIp() {
		return "";
	}

	public int getPort() {
		return port;
	}
}
