/*
 * Unchecked exception whose message prefix tells what failed: a class, an object, a class name
 * read from XML, or a tag. The class, object and name forms also take an optional cause.
 */
package de.zenvarix.xmlreflect;

import org.jdom.Element;

/**
 * Thrown when a class, an object, a stored class name or an XML element cannot be reflected.
 */
public class ObjectNotReflectableException extends RuntimeException {

    public ObjectNotReflectableException(Class cls) {
        // cls is typed Class, so this call picks the Class-and-Throwable constructor, not the
        // Object one.
        this(cls, null);
    }

    public ObjectNotReflectableException(Class cls, Throwable cause) {
        super("Not reflectable: " + cls, cause);
    }

    public ObjectNotReflectableException(Object object) {
        this(object, null);
    }

    public ObjectNotReflectableException(Object object, Throwable cause) {
        super("Object not reflectable: " + object, cause);
    }

    public ObjectNotReflectableException(String className) {
        this(className, null);
    }

    public ObjectNotReflectableException(String className, Throwable cause) {
        super("Class not reflectable: " + className, cause);
    }

    public ObjectNotReflectableException(Element element) {
        super("Tag not reflectable: " + element);
    }

    public ObjectNotReflectableException(Throwable cause) {
        super(cause);
    }
}
