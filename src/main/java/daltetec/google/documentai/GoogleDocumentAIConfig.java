/*
 * Copies a profile's Google settings into a config through getConfigFromProfile, the only way to
 * create one since the constructor is private. The credentials stay null until initCreds loads
 * them from the service-account key file. canBatchProcess reports whether a bucket name is set.
 */
package daltetec.google.documentai;

import com.google.auth.oauth2.GoogleCredentials;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import scanclient.model.index.OCRProfile;
import scanclient.util.StringUtils;

/**
 * The Google settings of a profile; the credentials are read from the service-account key only
 * when initCreds is called.
 */
public class GoogleDocumentAIConfig {

    private String projectId;
    private String location;
    private String processor;
    private String processorType;
    private String bucketName;
    private String urlOverride;
    private String credentialsFile;
    private GoogleCredentials creds;

    private GoogleDocumentAIConfig() {}

    public static GoogleDocumentAIConfig getConfigFromProfile(OCRProfile profile) {
        GoogleDocumentAIConfig config = new GoogleDocumentAIConfig();
        config.projectId = profile.getGoogleProjectId();
        config.location = profile.getGoogleLocation();
        config.processor = profile.getGoogleProcessor();
        config.processorType = profile.getGoogleProcessorType();
        config.bucketName = profile.getGoogleBucketName();
        config.urlOverride = profile.getGoogleUrlOverride();
        config.credentialsFile = profile.getGoogleCredentialsFile();
        return config;
    }

    /**
     * Throws IOException both for an unset path and for an unreadable file or key, so callers
     * handle a single type. A later call replaces the credentials read before.
     */
    public void initCreds() throws IOException {
        if (StringUtils.nullOrEmpty(credentialsFile)) throw new IOException("No service account key set in the profile");
        try (InputStream is = new FileInputStream(credentialsFile)) {
            creds = GoogleCredentials.fromStream(is);
        }
    }

    /**
     * Stays null until initCreds succeeds.
     */
    public GoogleCredentials getCreds() { return creds; }
    public String getProjectId() { return projectId; }
    public String getLocation() { return location; }
    public String getProcessor() { return processor; }
    /** The name of a GoogleDocumentAIProcessorType constant. */
    public String getProcessorType() { return processorType; }
    public String getBucketName() { return bucketName; }
    public String getUrlOverride() { return urlOverride; }

    /** Long documents go through a bucket, so batch processing needs one. */
    public boolean canBatchProcess() {
        // Null and empty both count as unset, so a profile whose bucket is "" cannot batch.
        return !StringUtils.nullOrEmpty(bucketName);
    }
}
