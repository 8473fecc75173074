package scanclient.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * File types that Document AI accepts, detected from the file's leading bytes.
 */
public enum FileType {
    PDF("application/pdf", "%PDF"),
    PNG("image/png", "\u0089PNG"),
    JPEG("image/jpeg", "\u00ff\u00d8\u00ff"),
    TIFF_LE("image/tiff", "II*\u0000"),
    TIFF_BE("image/tiff", "MM\u0000*"),
    GIF("image/gif", "GIF8"),
    BMP("image/bmp", "BM"),
    WEBP("image/webp", "RIFF");

    public static final class MimeType {
        private final String value;
        MimeType(String value) { this.value = value; }
        public String getValue() { return value; }
    }

    private final MimeType mimeType;
    private final byte[] magic;

    FileType(String mimeType, String magic) {
        this.mimeType = new MimeType(mimeType);
        this.magic = magic.getBytes(StandardCharsets.ISO_8859_1);
    }

    public MimeType getMimeType() {
        return mimeType;
    }

    /** Throws IllegalArgumentException for a file of no supported type. */
    public static FileType detect(File file) throws IOException {
        byte[] head;
        try (InputStream is = new FileInputStream(file)) {
            head = is.readNBytes(4);
        }
        for (FileType type : values()) {
            int i = 0;
            while (i < type.magic.length && i < head.length && head[i] == type.magic[i]) i++;
            if (i == type.magic.length) return type;
        }
        throw new IllegalArgumentException("Unsupported file type: " + file);
    }
}
