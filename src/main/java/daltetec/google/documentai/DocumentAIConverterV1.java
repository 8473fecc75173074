/*
 * Accumulates Document shards and turns each shard's entities, together with their nested
 * properties, into EntityExtractionData entities. Both lists are synchronized so processShards can
 * be called from several threads. getExtractedData returns a copy taken under the list's lock.
 */
package daltetec.google.documentai;

import com.google.cloud.documentai.v1.Document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import daltetec.model.extraction.EntityExtractionData;

/**
 * Gathers the entities of every Document shard it is given, and keeps the shards in the order
 * they were processed.
 */
public class DocumentAIConverterV1 {

    final List<Document> parsedShards = Collections.synchronizedList(new ArrayList<>());
    private final List<EntityExtractionData.Entity> entities = Collections.synchronizedList(new ArrayList<>());

    public void processShards(Document shard) {
        parsedShards.add(shard);
        // Entities are appended in the order shards arrive, so with parallel callers the shards'
        // entities follow completion order.
        for (Document.Entity entity : shard.getEntitiesList()) entities.add(toEntity(entity));
    }

    public EntityExtractionData getExtractedData() {
        // The copy takes the list's own lock because iterating a synchronized list is not itself
        // synchronized.
        synchronized (entities) {
            return new EntityExtractionData(new ArrayList<>(entities));
        }
    }

    private static EntityExtractionData.Entity toEntity(Document.Entity e) {
        List<EntityExtractionData.Entity> properties = new ArrayList<>();
        for (Document.Entity property : e.getPropertiesList()) properties.add(toEntity(property));
        // Only the first page reference is used, and its long page number is cast to int; an
        // entity with no reference gets -1.
        int page = e.getPageAnchor().getPageRefsCount() > 0 ? (int) e.getPageAnchor().getPageRefs(0).getPage() : -1;
        String normalized = e.hasNormalizedValue() ? e.getNormalizedValue().getText() : null;
        return new EntityExtractionData.Entity(e.getType(), e.getMentionText(), normalized, e.getConfidence(), page, properties);
    }
}
