package daltetec.extract;

import java.awt.Dimension;

import daltetec.model.ocr.OcrPageInfo;
import daltetec.util.resource.Resource;

/**
 * An outside engine that OCRs one image at a time.
 */
public interface ExternalOcrEngine extends ExternalEngine {

    OcrPageInfo getPage(Resource inImage) throws OcrException;

    boolean hasDimensionLimitations();
    Dimension getMaxDimensions();
    Dimension getMinDimensions();
    boolean hasPixelLimitations();
    long getMaxPixelCount();
    long getMaxFileSize();
}
