package daltetec.extract;

import com.google.gson.Gson;
import com.imagetrust.tc.model.object.RecognitionEngine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import scanclient.model.index.OCRProfile;
import scanclient.util.Pair;

import daltetec.util.resource.DirResource;
import daltetec.util.resource.Resource;

/**
 * An engine run by an outside service.
 */
public interface ExternalEngine extends AutoCloseable {

    RecognitionEngine getRecognitionEngine();

    /** Releases what the engine holds; a later call sets it up again. */
    @Override
    void close();

    /**
     * Saves the data in a new file of the directory, named by a fresh UUID: a String as it is,
     * anything else as JSON. Returns the resource and the UUID.
     */
    static Pair<Resource, String> saveDataAsResource(DirResource dir, Object data) throws IOException {
        String uuid = UUID.randomUUID().toString();
        File file = new File(dir.getAsFile(), uuid);
        String text = data instanceof String ? (String) data : new Gson().toJson(data);
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
        return new Pair<>(new Resource(file), uuid);
    }

    /**
     * Settings shared by the engines' builders; a builder fills them in with the fluent setters
     * and passes them to the engine in build().
     */
    abstract class Builder<T extends ExternalEngine> {
        protected final OCRProfile profile;
        protected ScheduledExecutorService ioExecutor;
        protected ExecutorService cpuExecutor;
        protected Integer queueConsumerCount;
        protected int maxRetryCount = 3;
        /** Seconds between retries. */
        protected long retryTimeWait = 5;
        protected boolean onlySynchronousOCR;

        protected Builder(OCRProfile profile) {
            this.profile = profile;
        }

        public Builder<T> ioExecutor(ScheduledExecutorService ioExecutor) { this.ioExecutor = ioExecutor; return this; }
        public Builder<T> cpuExecutor(ExecutorService cpuExecutor) { this.cpuExecutor = cpuExecutor; return this; }
        public Builder<T> queueConsumerCount(Integer count) { this.queueConsumerCount = count; return this; }
        public Builder<T> maxRetryCount(int count) { this.maxRetryCount = count; return this; }
        public Builder<T> retryTimeWait(long seconds) { this.retryTimeWait = seconds; return this; }
        public Builder<T> onlySynchronousOCR(boolean only) { this.onlySynchronousOCR = only; return this; }

        public abstract T build();
    }
}
