/*
 * Collects an extraction's parts through a mutable Builder and freezes them into a result. A
 * producer calls addRawResponse, addEntityResult or addOCRResult, each of which appends a fresh
 * part and returns it so the caller can fill it in with chained setters. build then copies the
 * three lists. Only the lists are copied, so the parts themselves stay mutable after build.
 */
package daltetec.extract;

import java.util.ArrayList;
import java.util.List;

import daltetec.model.extraction.EntityExtractionData;
import daltetec.model.ocr.OcrPage;
import daltetec.util.resource.Resource;

/**
 * The results of one extraction: raw responses, entity data and OCR pages, each either saved as
 * a resource (with its UUID) or held in memory.
 */
public class IntelligentExtractionResults {

    private final List<Builder.RawBuilder> rawResponses;
    private final List<Builder.EntityBuilder> entityResults;
    private final List<Builder.OCRBuilder> ocrResults;

    /**
     * List.copyOf takes unmodifiable snapshots, so parts added to the builder after build do not
     * show in this result, and the same builder can be built again.
     */
    private IntelligentExtractionResults(Builder b) {
        this.rawResponses = List.copyOf(b.rawResponses);
        this.entityResults = List.copyOf(b.entityResults);
        this.ocrResults = List.copyOf(b.ocrResults);
    }

    public List<Builder.RawBuilder> getRawResponses() { return rawResponses; }
    public List<Builder.EntityBuilder> getEntityResults() { return entityResults; }
    public List<Builder.OCRBuilder> getOcrResults() { return ocrResults; }

    public static class Builder {
        private final List<RawBuilder> rawResponses = new ArrayList<>();
        private final List<EntityBuilder> entityResults = new ArrayList<>();
        private final List<OCRBuilder> ocrResults = new ArrayList<>();

        /** One part of the results; the saved resource and its UUID stay null when held in memory. */
        @SuppressWarnings("unchecked")
        public abstract static class Part<P extends Part<P>> {
            private Resource resource;
            private String resultUuid;

            public P setResource(Resource resource) { this.resource = resource; return (P) this; }
            public P setResultUuid(String resultUuid) { this.resultUuid = resultUuid; return (P) this; }
            public Resource getResource() { return resource; }
            public String getResultUuid() { return resultUuid; }
        }

        public static class RawBuilder extends Part<RawBuilder> {}

        public static class EntityBuilder extends Part<EntityBuilder> {
            private EntityExtractionData extractionData;

            public EntityBuilder setExtractionData(EntityExtractionData data) { this.extractionData = data; return this; }
            public EntityExtractionData getExtractionData() { return extractionData; }
        }

        public static class OCRBuilder extends Part<OCRBuilder> {
            private int pageNum;
            private double rotation;
            private OcrPage ocrPage;

            /** 0-based page number within the document. */
            public OCRBuilder setPageNum(int pageNum) { this.pageNum = pageNum; return this; }
            public OCRBuilder setRotation(double rotation) { this.rotation = rotation; return this; }
            public OCRBuilder setOcrPage(OcrPage ocrPage) { this.ocrPage = ocrPage; return this; }
            public int getPageNum() { return pageNum; }
            public double getRotation() { return rotation; }
            public OcrPage getOcrPage() { return ocrPage; }
        }

        public RawBuilder addRawResponse() { return add(rawResponses, new RawBuilder()); }
        public EntityBuilder addEntityResult() { return add(entityResults, new EntityBuilder()); }
        public OCRBuilder addOCRResult() { return add(ocrResults, new OCRBuilder()); }

        /**
         * Returns the same part it appended, so setters applied to it afterwards are seen through
         * the builder's list.
         */
        private static <P> P add(List<P> list, P part) {
            list.add(part);
            return part;
        }

        public IntelligentExtractionResults build() {
            return new IntelligentExtractionResults(this);
        }
    }
}
