package daltetec.model.ocr;

import java.util.List;

/**
 * The words of one page, with their boxes in the page's pixels.
 */
public record OcrPage(int width, int height, double dpiX, double dpiY, List<Word> words) {

    public record Word(String text, int x, int y, int width, int height, float confidence) {}
}
