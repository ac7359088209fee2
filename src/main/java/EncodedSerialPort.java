import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import javax.swing.SwingUtilities;

/**
 * 
 * A bidirectional serial port which communicates using Strings. Received
 * data is read in chunks of at most PACKET_LENGTH bytes, and each chunk is
 * handed over as a String. The serial port is represented by the SerialPort
 * type from the RXTX project. Because of the event passing of the SerialPort
 * from RXTX, an extra SerialPortEventListener and logic.serialEvent must be
 * passed. The EncodedSerialPort handles data received notifications itself;
 * all other notifications are passed on. Serial port event handling is not
 * guaranteed to occur on the AWT event queue.
 */
public class EncodedSerialPort implements SerialPortEventListener {

	// -- Private Member Variables ----------------------------------------
	// Indicates how many bytes a packet consists of:
	private static final int PACKET_LENGTH = 1;

	// Holds the SerialPort object associated with this.theSerialPort:
	private SerialPort theSerialPort;

	// Object which the logic code implements in order to handle
	// packets of type String:
	private StringHandler theStringHandler;

	// Object which the logic code implements in order to handle
	// events from the underlying SerialPort:
	private SerialPortEventListener theSerialPortEventListener;

	// Used to read from theSerialPort:
	private InputStream serialInputStream;

	// Used to write to theSerialPort:
	private OutputStream serialOutputStream;

	// -- Public Member Functions -----------------------------------------
	/**
	 * Constructs the object.
	 * 
	 * @param assignedSerialPort
	 *            The underlying SerialPort object this object wraps.
	 * @param assignedStringHandler
	 *            A StringHandler implemented by the logic code on handling
	 *            packets of type String.
	 * @param assignedSerialPortEventListener
	 *            A SerialPortEventListener implemented by the logic code on
	 *            handling events from the underlying SerialPort.
	 */
	public EncodedSerialPort(SerialPort assignedSerialPort,
			StringHandler assignedStringHandler,
			SerialPortEventListener assignedSerialPortEventListener)
			throws IOException {
		theSerialPort = assignedSerialPort;
		theStringHandler = assignedStringHandler;
		theSerialPortEventListener = assignedSerialPortEventListener;

		// The streams are fetched before the listener is registered, so receive() already has an
		// input stream when the first data event arrives.
		serialInputStream = theSerialPort.getInputStream();
		serialOutputStream = theSerialPort.getOutputStream();

		try {
			// RXTX allows one listener per port, so the logic's own listener is chained through
			// this object instead of being registered directly.
			theSerialPort.addEventListener(this);
		} catch (TooManyListenersException exp) {
			// Construction still completes after this failure, but then neither data nor other
			// events reach this object or the logic listener.
			System.err
					.println("EncodedSerialPort: unable to register event listener"
							+ " for theSerialPort.");
		} // end catch

		// Without this, DATA_AVAILABLE events are never delivered and nothing is received.
		theSerialPort.notifyOnDataAvailable(true);
	} // end constructor

	/**
	 * Called from SerialPortEvent by the underlying SerialPort. Because of the
	 * event passing of the SerialPort from RXTX, an extra
	 * SerialPortEventListener and logic.serialEvent must be passed. Data
	 * received notifications are handled here; all other notifications are
	 * passed on. This will be called from a thread that is not the AWT event
	 * queue.
	 * 
	 * @param event
	 *            The SerialPortEvent which occured.
	 * 
	 * @return none
	 */
	public void serialEvent(SerialPortEvent event) {
		switch (event.getEventType()) {
		// Data events are consumed here and never forwarded; the logic listener sees only the
		// other event types.
		case SerialPortEvent.DATA_AVAILABLE:
			receive();
			break;

		default:
			theSerialPortEventListener.serialEvent(event);
			break;
		} // end switch

		return;
	} // end serialEvent()

	/**
	 * Sends a packet of type String.
	 * 
	 * @param toSend
	 *            The String to be sent.
	 * 
	 * @return none
	 */
	public void send(final String toSend) {
		// The write is queued on the AWT event thread, so send() returns at once and writes happen
		// in the order send() was called.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					// getBytes() encodes with the platform default charset.
					serialOutputStream.write(toSend.getBytes());
				} catch (IOException exp) {
					System.err
							.println("EncodedSerialPort.send(): warning: unable to send"
									+ " the message; skipping it.");
				} // end catch
			} // end run()
		});
	} // end send()

	/**
	 * Handles data available notification by reading the available data in
	 * chunks of at most PACKET_LENGTH bytes and calling handleString(String)
	 * for each chunk.
	 * 
	 * @return none
	 */
	private void receive() {
		// With PACKET_LENGTH 1, each byte becomes its own String, decoded alone with the default
		// charset; a burst of 4 bytes gives 4 handleString calls.
		byte[] readBuffer = new byte[PACKET_LENGTH];
		int readLength = 0;

		try {
			// Drains everything already buffered, so one event can produce many handleString
			// calls.
			while (serialInputStream.available() > 0) {
				readLength = serialInputStream.read(readBuffer);
				theStringHandler.handleString(new String(readBuffer, 0,
						readLength));
			}
		} catch (IOException exp) {
			System.err.println("EncodedSerialPort.receive(): error receiving"
					+ "from the serialInputStream.");
		} // end catch (IOException exp)

		return;
	} // end receive()
} // end class EncodedSerialPort
