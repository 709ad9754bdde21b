package me.Garsanor.spamicide.listeners;

import java.util.List;

import me.Garsanor.spamicide.Spamicide;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ProfanityPlayerListener implements Listener {

    public Spamicide plugin;

    public ProfanityPlayerListener(Spamicide instance) {
        this.plugin = instance;
    }

    /**
     * Matching is case-insensitive substring search, so a listed word inside a longer word also
     * matches. The player gets one warning per matching entry, and the message is cancelled.
     */
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        final Player player = event.getPlayer();
        List<String> list = plugin.getConfig().getStringList("Settings.Profanity.list");
        String msg = event.getMessage().toLowerCase();
        for (String word : list) {
            if (msg.contains(word.toLowerCase())) {
                player.sendMessage(ChatColor.RED + "You are not allowed to say that!");
                event.setCancelled(true);
            }
        }
    }
}
