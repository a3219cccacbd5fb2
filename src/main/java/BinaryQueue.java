import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PushbackInputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

/**
 * Buffers an input stream and pushes its content to a destination.
 * 
 */
public class BinaryQueue implements Runnable {

	private final PushbackInputStream IN;
	private final IDestination DEST;
	private final String[] CMD;
	private final long INTERVAL;
	private final int BUF_SIZE;
	private final double THRESHOLD;
	private final int MAX_TRYS;
	private Lock lock = new ReentrantLock();

	public BinaryQueue(InputStream in, IDestination dest, String[] cmd, long interval, double threshold, int maxTries) {
		// set buf size
		int bufSize = 1024 * 4;
		// A threshold below 4096 shrinks the buffer to it, so threshold 1024 gives 1024-byte
		// reads; a fractional threshold is truncated by the cast.
		if (threshold < bufSize)
			bufSize = (int) threshold; // buf size is never greater than threshold
		BUF_SIZE = bufSize;
		BufferedInputStream bis = new BufferedInputStream(in, BUF_SIZE);

		// buffer
		if (!(Double.isInfinite(threshold) || threshold >= Integer.MAX_VALUE))
			bis.mark((int) threshold);
		// Pushback capacity equals BUF_SIZE, the size of one read chunk, so the unsent tail of a
		// single chunk always fits back.
		this.IN = new PushbackInputStream(bis, BUF_SIZE);

		// init fields
		this.DEST = dest;
		this.CMD = cmd;
		this.INTERVAL = interval;
		this.THRESHOLD = threshold;
		this.MAX_TRYS = maxTries;
	}

	@Override
	public void run() {
		// periodic push
		Timer t = new Timer();
		t.scheduleAtFixedRate(new PushTask(), INTERVAL, INTERVAL);
		Main.LOG.log(Level.INFO, "starting timer");
		// wait on thresh_byte
		if (!Double.isInfinite(THRESHOLD)) {
			// This loop runs only for a finite threshold; otherwise run returns and the timer's
			// non-daemon thread keeps pushing.
			while (true) {
				try {
					Thread.sleep(1000L * 2);
					// Checked every 2 s, so the buffer can exceed the threshold for up to that
					// long; tryLock skips the round while a timed push holds the lock.
					if (IN.available() > THRESHOLD && lock.tryLock()) {
						try {
							// Rescheduling makes the next timed push come a full INTERVAL after
							// this early one.
							t.cancel();
							t.purge();
							new PushTask().run();
							t = new Timer();
							t.scheduleAtFixedRate(new PushTask(), INTERVAL, INTERVAL);
						} finally {
							lock.unlock();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * connect one stream to another via a new thread to avoid blocking
	 * @param inputStream
	 *            the source of the connection
	 * @param out
	 *            the sink of the connection
	 */
	private static void inputStreamToOutputStream(final InputStream inputStream, final OutputStream out) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int d;
					while ((d = inputStream.read()) != -1) {
						out.write(d);
					}
				} catch (IOException ex) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private class PushTask extends TimerTask {
		/**
		 * Counts consecutive failures of this task only; every new PushTask starts again at zero.
		 */
		int ntry = 0;

		@Override
		public void run() {
			OutputStream out = null;
			lock.lock();
			try {
				try {
					if (IN.available() == 0)
						return;
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				// write remaining bytes to the destination
				byte tmp[] = new byte[BUF_SIZE];
				// No chunk is read yet, so a failed connect pushes nothing back.
				int remaining, read = 0;
				try {
					// Only bytes already available at this moment are sent; later input waits for
					// the next push.
					remaining = IN.available();
					Main.LOG.log(Level.INFO, "[" + (ntry + 1) + "/" + MAX_TRYS + "] write " + remaining + " Bytes");
					out = DEST.getOutputStream();
					while (remaining != 0) {
						read = IN.read(tmp, 0, remaining > BUF_SIZE ? BUF_SIZE : remaining);
						out.write(tmp, 0, read);
						remaining -= read;
					}
					// A destination may send only on flush; its failure counts as a failed try.
					out.flush();
					ntry = 0;
					return;
				} catch (IOException e) {
					if (e instanceof InterruptedIOException) {
						// connection interrupted
						int bytesTransferred = ((InterruptedIOException) e).bytesTransferred;
						// push back untransmitted bytes
						try {
							// Re-queues the part of the last chunk the stream did not take, so the
							// next try resends it; earlier chunks are not re-queued.
							IN.unread(tmp, bytesTransferred, read - bytesTransferred);
						} catch (IOException e1) {
							Main.LOG.warning(e1.getLocalizedMessage());
						}
					}
					// print exception
					Main.LOG.warning(e.getLocalizedMessage());
				} finally {
					// cleanup
					try {
						Main.LOG.log(Level.INFO, "Stream closed");
						// System.out is a PrintStream and stays open; other streams are closed
						// after every push.
						if (!(out instanceof PrintStream)) {
							out.close();
						}
					} catch (Exception e1) {
						Main.LOG.warning(e1.getLocalizedMessage());
					}
				}
				// count the failed try; exec cmd when the limit is reached
				ntry++;
				// After MAX_TRYS consecutive failures the command is started and the process exits
				// with -1.
				if (ntry == MAX_TRYS) {
					this.cancel();
					ntry = 0;
					Main.LOG.log(Level.SEVERE, "Failed to push the data to " + DEST);
					if (CMD != null) {
						Main.LOG.log(Level.INFO, "Executing " + Arrays.toString(CMD));
						try {
							Runtime.getRuntime().exec(CMD);
						} catch (Exception e3) {
							e3.printStackTrace();
						}
					}
					System.exit(-1);
				}
			} finally {
				lock.unlock();
			}
		}
	}

}
