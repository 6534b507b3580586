package de.zenvarix.xmlreflect;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Creates links to objects and resolves them again by ID.
 */
public class LinkFactory {

    private static final Logger L = Logger.getLogger(LinkFactory.class);

    /** ID <-> object tuples of the objects links were created to */
    private final Map targets = new HashMap();

    private boolean quiet = false;

    /**
     * Returns a link to the object and registers the object under the ID.
     */
    public Link createLinkTo(Object object, String id) {
        // A second object under the same ID replaces the first; later links resolve to the newer
        // one.
        targets.put(id, object);
        return new Link(object, id);
    }

    /**
     * Returns a link to the object registered under the ID; its target is null when there is none.
     */
    public Link getLinkTo(String targetID, Class linkClass, XMLReflect xmlReflect) {
        // A missing ID and one registered with null both give a null target.
        Object target = targets.get(targetID);
        if (target == null && !quiet) {
            L.warn("No object found for link to '" + targetID + "'.");
        }
        // A link is returned even when nothing is found, never null.
        return new Link(target, targetID);
    }

    /**
     * Forgets all registered objects.
     */
    public void clear() {
        targets.clear();
    }

    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }
}
