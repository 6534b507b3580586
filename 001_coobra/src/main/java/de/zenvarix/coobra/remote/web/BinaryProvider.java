package de.zenvarix.coobra.remote.web;

/**
 * Provider for requests of files from the client
 */
public interface BinaryProvider
{
    /**
     * This method is invoked whenever a client requests a file from this server.
     * @param path     the path of the file in the URL
     * @param serverName
     *                 the server name specified in the HTTP request
     * @return the file contents, or <code>null</code> if this provider does not serve the path
     */
    byte[] retrieveBinary(String path, String serverName);
}
