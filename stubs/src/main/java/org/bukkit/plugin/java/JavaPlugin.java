package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Stand-in for the Minecraft server's API (not the real one): a plugin's main class. Its config
 * lives in plugins/NAME/config.yml, with the jar's config.yml as defaults.
 */
public abstract class JavaPlugin implements CommandExecutor {
	private Server server;
	private File configFile;
	private URL defaults;
	private FileConfiguration config;
	private final Map<String, Command> commands = new HashMap<String, Command>();

	/** Called by the stand-in server with the plugin.yml and the jar's config.yml, before onEnable. */
	@SuppressWarnings("unchecked")
	public void init(Server server, Map<String, Object> description, URL defaults) {
		this.server = server;
		this.defaults = defaults;
		configFile = new File("plugins/" + description.get("name"), "config.yml");
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
		declared.forEach((name, command) -> commands.put(name, new Command(String.valueOf(command.get("usage")), this)));
	}

	public Server getServer() {
		return server;
	}

	public Command getCommand(String name) {
		return commands.get(name);
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}

	public void reloadConfig() {
		try {
			config = new FileConfiguration(configFile, defaults);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	public void saveConfig() {
		try {
			getConfig().save(configFile);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}
}
