/*
 * Checks the parts of BelraTo that run without a device: the messages CryptoServerException builds
 * from its code, CryptoServerConfig parsing, the big-endian store and load helpers, the byte array
 * helpers, and the hex strings and dumps of CryptoServerUtil.
 */
package BelraTo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Error texts, the settings file and the byte helpers, which need no device.
 */
public class UtilTest {

	@Test
	void errorTextsComeFromTheErrorList() {
		CryptoServerException e = new CryptoServerException(CryptoServer.E_JCSA_NO_DEV);
		assertEquals(CryptoServer.E_JCSA_NO_DEV, e.getErrorCode());
		// The message is "0x", the code in 8 lowercase hex digits, ": " and the text from the
		// error list.
		assertEquals("0xb9800017: device could not be found or connection was impossible", e.getMessage());
		assertTrue(new CryptoServerException(0xB9810012).getMessage().endsWith("item not found in item list"));

		// A text given to the constructor replaces the one from the list, but the code still leads
		// the message.
		e = new CryptoServerException(CryptoServer.E_JCSA_AUTH_MECH, "Smartcard authentication not supported");
		assertEquals(CryptoServer.E_JCSA_AUTH_MECH, e.getErrorCode());
		assertEquals("0xb9800018: Smartcard authentication not supported", e.getMessage());
	}

	@Test
	void settingsFileIsRead() throws Exception {
		Path file = Files.createTempFile("cs", ".cfg");
		// The three blanks between the devices still give two values, because the split is on runs
		// of whitespace.
		Files.writeString(file, "# devices\nDevice = 127.0.0.1:3001   127.0.0.1:3002\n"
				+ "Timeout = 5000\nKeepSessionAlive = true\nFallbackInterval = soon\n");
		CryptoServerConfig config = new CryptoServerConfig(file.toString());
		assertArrayEquals(new String[] {"127.0.0.1:3001", "127.0.0.1:3002"}, config.getStringValues("Device", null));
		assertNull(config.getStringValues("Missing", null));
		assertEquals(5000, config.getInt("Timeout", 0));
		assertEquals(42, config.getInt("ConnectionTimeout", 42));
		// A value that is present but not a number throws, instead of falling back to the default.
		assertThrows(NumberFormatException.class, () -> config.getInt("FallbackInterval", 0));
		assertTrue(config.getBoolean("KeepSessionAlive", false));
		assertFalse(config.getBoolean("EndSessionOnShutdown", false));
		Files.delete(file);
	}

	@Test
	void integersAreStoredAndLoadedBigEndian() {
		byte[] buf = new byte[10];
		// Only the low two bytes are kept: 0x11234 is written as 0x12 0x34, and the 1 is dropped.
		CryptoServerUtil.store_int2(0x11234, buf, 0);
		CryptoServerUtil.store_int3(0x0A0B0C, buf, 2);
		CryptoServerUtil.store_int4(0xC0010203, buf, 5);
		// The values take 2, 3 and 4 bytes at offsets 0, 2 and 5, and the last byte stays 0.
		assertArrayEquals(new byte[] {0x12, 0x34, 0x0A, 0x0B, 0x0C, (byte) 0xC0, 0x01, 0x02, 0x03, 0}, buf);
		assertEquals(0x1234, CryptoServerUtil.load_int2(buf, 0));
		assertEquals(0x0A0B0C, CryptoServerUtil.load_int3(buf, 2));
		assertEquals(0xC0010203, CryptoServerUtil.load_int4(buf, 5));
		// load_int2 is unsigned: FF FF loads as 0xFFFF (65535), not -1, while load_int4 of C0 01
		// 02 03 gives the negative int.
		assertEquals(0xFFFF, CryptoServerUtil.load_int2(new byte[] {-1, -1}, 0));
	}

	@Test
	void byteArraysAreJoinedCutAndStripped() {
		assertArrayEquals(new byte[] {1, 2, 3}, CryptoServerUtil.concat(new byte[] {1}, new byte[] {2, 3}));
		// The arguments are offset then length: from index 1, two bytes.
		assertArrayEquals(new byte[] {2, 3}, CryptoServerUtil.copyOf(new byte[] {1, 2, 3, 4}, 1, 2));
		// Only leading bytes equal to the value are removed; the trailing 0 stays, and all zeros
		// give an empty array.
		assertArrayEquals(new byte[] {1, 0}, CryptoServerUtil.lstrip(new byte[] {0, 0, 1, 0}, 0));
		assertArrayEquals(new byte[0], CryptoServerUtil.lstrip(new byte[] {0, 0}, 0));
	}

	@Test
	void hexStringsAndDumps() {
		assertEquals("  1a", CryptoServerUtil.toHexString(0x1A, 4, ' '));
		assertEquals("0", CryptoServerUtil.toHexString(0, 1, ' '));
		// The output is cut to the width as well as padded to it: 0x1FF at width 2 keeps only
		// "ff".
		assertEquals("ff", CryptoServerUtil.toHexString(0x1FF, 2, '0'));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 17 bytes make two rows of 16; the second row's offset reads 10, which is 16 in hex, and
		// bytes that are not text show as blanks in the text column.
		byte[] data = new byte[17];
		data[0] = 'A';
		data[1] = ' ';
		CryptoServerUtil.xtrace(new PrintStream(out, true), "cmd", data);
		// Line separators are made uniform so the comparison also holds on platforms that end
		// lines with \r\n.
		assertEquals("cmd:\n"
				+ "     0    41200000 00000000  00000000 00000000  |A               |\n"
				+ "    10    00                                    |                |\n",
				out.toString().replace(System.lineSeparator(), "\n"));
	}
}
