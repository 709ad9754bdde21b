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
		for (String line : new String[] { "MaxConnections: 5", "Lockdown: 'true'", "Bandwidth: 10240", "Timeout: 20000" }) {
			assertTrue(config.contains(line), line);
		}
		try (StandIn server = new StandIn(dir)) {
			server.console("spam stats");
			server.await("Running: true");
			assertTrue(server.next().contains("** Banning new joins! **"));
		}
	}
}
