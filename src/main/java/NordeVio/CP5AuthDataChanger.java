/*
 * Changes a key's authentication data in two steps. getChallenge fetches a fresh key challenge
 * through KaapiKey, keeps its first two bytes as ChId, and returns a SHA-256 hash over the key id,
 * ChId, protocol, modulus, exponent and challenge. performOperation then sends the new data
 * together with that stored ChId, so getChallenge must run first on the same instance.
 */
package NordeVio;

import BelraTo.CryptoServerException;
import BelraTo.CryptoServerUtil;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CP5AuthDataChanger {

	protected final static int KEY_CHALLENGE_LENGTH = 16;
	
    NordeVio_2 ctx;
    NordeVio_2.Key key;
    int protocol;
    byte[] modulus;
    byte[] exponent;
    KaapiKey kak;
    
    int ChId;
    
	public CP5AuthDataChanger(NordeVio_2 ctx, NordeVio_2.Key key, int protocol, byte[] modulus, byte[] exponent) {
		this.ctx = ctx;
		this.key = key;
		this.protocol = protocol;
		this.modulus = modulus;
		this.exponent = exponent;
		kak = new KaapiKey();
	}
	
	public byte[] getChallenge() throws NoSuchAlgorithmException, IOException, CryptoServerException {
		// 22 Byte KeyId + 2 Byte ChId + 1 Byte AlgId + 2 Byte AttId(C003) + 2 Byte ModLen + ModLen ModValue + 2 Byte ExpLen + ExpLen ExpValue + 16 Byte KeyChallenge 
		byte[] buf = new byte[22+2+1+2+2+modulus.length+2+exponent.length+KEY_CHALLENGE_LENGTH];
		byte[] keyChallenge;
		
		keyChallenge = kak.getKeyChallenge(ctx);
		ChId = CryptoServerUtil.load_int2(keyChallenge, 0);

		// Bytes 6 to 27 of key.value are taken as the 22-byte key id.
		System.arraycopy(key.value, 6, buf, 0, 22);
		System.arraycopy(keyChallenge, 0, buf, 22, 2);
		buf[24] = (byte) protocol;
		buf[25] = (byte) 0xC0;
		buf[26] = (byte) 0x03;

		CryptoServerUtil.store_int2(modulus.length, buf, 27);
		System.arraycopy(modulus, 0, buf, 29, modulus.length);
		CryptoServerUtil.store_int2(exponent.length, buf, 29+modulus.length);
		System.arraycopy(exponent, 0, buf, 29+modulus.length+2, exponent.length);
		// Challenge byte 2 is skipped, and the 16 challenge bytes are read from index 3 of the
		// reply.
		System.arraycopy(keyChallenge, 3, buf, 29+modulus.length+2+exponent.length, KEY_CHALLENGE_LENGTH);

		return MessageDigest.getInstance("SHA-256").digest(buf);
	}

	public void performOperation(byte[] authData) throws IOException, CryptoServerException {
		kak.changeAuthData(ctx, key, ChId, protocol, modulus, exponent, authData);
	}	
	
}
