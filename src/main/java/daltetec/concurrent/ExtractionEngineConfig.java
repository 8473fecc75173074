/*
 * An immutable set of flags choosing which result parts an engine produces, plus the executors it
 * runs on, its queue consumer count and its retry policy. checkEngineSetupForExtraction tells
 * whether the executor and consumer settings are enough for extraction.
 */
package daltetec.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

/**
 * What an extraction engine includes in its results and what it runs on.
 */
public class ExtractionEngineConfig {

    public final boolean includeEntities;
    public final boolean includeOCRData;
    public final boolean includeResponse;
    public final ScheduledExecutorService ioBoundExecutor;
    public final ExecutorService cpuBoundExecutor;
    /**
     * Boxed so that an unset count can stay null, which checkEngineSetupForExtraction treats as
     * unusable.
     */
    public final Integer queueConsumerCount;
    public final int maxRetryCount;
    /** Seconds between retries. */
    public final long retryTimeWait;

    public ExtractionEngineConfig(boolean includeEntities, boolean includeOCRData, boolean includeResponse,
                                  ScheduledExecutorService ioBoundExecutor, ExecutorService cpuBoundExecutor,
                                  Integer queueConsumerCount, int maxRetryCount, long retryTimeWait) {
        this.includeEntities = includeEntities;
        this.includeOCRData = includeOCRData;
        this.includeResponse = includeResponse;
        this.ioBoundExecutor = ioBoundExecutor;
        this.cpuBoundExecutor = cpuBoundExecutor;
        this.queueConsumerCount = queueConsumerCount;
        this.maxRetryCount = maxRetryCount;
        this.retryTimeWait = retryTimeWait;
    }

    /** Both executors and a positive queue consumer count are needed for extraction. */
    public boolean checkEngineSetupForExtraction() {
        // The null check comes before the comparison so a null count is never unboxed; a count of
        // 0 or below also fails.
        return ioBoundExecutor != null && cpuBoundExecutor != null
                && queueConsumerCount != null && queueConsumerCount > 0;
    }
}
