/*
 * Sets up a console logger that stays silent unless --debug is given, then reads the command-line
 * options into a threshold, push interval, retry limit, failure command and destination. It then
 * runs a BinaryQueue over standard input on the calling thread. Options are read in order, and any
 * option may appear more than once, with the last value winning.
 */
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Redirect OS input queue via a thread into output stream.
 * 
 */
public class Main {

	/**
	 * Usage information.
	 */
	static final String USAGE = Messages.getString("USAGE.0"); //$NON-NLS-1$
	/**
	 * The OS name is lowercased once, so the substring checks in isUnix and isWindows do not
	 * depend on case.
	 */
	final static String OS = System.getProperty("os.name").toLowerCase();
	/**
	 * A single logger which can be used within any class to log stuff.
	 */
	protected final static Logger LOG = Logger.getAnonymousLogger();

	/**
	 * Entry point.
	 * 
	 * @param args
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {
		// configure logger

		Handler consoleHandler = new ConsoleHandler();
		// Each record becomes "LEVEL: message" plus the platform line separator, followed by the
		// full stack trace when a throwable is attached.
		consoleHandler.setFormatter(new Formatter() {
			@Override
			public String format(LogRecord r) {
				StringBuilder sb = new StringBuilder();
				sb.append(r.getLevel());
				sb.append(": ");
				sb.append(formatMessage(r)).append(System.getProperty("line.separator"));
				if (r.getThrown() != null) {
					sb.append("Throwable occurred: ");
					Throwable t = r.getThrown();
					PrintWriter pw = null;
					try {
						StringWriter sw = new StringWriter();
						pw = new PrintWriter(sw);
						t.printStackTrace(pw);
						sb.append(sw.toString());
					} finally {
						if (pw != null) {
							try {
								pw.close();
							} catch (Exception e) {
								// ignore
							}
						}
					}
				}
				return sb.toString();
			}
		});
		// Without this, the root logger's own handler would print each record a second time.
		LOG.setUseParentHandlers(false);
		LOG.addHandler(consoleHandler);
		// Logging is off by default; --debug raises it to ALL while the arguments are parsed, so
		// the settings summary below appears only in debug mode.
		LOG.setLevel(Level.OFF);

		// defaults
		long threshold = 1024 * 1;
		// The defaults are a 1024-byte threshold, 3 tries, a 10000 ms interval and standard
		// output.
		int maxTrys = 3;
		long interval = 1000 * 10;
		IDestination out = DestinationFactory.getInstance("-"); //$NON-NLS-1$
		String[] execOnTimeout = null;

		// arguments
		Iterator<String> it = Arrays.asList(args).iterator();
		// Each option that takes a value reads it with a second it.next(). If such an option comes
		// last, its hasNext check fails, so it falls through and is ignored, as is any unknown
		// argument.
		while (it.hasNext()) {
			try {
				String arg = it.next();
				if ("-h".equals(arg) || //$NON-NLS-1$
						"--help".equals(arg)) { //$NON-NLS-1$
					System.err.println(USAGE);
					return;
				} else if ("--debug".equals(arg)) { //$NON-NLS-1$
					LOG.setLevel(Level.ALL);
				} else if ("--exec-on-timeout".equals(arg) && //$NON-NLS-1$
						it.hasNext()) {
					String cmd = it.next();
					if (isWindows()) {
						// On an OS matching neither check no command is set.
						execOnTimeout = new String[] { "cmd", "/c", cmd };
					} else if (isUnix()) {
						execOnTimeout = new String[] { "/bin/sh", "-c", cmd };
					}
				} else if (("-c".equals(arg) || //$NON-NLS-1$
						"--threshold".equals(arg)) && //$NON-NLS-1$
						it.hasNext()) {
					Map<String, Integer> suffix = new HashMap<String, Integer>() {
						{
							put(null, 1);
							put("c", 1);
							put("K", 1024);
							put("M", 1024 * 1024);
							put("kB", 1000);
							put("MB", 1000 * 1000);
						}
					};
					String value = it.next();
					Pattern pattern = Pattern.compile("(\\d+(\\.\\d+)?)(c|K|M|kB|MB)?"); //$NON-NLS-1$
					Matcher m = pattern.matcher(value);
					if (m.matches()) {
						// A missing suffix gives a null group, which maps to 1. For example,
						// "1.5K" gives 1.5 * 1024 = 1536 bytes and "2MB" gives 2000000 bytes.
						threshold = (long) (Float.parseFloat(m.group(1)) * suffix.get(m.group(3)));
					} else {
						System.err.println(USAGE);
						System.exit(4);
					}
				} else if (("-t".equals(arg) || "--interval".equals(arg)) && it.hasNext()) {
					String value = it.next();
					Pattern pattern = Pattern.compile("(\\d+(\\.\\d+)?)([smh])?"); //$NON-NLS-1$
					Matcher m = pattern.matcher(value);
					if (m.matches()) {
						float time = Float.parseFloat(m.group(1));
						if (m.group(3) != null) {
							switch (m.group(3).charAt(0)) {
							case 's':
								time *= 1000;
								break;
							case 'm':
								time *= 60 * 1000;
								break;
							case 'h':
								time *= 60 * 60 * 1000;
								break;
							default:
								System.err.println(USAGE);
								System.exit(4);
							}
						}
						// A value with no unit is taken as milliseconds. For example, "2m" gives 2
						// * 60000 = 120000 ms and "0.5s" gives 500 ms.
						interval = (long) time;
					} else {
						System.err.println(USAGE);
						System.exit(4);
					}
				} else if (("-r".equals(arg) || "--repeat".equals(arg)) && it.hasNext()) {
					String value = it.next();
					try {
						maxTrys = Integer.parseInt(value);
					} catch (NumberFormatException e) {
						System.err.println(USAGE);
						System.exit(4);
					}
				} else if (("-o".equals(arg) || //$NON-NLS-1$
						"--out".equals(arg)) && //$NON-NLS-1$
						it.hasNext()) {
					out = DestinationFactory.getInstance(it.next());
				}
			} catch (IOException e) { // Invalid URL
				// Destination errors exit with code 3, while malformed option values exit with
				// code 4.
				LOG.severe(e.getMessage());
				System.exit(3);
			}
		}

		// A threshold of zero or less becomes infinity. BinaryQueue then skips its size-polling
		// loop and pushes only on the timer.
		double thresh_double = threshold > 0 ? threshold : Double.POSITIVE_INFINITY;

		LOG.log(Level.INFO, "threshold at " + thresh_double + " Bytes");
		LOG.log(Level.INFO, "writing to " + out);
		LOG.log(Level.INFO, "interval set to " + interval + " ms");
		LOG.log(Level.INFO, "retry set to " + maxTrys + " times");
		LOG.log(Level.INFO, "will execute: " + Arrays.toString(execOnTimeout));
		// start streaming
		new BinaryQueue(System.in, out, execOnTimeout, interval, thresh_double, maxTrys).run();
	}

	/**
	 * Returns true if OS is UNIX.
	 */
	public static boolean isUnix() {
		// For example, "linux" matches through "nux".
		return !(OS.indexOf("nix") < 0 && OS.indexOf("nux") < 0 && OS.indexOf("aix") < 0);
	}

	/**
	 * Returns true if OS is MS Windows.
	 */
	public static boolean isWindows() {
		return (OS.indexOf("win") >= 0);
	}
}
