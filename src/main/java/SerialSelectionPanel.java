import gnu.io.PortInUseException;
import gnu.io.SerialPort;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Lists the serial ports, opens the selected one and runs the callback once it is open.
 */
public class SerialSelectionPanel extends JPanel implements
		ActionListener, ListSelectionListener {
	//-- private member variables ----------------------------------------
	// Used for creating the GUI:
	private static final String BUTTON_TEXT = "Open selected serial port";
	private static final String BUTTON_COMMAND = "open";
	/**
	 * Open timeout in milliseconds, passed to CommPortIdentifier.open().
	 */
	private static final int SERIAL_OPEN_TIMEOUT = 2000;

	// The table model for the table:
	private SerialSelecterTableModel serialTableModel;

	// GUI components that make up this panel:
	private JTable serialTable;
	private JScrollPane serialScrollPane;
	private JButton openSerialButton;

	// The SerialPort this panel will eventually hand over:
	private SerialPort openedSerialPort;

	// The String which identifies who owns this application:
	private String serialOwnerName;

	// The Callback object to run when the SerialPort has been opened:
	private Callback callbackObject;
	//-- public member functions -----------------------------------------
	/**
	 *
	 * @param callbackListener  Object that defines what to do when the
	 * serial port has been opened.
	 * @param appName  Owner name used when opening the serial port.
	 */
	public SerialSelectionPanel(Callback callbackListener, String appName) {
		callbackObject = callbackListener;
		// This name is what getCurrentOwner() reports while the port is held, so it shows in the
		// Owner column.
		serialOwnerName = appName;
		openedSerialPort = null;

		// set up the data model to be used by the table:
		serialTableModel = new SerialSelecterTableModel();

		serialTable = new JTable(serialTableModel);
		serialScrollPane = new JScrollPane(serialTable);
		openSerialButton = new JButton(BUTTON_TEXT);

		// add the JComponents to the JPanel:
		this.add(serialScrollPane);
		this.add(openSerialButton);

		// set up the action listener:
		openSerialButton.setActionCommand(BUTTON_COMMAND); // static String
		openSerialButton.addActionListener(this);
		// Enabled only while exactly one row is selected; see valueChanged().
		openSerialButton.setEnabled(false); // disabled by default

		// set up to only select one row at a time:
		serialTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// set up the list selection listener:
		serialTable.getSelectionModel().addListSelectionListener(this);
	} // end constructor

	public void actionPerformed(ActionEvent event) {
		String command = event.getActionCommand();

		if (command.equals(BUTTON_COMMAND)) { // open 
			// The JTable view row may differ from the table model row.

			// What row is in the view selected?
			int viewSelection = serialTable.getSelectedRow();
			// Guards against a click that arrives after the selection was cleared.
			if (viewSelection == -1) { // nothing is selected
				openSerialButton.setEnabled(false);
				return; // just exit out
			} // end if

			// find out what row is really selected:
			int modelSelection =
				serialTable.convertRowIndexToModel(viewSelection);

			// Closing the earlier port first means this panel holds at most one open port at a
			// time.
			if (openedSerialPort != null) {
				// close the serial port before selecting another one:
				openedSerialPort.close();
				openedSerialPort = null;
			} // end if

			// Now I'll open a serial port:
			try {
				// The cast holds because the model keeps only PORT_SERIAL identifiers.
				openedSerialPort = (SerialPort)(
						serialTableModel.getCommPortIdentifier(modelSelection)).
						open(serialOwnerName, SERIAL_OPEN_TIMEOUT);
			} catch (PortInUseException excep) {
				// On this failure the callback is not run.
				System.out.println("PortInUseException caught.");
				return;
			} // end catch (PortInUseException excep)
		
			// the SerialPort is opened, run the callback:
			callbackObject.runCallback();
		} // end if
	} // end actionPerformed()

	/**
	 * Called when an item in the above JTable is selected.
	 * 
	 * @param e  The selection event.
	 */
	public void valueChanged(ListSelectionEvent e) {
        // update the button later on the event queue, outside the notification:
        SwingUtilities.invokeLater(new Runnable() {
            // The selection is read only after the event has been handled, so
            // getSelectedRowCount() sees the final state.
            public void run() {
                openSerialButton.setEnabled(
                			serialTable.getSelectedRowCount() == 1);
            }
        });
	} // end valueChanged()

	/**
	 * Null until an open has succeeded.
	 */
	public SerialPort getSerialPort() {
		return openedSerialPort;
	} // end getSerialPort()
} // end class SerialSelectionPanel
