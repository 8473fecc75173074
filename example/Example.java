/*
 * Example of how a capture program runs the engine. It reads a profile file (the stand-ins of
 * stubs/ write one) and then, by its arguments:
 *   PROFILE auth                           checks the profile's credentials (and its bucket)
 *   PROFILE ocr IMAGE...                   OCRs each image, printing each word with its box
 *   PROFILE extract DOCUMENT [RESULTS_DIR] extracts entities and OCR pages from a document whose
 *                                          pages are its renditions (a PDF's at 150 DPI); with
 *                                          RESULTS_DIR they are saved there
 */
import com.imagetrust.tc.model.object.RenditionInfo;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

import scanclient.model.index.OCRProfile;
import scanclient.util.FileType;
import scanclient.util.ImageUtils;

import daltetec.extract.IntelligentExtractionResults;
import daltetec.google.documentai.GoogleDocumentAIEngineV1;
import daltetec.model.extraction.EntityExtractionData;
import daltetec.model.ocr.OcrPage;
import daltetec.util.resource.DirResource;
import daltetec.util.resource.Resource;

public class Example {

    /**
     * Checks the arguments and loads the profile. The auth command returns before any executor
     * exists. The other commands build an engine on 4 I/O threads, 2 CPU threads and 2 queue
     * consumers. The try-with-resources closes the engine before the finally block shuts down both
     * pools.
     */
    public static void main(String[] args) throws Exception {
        // Besides the profile, a known command is needed, and extract also needs a document. For
        // example, "p.properties extract" has only 2 arguments and exits with code 2.
        if (args.length < 2 || !List.of("auth", "ocr", "extract").contains(args[1]) || (args[1].equals("extract") && args.length < 3)) {
            System.err.println("usage: Example PROFILE auth | ocr IMAGE... | extract DOCUMENT [RESULTS_DIR]");
            System.exit(2);
        }
        Properties props = new Properties();
        // FileReader decodes the profile with the platform's default charset.
        try (FileReader reader = new FileReader(args[0])) {
            props.load(reader);
        }
        OCRProfile profile = new OCRProfile(props);
        if (args[1].equals("auth")) {
            GoogleDocumentAIEngineV1.testAuthenticate(profile);
            System.out.println("Authentication passed.");
            return;
        }
        // These pools belong to main, which shuts them down itself; the engine only receives them
        // through the builder.
        ScheduledExecutorService io = Executors.newScheduledThreadPool(4);
        ExecutorService cpu = Executors.newFixedThreadPool(2);
        try (GoogleDocumentAIEngineV1 engine = new GoogleDocumentAIEngineV1.Builder(profile)
                .ioExecutor(io).cpuExecutor(cpu).queueConsumerCount(2).build()) {
            if (args[1].equals("ocr")) {
                // Every argument after the command is an image. An exception on one image leaves
                // main, so the images after it are skipped.
                for (String image : Arrays.copyOfRange(args, 2, args.length)) {
                    System.out.println(image + ":");
                    print(engine.getPage(new Resource(new File(image))).getOcrPage());
                }
                return;
            }
            File document = new File(args[2]);
            // Creates the directory and any missing parents. When it is null, the loops below
            // print the data held in memory instead of a file path.
            DirResource resultsDir = args.length > 3 ? new DirResource(Files.createDirectories(Path.of(args[3])).toFile()) : null;
            FileType type = FileType.detect(document);
            // Checked with isDone below, so get never blocks if the engine leaves it uncompleted.
            CompletableFuture<String> opId = new CompletableFuture<>();
            // The task id comes from the current millisecond. get blocks until the extraction ends
            // and rethrows a failure wrapped in ExecutionException.
            IntelligentExtractionResults results = engine.extractEntitiesForDocument("example-" + System.currentTimeMillis(),
                    new Resource(document), type, renditions(document, type), resultsDir, opId).get();
            if (opId.isDone()) System.out.println("Batch operation: " + opId.get());
            for (IntelligentExtractionResults.Builder.RawBuilder raw : results.getRawResponses())
                System.out.println("Raw response saved in " + raw.getResource().getAsFile());
            for (IntelligentExtractionResults.Builder.EntityBuilder entities : results.getEntityResults()) {
                if (entities.getResource() != null) System.out.println("Entities saved in " + entities.getResource().getAsFile());
                else for (EntityExtractionData.Entity e : entities.getExtractionData().entities())
                    System.out.printf("Entity %s = %s (page %d, confidence %.2f)%n", e.type(), e.mentionText(), e.page(), e.confidence());
            }
            for (IntelligentExtractionResults.Builder.OCRBuilder page : results.getOcrResults()) {
                // Page numbers are 0-based, and the rotation is printed without decimals.
                System.out.printf("OCR page %d, rotation %.0f:%n", page.getPageNum(), page.getRotation());
                if (page.getResource() != null) System.out.println("  saved in " + page.getResource().getAsFile());
                else print(page.getOcrPage());
            }
        } finally {
            io.shutdownNow();
            cpu.shutdownNow();
        }
    }

    /** An image is its own rendition; a PDF's pages are rendered at 150 DPI. */
    private static List<RenditionInfo> renditions(File document, FileType type) throws Exception {
        // A non-PDF yields a single rendition from the image's own size. A PDF's media box is in
        // points (1/72 inch), scaled to 150 DPI: a 612 x 792 point Letter page becomes 1275 x 1650
        // pixels.
        if (type != FileType.PDF) return List.of(ImageUtils.getImageSize(document));
        List<RenditionInfo> renditions = new ArrayList<>();
        try (PDDocument pdf = Loader.loadPDF(document)) {
            for (PDPage page : pdf.getPages())
                renditions.add(new RenditionInfo(Math.round(page.getMediaBox().getWidth() * 150 / 72),
                        Math.round(page.getMediaBox().getHeight() * 150 / 72), 150, 150));
        }
        return renditions;
    }

    private static void print(OcrPage page) {
        // Prints the page size, then one line per word with its box in page pixels.
        System.out.printf("  %d x %d pixels at %.0f x %.0f DPI%n", page.width(), page.height(), page.dpiX(), page.dpiY());
        for (OcrPage.Word w : page.words())
            System.out.printf("  %-20s x=%d y=%d w=%d h=%d confidence %.2f%n", w.text(), w.x(), w.y(), w.width(), w.height(), w.confidence());
    }
}
