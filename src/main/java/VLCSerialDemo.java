/**
 * 
 * Demonstration application to send and receive data via serial port.
 */
public class VLCSerialDemo {

	/**
	 * Constructs a new frame and runs initial dialog box to open serial port.
	 * 
	 * @param args
	 *            Unused.
	 */
	public static void main(String[] args) {
		// Prints a banner to standard output; after this, main only creates the GUI, which it does
		// not keep.
		System.out.println(" *** VLCSerialDemo ***\n" + "Written by "
				+ "Alex Sample <asample@university.example> 2009 Nov 19 - 2010 Feb 02"
				+ " for Example Institute");

		// create a new GUI, which knows what to do:
		new VLCSerialDemoGUI();

	} // end main
}
