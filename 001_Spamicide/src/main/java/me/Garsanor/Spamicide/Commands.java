/*
 * Handles the plugin's admin command. The sender needs the spam.admin permission, and the first
 * argument then selects stats, whois or lockdown. Stats reads the traffic, proxy and strike counts
 * from the parent plugin and its listener. Whois maps each online player to the real remote
 * address of the proxied connection behind them. Lockdown toggles the parent's isLocked flag,
 * which the login handler checks. A missing or unknown subcommand returns false, so Bukkit prints
 * the command's usage text.
 */
package me.Garsanor.Spamicide;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class Commands implements CommandExecutor
{
	Spamicide Parent;
	public Commands(Spamicide Parent)
	{
		this.Parent = Parent;
	}
	
	/**
	 * A denied permission also returns true, so Bukkit adds no usage text after the red refusal.
	 */
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
		if(!sender.hasPermission("spam.admin"))
		{
			sender.sendMessage(ChatColor.RED + "You don't have permission.");
			return true;
		}
		
		if(args == null)
		{
    		sender.sendMessage(ChatColor.RED + "Invalid usage:");
            return false;
		}
		
		if(args.length == 0)
		{
    		sender.sendMessage(ChatColor.RED + "Invalid usage:");
            return false;
		}

		// Subcommand names are matched case-insensitively, so STATS and stats behave the same.
		if(args[0].toLowerCase().equals("stats"))
		{
			sender.sendMessage(ChatColor.GOLD + "Spamicide Statistics:");
			sender.sendMessage(ChatColor.WHITE + " Running: " + Parent.isListenerRunning());
			if(Parent.isLocked)
				sender.sendMessage(ChatColor.RED + " ** Banning new joins! **");
			sender.sendMessage(ChatColor.WHITE + " Loaded Proxies: " + Parent.TotalProxies() + " (TOR, etc)");
			
			// The unit is chosen by size. For 2,097,152 bytes/sec, one division gives 2048, which
			// is over 1024, so it prints 2 mb/sec. For 5000, the first test fails and the second
			// passes, so it prints 5000/1024 kb/sec.
			if(Parent.Upstream() / 1024 > 1024)
				sender.sendMessage(ChatColor.WHITE + " Upstream/Out: " + Parent.Upstream() / 1024 / 1024 + " mb/sec");
			else if(Parent.Upstream() > 1024)
				sender.sendMessage(ChatColor.WHITE + " Upstream/Out: " + Parent.Upstream() / 1024 + " kb/sec");
			else
				sender.sendMessage(ChatColor.WHITE + " Upstream/Out: " + Parent.Upstream() + " bytes/sec");
			
			if(Parent.Downstream() / 1024 > 1024)
				sender.sendMessage(ChatColor.WHITE + " Downstream/In: " + Parent.Downstream() / 1024 / 1024 + " mb/sec");
			else if(Parent.Downstream() > 1024)
				sender.sendMessage(ChatColor.WHITE + " Downstream/In: " + Parent.Downstream() / 1024 + " kb/sec");
			else
				sender.sendMessage(ChatColor.WHITE + " Downstream/In: " + Parent.Downstream() + " bytes/sec");
			
			sender.sendMessage(ChatColor.WHITE + " Strikes: " + Parent.listener.Strikes.size());
			sender.sendMessage(ChatColor.WHITE + " Connections: " + Parent.listener.Clients.size());
		}
		else if(args[0].toLowerCase().equals("whois"))
		{
			if(args.length == 1)
			{
				// The server sees each player at the local address of the proxy's outgoing socket.
				// Matching that string against getLocalEndpoint finds the ProxyClient carrying the
				// player, and its incoming socket's remote address is printed.
				for(int playerIndex = 0; playerIndex < Parent.getServer().getOnlinePlayers().length; playerIndex++)
				{
					String thisLocalIP = Parent.getServer().getOnlinePlayers()[playerIndex].getAddress().toString();
					String thisUsername = Parent.getServer().getOnlinePlayers()[playerIndex].getDisplayName();
					
					for(int clientIndex = 0; clientIndex < Parent.listener.Clients.size(); clientIndex++)
					{
						if(Parent.listener.Clients.get(clientIndex).getLocalEndpoint().equalsIgnoreCase(thisLocalIP))
						{
							sender.sendMessage("  " + thisUsername + ": " + Parent.listener.Clients.get(clientIndex).In.getRemoteSocketAddress().toString());
							break;
						}
					}
				}
			}
			else
			{
				for(int playerIndex = 0; playerIndex < Parent.getServer().getOnlinePlayers().length; playerIndex++)
				{
					String thisLocalIP = Parent.getServer().getOnlinePlayers()[playerIndex].getAddress().toString();
					String thisUsername = Parent.getServer().getOnlinePlayers()[playerIndex].getDisplayName();
					
					for(int clientIndex = 0; clientIndex < Parent.listener.Clients.size(); clientIndex++)
					{
						// There is no break here, so every match is printed. The name test is a
						// case-insensitive prefix, so "ab" matches both Abe and Abby.
						if(Parent.listener.Clients.get(clientIndex).getLocalEndpoint().equalsIgnoreCase(thisLocalIP))
							if( thisUsername.toLowerCase().startsWith(args[1].toLowerCase()))
								sender.sendMessage("  " + thisUsername + ": " + Parent.listener.Clients.get(clientIndex).In.getRemoteSocketAddress().toString());
					}
				}
			}
		}
		else if(args[0].toLowerCase().equals("lockdown"))
		{
			// Both branches clear isRejectingAll. A manual lockdown therefore turns away only
			// players who have not played before, and turning it off also lifts a lockdown set by
			// automatic spam detection.
			if(Parent.isLocked)
			{
				sender.sendMessage(ChatColor.GREEN + "Now accepting new clients.");
				Parent.isLocked = false;
				Parent.isRejectingAll = false;
			}
			else if(!Parent.isLocked)
			{
				Parent.getServer().broadcastMessage(ChatColor.RED + "***This server is now on lockdown***");
				Parent.getServer().broadcastMessage(ChatColor.RED + "     All new joins are rejected!");
				Parent.isLocked = true;
				Parent.isRejectingAll = false;
			}
		}
		else
		{
    		sender.sendMessage(ChatColor.RED + "Invalid usage:");
            return false;
		}
		return true;
    }
}
