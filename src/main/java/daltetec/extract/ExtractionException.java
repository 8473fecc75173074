/*
 * A checked exception carrying a message about a failed extraction.
 */
package daltetec.extract;

public class ExtractionException extends Exception {

    public ExtractionException(String message) {
        super(message);
    }
}
