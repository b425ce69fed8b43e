/*
 * Drives Main end to end on small ROM zips built in a JUnit temporary folder. rom writes each zip
 * with a build.prop and an updater-script, and run captures what Main prints to System.out. runOTA
 * checks that exactly one package was made and opens it. The assertions cover the updater-script
 * text, the copied and patched files, both signatures, and the removal of Main's working
 * .otaproject folder next to the code location. One test starts a separate JVM whose PATH holds
 * only the temporary folder, to exercise the error path when bsdiff is missing.
 */
package pro.caltalio.otacreator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program on two tiny ROM zips made here, as a user would through Main.
 */
public class MainTest {
    /**
     * MOUNT and UNMOUNT bracket every test script, so the checks can tell whether the generated
     * script starts and ends with them.
     */
    private static final String MOUNT = "mount(\"ext4\", \"EMMC\", \"/dev/block/system\", \"/system\");";
    private static final String UNMOUNT = "unmount(\"/system\");";

    @TempDir
    File tmp;

    /**
     * The folder holding Main's classes or jar; the .otaproject working folders are looked for and
     * cleaned up here.
     */
    private final File home = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getParentFile();

    @Test
    public void helpCreatesNothing() {
        final String[] before = home.list();
        final String out = run("-h") + run();
        // Splitting with limit -1 keeps trailing empty pieces, so two occurrences of "Usage:"
        // always give three pieces, even when the text ends with it.
        assertEquals(2, out.split("Usage:", -1).length - 1);
        // Both the -h run and the run with no arguments must leave home's listing exactly as it
        // was.
        assertArrayEquals(before, home.list());
    }

    @Test
    public void makesSignedPackageInNewStyleAfterClearingLeftovers() throws Exception {
        final String script = MOUNT + "\nset_metadata(\"/system/bin/x\", \"mode\", 0755);\n" + UNMOUNT + "\n";
        // The pairs after the script are name and content: Changed.apk and boot.img differ between
        // the two ROMs, and same.so is identical.
        rom("old.zip", "100", script, "system/app/Changed.apk", "old contents", "system/lib/same.so", "same", "boot.img", "old boot");
        // The new ROM also adds a font, a file under data and its own META-INF/CERT.SF entry.
        rom("new.zip", "101", script, "system/app/Changed.apk", "new contents", "system/lib/same.so", "same", "boot.img", "new boot",
                "system/fonts/New.ttf", "new file", "data/app/X.apk", "data", "META-INF/CERT.SF", "the ROM's own signature");
        // The leftover sits inside the project folder Main uses for this pair of ROMs. The package
        // must not contain it, and its newROM folder must be gone afterwards.
        final File leftover = new File(home, "old.zip_new.zip.otaproject/newROM/system/stale.txt");
        FileUtils.writeStringToFile(leftover, "from an earlier run", StandardCharsets.UTF_8);

        // The expected name uses the build.prop values rom writes: release 4.4, device dev, and
        // incrementals 100 and 101.
        final ZipFile ota = runOTA("old.zip", "new.zip", "ota_v4.4_dev_100_101.zip");
        final String updater = entry(ota, "META-INF/com/google/android/updater-script");
        assertTrue(updater.startsWith(MOUNT) && updater.endsWith(UNMOUNT + "\n"), updater);
        // With a set_metadata script, the package checks the changed file without assert(
        // wrappers, unlike the set_perm test below.
        assertTrue(updater.contains("apply_patch_check(\"/system/app/Changed.apk\", \"") && !updater.contains("assert("), updater);
        // The changed file is shipped as a .p patch, and the unchanged same.so must not appear in
        // the script at all.
        assertTrue(updater.contains("package_extract_file(\"patch/system/app/Changed.apk.p\")") && !updater.contains("same.so"), updater);
        assertTrue(updater.contains("package_extract_dir(\"system\", \"/system\");\n") && updater.contains("set_metadata"), updater);
        assertEquals("new file", entry(ota, "system/fonts/New.ttf"));
        assertEquals("new boot", entry(ota, "boot.img"));
        assertEquals("data", entry(ota, "data/app/X.apk"));
        assertEquals(null, ota.getEntry("system/stale.txt"));
        // leftover's grandparent is the newROM folder inside the project folder.
        assertFalse(leftover.getParentFile().getParentFile().exists());

        final File patch = new File(tmp, "Changed.apk.p");
        FileUtils.writeByteArrayToFile(patch, IOUtils.toByteArray(ota.getInputStream(ota.getEntry("patch/system/app/Changed.apk.p"))));
        FileUtils.writeStringToFile(new File(tmp, "Changed.apk"), "old contents", StandardCharsets.UTF_8);
        // Applies the shipped patch to the old contents with the bspatch found on PATH; it must
        // exit with 0 and produce the new contents.
        assertEquals(0, new ProcessBuilder("bspatch", "Changed.apk", "patched.apk", "Changed.apk.p").directory(tmp).inheritIO().start().waitFor());
        assertEquals("new contents", FileUtils.readFileToString(new File(tmp, "patched.apk"), StandardCharsets.UTF_8));

        // The signature file is signed by CERT.RSA, and the whole file by the comment.
        final byte[] sf = IOUtils.toByteArray(ota.getInputStream(ota.getEntry("META-INF/CERT.SF")));
        assertTrue(verifies(IOUtils.toByteArray(ota.getInputStream(ota.getEntry("META-INF/CERT.RSA"))), sf));
        final byte[] file = FileUtils.readFileToByteArray(new File(ota.getName()));
        // Reads the footer the signer writes, little-endian: start is how far back from the end
        // the signature begins, and commentLength comes from the last two bytes.
        final int start = (file[file.length - 6] & 0xff) | (file[file.length - 5] & 0xff) << 8;
        final int commentLength = (file[file.length - 2] & 0xff) | (file[file.length - 1] & 0xff) << 8;
        // The signed part is everything before the two comment-length bytes. For example, a
        // 2000-byte file with a 1206-byte comment gives 2000 - 1206 - 2 = 792 bytes.
        final byte[] signed = Arrays.copyOf(file, file.length - commentLength - 2);
        // The signature runs from start bytes before the end up to the six-byte footer.
        final byte[] signature = Arrays.copyOfRange(file, file.length - start, file.length - 6);
        assertTrue(verifies(signature, signed));
        // Flipping one bit of the signed bytes must make verification fail, which shows the check
        // really depends on the content.
        signed[10] ^= 1;
        assertFalse(verifies(signature, signed));
    }

    @Test
    public void oldStyleScriptKeepsRelinkAndDeleteLines() throws Exception {
        final String relink = "run_program(\"/system/bin/relink\");";
        final String delete = "delete_recursive(\"/data/preinstall_apps\");";
        // An old-style script: set_perm instead of set_metadata, with run_program and
        // delete_recursive lines placed before the unmount.
        final String script = MOUNT + "\nset_perm(0, 0, 0755, \"/system/bin/x\");\n" + relink + "\n" + delete + "\n" + UNMOUNT + "\n";
        rom("a.zip", "1", script, "system/app/Changed.apk", "old contents", "boot.img", "boot");
        rom("b.zip", "2", script, "system/app/Changed.apk", "new contents", "boot.img", "boot");

        final String updater = entry(runOTA("a.zip", "b.zip", "ota_v4.4_dev_1_2.zip"), "META-INF/com/google/android/updater-script");
        // The old style adds a device assert built from the ro.product.device and ro.build.product
        // values in build.prop.
        assertTrue(updater.contains("assert(getprop(\"ro.product.device\") == \"dev\" || getprop(\"ro.build.product\") == \"dev\");"), updater);
        assertTrue(updater.contains("assert(apply_patch_check(\"/system/app/Changed.apk\""), updater);
        // The relink and delete lines must survive in their order, straight after set_perm and
        // right before the unmount.
        assertTrue(updater.contains("set_perm(0, 0, 0755, \"/system/bin/x\");\n" + relink + "\n" + delete + "\n" + UNMOUNT), updater);
    }

    @Test
    public void missingDiffToolStopsWithoutPackage() throws Exception {
        rom("c.zip", "1", MOUNT + "\n" + UNMOUNT + "\n", "system/app/Changed.apk", "old contents");
        rom("d.zip", "2", MOUNT + "\n" + UNMOUNT + "\n", "system/app/Changed.apk", "new contents");
        final File outDir = new File(tmp, "out");
        // A child JVM is used because PATH can only be set for a new process. redirectErrorStream
        // merges stderr, so "[E]" messages reach the captured output.
        final ProcessBuilder java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                Main.class.getName(), "-o=" + new File(tmp, "c.zip"), "-n=" + new File(tmp, "d.zip"), "-f=" + outDir).redirectErrorStream(true);
        // With PATH holding only the temporary folder, which has no diff tool, running bsdiff
        // fails.
        java.environment().put("PATH", tmp.getPath());
        final Process process = java.start();
        // Reading all the output before waitFor keeps the child from blocking on a full pipe.
        final String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        process.waitFor();
        // Any project folder the child left in home is removed before the assertions, so it goes
        // even when they fail.
        FileUtils.deleteDirectory(new File(home, "c.zip_d.zip.otaproject"));
        assertTrue(output.contains("[E] Can't run bsdiff") && !output.contains("[I] Done!"), output);
        // The out folder is expected to exist but to hold no package.
        assertEquals(0, outDir.list().length);
    }

    /**
     * Swaps System.out for a buffer while Main runs and restores it in finally, even when Main
     * throws. It returns everything Main printed.
     */
    private String run(final String... args) {
        final PrintStream out = System.out;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            Main.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    /**
     * Every call writes to tmp/out. Since the temporary folder is new for each test, exactly one
     * package is expected there.
     */
    private ZipFile runOTA(final String oldROM, final String newROM, final String packageName) throws IOException {
        final File outDir = new File(tmp, "out");
        final String output = run("-o=" + new File(tmp, oldROM), "-n=" + new File(tmp, newROM), "-f=" + outDir);
        assertTrue(output.contains("[I] Done!"), output);
        // Main must have removed its working folder, named from the two ROM file names, from home.
        assertFalse(new File(home, oldROM + "_" + newROM + ".otaproject").exists());
        final File[] made = outDir.listFiles();
        assertEquals(1, made.length);
        assertEquals(packageName, made[0].getName());
        return new ZipFile(made[0]);
    }

    /**
     * files holds name and content pairs; four more slots are appended for build.prop and the
     * updater-script.
     */
    private void rom(final String name, final String incremental, final String script, final String... files) throws IOException {
        final ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(tmp, name)));
        // copyOf pads the array with nulls, and the next lines fill those four slots.
        final String[] all = Arrays.copyOf(files, files.length + 4);
        all[files.length] = "system/build.prop";
        // The fingerprint, incremental, release and device values here feed the package name and
        // the device assert that the tests check.
        all[files.length + 1] = "ro.build.fingerprint=acme/dev:4.4/" + incremental + "\nro.build.version.incremental=" + incremental
                + "\nro.build.version.release=4.4\nro.product.device=dev\nro.build.product=dev\n";
        all[files.length + 2] = "META-INF/com/google/android/updater-script";
        all[files.length + 3] = script;
        // The loop steps by two: each even index is an entry name and the following odd index is
        // its text.
        for (int i = 0; i < all.length; i += 2) {
            zip.putNextEntry(new ZipEntry(all[i]));
            zip.write(all[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        zip.close();
    }

    private static String entry(final ZipFile zip, final String name) throws IOException {
        return IOUtils.toString(zip.getInputStream(zip.getEntry(name)), StandardCharsets.UTF_8);
    }

    /**
     * Loads the test certificate from the classpath and parses the detached signature with the
     * content supplied. It then verifies the first signer against that certificate.
     */
    private static boolean verifies(final byte[] signature, final byte[] content) throws Exception {
        final X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(Main.class.getResourceAsStream("/prebuilt/sign/testkey.x509.pem"));
        return new CMSSignedData(new CMSProcessableByteArray(content), signature).getSignerInfos().getSigners().iterator().next()
                .verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
    }
}
