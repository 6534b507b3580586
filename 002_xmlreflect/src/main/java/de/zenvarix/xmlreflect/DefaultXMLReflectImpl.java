package de.zenvarix.xmlreflect;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import org.jdom.Element;

/**
 * The default behaviour that {@link XMLReflect} inherits. A subclass of XMLReflect may override
 * these methods to decide which classes are reflected, how fields are stored and how objects are
 * initialized.
 */
public class DefaultXMLReflectImpl {

    /**
     * Returns whether the fields of instances of the class are written as nested tags.
     * <p>
     * Primitives, arrays, classes, maps, collections and classes with a constructor taking one
     * String are not reflectable: they are written as text or as entries and restored through that
     * constructor or a new collection.
     */
    public boolean isReflectable(Class cls) {
        // Class values are written by class name, such as a field holding String.class.
        if (cls.isPrimitive() || cls.isArray() || Class.class.equals(cls)
                || Map.class.isAssignableFrom(cls) || Collection.class.isAssignableFrom(cls)) {
            return false;
        }
        try {
            // Any declared String constructor counts, private ones too; String, Integer and
            // BigInteger are thus written as text.
            cls.getDeclaredConstructor(new Class[]{String.class});
            return false;
        } catch (NoSuchMethodException e) {
            return true;
        }
    }

    /**
     * Returns the store mode for a field holding the given value.
     *
     * @see #getStoreMode(Field, String)
     */
    public int getStoreMode(Field field, String tagName, Object value) {
        // The value is ignored here; an override can choose the mode per value.
        return getStoreMode(field, tagName);
    }

    /**
     * Returns how a field is stored: 0 writes an object once in full and later as a link (transient
     * fields are skipped), 1 writes a link only, 2 writes a full copy each time, 3 does not store
     * the field. This default answers 0 for every field.
     *
     * @param field the field, may be null
     * @param tagName the tag name, may be null
     */
    public int getStoreMode(Field field, String tagName) {
        return 0;
    }

    /**
     * Called before an object is written. Changes nothing by default.
     */
    public void initReflectedState(Object object) {
    }

    /**
     * Called after an object is restored. Changes nothing by default.
     */
    public void initTransientState(Object object) {
    }

    /**
     * Called for an <code>___optional___</code> tag that names no field. Skips the tag by default.
     */
    public void handleOptionalTag(Element tag, String type, Object object, boolean resolveLinks) {
    }

    /**
     * Returns whether restored values are set through setter methods. False by default, so they
     * go straight into the fields.
     */
    public boolean isUsingSetters() {
        return false;
    }
}
