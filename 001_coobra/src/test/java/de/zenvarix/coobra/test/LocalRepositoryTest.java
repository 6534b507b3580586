/*
 * Builds a small jar on disk and checks the copy that DefaultBinaryProvider serves for
 * /download.jar. makeJar writes the input jar, and entries unpacks the returned bytes into an
 * ordered name-to-text map that the tests compare with the expected entries. The other test
 * classes reuse both helpers.
 */
package de.zenvarix.coobra.test;

import de.zenvarix.coobra.remote.web.DefaultBinaryProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import junit.framework.TestCase;

/**
 * DefaultBinaryProvider on a jar file made by the test.
 */
public class LocalRepositoryTest extends TestCase {

    /**
     * Makes a jar with a manifest, a signature file, a directory and two files.
     */
    static File makeJar() throws IOException {
        File file = File.createTempFile("coobra", ".jar");
        file.deleteOnExit();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Passing the manifest makes JarOutputStream write META-INF/MANIFEST.MF as the first
        // entry, ahead of the four listed below.
        JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest);
        String[] entries = {"META-INF/APP.SF", "pkg/", "pkg/a.txt", "top.txt"};
        for (int i = 0; i < entries.length; i++) {
            out.putNextEntry(new JarEntry(entries[i]));
            // Directory names end in '/', so pkg/ gets no bytes; each file gets 'content of ' plus
            // its own name, e.g. pkg/a.txt holds 'content of pkg/a.txt'.
            out.write(entries[i].endsWith("/") ? new byte[0] : ("content of " + entries[i]).getBytes("UTF-8"));
        }
        out.close();
        return file;
    }

    /**
     * @return the entry names of the jar data in their order, mapped to their text
     */
    static Map entries(byte[] jar) throws IOException {
        Map entries = new LinkedHashMap();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar));
        for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                data.write(buffer, 0, n);
            }
            // LinkedHashMap keeps the order the entries appear in the data; toString decodes with
            // the platform charset, which is enough for the ASCII text written here.
            entries.put(entry.getName(), data.toString());
        }
        return entries;
    }

    public void testCopyKeepsFilesAndAddsInfo() throws Exception {
        File jar = makeJar();
        DefaultBinaryProvider provider = new DefaultBinaryProvider(jar, "extra");
        Map entries = entries(provider.retrieveBinary("/download.jar", "host.example"));
        // the jar file is closed again once the copy is made
        File[] openFiles = new File("/proc/self/fd").listFiles();
        for (int i = 0; i < openFiles.length; i++) {
            // Each /proc/self/fd entry is a link to an open file; canonical paths resolve the
            // links, so a match would mean the jar is still open.
            assertFalse(jar.getCanonicalPath().equals(openFiles[i].getCanonicalPath()));
        }
        // Of the five source entries, the copy keeps the manifest and the two files, drops
        // META-INF/APP.SF and the pkg/ directory, and appends info last.
        assertEquals(Arrays.asList(new String[]{"META-INF/MANIFEST.MF", "pkg/a.txt", "top.txt", "info"}),
                Arrays.asList(entries.keySet().toArray()));
        assertEquals("content of pkg/a.txt", entries.get("pkg/a.txt"));
        // info holds the server name given to retrieveBinary, a newline, then the additional info
        // from the constructor.
        assertEquals("host.example\nextra", entries.get("info"));
    }

    public void testOtherPathOrMissingJarGivesNull() throws Exception {
        assertNull(new DefaultBinaryProvider(makeJar(), "extra").retrieveBinary("/other.jar", "host"));
        // A jar path that does not exist yields null rather than an exception.
        assertNull(new DefaultBinaryProvider("no/such/file.jar", "extra").retrieveBinary("/download.jar", "host"));
    }

    public void testAdditionalInfoFromJar() {
        assertEquals("testserver", DefaultBinaryProvider.getAdditionalInfoFromJar(0));
        assertEquals("test info", DefaultBinaryProvider.getAdditionalInfoFromJar(1));
        assertNull(DefaultBinaryProvider.getAdditionalInfoFromJar(2));
    }
}
