/*
 * STAND-IN, not Google's code: the Cloud Storage JSON API calls the storage client makes, and the
 * OAuth token endpoint (JWT-bearer grant), on a JDK HTTPS server at storage.localhost:8443. Objects
 * are kept in memory, by bucket; a bucket it was not started with answers 404.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.NavigableMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

public class StorageStandIn {

    private static final Pattern OBJECTS = Pattern.compile("(?:https://[^/]+)?(/upload|/download)?/storage/v1/b/([^/]+)/o(?:/([^?]+))?(\\?.*)?");

    /** Bucket name to object name to content. */
    public final Map<String, NavigableMap<String, byte[]>> buckets = new ConcurrentHashMap<>();
    private final StandIns standIns;

    private record Response(int status, String type, byte[] body) {
        static Response json(int status, JsonObject json) {
            return new Response(status, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
        static Response error(int status, String message) {
            JsonObject error = new JsonObject();
            error.addProperty("code", status);
            error.addProperty("message", message);
            JsonObject json = new JsonObject();
            json.add("error", error);
            return json(status, json);
        }
    }

    StorageStandIn(StandIns standIns, SSLContext ssl, String... bucketNames) throws IOException {
        this.standIns = standIns;
        for (String bucket : bucketNames) buckets.put(bucket, new ConcurrentSkipListMap<>());
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("storage.localhost"), 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding")))
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            String uri = ex.getRequestURI().toString();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Response r = uri.equals("/token") ? token(body)
                    : uri.startsWith("/batch/") ? batch(type, body)
                    : call(ex.getRequestMethod(), uri, ex.getRequestHeaders().getFirst("Authorization"), type, body);
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
            ex.getResponseBody().write(r.body());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Issues an access token for an assertion signed with the service-account key. */
    private Response token(byte[] body) throws Exception {
        Matcher m = Pattern.compile("assertion=([^&]+)").matcher(new String(body, StandardCharsets.US_ASCII));
        String[] jwt = m.find() ? m.group(1).split("\\.") : new String[0];
        Signature rs256 = Signature.getInstance("SHA256withRSA");
        rs256.initVerify(standIns.serviceAccountKey);
        if (jwt.length == 3) rs256.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
        if (jwt.length != 3 || !rs256.verify(Base64.getUrlDecoder().decode(jwt[2]))) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "invalid_grant");
            error.addProperty("error_description", "Invalid JWT Signature.");
            return Response.json(400, error);
        }
        String token = UUID.randomUUID().toString();
        standIns.tokens.add(token);
        JsonObject json = new JsonObject();
        json.addProperty("access_token", token);
        json.addProperty("token_type", "Bearer");
        json.addProperty("expires_in", 3600);
        return Response.json(200, json);
    }

    private Response call(String method, String uri, String authorization, String type, byte[] body) {
        if (!standIns.authorized(authorization))
            return Response.error(401, "Invalid Credentials");
        Matcher m = OBJECTS.matcher(uri);
        if (!m.matches()) return Response.error(404, "Not Found");
        String bucketName = m.group(2);
        NavigableMap<String, byte[]> bucket = buckets.get(bucketName);
        if (bucket == null) return Response.error(404, "The specified bucket does not exist.");
        String name = m.group(3) == null ? null : URLDecoder.decode(m.group(3), StandardCharsets.UTF_8);
        String query = m.group(4) == null ? "" : m.group(4);
        if (method.equals("POST") && "/upload".equals(m.group(1))) {
            String[] parts = multipart(type, body);
            name = JsonParser.parseString(parts[0]).getAsJsonObject().get("name").getAsString();
            byte[] content = parts[1].getBytes(StandardCharsets.ISO_8859_1);
            bucket.put(name, content);
            return Response.json(200, object(bucketName, name, content));
        }
        if (method.equals("GET") && name == null) {
            Matcher prefix = Pattern.compile("[?&]prefix=([^&]*)").matcher(query);
            String p = prefix.find() ? URLDecoder.decode(prefix.group(1), StandardCharsets.UTF_8) : "";
            JsonArray items = new JsonArray();
            bucket.tailMap(p).forEach((n, content) -> { if (n.startsWith(p)) items.add(object(bucketName, n, content)); });
            JsonObject list = new JsonObject();
            list.addProperty("kind", "storage#objects");
            list.add("items", items);
            return Response.json(200, list);
        }
        byte[] content = name == null ? null : method.equals("DELETE") ? bucket.remove(name) : bucket.get(name);
        if (content == null) return Response.error(404, "No such object: " + bucketName + "/" + name);
        if (method.equals("DELETE")) return new Response(204, "application/json", new byte[0]);
        return query.contains("alt=media") ? new Response(200, "application/octet-stream", content)
                : Response.json(200, object(bucketName, name, content));
    }

    private static JsonObject object(String bucket, String name, byte[] content) {
        JsonObject json = new JsonObject();
        json.addProperty("kind", "storage#object");
        json.addProperty("id", bucket + "/" + name + "/1");
        json.addProperty("bucket", bucket);
        json.addProperty("name", name);
        json.addProperty("generation", "1");
        json.addProperty("size", String.valueOf(content.length));
        return json;
    }

    /** The bodies of a multipart message, as ISO-8859-1 text so that binary bodies stay intact. */
    private static String[] multipart(String type, byte[] body) {
        String boundary = type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String[] parts = new String(body, StandardCharsets.ISO_8859_1).split("(\r\n)?--" + Pattern.quote(boundary) + "(--)?\r\n?");
        return Arrays.stream(parts).filter(p -> p.contains("\r\n\r\n"))
                .map(p -> p.substring(p.indexOf("\r\n\r\n") + 4)).toArray(String[]::new);
    }

    /** Each part is an HTTP request; the answer holds the responses in the same order. */
    private Response batch(String type, byte[] body) {
        StringBuilder out = new StringBuilder();
        for (String request : multipart(type, body)) {
            String[] lines = request.split("\r\n");
            String[] requestLine = lines[0].split(" ");
            String authorization = null;
            for (String line : lines)
                if (line.regionMatches(true, 0, "Authorization:", 0, 14)) authorization = line.substring(14).trim();
            Response r = call(requestLine[0], requestLine[1], authorization, null, new byte[0]);
            out.append("--batch_standin\r\nContent-Type: application/http\r\n\r\nHTTP/1.1 ").append(r.status())
                    .append(r.status() == 204 ? " No Content" : " Error").append("\r\nContent-Type: ").append(r.type())
                    .append("\r\n\r\n").append(new String(r.body(), StandardCharsets.ISO_8859_1)).append("\r\n");
        }
        out.append("--batch_standin--\r\n");
        return new Response(200, "multipart/mixed; boundary=batch_standin", out.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    byte[] read(String gcsUri) {
        byte[] content = bucket(gcsUri).get(gcsUri.replaceFirst("gs://[^/]+/", ""));
        if (content == null) throw new IllegalArgumentException("No such object: " + gcsUri);
        return content;
    }

    void write(String gcsUri, byte[] content) {
        bucket(gcsUri).put(gcsUri.replaceFirst("gs://[^/]+/", ""), content);
    }

    private NavigableMap<String, byte[]> bucket(String gcsUri) {
        NavigableMap<String, byte[]> bucket = buckets.get(gcsUri.replaceFirst("gs://([^/]+)/.*", "$1"));
        if (bucket == null) throw new IllegalArgumentException("No such bucket: " + gcsUri);
        return bucket;
    }
}
