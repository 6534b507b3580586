package de.zenvarix.coobra.remote.web;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * Default implementation for serving jar files, enhancing it by adding the server name specified
 * in the HTTP request to the jar file in a file called <code>info</code>.
 * <p>
 * The jar is served whenever a client tries to download the <code>/download.jar</code> file.
 */
public class DefaultBinaryProvider implements BinaryProvider
{
    /** The jar file that's copied to the response */
    File jarLocation;
    
    /** A cache for the jar file modified like described in {@link #getJarData(String)} */
    byte[] jarCache = null;
    
    /** The server name stored in the jar held by {@link #jarCache} */
    String jarCacheServerName = null;
    
    /** The additional information stored in the jar along with the server name */
    private String additionalInfo;
    
    /**
     * Creates a new provider for the given jar file.
     * 
     * @param jarPath  the path of the jar file which is copied to the response
     * @param additionalInfo  additional information stored along with the server name
     *                        in the jar's info file
     */
    public DefaultBinaryProvider(File jarPath, String additionalInfo)
    {
        // Both fields are only assigned here. The jar file is not opened until the first download
        // request.
        this.jarLocation = jarPath;
        this.additionalInfo = additionalInfo;
    }

    /**
     * @see #DefaultBinaryProvider(File, String)
     */
    public DefaultBinaryProvider(String jarPath, String additionalInfo)
    {
        this(new File(jarPath), additionalInfo);
    }

    /**
     * The data of the jar returned to the client.
     * <p>
     * It differs from the original <code>jarLocation</code> in that although being a valid jar file
     * itself, it contains a File called <code>info</code>, where the server name is stored.
     * <p>
     * This data is cached in a variable of this class; the cache is reset by
     * {@link #setAdditionalInfo(String)}.
     * 
     * @param serverName
     *                      The server name the client connected to
     * @return the data for the jar sent to the client
     */
    private synchronized byte[] getJarData(String serverName) throws IOException
    {
        // The jar is rebuilt only when nothing is cached or the requested server name differs from
        // the cached one. A null name matches only a cached null name. One jar is cached, so
        // alternating server names cause a rebuild on each request.
        if (jarCache == null
                || (serverName == null ? jarCacheServerName != null : !serverName.equals(jarCacheServerName)))
        {
        
            JarFile inputFile = new JarFile(jarLocation);
            try
            {
                // The entry count is only an initial capacity; the stream grows as data is written.
                ByteArrayOutputStream dataOut =
                        new ByteArrayOutputStream(inputFile.size());
                // JarOutputStream writes the given manifest as the first entry, so every META-INF
                // entry is skipped below. Otherwise the manifest would appear twice, and signature
                // files would be copied into the changed jar.
                JarOutputStream jarOut = new JarOutputStream(dataOut, inputFile.getManifest());
            
                byte[] buffer = new byte[4096];
            
                for (Enumeration entries = inputFile.entries(); entries.hasMoreElements();)
                {
                    JarEntry entry = (JarEntry) entries.nextElement();
                    if (!entry.getName().startsWith("META-INF/"))
                    {
                        // Directory entries are dropped. Files inside directories still keep their
                        // full paths.
                        if (!entry.isDirectory())
                        {
                            JarEntry newEntry = new JarEntry(entry);
                            // Recompressing can produce a different compressed size. Keeping the
                            // copied value would make the stream reject the entry when it is closed.
                            newEntry.setCompressedSize(-1);
                            jarOut.putNextEntry(newEntry);
                            InputStream in = inputFile.getInputStream(entry);
                            int nread;
                            while ((nread = in.read(buffer)) != -1)
                            {
                                jarOut.write(buffer, 0, nread);
                            }
                            in.close();
                        }
                    }
                }
            
                // For server name "host" and additional info "v1" the file holds "host\nv1". A null
                // value ends up as the text "null".
                String info = serverName + "\n" + getAdditionalInfo();
            
                // add info file to jar
                if (info != null)
                {
                    JarEntry entry = new JarEntry("info");
                    // The size and the data come from the same default-charset encoding.
                    // getAdditionalInfoFromJar reads the file back with the default charset.
                    entry.setSize(info.getBytes().length);
                    jarOut.putNextEntry(entry);
                    jarOut.write(info.getBytes());
                }
                
                // finish writes the zip directory, so it must run before the bytes are taken.
                jarOut.finish();
                jarOut.close();
            
                // The data and its server name are updated together to keep the cache check
                // consistent.
                jarCache = dataOut.toByteArray();
                jarCacheServerName = serverName;
            }
            finally
            {
                // Closing the jar file also closes any entry stream left open by a read error.
                inputFile.close();
            }
        }
        return jarCache;
    }

    
    /**
     * Returns the additional information that is stored in the jar's <code>info</code> file
     * after the server name.
     * 
     * @return the current additional information
     * 
     * @see #setAdditionalInfo(String)
     */
    public String getAdditionalInfo()
    {
        return this.additionalInfo;
    }

    /**
     * Sets a new additional information
     * 
     * @param additionalInfo
     *                        the new additional information
     * 
     * @see #getAdditionalInfo()
     */
    public synchronized void setAdditionalInfo(String additionalInfo)
    {
        this.additionalInfo = additionalInfo;
        // Clearing the cache makes the next download rebuild the jar with the new info.
        this.jarCache = null;
    }

    /**
     * Implementation of the {@link BinaryProvider} interface; only reacts to downloads of the jar
     * file.
     */
    public byte[] retrieveBinary(String path, String serverName)
    {
        // Only this exact path is served. Any other path returns null, so the request thread falls
        // back to its other sources.
        if ("/download.jar".equals(path))
        {
            try
            {
                return this.getJarData(serverName);
            }
            catch (IOException e)
            {
                // On failure null is returned, and the request is handled as if this provider did
                // not serve it.
                e.printStackTrace();
            }
        }
        return null;
    }

	/**
	 * Only useful in a copy of a application that is copied to the client.
	 * <p>
	 * Reads the line contents from the <code>info</code> file. The <code>lineNumber</code> is
	 * zero-based, e.g. <code>0</code> is the server name of the connection.
	 * <p>
	 * If the <code>info</code> file doesn't exist, or the line doesn't exists, null is returned.
	 * 
	 * @param lineNumber
	 *                   the line number to be read, starting at <code>0</code>
	 * @return the line, or null
	 */
	public static String getAdditionalInfoFromJar(int lineNumber)
	{
		// The leading slash looks the name up from the classpath root, where getJarData places the
		// info entry.
		URL url = DefaultBinaryProvider.class.getResource("/info");
		if (url == null)
		{
			// no info file
			return null;
		}
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
			try
			{
				// Lines before the requested one are skipped. If the file is shorter, readLine
				// returns null, and so does this method.
				for (int i = 0; i < lineNumber; i++)
				{
					reader.readLine();
				}

				return reader.readLine();
			}
			finally
			{
				reader.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
