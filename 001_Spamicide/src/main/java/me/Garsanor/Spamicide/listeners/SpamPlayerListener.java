/*
 * Makes a player wait after quitting before the same name may log in again, keyed by player name
 * with the quit time in milliseconds, and hides the join message for any name that has quit
 * before.
 */
package me.Garsanor.Spamicide.listeners;

import java.util.HashMap;

import me.Garsanor.Spamicide.Spamicide;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class SpamPlayerListener implements Listener {
	/**
	 * Entries are added on quit and never removed here.
	 */
	private HashMap<String, Long> logout_cooldown = new HashMap<String, Long>();
	
	@EventHandler
    public void onPlayerLogout(PlayerQuitEvent event) {
		Player p = event.getPlayer();
		logout_cooldown.put(p.getName(), System.currentTimeMillis());
	}
	
	@EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
		Player p = event.getPlayer();
		if(logout_cooldown.containsKey(p.getName()))
			event.setJoinMessage(null);
	}
	
	@EventHandler
    public void onPlayerLogin(PlayerLoginEvent event) {
		Player p = event.getPlayer();
		if(logout_cooldown.containsKey(p.getName())) {
			// Counts whole seconds since the quit, rounded down: 4500 ms gives 4, so with
			// logouttimer at 10 the player is told 6 seconds remain.
			long diff = (System.currentTimeMillis()-logout_cooldown.get(p.getName()))/1000;
			if(diff < Spamicide.logouttimer) {
				// The plural form ends in "s", while exactly one second ends in "!" instead.
				event.disallow(PlayerLoginEvent.Result.KICK_OTHER, ChatColor.RED + "You may not login for another " + (Spamicide.logouttimer-diff) + " second" + ((Spamicide.logouttimer-diff)!=1?"s":"!"));
				return;
			} else
				logout_cooldown.put(p.getName(), System.currentTimeMillis());
		}
	}
}
