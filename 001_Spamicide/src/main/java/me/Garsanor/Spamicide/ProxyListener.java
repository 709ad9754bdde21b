/*
 * Accepts TCP connections on the configured port in its own thread and either hands each one to a
 * new ProxyClient thread or closes it. A connection is refused when the plugin rejects all, when
 * its address matches a server IP ban as a substring either way, when the plugin reports it as a
 * proxy (the address is then banned), or when MaxConcurrent listed clients already share its
 * address. That last case adds a strike through MakeStrike, which bans the address prefix once it
 * reaches ten strikes. The constructor binds the socket and starts a ProxyFilter on this listener,
 * and Stop ends the loop by closing the socket.
 */
package me.Garsanor.Spamicide;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Server;

public class ProxyListener extends Thread {

	private Spamicide Plugin;

	public int BytesPerSecond;
	public int MaxConcurrent;
	public int Timeout;
	public int Throttle;

	public int Upstream;
	public int Downstream;
	public int LastUpstream;
	public int LastDownstream;

	/**
	 * Maps an address prefix such as "1.2.3." to its strike count; it is read and written only
	 * inside the synchronized MakeStrike overloads.
	 */
	public HashMap<String, Integer> Strikes;

	/**
	 * Accepted clients are added by the accept loop, which counts them per address to enforce
	 * MaxConcurrent.
	 */
	public List<ProxyClient> Clients = Collections.synchronizedList(new ArrayList<ProxyClient>());

	private ServerSocket Listener;
	private ProxyFilter Filter;

	private boolean Running;

	public ProxyListener(Spamicide parent, int bytesPerSecond,
			int maxConcurrent, int timeout, int throttle, int port) {
		Strikes = new HashMap<String, Integer>();
		Plugin = parent;
		BytesPerSecond = bytesPerSecond;
		MaxConcurrent = maxConcurrent;
		Timeout = timeout;
		Throttle = throttle;
		try {
			Listener = new ServerSocket();
			SocketAddress addr = new InetSocketAddress(port);
			// Binds the wildcard address with a backlog of 64. If binding fails, isRunning returns
			// false and each accept in run fails, so the loop just sleeps Throttle between tries.
			Listener.bind(addr, 64);
		} catch (IOException e) {
			System.out.println("[Spamicide] Failed to make socket.");
		}
		setPriority(Thread.MIN_PRIORITY);
		Running = true;
		Filter = new ProxyFilter(this);
		Filter.start();
	}

	public Server getServer() {
		return Plugin.getServer();
	}

	public boolean isRunning() {
		if (Listener == null) {
			return false;
		}
		if ((!Listener.isBound()) | Listener.isClosed()) {
			return false;
		}
		return true;
	}

	/**
	 * Clears the flag, stops the filter and closes the socket, so the blocking accept returns and
	 * the loop ends.
	 */
	public void Stop() {
		Running = false;
		Filter.Stop();
		try {
			Listener.close();
		} catch (Exception e) {
		}
	}

	public void UpdateProxies() {
		Plugin.UpdateProxies();
	}

	public void ResetSpams() {
		Plugin.ResetSpamCount();
	}

	public void ResetChatSpams() {
		Plugin.ResetchatSpamCount();
	}

	public void run() {
		while (Running) {
			try {
				Socket s = null;
				try {
					// Blocks until a client connects; after Stop closes the socket it throws,
					// leaving s null.
					s = Listener.accept();
				} catch (Exception ex) {
				}
				if (s != null) {
					boolean Banned = Plugin.isRejectingAll;
					int i = 0;
					Object[] bans = getServer().getIPBans().toArray();
					for (i = 0; i < bans.length; i++) {
						String thisBan = bans[i].toString();
						if (!thisBan.equals("")) {
							if (thisBan.contains(s.getInetAddress()
									.getHostAddress())) {
								Banned = true;
								break;
							} else if (s.getInetAddress().getHostAddress()
									.contains(thisBan)) {
								Banned = true;
								break;
							}
						}
					}
					if (!Banned) {
						// Checked only if no ban matched already, and a hit also adds the host
						// address to the server's IP bans.
						if (Plugin.isProxy(s.getInetAddress().getHostAddress())) {
							Banned = true;
							getServer().banIP(
									s.getInetAddress().getHostAddress());
							System.out.println("[Spamicide] Address \""
									+ s.getInetAddress().getHostAddress()
									+ "\" is a proxy! Access denied.");
						}
					}
					int Num = 0;
					for (i = 0; i < Clients.size(); i++) {
						String thisIP = Clients.get(i).In
								.getRemoteSocketAddress().toString();
						thisIP = thisIP
								.substring(0, thisIP.indexOf(":"));
						thisIP = thisIP.replace("/", "");
						if (thisIP.equalsIgnoreCase(s.getRemoteSocketAddress()
								.toString())
								| (thisIP.toLowerCase().contains(s
										.getRemoteSocketAddress().toString()))
								| (s.getRemoteSocketAddress().toString().toLowerCase()
										.contains(thisIP.toLowerCase()))) {
							Num++;
							// With MaxConcurrent 5 and four listed clients from one address, Num
							// reaches 4 and the connection is accepted; the next one reaches 5 and
							// is refused.
							if (Num >= MaxConcurrent) {
								Banned = true;
								MakeStrike(s);
								if (Plugin.isRejectingAll) {
									getServer().banIP(
											s.getInetAddress()
													.getHostAddress()
													.substring(
															0,
															s.getInetAddress()
																	.getHostAddress()
																	.lastIndexOf(
																			".")));
								}
								break;
							}
						}
					}
					if (!Banned) {
						ProxyClient c = new ProxyClient(s, this);
						c.start();
						Clients.add(c);
						// Pauses Throttle ms after each accepted client, so with 500 at most about
						// two are taken per second.
						Thread.sleep(Throttle);
					} else {
						Thread.sleep(1);
						try {
							// Disables linger so close returns at once instead of waiting to flush
							// data.
							s.setSoLinger(false, 1);
							s.setReuseAddress(true);
							s.close();
						} catch (Exception e) {
						}
					}

				} else {
					// Also reached once Stop has closed the socket, after which the while test
					// sees Running false and ends the thread.
					Thread.sleep(Throttle);
				}
			} catch (Exception e) {
				System.out.println("[Spamicide] Problem accepting client:");
				e.printStackTrace();
			}
		}
	}

	public HashMap<String, Integer> Strikes() {
		return this.Strikes;
	}

	// Counts a strike against the client's subnet; the subnet is banned at ten strikes.
	public synchronized void MakeStrike(ProxyClient c) {
		int i = 0;
		Object[] bans = getServer().getIPBans().toArray();
		for (i = 0; i < bans.length; i++) {
			String thisBan = bans[i].toString();
			if (!thisBan.equals("")) {
				if (thisBan.contains(c.In.getRemoteSocketAddress().toString())) {
					return;
				} else if (c.In.getRemoteSocketAddress().toString()
						.contains(thisBan)) {
					return;
				}
			}
		}
		for (i = 0; i < Strikes.size(); i++) {
			String IP = c.In.getRemoteSocketAddress().toString();
			int SubNetEnd = IP.lastIndexOf(".");
			IP = IP.substring(0, SubNetEnd + 1);
			IP = IP.replace("/", "");
			String thisIP = Strikes.keySet().toArray()[i].toString();
			if (thisIP.contains(IP)) {
				// Pairs the i-th key with the i-th value taken from the same map, so the count
				// belongs to thisIP.
				Integer StrikeCount = (Integer) Strikes.values().toArray()[i];
				// A stored count of 9 becomes 10 here, so the prefix is banned on its tenth strike
				// and its entry removed.
				if ((StrikeCount + 1) >= 10) {
					Plugin.getServer().banIP(IP);
					System.out
							.println(ChatColor.RED
									+ "\""
									+ IP
									+ "\": Too many strikes; Subnet IP Banned.");
					for (int j = 0; j < Plugin.getServer().getOnlinePlayers().length; j++) {
						if (Plugin.getServer().getOnlinePlayers()[j].isOp()) {
							Plugin.getServer()
									.getOnlinePlayers()[j]
									.sendMessage(ChatColor.RED
											+ "DoS protection was triggered! Subnet IP address \""
											+ IP + "\" banned.");
						}
					}
					Strikes.remove(thisIP);
				} else {
					Strikes.put(IP, StrikeCount + 1);
				}
				return;
			}
		}
		// Reached only when no key matched, so a new prefix starts at one strike.
		if (i == Strikes.size()) {
			String IP = c.In.getRemoteSocketAddress().toString();
			int SubNetEnd = IP.lastIndexOf(".");
			IP = IP.substring(0, SubNetEnd + 1);
			IP = IP.replace("/", "");
			Strikes.put(IP, 1);
		}
	}

	// Counts a strike against the socket's subnet; the subnet is banned at ten strikes.
	public synchronized void MakeStrike(Socket c) {
		int i = 0;
		Object[] bans = getServer().getIPBans().toArray();
		for (i = 0; i < bans.length; i++) {
			String thisBan = bans[i].toString();
			if (!thisBan.equals("")) {
				if (thisBan.contains(c.getRemoteSocketAddress().toString())) {
					return;
				} else if (c.getRemoteSocketAddress().toString()
						.contains(thisBan)) {
					return;
				}
			}
		}
		for (i = 0; i < Strikes.size(); i++) {
			String IP = c.getRemoteSocketAddress().toString();
			int SubNetEnd = IP.lastIndexOf(".");
			IP = IP.substring(0, SubNetEnd + 1);
			IP = IP.replace("/", "");
			String thisIP = Strikes.keySet().toArray()[i].toString();
			if (thisIP.contains(IP)) {
				Integer StrikeCount = (Integer) Strikes.values().toArray()[i];
				if ((StrikeCount + 1) >= 10) {
					Plugin.getServer().banIP(IP);
					System.out.println("\"" + IP
							+ "\": Too many strikes; Subnet IP Banned.");
					for (int j = 0; j < Plugin.getServer().getOnlinePlayers().length; j++) {
						if (Plugin.getServer().getOnlinePlayers()[j].isOp()) {
							Plugin.getServer()
									.getOnlinePlayers()[j]
									.sendMessage(ChatColor.RED
											+ "DoS protection was triggered! Subnet IP address \""
											+ IP + "\" banned.");
						}
					}
					Strikes.remove(thisIP);
				} else {
					Strikes.put(IP, StrikeCount + 1);
				}
				return;
			}
		}
		if (i == Strikes.size()) {
			String IP = c.getRemoteSocketAddress().toString();
			int SubNetEnd = IP.lastIndexOf(".");
			IP = IP.substring(0, SubNetEnd + 1);
			IP = IP.replace("/", "");
			Strikes.put(IP, 1);
		}
	}

}
