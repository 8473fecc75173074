/*
 * Reads the pixel size and resolution of an image file's first image through ImageIO and returns
 * them as a RenditionInfo. The width and height come from the first reader ImageIO offers. Each
 * DPI comes from the standard metadata tree, which gives pixel sizes in millimetres; it falls back
 * to 72 when the tree or the entry is missing.
 */
package scanclient.util;

import com.imagetrust.tc.model.object.RenditionInfo;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class ImageUtils {

    /** Used when the image's metadata gives no resolution. */
    private static final double DEFAULT_DPI = 72;

    private ImageUtils() {}

    /**
     * Pixel size of the image's first page and its DPI from the standard image metadata, which
     * gives the size of a pixel in millimetres.
     */
    public static RenditionInfo getImageSize(File file) throws IOException {
        // The stream is closed by try-with-resources however the reading ends, including when no
        // reader is found.
        try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            // Only the first matching reader is used; a file no installed reader recognises fails
            // here rather than with a null reader.
            if (!readers.hasNext()) throw new IOException("Unsupported image: " + file);
            ImageReader reader = readers.next();
            try {
                reader.setInput(iis);
                IIOMetadata meta = reader.getImageMetadata(0);
                // Formats without the standard tree give a null root, and dpi then falls back to
                // DEFAULT_DPI for both axes.
                Element root = meta == null || !meta.isStandardMetadataFormatSupported() ? null
                        : (Element) meta.getAsTree("javax_imageio_1.0");
                return new RenditionInfo(reader.getWidth(0), reader.getHeight(0),
                        dpi(root, "HorizontalPixelSize"), dpi(root, "VerticalPixelSize"));
            } finally {
                // Disposing in finally frees the reader's native state even when reading the
                // metadata or size throws.
                reader.dispose();
            }
        }
    }

    private static double dpi(Element root, String node) {
        NodeList nodes = root == null ? null : root.getElementsByTagName(node);
        if (nodes == null || nodes.getLength() == 0) return DEFAULT_DPI;
        // Only the first matching node is read; for example, a value of 0.254 mm per pixel gives
        // 25.4 / 0.254 = 100 DPI.
        double mmPerPixel = Double.parseDouble(((Element) nodes.item(0)).getAttribute("value"));
        // Rounds to whole DPI, and a zero or negative size gives the default instead of an
        // infinite or negative DPI.
        return mmPerPixel > 0 ? Math.round(25.4 / mmPerPixel) : DEFAULT_DPI;
    }
}
