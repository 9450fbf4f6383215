/*
 * Checks a single CryptoServer against one device process shared by the whole class, with users
 * whose masks are 2, 0x20 and 0x200. The tests cover open and close, read timeouts on a socket
 * that never answers, exec with trace output and device errors, the settings file, the kinds of
 * logon, two-step authentication and session keep-alive. Requests whose only effect is on the
 * device side, such as keep-alive and end session, are checked by searching the device's log. main
 * is not a test: keepAliveAndEndSessionOnShutdown runs it in a JVM of its own.
 */
package BelraTo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Single-device connections against the device stand-in.
 */
public class CryptoServerTest {

	/** the device stand-in's error status for a wrong secret and for an unknown command */
	static final int E_DEVICE_AUTH = 0xC0000001;
	/**
	 * These equal the device process's E_AUTH and E_COMMAND, and the tests expect the exception to
	 * carry the device's status unchanged as its error code.
	 */
	static final int E_DEVICE_COMMAND = 0xC0000002;

	static TestDevice device;

	@BeforeAll
	static void startDevice() throws Exception {
		device = new TestDevice("admin=secret:2", "signer=mbk1:0x20", "card=mbk2:0x200");
	}

	@AfterAll
	static void stopDevice() throws Exception {
		device.close();
	}

	@Test
	void versions() {
		assertEquals(1.64, CryptoServer.getVersion());
		assertTrue(CryptoServer.getName().startsWith("Java CSXAPI"));
		assertEquals(1.78, NordeVio.Autoversion.getVersionDouble());
	}

	@Test
	void connectsAndReportsAnUnreachableDevice() throws Exception {
		CryptoServer cs = new CryptoServer(device.name, 1000);
		assertEquals(device.name, cs.getDevice());
		cs.close();
		// After close the device name reads as "", and the same object can then be opened again.
		assertEquals("", cs.getDevice());
		cs.open(device.name);
		// A fresh connection has no user logged on, so the auth state is 0.
		assertEquals(0, cs.getAuthState());
		cs.close();

		// freePort returns a port nobody listens on, so the connect fails with E_JCSA_NO_DEV,
		// whose text comes from the error list.
		CryptoServerException e = assertThrows(CryptoServerException.class,
				() -> new CryptoServer("127.0.0.1:" + TestDevice.freePort()));
		assertEquals(CryptoServer.E_JCSA_NO_DEV, e.getErrorCode());
		assertTrue(e.getMessage().contains("device could not be found"), e.getMessage());
	}

	@Test
	void readTimeoutAppliesToTheConnectionAndToALaterOpen() throws Exception {
		// accepts connections but never answers
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// The socket's backlog completes the TCP connect although nothing calls accept, so
			// opening succeeds and only the read stalls.
			String name = "127.0.0.1:" + silent.getLocalPort();
			CryptoServer cs = new CryptoServer(name);
			cs.setTimeout(300);
			assertEquals(300, cs.getTimeout());
			// The 300 ms read timeout has to turn the silent wait into E_JCSA_IO well within 5 s.
			assertTimeout(Duration.ofSeconds(5), () -> assertEquals(CryptoServer.E_JCSA_IO,
					assertThrows(CryptoServerException.class, () -> cs.exec(0x68, 0x25, new byte[1])).getErrorCode()));
			cs.close();
			// Reopening keeps the 300 ms timeout, which the second check proves.
			cs.open(name);
			assertTimeout(Duration.ofSeconds(5), () -> assertEquals(CryptoServer.E_JCSA_IO,
					assertThrows(CryptoServerException.class, () -> cs.exec(0x68, 0x25, new byte[1])).getErrorCode()));
			cs.close();
		}
	}

	@Test
	void execReturnsTheAnswerTracesAndReportsDeviceErrors() throws Exception {
		CryptoServer cs = new CryptoServer(device.name);
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		cs.setTrace(new PrintStream(trace, true), true);
		// Minor code 0x26 is the one command the device answers with data: 19 bytes.
		byte[] challenge = cs.exec(0x68, 0x26, new byte[] {'A', 'B'});
		assertEquals(19, challenge.length);
		String text = trace.toString();
		assertTrue(text.startsWith("cmd:"), text);
		// The trace dumps the request data: 4142 are the bytes 'A' and 'B' at offset 0, and "|AB"
		// is the text column.
		assertTrue(text.contains("     0    4142") && text.contains("|AB"), text);
		assertTrue(text.contains("answ:"), text);

		// The device accepts only major 0x68, so 0x12 comes back as E_DEVICE_COMMAND.
		CryptoServerException e = assertThrows(CryptoServerException.class, () -> cs.exec(0x12, 0x01, new byte[0]));
		assertEquals(E_DEVICE_COMMAND, e.getErrorCode());
		cs.close();
	}

	@Test
	void settingsFileOpensTheConnection() throws Exception {
		Path file = Files.createTempFile("cs", ".cfg");
		Files.writeString(file, "# device\nDevice = " + device.name + "\nConnectionTimeout = 2000\nTimeout = 7000\n"
				+ "KeepSessionAlive = true\n");
		CryptoServer cs = new CryptoServer(new CryptoServerConfig(file.toString()));
		assertEquals(device.name, cs.getDevice());
		assertEquals(7000, cs.getTimeout());
		cs.logonPassword("admin", "secret");
		// KeepSessionAlive = true in the file makes the logon send a keepalive of 300 to the
		// device.
		assertTrue(device.log().contains("keepalive 300"), device.log());
		cs.close();
		Files.delete(file);
	}

	@Test
	void logonGivesTheUsersPermissions() throws Exception {
		CryptoServer cs = new CryptoServer(device.name);
		cs.logonPassword("admin", "secret");
		assertEquals(2, cs.getAuthState());
		cs.logoff();
		assertEquals(0, cs.getAuthState());
		// The byte[] password gives the same result as the String form.
		cs.logonPassword("admin", "secret".getBytes());
		assertEquals(2, cs.getAuthState());
		cs.logoff();
		cs.logonSign("signer", "signkey", "mbk1");
		assertEquals(0x20, cs.getAuthState());
		cs.logoff();
		cs.logonSC("card", "mbk2");
		assertEquals(0x200, cs.getAuthState());
		cs.logoff();

		// A wrong secret is refused by the device, and its status comes back as the error code.
		CryptoServerException e = assertThrows(CryptoServerException.class, () -> cs.logonPassword("admin", "wrong"));
		assertEquals(E_DEVICE_AUTH, e.getErrorCode());
		cs.close();
	}

	@Test
	void twoStepAuthenticationAddsUpUsers() throws Exception {
		CryptoServer cs = new CryptoServer(device.name);
		cs.prepareAuthenticationHMAC("admin", "secret");
		// The prepared users are only sent when getSessionKeyDH opens the session, which then
		// carries admin and signer: 2 + 0x20 = 0x22.
		cs.prepareAuthenticationRSASign("signer", "signkey", "mbk1");
		cs.getSessionKeyDH();
		assertEquals(0x22, cs.getAuthState());
		// Ending the session leaves no prepared user behind, so the next round starts empty and
		// sums to 2 + 0x200 = 0x202.
		cs.endSession();

		cs.prepareAuthenticationHMAC("admin", "secret".getBytes());
		cs.prepareAuthenticationRSASC("card", "mbk2");
		cs.getSessionKeyDH(0);
		assertEquals(0x202, cs.getAuthState());
		cs.endSession();

		cs.prepareAuthenticationHMAC("admin", "secret");
		// After endAuthentication, the session that getSessionKeyDH opens carries no user, so the
		// state is 0.
		cs.endAuthentication();
		cs.getSessionKeyDH();
		assertEquals(0, cs.getAuthState());
		cs.close();
	}

	@Test
	void keepAliveAndEndSessionOnShutdown() throws Exception {
		CryptoServer cs = new CryptoServer(device.name);
		cs.setKeepSessionAlive(true);
		cs.logonPassword("admin", "secret");
		// The flag is set before logon and takes effect with it, so the device sees 300; turning
		// it off afterwards sends 0.
		assertTrue(device.log().contains("keepalive 300"), device.log());
		cs.setKeepSessionAlive(false);
		assertTrue(device.log().contains("keepalive 0"), device.log());
		cs.close();

		// With limit -1, split gives one more piece than there are occurrences, so the count
		// compares equal before and after.
		int sessionsEnded = device.log().split("end session", -1).length;
		// The child runs this class's main with the same class path and device, and inherits the
		// console output.
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				"target/classes" + File.pathSeparator + "target/test-classes", getClass().getName(), device.name)
				.inheritIO().start();
		assertEquals(0, child.waitFor());
		// Exactly one more "end session" in the log shows that the child's exit ended its session.
		assertEquals(sessionsEnded + 1, device.log().split("end session", -1).length, device.log());
	}

	/** Run in a JVM of its own: logs on, asks for the session to end on shutdown and exits. */
	public static void main(String[] args) throws Exception {
		CryptoServer cs = new CryptoServer(args[0]);
		// Set before logon; main then returns without close, so only the shutdown handling can end
		// the session.
		cs.setEndSessionOnShutdown(true);
		cs.logonPassword("admin", "secret");
	}
}
