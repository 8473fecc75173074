/*
 * Runs GoogleDocumentAIEngineV1 end to end against the local servers StandIns starts once for the
 * class. Each test builds engines from the profile file StandIns writes, with chosen settings
 * overridden, and submits documents drawn by Samples. The tests cover credential and bucket
 * checks, single-page OCR, inline and bucket-based batch processing, cancellation, reattaching to
 * a running operation, quota retries and unknown processors. The bucket and the processors'
 * request counts are shared by all tests, so helpers such as awaitCleanup check only a task's own
 * object prefix.
 */
package daltetec.google.documentai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.gax.rpc.UnauthenticatedException;
import com.google.cloud.storage.StorageException;
import com.imagetrust.tc.model.object.RenditionInfo;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import scanclient.model.index.OCRProfile;
import scanclient.util.FileType;
import standin.StandIns;

import daltetec.extract.IntelligentExtractionResults;
import daltetec.model.ocr.OcrPage;
import daltetec.util.resource.DirResource;
import daltetec.util.resource.Resource;

/** The engine against the stand-ins of stubs/, which it reaches through the profile's URL override. */
class EngineStandInsTest {

    /**
     * Shared by every test; tests tell their work apart by distinct task ids such as "long" and
     * "cancelled".
     */
    static StandIns standIns;
    /**
     * A static TempDir is created once for the class, so the sample files and the results
     * directory live side by side for all tests.
     */
    @TempDir static Path dir;

    @BeforeAll
    static void startStandIns() throws Exception {
        // The quota test below relies on limited-processor running out of requests, while
        // standin-processor is the processor the written profile names.
        standIns = StandIns.start(dir.resolve("standin"), "standin-processor", "limited-processor:1");
    }

    /** The profile the stand-ins wrote, with some settings changed. */
    static OCRProfile profile(String... keysAndValues) throws Exception {
        // A fresh Properties object is loaded on each call, so overrides made for one engine never
        // reach another.
        Properties props = new Properties();
        try (FileReader reader = new FileReader(standIns.profileFile.toFile())) {
            props.load(reader);
        }
        return EngineBuilderTest.profile(props, keysAndValues);
    }

    static GoogleDocumentAIEngineV1 engine(OCRProfile profile, ScheduledExecutorService io, int consumers, int retries) {
        // Each engine gets its own two-thread CPU pool. A retry wait of 1 keeps retried batch
        // requests from slowing the tests.
        return new GoogleDocumentAIEngineV1.Builder(profile).ioExecutor(io).cpuExecutor(Executors.newFixedThreadPool(2))
                .queueConsumerCount(consumers).maxRetryCount(retries).retryTimeWait(1).build();
    }

    static GoogleDocumentAIEngineV1 engine(String... settings) throws Exception {
        // Defaults used by most tests: four I/O threads, two queue consumers and three retries.
        return engine(profile(settings), Executors.newScheduledThreadPool(4), 2, 3);
    }

    static List<RenditionInfo> renditions(int pages) {
        // Every page gets the same rendition; the list length is what tells the engine how many
        // pages to expect.
        return Collections.nCopies(pages, new RenditionInfo(2083, 500, 150, 150));
    }

    static String entities(IntelligentExtractionResults results) {
        // Only the first entity result is read; for the invoice sample this gives "invoice=12345,
        // total=99.50".
        return results.getEntityResults().get(0).getExtractionData().entities().stream()
                .map(e -> e.type() + "=" + e.mentionText()).collect(Collectors.joining(", "));
    }

    static File longDocument() throws Exception {
        // Five one-line pages; DocumentAIStandIn turns each "Page: x" line into an entity of type
        // page, so a full run yields five such entities.
        return Samples.pdf(dir, "long.pdf", new String[]{"Page: one"}, new String[]{"Page: two"}, new String[]{"Page: three"}, new String[]{"Page: four"}, new String[]{"Page: five"});
    }

    static boolean bucketHolds(String prefix) {
        // Lists the names of all objects in the StandIns storage bucket.
        return standIns.storage.buckets.get(StandIns.BUCKET).keySet().stream().anyMatch(name -> name.startsWith(prefix));
    }

    static void awaitCleanup(String taskId) throws InterruptedException {
        // Polls for up to 50 * 100 ms = 5 seconds, because cleanup of a task's objects may finish
        // after its future completes.
        for (int i = 0; i < 50 && bucketHolds(taskId + "/"); i++) Thread.sleep(100);
        assertTrue(!bucketHolds(taskId + "/"), "objects left under " + taskId);
    }

    static Throwable rootCause(Throwable t) {
        while (t.getCause() != null) t = t.getCause();
        return t;
    }

    /** The gRPC status a task failed with. */
    static Status.Code status(Throwable t) {
        // Returns null when the deepest cause is not a gRPC status error, so comparisons with a
        // code simply fail.
        return rootCause(t) instanceof StatusRuntimeException ? ((StatusRuntimeException) rootCause(t)).getStatus().getCode() : null;
    }

    @Test
    void authenticateChecksCredentialsAndBucket() throws Exception {
        // The default written profile must authenticate and must leave no object starting with
        // "authentication" in the bucket.
        GoogleDocumentAIEngineV1.testAuthenticate(profile());
        assertTrue(!bucketHolds("authentication"));
        // An eu location must reach the eu host, and an empty bucket name is accepted rather than
        // checked.
        GoogleDocumentAIEngineV1.testAuthenticate(profile("googleLocation", "eu", "googleBucketName", ""));
        ExecutionException noBucket = assertThrows(ExecutionException.class, () -> GoogleDocumentAIEngineV1.testAuthenticate(profile("googleBucketName", "no-such-bucket")));
        // A missing bucket surfaces as an ExecutionException whose direct cause is a
        // StorageException with HTTP code 404.
        assertEquals(404, ((StorageException) noBucket.getCause()).getCode());

        // A newly generated key pair is one StandIns did not issue, so the DocumentAIStandIn
        // interceptor answers UNAUTHENTICATED.
        Path otherKey = Files.writeString(dir.resolve("other-key.json"), StandIns.serviceAccountJson(KeyPairGenerator.getInstance("RSA").generateKeyPair()));
        assertThrows(UnauthenticatedException.class, () -> GoogleDocumentAIEngineV1.testAuthenticate(profile("googleCredentialsFile", otherKey.toString())));
    }

    @Test
    void getPageReadsWordsInImagePixelsAndWorksAgainAfterClose() throws Exception {
        Resource image = new Resource(Samples.png(dir, "hello.png", "Hello World"));
        GoogleDocumentAIEngineV1 engine = engine();
        // Two rounds with close() between them check that a closed engine can still read a page.
        for (int round = 0; round < 2; round++) {
            OcrPage page = engine.getPage(image).getOcrPage();
            // A one-line page from Samples is 1000 by 200 + 80 = 280 pixels.
            assertEquals(List.of(1000, 280, 72.0), List.of(page.width(), page.height(), page.dpiX()));
            OcrPage.Word hello = page.words().get(0);
            assertEquals("Hello", hello.text());
            // Samples draws the first line from x = 100 with its baseline at y = 150; the word's
            // left edge and bottom must lie within 8 pixels of those.
            assertTrue(Math.abs(hello.x() - 100) < 8 && Math.abs(hello.y() + hello.height() - 150) < 8, hello.toString());
            assertEquals("World", page.words().get(1).text());
            engine.close();
        }
    }

    @Test
    void shortDocumentIsSentInline() throws Exception {
        File doc = Samples.png(dir, "invoice.png", "Invoice: 12345", "Total: 99.50");
        GoogleDocumentAIEngineV1 engine = engine();
        // A one-page PNG goes inline. With a null output resource nothing is saved, so no raw
        // responses are kept.
        IntelligentExtractionResults inMemory = engine.extractEntitiesForDocument("short", new Resource(doc), FileType.PNG, renditions(1), null).join();
        assertEquals("invoice=12345, total=99.50", entities(inMemory));
        assertEquals("Invoice:", inMemory.getOcrResults().get(0).getOcrPage().words().get(0).text());
        assertTrue(inMemory.getRawResponses().isEmpty());

        // createDirectory throws if the directory exists, and the shared TempDir means no other
        // test may create "results".
        File results = Files.createDirectory(dir.resolve("results")).toFile();
        IntelligentExtractionResults saved = engine.extractEntitiesForDocument("short", new Resource(doc), FileType.PNG, renditions(1), new DirResource(results)).join();
        // With a DirResource the entity data, the raw response and the OCR page are each written
        // to a file that the result points to.
        assertTrue(Files.readString(saved.getEntityResults().get(0).getResource().getAsFile().toPath()).contains("\"mentionText\":\"12345\""));
        assertTrue(Files.readString(saved.getRawResponses().get(0).getResource().getAsFile().toPath()).contains("\"text\": \"Invoice: 12345"));
        assertTrue(Files.readString(saved.getOcrResults().get(0).getResource().getAsFile().toPath()).contains("\"text\":\"Total:\""));
        // The OCR result file is named after the result's UUID.
        assertEquals(saved.getOcrResults().get(0).getResultUuid(), saved.getOcrResults().get(0).getResource().getAsFile().getName());
    }

    @Test
    void longDocumentGoesThroughTheBucketInShards() throws Exception {
        Resource doc = new Resource(longDocument());
        CompletableFuture<String> opId = new CompletableFuture<>();
        // The extra future receives the batch operation's name once it has started.
        IntelligentExtractionResults results = engine().extractEntitiesForDocument("long", doc, FileType.PDF, renditions(5), null, opId)
                .get(2, TimeUnit.MINUTES);
        // The entities are sorted before comparing, so only which entities arrive matters, not the
        // order in which the shards delivered them.
        List<String> pages = new ArrayList<>(List.of(entities(results).split(", ")));
        Collections.sort(pages);
        assertEquals(List.of("page=five", "page=four", "page=one", "page=three", "page=two"), pages);
        assertEquals(5, results.getOcrResults().size());
        // DocumentAIStandIn names operations by replacing the processors part of the name with
        // /operations/ and a counter.
        assertTrue(opId.getNow("").contains("/operations/"), opId.getNow(""));
        // The engine must remove the objects it put under the task id once the batch is done.
        awaitCleanup("long");

        // Without a bucket the same document is sent inline.
        CompletableFuture<String> noOpId = new CompletableFuture<>();
        // An empty bucket name makes the engine send even the five-page PDF inline; no operation
        // is started, so noOpId never completes.
        IntelligentExtractionResults inline = engine("googleBucketName", "").extractEntitiesForDocument("long-inline", doc, FileType.PDF, renditions(5), null, noOpId)
                .get(2, TimeUnit.MINUTES);
        assertEquals(5, inline.getOcrResults().size());
        assertTrue(!noOpId.isDone());
    }

    @Test
    void cancelledTaskEndsInCancellationAndIsCleanedUp() throws Exception {
        GoogleDocumentAIEngineV1 engine = engine();
        CompletableFuture<IntelligentExtractionResults> task = engine.extractEntitiesForDocument("cancelled", new Resource(longDocument()), FileType.PDF, renditions(5), null);
        // Cancelling right after submitting means the task may stop at any stage, yet it must
        // still fail with a CancellationException at its root.
        engine.cancelTask("cancelled");
        CompletionException e = assertThrows(CompletionException.class, task::join);
        assertTrue(rootCause(e) instanceof CancellationException, e.toString());
        // Whatever stage the task reached, its objects in the bucket must be removed.
        awaitCleanup("cancelled");
    }

    @Test
    void reattachReadsTheResultsOfAnEarlierOperation() throws Exception {
        // the first engine's program stops once the operation is started: its executor is gone
        ScheduledExecutorService firstIo = Executors.newScheduledThreadPool(4);
        CompletableFuture<String> opId = new CompletableFuture<>();
        // One consumer is enough here; the future is not kept, because only the operation name is
        // needed to reattach.
        engine(profile(), firstIo, 1, 3).extractEntitiesForDocument("reattached", new Resource(longDocument()), FileType.PDF, renditions(5), null, opId);
        String operation = opId.get(1, TimeUnit.MINUTES);
        // Shutting the I/O executor down stops the first engine from following the operation, so
        // only the second engine can gather the results.
        firstIo.shutdownNow();

        // The second engine gets only the task id, the operation name and the renditions, and must
        // read the shards from the bucket on its own.
        IntelligentExtractionResults results = engine().reattachToExistingRequest("reattached", operation, renditions(5), null).get(2, TimeUnit.MINUTES);
        assertEquals(5, results.getEntityResults().get(0).getExtractionData().entities().size());
        assertEquals(5, results.getOcrResults().size());
    }

    @Test
    void batchRequestsAreRetriedWhileTheQuotaIsExhausted() throws Exception {
        Resource doc = new Resource(longDocument());
        // The same three concurrent tasks run first with three retries and then with none.
        for (int retries : new int[]{3, 0}) {
            GoogleDocumentAIEngineV1 engine = engine(profile("googleProcessor", "limited-processor"), Executors.newScheduledThreadPool(4), 3, retries);
            List<CompletableFuture<IntelligentExtractionResults>> tasks = new ArrayList<>();
            for (int i = 0; i < 3; i++) tasks.add(engine.extractEntitiesForDocument("quota" + retries + i, doc, FileType.PDF, renditions(5), null));
            // handle turns each outcome into a flag without throwing, so the count covers every
            // task that failed on the quota.
            long exhausted = tasks.stream().filter(t -> t.handle((r, e) -> e != null && status(e) == Status.Code.RESOURCE_EXHAUSTED).join()).count();
            // With retries every task must finish; without them at least one must fail with
            // RESOURCE_EXHAUSTED.
            if (retries > 0) tasks.forEach(t -> assertEquals(5, t.join().getOcrResults().size()));
            else assertTrue(exhausted > 0);
            // DocumentAIStandIn counts requests per wall-clock second, so waiting a second lets
            // the second round start from a fresh count.
            Thread.sleep(1000);
        }
    }

    @Test
    void unknownProcessorFailsTheTask() throws Exception {
        CompletableFuture<IntelligentExtractionResults> task = engine("googleProcessor", "no-such-processor")
                .extractEntitiesForDocument("unknown", new Resource(Samples.png(dir, "unknown.png", "Total: 1")), FileType.PNG, renditions(1), null);
        CompletionException e = assertThrows(CompletionException.class, task::join);
        // DocumentAIStandIn rejects a processor id it does not know with NOT_FOUND, and the task's
        // future fails with that status.
        assertEquals(Status.Code.NOT_FOUND, status(e));
    }
}
