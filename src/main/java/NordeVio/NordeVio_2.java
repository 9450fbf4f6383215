package NordeVio;

import BelraTo.CryptoServer;
import BelraTo.CryptoServerException;

import java.io.IOException;

/**
 * Connection to an HSM for the key commands of {@link KaapiKey} and the CP5 operations.
 */
public class NordeVio_2 extends CryptoServer {

	/**
	 * Each tag is two ASCII bytes, here "DA", "MO" and "PE", written before the item's length.
	 */
	protected static final byte[] TAG_DA = {(byte) 0x44, (byte) 0x41};
	protected static final byte[] TAG_MO = {(byte) 0x4D, (byte) 0x4F};
	protected static final byte[] TAG_PE = {(byte) 0x50, (byte) 0x45};

	/**
	 * A key on the HSM, given by its key blob.
	 */
	public static class Key {
		/**
		 * The key commands send this blob at the start of their request.
		 */
		public byte[] value;

		public Key(byte[] value) {
			this.value = value;
		}
	}

	/**
	 * Opens a connection to the device.
	 */
	public NordeVio_2(String device) throws IOException, CryptoServerException {
		super(device);
	}
}
