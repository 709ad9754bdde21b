/*
 * Runs the Spamicide plugin end to end on a StandIn over a fresh temporary directory: start writes
 * a config.yml with the proxy on its own free port, TOR blocking off and Throttle 50, followed by
 * the test's own settings. Clients reach the server either through the proxy (viaProxy) or
 * straight at server.port. Tests type console commands and read console or client lines with await
 * and next. Bursts counted per second begin with StandIn.atSecondStart.
 */
package me.Garsanor.Spamicide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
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

	/**
	 * Set per test instance, and JUnit builds one instance per test method by default, so every
	 * test gets its own proxy port.
	 */
	int proxy = StandIn.freePort();

	StandIn start(String settings) throws Exception {
		// The test's settings are appended after the fixed ones under Settings, so the tests rely
		// on a repeated key winning: Throttle: 1000 in proxyRelaysBothWaysAndThrottlesAccepts
		// replaces the 50 written here.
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
			// Stopping inside the try means the plugin has shut down before config.yml is read
			// below, and the file must then hold Lockdown: 'true'.
			server.stop();
		}
		String config = Files.readString(dir.resolve("plugins/Spamicide/config.yml"));
		// Keys that start never wrote, such as MaxConnections: 5 and Timeout: 20000, must be there
		// too, so the plugin saves its whole default config.
		for (String line : new String[] { "MaxConnections: 5", "Lockdown: 'true'", "Bandwidth: 10240", "Timeout: 20000",
				"TOR-List: https://check.torproject.org/torbulkexitlist", "Enable: true", "LowerCase: true", "StartCheck: 5",
				"Percentage: 50", "Kick: false", "- crap", "- shit", "LogoutTimer: 15" }) {
			assertTrue(config.contains(line), line);
		}
		// A second server on the same directory loads the saved file, so the lockdown set before
		// stop is still in force.
		try (StandIn server = new StandIn(dir)) {
			server.console("spam stats");
			server.await("Running: true");
			assertTrue(server.next().contains("** Banning new joins! **"));
		}
	}

	@Test
	void proxyRelaysBothWaysAndThrottlesAccepts() throws Exception {
		try (StandIn server = start("  Throttle: 1000\n")) {
			Client al = viaProxy("Al");
			al.await("Al joined");
			long joined = System.nanoTime();
			Client bo = viaProxy("Bo");
			bo.await("Bo joined");
			// With Throttle: 1000 the second accept must come more than 0.8 s (800000000 ns) after
			// the first join, leaving 0.2 s of slack.
			assertTrue(System.nanoTime() - joined > 800000000L);
			al.send("hello");
			bo.await("<Al> hello");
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
	void connectionOverMaxConnectionsIsRefusedAndStruck() throws Exception {
		try (StandIn server = start("  MaxConnections: 2\n")) {
			viaProxy("Al").await("Al joined");
			viaProxy("Bo").await("Bo joined");
			// With MaxConnections: 2 and Al and Bo connected, Cy is the third; its refusal is the
			// one strike counted below.
			viaProxy("Cy").awaitClosed();
			server.console("spam stats");
			server.await("Strikes: 1");
			assertTrue(server.next().contains("Connections: 2"));
		}
	}

	@Test
	void floodingAndSilentClientsAreCutAndStruck() throws Exception {
		try (StandIn server = start("  Bandwidth: 300\n  Timeout: 2500\n")) {
			StandIn.atSecondStart(8);
			Client steady = viaProxy("Steady");
			Client flood = viaProxy("Flood");
			// From another subnet, so it gets a strike entry of its own.
			Client silent = new Client(InetAddress.getByName("127.0.5.1"), proxy);
			silent.send("Silent");
			silent.await("Silent joined");
			// Flood's three 121-byte lines (120 x and a newline), 150 ms apart, must go over
			// Bandwidth: 300, while Steady's 102-byte lines, one a second, must stay within it.
			for (int i = 0; i < 3; i++) {
				flood.send("x".repeat(120));
				Thread.sleep(150);
			}
			// The four-second loop keeps Steady from ever pausing near Timeout: 2500, while
			// Silent, quiet since its join, passes it.
			for (int i = 0; i < 4; i++) {
				steady.send(i + "y".repeat(100));
				steady.await("<Steady> " + i);
				Thread.sleep(1000);
			}
			server.await("too much data.");
			server.await("timed out.");
			flood.awaitClosed();
			silent.awaitClosed();
			server.console("spam stats");
			server.await("Strikes: 2");
			assertTrue(server.next().contains("Connections: 1"));
		}
	}

	@Test
	void tenStrikesBanTheSubnetAndTellOps() throws Exception {
		try (StandIn server = start("  MaxConnections: 1\n")) {
			server.console("op Op");
			server.await("Made Op");
			// Op connects at server.port, past the proxy, so it takes none of the proxy's one
			// allowed connection.
			Client op = new Client(server.port, "Op");
			viaProxy("Al").await("Al joined");
			StandIn.atSecondStart(5);
			// Another subnet's strike comes first.
			new Client(InetAddress.getByName("127.0.4.1"), proxy);
			new Client(InetAddress.getByName("127.0.4.1"), proxy).awaitClosed();
			// Al already holds a proxied connection, so each Bot is refused and struck; the tenth
			// strike on 127.0.0.x must ban that subnet, written with a trailing dot, even though
			// the 127.0.4 strike came first.
			for (int i = 0; i < 10; i++) {
				viaProxy("Bot").awaitClosed();
			}
			op.await("DoS protection was triggered! Subnet IP address \"127.0.0.\" banned.");
			server.console("banlist");
			assertTrue(server.await("IP bans:").contains("127.0.0."));
		}
	}

	@Test
	void statsShowConnectionsStrikesAndTraffic() throws Exception {
		try (StandIn server = start("")) {
			viaProxy("Al").await("Al joined");
			server.console("spam stats");
			assertTrue(server.await("Running:").endsWith("true"));
			server.await("Upstream/Out:");
			server.await("Downstream/In:");
			assertTrue(server.next().endsWith("Strikes: 0"));
			assertTrue(server.next().endsWith("Connections: 1"));
		}
	}

	@Test
	void whoisMapsPlayersToTheirRealAddresses() throws Exception {
		try (StandIn server = start("")) {
			Client al = viaProxy("Al");
			al.await("Al joined");
			Client bo = viaProxy("Bo");
			bo.await("Bo joined");
			// The lower-case b still finds Bo and not Al, so the name match ignores case.
			server.console("spam whois b");
			assertEquals("  Bo: /127.0.0.1:" + bo.localPort(), server.await("Bo:"));
			server.console("spam whois");
			assertEquals("  Al: /127.0.0.1:" + al.localPort(), server.next());
			assertEquals("  Bo: /127.0.0.1:" + bo.localPort(), server.next());
		}
	}

	@Test
	void lockdownCommandIsForAdminsAndToggles() throws Exception {
		try (StandIn server = start("")) {
			server.console("op Op");
			server.await("Made Op");
			Client op = viaProxy("Op");
			Client al = viaProxy("Al");
			al.await("Al joined");
			al.send("/spam lockdown");
			al.await("You don't have permission.");
			al.send("/spam nonsense");
			// Even an unknown subcommand gets the permission refusal, so permission is checked
			// before the arguments.
			assertTrue(al.next().endsWith("You don't have permission."));
			op.send("/spam nonsense");
			op.await("Invalid usage:");
			assertEquals("/spam stats|whois [name]|lockdown", op.next());
			op.send("/spam lockdown");
			al.await("***This server is now on lockdown***");
			op.send("/spam lockdown");
			op.await("Now accepting new clients.");
		}
	}

	@Test
	void chatFloodIsCancelledThenKickedThenLocksDown() throws Exception {
		try (StandIn server = start("")) {
			server.console("op Op");
			server.await("Made Op");
			Client op = new Client(server.port, "Op");
			op.await("Op joined");
			// Straight to the server: more players than the proxy lets through, at most five logins a second.
			List<Client> players = new ArrayList<Client>();
			for (int i = 0; i < 34; i++) {
				if (i % 5 == 0) {
					StandIn.atSecondStart(1);
				}
				players.add(new Client(server.port, "P" + i));
				players.get(i).await("P" + i + " joined");
			}
			StandIn.atSecondStart(5);
			for (Client player : players) {
				player.send("a\nb\nc\nd");
			}
			players.get(0).await("Do not spam!");
			players.get(0).awaitClosed();
			List<String> seen = new ArrayList<String>();
			// The op's lines are gathered up to the red (§c) lockdown broadcast, and the checks
			// below look only at what came before it.
			while (!seen.contains("\u00A7c***This server is now on lockdown***")) {
				seen.add(op.next());
			}
			assertTrue(seen.contains("<P0> a"));
			assertTrue(seen.stream().anyMatch(line -> line.contains("p0\u00A7c\" is failing the spam test")));
			assertFalse(seen.stream().anyMatch(line -> line.endsWith("> b")));
			new Client(server.port, "Late").await("This server is currently shielded from new logins.");
		}
	}

	@Test
	void loginBurstLocksTheServer() throws Exception {
		try (StandIn server = start("")) {
			server.console("op Op");
			server.await("Made Op");
			Client op = new Client(server.port, "Op");
			op.await("Op joined");
			StandIn.atSecondStart(1);
			for (int i = 0; i < 5; i++) {
				new Client(server.port, "P" + i).await("P" + i + " joined");
			}
			// P5 is the sixth login in the same second: it is refused and the op is warned, and
			// the server stays shut, so P6 is refused as well.
			new Client(server.port, "P5").await("This server is currently shielded from new logins.");
			op.await("We may be under attack from a spam bot!");
			new Client(server.port, "P6").await("This server is currently shielded from new logins.");
		}
	}

	@Test
	void lockdownBansNewcomersAndTheProxyRefusesTheirSubnet() throws Exception {
		try (StandIn server = start("  Spam:\n    LogoutTimer: 0\n")) {
			Client first = new Client(server.port, "Al");
			first.await("Al joined");
			first.close();
			server.await("Al left the game");
			server.console("spam lockdown");
			server.await("This server is now on lockdown");
			// Al has played before, so lockdown lets Al in; Bo, who never has, is the newcomer
			// turned away.
			Client al = viaProxy("Al");
			al.send("back");
			al.await("<Al> back");
			// Bo logs in after a client from another subnet has reached the proxy.
			Client bo = new Client(InetAddress.getByName("127.0.2.1"), proxy);
			new Client(InetAddress.getByName("127.0.3.1"), proxy);
			Thread.sleep(500);
			bo.send("Bo");
			bo.await("This server is currently shielded from new logins.");
			server.console("banlist");
			assertEquals("IP bans: [127.0.2]", server.await("IP bans:"));
			assertTrue(server.next().contains("Bo"));
			server.console("spam lockdown");
			server.await("Now accepting new clients.");
			// After the lockdown ends, the proxy still drops any 127.0.2 address, while Cy,
			// straight at server.port, joins.
			new Client(InetAddress.getByName("127.0.2.9"), proxy).awaitClosed();
			new Client(server.port, "Cy").await("Cy joined");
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
			bo.await("Bo joined");
			// crap is in the default word list, and Kick: true turns the warning into a kick that
			// Bo sees as Al leaving.
			al.send("what crap");
			al.await("You cannot say that!");
			assertTrue(bo.next().endsWith("Al left the game"));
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
			// 2100 ms is just past LogoutTimer: 2, so the same name is let back in.
			Thread.sleep(2100);
			new Client(server.port, "Al").send("back");
			assertEquals("<Al> back", bo.next());
		}
	}
}
