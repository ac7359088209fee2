/*
 * Drives the serial terminal program end to end through its Swing windows, while a socat process
 * links two pseudo-terminals. One end is given to gnu.io as its serial port, and the test reads
 * and writes the other end as the device. Each test opens the picker, selects and opens the port,
 * then checks what reaches or leaves the device end. A background reader copies every byte the
 * device end receives into a shared buffer, which the assertions count in. Swing work goes to the
 * event thread through onEdt, asynchronous results are polled with waitFor, and stopCable tears
 * everything down after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One test a job of the program, against the serial device stand-in: each test starts its own
 * socat pseudo-terminal pair, this JVM preloads the line-status stand-in (see pom.xml), and the
 * test plays the device at the pair's other end.
 */
public class VLCSerialDemoTest {
    /**
     * Path of the link the program opens. It is set once per class so that the system property and
     * each test's socat agree.
     */
    private static String programEnd;
    /**
     * Path of the other link, which the test reads and writes as the device.
     */
    private static String deviceEnd;

    /**
     * The current test's socat process, which owns both links.
     */
    private Process cable;
    private InputStream deviceIn;
    private FileOutputStream deviceOut;
    /** Everything the device end has received. */
    private final StringBuffer deviceReceived = new StringBuffer();
    /**
     * Set by showPicker; stopCable closes its port if one was opened.
     */
    private VLCSerialDemoGUI gui;
    /**
     * Kept so that portIdentifier can still reach the table's model after the content pane has
     * been replaced.
     */
    private JTable picker;

    @BeforeClass
    public static void pointGnuIoAtTheStandIn() throws Exception {
        File dir = Files.createTempDirectory("vlcserial").toFile();
        // deleteOnExit removes a directory only if it is empty by then.
        dir.deleteOnExit();
        programEnd = dir + "/program";
        deviceEnd = dir + "/device";
        // Set before any test touches gnu.io, so its scan lists only programEnd, and the picker
        // tests expect exactly one row.
        System.setProperty("gnu.io.rxtx.SerialPorts", programEnd);
    }

    @Before
    public void startCable() throws Exception {
        // raw,echo=0 on both ends passes bytes through unchanged, with no echo or line editing.
        // inheritIO shows socat's own messages in the test output.
        cable = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + programEnd,
                "pty,raw,echo=0,link=" + deviceEnd).inheritIO().start();
        // socat creates the links after it has started, so opening them at once could fail.
        waitFor("the socat links", () -> new File(programEnd).exists() && new File(deviceEnd).exists());
        // The input stream feeds the reader thread, and the output stream lets tests send bytes as
        // the device.
        deviceIn = new FileInputStream(deviceEnd);
        deviceOut = new FileOutputStream(deviceEnd);
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                // The loop ends at end of stream, or through the exception raised once the cable
                // is gone.
                for (int n; (n = deviceIn.read(buffer)) > 0; ) {
                    // ISO-8859-1 maps each byte to one char, so count matches raw bytes. A
                    // StringBuffer is used because this thread appends while the test thread reads
                    // and clears it.
                    deviceReceived.append(new String(buffer, 0, n, "ISO-8859-1"));
                }
            } catch (Exception cableGone) {
                // the test has ended
            }
        });
        // A daemon thread, so a read still blocked cannot keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    @After
    public void stopCable() throws Exception {
        // theSerialPort stays null when no port was opened. Closing it here releases the ownership
        // before the windows and socat go.
        if (gui != null && gui.theSerialPort != null) {
            gui.theSerialPort.close();
        }
        // Disposing every window, choosers included, keeps frame() and find from seeing an earlier
        // test's window.
        onEdt(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
        cable.destroy();
        // Waiting ensures socat has ended before the next test starts another on the same link
        // paths.
        cable.waitFor();
        deviceIn.close();
        deviceOut.close();
    }

    @Test
    public void startShowsThePortPicker() throws Exception {
        // main builds the window itself, so the test can only find it by title and check for a
        // one-row table naming programEnd.
        VLCSerialDemo.main(new String[0]);
        waitFor("the window listing the port", () -> frame() != null
                && find(frame(), JTable.class, t -> t.getRowCount() == 1
                        && programEnd.equals(t.getValueAt(0, 0))) != null);
    }

    @Test
    public void tableMainPrintsPortsTabSeparated() throws Exception {
        // Standard output is swapped for a buffer and restored in finally, so a failure in main
        // cannot leave later output captured.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            SerialSelecterTableModel.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        // A header row, then one row per port. Each cell is followed by a space and a tab, and an
        // unowned port shows false and null.
        assertEquals("Port name \tIn use \tOwner \t\n" + programEnd + " \tfalse \tnull \t\n",
                printed.toString());
    }

    @Test
    public void openButtonOpensThePortAndShowsTheTerminal() throws Exception {
        JTable table = showPicker();
        JButton open = openButton();
        // The button starts disabled and follows the selection, which is checked in both
        // directions before the click.
        assertFalse(open.isEnabled());
        onEdt(() -> table.setRowSelectionInterval(0, 0));
        waitFor("the button enabled by a selected row", open::isEnabled);
        onEdt(table::clearSelection);
        waitFor("the button disabled without a selection", () -> !open.isEnabled());

        onEdt(() -> table.setRowSelectionInterval(0, 0));
        waitFor("the button enabled again", open::isEnabled);
        // The click runs on the event thread, where the button's action opens the port and
        // replaces the content pane.
        onEdt(open::doClick);
        waitFor("the terminal", () -> frame().getContentPane() instanceof DemoTermPanel);
        // The open must use this owner name and 921600 baud, 8 data bits, 1 stop bit and even
        // parity.
        assertEquals("VLCSerialDemo", portIdentifier().getCurrentOwner());
        assertEquals(921600, gui.theSerialPort.getBaudRate());
        assertEquals(SerialPort.DATABITS_8, gui.theSerialPort.getDataBits());
        assertEquals(SerialPort.STOPBITS_1, gui.theSerialPort.getStopBits());
        assertEquals(SerialPort.PARITY_EVEN, gui.theSerialPort.getParity());
    }

    @Test
    public void portOwnedElsewhereIsShownAndNotOpened() throws Exception {
        JTable table = showPicker();
        // Taken after the picker was built, with a 100 ms open timeout; the existing table must
        // then report it as in use and show the other owner.
        SerialPort other = (SerialPort) portIdentifier().open("OtherOwner", 100);
        try {
            assertEquals(Boolean.TRUE, table.getValueAt(0, 1));
            assertEquals("OtherOwner", table.getValueAt(0, 2));
            onEdt(() -> table.setRowSelectionInterval(0, 0));
            onEdt(openButton()::doClick);
            // Opening an owned port must leave theSerialPort null and keep the picker as content.
            assertNull(gui.theSerialPort);
            assertFalse(frame().getContentPane() instanceof DemoTermPanel);
        } finally {
            // Released in finally so that stopCable and later tests find the port free.
            other.close();
        }
    }

    @Test
    public void builtInTextIsSentAgainAndAgain() throws Exception {
        openTerminal();
        // Two copies show the text repeating without any user input, not just sent once.
        waitFor("the built-in text twice", () -> count("$DMMMMNNNNNMMMMMD=") >= 2);
    }

    @Test
    public void receivedBytesAreShownAndOnlyTheNewerPartKept() throws Exception {
        JTextArea shown = find(openTerminal(), JTextArea.class, a -> true);
        // Sent alone first, so the area must show exactly these five characters.
        deviceOut.write("hello".getBytes());
        waitFor("hello in the Received area", () -> shown.getText().equals("hello"));

        StringBuilder sent = new StringBuilder("hello");
        // Adds 4000 six-character lines, 24000 characters after "hello", well over 16383, so older
        // text has to be dropped.
        for (int i = 0; i < 4000; i++) {
            sent.append(String.format("%05d\n", i));
        }
        // substring(5) skips the "hello" already written, so sent mirrors everything the device
        // has sent.
        deviceOut.write(sent.substring(5).getBytes());
        waitFor("the last line shown", () -> shown.getText().endsWith("03999\n"));
        String text = shown.getText();
        // Under 16383 characters, and a suffix of all that was sent: only the newest part is kept,
        // whole and in order.
        assertTrue(text.length() + " characters", text.length() < 16383);
        assertTrue(sent.toString().endsWith(text));
    }

    @Test
    public void enterInSendStringFieldRepeatsThatText() throws Exception {
        JTextField field = find(openTerminal(), JTextField.class, f -> true);
        onEdt(() -> {
            field.setText("ping");
            // postActionEvent fires the field's action listeners, as pressing Enter would.
            field.postActionEvent();
        });
        waitFor("ping sent again and again", () -> count("ping\n") >= 2);
    }

    @Test
    public void chosenFileIsRepeatedLineByLineAndCancelKeepsIt() throws Exception {
        File file = File.createTempFile("vlcserial", ".txt");
        file.deleteOnExit();
        // The file uses CRLF and has a last line with no terminator, yet each line is expected to
        // arrive ending in a single "\n".
        Files.write(file.toPath(), "alpha\r\nbeta".getBytes());
        DemoTermPanel terminal = openTerminal();

        chooseFile(terminal, chooser -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        waitFor("the file's lines sent twice", () -> count("alpha\nbeta\n") >= 2);

        chooseFile(terminal, chooser -> chooser.cancelSelection());
        // Cleared after the cancelled chooser has closed, so only later bytes count, and the
        // built-in text must not return.
        deviceReceived.setLength(0);
        waitFor("the file's lines still sent", () -> count("alpha\nbeta\n") >= 2);
        assertEquals(0, count("$DMMMMNNNNNMMMMMD="));
    }

    @Test
    public void closeButtonClosesThePortAndExitsWithZero() throws Exception {
        DemoTermPanel terminal = openTerminal();
        // An array so that the anonymous manager can record the status; -1 means exit was never
        // called.
        int[] exitStatus = {-1};
        System.setSecurityManager(new SecurityManager() {
            // Allows every permission, so the test can still remove this manager afterwards.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                // Throwing stops System.exit; invokeAndWait then raises InvocationTargetException,
                // which is caught below.
                throw new SecurityException("exit kept from ending the test JVM");
            }
        });
        try {
            onEdt(find(terminal, JButton.class, b -> b.getText().equals("Close"))::doClick);
        } catch (InvocationTargetException stoppedExit) {
            // System.exit was called
        } finally {
            // Removed in finally so that exit works normally again.
            System.setSecurityManager(null);
        }
        assertEquals(0, exitStatus[0]);
        // The port must be released by the Close action before it exits.
        assertFalse(portIdentifier().isCurrentlyOwned());
    }

    private JTable showPicker() throws Exception {
        // Built through the constructor rather than main, so the test holds the instance and can
        // check its port.
        gui = new VLCSerialDemoGUI();
        waitFor("the port picker", () -> frame() != null && find(frame(), JTable.class, t -> true) != null);
        picker = find(frame(), JTable.class, t -> true);
        return picker;
    }

    /** Opens the port from the picker, as a user does, and returns the terminal. */
    private DemoTermPanel openTerminal() throws Exception {
        JTable table = showPicker();
        onEdt(() -> table.setRowSelectionInterval(0, 0));
        onEdt(openButton()::doClick);
        waitFor("the terminal", () -> frame().getContentPane() instanceof DemoTermPanel);
        return (DemoTermPanel) frame().getContentPane();
    }

    /** Presses "Choose File..." and answers the file chooser with the given action. */
    private void chooseFile(DemoTermPanel terminal, Consumer<JFileChooser> answer)
            throws Exception {
        // invokeLater is used because a modal chooser keeps doClick from returning until it
        // closes, and invokeAndWait would then wait forever.
        SwingUtilities.invokeLater(find(terminal, JButton.class,
                b -> b.getText().equals("Choose File..."))::doClick);
        JFileChooser[] chooser = new JFileChooser[1];
        waitFor("the file chooser", () -> {
            for (Window window : Window.getWindows()) {
                // Every showing window except the main frame is searched; when more than one holds
                // a chooser, the last one found is used.
                if (window.isShowing() && window != frame()) {
                    chooser[0] = find(window, JFileChooser.class, c -> true);
                }
            }
            return chooser[0] != null;
        });
        onEdt(() -> answer.accept(chooser[0]));
        waitFor("the file chooser closed", () -> !chooser[0].isShowing());
    }

    private static JButton openButton() {
        return find(frame(), JButton.class, b -> b.getText().equals("Open selected serial port"));
    }

    /** The picker's identifier of the port: a new scan leaves out a port that is open. */
    private CommPortIdentifier portIdentifier() {
        return ((SerialSelecterTableModel) picker.getModel()).getCommPortIdentifier(0);
    }

    private int count(String text) {
        String all = deviceReceived.toString();
        int found = 0;
        // The search resumes after the end of each match, so overlapping copies count once: "abab"
        // in "ababab" gives 1.
        for (int at = all.indexOf(text); at >= 0; at = all.indexOf(text, at + text.length())) {
            found++;
        }
        return found;
    }

    private static JFrame frame() {
        for (Frame frame : Frame.getFrames()) {
            // Only a showing frame with this title counts, so frames already disposed are ignored.
            if (frame.isShowing() && "VLC Serial Demo".equals(frame.getTitle())) {
                return (JFrame) frame;
            }
        }
        return null;
    }

    /**
     * Depth first, testing the parent before its children, and returning the first match.
     */
    private static <T> T find(Component component, Class<T> type, Predicate<T> wanted) {
        if (type.isInstance(component) && wanted.test(type.cast(component))) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type, wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void onEdt(Runnable action) throws Exception {
        // Exceptions thrown by the action come back wrapped in InvocationTargetException.
        SwingUtilities.invokeAndWait(action);
    }

    private static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Polls every 50 ms. The deadline is only checked after a false result, so a failure comes
        // a little over 20 seconds in.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
        }
    }
}
