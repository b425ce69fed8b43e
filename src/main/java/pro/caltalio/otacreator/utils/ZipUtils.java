/*
 * Moves whole folder trees into and out of zip archives with java.util.zip and Commons IO. unzip
 * writes each entry under a target folder, and zip walks a folder back into an archive.
 */
package pro.caltalio.otacreator.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

public class ZipUtils {
    /**
     * Extracts every entry of zip into folder and returns the folder's absolute path.
     */
    public static String unzip(final File zip, final File folder) throws IOException {
        final ZipFile zipFile = new ZipFile(zip);
        try {
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                final File target = new File(folder, entry.getName());
                // Directory entries only create folders. copyInputStreamToFile makes the parent
                // folders of file entries itself, so archives with no directory entries still
                // extract.
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    FileUtils.copyInputStreamToFile(zipFile.getInputStream(entry), target);
                }
            }
        } finally {
            zipFile.close();
        }
        return folder.getAbsolutePath();
    }

    /**
     * Stores every file under folder by its path relative to folder, with "/" separators.
     */
    public static void zip(final File folder, final File zipFile) throws IOException {
        final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            // Only files are listed, recursively, so empty folders are not stored in the archive.
            for (final File f : FileUtils.listFiles(folder, null, true)) {
                // Relativizing URIs gives "/"-separated names on any host. For example, folder
                // /w/rom and file /w/rom/system/a.apk give system/a.apk.
                out.putNextEntry(new ZipEntry(folder.toURI().relativize(f.toURI()).getPath()));
                FileUtils.copyFile(f, out);
                out.closeEntry();
            }
        } finally {
            out.close();
        }
    }
}
