package BelraTo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings file of the form "Name = value", one setting a line, "#" starts a comment.
 * A setting may hold several values separated by blanks.
 */
public class CryptoServerConfig {

	private Properties settings = new Properties();

	public CryptoServerConfig(String fileName) throws IOException {
		try (InputStream inStream = new FileInputStream(fileName)) {
			// Properties also takes ":" or a blank as separator and "!" for comments, and trims
			// leading but not trailing blanks of a value.
			settings.load(inStream);
		}
	}

	public String[] getStringValues(String name, String[] defaultValues) {
		String value = settings.getProperty(name);
		// A value of only blanks gives {""}, one empty string, not the defaults.
		return (value != null) ? value.trim().split("\\s+") : defaultValues;
	}

	/**
	 * @throws NumberFormatException if the value is not a number
	 */
	public int getInt(String name, int defaultValue) throws NumberFormatException {
		String value = settings.getProperty(name);
		return (value != null) ? Integer.parseInt(value.trim()) : defaultValue;
	}

	public boolean getBoolean(String name, boolean defaultValue) {
		String value = settings.getProperty(name);
		// Any value but "true", in any case, gives false, not the default.
		return (value != null) ? Boolean.parseBoolean(value.trim()) : defaultValue;
	}
}
