package BelraTo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device stand-in (stubs/device) on 127.0.0.1, started for a test; its output goes to a log.
 */
public class TestDevice implements AutoCloseable {

	public final String name;
	private final Path log;
	private final Process process;

	public TestDevice(String... users) throws Exception {
		this(freePort(), users);
	}

	public TestDevice(int port, String... users) throws Exception {
		name = "127.0.0.1:" + port;
		log = Files.createTempFile("device", ".log");
		// Starts the single-file source with the java launcher; the path is relative to the
		// project root.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"stubs/device/HsmDevice.java", String.valueOf(port)));
		command.addAll(Arrays.asList(users));
		// Standard error goes into the log as well.
		process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// Waits at most 600 × 50 ms = 30 s for "listening"; if it never comes, the constructor
		// still returns without error.
		for (int i = 0; i < 600 && !log().contains("listening"); i++) {
			Thread.sleep(50);
		}
	}

	/** a loopback port that nothing listens on */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/** what the device printed so far, one line per request */
	public String log() throws IOException {
		return Files.readString(log);
	}

	/** sends a signal such as STOP or CONT to the device */
	public void signal(String name) throws Exception {
		// Uses the kill command, so this needs a Unix-like system; STOP freezes the device, CONT
		// resumes it.
		new ProcessBuilder("kill", "-" + name, String.valueOf(process.pid())).start().waitFor();
	}

	@Override
	public void close() throws Exception {
		process.destroyForcibly();
		// Waiting for the end lets the log be deleted after the process is gone.
		process.waitFor();
		Files.deleteIfExists(log);
	}
}
