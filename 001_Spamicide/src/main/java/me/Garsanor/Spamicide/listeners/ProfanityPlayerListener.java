/*
 * Cancels chat messages that contain any configured forbidden word, warns the sender and, if Kick
 * is set, kicks them.
 */
package me.Garsanor.Spamicide.listeners;

import java.util.List;

import me.Garsanor.Spamicide.Spamicide;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ProfanityPlayerListener implements Listener {
	public Spamicide plugin;
    public ProfanityPlayerListener(Spamicide instance) {
            plugin = instance;
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
            Player player = event.getPlayer();
            List<String> list = plugin.getConfig().getStringList("Settings.Spam.Profanity.list");
            String msg = event.getMessage().toLowerCase();
            // Enable is treated as true when the key is absent.
            if(plugin.getConfig().getBoolean("Settings.Spam.Profanity.Enable", true)) {
            	for(String word : list) {
            		// The match is a case-insensitive substring test, so a listed word also
            		// matches inside longer words.
            		if(msg.contains(word.toLowerCase())) {
            			player.sendMessage(ChatColor.GOLD + "[Spamicide]  " + ChatColor.RED + "You cannot say that!");
            			event.setCancelled(true);
            			if(plugin.getConfig().getBoolean("Settings.Spam.Profanity.Kick"))
            				player.kickPlayer(ChatColor.GOLD + "[Spamicide]  " + ChatColor.RED + "You cannot say that!");
            			// Stops at the first match, so the sender gets one warning and at most one
            			// kick.
            			break;
            		}
            	}
            }
    }

}
