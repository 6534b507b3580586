package de.zenvarix.coobra.remote.web;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URLDecoder;

import org.jibble.simplewebserver.RequestThread;
import org.jibble.simplewebserver.SimpleWebServer;

/**
 * {@link RequestThread} implementation that answers requests with the content of the
 * {@link JarWebServer}'s HTML and binary providers, falling back to the files of the root
 * directory.
 */
public class DynamicRequestThread extends RequestThread
{

    
    /**
     * Creates a new RequestThread for the specified socket and rootDir.
     * 
     * @param socket  the socket connecting to the client this thread serves for
     * @param rootDir  the file root, where the files are searched
     * @param server  the {@link JarWebServer} instance with the providers
     */
    public DynamicRequestThread(Socket socket, File rootDir, JarWebServer server)
    {
        // The superclass call must come first, so the null check can only follow it.
        super(socket, rootDir);
        if (server == null)
        {
            throw new NullPointerException();
        }
        this.server = server;
    }
    JarWebServer server;

    protected String getVersion()
    {
        return "CoObRA WebServer http://www.webserver.example/";
    }

    /**
     * HTML pages and directories go to the HTML provider, everything else to the binary provider.
     */
    protected void handleRequest(String path, BufferedOutputStream out, String serverName) throws IOException {
        // A trailing slash counts as HTML, so "/" gets the provider's start page.
        if (path.endsWith(".html") || path.endsWith("/"))
        {
            this.printHTML(path, out, serverName);
        }
        
        else
        {
        	
            // Providers receive the decoded path, so an encoded request still matches
            // "/download.jar".
            byte[] reply = this.server.jarProvider.retrieveBinary(URLDecoder.decode(path, "UTF-8"), serverName);
            if (reply != null)
            {
                // The content type is taken from the raw path's extension, e.g. "jar" for the
                // download.
                String extension = SimpleWebServer.getExtension(path);
                String contentType = getContentType(extension);
                sendHeader(out, 200, contentType, reply.length, System.currentTimeMillis());
                out.write(reply);
            }
            
            else
            {
                // When the provider returns null, the base class serves the file from the root
                // directory.
                super.handleRequest(path, out, serverName);
            }
        }
    }

    /**
     * Helper method for writing HTML to the {@link BufferedOutputStream}
     * 
     * @param htmlPath 
     *                the path of the required html document
     * @param out
     *                the stream to write the file contents to
     * @param serverName
     *                the server name which the client connected to
     * @throws IOException
     *                 when an error occurs
     */
    private void printHTML(String htmlPath, BufferedOutputStream out, String serverName) throws IOException
    {
        String reply = this.server.htmlProvider.retrieveHTML(URLDecoder.decode(htmlPath, "UTF-8"));

        if (reply != null)
        {
            // The length is passed as -1 because the page size is not computed before sending. The
            // doctype line precedes the provider's markup.
            sendHeader(out, 200, "text/html", -1, System.currentTimeMillis());
            out.write(("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n").getBytes());
            out.write(reply.getBytes());
        }
        
        else
        {
            super.handleRequest(htmlPath, out, serverName);
        }
    }
}
