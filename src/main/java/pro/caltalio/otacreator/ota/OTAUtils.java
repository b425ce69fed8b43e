/*
 * Builds an incremental update zip from two full ROM zips. make unpacks both, reads each
 * build.prop, and scans the new ROM's updater-script to collect its mount, unmount, boot,
 * permission, relink and preinstall-delete lines. It then writes a new edify script that checks
 * the device and each changed file's SHA-1, patches those files with bsdiff output, and extracts
 * files that exist only in the new ROM. Finally it zips the package, signs it with the bundled
 * test key and deletes the work folders. makeOTA must set the static working and output folders
 * before make reads them, and each call uses a fresh instance so the command lists start empty.
 */
package pro.caltalio.otacreator.ota;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;

import pro.caltalio.otacreator.utils.BuildPropUtils;
import pro.caltalio.otacreator.utils.Duo;
import pro.caltalio.otacreator.utils.Jar;
import pro.caltalio.otacreator.utils.OS;
import pro.caltalio.otacreator.utils.OSDetection;
import pro.caltalio.otacreator.utils.Sign;
import pro.caltalio.otacreator.utils.ZipUtils;

public class OTAUtils {
    /**
     * Set only by makeOTA; make derives the oldROM and newROM unpack folders from it.
     */
    private static String workingFolder = null;
    private static String OUT_DIR = null;
    /**
     * Each list is written to the script in insertion order. Every list except codeCmds skips
     * duplicate lines when they are added.
     */
    private final List<String> mountCmds = new ArrayList<String>();
    private final List<String> unMountCmds = new ArrayList<String>();
    private final List<String> codeCmds = new ArrayList<String>();
    private final List<String> bootCmds = new ArrayList<String>();
    private final List<String> permCmds = new ArrayList<String>();
    private final List<String> relinkCmds = new ArrayList<String>();
    private final List<String> deletePreinstallCmds = new ArrayList<String>();

    /**
     * Keyed by a file's path relative to the new ROM root, for example "/system/bin/sh". left is
     * the SHA-1 of the new file. right is the SHA-1 of the same path in the old ROM, or null when
     * that file cannot be read there, which is how files new in this ROM are recognised.
     */
    private final HashMap<String, Duo<String, String>> filemap = new HashMap<String, Duo<String, String>>();
    /**
     * Byte size of each new-ROM file, emitted as the target size argument of apply_patch.
     */
    private final HashMap<String, Long> sizemap = new HashMap<String, Long>();

    /**
     * contains() does a linear scan, so a line repeated in the source script is written once.
     */
    private void addMountCommand(final String cmd) {
        if (!mountCmds.contains(cmd)) {
            mountCmds.add(cmd);
        }
    }

    private void addBootCommand(final String cmd) {
        if (!bootCmds.contains(cmd)) {
            bootCmds.add(cmd);
        }
    }

    private void addPermCommand(final String cmd) {
        if (!permCmds.contains(cmd)) {
            permCmds.add(cmd);
        }
    }

    private void addUnmountCommand(final String cmd) {
        if (!unMountCmds.contains(cmd)) {
            unMountCmds.add(cmd);
        }
    }

    private void addRelinkCommand(final String cmd) {
        if (!relinkCmds.contains(cmd)) {
            relinkCmds.add(cmd);
        }
    }

    private void addDeletePreinstallCommand(final String cmd) {
        if (!deletePreinstallCmds.contains(cmd)) {
            deletePreinstallCmds.add(cmd);
        }
    }

    /**
     * Generated statements are built without a terminator, so one is added here. Lines copied from
     * the source script go through the other lists unchanged.
     */
    private void addCodeCommand(final String cmd) {
        codeCmds.add(cmd + ";");
    }

    /**
     * Streams the file in 1024-byte chunks and returns the digest as 40 lowercase hex characters.
     * Returns null on any read or open failure, such as a path missing from the old ROM.
     */
    private String getSHA1(final String datafile) {
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA1");
            final FileInputStream fis = new FileInputStream(datafile);
            final byte[] dataBytes = new byte[1024];
            int nread = 0;
            try {
                while ((nread = fis.read(dataBytes)) != -1) {
                    md.update(dataBytes, 0, nread);
                }
            } finally {
                fis.close();
            }
            final byte[] mdbytes = md.digest();
            final StringBuilder sb = new StringBuilder("");
            for (final byte mdbyte : mdbytes) {
                // Adding 0x100 forces three hex digits so the leading zero survives. Byte 0x0a
                // gives 10+256=266, which is "10a" and becomes "0a". Byte -1 gives 255+256=511,
                // which is "1ff" and becomes "ff".
                sb.append(Integer.toString((mdbyte & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        } catch (final IOException e) {
            return null;
        } catch (final NoSuchAlgorithmException e) {
            return null;
        }
    }

    private void make(final String file1, final String file2) throws IOException {
        final String oldROMDir = workingFolder + File.separatorChar + "oldROM";
        final String newROMDir = workingFolder + File.separatorChar + "newROM";
        boolean newScript = false;

        System.out.println("[I] Unpacking " + file1 + "...");
        // The returned path is used as the ROM root for every later lookup, so folder1 and folder2
        // must be real prefixes of the unpacked files' absolute paths.
        final String folder1 = ZipUtils.unzip(new File(file1), new File(oldROMDir));

        System.out.println("[I] Unpacking " + file2 + "...");
        final String folder2 = ZipUtils.unzip(new File(file2), new File(newROMDir));

        System.out.println("[I] Reading mount data...");
        // Both ROMs must contain system/build.prop; its properties feed the device checks and the
        // output file name.
        final BuildPropUtils bldPrp1 = new BuildPropUtils(fixSeparator(folder1 + File.separatorChar + "system/build.prop"));
        final BuildPropUtils bldPrp2 = new BuildPropUtils(fixSeparator(folder2 + File.separatorChar + "system/build.prop"));

        // Collect commands from the new ROM's updater script and detect its script style
        final FileReader fr = new FileReader(fixSeparator(folder2 + File.separatorChar + "META-INF/com/google/android/updater-script"));
        final BufferedReader br = new BufferedReader(fr);
        String s;
        // Each test is independent, so one line can land in several lists. A set_perm line naming
        // "/relink" goes into both permCmds and relinkCmds, which is why the permission loop later
        // skips such lines. A set_metadata line or a getprop/abort device check switches to the
        // newer script syntax.
        while ((s = br.readLine()) != null) {
            if (s.startsWith("mount")) {
                addMountCommand(s);
            }
            if (s.startsWith("unmount")) {
                addUnmountCommand(s);
            }
            if (s.contains("boot.img")) {
                addBootCommand(s);
            }
            if (s.startsWith("set_perm") || s.startsWith("set_metadata")) {
                addPermCommand(s);
                if (s.startsWith("set_metadata")) {
                    newScript = true;
                }
            }
            if (s.contains("/relink")) {
                addRelinkCommand(s);
            }
            if (s.contains("delete") && s.contains("preinstall_apps")) {
                addDeletePreinstallCommand(s);
            }
            if (s.startsWith("getprop(") && s.contains("abort(") && (s.contains("ro.product.device") || s.contains("ro.build.product"))) {
                newScript = true;
            }
        }
        fr.close();

        System.out.println("[I] Creating OTA folders...");
        // The package folder is named after the new ROM's device, so both ROMs must be for the
        // same device for the checks below to hold.
        final File otaFolder = new File(workingFolder + File.separatorChar + "ota_" + bldPrp2.readProp("ro.product.device"));
        final File metainfoFolder = new File(otaFolder, fixSeparator("META-INF/"));
        final File scriptFolder = new File(otaFolder, fixSeparator("META-INF/com/google/android/"));
        try {
            // The whole META-INF tree is copied, including the old updater-script, which the
            // PrintWriter below overwrites. A copy failure is only printed.
            OS.cpdir(fixSeparator(folder2 + File.separatorChar + "META-INF/"), metainfoFolder.getAbsolutePath());
        } catch (OTAException e) {
            System.err.println("[E] " + e.getMessage());
        }
        final File patchFolder = new File(otaFolder, "patch");
        scriptFolder.mkdirs();
        patchFolder.mkdirs();

        System.out.println("[I] Creating edify script...");
        // println is overridden to end lines with "\n" even on Windows, where the platform
        // separator would otherwise be "\r\n".
        final PrintWriter script = new PrintWriter(new File(scriptFolder, "updater-script")) {
            @Override
            public void println(final String x) {
                print(x + "\n");
            }
        };
        // Mount lines come first so the build.prop and file checks that follow can read /system.
        for (final String k : mountCmds) {
            script.println(k);
        }

        // The newer style accepts either the old or the new fingerprint, so a device that is
        // already partly updated still passes, and it aborts with a message on a device mismatch.
        // The older style only asserts the device or build product.
        if (newScript) {
            addCodeCommand("file_getprop(\"/system/build.prop\", \"ro.build.fingerprint\") == \"" + bldPrp1.readProp("ro.build.fingerprint") + "\" || file_getprop(\"/system/build.prop\", \"ro.build.fingerprint\") == \"" + bldPrp2.readProp("ro.build.fingerprint") + "\" || abort(\"Package expects build fingerprint of " + bldPrp1.readProp("ro.build.fingerprint") + " or " + bldPrp2.readProp("ro.build.fingerprint") + "; this device has \" + getprop(\"ro.build.fingerprint\") + \".\")");
            addCodeCommand("getprop(\"ro.product.device\") == \"" + bldPrp2.readProp("ro.product.device") + "\" || abort(\"This package is for \\\"" + bldPrp2.readProp("ro.product.device") + "\\\" devices; this is a \\\"\" + getprop(\"ro.product.device\") + \"\\\".\")");
        } else {
            addCodeCommand("assert(getprop(\"ro.product.device\") == \"" + bldPrp2.readProp("ro.product.device") + "\" || getprop(\"ro.build.product\") == \"" + bldPrp2.readProp("ro.build.product") + "\")");
        }
        addCodeCommand("ui_print(\"Verifying current system...\")");

        System.out.println("[I] Searching files...");
        // Only files under system are hashed and patched; the data folder is copied whole further
        // down. A null extension filter with recursion lists every file.
        final Collection<File> found = FileUtils.listFiles(new File(folder2 + File.separatorChar + "system"), null, true);

        System.out.println("[I] Adding files to update list...");
        for (final File f : found) {
            // The key strips folder2 from the absolute path. Replacing folder2 with folder1 gives
            // the old file's path, for example ".../newROM/x/system/bin/sh" becomes
            // ".../oldROM/x/system/bin/sh".
            sizemap.put(f.getAbsolutePath().replace(folder2, ""), f.length());
            filemap.put(f.getAbsolutePath().replace(folder2, ""), new Duo<String, String>(getSHA1(f.getAbsolutePath()), getSHA1(f.getAbsolutePath().replace(folder2, folder1))));
        }
        System.out.println("[I] Sorting list...");
        // HashMap order is unspecified, so the keys are sorted to give the script a stable
        // alphabetical order.
        final List<String> sortedKeys = new ArrayList<String>(filemap.keySet());
        Collections.sort(sortedKeys);

        System.out.println("[I] Adding file check commands to script...");
        for (final String file : sortedKeys) {
            // Files that are identical in both ROMs get no check. Files absent from the old ROM
            // are copied rather than patched, so they are not checked either.
            if (!filemap.get(file).left.equals(filemap.get(file).right) && filemap.get(file).right != null) {
                if (newScript) {
                    addCodeCommand("apply_patch_check(\"" + fixSep(file) + "\", \"" + filemap.get(file).left + "\", \"" + filemap.get(file).right + "\") || abort(\"\\\"" + fixSep(file) + "\\\" has unexpected contents.\")");
                } else {
                    addCodeCommand("assert(apply_patch_check(\"" + fixSep(file) + "\", \"" + filemap.get(file).left + "\", \"" + filemap.get(file).right + "\"))");
                }
            }
        }
        addCodeCommand("ui_print(\"Patching system files...\")");

        System.out.println("[I] Creating patches...");
        for (final String file : sortedKeys) {
            if (!filemap.get(file).left.equals(filemap.get(file).right) && filemap.get(file).right != null) {
                // Arguments are the path, "-", the new SHA-1, the new size, the old SHA-1, and the
                // patch blob stored at patch/<path>.p inside the package.
                addCodeCommand("apply_patch(\"" + fixSep(file) + "\", \"-\", " + filemap.get(file).left + ", " + sizemap.get(file) + ", " + filemap.get(file).right + ", package_extract_file(\"patch" + fixSep(file) + ".p\"))");
                new File(patchFolder, file).getParentFile().mkdirs();
                final List<String> cmd = new ArrayList<String>();
                try {
                    // A lookup failure, including the null returned for an unknown OS, makes
                    // getAbsolutePath throw. The catch then falls back to a bsdiff on the PATH.
                    cmd.add(getBinaryFile("bsdiff").getAbsolutePath());
                } catch (Exception e) {
                    cmd.add("bsdiff" );
                }
                // bsdiff takes the old file, the new file and the patch output path, in that
                // order.
                cmd.add(folder1 + file);
                cmd.add(folder2 + file);
                cmd.add(patchFolder + file + ".p");
                try {
                    OS.exec(cmd.toArray(new String[cmd.size()]));
                } catch (OTAException e) {
                    // A failed bsdiff for any single file aborts the whole build.
                    throw new IOException(e.getMessage(), e);
                }
            } else if (filemap.get(file).right == null) {
                new File(otaFolder, file).getParentFile().mkdirs();
                OS.cp(folder2 + file, otaFolder + file);
            }
        }
        System.out.println("[I] Copy boot.img...");
        try {
            // A missing boot.img is ignored so ROMs without one still build.
            OS.cp(folder2 + File.separatorChar + "boot.img", otaFolder.getAbsolutePath() + File.separatorChar + "boot.img");
        } catch (IOException ignored) {
        }
        try {
            OS.cpdir(folder2 + File.separatorChar + "data", otaFolder.getAbsolutePath() + File.separatorChar + "data");
        } catch (OTAException e) {
            System.err.println("[E] " + e.getMessage());
        }

        addCodeCommand("ui_print(\"Unpacking new files...\")");
        addCodeCommand("package_extract_dir(\"system\", \"/system\")");
        addCodeCommand("package_extract_dir(\"data\", \"/data\")");
        addCodeCommand("ui_print(\"Symlinks and permissions...\")");

        System.out.println("[I] Adding code to script...");
        // Generated lines are written after the mounts and before the copied permission, boot,
        // relink, preinstall-delete and unmount lines, so the unmounts end the script.
        for (final String k : codeCmds) {
            script.println(fixSep(k));
        }

        System.out.println("[I] Adding permissions to script...");
        // Lines containing "/relink" are skipped here because the relink loop below writes them.
        for (final String k : permCmds) {
            if (!k.contains("/relink")) {
                script.println(k);
            }
        }

        System.out.println("[I] Adding boot.img to script...");
        for (final String k : bootCmds) {
            script.println(k);
        }

        if (!relinkCmds.isEmpty()) {
            System.out.println("[I] Adding miui relink to script...");
        }
        for (final String k : relinkCmds) {
            script.println(k);
        }

        for (final String k : deletePreinstallCmds) {
            script.println(k);
        }

        System.out.println("[I] Adding unmount commands to script...");
        for (final String k : unMountCmds) {
            script.println(k);
        }
        script.flush();
        script.close();

        System.out.println("[I] Making ZIP file...");

        final File buildFolder = new File(OUT_DIR);
        buildFolder.mkdirs();
        // The final name is ota_v<new release>_<device>_<old incremental>_<new incremental>.zip.
        final File zipFile = new File(buildFolder, "ota_v" + bldPrp2.readProp("ro.build.version.release") + "_" + bldPrp2.readProp("ro.product.device") + "_" + bldPrp1.readProp("ro.build.version.incremental") + "_" + bldPrp2.readProp("ro.build.version.incremental") + ".zip");
        // The package is first zipped to an intermediate rom.zip in the output folder, and signing
        // then writes the named zip from it.
        ZipUtils.zip(otaFolder, new File(buildFolder, "rom.zip"));

        System.out.println("[I] Signing ZIP file...");
        try {
            Sign.signFile(true, getSignFile("testkey.x509.pem").getAbsolutePath(), getSignFile("testkey.pk8").getAbsolutePath(), fixSeparator(OUT_DIR + File.separatorChar + "rom.zip"), zipFile.getAbsolutePath());
            // rom.zip is deleted only when signing succeeds, so the unsigned zip is left behind
            // after a signing error.
            new File(buildFolder, "rom.zip").delete();
        } catch (final Exception e) {
            System.err.println("[E] " + e.getMessage());
        }

        try {
            System.out.println("[I] Deleting directories...");
            // Removes both unpacked ROMs, the package folder and the work folder. An error is
            // printed but still ends in "Done!".
            OS.rmdir(folder1);
            OS.rmdir(folder2);
            OS.rmdir(otaFolder);
            OS.rmdir(workingFolder);
        } catch (OTAException e) {
            System.err.println("[E] " + e.getMessage());
        }
        System.out.println("[I] Done!");
    }

    /**
     * The static fields must be set before make runs because make reads them rather than taking
     * them as parameters.
     */
    public static void makeOTA(final String before, final String after, final String workFolder, final String outdir) throws IOException {
        workingFolder = workFolder;
        OUT_DIR = outdir;
        new OTAUtils().make(before, after);
    }

    private File getSignFile(final String file) throws Exception {
        return Jar.getResourceAsFile("/prebuilt/sign/" + file);
    }

    /**
     * Turns Windows backslashes into the forward slashes edify paths need, for example
     * "\system\app\A.apk" becomes "/system/app/A.apk". A line holding an escaped quote is returned
     * unchanged, since replacing its backslash would break the escape.
     */
    private String fixSep(final String path) {
        if (path.contains("\\\"")) {
            return path;
        } else {
            return path.replace("\\", "/");
        }
    }

    /**
     * Rewrites both separator styles to the platform one; null passes through. On Windows
     * "META-INF/com" becomes "META-INF\com".
     */
    private String fixSeparator(String filename) {
        if (filename == null) {
            return null;
        }
        final char sep = File.separatorChar;
        switch (sep) {
            case '/':
                filename = filename.replace('\\', sep);
                break;
            case '\\':
                filename = filename.replace('/', sep);
                break;
            default:
                filename = filename.replace('/', sep);
                filename = filename.replace('\\', sep);
                break;
        }
        return filename;
    }

    /**
     * Picks the prebuilt binary for the detected OS from the jar's resources, adding ".exe" on
     * Windows. It returns null for an unknown OS, which the bsdiff caller turns into the PATH
     * fallback.
     */
    private File getBinaryFile(final String file) throws Exception {
        File mBinary;
        if (OSDetection.isMacOSX()) {
            mBinary = Jar.getResourceAsFile("/prebuilt/osx/" + file);
        } else if (OSDetection.isUnix()) {
            mBinary = Jar.getResourceAsFile("/prebuilt/nix/" + file);
        } else if (OSDetection.isWindows()) {
            mBinary = Jar.getResourceAsFile("/prebuilt/win/" + file + ".exe");
        } else {
            System.out.println("[I] Unknown Operating System: " + OSDetection.returnOS());
            return null;
        }
        // Marked executable because the extracted resource may lack the permission needed to run
        // it; the boolean result is not checked.
        mBinary.setExecutable(true);
        return mBinary;
    }
}
