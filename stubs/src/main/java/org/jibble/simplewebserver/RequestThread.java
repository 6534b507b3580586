/*
 * A small stand-in for the SimpleWebServer library, written from this project's callers
 * (DynamicRequestThread). It is not that library.
 */
package org.jibble.simplewebserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Answers one HTTP request: reads the request line and the headers, calls
 * {@link #handleRequest(String, BufferedOutputStream, String)}, then flushes and closes.
 */
public class RequestThread extends Thread {

    private final Socket socket;

    private final File rootDir;

    public RequestThread(Socket socket, File rootDir) {
        this.socket = socket;
        this.rootDir = rootDir;
    }

    public void run() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            String requestLine = in.readLine();
            String serverName = null;
            for (String header = in.readLine(); header != null && header.length() > 0; header = in.readLine()) {
                if (header.regionMatches(true, 0, "Host:", 0, 5)) {
                    serverName = header.substring(5).trim().replaceFirst(":\\d*$", "");
                }
            }
            BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
            String[] request = requestLine == null ? new String[0] : requestLine.split(" ");
            if (request.length >= 2) {
                handleRequest(request[1], out, serverName);
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Answers with the file the path names in the root directory, or with 404 when the file is
     * missing, is a directory, or there is no root directory.
     *
     * @param path the raw path of the request
     * @param serverName the host name of the request's Host header, or null
     */
    protected void handleRequest(String path, BufferedOutputStream out, String serverName) throws IOException {
        File file = rootDir == null ? null : new File(rootDir, URLDecoder.decode(path, "UTF-8"));
        if (file == null || !file.isFile()) {
            byte[] page = "<html><body><h1>404 Not Found</h1></body></html>\n".getBytes("ISO-8859-1");
            sendHeader(out, 404, "text/html", page.length, System.currentTimeMillis());
            out.write(page);
            return;
        }
        sendHeader(out, 200, getContentType(SimpleWebServer.getExtension(file.getName())), file.length(), file.lastModified());
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes the status line and the headers; no Content-Length when the length is -1.
     */
    protected void sendHeader(BufferedOutputStream out, int code, String contentType, long contentLength, long lastModified) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuffer header = new StringBuffer("HTTP/1.0 ").append(code).append(code == 200 ? " OK" : " Not Found")
                .append("\r\nDate: ").append(format.format(new Date()))
                .append("\r\nServer: ").append(getVersion())
                .append("\r\nContent-Type: ").append(contentType);
        if (contentLength != -1) {
            header.append("\r\nContent-Length: ").append(contentLength);
        }
        header.append("\r\nLast-Modified: ").append(format.format(new Date(lastModified)))
                .append("\r\nConnection: close\r\n\r\n");
        out.write(header.toString().getBytes("ISO-8859-1"));
    }

    /**
     * @return the content type for a file extension
     */
    protected String getContentType(String extension) {
        if ("html".equalsIgnoreCase(extension) || "htm".equalsIgnoreCase(extension)) {
            return "text/html";
        } else if ("txt".equalsIgnoreCase(extension)) {
            return "text/plain";
        } else if ("jar".equalsIgnoreCase(extension)) {
            return "application/java-archive";
        }
        return "application/octet-stream";
    }

    /**
     * @return the text of the Server header
     */
    protected String getVersion() {
        return "SimpleWebServer stand-in";
    }
}
