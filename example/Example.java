/*
 * Example: logs on to an HSM with a password, prints the auth state, authorizes a key with
 * CP5Authorizer (the hash signed with an RSA key made on the spot), logs off and closes.
 *
 *   java -cp target/classes:target/test-classes example/Example.java 127.0.0.1:4000
 */
import NordeVio.CP5Authorizer;
import NordeVio.NordeVio_2;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

public class Example {

	public static void main(String[] args) throws Exception {
		NordeVio_2 hsm = new NordeVio_2(args.length > 0 ? args[0] : "127.0.0.1:4000");
		hsm.logonPassword("admin", "secret");
		System.out.println("auth state: 0x" + Integer.toHexString(hsm.getAuthState()));

		// the blob of the key to authorize, as the HSM gave it out
		NordeVio_2.Key key = new NordeVio_2.Key("key blob: example key 00001.".getBytes("ISO-8859-15"));
		// The 1 goes into the hash and into the request as the four bytes 00 00 00 01.
		CP5Authorizer authorizer = new CP5Authorizer(hsm, key, 1);
		KeyPair signer = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// NONEwithRSA signs the bytes as given and adds no digest, since getChallenge already
		// returns the SHA-256 hash.
		Signature signature = Signature.getInstance("NONEwithRSA");
		signature.initSign(signer.getPrivate());
		// getChallenge asks the HSM for a fresh challenge, so performOperation must come after it
		// and sign this very hash.
		signature.update(authorizer.getChallenge());
		authorizer.performOperation(signature.sign());
		System.out.println("key authorized");

		hsm.logoff();
		hsm.close();
	}
}
