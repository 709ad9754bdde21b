/*
 * A low-priority housekeeping thread for the proxy listener that loops about every 50 ms until
 * Stop clears running. Each pass closes and removes broken or disconnected clients, giving broken
 * ones a strike first. When the minute changes, it clears strikes, refreshes the proxy list and
 * resets chat spam counts. When the second changes, it saves and zeroes the traffic totals and
 * resets connect counts.
 */
package me.Garsanor.Spamicide;

import java.util.Calendar;

public class ProxyFilter extends Thread
{
	private ProxyListener parent;
	private boolean running;
	private int ThisMinute;
	private int ThisSecond;
	
	public ProxyFilter(ProxyListener Parent)
	{
		parent = Parent;
		running = true;
		// Starting one below the current minute makes the first pass do the per-minute work at
		// once.
		ThisMinute = Calendar.getInstance().get(Calendar.MINUTE) - 1;
		this.setPriority(Thread.MIN_PRIORITY);
	}
	
	public void Stop()
	{
		running = false;
	}
	
	@Override
	public void run()
	{
		while(running)
		{
			try
			{
				for(int i = 0; i < parent.Clients.size() && running; i++)
				{
					ProxyClient c = parent.Clients.get(i);
					
					if(c.isBroken())
					{
						parent.MakeStrike(c);
						c.Close();
						c = null;
						parent.Clients.remove(i);
					}
					else if(!c.isConnected())
					{
						c.Close();
						parent.Clients.remove(i);
						c = null;
					}
				}
				
				if(ThisMinute != Calendar.getInstance().get(Calendar.MINUTE))
				{
					ThisMinute = Calendar.getInstance().get(Calendar.MINUTE);
					
					//This minute has expired, clear the strikes we applied against messed up clients
					synchronized(parent)
					{
						parent.Strikes.clear();
					}
					//Do we have an update for our proxy list (TOR/Open Proxy/etc)?
					parent.UpdateProxies();
					
					parent.ResetChatSpams();
				}
				
				if(ThisSecond != Calendar.getInstance().get(Calendar.SECOND))
				{
					ThisSecond = Calendar.getInstance().get(Calendar.SECOND);
					// Upstream and Downstream are totals since the last second boundary. Copying
					// them to LastUpstream and LastDownstream before zeroing keeps the last full
					// second's figures for reporting.
					parent.LastUpstream = parent.Upstream;
					parent.LastDownstream = parent.Downstream;
					parent.Upstream = 0;
					parent.Downstream = 0;
					parent.ResetSpams();
				}
				
				try
				{
					Thread.sleep(50);
				}
				catch(Exception e)
				{
					continue;
				}
			}
			catch(Exception ex)
			{
				continue;
			}
		}
	}
}
