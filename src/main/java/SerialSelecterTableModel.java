import gnu.io.CommPortIdentifier;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Table of the serial ports found by the last doScan(), in the order CommPortIdentifier enumerates
 * them.
 */
public class SerialSelecterTableModel extends AbstractTableModel {
	//-- private member variables ----------------------------------------
	// Static array of column names:
	private static String[] columnNames = {
		"Port name",
		"In use",
		"Owner"};

	// Because I don't know how large the Vector<CommPortIdentifer> will grow:
	private Vector<CommPortIdentifier> portIdVector;
	//-- public member functions -----------------------------------------
	public SerialSelecterTableModel() {
		portIdVector = new Vector<CommPortIdentifier>();
		doScan();
	} // end constructor

	public int getRowCount() {
		return portIdVector.size();
	} // end getRowCount()

	public int getColumnCount() {
		return columnNames.length;
	} // end getColumnCount()

	public Object getValueAt(int row, int column) {
		// first, return the right portIdentifier:
		switch (column) {
		// These cases must stay in the same order as columnNames.
		case 0:
			return portIdVector.get(row).getName(); // return the portName
		case 1:
			// Returned as a Boolean through autoboxing.
			return portIdVector.get(row).isCurrentlyOwned();
		case 2:
			return portIdVector.get(row).getCurrentOwner();
		default:
			return null;
		} // end switch
	} // end getValueAt()

	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	} // end getColumnName()

	public void doScan() {
		// Clearing first keeps a rescan from duplicating rows.
		portIdVector.clear(); // reset the vector

		Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();

		// Now, fill up the portIdVector with the serial ports only:
		while (portEnum.hasMoreElements()) {
			CommPortIdentifier portId = (CommPortIdentifier)
					portEnum.nextElement();

			// Parallel and other port types are skipped, so every row can be opened as a
			// SerialPort.
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				portIdVector.add(portId);
			} // end if
		} // end while
	} // end doScan()

	public CommPortIdentifier getCommPortIdentifier(int row) {
		return portIdVector.get(row);
	} // end getCommPortIdentifier()

	/**
	 * Prints the table tab-separated to the console, to check port discovery without the GUI.
	 */
	public static void main(String[] args) {
		SerialSelecterTableModel serialTableModel =
			new SerialSelecterTableModel();
		for (int j = 0; j < serialTableModel.getColumnCount(); j++) {
			System.out.print(serialTableModel.getColumnName(j) + " \t");
		} // end for

		System.out.println();

		for (int i = 0; i < serialTableModel.getRowCount(); i++) {
			for (int j = 0; j < serialTableModel.getColumnCount(); j++) {
				System.out.print(serialTableModel.getValueAt(i, j) + " \t");
			} // end for

			System.out.println();
		} // end for
	} // end main()
} // end class SerialSelecterTableModel
