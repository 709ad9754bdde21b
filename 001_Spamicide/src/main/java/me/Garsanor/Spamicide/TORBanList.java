package me.Garsanor.Spamicide;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

public class TORBanList {

	private ArrayList<String> Bans = new ArrayList<String>();

	// Where the exit list is read from, one address a line (Settings.TOR-List).
	private String ListURL;

	public TORBanList(String ListURL) {
		this.ListURL = ListURL;
	}

	/**
	 * Replaces the list with the one read from ListURL. A failed read is logged and keeps the old
	 * list.
	 */
	public void DownloadBans() {
		ArrayList<String> Downloaded = new ArrayList<String>();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new URL(ListURL).openStream()));
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				if (!inputLine.trim().equals("")) {
					Downloaded.add(inputLine.trim());
				}
			}
			in.close();
			Bans = Downloaded;
		} catch (Exception ex) {
			System.out.println("[Spamicide] Failed to download the TOR list: " + ex.getMessage());
		}
	}

	public int size() {
		return Bans.size();
	}
	
	/**
	 * Exact string match only, so a subnet or prefix entry never matches.
	 */
	public boolean isTORProxy(String IP) {
		for(int i = 0; i < Bans.size(); i++) {
			String thisIP = Bans.get(i);
			if(thisIP.equals(IP)) {
				return true;
			}
		}
		return false;
	}
}
