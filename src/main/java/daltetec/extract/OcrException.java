/*
 * A checked exception for OCR failures, built from a message, a cause or both.
 */
package daltetec.extract;

public class OcrException extends Exception {

    public OcrException(String message) {
        super(message);
    }

    public OcrException(Throwable cause) {
        super(cause);
    }

    public OcrException(String message, Throwable cause) {
        super(message, cause);
    }
}
