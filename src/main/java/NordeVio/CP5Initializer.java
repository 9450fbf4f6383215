/*
 * Wraps key initialization in the same getChallenge and performOperation shape as the other CP5
 * classes, but needs no device challenge. The hash covers only the modulus followed by the
 * exponent, and performOperation does not depend on getChallenge having run.
 */
package NordeVio;

import BelraTo.CryptoServerException;
import BelraTo.CryptoServerUtil;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CP5Initializer {

    NordeVio_2 ctx;
    NordeVio_2.Key key;
    int protocol;
    boolean assigned;
    byte[] modulus;
    byte[] exponent;
    KaapiKey kak;

	public CP5Initializer(NordeVio_2 ctx, NordeVio_2.Key key, int protocol, boolean assigned, byte[] modulus, byte[] exponent) {
		this.ctx = ctx;
		this.key = key;
		this.protocol = protocol;
		this.assigned = assigned;
		this.modulus = modulus;
		this.exponent = exponent;
		kak = new KaapiKey();
	}

	public byte[] getChallenge() throws NoSuchAlgorithmException {
		// Returns a 32-byte digest of the modulus bytes immediately followed by the exponent
		// bytes, with no length fields between them.
		return MessageDigest.getInstance("SHA-256").digest(CryptoServerUtil.concat(modulus, exponent));
	}

	public void performOperation(byte[] authData) throws IOException, CryptoServerException {
		kak.initializeKey(ctx, key, protocol, assigned, modulus, exponent, authData);
	}

}
