package daltetec.model.ocr;

import java.util.function.Supplier;

/**
 * An OCR page, made when first asked for, and the rotation of its image.
 */
public class OcrPageInfo {

    private final Supplier<OcrPage> pageSupplier;
    private final double imageRotation;
    private OcrPage page;

    public OcrPageInfo(Supplier<OcrPage> pageSupplier, double imageRotation) {
        this.pageSupplier = pageSupplier;
        this.imageRotation = imageRotation;
    }

    public synchronized OcrPage getOcrPage() {
        if (page == null) page = pageSupplier.get();
        return page;
    }

    /** Degrees clockwise that the image is turned by to stand upright. */
    public double getImageRotation() {
        return imageRotation;
    }
}
