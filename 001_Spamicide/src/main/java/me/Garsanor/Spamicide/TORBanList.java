package me.Garsanor.Spamicide;

import java.util.ArrayList;

public class TORBanList {

	private ArrayList<String> Bans = new ArrayList<String>();

	public void DownloadBans() {
		throw new Error("Unresolved compilation problem: \n\tDuplicate local variable inputLine\n");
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
