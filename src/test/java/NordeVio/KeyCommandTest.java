/*
 * Runs the KaapiKey key commands and the CP5 operation classes against a device process, over one
 * logged-on RecordingConnection that keeps the minor code, request and answer of the last exec.
 * sent checks that the last request begins with the key blob and reads an item after it. sha256
 * recomputes the hash a CP5 operation gives as its challenge. Because every test shares the
 * connection, each check has to come straight after the call it inspects.
 */
package NordeVio;

import static org.junit.jupiter.api.Assertions.*;

import BelraTo.CryptoServerException;
import BelraTo.CryptoServerUtil;
import BelraTo.TestDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The key commands and the CP5 operations against the device stand-in.
 */
public class KeyCommandTest {

	static final byte[] MODULUS = {(byte) 0xC1, 2, 3, 4, 5, 6, 7, 8};
	static final byte[] EXPONENT = {1, 0, 1};
	static final byte[] SIGNATURE = {9, 9, 9, 9};

	/** a connection that keeps the last command and answer */
	static class RecordingConnection extends NordeVio_2 {
		int minor;
		byte[] request;
		byte[] answer;

		RecordingConnection(String device) throws IOException, CryptoServerException {
			super(device);
		}

		@Override
		public byte[] exec(int major, int minor, byte[] request) throws IOException, CryptoServerException {
			this.minor = minor;
			this.request = request;
			// The raw answer is kept so that tests can slice the 19-byte challenge the device
			// returned for the hash they recompute.
			return answer = super.exec(major, minor, request);
		}
	}

	static TestDevice device;
	static RecordingConnection ctx;
	static NordeVio_2.Key key;

	@BeforeAll
	static void open() throws Exception {
		device = new TestDevice("admin=secret:2");
		ctx = new RecordingConnection(device.name);
		ctx.logonPassword("admin", "secret");
		// Bytes 0 to 29 make each slice easy to recognize; copyOf(key.value, 6, 22) is bytes 6 to
		// 27.
		byte[] blob = new byte[30];
		for (int i = 0; i < blob.length; i++) {
			blob[i] = (byte) i;
		}
		key = new NordeVio_2.Key(blob);
	}

	@AfterAll
	static void close() throws Exception {
		ctx.close();
		device.close();
	}

	/** the item of the last command that carries the tag, after the key */
	static byte[] sent(byte[] tag) throws CryptoServerException {
		assertArrayEquals(key.value, CryptoServerUtil.copyOf(ctx.request, 0, key.value.length));
		// The items start right after the 30-byte key blob.
		return Item.getItem(tag, ctx.request, key.value.length);
	}

	static byte[] sha256(byte[]... parts) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			buf.write(part);
		}
		return MessageDigest.getInstance("SHA-256").digest(buf.toByteArray());
	}

	@Test
	void keyCommandsSendTheirItemLists() throws Exception {
		KaapiKey kak = new KaapiKey();
		kak.initializeKey(ctx, key, 5, true, MODULUS, EXPONENT, SIGNATURE);
		assertEquals(0x25, ctx.minor);
		// The boolean true is sent as the byte 1 after the 5.
		assertArrayEquals(new byte[] {5, 1}, sent(NordeVio_2.TAG_DA));
		assertArrayEquals(MODULUS, sent(NordeVio_2.TAG_MO));
		assertArrayEquals(EXPONENT, sent(NordeVio_2.TAG_PE));
		assertArrayEquals(SIGNATURE, sent(KaapiKey.TAG_SI));

		assertEquals(19, kak.getKeyChallenge(ctx).length);
		assertEquals(0x26, ctx.minor);

		kak.authorizeKey(ctx, key, 0x01020304, 0x0A0B, SIGNATURE);
		assertEquals(0x27, ctx.minor);
		// The data is the counter in 4 bytes followed by 0x0A0B in 2 bytes.
		assertArrayEquals(new byte[] {1, 2, 3, 4, 0x0A, 0x0B}, sent(NordeVio_2.TAG_DA));
		assertArrayEquals(SIGNATURE, sent(KaapiKey.TAG_SI));

		kak.keyUnblock(ctx, key);
		assertEquals(0x28, ctx.minor);
		// Unblocking sends only the key blob, with no items after it.
		assertArrayEquals(key.value, ctx.request);

		kak.changeAuthData(ctx, key, 0x0A0B, 5, MODULUS, EXPONENT, SIGNATURE);
		assertEquals(0x29, ctx.minor);
		assertArrayEquals(new byte[] {0x0A, 0x0B, 5}, sent(NordeVio_2.TAG_DA));
		assertArrayEquals(MODULUS, sent(NordeVio_2.TAG_MO));
		assertArrayEquals(EXPONENT, sent(NordeVio_2.TAG_PE));
		assertArrayEquals(SIGNATURE, sent(KaapiKey.TAG_SI));
	}

	@Test
	void initializerHashesThePublicKey() throws Exception {
		CP5Initializer op = new CP5Initializer(ctx, key, 5, false, MODULUS, EXPONENT);
		// Here the challenge is computed locally: SHA-256 over MODULUS followed by EXPONENT.
		assertArrayEquals(sha256(MODULUS, EXPONENT), op.getChallenge());
		op.performOperation(SIGNATURE);
		assertEquals(0x25, ctx.minor);
		// false is sent as the byte 0 after the 5.
		assertArrayEquals(new byte[] {5, 0}, sent(NordeVio_2.TAG_DA));
	}

	@Test
	void authorizerHashesKeyCounterAndChallenge() throws Exception {
		CP5Authorizer op = new CP5Authorizer(ctx, key, 7);
		byte[] hash = op.getChallenge();
		// The answer kept from the device is the challenge: 2 bytes of ChId, one more byte and 16
		// random bytes.
		byte[] challenge = ctx.answer;
		// The hash covers key bytes 6 to 27, the counter 7 in 4 bytes, challenge bytes 0 to 1,
		// then challenge bytes 3 to 18; byte 2 is left out.
		assertArrayEquals(sha256(CryptoServerUtil.copyOf(key.value, 6, 22), new byte[] {0, 0, 0, 7},
				CryptoServerUtil.copyOf(challenge, 0, 2), CryptoServerUtil.copyOf(challenge, 3, 16)), hash);
		op.performOperation(SIGNATURE);
		assertEquals(0x27, ctx.minor);
		// The data is the counter followed by the challenge's first two bytes.
		assertArrayEquals(new byte[] {0, 0, 0, 7, challenge[0], challenge[1]}, sent(NordeVio_2.TAG_DA));
		assertArrayEquals(SIGNATURE, sent(KaapiKey.TAG_SI));
	}

	@Test
	void authDataChangerHashesKeyPublicKeyAndChallenge() throws Exception {
		CP5AuthDataChanger op = new CP5AuthDataChanger(ctx, key, 5, MODULUS, EXPONENT);
		byte[] hash = op.getChallenge();
		byte[] challenge = ctx.answer;
		// The bytes 0, 8 and 0, 3 are the lengths of MODULUS and EXPONENT as 2-byte big-endian
		// numbers, each placed before its value.
		assertArrayEquals(sha256(CryptoServerUtil.copyOf(key.value, 6, 22), CryptoServerUtil.copyOf(challenge, 0, 2),
				new byte[] {5, (byte) 0xC0, 0x03, 0, 8}, MODULUS, new byte[] {0, 3}, EXPONENT,
				CryptoServerUtil.copyOf(challenge, 3, 16)), hash);
		op.performOperation(SIGNATURE);
		assertEquals(0x29, ctx.minor);
		assertArrayEquals(new byte[] {challenge[0], challenge[1], 5}, sent(NordeVio_2.TAG_DA));
	}
}
