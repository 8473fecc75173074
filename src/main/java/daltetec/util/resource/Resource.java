package daltetec.util.resource;

import java.io.File;

/**
 * A piece of data held in a file.
 */
public class Resource {

    private final File file;

    public Resource(File file) {
        this.file = file;
    }

    public File getAsFile() {
        return file;
    }
}
