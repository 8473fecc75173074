/*
 * Reads everything left in the stream into a byte array; readAllBytes does not close the stream,
 * so the caller still owns it.
 */
package scanclient.util;

import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {

    private FileUtils() {}

    public static byte[] readBytes(InputStream is) throws IOException {
        return is.readAllBytes();
    }
}
