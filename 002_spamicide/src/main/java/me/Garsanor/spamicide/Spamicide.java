/*
 * Bukkit plugin entry point. On enable it registers a profanity chat listener and a caps chat
 * listener, then writes the default config to disk. Both listeners read their settings from this
 * plugin's config on each chat event, so a reload affects later messages without registering
 * anything again.
 */
package me.Garsanor.spamicide;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

import me.Garsanor.spamicide.listeners.ProfanityPlayerListener;
import me.Garsanor.spamicide.listeners.SpamPlayerListener;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Spamicide extends JavaPlugin {

    static String dir = "plugins/Spamicide";
    /**
     * Built once at class load from dir, so reassigning dir afterwards does not change this path.
     */
    static File spamFile = new File(Spamicide.dir + File.separator + "ProfanityList");
    static Properties prop = new Properties();
    public ArrayList<String> Profanity = new ArrayList<String>();
    final String defaultProfanity = "crap,shit";
    public static final Logger log = Logger.getLogger("Minecraft");

    @Override
    public void onEnable() {
        final PluginManager pm = this.getServer().getPluginManager();

        pm.registerEvents(new ProfanityPlayerListener(this), this);

        pm.registerEvents(new SpamPlayerListener(this), this);
        new SpamPlayerListener(this);


        // With copyDefaults on, saveConfig writes the default values for any keys that are missing
        // from the file on disk.
        getConfig().options().copyDefaults(true);
        saveConfig();
        log.info("[Spamicide] " + " has successfully enabled!");
    }

    @Override
    public void onDisable() {
        log.info("[Spamicide] " + " has been disabled!");
    }

    // Splits the input at each delimiter, keeping empty parts between consecutive delimiters
    public ArrayList<String> parseArray(String in, char delimiter) {
        ArrayList<String> parsed = new ArrayList<String>();

        String build = "";
        int len = in.length();
        // Example with delimiter ',': "a,,b" gives ["a", "", "b"], because the inner loop stops on
        // each delimiter and the for increment skips over it. A trailing delimiter adds no empty
        // part ("a," gives ["a"]), and an empty input gives an empty list.
        for (int count = 0; count < len; count++) {
            while (count < len && in.charAt(count) != delimiter) {
                build += in.charAt(count++);
            }
            parsed.add(build);
            build = "";
        }
        return parsed;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Stays false for non-player senders; the console is let through by the instanceof check
        // below.
        boolean op = false;
        if (sender instanceof Player) {
            Player player = (Player) sender;
            op = player.isOp();
        }
        if (label.equalsIgnoreCase("spam")) {
            if (op || sender instanceof ConsoleCommandSender) {
                if (args.length > 0) {
                    if (args.length == 1) {
                        if (args[0].equalsIgnoreCase("reload")) {
                            this.reloadConfig();
                            log.info("[Spamicide] " + " Configuration successfully reloaded!");

                            if (sender.hasPermission("spamicide.admin")) {
                                sender.sendMessage(ChatColor.RED + "[Spamicide] " + ChatColor.GREEN + " Configuration successfully reloaded!");
                            }
                            return true;
                        }
                    }
                }
            }
        }
        // Any other label, argument set or unauthorised sender ends here, and Bukkit then shows
        // the command's usage text.
        return false;
    }
}
