/*
 * Wraps a Cloud Storage client in methods that run each blocking call inside
 * CompletableFuture.supplyAsync. The calls run on the executor given at construction, or on the
 * common fork-join pool when it is null. The constructor builds the client from a config's
 * project, credentials and optional host override. Uploads copy their data into a byte array
 * first, and the prefix methods list every matching object before acting on them. Failures come
 * back as exceptionally completed futures rather than thrown exceptions.
 */
package daltetec.google;

import com.google.auth.Credentials;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.util.StringUtils;

import daltetec.util.resource.Resource;

/**
 * Google Cloud Storage calls as futures, run on the given executor (or the common pool).
 */
public class GoogleStorageAPI {

    private static final Logger logger = LogManager.getLogger(GoogleStorageAPI.class);

    /** Prefix glued in front of a URL override, as for Document AI. */
    private static final String STORAGE_HOST_PREFIX = "https://storage";

    /**
     * A plain holder read only by the outer constructor, which can reach its private fields
     * because the class is nested.
     */
    public static class GoogleStorageConfig {
        private final String projectId;
        private final Credentials creds;
        private final String urlOverride;

        public GoogleStorageConfig(String projectId, Credentials creds, String urlOverride) {
            this.projectId = projectId;
            this.creds = creds;
            this.urlOverride = urlOverride;
        }
    }

    private final Storage storage;
    private final ScheduledExecutorService executor;

    public GoogleStorageAPI(GoogleStorageConfig config, ScheduledExecutorService executor) {
        StorageOptions.Builder options = StorageOptions.newBuilder()
                .setProjectId(config.projectId)
                .setCredentials(config.creds);
        if (!StringUtils.nullOrEmpty(config.urlOverride))
            options.setHost(STORAGE_HOST_PREFIX + config.urlOverride);
        this.storage = options.build().getService();
        this.executor = executor;
    }

    public GoogleStorageAPI(GoogleStorageConfig config) {
        // A null executor makes async fall back to the common pool.
        this(config, null);
    }

    private <T> CompletableFuture<T> async(Supplier<T> call) {
        return CompletableFuture.supplyAsync(call, executor != null ? executor : ForkJoinPool.commonPool());
    }

    public CompletableFuture<BlobInfo> uploadToCloudStorage(ByteBuffer data, String bucket, String name) {
        return async(() -> {
            // Copies the remaining bytes through a duplicate so the caller's buffer position is
            // left as it was. For example, a buffer at position 10 with limit 110 uploads 100
            // bytes and still sits at position 10 afterwards.
            byte[] bytes = new byte[data.remaining()];
            data.duplicate().get(bytes);
            return upload(bytes, bucket, name);
        });
    }

    /** The file is read on the executor too. */
    public CompletableFuture<BlobInfo> uploadToCloudStorage(Resource resource, String bucket, String name) {
        return async(() -> {
            try {
                return upload(Files.readAllBytes(resource.getAsFile().toPath()), bucket, name);
            } catch (IOException e) {
                // Wrapped as unchecked because a Supplier cannot throw IOException; the returned
                // future then completes exceptionally with it.
                throw new UncheckedIOException(e);
            }
        });
    }

    private BlobInfo upload(byte[] bytes, String bucket, String name) {
        logger.debug("Uploading {} bytes to {}", bytes.length, generateGcsUri(bucket, name));
        return storage.create(BlobInfo.newBuilder(bucket, name).build(), bytes);
    }

    /** Completes with false when there was no such object. */
    public CompletableFuture<Boolean> deleteFromCloudStorage(String bucket, String name) {
        return async(() -> storage.delete(bucket, name));
    }

    /**
     * Applies the function to every object under the prefix; the result completes when all of
     * their futures have, and fails when any of them fails or is cancelled.
     */
    public CompletableFuture<Void> forEachBlob(String bucket, String prefix, Function<Blob, CompletableFuture<Void>> action) {
        // The listing runs on the executor, and thenCompose then waits on every future the action
        // returns. An empty listing gives allOf over nothing, which completes at once.
        return async(() -> list(bucket, prefix))
                .thenCompose(blobs -> CompletableFuture.allOf(blobs.stream().map(action).toArray(CompletableFuture[]::new)));
    }

    /** Deletes every object under the prefix in one batch; maps each name to whether it was deleted. */
    public CompletableFuture<Map<String, Boolean>> batchDeleteFromCloudStorage(String bucket, String prefix) {
        return async(() -> {
            List<BlobId> ids = new ArrayList<>();
            for (Blob blob : list(bucket, prefix)) ids.add(blob.getBlobId());
            Map<String, Boolean> results = new LinkedHashMap<>();
            // Returning early keeps an empty id list away from the batch delete call.
            if (ids.isEmpty()) return results;
            List<Boolean> deleted = storage.delete(ids);
            // Pairs each name with its flag by index, so it relies on the batch result following
            // the order of ids; LinkedHashMap keeps that listing order.
            for (int i = 0; i < ids.size(); i++) results.put(ids.get(i).getName(), deleted.get(i));
            return results;
        });
    }

    private List<Blob> list(String bucket, String prefix) {
        List<Blob> blobs = new ArrayList<>();
        // iterateAll walks every page of the listing, so all objects under the prefix are held in
        // memory before anything acts on them.
        storage.list(bucket, Storage.BlobListOption.prefix(prefix)).iterateAll().forEach(blobs::add);
        return blobs;
    }

    public static String generateGcsUri(String bucket, String name) {
        return "gs://" + bucket + "/" + name;
    }
}
