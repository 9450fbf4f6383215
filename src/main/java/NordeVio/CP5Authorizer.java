/*
 * Runs the two-step key authorization. getChallenge obtains a key challenge, records its ChId and
 * returns the SHA-256 hash of a 44-byte block. performOperation then passes the caller's authData,
 * the same counter and that ChId to KaapiKey.authorizeKey.
 */
package NordeVio;

import BelraTo.CryptoServerException;
import BelraTo.CryptoServerUtil;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CP5Authorizer {
	
	protected final static int KEY_CHALLENGE_LENGTH = 16;
	
    NordeVio_2 ctx;
    NordeVio_2.Key key;
    int authorizationCounter;
    KaapiKey kak;
    
    int ChId;

	public CP5Authorizer(NordeVio_2 ctx, NordeVio_2.Key key, int authorizationCounter) {
		this.ctx = ctx;
		this.key = key;
		this.authorizationCounter = authorizationCounter;
		kak = new KaapiKey();
	}

	public byte[] getChallenge() throws NoSuchAlgorithmException, IOException, CryptoServerException {
		// 22 Byte KeyId + 4 Byte AuthCounter + 2 Byte ChId + 16 Byte KeyChallenge 
		byte[] buf = new byte[22+4+2+KEY_CHALLENGE_LENGTH];
		byte[] keyChallenge;
		
		keyChallenge = kak.getKeyChallenge(ctx);
		ChId = CryptoServerUtil.load_int2(keyChallenge, 0);

		System.arraycopy(key.value, 6, buf, 0, 22);
		// The counter is stored big-endian at offsets 22 to 25, right after the 22-byte key id
		// copied from key.value offset 6.
		CryptoServerUtil.store_int4(authorizationCounter, buf, 22);
		System.arraycopy(keyChallenge, 0, buf, 26, 2);
		// Bytes 28 to 43 hold challenge bytes 3 to 18, so byte 2 of the reply is not hashed.
		System.arraycopy(keyChallenge, 3, buf, 28, KEY_CHALLENGE_LENGTH);

		return MessageDigest.getInstance("SHA-256").digest(buf);
	}

	public void performOperation(byte[] authData) throws IOException, CryptoServerException {
		kak.authorizeKey(ctx, key, authorizationCounter, ChId, authData);
	}
	
}
