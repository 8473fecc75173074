package daltetec.extract;

import com.imagetrust.tc.model.object.RenditionInfo;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import scanclient.util.FileType;

import daltetec.util.resource.DirResource;
import daltetec.util.resource.Resource;

/**
 * An outside engine that extracts entities (and OCR pages) from whole documents, one task each.
 */
public interface IntelligentExtractionEngine extends ExternalEngine {

    CompletableFuture<IntelligentExtractionResults> extractEntitiesForDocument(String taskId, Resource documentRes, FileType resourceType, List<RenditionInfo> pageRendInfos, DirResource resultsDir) throws IOException;
    /** opIdRef receives the id of the remote operation, for reattachToExistingRequest. */
    CompletableFuture<IntelligentExtractionResults> extractEntitiesForDocument(String taskId, Resource documentRes, FileType resourceType, List<RenditionInfo> pageRendInfos, DirResource resultsDir, CompletableFuture<String> opIdRef) throws IOException;
    CompletableFuture<IntelligentExtractionResults> reattachToExistingRequest(String taskId, String opId, List<RenditionInfo> pageRendInfos, DirResource resultsDir) throws IOException;
    void cancelTask(String taskId);
    boolean supportsReattach();
    long getMaxFileSize();
    int getMaxPageCount();
}
