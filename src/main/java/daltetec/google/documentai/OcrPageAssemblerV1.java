package daltetec.google.documentai;

import com.google.cloud.documentai.v1.Document;
import com.google.cloud.documentai.v1.NormalizedVertex;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import daltetec.model.ocr.OcrPage;
import daltetec.model.ocr.OcrPageInfo;

/**
 * Builds the OCR page of one Document page in the pixels of its rendition. The normalized
 * vertices of the service are relative to the image as sent; the rendition is that image turned
 * upright by the page orientation.
 */
public class OcrPageAssemblerV1 {

    private final String text;
    private final int pxWidth;
    private final int pxHeight;
    private final double dpiX;
    private final double dpiY;
    private final double rotation;
    /** Normalized coordinates of the image as sent to rendition pixels. */
    private final AffineTransform toPixels;
    private final List<OcrPage.Word> words = new ArrayList<>();

    public OcrPageAssemblerV1(Document doc, int pageNo, int pxWidth, int pxHeight, double dpiX, double dpiY) throws NoninvertibleTransformException {
        this.text = doc.getText();
        this.pxWidth = pxWidth;
        this.pxHeight = pxHeight;
        this.dpiX = dpiX;
        this.dpiY = dpiY;
        // quarter turns of the content, clockwise, as the service reports it
        int quadrants;
        switch (doc.getPages(pageNo).getLayout().getOrientation()) {
            case PAGE_RIGHT: quadrants = 1; break;
            case PAGE_DOWN: quadrants = 2; break;
            case PAGE_LEFT: quadrants = 3; break;
            default: quadrants = 0;
        }
        this.rotation = (360 - 90 * quadrants) % 360;
        // rendition pixels -> normalized coordinates of the image as sent, then inverted
        AffineTransform toNormalized = new AffineTransform();
        toNormalized.quadrantRotate(quadrants, 0.5, 0.5);
        toNormalized.scale(1d / pxWidth, 1d / pxHeight);
        this.toPixels = toNormalized.createInverse();
    }

    public void registerToken(Document.Page.Token token) {
        Document.Page.Layout layout = token.getLayout();
        StringBuilder sb = new StringBuilder();
        for (Document.TextAnchor.TextSegment s : layout.getTextAnchor().getTextSegmentsList())
            sb.append(text, (int) s.getStartIndex(), (int) s.getEndIndex());
        String word = sb.toString().strip();
        List<NormalizedVertex> vertices = layout.getBoundingPoly().getNormalizedVerticesList();
        if (word.isEmpty() || vertices.isEmpty()) return;
        Path2D.Double poly = new Path2D.Double();
        poly.moveTo(vertices.get(0).getX(), vertices.get(0).getY());
        for (NormalizedVertex v : vertices.subList(1, vertices.size())) poly.lineTo(v.getX(), v.getY());
        Rectangle2D box = poly.createTransformedShape(toPixels).getBounds2D();
        int x = (int) Math.round(box.getMinX()), y = (int) Math.round(box.getMinY());
        words.add(new OcrPage.Word(word, x, y, (int) Math.round(box.getMaxX()) - x, (int) Math.round(box.getMaxY()) - y, layout.getConfidence()));
    }

    public OcrPageInfo getPage() {
        OcrPage page = new OcrPage(pxWidth, pxHeight, dpiX, dpiY, List.copyOf(words));
        return new OcrPageInfo(() -> page, rotation);
    }

    /** A page without words. */
    public static OcrPage getOcrPage(int pxWidth, int pxHeight, double dpiX, double dpiY, double rotation) {
        return new OcrPage(pxWidth, pxHeight, dpiX, dpiY, List.of());
    }
}
