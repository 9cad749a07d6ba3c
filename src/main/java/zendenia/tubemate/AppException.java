/*
 * Checked exception that carries only a message.
 */
package zendenia.tubemate;

public class AppException extends Exception {
    public AppException(String message) {
        super(message);
    }
}
