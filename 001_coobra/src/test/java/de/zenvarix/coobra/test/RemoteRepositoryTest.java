/*
 * Runs one JarWebServer on localhost port 80 over a temp root directory and talks raw HTTP/1.0 to
 * it through a socket. setUp builds the server only on its first call and keeps it in a static
 * field, so every test method shares it; get sends one request and splits the reply into head and
 * body.
 */
package de.zenvarix.coobra.test;

import de.zenvarix.coobra.remote.web.DefaultBinaryProvider;
import de.zenvarix.coobra.remote.web.DefaultHTMLProvider;
import de.zenvarix.coobra.remote.web.JarWebServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import junit.framework.TestCase;

/**
 * One JarWebServer on port 80, spoken to over HTTP on localhost.
 */
public class RemoteRepositoryTest extends TestCase {

    private static JarWebServer server;

    protected void setUp() throws Exception {
        if (server == null) {
            // createTempFile reserves a unique name; deleting that file and making a directory
            // under the same name gives a fresh root.
            File root = File.createTempFile("coobra", "root");
            root.delete();
            root.mkdir();
            FileOutputStream file = new FileOutputStream(new File(root, "hello.txt"));
            file.write("hello".getBytes("UTF-8"));
            file.close();
            server = new JarWebServer(root, new DefaultHTMLProvider("Remote"),
                    new DefaultBinaryProvider(LocalRepositoryTest.makeJar(), "remote info"));
        }
    }

    /**
     * @return the response's head and body
     */
    private static String[] get(String path, String host) throws IOException {
        Socket socket = new Socket("localhost", 80);
        try {
            // Reading until -1 below relies on the server closing the socket after its one reply.
            socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nHost: " + host + "\r\n\r\n").getBytes("ISO-8859-1"));
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            for (int b; (b = in.read()) != -1;) {
                data.write(b);
            }
            // ISO-8859-1 maps each byte to one char, so the binary jar body survives the turn into
            // a String and back.
            String response = data.toString("ISO-8859-1");
            int split = response.indexOf("\r\n\r\n");
            return new String[]{response.substring(0, split), response.substring(split + 4)};
        } finally {
            socket.close();
        }
    }

    public void testStartPage() throws Exception {
        String[] response = get("/", "localhost");
        assertTrue(response[0], response[0].startsWith("HTTP/1.0 200"));
        assertTrue(response[0], response[0].indexOf("Content-Type: text/html") >= 0);
        assertEquals("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n"
                + new DefaultHTMLProvider("Remote").retrieveHTML("/"), response[1]);
    }

    public void testJarDownload() throws Exception {
        // The port in the Host header is dropped before the name reaches the provider:
        // 'jars.example:80' yields info 'jars.example\nremote info'.
        String jar = get("/download.jar", "jars.example:80")[1];
        String info = (String) LocalRepositoryTest.entries(jar.getBytes("ISO-8859-1")).get("info");
        assertEquals("jars.example\nremote info", info);
        // %2E decodes to '.', so this path names the same jar and must give the same bytes.
        assertEquals(jar, get("/download%2Ejar", "jars.example")[1]);
    }

    public void testFilesFromRootDirectory() throws Exception {
        String[] response = get("/hello.txt", "localhost");
        assertTrue(response[0], response[0].startsWith("HTTP/1.0 200"));
        assertEquals("hello", response[1]);
        assertTrue(get("/missing.txt", "localhost")[0].startsWith("HTTP/1.0 404"));
    }
}
