/*
 * Relays one player's connection to the server. The accepted socket In is paired with a new socket
 * Out to the server's IP and port, and run polls both for available bytes and copies them across.
 * Data from the player counts toward a per-second limit and refreshes an idle timer. Breaking
 * either limit closes both sockets and sets Broken, which ProxyFilter reads to strike and remove
 * the client. Traffic in both directions is added to the listener's Upstream and Downstream
 * totals.
 */
package me.Garsanor.Spamicide;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.bukkit.ChatColor;

public class ProxyClient extends Thread
{
	public Socket In;
	private Socket Out;
	private ProxyListener Parent;
	private int BytesThisSecond;
	private long LastSentTicks;
	private long LastSecondTicks;
	private boolean Broken;
	public ProxyClient(Socket s, ProxyListener parent)
	{
		In = s;
		Parent = parent;
		BytesThisSecond = 0;
		LastSentTicks = System.nanoTime();
		Broken = false;
		// Sizing the buffers and the 3500 ms connect can each fail without stopping construction.
		// The failure is only logged, so the client may start with Out unconnected.
		Out = new Socket();
		
		//Size the socket buffers to the allowed bytes per second
		try
		{
			Out.setSendBufferSize(Parent.BytesPerSecond);
			Out.setReceiveBufferSize(Parent.BytesPerSecond);
			In.setSendBufferSize(Parent.BytesPerSecond);
			In.setReceiveBufferSize(Parent.BytesPerSecond);
		}
		catch(Exception ex)
		{
			System.out.println(ChatColor.GOLD + "[Spamicide] " + ChatColor.RED + "Failed to set buffer sizes for socket (still connected): " + ex.getMessage());
		}
		
    	SocketAddress addr = new InetSocketAddress(Parent.getServer().getIp(),Parent.getServer().getPort());
		try {
			Out.connect(addr,3500);
		} catch (IOException e)
		{
			System.out.println("[Spamicide] Failed to connect to Bukkit!");
			e.printStackTrace();
		}
	}
	
	public boolean isBroken()
	{
		return Broken;
	}
	
	public void Close()
	{
		try
		{
			In.close();
			Out.close();
		}
		catch(IOException ex)
		{
		}
	}
	
	public boolean isConnected()
	{
		if(In == null) return false;
		if(Out == null) return false;
		
		if(In.isConnected() && Out.isConnected())
			return true;
		else
			return false;
	}
	
	public String getLocalEndpoint()
	{
		// This is the address the server sees for the relayed player. Commands and ProxyEvents
		// compare it with Player.getAddress().toString().
		return Out.getLocalSocketAddress().toString();
	}
	
	public String getLocalOutEndpoint()
	{
		return Out.getInetAddress().getHostAddress();
	}
	
	@Override
	public void run()
	{
		while(true)
		{
			try
			{
				if(In == null) return;
				if(Out == null) return;
				
				// available() reports only bytes readable without blocking, so a pass with no
				// traffic falls straight through to the rate and timeout checks.
				if(In.getInputStream().available() > 0)
				{
					//Incoming packet; proxy to server
					byte[] Incoming = new byte[In.getInputStream().available()];
					In.getInputStream().read(Incoming);
					BytesThisSecond += Incoming.length;
					// BytesThisSecond counts only player-to-server data, so the rate limit applies
					// to what the player sends, not to what the server returns.
					Parent.Downstream += Incoming.length;
					Out.getOutputStream().write(Incoming);
					
					//Updated our heart beat count
					LastSentTicks = System.nanoTime();
					
					Incoming = null;
				}
				
				if(Out.getInputStream().available() > 0)
				{
					//Outgoing packet; proxy to client
					byte[] Outgoing = new byte[Out.getInputStream().available()];
					Out.getInputStream().read(Outgoing);
					Parent.Upstream += Outgoing.length;
					In.getOutputStream().write(Outgoing);
					Outgoing = null;
				}
				
				//Analyze
				
				long Difference = System.nanoTime() - LastSecondTicks;
				
				// After the division this is milliseconds, so the byte count is checked and reset
				// once more than a second has passed.
				Difference /= 1000000;
				
				// With BytesPerSecond at 4096, a player who sends 5000 bytes within one window is
				// disconnected when the window closes. A player who sends 4000 bytes has the count
				// reset and carries on.
				if(Difference > 1000)
				{
					LastSecondTicks = System.nanoTime();
					//This 'second' has expired
					if(BytesThisSecond > Parent.BytesPerSecond)
					{
						//Too much data, terminate
						System.out.println("[Spamicide] \"" + In.getRemoteSocketAddress() + "\": too much data.");
						Broken = true;
						In.close();
						Out.close();
						return;
					}
					BytesThisSecond = 0;
				}
				
				Difference = System.nanoTime() - LastSentTicks;
				
				Difference /= 1000000;
				
				// Difference is in milliseconds since the player last sent data, so Timeout is
				// compared as milliseconds. Server-to-player traffic does not keep a silent player
				// alive.
				if(Difference > Parent.Timeout)
				{
					//Client timed out
					System.out.println("[FrontEndProxy] \"" + In.getRemoteSocketAddress() + "\": timed out.");
					Broken = true;
					In.close();
					Out.close();
					return;
				}
				
				//Save CPU
				if(Parent.Upstream < 1024 | Parent.Downstream < 1024)
					Thread.sleep(3);
				else if (Parent.Upstream > 4096 | Parent.Downstream > 4096)
					Thread.sleep(1);
			}
			catch (IOException ex)
			{
				// An I/O error while both sockets still report connected is treated as passing,
				// and the loop retries. Otherwise the client is marked Broken and the thread ends.
				if(In.isConnected() && Out.isConnected())
					continue;
				else
				{
					Broken = true;
					System.out.println("\"" + In.getRemoteSocketAddress().toString() + "\": " + ex.getMessage());
					return;
				}
			} catch (Exception ex)
			{
				System.out.println("\"" + In.getRemoteSocketAddress().toString() + "\": " + ex.getMessage());
			}
		}
	}
}
