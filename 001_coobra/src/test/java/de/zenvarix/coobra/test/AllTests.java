package de.zenvarix.coobra.test;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Collects the JUnit test classes into one suite.
 */
public class AllTests
{

    /**
     * Collects all test classes and returns them as a suite
     * 
     * @return all tests as a single suite
     */
    public static Test suite()
    {
        TestSuite suite = new TestSuite("CoObRA tests");
        // Test classes are added, and therefore run, in this order.
        suite.addTestSuite(ObjectChangeTest.class);
        suite.addTestSuite(LocalRepositoryTest.class);
        suite.addTestSuite(TemplatesTest.class);
        suite.addTestSuite(RemoteRepositoryTest.class);
        return suite;
    }

}
