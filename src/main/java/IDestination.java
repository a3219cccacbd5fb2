import java.io.IOException;
import java.io.OutputStream;

/**
 * A place the queue pushes its content to.
 * 
 */
public interface IDestination {

	/**
	 * Opens a stream for one push; BinaryQueue closes it afterwards unless it is a PrintStream.
	 */
	OutputStream getOutputStream() throws IOException;
}
