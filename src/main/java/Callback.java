/**
 * Contract for code to run once a serial port has been opened.
 */
public interface Callback {
    public void runCallback();
}
