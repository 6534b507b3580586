package de.zenvarix.xmlreflect;

/**
 * A reference to an object by its ID. XMLReflect writes a link tag instead of an object that was
 * written before.
 *
 * @see LinkFactory
 */
public class Link {

    private final Object target;

    private final String targetID;

    /**
     * The target may be null; the ID is kept either way.
     */
    public Link(Object target, String targetID) {
        this.target = target;
        this.targetID = targetID;
    }

    /**
     * @return the linked object, or null when no object was registered under the ID
     */
    public Object getTarget() {
        return target;
    }

    /**
     * @return the ID of the linked object
     */
    public String toString() {
        // Only the ID, not the target, is given as text.
        return targetID;
    }
}
