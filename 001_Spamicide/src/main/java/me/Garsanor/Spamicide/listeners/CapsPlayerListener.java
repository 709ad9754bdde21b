/*
 * Screens each chat message for excess capitals: letters are counted once, then players with the
 * bypass permission and messages shorter than StartCheck pass unchanged. The uppercase share of
 * the letters is then compared with Percentage. Depending on LowerCase, an over-limit message is
 * either lowercased in place, or cancelled with a warning to the sender and an alert to each
 * online player holding the alert permission.
 */
package me.Garsanor.Spamicide.listeners;

import me.Garsanor.Spamicide.Spamicide;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class CapsPlayerListener implements Listener {
	/**
	 * Static, so every instance shares the plugin last passed to the constructor, and the handler
	 * reads config through it on each event.
	 */
	public static Spamicide spam;

	public CapsPlayerListener(Spamicide instance) { 
	       spam = instance;
	       Bukkit.getServer().getPluginManager().registerEvents(this, instance); 
	}

       
       /**
        * ignoreCancelled skips messages already cancelled by an earlier listener.
        */
       @EventHandler(ignoreCancelled = true)
       public void onPlayerChat(AsyncPlayerChatEvent event) {
    	   	final Player player = event.getPlayer();
    	    String message = event.getMessage();
    	    double upper = 0;
    	    double lower = 0;
    	    // Only letters count, so "HI 123!" gives upper 2 and lower 0.
    	    for (int index = 0; index < message.length(); index++) {
    	        char character = message.charAt(index);
    	        if (Character.isLetter(character)) {
    	            if (Character.isUpperCase(character)) {
    	                upper++;
    	            } else {
    	                lower++;
    	            }
    	        }
    	    }
    	    if(spam.getConfig().getBoolean("Settings.Spam.AntiCaps.Enable")) {
    	    	// With LowerCase on, a message over the limit is lowercased and let through. The
    	    	// LowerCase check below then returns, so such messages are never cancelled.
    	    	if(spam.getConfig().getBoolean("Settings.Spam.AntiCaps.LowerCase")) {
        	    	if(message.length() < spam.getConfig().getLong("Settings.Spam.AntiCaps.StartCheck"))
        	    		return;
        	    	if(event.getPlayer().hasPermission("spamicide.bypass.caps"))
        	    		return;
        	    	double test = (upper / (upper+lower))*100; 
            	    if (test > spam.getConfig().getLong("Settings.Spam.AntiCaps.Percentage")) {
            	    	event.setMessage(event.getMessage().toLowerCase());
            	    	return;
            	    }
        		}
    			if(event.getPlayer().hasPermission("spamicide.bypass.caps"))
    	    		return;
    			// StartCheck is compared with the full length, not just the letters.
    			if(message.length() < spam.getConfig().getLong("Settings.Spam.AntiCaps.StartCheck"))
    	    		return;
    			if(spam.getConfig().getBoolean("Settings.Spam.AntiCaps.LowerCase"))
    				return;
    			// For "HELLO world", 5/10*100 = 50, which a Percentage of 50 lets through because
    			// the test is strictly greater. A message with no letters gives 0/0, which is NaN,
    			// and NaN compares false, so it is never cancelled.
    			double test = (upper / (upper+lower))*100; 
        	    if (test > spam.getConfig().getLong("Settings.Spam.AntiCaps.Percentage")) {
            		event.setCancelled(true);
            	    event.getPlayer().sendMessage(ChatColor.GOLD + "[Spamicide]  " + ChatColor.RED + "TURN OFF YOUR CAPS!");
            		for(Player p : event.getPlayer().getServer().getOnlinePlayers()) {
            			if(p.hasPermission("spamicide.alert.caps"))
            				p.sendMessage(ChatColor.GOLD + "[Spamicide] " + ChatColor.YELLOW + player.getDisplayName() + ChatColor.RED + " attempted to spam with CAPS");
            		}
            	    return;
            	}
    		}
	    } 
        
    
    public String getActualMessage(String msg) {
    	int index = msg.indexOf("> ");
		return msg.substring(index);
    }
}
