import de.zenvarix.coobra.remote.web.DefaultBinaryProvider;
import de.zenvarix.coobra.remote.web.DefaultHTMLProvider;
import de.zenvarix.coobra.remote.web.JarWebServer;

import java.io.File;

/**
 * Starts a JarWebServer on port 80: a start page titled by the first argument, and at
 * /download.jar a copy of the jar named by the second argument, carrying the server name and the
 * third argument in its info file; other files come from the root directory named by the fourth.
 */
public class JarWebServerExample {

    public static void main(String[] args) throws Exception {
        // With fewer than four arguments this throws ArrayIndexOutOfBoundsException on args[3],
        // before either provider is made.
        new JarWebServer(new File(args[3]), new DefaultHTMLProvider(args[0]),
                new DefaultBinaryProvider(args[1], args[2]));
        System.out.println("Serving on http://localhost/");
    }
}
