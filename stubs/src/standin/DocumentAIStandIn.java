/*
 * STAND-IN, not Google's code: the Document AI v1 calls the engine makes (ProcessDocument,
 * BatchProcessDocuments) and the long-running Operations calls, on a gRPC TLS server at
 * documentai.localhost:8443 (eu-documentai.localhost serves location "eu"). It reads documents
 * for real: page images through the tesseract command, PDF pages rendered by PDFBox first; every
 * line "Label: value" becomes an entity of type "label". Batch output goes to the storage
 * stand-in as JSON shards of PAGES_PER_SHARD pages.
 */
package standin;

import com.google.cloud.documentai.v1.BatchProcessMetadata;
import com.google.cloud.documentai.v1.BatchProcessRequest;
import com.google.cloud.documentai.v1.BatchProcessResponse;
import com.google.cloud.documentai.v1.Document;
import com.google.cloud.documentai.v1.DocumentProcessorServiceGrpc;
import com.google.cloud.documentai.v1.GcsDocument;
import com.google.cloud.documentai.v1.NormalizedVertex;
import com.google.cloud.documentai.v1.ProcessRequest;
import com.google.cloud.documentai.v1.ProcessResponse;
import com.google.longrunning.CancelOperationRequest;
import com.google.longrunning.GetOperationRequest;
import com.google.longrunning.Operation;
import com.google.longrunning.OperationsGrpc;
import com.google.protobuf.Any;
import com.google.protobuf.Empty;
import com.google.protobuf.util.JsonFormat;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

class DocumentAIStandIn extends DocumentProcessorServiceGrpc.DocumentProcessorServiceImplBase {

    static final int PAGES_PER_SHARD = 2;
    private static final Set<String> MIME_TYPES = Set.of("application/pdf", "image/png", "image/jpeg", "image/tiff", "image/gif", "image/bmp", "image/webp");
    private static final Pattern LABELLED = Pattern.compile("([^:]+):\\s*(\\S.*)");
    private static final Context.Key<String> AUTHORITY = Context.key("authority");

    private record Word(String text, int left, int top, int width, int height, float confidence, String line) {}
    private record PageText(int width, int height, List<Word> words) {}

    private final StorageStandIn storage;
    /** Processor id to requests allowed a second, 0 for no limit. */
    private final Map<String, Integer> quotas;
    private final Map<String, long[]> usage = new ConcurrentHashMap<>();
    private final Map<String, Operation> operations = new ConcurrentHashMap<>();
    private final AtomicInteger operationCount = new AtomicInteger();

    DocumentAIStandIn(StandIns standIns, StorageStandIn storage, Map<String, Integer> quotas, KeyManagerFactory kmf) throws IOException {
        this.storage = storage;
        this.quotas = quotas;
        ServerInterceptor auth = new ServerInterceptor() {
            @Override
            public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers, ServerCallHandler<Q, R> next) {
                String authorization = headers.get(Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER));
                if (!standIns.authorized(authorization)) {
                    call.close(Status.UNAUTHENTICATED.withDescription("Request had invalid authentication credentials."), new Metadata());
                    return new ServerCall.Listener<>() {};
                }
                return Contexts.interceptCall(Context.current().withValue(AUTHORITY, call.getAuthority()), call, headers, next);
            }
        };
        NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getByName("documentai.localhost"), 8443))
                .sslContext(GrpcSslContexts.configure(SslContextBuilder.forServer(kmf)).build())
                .addService(ServerInterceptors.intercept(this, auth))
                .addService(ServerInterceptors.intercept(new Operations(), auth))
                .build().start();
    }

    /** Runs the call and answers with its result, or with its status when it fails. */
    private static <T> void answer(StreamObserver<T> out, Callable<T> call) {
        try {
            out.onNext(call.call());
            out.onCompleted();
        } catch (StatusRuntimeException e) {
            out.onError(e);
        } catch (Exception e) {
            out.onError(Status.INTERNAL.withDescription(e.toString()).asRuntimeException());
        }
    }

    /** NOT_FOUND for an unknown processor or one of another region than the host; then the quota. */
    private void checkProcessor(String name) {
        String[] parts = name.split("/"); // projects/P/locations/L/processors/ID
        boolean euHost = AUTHORITY.get().startsWith("eu-");
        if (parts.length != 6 || !quotas.containsKey(parts[5]) || euHost != "eu".equals(parts[3]))
            throw Status.NOT_FOUND.withDescription("Processor " + name + " not found.").asRuntimeException();
        long second = System.currentTimeMillis() / 1000;
        long[] used = usage.compute(parts[5], (id, u) -> u == null || u[0] != second ? new long[]{second, 1} : new long[]{second, u[1] + 1});
        if (quotas.get(parts[5]) > 0 && used[1] > quotas.get(parts[5]))
            throw Status.RESOURCE_EXHAUSTED.withDescription("Quota exceeded for processor " + parts[5] + ".").asRuntimeException();
    }

    @Override
    public void processDocument(ProcessRequest request, StreamObserver<ProcessResponse> out) {
        answer(out, () -> {
            checkProcessor(request.getName());
            // Only the inline document is read: a request carrying a raw_document or gcs_document,
            // which the real ProcessRequest also accepts, arrives here with empty content and
            // fails as INVALID_ARGUMENT.
            Document doc = request.getInlineDocument();
            List<PageText> pages = read(doc.getContent().toByteArray(), doc.getMimeType());
            return ProcessResponse.newBuilder().setDocument(document(pages, 0, pages.size())).build();
        });
    }

    @Override
    public void batchProcessDocuments(BatchProcessRequest request, StreamObserver<Operation> out) {
        answer(out, () -> {
            checkProcessor(request.getName());
            String name = request.getName().replaceFirst("/processors/.*", "/operations/" + operationCount.incrementAndGet());
            Operation op = operation(name, BatchProcessMetadata.newBuilder().setState(BatchProcessMetadata.State.RUNNING).build(), null);
            operations.put(name, op);
            CompletableFuture.runAsync(() -> runBatch(name, request));
            return op;
        });
    }

    private void runBatch(String name, BatchProcessRequest request) {
        BatchProcessMetadata.Builder meta = BatchProcessMetadata.newBuilder().setState(BatchProcessMetadata.State.SUCCEEDED);
        com.google.rpc.Status error = null;
        try {
            // Only an explicit list of GCS documents is read: a gcs_prefix input, which the real
            // BatchDocumentsInputConfig also allows, gives an empty list and a successful batch
            // with no output.
            List<GcsDocument> inputs = request.getInputDocuments().getGcsDocuments().getDocumentsList();
            for (int i = 0; i < inputs.size(); i++) {
                GcsDocument input = inputs.get(i);
                List<PageText> pages = read(storage.read(input.getGcsUri()), input.getMimeType());
                String destination = request.getDocumentOutputConfig().getGcsOutputConfig().getGcsUri()
                        + "/" + name.replaceFirst(".*/", "") + "/" + i;
                String base = input.getGcsUri().replaceFirst(".*/", "");
                int shardCount = Math.max(1, (pages.size() + PAGES_PER_SHARD - 1) / PAGES_PER_SHARD);
                for (int s = 0, offset = 0; s < shardCount; s++) {
                    Document shard = document(pages, s * PAGES_PER_SHARD, PAGES_PER_SHARD).toBuilder()
                            .setShardInfo(Document.ShardInfo.newBuilder().setShardIndex(s).setShardCount(shardCount).setTextOffset(offset)).build();
                    offset += shard.getText().length();
                    storage.write(destination + "/" + base + "-" + s + ".json", JsonFormat.printer().print(shard).getBytes(StandardCharsets.UTF_8));
                }
                meta.addIndividualProcessStatusesBuilder().setInputGcsSource(input.getGcsUri()).setOutputGcsDestination(destination);
            }
        } catch (Exception e) {
            error = com.google.rpc.Status.newBuilder().setCode(e instanceof StatusRuntimeException
                    ? ((StatusRuntimeException) e).getStatus().getCode().value() : Status.Code.INTERNAL.value()).setMessage(e.getMessage()).build();
            meta.setState(BatchProcessMetadata.State.FAILED).setStateMessage(e.getMessage());
        }
        Operation done = operation(name, meta.build(), error);
        operations.computeIfPresent(name, (n, op) -> op.getDone() ? op : done); // a cancelled one stays so
    }

    private static Operation operation(String name, BatchProcessMetadata meta, com.google.rpc.Status error) {
        Operation.Builder op = Operation.newBuilder().setName(name).setMetadata(Any.pack(meta));
        if (error != null) op.setDone(true).setError(error);
        else if (meta.getState() == BatchProcessMetadata.State.SUCCEEDED) op.setDone(true).setResponse(Any.pack(BatchProcessResponse.getDefaultInstance()));
        return op.build();
    }

    private class Operations extends OperationsGrpc.OperationsImplBase {
        @Override
        public void getOperation(GetOperationRequest request, StreamObserver<Operation> out) {
            answer(out, () -> {
                Operation op = operations.get(request.getName());
                if (op == null) throw Status.NOT_FOUND.withDescription("Operation " + request.getName() + " not found.").asRuntimeException();
                return op;
            });
        }

        @Override
        public void cancelOperation(CancelOperationRequest request, StreamObserver<Empty> out) {
            answer(out, () -> {
                BatchProcessMetadata cancelled = BatchProcessMetadata.newBuilder().setState(BatchProcessMetadata.State.CANCELLED).build();
                operations.computeIfPresent(request.getName(), (n, op) -> op.getDone() ? op
                        : operation(n, cancelled, com.google.rpc.Status.newBuilder().setCode(Status.Code.CANCELLED.value()).setMessage("Operation was cancelled.").build()));
                return Empty.getDefaultInstance();
            });
        }
    }

    /** The words of each page of the content. */
    private static List<PageText> read(byte[] content, String mimeType) throws Exception {
        if (content.length == 0) throw Status.INVALID_ARGUMENT.withDescription("Document content is empty.").asRuntimeException();
        if (!MIME_TYPES.contains(mimeType)) throw Status.INVALID_ARGUMENT.withDescription("Unsupported input file format: " + mimeType).asRuntimeException();
        Path dir = Files.createTempDirectory("standin-ocr");
        try {
            List<PageText> pages = new ArrayList<>();
            if (!mimeType.equals("application/pdf")) {
                pages.addAll(tesseract(Files.write(dir.resolve("image"), content)));
            } else {
                try (PDDocument pdf = Loader.loadPDF(content)) {
                    PDFRenderer renderer = new PDFRenderer(pdf);
                    for (int i = 0; i < pdf.getNumberOfPages(); i++) {
                        Path png = dir.resolve(i + ".png");
                        ImageIO.write(renderer.renderImageWithDPI(i, 150), "png", png.toFile());
                        pages.addAll(tesseract(png));
                    }
                }
            }
            return pages;
        } finally {
            try (Stream<Path> files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }

    /** tesseract's TSV rows: level 1 gives a page and its size, level 5 a word with its box. */
    private static List<PageText> tesseract(Path image) throws Exception {
        Process p = new ProcessBuilder("tesseract", image.toString(), "stdout", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        List<String> rows = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().skip(1).toList();
        if (p.waitFor() != 0) throw new IOException("tesseract failed on " + image);
        Map<String, PageText> pages = new LinkedHashMap<>();
        for (String row : rows) {
            String[] c = row.split("\t", -1);
            if (c.length < 12) continue;
            if (c[0].equals("1")) {
                pages.put(c[1], new PageText(Integer.parseInt(c[8]), Integer.parseInt(c[9]), new ArrayList<>()));
            } else if (c[0].equals("5") && !c[11].isBlank()) {
                pages.get(c[1]).words().add(new Word(c[11].strip(), Integer.parseInt(c[6]), Integer.parseInt(c[7]),
                        Integer.parseInt(c[8]), Integer.parseInt(c[9]), Float.parseFloat(c[10]) / 100, c[2] + "/" + c[3] + "/" + c[4]));
            }
        }
        return new ArrayList<>(pages.values());
    }

    /** A Document of up to count pages from first on: text, a block per line, tokens, entities. */
    private static Document document(List<PageText> pages, int first, int count) {
        Document.Builder doc = Document.newBuilder();
        StringBuilder text = new StringBuilder();
        for (int p = first; p < Math.min(pages.size(), first + count); p++) {
            PageText page = pages.get(p);
            Document.Page.Builder out = doc.addPagesBuilder().setPageNumber(p + 1);
            out.getDimensionBuilder().setWidth(page.width()).setHeight(page.height()).setUnit("pixels");
            out.getLayoutBuilder().setOrientation(Document.Page.Layout.Orientation.PAGE_UP);
            Map<String, List<Word>> lines = new LinkedHashMap<>();
            for (Word w : page.words()) lines.computeIfAbsent(w.line(), l -> new ArrayList<>()).add(w);
            for (List<Word> line : lines.values()) {
                int lineStart = text.length();
                float confidence = 0;
                for (Word w : line) {
                    int start = text.length();
                    text.append(w.text()).append(' ');
                    confidence += w.confidence() / line.size();
                    Document.Page.Layout.Builder layout = out.addTokensBuilder().getLayoutBuilder().setConfidence(w.confidence());
                    layout.getTextAnchorBuilder().addTextSegmentsBuilder().setStartIndex(start).setEndIndex(start + w.text().length());
                    float l = (float) w.left() / page.width(), t = (float) w.top() / page.height();
                    float r = (float) (w.left() + w.width()) / page.width(), b = (float) (w.top() + w.height()) / page.height();
                    layout.getBoundingPolyBuilder().addNormalizedVertices(vertex(l, t)).addNormalizedVertices(vertex(r, t))
                            .addNormalizedVertices(vertex(r, b)).addNormalizedVertices(vertex(l, b));
                }
                text.setCharAt(text.length() - 1, '\n');
                out.addBlocksBuilder().getLayoutBuilder().getTextAnchorBuilder().addTextSegmentsBuilder().setStartIndex(lineStart).setEndIndex(text.length());
                Matcher m = LABELLED.matcher(text.substring(lineStart, text.length() - 1));
                if (m.matches()) {
                    Document.Entity.Builder entity = doc.addEntitiesBuilder().setType(m.group(1).strip().toLowerCase().replace(' ', '_'))
                            .setMentionText(m.group(2)).setConfidence(confidence);
                    entity.getTextAnchorBuilder().addTextSegmentsBuilder().setStartIndex(lineStart + m.start(2)).setEndIndex(lineStart + m.end(2));
                    entity.getPageAnchorBuilder().addPageRefsBuilder().setPage(p);
                }
            }
        }
        return doc.setText(text.toString()).build();
    }

    private static NormalizedVertex vertex(float x, float y) {
        return NormalizedVertex.newBuilder().setX(x).setY(y).build();
    }
}
