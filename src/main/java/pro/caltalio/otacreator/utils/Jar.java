package pro.caltalio.otacreator.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

/**
 * Access to the resources packed in the program's jar.
 */
public class Jar {
    /**
     * Copies the classpath resource at path to a temporary file, removed on exit.
     */
    public static File getResourceAsFile(final String path) throws Exception {
        // A missing resource gives null rather than an exception, hence the explicit check.
        final InputStream in = Jar.class.getResourceAsStream(path);
        if (in == null) {
            throw new FileNotFoundException("No resource " + path);
        }
        // The temporary name ends with the resource's own file name, so its extension is kept.
        final File file = File.createTempFile("otacreator", "_" + new File(path).getName());
        file.deleteOnExit();
        FileUtils.copyInputStreamToFile(in, file);
        return file;
    }
}
