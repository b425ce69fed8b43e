/*
 * Builds a signed copy of a zip in memory. It reads the X.509 certificate and the RSA key, then
 * drops the old manifest and signature entries. Every remaining file is digested into MANIFEST.MF,
 * and each of its manifest sections is digested into CERT.SF. CERT.SF is signed into CERT.RSA, and
 * the three are written ahead of the copied entries. When whole-file signing is asked for, the
 * finished archive is signed once more and that signature goes into the zip comment, with a footer
 * pointing back to it.
 */
package pro.caltalio.otacreator.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Signs an update package the way Android recovery verifies it: a JAR signature (MANIFEST.MF,
 * CERT.SF, CERT.RSA) and, optionally, a PKCS#7 signature of the whole file in the zip comment.
 */
public class Sign {
    /**
     * String.matches needs the whole name to fit. It catches MANIFEST.MF and any .SF, .RSA or .DSA
     * file directly in META-INF, so entries in subfolders such as META-INF/com/google/android are
     * kept.
     */
    private static final String OLD_SIGNATURE = "META-INF/(MANIFEST\\.MF|[^/]*\\.(SF|RSA|DSA))";

    public static void signFile(final boolean signWholeFile, final String certificateFile, final String privateKeyFile, final String inputFile, final String outputFile) throws Exception {
        final X509Certificate cert;
        final InputStream certIn = new FileInputStream(certificateFile);
        try {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(certIn);
        } finally {
            certIn.close();
        }
        // The key file must hold PKCS#8 bytes in binary DER form, as PKCS8EncodedKeySpec takes
        // them; PEM text is not accepted here.
        final PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(FileUtils.readFileToByteArray(new File(privateKeyFile))));

        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        final Manifest signatureFile = new Manifest();
        signatureFile.getMainAttributes().put(Attributes.Name.SIGNATURE_VERSION, "1.0");
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final ZipOutputStream out = new ZipOutputStream(bytes);
        final ZipFile in = new ZipFile(inputFile);
        try {
            // The kept entries are gathered first because they are walked twice: once for the
            // digests, and again to copy them after the three signature entries.
            final List<ZipEntry> entries = new ArrayList<ZipEntry>();
            for (final ZipEntry entry : Collections.list(in.entries())) {
                if (!entry.getName().matches(OLD_SIGNATURE)) {
                    entries.add(entry);
                }
            }
            for (final ZipEntry entry : entries) {
                // Directory entries get no manifest or signature section, but they are still
                // copied in the second loop.
                if (!entry.isDirectory()) {
                    final Attributes digest = new Attributes();
                    digest.putValue("SHA1-Digest", sha1(IOUtils.toByteArray(in.getInputStream(entry))));
                    manifest.getEntries().put(entry.getName(), digest);
                    // The section is the entry's part of MANIFEST.MF: a manifest holding it alone
                    // writes an empty main section ("\r\n") and then the same bytes.
                    final Manifest section = new Manifest();
                    section.getEntries().put(entry.getName(), digest);
                    final byte[] sectionBytes = toBytes(section);
                    final Attributes sectionDigest = new Attributes();
                    // For example, if the entry's section is 60 bytes long, the section manifest
                    // writes 62 bytes, and bytes 2 to 61 are hashed.
                    sectionDigest.putValue("SHA1-Digest", sha1(Arrays.copyOfRange(sectionBytes, 2, sectionBytes.length)));
                    signatureFile.getEntries().put(entry.getName(), sectionDigest);
                }
            }
            final byte[] manifestBytes = toBytes(manifest);
            // The manifest digest belongs to CERT.SF's main section, so it has to be set before
            // signatureFile is serialized on the next line.
            signatureFile.getMainAttributes().putValue("SHA1-Digest-Manifest", sha1(manifestBytes));
            final byte[] signatureFileBytes = toBytes(signatureFile);
            // The manifest comes first, so that a reader going through the zip in order finds it.
            putEntry(out, new ZipEntry("META-INF/MANIFEST.MF"), manifestBytes);
            putEntry(out, new ZipEntry("META-INF/CERT.SF"), signatureFileBytes);
            // CERT.RSA signs exactly the CERT.SF bytes stored just above. Serializing
            // signatureFile again here would risk the two not matching.
            putEntry(out, new ZipEntry("META-INF/CERT.RSA"), pkcs7(signatureFileBytes, cert, key));
            for (final ZipEntry entry : entries) {
                // A fresh entry carrying only the name and time lets ZipOutputStream work out the
                // compression, size and CRC of the copy itself.
                final ZipEntry copy = new ZipEntry(entry.getName());
                copy.setTime(entry.getTime());
                putEntry(out, copy, IOUtils.toByteArray(in.getInputStream(entry)));
            }
        } finally {
            in.close();
        }
        // Closing the stream writes the central directory and the end record, so the bytes are a
        // complete zip only after this.
        out.close();

        final byte[] zip = bytes.toByteArray();
        if (!signWholeFile) {
            FileUtils.writeByteArrayToFile(new File(outputFile), zip);
            return;
        }
        // The archive ends with the comment length (0 as written); everything before it is signed
        // and the comment becomes the signature and a six-byte footer.
        final int signed = zip.length - 2;
        final byte[] signature = pkcs7(Arrays.copyOf(zip, signed), cert, key);
        // For example, a 1200-byte signature gives a comment length of 1206. It is written
        // little-endian as 0xB6, 0x04.
        final int commentLength = signature.length + 6;
        final ByteArrayOutputStream result = new ByteArrayOutputStream();
        result.write(zip, 0, signed);
        result.write(new byte[] {(byte) commentLength, (byte) (commentLength >> 8)});
        result.write(signature);
        // The footer's first pair is the distance back from the file end to the signature's start,
        // which equals commentLength. Next come the 0xff 0xff marker and then the comment length
        // again.
        result.write(new byte[] {(byte) commentLength, (byte) (commentLength >> 8), (byte) 0xff, (byte) 0xff, (byte) commentLength, (byte) (commentLength >> 8)});
        FileUtils.writeByteArrayToFile(new File(outputFile), result.toByteArray());
    }

    private static String sha1(final byte[] data) throws Exception {
        // SHA-1 in Base64 text, the form the SHA1-Digest manifest attributes hold.
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA1").digest(data));
    }

    /**
     * Manifest.write uses CRLF line ends and wraps lines at 72 bytes. The bytes returned are
     * exactly the ones that are both stored and hashed.
     */
    private static byte[] toBytes(final Manifest manifest) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        manifest.write(out);
        return out.toByteArray();
    }

    private static void putEntry(final ZipOutputStream out, final ZipEntry entry, final byte[] data) throws IOException {
        out.putNextEntry(entry);
        out.write(data);
        out.closeEntry();
    }

    /**
     * A detached PKCS#7 SignedData of data, SHA1withRSA, with the certificate and no signed
     * attributes, signed by the JDK's own provider.
     */
    private static byte[] pkcs7(final byte[] data, final X509Certificate cert, final PrivateKey key) throws Exception {
        final CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // Direct signature puts the RSA signature over the SHA-1 of data itself rather than over a
        // set of signed attributes.
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setDirectSignature(true)
                .build(new JcaContentSignerBuilder("SHA1withRSA").build(key), cert));
        generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
        // Passing false leaves data out of the result, so a verifier has to supply the content
        // separately; DER gives a single fixed byte form.
        return generator.generate(new CMSProcessableByteArray(data), false).getEncoded(ASN1Encoding.DER);
    }
}
