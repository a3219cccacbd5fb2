/*
 * Returns whether level l1 is at least as high as l2, comparing their integer values.
 */
import java.util.logging.Level;

public class Tools {
	
	static boolean logLevelCompGE(Level l1, Level l2) {
		if (l1.intValue() >= l2.intValue())
			return true;
		return false;
	}

}
