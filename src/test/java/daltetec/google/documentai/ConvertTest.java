/*
 * Tests the conversion of Document AI v1 results. GoogleDocumentAIEngineV1.convert turns one page
 * of a Document into an OcrPageInfo whose words are in rendition pixels, with an image rotation.
 * DocumentAIConverterV1 gathers entities from every document passed to processShards. document()
 * builds a response with one token whose page orientation each case chooses, so the same
 * normalized box is checked upright and turned.
 */
package daltetec.google.documentai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.cloud.documentai.v1.BoundingPoly;
import com.google.cloud.documentai.v1.Document;
import com.google.cloud.documentai.v1.NormalizedVertex;

import java.util.List;

import org.junit.jupiter.api.Test;

import daltetec.extract.OcrException;
import daltetec.model.extraction.EntityExtractionData;
import daltetec.model.ocr.OcrPage;
import daltetec.model.ocr.OcrPageInfo;

class ConvertTest {

    /** "Hello World" with Hello in the box (0.1, 0.2)-(0.3, 0.4) of the image as sent. */
    static Document document(Document.Page.Layout.Orientation orientation) {
        BoundingPoly box = BoundingPoly.newBuilder()
                .addNormalizedVertices(NormalizedVertex.newBuilder().setX(0.1f).setY(0.2f))
                .addNormalizedVertices(NormalizedVertex.newBuilder().setX(0.3f).setY(0.2f))
                .addNormalizedVertices(NormalizedVertex.newBuilder().setX(0.3f).setY(0.4f))
                .addNormalizedVertices(NormalizedVertex.newBuilder().setX(0.1f).setY(0.4f)).build();
        Document.Page.Token.Builder token = Document.Page.Token.newBuilder();
        // The segment 0 to 6 covers "Hello " with its trailing space; the expected word text
        // "Hello" shows that convert drops it.
        token.getLayoutBuilder().setBoundingPoly(box).setConfidence(0.9f).getTextAnchorBuilder()
                .addTextSegments(Document.TextAnchor.TextSegment.newBuilder().setStartIndex(0).setEndIndex(6));
        Document.Page.Builder page = Document.Page.newBuilder().setPageNumber(1).addTokens(token);
        page.getLayoutBuilder().setOrientation(orientation);
        return Document.newBuilder().setText("Hello World\n").addPages(page).build();
    }

    @Test
    void convertPlacesWordsInRenditionPixels() throws Exception {
        // Arguments after the document are the page index, the rendition width and height and two
        // DPI values; the box becomes x = 0.1 * 200 = 20, y = 0.2 * 100 = 20, width 0.2 * 200 =
        // 40, height 0.2 * 100 = 20.
        OcrPageInfo upright = GoogleDocumentAIEngineV1.convert(document(Document.Page.Layout.Orientation.PAGE_UP), 0, 200, 100, 150, 150);
        assertEquals(new OcrPage.Word("Hello", 20, 20, 40, 20, 0.9f), upright.getOcrPage().words().get(0));
        assertEquals(0, upright.getImageRotation());

        // sent as 200 x 100 with the content turned clockwise: the rendition stands 100 x 200
        OcrPageInfo turned = GoogleDocumentAIEngineV1.convert(document(Document.Page.Layout.Orientation.PAGE_RIGHT), 0, 100, 200, 150, 150);
        // Expected box traced from the normalized one: x = 0.2 * 100 = 20, y = (1 - 0.3) * 200 =
        // 140, width 0.2 * 100 = 20, height 0.2 * 200 = 40, so the turned page swaps the axes.
        assertEquals(new OcrPage.Word("Hello", 20, 140, 20, 40, 0.9f), turned.getOcrPage().words().get(0));
        assertEquals(270, turned.getImageRotation());
    }

    @Test
    void convertGivesBlankPageWithoutTextAndFailsPastLastPage() throws Exception {
        Document blank = Document.newBuilder().addPages(Document.Page.newBuilder().setPageNumber(1)).build();
        // A page without tokens or text still yields an OcrPage with the given size and DPI and an
        // empty word list.
        OcrPage page = GoogleDocumentAIEngineV1.convert(blank, 0, 300, 400, 200, 200).getOcrPage();
        assertEquals(new OcrPage(300, 400, 200, 200, List.of()), page);
        // Index 1 asks for the second page of a one-page document, and the message counts pages
        // from one.
        OcrException e = assertThrows(OcrException.class, () -> GoogleDocumentAIEngineV1.convert(blank, 1, 300, 400, 200, 200));
        assertTrue(e.getMessage().startsWith("Page 2 not found"), e.getMessage());
    }

    @Test
    void converterGathersEntitiesOfAllShards() {
        Document.Entity.Builder total = Document.Entity.newBuilder().setType("total").setMentionText("12.50").setConfidence(0.8f);
        total.getNormalizedValueBuilder().setText("12.5");
        // The page reference 3 reappears as the entity's page in the expected result below.
        total.getPageAnchorBuilder().addPageRefsBuilder().setPage(3);
        Document.Entity.Builder invoice = Document.Entity.newBuilder().setType("invoice").setMentionText("A-1")
                .addProperties(Document.Entity.newBuilder().setType("number").setMentionText("1"));
        DocumentAIConverterV1 converter = new DocumentAIConverterV1();
        // Two calls stand for two shards; the expected list keeps their call order, invoice first,
        // then total.
        converter.processShards(Document.newBuilder().addEntities(invoice).build());
        converter.processShards(Document.newBuilder().addEntities(total).build());

        // Entities with no confidence give 0, with no page reference -1, and with no normalized
        // value null; properties become nested entities.
        EntityExtractionData.Entity number = new EntityExtractionData.Entity("number", "1", null, 0, -1, List.of());
        assertEquals(List.of(new EntityExtractionData.Entity("invoice", "A-1", null, 0, -1, List.of(number)),
                new EntityExtractionData.Entity("total", "12.50", "12.5", 0.8f, 3, List.of())),
                converter.getExtractedData().entities());
        assertEquals(2, converter.parsedShards.size());
    }
}
