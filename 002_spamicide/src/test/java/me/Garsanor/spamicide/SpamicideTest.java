/*
 * Tests a Spamicide plugin in the lower-case spamicide package, with every client connecting
 * straight to server.port. A test that needs other settings writes them with StandIn.config before
 * opening the StandIn. The last test calls parseArray and getActualMessage directly, with no
 * server running.
 */
package me.Garsanor.spamicide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import me.Garsanor.spamicide.listeners.SpamPlayerListener;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandIn;
import standin.StandIn.Client;

class SpamicideTest {
	@TempDir
	Path dir;

	@Test
	void startCopiesTheDefaultsAndKeepsSetValues() throws Exception {
		// Only StartCheck is set, so the file saved at start must gain the other defaults while
		// keeping 9.
		StandIn.config(dir, "Settings:\n  AntiCaps:\n    StartCheck: 9\n");
		try (StandIn server = new StandIn(dir)) {
			String config = Files.readString(dir.resolve("plugins/Spamicide/config.yml"));
			for (String line : new String[] { "- crap", "- shit", "LowerCase: true", "StartCheck: 9", "Percentage: 50",
					"Message: Please turn off your caps!" }) {
				assertTrue(config.contains(line), line);
			}
		}
	}

	@Test
	void reloadIsForOpsAndTheConsole() throws Exception {
		try (StandIn server = new StandIn(dir)) {
			server.console("op Op");
			server.await("Made Op");
			Client op = new Client(server.port, "Op");
			op.await("Op joined");
			Client al = new Client(server.port, "Al");
			al.await("Al joined");
			server.console("spam reload");
			server.await("Configuration successfully reloaded!");
			al.send("/spam reload");
			// A non-op gets back the command's usage line, /spam reload, instead of a reload.
			assertEquals("/spam reload", al.next());
			Path config = dir.resolve("plugins/Spamicide/config.yml");
			// Replacing shit with darn in the saved file and reloading as op makes darn a blocked
			// word, so reload rereads the file.
			Files.writeString(config, Files.readString(config).replace("- shit", "- darn"));
			op.send("/spam reload");
			op.await("Configuration successfully reloaded!");
			al.send("darn it");
			al.await("You are not allowed to say that!");
		}
	}

	@Test
	void eachListedWordWarnsAndTheMessageIsCancelled() throws Exception {
		try (StandIn server = new StandIn(dir)) {
			Client al = new Client(server.port, "Al");
			al.await("Al joined");
			al.send("Crap and shit");
			al.send("fine");
			// Crap and shit each raise a warning, capitals or not, and the message itself is never
			// broadcast: the next chat seen is fine.
			assertTrue(al.next().contains("You are not allowed to say that!"));
			assertTrue(al.next().contains("You are not allowed to say that!"));
			assertEquals("<Al> fine", al.next());
		}
	}

	@Test
	void capsAreLowercasedButShortMessagesPass() throws Exception {
		try (StandIn server = new StandIn(dir)) {
			Client al = new Client(server.port, "Al");
			Client bo = new Client(server.port, "Bo");
			bo.await("Bo joined");
			al.send("HELLO THERE");
			al.send("HI");
			bo.await("<Al> hello there");
			// HI passes unchanged while HELLO THERE is lowered, so a two-letter message is too
			// short for the caps check.
			assertEquals("<Al> HI", bo.next());
		}
	}

	@Test
	void capsAreBlockedWithTheMessageAndOpsAlerted() throws Exception {
		StandIn.config(dir, "Settings:\n  AntiCaps:\n    LowerCase: false\n");
		try (StandIn server = new StandIn(dir)) {
			server.console("op Op");
			server.await("Made Op");
			Client op = new Client(server.port, "Op");
			op.await("Op joined");
			Client al = new Client(server.port, "Al");
			op.await("Al joined");
			al.send("HELLO THERE");
			al.await("Please turn off your caps!");
			assertTrue(op.next().matches(".*Al.* attempted to spam with CAPS"));
			al.send("HI");
			assertEquals("<Al> HI", op.next());
		}
	}

	@Test
	void textHelpersWorkAsWritten() {
		// No StandIn runs in this test, so a bare Server on port 0 is installed as Bukkit's server
		// before the plugin is built.
		Bukkit.setServer(new Server(0));
		Spamicide plugin = new Spamicide();
		// parseArray keeps empty fields between and before separators but not after the last one:
		// a,,b gives a, empty, b, a, gives only a, and an empty string gives nothing.
		assertEquals(List.of("a", "", "b"), plugin.parseArray("a,,b", ','));
		assertEquals(List.of("", "a"), plugin.parseArray(",a", ','));
		assertEquals(List.of("a"), plugin.parseArray("a,", ','));
		assertEquals(List.of(), plugin.parseArray("", ','));
		SpamPlayerListener listener = new SpamPlayerListener(plugin);
		// The kept text starts at the '>', and a line without one throws.
		assertEquals("> hi", listener.getActualMessage("<Al> hi"));
		assertThrows(StringIndexOutOfBoundsException.class, () -> listener.getActualMessage("hi"));
	}
}
