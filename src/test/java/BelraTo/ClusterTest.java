/*
 * Checks CryptoServerCluster against device processes started with TestDevice: it opens the first
 * device that answers, and when a command fails it moves to the next device and repeats the logon
 * there. The tests also cover the settings file and settings made after logon. recordEvents
 * attaches a handler whose list lets a test compare the exact order of state changes and errors. A
 * device is closed or suspended in mid-test to force the failover. The fallback interval then
 * keeps that device from being tried again, which shows as E_JCSA_CLUSTER_EXEC once the other
 * device is gone too.
 */
package BelraTo;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Cluster connections against device stand-ins that the tests start and stop.
 */
public class ClusterTest {

	/**
	 * Each entry is user=secret:mask as the device process parses it; the mask is what
	 * getAuthState reports after that user's logon, so admin gives 2 and signer gives 0x20.
	 */
	static final String USERS[] = {"admin=secret:2", "signer=mbk1:0x20"};

	/** registers a handler that notes each event of the cluster in the list it gives */
	static List<String> recordEvents(CryptoServerCluster cluster) throws CryptoServerException {
		// The handler fills this list as events arrive, so a test reads it only after the calls
		// whose events it expects.
		List<String> events = new ArrayList<>();
		cluster.setEventHandler(new CryptoServerCluster.EventHandler() {
			public void stateChanged(String device, int state) {
				events.add(device + " state " + state);
			}

			// The type is written in hex ahead of the message, which itself begins with the code,
			// giving entries such as "b9800016 0xb9800016: IO error during TCP communication".
			public void errorOccurred(String device, int type, String message, String serverMessage) {
				events.add(device + " error " + Integer.toHexString(type) + " " + message);
			}
		});
		return events;
	}

	@Test
	void opensTheFirstDeviceThatAnswersAndLogsOn() throws Exception {
		// A loopback port with nothing listening, listed first so the cluster has to pass over it
		// to reach the running device.
		String down = "127.0.0.1:" + TestDevice.freePort();
		try (TestDevice device = new TestDevice(USERS)) {
			CryptoServerCluster cluster = new CryptoServerCluster(new String[] {down, device.name}, 1000);
			assertEquals(device.name, cluster.getDevice());
			// The sign logon sends the mbk name as the secret, which matches signer's entry in
			// USERS and gives mask 0x20.
			cluster.logonSign("signer", "signkey", "mbk1");
			assertEquals(0x20, cluster.getAuthState());
			cluster.logoff();
			assertEquals(0, cluster.getAuthState());
			cluster.logonPassword("admin", "secret".getBytes());
			assertEquals(2, cluster.getAuthState());
			// A smartcard logon through the cluster is refused with E_JCSA_AUTH_MECH, while a
			// single CryptoServer logs the same user on with mask 0x200.
			assertEquals(CryptoServer.E_JCSA_AUTH_MECH,
					assertThrows(CryptoServerException.class, () -> cluster.logonSC("card", "mbk2")).getErrorCode());
			cluster.close();
		}
		// With only the unreachable device listed, the constructor fails with E_JCSA_CLUSTER_OPEN.
		assertEquals(CryptoServer.E_JCSA_CLUSTER_OPEN, assertThrows(CryptoServerException.class,
				() -> new CryptoServerCluster(down, 1000)).getErrorCode());
	}

	@Test
	void execFailsOverWithTheLogonAndTellsOfIt() throws Exception {
		try (TestDevice first = new TestDevice(USERS); TestDevice second = new TestDevice(USERS)) {
			CryptoServerCluster cluster = new CryptoServerCluster(new String[] {first.name, second.name}, 1000);
			List<String> events = recordEvents(cluster);
			cluster.logonPassword("admin", "secret");
			cluster.keepSessionAlive();
			assertEquals(2, cluster.getAuthState());

			// Killing the first device makes the next exec fail on I/O and move on to the second.
			first.close();
			// One slot per device: after the exec, errors[0] holds the first device's failure
			// (mask 1, E_JCSA_IO), and errors[1] stays null because the second device answered the
			// 0x26 command with its 19 bytes.
			CryptoServerCluster.Error[] errors = new CryptoServerCluster.Error[2];
			assertEquals(19, cluster.exec(0x68, 0x26, new byte[0], errors).length);
			assertEquals(second.name, cluster.getDevice());
			assertEquals(1, errors[0].mask);
			assertEquals(CryptoServer.E_JCSA_IO, errors[0].code);
			assertNull(errors[1]);
			// State 2 on the second device shows that the admin logon was repeated there.
			assertEquals(2, cluster.getAuthState());
			assertTrue(second.log().contains("keepalive 300"), second.log());
			// The first ACTIVE entry appears because the handler was registered before the logon;
			// compare the next test, which registers it after logon.
			assertEquals(List.of(first.name + " state " + CryptoServerCluster.DEVICE_STATE_ACTIVE,
					first.name + " state " + CryptoServerCluster.DEVICE_STATE_CLOSED,
					first.name + " error b9800016 0xb9800016: IO error during TCP communication",
					second.name + " state " + CryptoServerCluster.DEVICE_STATE_OPEN,
					second.name + " state " + CryptoServerCluster.DEVICE_STATE_ACTIVE), events);
			cluster.close();
		}
	}

	@Test
	void settingsFileGivesTheDevicesAndTheFallbackInterval() throws Exception {
		// The Device line names both devices on one line, because getStringValues splits the value
		// on blanks.
		Path file = Files.createTempFile("cluster", ".cfg");
		TestDevice first = new TestDevice(USERS);
		// The port is kept so that the first device can be restarted on the same address further
		// down.
		int firstPort = Integer.parseInt(first.name.substring(first.name.indexOf(':') + 1));
		try (TestDevice second = new TestDevice(USERS)) {
			Files.writeString(file, "Device = " + first.name + " " + second.name + "\nTimeout = 5000\nFallbackInterval = 60000\n");
			CryptoServerCluster cluster = new CryptoServerCluster(new CryptoServerConfig(file.toString()));
			assertEquals(first.name, cluster.getDevice());
			assertEquals(5000, cluster.getTimeout());
			first.close();
			// Failover to the second device after the first is closed, as in the test above.
			assertEquals(19, cluster.exec(0x68, 0x26, new byte[0]).length);
			assertEquals(second.name, cluster.getDevice());

			// the first device answers again, but it failed within the fallback interval
			first = new TestDevice(firstPort, USERS);
			// The first device answers again on its old port, but it failed less than 60000 ms
			// ago, so with the second gone no device is left to try.
			second.close();
			assertEquals(CryptoServer.E_JCSA_CLUSTER_EXEC, assertThrows(CryptoServerException.class,
					() -> cluster.exec(0x68, 0x26, new byte[0])).getErrorCode());
			cluster.close();
		} finally {
			// Closes whichever first device is current, which after the restart is the second
			// process on that port.
			first.close();
			Files.delete(file);
		}
	}

	@Test
	void settingsMadeAfterLogonReachTheCluster() throws Exception {
		TestDevice first = new TestDevice(USERS);
		try (TestDevice second = new TestDevice(USERS)) {
			CryptoServerCluster cluster = new CryptoServerCluster(new String[] {first.name, second.name}, 1000);
			cluster.logonPassword("admin", "secret");
			// Registered after logon, so the expected list has no ACTIVE entry for the first
			// device.
			List<String> events = recordEvents(cluster);
			// Both settings come after logon and still have to reach the connection that is
			// already open.
			cluster.setTimeout(500);
			cluster.setFallbackInterval(60000);

			// the first device takes the request but does not answer
			first.signal("STOP");
			// STOP suspends the process while its socket still accepts, so only the 500 ms read
			// timeout can end the wait; the 10 s bound checks that it was used.
			long start = System.currentTimeMillis();
			assertEquals(19, cluster.exec(0x68, 0x26, new byte[0]).length);
			assertTrue(System.currentTimeMillis() - start < 10000);
			assertEquals(List.of(first.name + " state " + CryptoServerCluster.DEVICE_STATE_CLOSED,
					first.name + " error b9800016 0xb9800016: IO error during TCP communication",
					second.name + " state " + CryptoServerCluster.DEVICE_STATE_OPEN,
					second.name + " state " + CryptoServerCluster.DEVICE_STATE_ACTIVE), events);

			// CONT wakes the first device, but the 60000 ms fallback interval still excludes it,
			// so exec fails once the second is closed.
			first.signal("CONT");
			second.close();
			assertEquals(CryptoServer.E_JCSA_CLUSTER_EXEC, assertThrows(CryptoServerException.class,
					() -> cluster.exec(0x68, 0x26, new byte[0])).getErrorCode());
			cluster.close();
		} finally {
			first.close();
		}
	}
}
