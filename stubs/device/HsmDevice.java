/*
 * Stand-in for the HSM, a device: not a real HSM. A plain TCP server on 127.0.0.1 that speaks the
 * wire format of the native stand-in in stubs/jcsapi, so that the library's code can run.
 *
 *   java stubs/device/HsmDevice.java PORT USER=SECRET:MASK ...
 *
 * It logs on a user whose secret matches (a sign or smartcard logon sends the mbk name as the
 * secret), gives the sum of the logged-on users' masks as the auth state, answers the key
 * challenge command and accepts the other key commands with an empty answer. It prints one line
 * per request.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HsmDevice {

	static final int OP_AUTH = 1, OP_SESSION = 2, OP_EXEC = 3, OP_AUTH_STATE = 4, OP_KEEP_ALIVE = 5, OP_END_SESSION = 6;
	/** the device's own error codes */
	static final int E_AUTH = 0xC0000001, E_COMMAND = 0xC0000002, E_REQUEST = 0xC0000003;

	static final Map<String, String> secrets = new HashMap<>();
	static final Map<String, Integer> masks = new HashMap<>();
	/** logged-on users by authentication/session id */
	static final Map<Integer, Set<String>> users = new HashMap<>();
	static int lastId = 0;
	static int lastChId = 0;
	static final SecureRandom random = new SecureRandom();

	static class DeviceError extends Exception {
		final int status;
		DeviceError(int status) { this.status = status; }
	}

	public static void main(String[] args) throws IOException {
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('='), colon = args[i].lastIndexOf(':');
			String user = args[i].substring(0, eq);
			secrets.put(user, args[i].substring(eq + 1, colon));
			masks.put(user, Integer.decode(args[i].substring(colon + 1)));
		}
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("listening on 127.0.0.1:" + args[0]);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static void serve(Socket socket) {
		try (socket) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true) {
				int op = in.readInt(), id = in.readInt();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				int status = 0;
				byte[] answer = new byte[0];
				try {
					answer = handle(op, id, ByteBuffer.wrap(data));
				} catch (DeviceError e) {
					status = e.status;
				}
				out.writeInt(status);
				out.writeInt(answer.length);
				out.write(answer);
				out.flush();
			}
		} catch (IOException e) {
			// connection closed
		}
	}

	static synchronized byte[] handle(int op, int id, ByteBuffer data) throws DeviceError {
		String line = "op " + op + " id " + id + " len " + data.remaining();
		try {
			switch (op) {
			case OP_AUTH:
				String user = field(data), signKeyName = field(data), secret = field(data);
				line += " auth " + user + (signKeyName.isEmpty() ? "" : " sign " + signKeyName);
				if (!secret.equals(secrets.get(user))) {
					throw new DeviceError(E_AUTH);
				}
				id = (id == 0) ? ++lastId : id;
				users.computeIfAbsent(id, k -> new HashSet<>()).add(user);
				return ByteBuffer.allocate(4).putInt(id).array();
			case OP_SESSION:
				id = (id == 0) ? ++lastId : id;
				users.computeIfAbsent(id, k -> new HashSet<>());
				line += " session " + id;
				return ByteBuffer.allocate(4).putInt(id).array();
			case OP_EXEC:
				int major = data.getInt(), minor = data.getInt();
				line += " cmd " + Integer.toHexString(major) + "/" + Integer.toHexString(minor);
				if (major != 0x68 || minor < 0x25 || minor > 0x29) {
					throw new DeviceError(E_COMMAND);
				}
				if (minor != 0x26) {
					return new byte[0];
				}
				// challenge: ChId, one byte, 16 random bytes
				byte[] challenge = new byte[19];
				random.nextBytes(challenge);
				ByteBuffer.wrap(challenge).putShort((short) ++lastChId);
				return challenge;
			case OP_AUTH_STATE:
				int state = 0;
				for (String name : users.getOrDefault(id, Set.of())) {
					state += masks.get(name);
				}
				return ByteBuffer.allocate(4).putInt(state).array();
			case OP_KEEP_ALIVE:
				line += " keepalive " + data.getInt();
				return new byte[0];
			case OP_END_SESSION:
				users.remove(id);
				line += " end session";
				return new byte[0];
			default:
				throw new DeviceError(E_REQUEST);
			}
		} catch (DeviceError e) {
			line += " error " + Integer.toHexString(e.status);
			throw e;
		} finally {
			System.out.println(line);
		}
	}

	/** a field of the authentication request: 4-byte length, then the bytes */
	static String field(ByteBuffer data) {
		byte[] value = new byte[data.getInt()];
		data.get(value);
		return new String(value, StandardCharsets.ISO_8859_1);
	}
}
