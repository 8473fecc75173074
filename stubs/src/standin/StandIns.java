/*
 * STAND-IN, not Google's code: plays the Google services the engine calls (Document AI, Cloud
 * Storage and the OAuth token endpoint) on this machine's loopback, for the tests and for trying
 * the example. At start it writes a fresh service-account key and a ready profile that points the
 * engine at the stand-ins (URL override ".localhost:8443"). Run it with the JVM settings of the
 * README: the host names come from stubs/hosts, the TLS key from the trust store stubs/standin.p12.
 */
package standin;

import com.google.gson.JsonObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {

    public static final String BUCKET = "standin-bucket";

    /** Access tokens handed out by the token endpoint; both servers accept only these. */
    final Set<String> tokens = ConcurrentHashMap.newKeySet();

    /** Whether an Authorization header carries one of those tokens. */
    boolean authorized(String authorization) {
        return authorization != null && tokens.contains(authorization.replaceFirst("^Bearer ", ""));
    }

    /** Verifies the signed assertions of the token endpoint. */
    final PublicKey serviceAccountKey;
    public final StorageStandIn storage;
    public final Path keyFile;
    public final Path profileFile;

    /**
     * processors: "id" or "id:quota", the quota in requests a second (none without one); the
     * profile names the first.
     */
    private StandIns(Path dir, String... processors) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream is = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(is, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        serviceAccountKey = pair.getPublic();
        Files.createDirectories(dir);
        keyFile = dir.resolve("service-account.json").toAbsolutePath();
        Files.writeString(keyFile, serviceAccountJson(pair));

        Map<String, Integer> quotas = new LinkedHashMap<>();
        for (String p : processors) {
            String[] idAndQuota = p.split(":");
            quotas.put(idAndQuota[0], idAndQuota.length > 1 ? Integer.parseInt(idAndQuota[1]) : 0);
        }
        profileFile = dir.resolve("profile.properties").toAbsolutePath();
        Files.writeString(profileFile, String.join("\n",
                "intelligent=true", "includesEntities=true", "includesOcr=true", "includesResponse=true",
                "googleProjectId=standin-project", "googleLocation=us",
                "googleProcessor=" + quotas.keySet().iterator().next(), "googleProcessorType=OCR",
                "googleBucketName=" + BUCKET, "googleUrlOverride=.localhost\\:8443",
                "googleCredentialsFile=" + keyFile.toString().replace("\\", "\\\\"), ""));

        storage = new StorageStandIn(this, ssl, BUCKET);
        new DocumentAIStandIn(this, storage, quotas, kmf);
    }

    /** A key of the form the Google auth library reads, whose token endpoint is the stand-in. */
    public static String serviceAccountJson(KeyPair pair) {
        JsonObject key = new JsonObject();
        key.addProperty("type", "service_account");
        key.addProperty("project_id", "standin-project");
        key.addProperty("private_key_id", "standin");
        key.addProperty("private_key", "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(pair.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n");
        key.addProperty("client_email", "engine@standin-project.iam.gserviceaccount.com");
        key.addProperty("client_id", "1");
        key.addProperty("token_uri", "https://storage.localhost:8443/token");
        return key.toString();
    }

    public static StandIns start(Path dir, String... processors) throws Exception {
        return new StandIns(dir, processors);
    }

    /** Arguments: [DIR [PROCESSOR[:QUOTA]...]], by default target/standin and standin-processor. */
    public static void main(String[] args) throws Exception {
        StandIns standIns = start(Path.of(args.length > 0 ? args[0] : "target/standin"),
                args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[]{"standin-processor"});
        System.out.println("Stand-ins for Document AI (documentai.localhost:8443) and Cloud Storage (storage.localhost:8443) are running.");
        System.out.println("Service-account key: " + standIns.keyFile);
        System.out.println("Profile: " + standIns.profileFile);
        Thread.currentThread().join();
    }
}
