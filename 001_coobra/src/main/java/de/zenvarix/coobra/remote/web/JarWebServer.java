package de.zenvarix.coobra.remote.web;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.jibble.simplewebserver.RequestThread;
import org.jibble.simplewebserver.SimpleWebServer;

/**
 * {@link SimpleWebServer} customized for purposes of coobra: serves HTML pages and a jar file
 * on port 80.
 * 
 * Customize the JarWebServer in a specialized HTMLProvider or BinaryProvider.
 */
public class JarWebServer extends SimpleWebServer {

	/** Provider for the html files */
	HTMLProvider htmlProvider;

	/** Provider for the jar file */
	BinaryProvider jarProvider;

	/**
	 * @param htmlProvider
	 *            provider for html files
	 * @param jarProvider
	 *            provider for the jar file
	 * @throws IOException
	 *             an exception is thrown if the opening Socket on port 80 fails
	 */
	public JarWebServer(HTMLProvider htmlProvider, BinaryProvider jarProvider)
			throws IOException {
		// The null root directory is passed on unchanged to the other constructor.
		this(null, htmlProvider, jarProvider);
	}

	/**
	 * @param rootDir
	 *            the root directory to search files in
	 * @param htmlProvider
	 *            provider for html files
	 * @param jarProvider
	 *            provider for the jar file
	 * @throws IOException
	 *             an exception is thrown if the opening Socket on port 80 fails
	 */
	public JarWebServer(File rootDir, HTMLProvider htmlProvider,
			BinaryProvider jarProvider) throws IOException {
		// The superclass must be called first, so port 80 is claimed before the providers are
		// checked.
		super(rootDir, 80);

		// Rejecting null here lets request threads use both providers without checks.
		if (jarProvider == null)
			throw new NullPointerException();
		if (htmlProvider == null)
			throw new NullPointerException();

		this.jarProvider = jarProvider;
		this.htmlProvider = htmlProvider;
	}

	/**
	 * @see SimpleWebServer#createThread(Socket)
	 */
	protected RequestThread createThread(Socket socket) {
		// One thread is created per accepted socket, and all of them share this server's
		// providers.
		return new DynamicRequestThread(socket, this.getRootDir(), this);
	}
}
