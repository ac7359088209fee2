import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

/**
 * Swing front end: first shows a port picker, then, once the picker's connect button fires
 * runCallback, swaps in a terminal bound to the chosen port.
 */
public class VLCSerialDemoGUI implements Callback {

	private JFrame frame;
	SerialSelectionPanel theSerialSelectionPanel;
	SerialPort theSerialPort = null;
	DemoTermPanel theDemoTerminal = null;

	public VLCSerialDemoGUI() {
		// Schedule a job for the event dispatch thread:
		// creating and showing this application's GUI.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
				// Must run after createAndShowGUI, since it adds to the frame created there.
				addSerialSelectionGUI();
			}
		});
	}
	
	/** Create the GUI and show it. */
	private void createAndShowGUI() {
		// Create and set up the window.
		frame = new JFrame("VLC Serial Demo");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Create and set up a menu bar.
		JMenuBar menuBar = new JMenuBar();
		// Set the menu bar for the frame.
		frame.setJMenuBar(menuBar);
		// Display the window.
		frame.pack();
		frame.setVisible(true);
	}
	
	private void addSerialSelectionGUI() {		
		// Create the main panel and specify the Callback when "serial connect" button
		// is clicked.
		theSerialSelectionPanel = new SerialSelectionPanel(this, "VLCSerialDemo");
		frame.add(theSerialSelectionPanel);
		frame.pack();
	}
	
	/**
	 * Callback interface implemented: ran when the button to connect to a
	 * serial port is pressed on the serial selection panel.
	 */
	@Override
	public void runCallback() {
		System.out.println("Debugging: VLCSerialDemo.runCallback() ran.");
		
		// Get the current serial port from the GUI.
		theSerialPort = theSerialSelectionPanel.getSerialPort();

		// Configure before building the terminal so the terminal starts on a port already set to
		// 921600 baud, 8 data bits, 1 stop bit, even parity.
		configureSerialPort();
		
		// Create the our main panel that contains the terminal panels, and connect it to our serial port
		theDemoTerminal = new DemoTermPanel(theSerialPort);
		
		// Set our terminal panel as the main panel (effectively replacing the serial selection panel).
		// This MUST be done in the swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Replacing the content pane discards the selection panel rather than stacking the
				// terminal beside it.
				frame.setContentPane(theDemoTerminal);
				frame.pack();
			}
		});
	}

	private void configureSerialPort() {
		System.out.println("Configuring serial port: " + theSerialPort.getName()) ;
		try {
			theSerialPort.setSerialPortParams(921600,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,
				SerialPort.PARITY_EVEN);
		} catch (UnsupportedCommOperationException e) {
			// Failure is only logged; the port stays open with its prior settings, and the baud
			// rate printed below shows what actually applies.
			System.err.println("Unable to set the serial port parameters.");
		}
		System.out.println("Baud rate: " + theSerialPort.getBaudRate());

	}

}
