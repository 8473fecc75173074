/*
 * Draws the sample documents the engine tests send: black sans-serif text at 40 points on a white
 * image, written out as PNG or as a PDF with one image per page. Line positions are fixed, so
 * tests can check where OCR places a word. Each PDF page is sized in points to its image's pixels,
 * so page and image coordinates agree.
 */
package daltetec.google.documentai;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;

/** Draws the test documents: lines of 40 pixel text, the first with its baseline at (100, 150). */
final class Samples {

    private Samples() {}

    static BufferedImage page(String... lines) {
        // The width is always 1000 pixels and the height 200 + 80 per line, for example 360 for
        // two lines.
        BufferedImage image = new BufferedImage(1000, 200 + 80 * lines.length, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // Filling the image white first matters because a new TYPE_INT_RGB image starts black,
        // which would hide the black text.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 40));
        // Line i has its baseline at y = 150 + 80 * i, starting at x = 100; the first line's
        // baseline is what EngineStandInsTest checks.
        for (int i = 0; i < lines.length; i++) g.drawString(lines[i], 100, 150 + 80 * i);
        g.dispose();
        return image;
    }

    static File png(Path dir, String name, String... lines) throws IOException {
        File file = dir.resolve(name).toFile();
        ImageIO.write(page(lines), "png", file);
        return file;
    }

    /** A PDF with one drawn page per entry, each page as large in points as its image in pixels. */
    static File pdf(Path dir, String name, String[]... pages) throws IOException {
        File file = dir.resolve(name).toFile();
        try (PDDocument pdf = new PDDocument()) {
            for (String[] lines : pages) {
                BufferedImage image = page(lines);
                // One point per pixel, so a 1000 x 280 image gives a 1000 x 280 point page.
                PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    // Drawn at the origin at its own size, the image fills the page exactly;
                    // LosslessFactory keeps the pixels unchanged.
                    content.drawImage(LosslessFactory.createFromImage(pdf, image), 0, 0);
                }
            }
            // The file is saved before try-with-resources closes the document, since a closed
            // PDDocument can no longer be saved.
            pdf.save(file);
        }
        return file;
    }
}
