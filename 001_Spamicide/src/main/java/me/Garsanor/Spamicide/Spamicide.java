/*
 * Bukkit plugin entry point that sets up the connection listener and the chat spam listeners and
 * keeps the lockdown flag between runs. onEnable first writes any missing default settings, saves
 * and reloads them, and then reads them to register the /spam executor and listeners, build the
 * TOR list, and start a ProxyListener. onDisable saves the lockdown flag and stops the listener,
 * so the next enable starts a fresh one. The remaining methods pass calls on to the event handler,
 * the TOR list or the listener.
 */
package me.Garsanor.Spamicide;

import java.util.Arrays;
import java.util.logging.Logger;

import me.Garsanor.Spamicide.listeners.CapsPlayerListener;
import me.Garsanor.Spamicide.listeners.ProfanityPlayerListener;
import me.Garsanor.Spamicide.listeners.SpamPlayerListener;

import org.bukkit.plugin.java.JavaPlugin;

public class Spamicide extends JavaPlugin {

	public ProxyListener listener;
	private Commands Exec;
	private ProxyEvents events;
	private TORBanList tor;

	public boolean isBlockingTOR = false;

	/**
	 * Saved to Settings.Lockdown on disable and read back at the end of onEnable.
	 */
	public boolean isLocked = false;

	/**
	 * When true, ProxyListener refuses every new connection, and a client over the concurrency
	 * limit also gets its address prefix banned.
	 */
	public boolean isRejectingAll = false;

	public static Logger log = Logger.getLogger("Minecraft");

	// Seconds a player who quit must wait before logging in again.
	public static int logouttimer;

	@Override
	public void onEnable() {
			// Each default is written only if its key is missing, so values the user set are kept;
			// saving and reloading afterwards means the reads below see the stored file.
			try {
				this.reloadConfig();
				if (this.getConfig().isSet("Settings.MaxConnections") == false) {
					this.getConfig().set("Settings.MaxConnections", 5);
				}
				if (this.getConfig().isSet("Settings.Lockdown") == false) {
					// Lockdown and Block-TOR are stored as the strings "true"/"false" and later
					// compared as text, not read as booleans.
					this.getConfig().set("Settings.Lockdown", "false");
				}
				if (this.getConfig().isSet("Settings.Throttle") == false) {
					this.getConfig().set("Settings.Throttle", 500);
				}
				if (this.getConfig().isSet("Settings.Bandwidth") == false) {
					this.getConfig().set("Settings.Bandwidth", 10240);
				}
				if (this.getConfig().isSet("Settings.Timeout") == false) {
					this.getConfig().set("Settings.Timeout", 20000);
				}
				if (this.getConfig().isSet("Settings.Port") == false) {
					this.getConfig().set("Settings.Port", 25565);
				}
				if (this.getConfig().isSet("Settings.Block-TOR") == false) {
					this.getConfig().set("Settings.Block-TOR", "true");
				}
				if (this.getConfig().isSet("Settings.TOR-List") == false) {
					this.getConfig().set("Settings.TOR-List", "https://check.torproject.org/torbulkexitlist");
				}
				if (this.getConfig().isSet("Settings.Spam.AntiCaps.Enable") == false) {
					this.getConfig().set("Settings.Spam.AntiCaps.Enable", true);
				}
				if (this.getConfig().isSet("Settings.Spam.AntiCaps.LowerCase") == false) {
					this.getConfig().set("Settings.Spam.AntiCaps.LowerCase", true);
				}
				if (this.getConfig().isSet("Settings.Spam.AntiCaps.StartCheck") == false) {
					this.getConfig().set("Settings.Spam.AntiCaps.StartCheck", 5);
				}
				if (this.getConfig().isSet("Settings.Spam.AntiCaps.Percentage") == false) {
					this.getConfig().set("Settings.Spam.AntiCaps.Percentage", 50);
				}
				if (this.getConfig().isSet("Settings.Spam.Profanity.Enable") == false) {
					this.getConfig().set("Settings.Spam.Profanity.Enable", true);
				}
				if (this.getConfig().isSet("Settings.Spam.Profanity.Kick") == false) {
					this.getConfig().set("Settings.Spam.Profanity.Kick", false);
				}
				if (this.getConfig().isSet("Settings.Spam.Profanity.list") == false) {
					this.getConfig().set("Settings.Spam.Profanity.list", Arrays.asList("crap", "shit"));
				}
				if (this.getConfig().isSet("Settings.Spam.LogoutTimer") == false) {
					this.getConfig().set("Settings.Spam.LogoutTimer", 15);
				}
				this.saveConfig();
				this.reloadConfig();
			} catch (Exception ex) {
				// Even after a failure the config is saved and reloaded, so the reads below use
				// whatever values it now holds.
				this.saveConfig();
				this.reloadConfig();
			}
			this.Exec = new Commands(this);
			this.getCommand("spam").setExecutor(Exec);
			int MaxConnections = this.getConfig().getInt(
					"Settings.MaxConnections");
			int Throttle = this.getConfig().getInt("Settings.Throttle");
			int Bandwidth = this.getConfig().getInt("Settings.Bandwidth");
			int Timeout = this.getConfig().getInt("Settings.Timeout");
			int Port = this.getConfig().getInt("Settings.Port");
			String Tor = this.getConfig().getString("Settings.Block-TOR");
			logouttimer = this.getConfig().getInt("Settings.Spam.LogoutTimer");
			// Any other value leaves tor null, so isProxy gives false and TotalProxies gives 0.
			// The new list holds no addresses until UpdateProxies triggers a download.
			if (Tor.toLowerCase().equals("true")) {
				tor = new TORBanList(this.getConfig().getString("Settings.TOR-List"));
			}
			// Held false while listeners and the proxy start, then restored from the config below.
			isLocked = false;
			events = new ProxyEvents(this);
			events.RegisterEvents();
			new CapsPlayerListener(this);
			this.getServer().getPluginManager().registerEvents(new ProfanityPlayerListener(this), this);
			this.getServer().getPluginManager().registerEvents(new SpamPlayerListener(), this);
			// onDisable stops the listener and closes its socket, so each enable builds a new one.
			if (listener == null) {
				System.out.println("[Spamicide] Starting proxy...");
				this.listener = new ProxyListener(this, Bandwidth,
						MaxConnections, Timeout, Throttle, Port);
				listener.start();
			}
			// trim and the case-insensitive test accept values like " TRUE ".
			isLocked = this.getConfig().get("Settings.Lockdown").toString().trim()
					.equalsIgnoreCase("true");
			System.out.println("[Spamicide] Enabled!");
	}
	
	@Override
	public void onDisable() {

		// Reloads first so that only the Lockdown value differs from what is on disk when it is
		// saved.
		this.reloadConfig();
		if (isLocked) {
			// Stored as text to match the string parse in onEnable.
			this.getConfig().set("Settings.Lockdown", "true");
		} else {
			this.getConfig().set("Settings.Lockdown", "false");
		}
		this.saveConfig();
		if (listener != null) {
			listener.Stop();
			listener = null;
		}
	}

	public void ResetSpamCount() {
		events.ResetSpams();
	}
	
	public void ResetchatSpamCount() {
		events.ResetChatSpams();
	}
	
	public int Upstream() {
		// Needs a live listener, which exists only between onEnable and onDisable.
		return this.listener.LastUpstream;
	}

	public void UpdateProxies() {
		if (this.tor != null) {
			this.tor.DownloadBans();
		}
	}
	
	/**
	 * Requires an exact string match against a line of the downloaded list.
	 */
	public boolean isProxy(String IP) {
		return this.tor != null && this.tor.isTORProxy(IP);
	}

	public int TotalProxies() {
		int result = 0;
		if (this.tor != null) {
			result += tor.size();
		}
		return result;
	}

	public int Downstream() {
		return this.listener.LastDownstream;
	}

	public boolean isListenerRunning() {
		if (listener == null) {
			return false;
		}
		return listener.isRunning();
	}
}
