/**
 * Contract for receiving incoming serial data as String chunks.
 */
public interface StringHandler {
	public void handleString(String toHandle);
}
