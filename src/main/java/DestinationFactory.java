import de.dlr.java.blub.client.model.exceptions.InvalidResourceException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DestinationFactory {
	
	/**
	 * Needs a scheme of two or more letters, so a drive path like "C:\x" is not taken as a URL.
	 */
	private static final Pattern URL_PATTERN = Pattern.compile("^[a-z]{2,}:\\/\\/.*", Pattern.CASE_INSENSITIVE);
	/**
	 * Accepts Windows drive paths, absolute "/" paths and "./" or "../" relative paths.
	 */
	private static final Pattern FILE_PATTERN = Pattern.compile("^(([a-z]:\\\\|/)|\\/|\\.\\/|\\.\\.\\/|\\/).*", Pattern.CASE_INSENSITIVE);
	/**
	 * Host or IPv4 plus port; octet and port ranges are not checked by the pattern, and
	 * InetSocketAddress rejects ports above 65535.
	 */
	private static final Pattern HOST_PATTERN = Pattern.compile("(((\\d{1,3}\\.){3}\\d{1,3})|([a-z0-9.-]+)):\\d{1,5}", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Providing either "-", a URL, a file path or a HOST:PORT String, a destination gets returned which represents the resource in question
	 * 
	 * @param res
	 * @return the destination representing the resource
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public static IDestination getInstance(String res) throws IOException {
		
		if ("-".equals(res)) {
			return new IDestination() {
				@Override
				public OutputStream getOutputStream() {
					return System.out;
				}

				@Override
				public String toString() {
					return "STDOUT";
				}
			};
		}
		
		Matcher urlMatcher = URL_PATTERN.matcher(res);
		
		if (urlMatcher.matches()) {
			// URL
			try {
				final String resource = res;
				return new IDestination() {
					
					private final URL URL;
					
					{
						URL url = null;
						try {
							// normalize drops "." and ".." segments; on a syntax error the raw
							// string is used instead.
							URI uri = new URI(resource);
							url = uri.normalize().toURL();
						} catch (URISyntaxException e) {
							e.printStackTrace();
							url = new URL(resource);
						} finally {
							URL = url;
						}

					}
					
					@Override
					public OutputStream getOutputStream() throws IOException {
						URLConnection conn = URL.openConnection();
						conn.setDoOutput(true);
						OutputStream out = conn.getOutputStream();
						if (!(conn instanceof HttpURLConnection))
							return out;
						// An HTTP request is sent only once its response is asked for, so flushing
						// the stream asks for it, and an error response fails the push.
						return new FilterOutputStream(out) {
							@Override
							public void write(byte[] b, int off, int len) throws IOException {
								// FilterOutputStream would hand the chunk on byte by byte.
								out.write(b, off, len);
							}

							@Override
							public void flush() throws IOException {
								super.flush();
								conn.getInputStream().close();
							}
						};
					}
					
					@Override
					public String toString() {
						return URL.toExternalForm();
					}
				};
			} catch (MalformedURLException e) {
				throw e;
			}
			
		}
		
		//--------------------------------------------------------------------------------------------------------------
		
		Matcher fileMatcher = FILE_PATTERN.matcher(res);
		
		if (fileMatcher.matches()) {
			// Backslashes become slashes so the path can form a file URL.
			res = res.replace('\\','/');
			
			// UNIX and Windows relative; absolute and drive paths are kept
			if (res.charAt(0) == '.')
			{
				// The code-source path is percent-encoded, e.g. a space as "%20", hence the
				// decode.
				String absJarPath = URLDecoder.decode(Main.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
				// A URL path separates with '/' on every OS.
				absJarPath = absJarPath.substring(0, absJarPath.lastIndexOf('/') + 1);
				res=absJarPath + res;
			}
			// A drive path needs a third slash, as in "file:///C:/x".
			res = (res.charAt(0) == '/' ? "file://" : "file:///") + res;
			
			// local file
			try {
				final String resource = res;

				return new IDestination() {
					
					private final File FILE;
					
					{
						URL url = null;
						
						try {
							URI uri = new URI(resource);
							url = uri.normalize().toURL();
						} catch (URISyntaxException e) {
							e.printStackTrace();
							url = new URL(resource);
						}
						FILE=new File(url.getPath());
						// Creating the file now lets an unwritable path fail while arguments are
						// parsed; an existing file is not replaced here.
						FILE.createNewFile();
						if (!FILE.canWrite()) throw new IOException(FILE + " is not writable");
					}

					@Override
					public OutputStream getOutputStream() throws FileNotFoundException {
						// Opens without append, so each push truncates the file and replaces its
						// content.
						return new FileOutputStream(FILE);
					}
					
					@Override
					public String toString() {
						return FILE.toString();
					}
				};
			} catch (IOException e) {
				throw e;
			}
		}
		
		//--------------------------------------------------------------------------------------------------------------
		
		Matcher hostMatcher = HOST_PATTERN.matcher(res);
		
		if (hostMatcher.matches()) {
			// The pattern allows no colon in the host, so this yields exactly host and port.
			final String[] netAddr = res.split(":");
			// remote
			return new IDestination() {

				private final InetSocketAddress ADDR;
				private Socket sock = new Socket(); // re-usable socket
				private final int TIMEOUT_MS = 3000;
				{
					ADDR = new InetSocketAddress(netAddr[0], Integer.parseInt(netAddr[1]));
					InetAddress inetAddress = ADDR.getAddress();
					// An unresolved host leaves the address null, so resolution failures surface
					// here.
					if (inetAddress == null)
						throw new IOException("cannot resolve host");
				}

				@Override
				public OutputStream getOutputStream() throws IOException {
					// One socket is reused across pushes and reconnected, with a 3 s timeout, only
					// when closed or never connected.
					if (sock == null || sock.isClosed() || !sock.isConnected()) {
						sock = new Socket();
						sock.connect(ADDR, TIMEOUT_MS);
					}
					return sock.getOutputStream();
				}
				
				@Override
				public String toString() {
					return ADDR.toString();
				}
				
			};
		}
		throw new InvalidResourceException("Resource is wheter a network or local address, neither a valid URL");

	}
	
	/**
	 * Check whether host is reachable.
	 * 
	 * @param add
	 * @return true if a connection could be opened
	 */
	protected static boolean isReachable(InetSocketAddress add) {
		Socket socket = null;
		boolean reachable = false;
		try {
			socket = new Socket(add.getAddress(), add.getPort());
			reachable = true;
		} catch (IOException e) {
			// |- Either timeout or unreachable or failed DNS lookup.
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return reachable;
	}

}
