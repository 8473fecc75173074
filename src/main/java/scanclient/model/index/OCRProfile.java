package scanclient.model.index;

import java.util.Properties;

/**
 * An OCR profile of the capture program: which results it wants and the Google settings, read
 * from properties (e.g. a profile file).
 */
public class OCRProfile {

    private final Properties props;

    public OCRProfile(Properties props) {
        this.props = props;
    }

    private boolean flag(String name) {
        return Boolean.parseBoolean(props.getProperty(name, "false"));
    }

    public boolean isIntelligent() { return flag("intelligent"); }
    public boolean isIncludesEntities() { return flag("includesEntities"); }
    public boolean isIncludesOcr() { return flag("includesOcr"); }
    public boolean isIncludesResponse() { return flag("includesResponse"); }

    public String getGoogleProjectId() { return props.getProperty("googleProjectId"); }
    public String getGoogleLocation() { return props.getProperty("googleLocation", "us"); }
    public String getGoogleProcessor() { return props.getProperty("googleProcessor"); }
    public String getGoogleProcessorType() { return props.getProperty("googleProcessorType", "OCR"); }
    public String getGoogleBucketName() { return props.getProperty("googleBucketName"); }
    public String getGoogleUrlOverride() { return props.getProperty("googleUrlOverride"); }
    /** Path of the service-account key file (JSON). */
    public String getGoogleCredentialsFile() { return props.getProperty("googleCredentialsFile"); }
}
