package daltetec.google.documentai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;

import org.junit.jupiter.api.Test;

import scanclient.model.index.OCRProfile;

class EngineBuilderTest {

    static OCRProfile profile(String... keysAndValues) {
        return profile(new Properties(), keysAndValues);
    }

    /** A profile of the given settings with some of them set or changed. */
    static OCRProfile profile(Properties props, String... keysAndValues) {
        // Arguments are read as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the missing last value.
        for (int i = 0; i < keysAndValues.length; i += 2) props.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        return new OCRProfile(props);
    }

    @Test
    void builderRefusesNullProfileAndIntelligentProfileWithoutExecutors() {
        // A null profile is accepted by the constructor and refused only when build() runs.
        assertThrows(IllegalStateException.class, () -> new GoogleDocumentAIEngineV1.Builder(null).build());
        OCRProfile intelligent = profile("intelligent", "true");
        // Executors alone do not satisfy an intelligent profile: the same setup builds once
        // queueConsumerCount(1) is added below.
        assertThrows(IllegalArgumentException.class, () -> new GoogleDocumentAIEngineV1.Builder(intelligent)
                .ioExecutor(Executors.newSingleThreadScheduledExecutor()).cpuExecutor(ForkJoinPool.commonPool()).build());
        // Synchronous-only OCR needs neither executors nor consumers for an intelligent profile.
        assertNotNull(new GoogleDocumentAIEngineV1.Builder(intelligent).onlySynchronousOCR(true).build());
        assertNotNull(new GoogleDocumentAIEngineV1.Builder(intelligent).queueConsumerCount(1)
                .ioExecutor(Executors.newSingleThreadScheduledExecutor()).cpuExecutor(ForkJoinPool.commonPool()).build());
    }

    @Test
    void limitsFollowBucketAndProcessorType() {
        // With a bucket the limit is one byte under 1 GiB; without one (next line) it is one byte
        // under 20 MiB.
        assertEquals(1024 * 1024 * 1024L - 1, new GoogleDocumentAIEngineV1.Builder(profile("googleBucketName", "b")).build().getMaxFileSize());
        assertEquals(20 * 1024 * 1024L - 1, new GoogleDocumentAIEngineV1.Builder(profile()).build().getMaxFileSize());
        // The page limit depends on the processor type: 500 for OCR, 100 for FORM_PARSER and 200
        // for INVOICE.
        assertEquals(500, new GoogleDocumentAIEngineV1.Builder(profile("googleProcessorType", "OCR")).build().getMaxPageCount());
        assertEquals(100, new GoogleDocumentAIEngineV1.Builder(profile("googleProcessorType", "FORM_PARSER")).build().getMaxPageCount());
        assertEquals(200, new GoogleDocumentAIEngineV1.Builder(profile("googleProcessorType", "INVOICE")).build().getMaxPageCount());
        // An unknown type throws IllegalArgumentException during build or getMaxPageCount, both of
        // which run inside the lambda.
        assertThrows(IllegalArgumentException.class, () -> new GoogleDocumentAIEngineV1.Builder(profile("googleProcessorType", "CUSTOM")).build().getMaxPageCount());
    }
}
