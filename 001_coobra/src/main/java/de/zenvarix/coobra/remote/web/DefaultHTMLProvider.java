package de.zenvarix.coobra.remote.web;

/**
 * Default, simple implementation of {@link HTMLProvider}; shows a link for downloading the jar
 * file.
 */
public class DefaultHTMLProvider implements HTMLProvider
{
    String title;

    /**
     * @return this server's title
     */
    public String getTitle()
    {
        return this.title;
    }

    /**
     * Creates a new HTMLProvider with the given title.
     * 
     * @param title
     *                this server's title
     */
    public DefaultHTMLProvider(String title)
    {
        this.title = title;
    }
    
    /**
     * The path is ignored, so every HTML or directory request gets this page. The link points at
     * the path DefaultBinaryProvider serves.
     */
    public String retrieveHTML(String path)
    {
        return new StringBuffer("<html><head><title>").append(this.getTitle()).append("</title></head>\n")
                .append("<body>")
                .append("<center>")
                .append("<h1>").append(this.getTitle()).append("</h1>")
                .append("<p><a href=\"/download.jar\">Start</a></p>")
                .append("</center>")
                .append("</body></html>\n")
                .toString();
    }
}
