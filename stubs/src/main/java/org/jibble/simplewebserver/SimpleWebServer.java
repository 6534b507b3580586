/*
 * A small stand-in for the SimpleWebServer library, written from this project's callers
 * (JarWebServer). It is not that library.
 */
package org.jibble.simplewebserver;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A web server that claims its port when it is created and then accepts connections on a thread
 * of its own, handing each to the request thread made by {@link #createThread(Socket)}.
 */
public class SimpleWebServer extends Thread {

    private final File rootDir;

    private final ServerSocket serverSocket;

    /**
     * @param rootDir the directory files are served from, may be null
     * @param port the port to listen on
     * @throws IOException if the port cannot be claimed
     */
    public SimpleWebServer(File rootDir, int port) throws IOException {
        super("SimpleWebServer:" + port);
        this.rootDir = rootDir;
        this.serverSocket = new ServerSocket(port);
        start();
    }

    public void run() {
        while (true) {
            try {
                Socket socket = serverSocket.accept();
                createThread(socket).start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the thread that answers the request on the socket.
     */
    protected RequestThread createThread(Socket socket) {
        return new RequestThread(socket, rootDir);
    }

    public File getRootDir() {
        return rootDir;
    }

    /**
     * @return the text after the last dot of the path, or "" when it has none
     */
    public static String getExtension(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 ? "" : path.substring(dot + 1);
    }
}
