import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Externalized strings, read from messages.properties.
 * 
 */
public class Messages {

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("messages"); //$NON-NLS-1$

	private Messages() {
	}

	/**
	 * Returns the string for key, or the key between '!' when it is missing.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
