package pro.caltalio.otacreator.utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import pro.caltalio.otacreator.ota.OTAException;

/**
 * File operations and external commands.
 */
public class OS {
    /**
     * Deletes a folder and all it holds; a folder that is not there is no error.
     */
    public static void rmdir(final String dir) throws OTAException {
        rmdir(new File(dir));
    }

    /**
     * A failure to delete anything under dir becomes an OTAException that names dir and keeps the
     * cause.
     */
    public static void rmdir(final File dir) throws OTAException {
        try {
            FileUtils.deleteDirectory(dir);
        } catch (final IOException e) {
            throw new OTAException("Can't delete " + dir + ": " + e.getMessage(), e);
        }
    }

    /**
     * Copies the contents of from into to, making to if needed; any I/O failure becomes an
     * OTAException that names the source.
     */
    public static void cpdir(final String from, final String to) throws OTAException {
        try {
            FileUtils.copyDirectory(new File(from), new File(to));
        } catch (final IOException e) {
            throw new OTAException("Can't copy " + from + ": " + e.getMessage(), e);
        }
    }

    /**
     * Copies one file, making the parent folders of the target.
     */
    public static void cp(final String from, final String to) throws IOException {
        FileUtils.copyFile(new File(from), new File(to));
    }

    /**
     * Runs the command and waits for it; one that can't start or exits non-zero is an error.
     */
    public static void exec(final String... cmd) throws OTAException {
        // Assigned only inside the try, so the exit check below runs only after the command has
        // started and finished.
        final int code;
        try {
            // inheritIO sends the child's output to this console, so nothing here reads its pipes
            // and they can't fill up and stall waitFor.
            code = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        } catch (final IOException | InterruptedException e) {
            throw new OTAException("Can't run " + String.join(" ", cmd) + ": " + e.getMessage(), e);
        }
        if (code != 0) {
            // The arguments are joined with spaces only for the message; they were passed to the
            // process separately and unquoted.
            throw new OTAException(String.join(" ", cmd) + " exited with code " + code);
        }
    }
}
