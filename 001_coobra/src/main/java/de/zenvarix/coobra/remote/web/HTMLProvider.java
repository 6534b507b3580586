package de.zenvarix.coobra.remote.web;

/**
 * Produces the HTML pages the server offers.
 */
public interface HTMLProvider
{
    /**
     * This method is invoked whenever an html site is requested and returns the HTML String
     * representing its contents.
     * 
     * @param path
     *                the path of the file in the URL
     * @return the html string or <code>null</code>, when no string exists representing the path
     */
    String retrieveHTML(String path);

}
