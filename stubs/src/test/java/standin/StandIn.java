package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs the stand-in server jar in a folder with the module's own plugin (target/classes,
 * loaded through its plugin.yml), types on its console and joins players over TCP.
 */
public class StandIn implements AutoCloseable {
	private static final int WAIT = 10000;

	public final int port = freePort();
	private final Process process;
	private final PrintWriter console;
	private final BlockingQueue<String> output = new LinkedBlockingQueue<String>();

	public StandIn(Path dir) throws Exception {
		process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
				Path.of("../stubs/target/stand-in-server.jar").toAbsolutePath().toString(), String.valueOf(port),
				Path.of("target/classes").toAbsolutePath().toString()).directory(dir.toFile()).redirectErrorStream(true).start();
		console = new PrintWriter(process.getOutputStream(), true);
		Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
				.lines().forEach(output::add));
		reader.setDaemon(true);
		reader.start();
		await("Done!");
	}

	public static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** Writes the plugin's config before the server starts. */
	public static void config(Path dir, String yaml) throws IOException {
		Files.createDirectories(dir.resolve("plugins/Spamicide"));
		Files.writeString(dir.resolve("plugins/Spamicide/config.yml"), yaml);
	}

	/** Sleeps to just after the start of a second that has at least the given seconds left in its minute. */
	public static void atSecondStart(int secondsLeft) throws InterruptedException {
		long now = System.currentTimeMillis();
		long start = (now / 1000 + 1) * 1000 + 100;
		if (start % 60000 > (60 - secondsLeft) * 1000L) {
			start = (start / 60000 + 1) * 60000 + 100;
		}
		Thread.sleep(start - now);
	}

	public void console(String line) {
		console.println(line);
	}

	/** Skips console lines up to the first that holds the text, and returns it. */
	public String await(String text) throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT;
		for (String line; (line = output.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (line.contains(text)) {
				return line;
			}
		}
		throw new AssertionError("The console never showed: " + text);
	}

	public String next() throws InterruptedException {
		return await("");
	}

	public void stop() throws InterruptedException {
		console("stop");
		process.waitFor(WAIT, TimeUnit.MILLISECONDS);
	}

	@Override
	public void close() {
		process.destroyForcibly();
	}

	/** A player: the first line sent is its name. */
	public static class Client {
		private final Socket socket;
		private final BufferedReader in;
		private final PrintWriter out;

		public Client(int port, String name) throws IOException {
			this(InetAddress.getLoopbackAddress(), port);
			send(name);
		}

		/** Connects from a local address (any 127.x.y.z is the loopback) and sends no name yet. */
		public Client(InetAddress from, int port) throws IOException {
			socket = new Socket(InetAddress.getLoopbackAddress(), port, from, 0);
			socket.setSoTimeout(WAIT);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
		}

		public void send(String line) {
			out.println(line);
		}

		public int localPort() {
			return socket.getLocalPort();
		}

		/** Skips lines up to the first that holds the text, and returns it. */
		public String await(String text) throws IOException {
			for (String line; (line = in.readLine()) != null;) {
				if (line.contains(text)) {
					return line;
				}
			}
			throw new AssertionError("Closed before showing: " + text);
		}

		public String next() throws IOException {
			return await("");
		}

		/** Waits for the other side to close the connection. */
		public void awaitClosed() throws IOException {
			try {
				while (in.readLine() != null) {
				}
			} catch (SocketTimeoutException ex) {
				throw new AssertionError("Still open", ex);
			} catch (IOException ex) {
				// Reset by the other side: closed too.
			}
		}

		public void close() throws IOException {
			socket.close();
		}
	}
}
