/*
 * Checks that DefaultBinaryProvider hands back the same byte array for a repeated server name, and
 * builds a new jar when the name or the additional info changes, as its info entry shows.
 */
package de.zenvarix.coobra.test;

import de.zenvarix.coobra.remote.web.DefaultBinaryProvider;

import junit.framework.TestCase;

/**
 * The served jar follows changes of the server name and of the additional info.
 */
public class ObjectChangeTest extends TestCase {

    public void testServedJarFollowsChanges() throws Exception {
        DefaultBinaryProvider provider = new DefaultBinaryProvider(LocalRepositoryTest.makeJar(), "v1");
        byte[] first = provider.retrieveBinary("/download.jar", "alpha");
        // assertSame: the identical array object, not just equal contents.
        assertSame(first, provider.retrieveBinary("/download.jar", "alpha"));

        byte[] other = provider.retrieveBinary("/download.jar", "beta");
        assertEquals("beta\nv1", LocalRepositoryTest.entries(other).get("info"));
        provider.setAdditionalInfo("v2");
        assertEquals("beta\nv2", LocalRepositoryTest.entries(provider.retrieveBinary("/download.jar", "beta")).get("info"));
    }
}
