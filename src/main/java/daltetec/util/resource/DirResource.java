package daltetec.util.resource;

import java.io.File;

/**
 * A directory that resources are saved into.
 */
public class DirResource extends Resource {

    public DirResource(File dir) {
        super(dir);
    }
}
