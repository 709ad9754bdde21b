package me.Garsanor.Spamicide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandIn;
import standin.StandIn.Client;

/** Part 001 in the stand-in server, players joining through the proxy's Settings.Port. */
class SpamicideTest {
	@TempDir
	Path dir;

	int proxy = StandIn.freePort();

	StandIn start(String settings) throws Exception {
		StandIn.config(dir, "Settings:\n  Port: " + proxy + "\n  Block-TOR: 'false'\n  Throttle: 50\n" + settings);
		return new StandIn(dir);
	}

	Client viaProxy(String name) throws Exception {
		return new Client(proxy, name);
	}

	@Test
	void startWritesEveryDefaultAndStopKeepsTheLockdown() throws Exception {
		try (StandIn server = start("")) {
			server.console("spam lockdown");
			server.await("This server is now on lockdown");
			server.stop();
		}
		String config = Files.readString(dir.resolve("plugins/Spamicide/config.yml"));
		for (String line : new String[] { "MaxConnections: 5", "Lockdown: 'true'", "Bandwidth: 10240", "Timeout: 20000",
				"TOR-List: https://check.torproject.org/torbulkexitlist", "Enable: true", "LowerCase: true", "StartCheck: 5",
				"Percentage: 50", "Kick: false", "- crap", "- shit", "LogoutTimer: 15" }) {
			assertTrue(config.contains(line), line);
		}
		try (StandIn server = new StandIn(dir)) {
			server.console("spam stats");
			server.await("Running: true");
			assertTrue(server.next().contains("** Banning new joins! **"));
		}
	}

	@Test
	void torExitIsRefusedAndBanned() throws Exception {
		Files.writeString(dir.resolve("exits.txt"), "127.0.0.1\n10.1.2.3\n");
		try (StandIn server = start("  Block-TOR: 'true'\n  TOR-List: file:exits.txt\n")) {
			server.console("spam stats");
			server.await("Loaded Proxies: 2");
			viaProxy("Al").awaitClosed();
			server.await("\"127.0.0.1\" is a proxy! Access denied.");
			server.console("banlist");
			assertTrue(server.await("IP bans:").contains("127.0.0.1"));
		}
	}

	@Test
	void unreadableTorListLeavesTheServerRunning() throws Exception {
		try (StandIn server = start("  Block-TOR: 'true'\n  TOR-List: file:missing.txt\n")) {
			server.console("spam stats");
			server.await("Loaded Proxies: 0");
			viaProxy("Al").await("Al joined");
		}
	}

	@Test
	void capsAreLowercased() throws Exception {
		try (StandIn server = start("")) {
			Client al = viaProxy("Al");
			Client bo = viaProxy("Bo");
			bo.await("Bo joined");
			al.send("HELLO THERE");
			bo.await("<Al> hello there");
		}
	}

	@Test
	void capsAreBlockedWithAnAlertAndOpsPass() throws Exception {
		try (StandIn server = start("  Spam:\n    AntiCaps:\n      LowerCase: false\n")) {
			server.console("op Op");
			server.await("Made Op");
			Client op = viaProxy("Op");
			op.await("Op joined");
			Client al = viaProxy("Al");
			op.await("Al joined");
			al.send("HELLO THERE");
			al.await("TURN OFF YOUR CAPS!");
			assertTrue(op.next().matches(".*Al.* attempted to spam with CAPS"));
			op.send("HELLO THERE");
			assertEquals("<Op> HELLO THERE", op.next());
		}
	}

	@Test
	void profanityWarnsAndKicks() throws Exception {
		try (StandIn server = start("  Spam:\n    Profanity:\n      Kick: true\n")) {
			Client al = viaProxy("Al");
			Client bo = viaProxy("Bo");
			al.await("Bo joined");
			al.send("what crap");
			al.await("You cannot say that!");
			bo.await("Al left the game");
		}
	}

	@Test
	void reloginWithinTheLogoutTimerIsRefused() throws Exception {
		// Straight to the server, whose port sees the quit at once; the proxy drops a closed client only at its Timeout.
		try (StandIn server = start("  Spam:\n    LogoutTimer: 2\n")) {
			Client bo = new Client(server.port, "Bo");
			bo.await("Bo joined");
			Client al = new Client(server.port, "Al");
			bo.await("Al joined");
			al.close();
			bo.await("Al left the game");
			new Client(server.port, "Al").await("You may not login for another 2 seconds");
			Thread.sleep(2100);
			new Client(server.port, "Al").send("back");
			assertEquals("<Al> back", bo.next());
		}
	}
}
