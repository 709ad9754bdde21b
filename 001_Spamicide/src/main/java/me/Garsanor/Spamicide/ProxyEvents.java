/*
 * Watches chat and logins for floods and sets the plugin's lockdown flags. Chat sent by the same
 * lowercased name within the same wall-clock second is cancelled and counted per player in Hurts
 * and overall in Spams. A player's third offense kicks them, and the hundredth overall offense
 * locks the server with isRejectingAll set. Logins and quits both raise AmntConnects, and more
 * than five before ResetSpams clears it locks the server the same way. Under a lockdown without
 * isRejectingAll, new players are refused, and their name and an address prefix are banned.
 */
package me.Garsanor.Spamicide;

import java.util.HashMap;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class ProxyEvents implements Listener
{
    Spamicide plugin;
    /**
     * Holds the last chat time in milliseconds for each lowercased name. Entries are only ever
     * added or overwritten here.
     */
    HashMap<String, Long> Message;
    /**
     * Holds spam offenses for each lowercased name. ResetChatSpams replaces the whole map.
     */
    HashMap<String, Integer> Hurts;
    int AmntConnects;
    int Spams;
 
    public ProxyEvents(Spamicide plugin)
    {
        this.plugin = plugin;
        Message = new HashMap<String, Long>();
        Hurts = new HashMap<String, Integer>();
    }
    
    public void ResetSpams()
    {
    	AmntConnects = 0;
    }
    public void ResetChatSpams()
    {
    	Spams = 0;
    	Hurts = new HashMap<String, Integer>();
    }
 
    public void RegisterEvents()
    {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
		System.out.println("Registered events.");
    }
    
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerQuit(PlayerQuitEvent event)
    {
    	AmntConnects++;
    }
    
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerChat(PlayerChatEvent event)
    {
    	String Name = event.getPlayer().getName().toLowerCase();
    	
    	if(Message.containsKey(Name))
    	{
    		long lastMessage = Message.get(Name);
    		long thisMessage = System.currentTimeMillis();
    		// Both times are cut to whole seconds before subtracting. Messages at 10.900 s and
    		// 11.100 s give 1 and pass, while 11.100 s and 11.900 s give 0 and are cancelled.
    		lastMessage /= 1000;
    		thisMessage /= 1000;
    		long DifferenceInSeconds = thisMessage - lastMessage;
    		
    		if(DifferenceInSeconds < 1)
    		{
    			event.setCancelled(true);
    			
    			event.getPlayer().sendMessage(ChatColor.RED + "Do not spam!");
    			for(int playerIndex = 0; playerIndex < plugin.getServer().getOnlinePlayers().length; playerIndex++)
    			{
    				Player recip = plugin.getServer().getOnlinePlayers()[playerIndex];
    				
    				if(recip.isOp())
    					recip.sendMessage(ChatColor.GOLD + "[Spamicide] \"" + ChatColor.WHITE + Name + ChatColor.RED + "\" is failing the spam test. Violations will result in an automatic lockdown.");
    			}
    			
    			//If a player has spammed chat 3+ times, kick them.
    			if(Hurts.containsKey(Name))
    			{
    				int Count = Hurts.get(Name);
    				Count++;
    				
    				// Offenses count 1, 2, 3, and the third and every later one kicks the player.
    				// The count keeps rising until ResetChatSpams.
    				if(Count >= 3)
        				event.getPlayer().kickPlayer(ChatColor.RED + "Do not spam!");
    				
    				Hurts.put(Name, Count);
    			}
    			else
    				Hurts.put(Name, 1);
    			
    			Spams++;
    			
    			if(Spams > 99)
    			{
    				System.out.println("[Spamicide] is too good for spam bots.");
    				plugin.getServer().broadcastMessage(ChatColor.RED + "***This server is now on lockdown***");
    				plugin.getServer().broadcastMessage(ChatColor.RED + "    All new joins are rejected!");
    				plugin.isLocked = true;
    				plugin.isRejectingAll = true;
        			event.getPlayer().kickPlayer(ChatColor.RED + "Do not spam!");
    			}
    		}
    	}
    	
    	//Update the message log
    	Message.put(Name, System.currentTimeMillis());
    }
    
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerLogin(PlayerLoginEvent event)
    {
    	boolean Before = false;
    	
		//Was this user on before?
		OfflinePlayer p = plugin.getServer().getOfflinePlayer(event.getPlayer().getName());
		
		if(p != null)
			Before = p.hasPlayedBefore();
    	
    	// This block runs when the server is unlocked or rejecting everyone, and the method
    	// returns at its end. The flags set inside it decide how later logins are treated.
    	if(!plugin.isLocked || plugin.isRejectingAll)
    	{
	    	if(plugin.isRejectingAll)
	    	{
	    		//If we're being spam-attacked, reject all new joins.
				event.disallow(PlayerLoginEvent.Result.KICK_OTHER, ChatColor.GOLD + "[Spamicide] " + ChatColor.RED + "This server is currently shielded from new logins.");
	    	}
	    	else
	    	{
		    	// Quits raise this counter too, but only logins test it. After three quits and two
		    	// logins the count is 5, so the next login makes it 6 and starts the lockdown.
		    	AmntConnects++;
		    	
		    	if(AmntConnects > 5)
		    	{
		    		//If we've seen more than 5 connects/quits this second - this is bad.
					System.out.println("[Spamicide] is too good for spam bots.");
					plugin.getServer().broadcastMessage(ChatColor.RED + "***This server is now on lockdown***");
					plugin.getServer().broadcastMessage(ChatColor.RED + "    All new joins are rejected!");
					plugin.isLocked = true;
					plugin.isRejectingAll = true;
					
					//Boot the user that tipped us over the edge
    				event.disallow(PlayerLoginEvent.Result.KICK_OTHER, ChatColor.GOLD + "[Spamicide] " + ChatColor.RED + "This server is currently shielded from new logins.");
					
					for(int playerIndex = 0; playerIndex < plugin.getServer().getOnlinePlayers().length; playerIndex++)
					{
						Player recip = plugin.getServer().getOnlinePlayers()[playerIndex];
						
						if(recip.isOp())
							recip.sendMessage(ChatColor.GOLD + "[Spamicide] " + ChatColor.RED + "We may be under attack from a spam bot! Undo the lockdown with /fep lock.");
					}
		    	}
	    	}
	    	return;
    	}
    	
    	// Execution gets here only when isLocked is set without isRejectingAll, the state the
    	// lockdown subcommand in Commands sets. Returning players still get in.
    	if(!plugin.isLocked || Before)
    	{
    		return;
    	}
    	
    	//Grab the public IP of this user from the local endpoint (what minecraft saw). Here be dragons.
    	String thatIP = "unknown";
    	
    	try
    	{
	    	String thisLocalIP = event.getPlayer().getAddress().toString();
			for(int clientIndex = 0; clientIndex < plugin.listener.Clients.size(); clientIndex++)
			{
				if(plugin.listener.Clients.get(clientIndex).getLocalEndpoint().equalsIgnoreCase(thisLocalIP))
				{
					//Use the remote address of the proxied socket, without its last octet.
					thatIP = plugin.listener.Clients.get(clientIndex).In.getInetAddress().getHostAddress();
					thatIP = thatIP.substring(0, thatIP.lastIndexOf("."));
				}
			}
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	
    	//Reject all connections and tell the user. Here be dragons.
    	System.out.println("[Spamicide] The server is on lockdown: " + p.getName() + " (" + thatIP + ") banned.");
    	
		for(int playerIndex = 0; playerIndex < plugin.getServer().getOnlinePlayers().length; playerIndex++)
		{
			Player recip = plugin.getServer().getOnlinePlayers()[playerIndex];
			
			if(recip.isOp())
				recip.sendMessage(ChatColor.RED + "[Spamicide] Denied new connection from \"" + p.getName() + "\".");
		}
		
		// The IP string built above is banned first, then the player's name, and then the login is
		// refused.
		plugin.getServer().banIP(thatIP);
		
		p.setBanned(true);
		
		event.disallow(PlayerLoginEvent.Result.KICK_OTHER, ChatColor.GOLD + "[Spamicide] " + ChatColor.RED + "This server is currently shielded from new logins.");
    }
}
