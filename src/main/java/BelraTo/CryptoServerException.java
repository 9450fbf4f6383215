package BelraTo;

import java.io.IOException;
import java.util.Properties;

/**
 * Error of the HSM or of this library, identified by its error code.
 * 
 * The message shows the code in hex and its text, which is taken from the error list
 * when no text is given.
 */
public class CryptoServerException extends Exception {

	private static final long serialVersionUID = 1L;

	/** error code */
	private final int code;

	public CryptoServerException(int code) {
		// Falls back to "unknown error" when the list cannot be read or has no entry.
		this(code, getErrorText(code));
	}

	public CryptoServerException(int code, String message) {
		super("0x" + CryptoServerUtil.toHexString(code, 8, '0') + ": " + message);
		this.code = code;
	}

	public int getErrorCode() {
		return code;
	}

	/**
	 * Looks the code up in the error list; keys are the code in 8 hex digits.
	 */
	private static String getErrorText(int code) {
		Properties errList = new Properties();
		try {
			new CryptoServerUtil().getErrorList(errList, null);
		} catch (IOException e) {
			// no text available
		}
		// Keys are lowercase and zero-padded, so 0xB9800017 is looked up as "b9800017".
		return errList.getProperty(CryptoServerUtil.toHexString(code, 8, '0'), "unknown error");
	}
}
