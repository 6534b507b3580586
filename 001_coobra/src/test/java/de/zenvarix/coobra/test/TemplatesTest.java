/*
 * Checks that the page DefaultHTMLProvider returns for /index.html carries the server name as
 * title and heading and links /download.jar with the text Start.
 */
package de.zenvarix.coobra.test;

import de.zenvarix.coobra.remote.web.DefaultHTMLProvider;

import junit.framework.TestCase;

/**
 * The page of DefaultHTMLProvider.
 */
public class TemplatesTest extends TestCase {

    public void testPageHasTitleAndDownloadLink() {
        String page = new DefaultHTMLProvider("My Server").retrieveHTML("/index.html");
        assertTrue(page, page.indexOf("<title>My Server</title>") >= 0);
        assertTrue(page, page.indexOf("<h1>My Server</h1>") >= 0);
        assertTrue(page, page.indexOf("<a href=\"/download.jar\">Start</a>") >= 0);
    }
}
