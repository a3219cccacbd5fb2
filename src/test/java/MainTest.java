/*
 * Tests the command-line program end to end by running Main in a child java process on the test's
 * own class path, writing to its standard input and checking what reaches a file, standard output,
 * a loopback TCP socket or a local HTTP server. start records every process so stopAll can kill it
 * after each test, and sends its output and error to files in the temporary directory. read and
 * await poll those files, or any other condition, until the expected text appears or the deadline
 * fails the test. assertTwoPushes covers repeated deliveries and assertGivesUp covers failed
 * pushes ending the program.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs Main from the build's classes in a child java process, one test a job.
 * 
 */
public class MainTest {

	/**
	 * One bound, in milliseconds, shared by process waits, polling loops, socket timeouts and HTTP
	 * polls.
	 */
	private static final long DEADLINE_MS = 60 * 1000;

	@TempDir
	Path dir;

	private final List<Process> started = new ArrayList<>();

	@AfterEach
	void stopAll() {
		// Most tests leave Main running after their check, so each started process is killed here
		// instead of outliving the test.
		started.forEach(Process::destroyForcibly);
	}

	static Path classes() throws Exception {
		// The code source of Main is the class directory it was loaded from; it serves as the
		// class path and as the anchor for the relative-path test.
		return Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	Process start(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", classes().toString(), "Main"));
		cmd.addAll(List.of(args));
		// Redirecting to a file truncates it, so a later start in the same test overwrites the out
		// and err of an earlier one.
		Process p = new ProcessBuilder(cmd).redirectOutput(dir.resolve("out").toFile())
				.redirectError(dir.resolve("err").toFile()).start();
		started.add(p);
		return p;
	}

	int exitCode(String... args) throws Exception {
		Process p = start(args);
		assertTrue(p.waitFor(DEADLINE_MS, TimeUnit.MILLISECONDS), "still running");
		return p.exitValue();
	}

	static void send(Process p, String text) throws IOException {
		p.getOutputStream().write(text.getBytes());
		p.getOutputStream().flush();
	}

	static String read(Path file) throws IOException {
		// A file the child has not created yet reads as empty, so await can start polling at once.
		return Files.exists(file) ? Files.readString(file) : "";
	}

	static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + DEADLINE_MS;
		// Checks every 100 ms; an exception from the condition ends the test instead of being
		// retried.
		while (!done.call()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(100);
		}
	}

	/**
	 * Gives two pushes two seconds apart to dest; received returns what reached it.
	 */
	void assertTwoPushes(String dest, Callable<String> received) throws Exception {
		Process p = start("-o", dest, "-t", "200");
		for (String push : new String[] { "one\n", "two\n" }) {
			send(p, push);
			assertEquals(push, received.call());
			// The pause, ten 200 ms intervals, lets the first push complete before the second
			// input arrives, so each is expected as its own connection or POST.
			Thread.sleep(2000);
		}
	}

	@Test
	void helpPrintsUsage() throws Exception {
		assertEquals(0, exitCode("-h"));
		assertTrue(read(dir.resolve("err")).contains("--exec-on-timeout CMD"));
	}

	@Test
	void defaultDestinationIsStandardOutput() throws Exception {
		Process p = start("-t", "200");
		send(p, "one\n");
		send(p, "two\n");
		await(() -> read(dir.resolve("out")).equals("one\ntwo\n"));
	}

	@Test
	void fileDestinationAbsoluteAndRelativeToProgram() throws Exception {
		Path file = dir.resolve("abs.txt");
		send(start("-o", file.toString(), "-t", "200"), "absolute\n");
		await(() -> read(file).equals("absolute\n"));

		// The file sits in the parent of the class directory, so "../name" only finds it if the
		// relative path is resolved against Main's location; the pid keeps concurrent runs apart.
		Path beside = classes().getParent().resolve("relative-" + ProcessHandle.current().pid() + ".txt");
		try {
			send(start("-o", "../" + beside.getFileName(), "-t", "200"), "relative\n");
			await(() -> read(beside).equals("relative\n"));
		} finally {
			Files.deleteIfExists(beside);
		}
	}

	@Test
	void tcpDestinationGetsEachPush() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout((int) DEADLINE_MS);
			assertTwoPushes("127.0.0.1:" + server.getLocalPort(), () -> {
				try (Socket s = server.accept()) {
					s.setSoTimeout((int) DEADLINE_MS);
					return new String(s.getInputStream().readAllBytes());
				}
			});
		}
	}

	@Test
	void httpDestinationGetsEachPushAsPost() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		BlockingQueue<String> posts = new LinkedBlockingQueue<>();
		server.createContext("/p", exchange -> {
			if ("POST".equals(exchange.getRequestMethod()))
				posts.add(new String(exchange.getRequestBody().readAllBytes()));
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			assertTwoPushes("http://127.0.0.1:" + server.getAddress().getPort() + "/p",
					() -> posts.poll(DEADLINE_MS, TimeUnit.MILLISECONDS));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void thresholdPushesEarlyAndZeroLeavesTimedPushes() throws Exception {
		String data = "x".repeat(5000);
		Path early = dir.resolve("early.txt");
		// 5000 bytes exceed the 1K threshold while the interval is an hour, so only the threshold
		// can deliver within the deadline.
		send(start("-o", early.toString(), "-t", "1h", "-c", "1K"), data);
		await(() -> read(early).equals(data));

		Path timed = dir.resolve("timed.txt");
		// With a threshold of 0 the same data must still arrive through the 200 ms timer.
		send(start("-o", timed.toString(), "-t", "200", "-c", "0"), data);
		await(() -> read(timed).equals(data));
	}

	/**
	 * Feeds dest new input until the program gives up after two failed pushes.
	 */
	void assertGivesUp(String dest) throws Exception {
		Path flag = dir.resolve("flag");
		Files.deleteIfExists(flag);
		// The command creates the flag file, which proves it ran through a shell.
		Process p = start("-o", dest, "-t", "200", "-r", "2", "--exec-on-timeout", "echo x > " + flag);
		await(() -> {
			try {
				// Fresh input each round gives every interval something to push; once the child
				// has exited the write fails and is ignored.
				send(p, "lost\n");
			} catch (IOException exited) {
				// the program ended meanwhile
			}
			return !p.isAlive();
		});
		assertEquals(255, p.exitValue());
		await(() -> Files.exists(flag));
	}

	@Test
	void failedPushesRunCommandAndExit() throws Exception {
		int port;
		// Closing the socket frees the port, so connects to it are refused.
		try (ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		assertGivesUp("127.0.0.1:" + port);

		// A full backlog lets each connect time out.
		try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			List<Socket> waiting = new ArrayList<>();
			try {
				// Up to 50 one-second connects are made until one times out.
				for (int i = 0; i < 50; i++) {
					waiting.add(new Socket());
					waiting.get(i).connect(full.getLocalSocketAddress(), 1000);
				}
			} catch (SocketTimeoutException filled) {
				// the tool's connects time out too
			}
			assertGivesUp("127.0.0.1:" + full.getLocalPort());
			for (Socket s : waiting)
				s.close();
		}

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/p", exchange -> {
			exchange.getRequestBody().readAllBytes();
			// Status 500 makes each HTTP push count as failed.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.start();
		try {
			assertGivesUp("http://127.0.0.1:" + server.getAddress().getPort() + "/p");
		} finally {
			server.stop(0);
		}
	}

	@Test
	void debugLogsToStandardError() throws Exception {
		start("--debug", "-t", "200");
		await(() -> read(dir.resolve("err")).contains("INFO: writing to STDOUT")
				&& read(dir.resolve("err")).contains("INFO: interval set to 200 ms"));
	}

	@Test
	void badValuesExitWithTheirCodes() throws Exception {
		// Malformed sizes, durations and counts are expected to give 4, unusable destinations 3.
		assertEquals(4, exitCode("-c", "1X"));
		assertEquals(4, exitCode("-t", "5d"));
		assertEquals(4, exitCode("-r", "x"));
		assertEquals(3, exitCode("-o", "bad"));
		assertEquals(3, exitCode("-o", "/no/such/dir/f"));
	}
}
