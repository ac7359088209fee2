/*
 * Shows a terminal-style panel that keeps sending one block of text out of a serial port and
 * displays whatever comes back. The constructor wraps the given port in an EncodedSerialPort and
 * passes this panel twice: as the StringHandler that gets incoming text through handleString, and
 * as the listener for every other port event through serialEvent. After the first send, each
 * OUTPUT_BUFFER_EMPTY event sends stringToRepeat again, so output loops for as long as the port
 * keeps reporting an empty buffer. The text field and the file button only replace stringToRepeat,
 * which the next loop picks up. The close button closes the port and ends the program.
 */
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class DemoTermPanel extends JPanel implements StringHandler, SerialPortEventListener {

    /**
     * Upper bound on the text kept in receivedTextArea, here 16383 characters, enforced by
     * handleString.
     */
    private static final int MAX_RECEIVE_LENGTH = 16384 - 1; // in Characters

    private SerialPort theSerialPort; // The serial port which we will be publicly calling...
    /**
     * All sending goes through this wrapper; theSerialPort is used directly only to enable
     * output-empty events and to close the port.
     */
    private EncodedSerialPort theEncodedSerialPort; // The serial port which we will be privately using...
    /**
     * Volatile because serialEvent reads it from the serial event thread, while the Swing handlers
     * replace it on the event queue. A new value therefore shows up on the next repetition. The
     * initial multi-line block is what gets repeated until the user picks something else.
     */
    private volatile String stringToRepeat =
            "                    .          .         ....    .    . .                       \n" +
            "                      .        . .  ... ....... . .   .    ..                   \n" +
            "                         .. ...$DMMMMNNNNNMMMMMD=.. ...     .                   \n" +
            "                        .=MMNOZZZZ:ZZZ:..Z$Z:+=ZZZOMMM....  .                   \n" +
            "               . . . .MMDZZI..M$O8$Z$$Z...DZZ$$ZDM.,$ZZDMZ...  .   .            \n" +
            "              .   ..MMZ$Z$ZN. 8$$$.Z$$Z.M?M7ZI$ZZ+.:M$Z~ZZMM.. .   .            \n" +
            "                 DMOZZ$$Z$ZZ. ,$$$IZZOD~7M  .Z$$O. Z$ZZN..+ZOM=...              \n" +
            "             ..MMZZ.MZ$$$$$Z7..Z$ZZ$O7ODZ$O~.Z$$...ZZ$Z$.+ZZ:I$MM..             \n" +
            "      . .  ...MZ$ZOD.OZZZ$ZZZ..~Z$O?OODM8ZZZZZZZ..I$$$OM~7Z$?.=ZZM....          \n" +
            "      .  . .MDZ,.:+IZOZZ$$$$$ZOM8OO88MNZZZZZZZZZMD~D$?M .Z,IZ$$ZZZDM......      \n" +
            "      . ..?DZ$M,~..... .Z$$$$ZNOOOZDOI.... ,?MMM8N?OO8D .ZZZ$$ZZO.~ZM?..        \n" +
            "      .  8MZ$$$Z=DZZODM8$Z$ZNDOODZZOM.. .  ....~ZZOOMZNDZ$Z$Z$O...I.ZMO..       \n" +
            "      ..MOZZZZ$$$I~ZZZZ$ZNMZMOOZZZDM.   .. ..?MOOOOM~M8Z$$Z$Z,. ,ZZN.ZO8...     \n" +
            ".  ....MZ$...  ~Z$$.MZZMD ?MOODZ$$M.,II .   .MOODZO$.  MMZZD..ZZM.$8.Z$8M.     .\n" +
            ".. .. MD78M$Z?..~Z$D$OM...MMOOM$Z8M8~==Z?D...MOOZ$D. .. .MZZN~ZD,$$ZZZZZDM  . ..\n" +
            " . ..MOZ.MZ$$Z$: Z$$M? ...7MOOM8ND=ZOOOO=8.~MMMMZOM  ..  .?MZZ7.~:Z$$$Z$Z8=...  \n" +
            "    =8Z$. .ZZZZZ?ZZM.     .MMOMD~OOOOOOZOO7. ,=?IM? .. . ...MZ$DZZZZ$.. .ZM~.  .\n" +
            " ...MZZZ7.. ,$=:NOM.      .,MDMZOOOOOOOZOOOI~  ~?~?8  ..  . .MZ$N:.. ..ZM.ZM.   \n" +
            "  .MDZZZZZ$~~Z8ZZM.         OMDOOOOOOOOZODZO7~  ~,$Z$Z.. .   .MZZ?.IM.IZO.ZDD. .\n" +
            ". =MZ.MOZZZ$$$$ZM .         MMOOZOOOZZOOOD=~OO~   ~ODZI     ..~MZD7N..Z...ZZM.  \n" +
            ". M8ZZ8ZZ$ZZZZZD8 ..       .MMOO$~?~IOOOOOM~. ~... O=O8,  ..  .DN$D,.~ZOZZZZ8.. \n" +
            "..MZ?.......~DOM          .7MDO$OOODM~?OO8OOO~.=...,DZ?I.  .....MZZM?Z$$Z$ZZZM. \n" +
            "  DZ.DZZZ7:.MZN:   .       MMOOOZOOOM~M~7OOOOO?=~$~DOZM..  . .  ~O$N..:N....ZM..\n" +
            " =ZZ,~MZZ$Z.NZM   .        MMDOOZO77.I.~II7OOO~D~==O78.  .    ...NZO.ZZI .ZM+N~.\n" +
            ".ZZ$$$$Z$$Z$$Z8.            MMOOOO$$ 7M$8=8?N~~?M7MM,D...  ..... MZO~ZD  ?OM~N7 \n" +
            " 8Z=I~MZ. ,8ZZ7..   .      .,MMOOOOD.OM8M. 78MMD~?~$88. .  . .. .M$$N...,D:+ID8.\n" +
            " MZ7~$Z. O78ZZ~ .     .  . ..,MMO8MM~8NNMDMMM,..=???~~$M?... .. .M$ZZZZZZ$$ZZOM \n" +
            ".MZ:MZ..MZ$~OZI.   ..  ...  . MMM??~O78?DM$.. . M~ ~~~D,M ~  .  .M$Z7ZDOZZZM.D8.\n" +
            " DZZ...,ZO,MOZO.  .  . ..   .8=7I,~ $IDM.. . . . ~ODMMMM~.M...  .MZZ.   ..  :DO.\n" +
            ".IZ$ZZZZZZZZ$ZM..   . O?,.M.M,ZZ~D~?,OD . ..    .  $MMMD  M.  . .M$Z.ZZZZZO7+N?.\n" +
            ". D$ZZ$I..?NZZN,    .. .DM..:~M~~.=7~~ ~. .. . ... .,7..  D.... ~OZZ$$$ZZ$Z$$M..\n" +
            "..MZ$,. ..:.?NOM.   ... =IZO+MM=~.~~.=MI~..?. . .  . .  .O  .  .MZZMZZZZ$N.=ZM..\n" +
            "..MZ$.,DZ$$Z?M$N?... .?$?=~~~DM~~ .=~~IZ=,Z=. ...  ..I  ~I.  . ?M$N...?8ZZO~Z7..\n" +
            " .IMZIDZ$$$$~IZ$M  ..8OOOOOO~~7N=Z?~~.~M=~ ~ .. .  ~Z?~7M.   .,MZOO$?.. . .ZM...\n" +
            ". .MO~IMM7.. M$ZZM...MO8OOOOOO??.O=M~~,.=~.. . ..~=.7M.. .....MZZ$$ZZZ$$ZMZOM . \n" +
            "   =MZ?.. ..DZZ$$NM ~MOOOOOOOOO~7ZZZO$ZZN~~~~.,~IMM8       . MZZ$$Z$$$OMM,ZM= ..\n" +
            "    7Z$$$Z$Z$?,DMZOM MOOOOOO~.  ~ZZM~,Z$Z7?D8OO= .    . . . MOZM,Z$$ZZZZ$ZM7. . \n" +
            "    .MZ$$$$O+.,Z+MZ$MMOOOOI.~.   . . O?$ZDDMOOO?Z . .   . ~MZZM. O8OZZZO$ZZ.  . \n" +
            "  . .=MZ$Z..~.OZD.MZZNMOOO.,? .~~......~I~~?MOOI~I      .MMZ$O=+. .. ..,$M. . . \n" +
            "      .MZZ.8ZZ~...=?$ZDMD8~~..=~  .  .  =~~=7DMOO~~  ..DMZ$$Z$$$Z~ZZII.ZM.      \n" +
            "      . MZZD,...ZZZ$$$$ZMM7=?~~=.  .. . MDZOOOMOO?8.~MDZZ$ZZ$$$$ZD.ZZZZM.       \n" +
            "      . =MZ?..ZZ$$$$$$$$$DMMM~~~   ... ~8OOODDMOOIIMDZ$$Z$$$Z$$$$ZZ~$ZM..       \n" +
            "       ...MOZ:ZZZ$$$7:ZZZ$$$MMMM~~   ~~MOO8MOOOOO?=Z$$Z$$I$+Z$$$$$Z$MD...       \n" +
            "      .  ..7MZZ$$$$$Z.Z.ZZZZ$Z$MMMMMMMOOOMDDMMMOO$8ZZZZ$$$~~~ZZ$$$ZM..  .       \n" +
            "       . ....MZZ$$$Z.IZZZ$:Z$Z$$ZDMOOOOOMMZZZZONMMMZI~.Z$$Z,=Z$$ZNM.  ...       \n" +
            "       .  .. .=MDZZ$$ZZZZ.$=ZZZ?ZZZOMMMMOZ$$$ZZ?=,Z$Z.$.$ZZ$$$ZDM.. .           \n" +
            "      .    . .. .MNZ$Z$ZI7Z:Z$Z:$.$$Z.Z.ZZZ.Z$$?:?$$$$~ZZZZ$ZND..  .            \n" +
            "      .      ......MDZZ$$$ZZ$$IZ,I$$$.:7Z$Z.Z$ZZ:Z,Z$$Z$$ZZDM..  . . . ...      \n" +
            "             ..   .. +MNZZZ$Z$$$ZZ$ZI~Z.$$Z=?Z$$$$$$Z$ZZNM=..                   \n" +
            "             . ... ..    MMMZZZ$Z$$$Z$$$$$$$$$$$$ZZ8MM$......                   \n" +
            "                .   .. .....IMMMDOZZZZ$$Z$ZZZZODMMM...   . .                    \n" +
            "                    .     .  . .. . .=====. ..... ... ..                        \n" +
            "                                                                                \n" +
            "                                                                                \n";

    /**
     * One chooser is kept for the panel's life, so each dialog opens in the directory the last one
     * ended in.
     */
    private JFileChooser fc;
    private JButton closeButton;
    private JButton fileButton;
    private JLabel receivedLabel;
    private JScrollPane receivedScrollPane;
    private JTextArea receivedTextArea;
    private JLabel sendFileLabel;
    private JLabel sendStringLabel;
    private JTextField sendTextField;    

    /**
     * Constructs the object with the assigned serial port.
     *
     * @param assignedSerialPort The serial port this object will now use.
     */
    public DemoTermPanel(SerialPort assignedSerialPort) {
        theSerialPort = assignedSerialPort;
        fc = new JFileChooser();
        // The components must exist before the EncodedSerialPort is built, because its constructor
        // enables data-available events and handleString writes into receivedTextArea as soon as
        // data arrives.
        initComponents();

        try {
            // This panel is passed both as the handler for received text and as the listener for
            // all non-data port events.
            theEncodedSerialPort = new EncodedSerialPort(theSerialPort, this, this);
        } catch (IOException exp) {
            System.err.println("Error: unable to create an encoded serial port.");
            // On failure, output-empty events are never enabled and nothing is sent, so the panel
            // shows but stays idle.
            return; // nothing to send through
        } // end catch

        // Enabled before the first send so that the buffer draining after that write raises the
        // event that starts the repeat loop.
        theSerialPort.notifyOnOutputEmpty(true);
        theEncodedSerialPort.send(stringToRepeat);
    } // end constructor

    /**
     * Reached only through EncodedSerialPort, which keeps DATA_AVAILABLE for itself and forwards
     * every other event type here.
     */
    public void serialEvent(SerialPortEvent event) {
        switch (event.getEventType()) {
            case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
                // keep the output going by sending the string again:
                theEncodedSerialPort.send(stringToRepeat);
                break;
            // All other forwarded event types are ignored.
            default:
                break;
        }
        return;
    } // end serialEvent()

    /**
     * Called by EncodedSerialPort with each received chunk of at most one byte. With one-character
     * chunks, a text area of 16382 characters reaches the limit: 16382 + 1 >= 16383. The text from
     * index 8191 onward is then kept, 8191 characters, and the new character is added, for 8192 in
     * total.
     */
    public void handleString(String toHandle) {
        if ( (receivedTextArea.getText().length() + toHandle.length()) >= MAX_RECEIVE_LENGTH ) {
            // drop the older half of the received text:
            receivedTextArea.setText(
                    receivedTextArea.getText().substring(MAX_RECEIVE_LENGTH / 2)
                    + toHandle);
        } else {
            receivedTextArea.append(toHandle);
        } // end ifelse

        // Moves the scroll bar to its maximum so the newest received text stays in view.
        receivedScrollPane.getVerticalScrollBar().setValue(
                receivedScrollPane.getVerticalScrollBar().getMaximum());
    } // end handleString()

    /**
     * Builds the widgets, wires their listeners to the private handlers below and arranges them
     * with a GroupLayout on this panel.
     */
    private void initComponents() {

		sendTextField = new javax.swing.JTextField();
        receivedScrollPane = new javax.swing.JScrollPane();
        receivedTextArea = new javax.swing.JTextArea();
        closeButton = new javax.swing.JButton();
        receivedLabel = new javax.swing.JLabel();
        sendStringLabel = new javax.swing.JLabel();
        fileButton = new javax.swing.JButton();
        sendFileLabel = new javax.swing.JLabel();

        // Pressing Enter in the field fires this listener.
        sendTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sendTextFieldActionPerformed(evt);
            }
        });

        receivedTextArea.setColumns(20);
        // Read-only because the area only shows received data; typing would not send anything.
        receivedTextArea.setEditable(false);
        // A monospaced font keeps the columns of the repeated text aligned.
        receivedTextArea.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12));
        receivedTextArea.setRows(5);
        receivedScrollPane.setViewportView(receivedTextArea);

        closeButton.setText("Close");
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });

        receivedLabel.setText("Received:");

        sendStringLabel.setText("Send string:");

        fileButton.setText("Choose File...");
        fileButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fileButtonActionPerformed(evt);
            }
        });

        sendFileLabel.setText("Send file:");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the received area and its label span the full width. Below them sits one
        // row: the string label, the stretching text field, the file label and button, then the
        // close button.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(receivedScrollPane, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 756, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(sendStringLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(sendTextField, javax.swing.GroupLayout.DEFAULT_SIZE, 451, Short.MAX_VALUE)
                        .addGap(18, 18, 18)
                        .addComponent(sendFileLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(fileButton)
                        .addGap(18, 18, 18)
                        .addComponent(closeButton))
                    .addComponent(receivedLabel, javax.swing.GroupLayout.Alignment.LEADING))
                .addContainerGap())
        );
        // Vertically, the received label sits on top and the scroll pane takes any extra height.
        // The bottom row is aligned on the text baseline.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(receivedLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(receivedScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 247, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(sendStringLabel)
                    .addComponent(sendTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(closeButton)
                    .addComponent(fileButton)
                    .addComponent(sendFileLabel))
                .addContainerGap())
        );

    } // end initComponents()

    /**
     * The event's action command here is the field's current text. A newline is appended so that
     * each repetition ends its own line. Text already queued keeps going out, and the new string
     * starts at the next buffer-empty event.
     */
    private void sendTextFieldActionPerformed(java.awt.event.ActionEvent evt) {
        System.out.println("DemoTermPanel.sendTextFieldActionPerformed: " + evt.getActionCommand());
        stringToRepeat = evt.getActionCommand() + "\n";
    } // end sendTextFieldActionPerformed()

    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {
        System.out.println("DemoTermPanel.closeButtonActionPerformed: " + evt.getActionCommand());
        // A port that was never given stays null, and only then is the else branch taken.
        if (theSerialPort != null) {
            theSerialPort.close();
            System.out.println("theSerialPort closed by DemoTermPanel closeButton.");
        } else {
            System.out.println("theSerialPort is already closed.");
        } // end ifelse
        // Exits the whole JVM, not just this panel.
        System.exit(0);
    } // end closeButtonActionPerformed()

    /**
     * Does nothing when the dialog is cancelled or closed.
     */
    private void fileButtonActionPerformed(java.awt.event.ActionEvent evt) {
        int fcReturnVal = fc.showOpenDialog(this);

        if (fcReturnVal == JFileChooser.APPROVE_OPTION) {
            File fileToSend = fc.getSelectedFile();

            BufferedReader fInputStream = null;
            // Built up separately so that stringToRepeat changes only after the whole file was
            // read.
            String newStringToRepeat = "";
            String line;

            try {
                fInputStream = new BufferedReader(new FileReader(fileToSend));

                while ((line = fInputStream.readLine()) != null) {
                    // readLine strips any line terminator, so every line ends up with a single
                    // "\n". For example, a file holding "a\r\nb" becomes "a\nb\n".
                    newStringToRepeat += line + "\n";
                } // end while

                stringToRepeat = newStringToRepeat;
            } catch (IOException exp) {
                // leave stringToRepeat unchanged
            } finally {
                try {
                    if (fInputStream != null) {
                        // Closed in finally so the file is released whether or not reading
                        // succeeded.
                        fInputStream.close();
                    }
                } catch (IOException exp) {
                    // ignore any errors here
                } // end catch
            } // end finally
        } // end if
    } // end fileButtonActionPerformed()
} // end DemoTermPanel
