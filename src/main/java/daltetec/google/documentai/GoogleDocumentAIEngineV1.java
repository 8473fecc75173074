/*
 * Runs documents through Google Document AI for entity extraction and OCR, and turns the returned
 * Document protos into OCR pages and extraction results. A document of up to three pages is read
 * into memory and sent inline, and so is a longer one when the profile names no bucket. Otherwise
 * a longer one is uploaded to a Cloud Storage bucket under the task id and processed as a batch
 * operation whose output shards land under that same prefix; they are then downloaded, parsed and
 * deleted. Work runs through a consumer queue, is retried on
 * resource-exhausted errors, and can be stopped through a shared set of cancelled task ids checked
 * at each stage. The client, storage API and queue are created lazily on first use and released by
 * close; instances come only from the nested Builder.
 */
package daltetec.google.documentai;

import com.google.api.core.ApiFuture;
import com.google.api.gax.core.ExecutorProvider;
import com.google.api.gax.core.FixedCredentialsProvider;
import com.google.api.gax.longrunning.OperationFuture;
import com.google.api.gax.rpc.ClientSettings;
import com.google.api.gax.rpc.InvalidArgumentException;
import com.google.api.gax.rpc.ResourceExhaustedException;
import com.google.api.gax.rpc.StatusCode;
import com.google.api.gax.rpc.UnimplementedException;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.documentai.v1.BatchDocumentsInputConfig;
import com.google.cloud.documentai.v1.BatchProcessMetadata;
import com.google.cloud.documentai.v1.BatchProcessRequest;
import com.google.cloud.documentai.v1.BatchProcessResponse;
import com.google.cloud.documentai.v1.Document;
import com.google.cloud.documentai.v1.DocumentOutputConfig;
import com.google.cloud.documentai.v1.DocumentProcessorServiceClient;
import com.google.cloud.documentai.v1.DocumentProcessorServiceSettings;
import com.google.cloud.documentai.v1.GcsDocument;
import com.google.cloud.documentai.v1.GcsDocuments;
import com.google.cloud.documentai.v1.ProcessRequest;
import com.google.cloud.documentai.v1.ProcessResponse;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobInfo;
import com.google.longrunning.GetOperationRequest;
import com.google.longrunning.Operation;
import com.google.protobuf.ByteString;
import com.google.protobuf.util.JsonFormat;
import com.imagetrust.tc.model.object.RecognitionEngine;
import com.imagetrust.tc.model.object.RenditionInfo;

import java.awt.Dimension;
import java.awt.geom.NoninvertibleTransformException;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.model.index.OCRProfile;
import scanclient.util.FileType;
import scanclient.util.FileUtils;
import scanclient.util.Holder;
import scanclient.util.ImageUtils;
import scanclient.util.Pair;
import scanclient.util.StringUtils;

import daltetec.concurrent.ConsumedQueue;
import daltetec.concurrent.ExtractionEngineConfig;
import daltetec.extract.ExternalEngine;
import daltetec.extract.ExternalOcrEngine;
import daltetec.extract.ExtractionException;
import daltetec.extract.GoogleDocumentAIProcessorType;
import daltetec.extract.IntelligentExtractionEngine;
import daltetec.extract.IntelligentExtractionResults;
import daltetec.extract.OcrException;
import daltetec.google.GoogleStorageAPI;
import daltetec.model.extraction.EntityExtractionData;
import daltetec.model.ocr.OcrPageInfo;
import daltetec.util.Errors;
import daltetec.util.resource.DirResource;
import daltetec.util.resource.Resource;

public class GoogleDocumentAIEngineV1 implements IntelligentExtractionEngine, ExternalOcrEngine {

    /**
     * Used only when the configured location is exactly "eu" and no URL override is set; see
     * fixEndpoint.
     */
    private static final String EU_API_ENDPOINT = "eu-documentai.googleapis.com:443";

    /**
     * Prefix glued directly in front of a URL override for non-EU locations, so the override must
     * supply any separating dot itself.
     */
    private static final String DOC_AI_SUBDOMAIN = "documentai";

    /**
     * EU counterpart of the prefix above, chosen when the location is "eu".
     */
    private static final String DOC_AI_SUBDOMAIN_EU = "eu-documentai";

    private static final Logger logger = LogManager.getLogger(GoogleDocumentAIEngineV1.class);

    /* for batch requests, we need to track any task which has been asked to cancel its execution */
    private final Set<String> cancelledTasks = Collections.synchronizedSet(new HashSet<>());

    /**
     * Created only by the asynchronous extraction path and never shut down here, because its
     * executor belongs to the engine configuration.
     */
    private GoogleStorageAPI storageAPI;
    /**
     * Project, location, processor, bucket and credential settings parsed from the profile by the
     * Builder; every request name and endpoint is derived from it.
     */
    private GoogleDocumentAIConfig googleConfig;
    /**
     * Executors, queue consumer count, retry count and wait, and which result parts to include;
     * the batch path needs both executors to be present.
     */
    private ExtractionEngineConfig engineConfig;

    /**
     * Runs each task's upload-and-wait or inline-recognition job; since every job blocks until its
     * result arrives, the consumer count caps how many tasks wait on the service at once.
     */
    private ConsumedQueue<Runnable> consumedQueue;

    /**
     * Shared by all tasks once created; null means not yet initialized or already closed.
     */
    private DocumentProcessorServiceClient client = null;

    /**
     * Private so that engines are only made through Builder, which fills in both configurations.
     */
    private GoogleDocumentAIEngineV1() {}

    /**
     * Builds the service client once; later calls return early, so every entry point may call it
     * freely. Credentials are initialized and scoped to the Document AI service scopes before the
     * endpoint is chosen.
     */
    private void initializeBase() throws IOException {
        if (client!=null) {
            logger.trace("Skip client initialization since already available.");
            return;
        }

        // Errors.rethrow().wrap lets the checked failure of initCreds escape from this call.
        Errors.rethrow().wrap(googleConfig::initCreds).run();
        logger.trace("Credentials initialized successfully");
        GoogleCredentials creds = googleConfig.getCreds().createScoped (DocumentProcessorServiceSettings.getDefaultServiceScopes());

        DocumentProcessorServiceSettings.Builder builder = DocumentProcessorServiceSettings.newBuilder()
                .setCredentialsProvider(FixedCredentialsProvider.create(creds));

        fixEndpoint(builder, googleConfig);

        // When an IO executor is supplied the client runs its callbacks on it; shouldAutoClose
        // false keeps client.close() from shutting down an executor this class does not own.
        if (engineConfig.ioBoundExecutor!=null) {
            builder.setExecutorProvider(new ExecutorProvider() {
                @Override public boolean shouldAutoClose() { return false; }
                @Override public ScheduledExecutorService getExecutor() { return engineConfig.ioBoundExecutor; }
            });
        }

        logger.trace("Initializing {}", DocumentProcessorServiceClient.class.getName());
        this.client = DocumentProcessorServiceClient.create(builder.build());
        logger.trace("{} initialized", DocumentProcessorServiceClient.class.getName());
    }

    /**
     * async true is the batch path, which also needs the storage API and therefore both executors;
     * false only needs the client. Both paths create the consumer queue, so queueConsumerCount
     * must be set either way.
     */
    private void initializeForExtraction(boolean async) throws IOException {
        if (async) {
            if (!engineConfig.checkEngineSetupForExtraction())
                throw new IllegalStateException("IO and CPU executors must be provided for initialization of an Extraction engine");
            initializeBase();
            // The storage API reuses the Document AI project, credentials and URL override, and
            // runs its calls on the IO executor.
            if (this.storageAPI==null)
                this.storageAPI = new GoogleStorageAPI(
                        new GoogleStorageAPI.GoogleStorageConfig(googleConfig.getProjectId(), googleConfig.getCreds(), googleConfig.getUrlOverride()),
                        engineConfig.ioBoundExecutor
                );
        } else {
            initializeBase();
        }
        if (this.consumedQueue==null)
            this.consumedQueue = new ConsumedQueue<>(engineConfig.queueConsumerCount, Runnable::run, "docai-queue-consumer-%d", logger);
    }

    /**
     * Plain OCR only needs the client; no queue or storage is set up.
     */
    private void initializeForOCR() throws IOException {
        initializeBase();
    }

    /**
     * Checks a profile's credentials without an engine instance. It builds a throwaway client and
     * sends a request that can only fail validation; if a bucket is configured it also checks
     * write and delete rights on that bucket.
     */
    public static void testAuthenticate(OCRProfile profile) throws Exception {
        GoogleDocumentAIConfig config = GoogleDocumentAIConfig.getConfigFromProfile(profile);
        Errors.rethrow().wrap(config::initCreds).run();

        logger.debug("Sending recognition request to DocumentAI");

        String name = String.format("projects/%s/locations/%s/processors/%s", config.getProjectId(), config.getLocation(), config.getProcessor());

        ByteString content = ByteString.copyFrom(new byte[]{});

        // Empty content with an arbitrary mime type; an invalid-argument reply proves that authentication passed
        Document uploadDocument = Document.newBuilder().setContent(content).setMimeType("application/random").build();

        // Configure the process request
        ProcessRequest req = ProcessRequest.newBuilder().setName(name).setInlineDocument(uploadDocument).build();

        // Same scoping and endpoint choice as initializeBase, repeated here because this static
        // check has no instance state.
        GoogleCredentials creds = config.getCreds().createScoped (DocumentProcessorServiceSettings.getDefaultServiceScopes());

        DocumentProcessorServiceSettings.Builder builder = DocumentProcessorServiceSettings.newBuilder()
                .setCredentialsProvider(FixedCredentialsProvider.create(creds));
        fixEndpoint(builder, config);
        logger.debug("{} endpoint used: {}", GoogleDocumentAIEngineV1.class.getSimpleName(), builder.getEndpoint());

        // try-with-resources closes the throwaway client whether the call succeeds or throws.
        try (DocumentProcessorServiceClient client = DocumentProcessorServiceClient.create(builder.build())) {
            client.processDocument(req);
            logger.debug("Recognition request successful");
        } catch (Exception e) {
            // INVALID_ARGUMENT means the service authenticated the caller before rejecting the
            // empty document; any other exception, such as an authentication failure, is rethrown.
            if (e instanceof InvalidArgumentException
                    && ((InvalidArgumentException)e).getStatusCode().getCode()== StatusCode.Code.INVALID_ARGUMENT) {
                //since no direct connection test is available it suffices that authentication may result in an expected exception

                logger.info("Google Document AI authentication successful");
                if (!StringUtils.nullOrEmpty(config.getBucketName())) {
                    testAuthenticateWithStorage(config);
                }
                return;
            }
            // An UnimplementedException means the endpoint doesn't serve this API, so it is
            // re-raised naming the overridden host.
            if (e instanceof UnimplementedException)
                throw new UnimplementedException(String.format("Host %s is invalid", config.getUrlOverride()), e, ((UnimplementedException) e).getStatusCode(), false);
            throw e;
        }

        // Reached only if the service accepts the empty request; the bucket check still runs.
        if (!StringUtils.nullOrEmpty(config.getBucketName())) {
            testAuthenticateWithStorage(config);
        }
    }

    /**
     * Uploads an empty object named "authentication" to the bucket and deletes it again, waiting
     * on each future so that a permission failure surfaces as ExecutionException.
     */
    private static void testAuthenticateWithStorage(GoogleDocumentAIConfig config) throws ExecutionException, InterruptedException {
        GoogleStorageAPI storageAPI=new GoogleStorageAPI(
                new GoogleStorageAPI.GoogleStorageConfig(config.getProjectId(), config.getCreds(), config.getUrlOverride())
        ); //executor irrelevant for plain back-end operations
        logger.info("Attempting authentication with Google Cloud Platform");
        final String filename = "authentication";
        storageAPI.uploadToCloudStorage(ByteBuffer.wrap(new byte[0]), config.getBucketName(), filename).get();
        storageAPI.deleteFromCloudStorage(config.getBucketName(), filename).get();
    }

    /**
     * Skips logging when an earlier stage of the same chain already logged, so a failure passed
     * down several exceptionally handlers is logged only once.
     */
    private void logException(Runnable logSomething, Throwable e, Holder<Boolean> suppress) {
        if (suppress.get()) return;
        logException(logSomething, e);
    }

    /**
     * Unwraps one level of CompletionException and stays silent for cancellation, since a
     * cancelled task is an expected outcome rather than an error.
     */
    private void logException(Runnable logSomething, Throwable e) {
        if (e instanceof CompletionException) e=e.getCause();
        if (e instanceof CancellationException) return;
        logSomething.run();
        logger.error("Error: ", e);
    }

    /**
     * Walks every object under the task's prefix, which holds the batch output shards and the
     * uploaded input. Each shard is downloaded and parsed on the IO executor and then fed to
     * resultProcessor on the CPU executor. The returned future completes once all blobs are
     * handled.
     */
    private CompletableFuture<Void> processAsyncResults(String taskId, Consumer<Document> resultProcessor) {
        logger.info("Start processing engine results for task {} under bucket {}", taskId, googleConfig.getBucketName());
        return storageAPI.forEachBlob(googleConfig.getBucketName(), taskId+"/", blob -> {
            // Checked per blob, so a cancel between shards stops further downloads; a cancelled
            // per-blob future makes the whole walk fail with a cancellation.
            if (cancelledTasks.contains(taskId)) {
                CompletableFuture<Void> cf = new CompletableFuture<>();
                cf.cancel(true); //early out since we were asked to cancel (external call may have already triggered cancel as well)
                return cf;
            }
            // The input document was uploaded as taskId/analysis-input, under the same prefix, so
            // it must be skipped or it would be parsed as a result shard.
            if (blob.isDirectory() || blob.getName().endsWith("analysis-input")) {
                logger.trace("Will not process file {}", blob.getName());
                return CompletableFuture.completedFuture(null);
            }
            logger.debug("Will process file {}", blob.getName());
            return downloadDocumentBlob(blob)
                    .thenAcceptAsync(resultProcessor, engineConfig.cpuBoundExecutor);
        }).exceptionally(e -> {
           // Only a cancellation clears the flag here; the error is rethrown so that callers still
           // see the chain fail.
           if (e.getCause() instanceof CancellationException) cancelledTasks.remove(taskId); //clean cancellation did happen
           throw (CompletionException) e;
        });
    }

    /**
     * Builds a batch request that reads the uploaded blob and writes its output under a location
     * built from the same bucket and the task id, then hands it to retriableBatchRequest. The
     * future it returns completes once the service has accepted or rejected the operation, not
     * when processing finishes.
     */
    private CompletableFuture<OperationFuture<BatchProcessResponse, BatchProcessMetadata>> startBatchProcessing(String taskId, BlobInfo documentBlob, FileType resourceType) {
        String processor = String.format("projects/%s/locations/%s/processors/%s", googleConfig.getProjectId(), googleConfig.getLocation(), googleConfig.getProcessor());
        String gcsInputUri = GoogleStorageAPI.generateGcsUri(documentBlob.getBucket(), documentBlob.getName());
        String mimeType = resourceType.getMimeType().getValue();
        logger.debug("Executing document analysis for resource at uri {} ({})", gcsInputUri, mimeType);

        GcsDocuments docs = GcsDocuments.newBuilder().addDocuments(GcsDocument.newBuilder().setGcsUri(gcsInputUri).setMimeType(mimeType).build()).build();
        BatchDocumentsInputConfig batchInputConfig = BatchDocumentsInputConfig.newBuilder().setGcsDocuments(docs).build();

        // This output prefix is the one processAsyncResults lists and the cleanup in
        // sendDocumentForAnalysisAsync deletes.
        String gcsOutputUri = GoogleStorageAPI.generateGcsUri(documentBlob.getBucket(), taskId);

        DocumentOutputConfig.GcsOutputConfig gcsOutputConfig =
                DocumentOutputConfig.GcsOutputConfig
                        .newBuilder()
                        .setGcsUri(gcsOutputUri)
                        .build();
        DocumentOutputConfig outputConfig =
                DocumentOutputConfig.newBuilder()
                        .setGcsOutputConfig(gcsOutputConfig)
                        .build();

        BatchProcessRequest request =
                BatchProcessRequest.newBuilder()
                        .setName(processor)
                        .setInputDocuments(batchInputConfig)
                        .setDocumentOutputConfig(outputConfig)
                        .build();

        logger.info("Sending document analysis request to DocumentAI for task " + taskId);

        return retriableBatchRequest(taskId, request);
    }

    /**
     * Sends the batch request and waits, through a listener on the operation metadata, for the
     * service to accept it. Resource-exhausted failures are retried after retryTimeWait seconds up
     * to maxRetryCount times, so a count of 2 allows at most three sends. Other failures still
     * pass the operation on, so that its own listener reports the error.
     */
    private CompletableFuture<OperationFuture<BatchProcessResponse, BatchProcessMetadata>> retriableBatchRequest(String taskId, BatchProcessRequest request) {
        Holder<Integer> remainingRetries = new Holder<>(engineConfig.maxRetryCount);
        // Holds the retry lambda so it can reschedule itself, since a lambda can't refer to itself
        // directly.
        Holder<Runnable> runnableHolder = new Holder<>();

        CompletableFuture<OperationFuture<BatchProcessResponse, BatchProcessMetadata>> cf = new CompletableFuture<>();

        Runnable retriableSegment = () -> {
            // remove both tests and consumes the cancel flag, so a cancelled task is never sent
            // and its flag does not linger.
            if (cancelledTasks.remove(taskId)) {
                cf.cancel(true);
                return;
            }
            OperationFuture<BatchProcessResponse, BatchProcessMetadata> opFuture = client.batchProcessDocumentsAsync(request); //will add any request complete future to the thread-pool of the client

            ApiFuture<BatchProcessMetadata> metadataF = opFuture.getMetadata();

            // The listener runs on the IO executor when the first metadata arrives or fails.
            // Cancellation is checked again there because it may have been requested while the
            // request was in flight, and this time the remote operation is cancelled too.
            metadataF.addListener(() -> {
                if (cancelledTasks.remove(taskId)) {
                    cf.cancel(true);
                    opFuture.cancel(true); //full cancellation on service provider
                    return;
                }
                try {
                    BatchProcessMetadata metaResult = metadataF.get();
                    // Only the state is logged; whatever it is, cf completes with the operation
                    // and the caller's listener on that operation decides success or failure.
                    if (metaResult.getState()==BatchProcessMetadata.State.RUNNING)
                        logger.info("Task {} was accepted by Document AI engine", taskId);
                    else
                        logger.warn("Task {} was not accepted successfully by Document AI engine", taskId);
                    cf.complete(opFuture);
                } catch (Throwable t) {
                    // The exception may arrive directly or wrapped by the future, so both it and
                    // its cause are checked for ResourceExhaustedException.
                    if (!(t instanceof ResourceExhaustedException) && !(t.getCause() instanceof ResourceExhaustedException)) {
                        //non-handled error - pass the operation on without retries
                        cf.complete(opFuture);
                    } else if (remainingRetries.get()<=0) {
                        logger.error("Exhausted all retries but the service remains with no available resources");
                        cf.completeExceptionally(t);
                    } else {
                        remainingRetries.set(remainingRetries.get() - 1);
                        try {
                            // Rescheduling the held lambda sends a new request after the wait; if
                            // the executor is shut down, the rejection fails cf instead of leaving
                            // it pending.
                            engineConfig.ioBoundExecutor.schedule(runnableHolder.get(), engineConfig.retryTimeWait, TimeUnit.SECONDS);
                        } catch (RejectedExecutionException rejex) {
                            cf.completeExceptionally(rejex);
                        }
                    }
                }
            }, engineConfig.ioBoundExecutor);

            logger.info("Sent analysis request for task {}", taskId);
        };

        runnableHolder.set(retriableSegment);
        // The first attempt runs on the calling thread, which for the batch path is a queue
        // consumer.
        retriableSegment.run();

        return cf;
    }


    /**
     * Batch path: the queued job uploads the document, starts the batch operation and blocks its
     * consumer thread until the operation ends. The returned chain then reads the result shards
     * and hands each one to docShardHandler. opIdRef receives the operation name as soon as it is
     * known, for later use by reattachToExistingRequest; whether the task fails or succeeds, the
     * task's storage prefix is deleted afterwards.
     */
    CompletableFuture<Void> sendDocumentForAnalysisAsync(String taskId, Resource documentRes, FileType resourceType, Consumer<Document> docShardHandler, CompletableFuture<String> opIdRef) throws IOException {
        // Shared by all logging stages below, so the first stage to log a failure silences the
        // rest.
        Holder<Boolean> suppressLog = new Holder<>(false);

        initializeForExtraction(true);
        logger.debug("Sending document for asynchronous analysis");

        // Placing the input under the task prefix lets a single prefix delete remove input and
        // output together.
        String fileName = taskId + "/analysis-input";
        CompletableFuture<Void> processing = new CompletableFuture<>();

        consumedQueue.enqueue(() -> {
            // Checked before the upload, the slowest step for a large file, and consumes the flag.
            if (cancelledTasks.remove(taskId)) {
                processing.cancel(true); //early out before wasting time on data upload
                return;
            }
            try {
                CompletableFuture<BlobInfo> cf = new CompletableFuture<>();
                //noinspection ResultOfMethodCallIgnored
                storageAPI.uploadToCloudStorage(documentRes, googleConfig.getBucketName(), fileName)
                        .exceptionally(e -> { logException (() -> logger.error("Failed to upload the file to be extracted in GCP storage for task {}", taskId), e, suppressLog); suppressLog.set(true); throw new CompletionException(e); })
                        .thenCompose(blobInfo -> this.startBatchProcessing(taskId, blobInfo, resourceType))
                        .thenCompose(opFuture -> {
                            // Fires when the operation finishes; its final state is mapped onto
                            // cf, so the outer get() either returns or throws.
                            opFuture.addListener(() -> {
                                try {
                                    logger.info("Callback for task {}", taskId);
                                    BatchProcessMetadata metadata = opFuture.getMetadata().get();
                                    BatchProcessMetadata.State opState = metadata.getState();
                                    logger.info("Analysis state " + opState.name());
                                    if (opState == BatchProcessMetadata.State.SUCCEEDED)
                                        cf.complete(null);
                                    else if (opState == BatchProcessMetadata.State.FAILED)
                                        cf.completeExceptionally(new ExtractionException("Document processing failed with message: " + metadata.getStateMessage() + "\n" + buildErrorMessage(metadata)));
                                    else if (opState == BatchProcessMetadata.State.CANCELLED)
                                        cf.completeExceptionally(new CancellationException("Document processing was cancelled with message: " + metadata.getStateMessage() + "\n" + buildErrorMessage(metadata)));
                                    else if(opState != BatchProcessMetadata.State.CANCELLING && opState != BatchProcessMetadata.State.RUNNING && opState != BatchProcessMetadata.State.WAITING) {
                                        logger.error("Batch processing listener triggered with an invalid state {}", opState.name());
                                        cf.completeExceptionally(new IllegalStateException("Future completed with an unknown state " + opState.name()));
                                    }
                                } catch (ExecutionException | InterruptedException e) {
                                    cf.completeExceptionally(e);
                                }
                            }, engineConfig.ioBoundExecutor);
                            // An operation whose name can't be read yields an empty id instead of
                            // failing the task.
                            opIdRef.complete(Errors.suppress().getWithDefault(opFuture::getName, ""));
                            return cf;
                        })
                        .get();
            } catch (InterruptedException | ExecutionException e) {
                // ExecutionException is unwrapped so that the stage below sees the real cause.
                processing.completeExceptionally(e instanceof ExecutionException ? e.getCause() : e);
            }
            // A CompletableFuture keeps its first completion, so after an exceptional completion
            // above this call changes nothing.
            processing.complete(null);
        });

        // Each stage logs at most once thanks to suppressLog, and nested CompletionException
        // layers are peeled off so that callers get the underlying cause wrapped once.
        CompletableFuture<Void> analysisCF = processing
                .exceptionally(e -> { logException(() -> logger.error("Failed to start analysis for task {}", taskId), e, suppressLog); suppressLog.set(true); throw new CompletionException(unwrapCompletionException(e)); })
                .thenCompose(unused -> processAsyncResults(taskId, docShardHandler))
                .exceptionally(e -> { logException(() -> logger.error("Failed to process analysis results for task {}", taskId), e, suppressLog); suppressLog.set(true); throw new RuntimeException(unwrapCompletionException(e)); });

        // Cleanup runs whatever the outcome, including cancellation; the returned analysisCF does
        // not wait for it, so deletion may still be running when callers see the result.
        analysisCF.handle((unused,e) -> {
            // Drops any cancel flag left for this task, so a later task reusing the id is not
            // cancelled by it.
            this.cancelledTasks.remove(taskId);
            logger.info("Starting cleanup for analysis for task {}", taskId);
            // Deletes everything under taskId/, input and output shards alike; per-object and
            // whole-call failures are logged and never thrown.
            return storageAPI.batchDeleteFromCloudStorage(googleConfig.getBucketName(), taskId+"/")
                    .thenAccept(results -> results.forEach((objectName, deleteSuccess) -> {
                        if (!deleteSuccess) {
                            logger.error("Failed to cleanup file {} from Google Cloud Storage! Must cleanup manually!", GoogleStorageAPI.generateGcsUri(googleConfig.getBucketName(), objectName));
                        } else {
                            logger.trace("{} was deleted", objectName);
                        }
                    }))
                    .exceptionally(ex -> {
                        logger.error("Failed to cleanup directory {} from Google Cloud Storage! Must cleanup manually!", GoogleStorageAPI.generateGcsUri(googleConfig.getBucketName(), taskId));
                        logger.error("Error: ", ex);
                        return null;
                    });
        });

        return analysisCF;
    }

    /**
     * Inline path for short documents. The queued job reads the whole file into memory, sends it
     * in a single process request and blocks its consumer thread, across any retries, until a
     * Document arrives. The handler then runs via thenAcceptAsync with no executor given, so it
     * runs on the common pool.
     */
    CompletableFuture<Void> sendDocumentForAnalysisSync(String taskId, Resource documentRes, FileType resourceType, Consumer<Document> docShardHandler) throws IOException {
        initializeForExtraction(false);
        logger.debug("Sending document for synchronous analysis");

        CompletableFuture<Document> cf = new CompletableFuture<>();
        // Created outside the job so that all attempts of this task share one budget:
        // maxRetryCount 2 means one first try plus up to two retries.
        Holder<Integer> remainingRetries = new Holder<>(engineConfig.maxRetryCount);

        consumedQueue.enqueue(() -> {
            if (cancelledTasks.remove(taskId)) {
                cf.cancel(true);
                return;
            }

            CompletableFuture<Document> recognitionFuture = new CompletableFuture<>();
            File docFile = documentRes.getAsFile();
            try (FileInputStream fis = new FileInputStream(docFile)) {
                ByteBuffer bbImg = ByteBuffer.wrap(FileUtils.readBytes(fis));

                Holder<Runnable> ref = new Holder<>();
                // Only resource-exhausted errors are retried; every other error fails
                // recognitionFuture at once.
                Runnable retriablePortion = () -> {
                    try {
                        Document document = this.sendFileForRecognition(bbImg, resourceType);
                        recognitionFuture.complete(document);
                    } catch (Throwable t) {
                        if (!(t instanceof ResourceExhaustedException) && !(t.getCause() instanceof ResourceExhaustedException)) {
                            recognitionFuture.completeExceptionally(t);
                        } else if (remainingRetries.get()<=0) { //zero-based retry count
                            logger.error("Exhausted all retries but the service remains with no available resources");
                            recognitionFuture.completeExceptionally(t); //error was already logged
                        } else {
                            remainingRetries.set(remainingRetries.get() - 1);
                            try {
                                // Without an IO executor, a new daemon Timer is created for each
                                // retry to wait instead, so a pending retry never keeps the JVM
                                // alive.
                                if (engineConfig.ioBoundExecutor!=null) {
                                    engineConfig.ioBoundExecutor.schedule(ref.get(), engineConfig.retryTimeWait, TimeUnit.SECONDS);
                                } else {
                                    Timer timer = new Timer("docai-retry-timer", true);
                                    timer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            ref.get().run();
                                        }
                                    }, TimeUnit.SECONDS.toMillis(engineConfig.retryTimeWait));
                                }
                            } catch (RejectedExecutionException rejex) {
                                recognitionFuture.completeExceptionally(rejex);
                            }
                        }
                    }
                };

                ref.set(retriablePortion);
                retriablePortion.run();

                // Blocks until success, a non-retryable error or the failure of the last retry; an
                // ExecutionException here lands in the catch below.
                Document document = recognitionFuture.get();
                cf.complete(document);
            } catch (Exception e) {
                cf.completeExceptionally(e);
            }
        });

        return cf.thenAcceptAsync(docShardHandler);
    }


    /**
     * Picks up a batch operation that was started earlier, identified by its name. It polls the
     * operation every five seconds until it has a result; an error code of 0 means success, after
     * which the shards under taskId/ are read as in the batch path. The caller must supply the
     * task id used when the operation was started, since that id is the storage prefix of the
     * output.
     */
    public CompletableFuture<IntelligentExtractionResults> reattachToExistingRequest(String taskId, String opId, List<RenditionInfo> pageRendInfos, DirResource resultsDir) throws IOException, UncheckedIOException {
        initializeForExtraction(true);
        CompletableFuture<Void> cf = new CompletableFuture<>();

        Holder<Runnable> rRef = new Holder<>();

        Runnable r = () -> {
            // Each poll issues a fresh GetOperation call; the listener decides whether to poll
            // again.
            ApiFuture<Operation> opFuture = client.getOperationsClient().getOperationCallable().futureCall(GetOperationRequest.newBuilder().setName(opId).build());
            opFuture.addListener(() -> {
                try {
                    Operation operation = opFuture.get();
                    // No result yet means the operation is still running, so the same lambda is
                    // rescheduled five seconds later.
                    if (operation.getResultCase()==Operation.ResultCase.RESULT_NOT_SET) {
                        engineConfig.ioBoundExecutor.schedule(rRef.get(), 5, TimeUnit.SECONDS);
                    } else if (operation.getError().getCode()==0) {
                        cf.complete(null);
                    } else {
                        cf.completeExceptionally(new OcrException(operation.getError().getMessage()));
                    }
                } catch (Exception e) {
                    cf.completeExceptionally(e);
                }
            }, engineConfig.ioBoundExecutor);
        };

        rRef.set(r);
        r.run();

        // Converter and page list are fresh per call and are filled by the shard consumer as
        // shards arrive, possibly on several CPU threads at once.
        DocumentAIConverterV1 converter = new DocumentAIConverterV1();
        List<Pair<Integer, OcrPageInfo>> pageNumsAndPages = Collections.synchronizedList(new ArrayList<>()); //collect pages from all shards
        return cf.thenCompose(unused -> processAsyncResults(taskId, documentShardConsumer(converter, pageNumsAndPages, pageRendInfos)))
                .thenApply(getResultsCallback(resultsDir, converter, pageNumsAndPages));
    }

    /**
     * Overload for callers that don't need the operation id; the future passed along is created
     * and then dropped.
     */
    public CompletableFuture<IntelligentExtractionResults> extractEntitiesForDocument(String taskId, Resource documentRes, FileType resourceType, List<RenditionInfo> pageRendInfos, DirResource resultsDir) throws IOException {
        return extractEntitiesForDocument(taskId, documentRes, resourceType, pageRendInfos, resultsDir, new CompletableFuture<>()); //will simply not be used
    }

    /**
     * Chooses the path by page count: with a bucket, more than three renditions go through the
     * storage-backed batch path, so a three-page document is sent inline and a four-page one is
     * batched; without a bucket every document is sent inline. Both
     * paths feed every shard into one converter and page list, and the final stage builds the
     * results from them.
     */
    public CompletableFuture<IntelligentExtractionResults> extractEntitiesForDocument(String taskId, Resource documentRes, FileType resourceType, List<RenditionInfo> pageRendInfos, DirResource resultsDir, CompletableFuture<String> opIdRef) throws IOException, UncheckedIOException {
        logger.info("Start extracting document entities with taskId={}", taskId);
        DocumentAIConverterV1 converter = new DocumentAIConverterV1();
        List<Pair<Integer, OcrPageInfo>> pageNumsAndPages = Collections.synchronizedList(new ArrayList<>()); //collect pages from all shards
        boolean async = pageRendInfos.size()>3 && googleConfig.canBatchProcess();
        CompletableFuture<Void> futureResult = async
                ? sendDocumentForAnalysisAsync(taskId, documentRes, resourceType, documentShardConsumer(converter, pageNumsAndPages, pageRendInfos), opIdRef)
                : sendDocumentForAnalysisSync(taskId, documentRes, resourceType, documentShardConsumer(converter, pageNumsAndPages, pageRendInfos));

        return futureResult
                .thenApply(getResultsCallback(resultsDir, converter, pageNumsAndPages));
    }

    /**
     * Only records the id; running stages notice it at their next check, and the batch path may
     * also cancel the remote operation.
     */
    public void cancelTask(String taskId) {
        cancelledTasks.add(taskId);
    }

    /**
     * Reattachment is served by reattachToExistingRequest, using the operation name delivered
     * through opIdRef.
     */
    public boolean supportsReattach() {
        return true;
    }

    /**
     * Returns the last stage of the chain, which runs after all shards are consumed. With a
     * results directory, data are saved as resources and only references are kept. Without one,
     * the extracted data and OCR pages go into the results directly and the raw response is never
     * included.
     */
    private Function<Void, IntelligentExtractionResults> getResultsCallback(DirResource resultsDir, DocumentAIConverterV1 converter, List<Pair<Integer, OcrPageInfo>> pageNumsAndPages) {
        return unused -> {
            try {
                boolean serializeResults = resultsDir!=null;
                IntelligentExtractionResults.Builder b = new IntelligentExtractionResults.Builder();
                if (serializeResults && engineConfig.includeResponse) {
                    logger.debug("Including raw response in results");
                    StringBuilder jsonBuilder = new StringBuilder();
                    // The shards are joined as a JSON array in the order the converter stored
                    // them, one printed Document per element.
                    jsonBuilder.append("[").append("\n");
                    for (int i = 0; i < converter.parsedShards.size(); i++) {
                        Document shard = converter.parsedShards.get(i);
                        jsonBuilder.append(JsonFormat.printer().print(shard));
                        if (i < converter.parsedShards.size() - 1) {
                            jsonBuilder.append(",").append("\n");
                        }
                    }
                    jsonBuilder.append("\n]");

                    Pair<Resource, String> pair = ExternalEngine.saveDataAsResource(resultsDir, jsonBuilder.toString());
                    b.addRawResponse().setResource(pair.getA()).setResultUuid(pair.getB());
                }
                EntityExtractionData extractedData = converter.getExtractedData();
                IntelligentExtractionResults.Builder.EntityBuilder entityBuilder = b.addEntityResult();
                if (serializeResults) {
                    Pair<Resource, String> resPair = ExternalEngine.saveDataAsResource(resultsDir, extractedData);
                    entityBuilder.setResource(resPair.getA());
                    entityBuilder.setResultUuid(resPair.getB());
                } else {
                    entityBuilder.setExtractionData(extractedData);
                }
                // Pages are added in the order their shards were consumed, not sorted by page
                // number.
                if (engineConfig.includeOCRData) {
                    for (Pair<Integer, OcrPageInfo> pair : pageNumsAndPages) {
                        OcrPageInfo opi = pair.getB();
                        IntelligentExtractionResults.Builder.OCRBuilder ocrBuilder = b.addOCRResult()
                                .setPageNum(pair.getA())
                                .setRotation(opi.getImageRotation()); //this details must be persisted regardless of serialization
                        if (serializeResults) {
                            Pair<Resource, String> resPair = ExternalEngine.saveDataAsResource(resultsDir, opi.getOcrPage());
                            ocrBuilder.setResource(resPair.getA());
                            ocrBuilder.setResultUuid(resPair.getB());
                        } else {
                            ocrBuilder.setOcrPage(opi.getOcrPage());
                        }
                    }
                }
                return b.build();
            } catch (IOException e) { //must re-throw wrapped in runtime exception because of functional requirement
                throw new UncheckedIOException(e);
            }
        };
    }

    /**
     * Feeds each shard to the converter for entity data. When OCR data is wanted, it also turns
     * every page of the shard into an OcrPageInfo sized in pixels from the matching rendition's
     * DPI.
     */
    private Consumer<Document> documentShardConsumer(DocumentAIConverterV1 converter, List<Pair<Integer, OcrPageInfo>> pageNumsAndPages, List<RenditionInfo> rendInfos) {
        return documentShard -> {
            converter.processShards(documentShard);
            if (engineConfig.includeOCRData) {
                List<Document.Page> pages = documentShard.getPagesList();
                for (int pgIdx = 0; pgIdx < pages.size(); ++pgIdx) {
                    Document.Page page = pages.get(pgIdx);
                    // Page numbers are 1-based across the whole document, while pgIdx counts
                    // within this shard; the first indexes rendInfos and the second locates the
                    // page in the shard.
                    int pageNum = page.getPageNumber() - 1;
                    double dpiX = rendInfos.get(pageNum).getDpiX();
                    double dpiY = rendInfos.get(pageNum).getDpiY();
                    int width = (int) page.getDimension().getWidth();
                    int height = (int) page.getDimension().getHeight();

                    Document.Page.Layout.Orientation or = page.getLayout().getOrientation();
                    // It should be noted that if the page is rotated, then width and height should be inverted.
                    if (or == Document.Page.Layout.Orientation.PAGE_LEFT
                            || or == Document.Page.Layout.Orientation.PAGE_RIGHT) {
                        int tmp = width;
                        width = height;
                        height = tmp;
                    }
                    // Inch dimensions become pixels by the rendition DPI: 8 by 11 inches at 200
                    // DPI give 1600 by 2200 pixels. The compound assignment stores the product
                    // back into the int.
                    if (!"pixels".equals(page.getDimension().getUnit())) {
                        if (!page.getDimension().getUnit().contains("inch"))
                            throw new IllegalArgumentException("Google Document AI returned unsupported page dimension unit (not pixels nor inches)");
                        width *= dpiX;
                        height *= dpiY;
                    }
                    try {
                        OcrPageInfo opi = convert(documentShard, pgIdx, width, height, dpiX, dpiY);
                        pageNumsAndPages.add(new Pair<>(pageNum, opi));
                    } catch (OcrException e) {
                        // Wrapped because a Consumer can't throw a checked exception; it fails the
                        // stage that ran the consumer.
                        throw new RuntimeException(e);
                    }
                }
            }
        };
    }

    /**
     * Downloads a result shard into memory, sized up front from the blob's size, and parses its
     * JSON into a Document, all on the IO executor.
     */
    private CompletableFuture<Document> downloadDocumentBlob(Blob blob) {
        logger.info("Downloading blob {} from storage", blob.getName());
        return CompletableFuture.supplyAsync(() -> {
            try {
                Document.Builder builder = Document.newBuilder();
                byte[] documentBytes = null;
                try (ByteArrayOutputStream bos = new ByteArrayOutputStream(blob.getSize().intValue())) {
                    logger.trace("Start blob {} download", blob.getName());
                    blob.downloadTo(bos);
                    logger.trace("Finished blob {} download", blob.getName());
                    documentBytes = bos.toByteArray();
                }
                try (
                        InputStream is = new ByteArrayInputStream(documentBytes);
                        Reader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))
                ) {
                    logger.trace("Start blob {} json parsing", blob.getName());
                    // merge fills the builder and throws an IOException subtype on malformed JSON,
                    // which is caught below.
                    JsonFormat.parser().merge(reader, builder);
                    logger.trace("Finished blob {} json parsing", blob.getName());
                }
                return builder.build();
            } catch (IOException e) {
                logger.error("Exception during analysis result blob download", e);
                throw new RuntimeException(e);
            }
        }, engineConfig.ioBoundExecutor);
    }

    /**
     * Sends a whole file inline in one request and returns the Document from the response, logging
     * and rethrowing any failure unchanged.
     */
    private Document sendFileForRecognition(ByteBuffer bbFile, FileType fileType) {
        try {
            logger.debug("Sending recognition request to DocumentAI");

            String name = String.format("projects/%s/locations/%s/processors/%s", googleConfig.getProjectId(), googleConfig.getLocation(), googleConfig.getProcessor());

            // array() returns the full backing array, so the buffer must be a wrapped heap array
            // covering exactly the file, as the callers build it.
            ByteString content = ByteString.copyFrom(bbFile.array());
            Document uploadDocument = Document
                    .newBuilder()
                    .setContent(content)
                    .setMimeType(fileType.getMimeType().getValue())
                    .build();

            // Configure the process request
            ProcessRequest req = ProcessRequest.newBuilder().setName(name).setInlineDocument(uploadDocument).build();
            ProcessResponse response = client.processDocument(req);
            logger.debug("Recognition request successful");
            return response.getDocument();
        } catch (Exception e) {
            String msg = String.format("Google DocumentAI Document OCR error -> %s", e.getMessage());
            logger.error(msg, e);
            throw e;
        }
    }

    /**
     * Recognizes one image file and returns the raw Document; IO failures are rethrown unchecked.
     */
    Document getDoc(Resource inImage) {
        File imgFile = inImage.getAsFile();
        try (FileInputStream fis = new FileInputStream(imgFile)) {
            initializeForOCR();
            ByteBuffer bbImg = ByteBuffer.wrap(FileUtils.readBytes(fis));
            return sendFileForRecognition(bbImg, FileType.detect(imgFile));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Recognizes a single image and converts its first page, using the image's own pixel size and
     * DPI rather than sizes reported by the service. Any non-IO failure is turned into an
     * OcrException.
     */
    public OcrPageInfo getPage(Resource inImage) throws OcrException {
        File imgFile = inImage.getAsFile();
        try (FileInputStream fis = new FileInputStream(imgFile)) {
            initializeForOCR();
            ByteBuffer bbImg = ByteBuffer.wrap(FileUtils.readBytes(fis));
            Document document = sendFileForRecognition(bbImg, FileType.detect(imgFile));
            RenditionInfo rendInfo = ImageUtils.getImageSize(imgFile);
            return convert(document, 0, rendInfo.getWidth(), rendInfo.getHeight(), rendInfo.getDpiX(), rendInfo.getDpiY());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw !(e instanceof OcrException) ? new OcrException(e) : (OcrException) e;
        }
    }

    /**
     * No size bounds apply, matching the unbounded maximum and zero minimum below.
     */
    public boolean hasDimensionLimitations() {
        return false;
    }
    public Dimension getMaxDimensions() {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }
    public Dimension getMinDimensions() {
        return new Dimension(0, 0);
    }

    /**
     * Only the pixel count is limited; see getMaxPixelCount.
     */
    public boolean hasPixelLimitations() {
        return true;
    }
    public long getMaxPixelCount() {
        // 40 MiB minus one, that is 41943039 pixels.
        return 40*1024*1024L-1;
    }
    public RecognitionEngine getRecognitionEngine () {
        return RecognitionEngine.DOCUMENTAI_GOOGLE;
    }

    public long getMaxFileSize() {
        if (googleConfig.canBatchProcess()) return 1024*1024*1024L-1;   //request size limit is 1GB (giga-bytes)
        return 1024*1024*20L-1;                                     //request size limit is 20MB (mega-bytes)
    }
    public int getMaxPageCount() {
        // valueOf throws IllegalArgumentException for a processor type name that isn't a constant
        // of the enum.
        switch (GoogleDocumentAIProcessorType.valueOf(googleConfig.getProcessorType())) {
            case OCR: return 500;
            case FORM_PARSER: return 100;
            case INVOICE: return 200;
            default: return 50; //failsafe option
        }
    }

    /**
     * Fields are set to null, so a later initialize call would build a fresh client and queue.
     */
    public void close() {
        logger.info("Shutting down");
        if (client != null) {
            logger.info("Closing {}", DocumentProcessorServiceClient.class.getName());
            client.close();
            logger.info("{} closed", DocumentProcessorServiceClient.class.getName());
            client = null;
        }
        if (this.consumedQueue!=null) {
            this.consumedQueue.shutdownNow();
            this.consumedQueue = null;
        }
        //must NOT shut-down the storageAPI since the executors are not the responsibility of this class to control...
    }

    /**
     * Joins the status message of each individual document, one per line; the result is an empty
     * string when there are none.
     */
    private String buildErrorMessage(BatchProcessMetadata metadata) {
        StringJoiner msg = new StringJoiner("\n");
        metadata.getIndividualProcessStatusesList().forEach(processStatus -> msg.add(processStatus.getStatus().getMessage()));
        return msg.toString();
    }




    /******************************************* GOOGLE DOCUMENT -> OCR page converter ********************************/

    public static OcrPageInfo convert(Document doc, int pageNo, int pxWidth, int pxHeight, double dpiX, double dpiY) throws OcrException {
        // pageNo is 0-based within this shard, and the pixel size and DPI define the target
        // coordinate space; a shard with two pages and pageNo 2 fails with "Page 3 not found".
        int pc = doc.getPagesCount();
        if (pc <= pageNo) throw new OcrException(String.format("Page %d not found within provided Document shard", pageNo + 1));
        Document.Page page = doc.getPages(pageNo);
        // A page with no blocks and no tokens yields a blank page of the requested size with
        // rotation 0.
        if (page.getBlocksList().isEmpty() && page.getTokensList().isEmpty()) {
            logger.warn("No text found in Google DocumentAI response (no blocks & tokens). Generating empty OCR data structure.");
            return new OcrPageInfo(() -> OcrPageAssemblerV1.getOcrPage(pxWidth, pxHeight, dpiX, dpiY, 0), 0d);
        }

        OcrPageAssemblerV1 asm = null;
        try {
            asm = new OcrPageAssemblerV1(doc, pageNo, pxWidth, pxHeight, dpiX, dpiY);
        } catch (NoninvertibleTransformException  e) {
            //While reverse transform of the provided normalized vertices points to render coordinates, an
            // error occurred that normalized vertices should have an inverse matrix
            throw new OcrException ("Unable to process Google data", e);
        }

        // Only tokens are registered; blocks serve just the emptiness test above.
        List<Document.Page.Token> tokens = page.getTokensList();
        for (Document.Page.Token token : tokens) {
            asm.registerToken(token);
        }

        return asm.getPage();
    }

    /**
     * Peels nested CompletionExceptions recursively down to the first cause of another type.
     */
    private Throwable unwrapCompletionException(Throwable e) {
        if (e instanceof CompletionException) return unwrapCompletionException(e.getCause());
        return e;
    }

    /**
     * Builds the engine from a profile plus the executor, queue and retry settings held by
     * ExternalEngine.Builder.
     */
    public static class Builder extends ExternalEngine.Builder<GoogleDocumentAIEngineV1> {

        public Builder(OCRProfile profile) { super(profile); }

        @Override
        public GoogleDocumentAIEngineV1 build() {
            GoogleDocumentAIEngineV1 engine = new GoogleDocumentAIEngineV1();
            // Checked before any field is set, so no half-built engine is returned.
            if (profile==null) throw new IllegalStateException("Building the engine requires a non-null profile.");
            engine.googleConfig = GoogleDocumentAIConfig.getConfigFromProfile(profile);
            engine.engineConfig = new ExtractionEngineConfig(
                    profile.isIncludesEntities(), profile.isIncludesOcr(), profile.isIncludesResponse(),
                    ioExecutor, cpuExecutor,
                    queueConsumerCount,
                    maxRetryCount, retryTimeWait
            );
            // Intelligent profiles need executors and a queue consumer count unless only
            // synchronous OCR is requested; the check fails here rather than at the first request.
            if (profile.isIntelligent() && !onlySynchronousOCR
                    && !engine.engineConfig.checkEngineSetupForExtraction())
                throw new IllegalArgumentException("Engine configuration using bucket must provide a queue consumer count and both IO and CPU bound executors");
            return engine;
        }
    }

    /**
     * An override wins and gets the regional prefix; otherwise only location "eu" changes the
     * endpoint, and every other location keeps the library default.
     */
    private static void fixEndpoint(ClientSettings.Builder builder, GoogleDocumentAIConfig googleConfig) {
        boolean eu = "eu".equals(googleConfig.getLocation());
        if (!StringUtils.nullOrEmpty(googleConfig.getUrlOverride())) {
            builder.setEndpoint(createOverriddenUrl(googleConfig.getUrlOverride(), eu));
        } else if (eu) {
            builder.setEndpoint(EU_API_ENDPOINT);
        }
    }

    /**
     * Concatenates prefix and domain unchanged: a domain given as ".host:443" becomes
     * "documentai.host:443".
     */
    private static String createOverriddenUrl(String domain, boolean eu) {
        if (eu) return DOC_AI_SUBDOMAIN_EU + domain;
        return DOC_AI_SUBDOMAIN + domain;
    }
}
