package daltetec.model.extraction;

import java.util.List;

/**
 * The entities extracted from a document.
 */
public record EntityExtractionData(List<Entity> entities) {

    /** page is 0-based, -1 when the entity names none; properties are nested entities. */
    public record Entity(String type, String mentionText, String normalizedValue, float confidence,
                         int page, List<Entity> properties) {}
}
