package de.zenvarix.xmlreflect;

import de.zenvarix.xmlreflect.util.AccessorMethodsUtilizer;
import de.zenvarix.xmlreflect.util.SameHashMap;
import de.zenvarix.xmlreflect.util.errors.AccessorException;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Makes it possible to reflect objects into XML and revert that process again.
 *
 * @see #reflectObject(Object)
 * @see #toString(Element)
 * @see #reflectXML(String,boolean)
 */
public class XMLReflect extends DefaultXMLReflectImpl {

    private static final Logger L = Logger.getLogger(XMLReflect.class);

    /**
     * `depth' value used to go to infinite depth in nested objects.
     */
    public static final int INFINITE_DEPTH = -1;

    /**
     * holds information of objects already parsed to avoid loops in reflection
     * and to create links
     */
    private SameHashMap reflectedValues;

    /**
     * stores DOM-Element <-> Object-instance tuples used for
     * reflectXMLObject(.)
     */
    private SameHashMap reflectedXML = new SameHashMap();
    
    private LinkFactory linkFactory; // created on demand, one instance is used per XMLReflect object
    /**
     * NONE is an instance of a private class, so no restored value can be it. A field, entry or
     * element whose value is NONE is left out.
     */
    protected static Object NONE = new NOClass();
    private boolean quiet = false;
    private boolean tolerant = true;
    private boolean storingAllTypes = false;
    private boolean storingDefaultValues = false;
    boolean restoringIDs = false;
    int allReferencedObjectsStoringDepth = 0;
    private HashMap classDefaultValues = new HashMap(); /* class <-> HashMap(field <-> default rawValue) tuples */
    private TreeSet alreadyNotified = new TreeSet();

    private ClassLoader classLoader; // class loader used to restore objects, may be null

    /**
     * static hashmap that associates classes with singleton objects.
     */
    private static Map singletons;

    /**
     * Gets the valueinfo recorded for an object.
     */
    protected ValueInfo getValueInfo(Object value) {
        if(reflectedValues == null)
            return null;
        else
            return (ValueInfo)reflectedValues.get(value);
    }

    /**
     * Writes valueinfo for an object into the hashmap.
     */
    private void putValueInfo(Object value, ValueInfo valueInfo) {
        if(reflectedValues == null)
            reflectedValues = new SameHashMap();
        reflectedValues.put(value, valueInfo);
    }

    /**
     * Returns if an valueinfo is present for an object.
     */
    private boolean hasValueInfo(Object value) {
        if(reflectedValues == null)
            return false;
        else
            return reflectedValues.containsKey(value);
    }

    /**
     * Gets an iterator to iterate over the valueinfo tuples currently stored.
     */
    protected Iterator iteratorOfValueInfos() {
        // Requires reflectedValues to exist, i.e. at least one value registered since the last
        // clear.
        return reflectedValues.values().iterator();
    }

    /**
     * Returns the `classname' that should be used in the XML file to store an
     * objects class.
     *
     * @return the full-qualified classname with every `$' replaced by `_._'
     */
    protected String getStoredClassName(Class cls) {
        // names of nested classes contain $
        final String REPLACED_DOLLARS = "_._";
        // XML names may not contain '$'. For example "a.b.Outer$Inner" becomes
        // "a.b.Outer_._Inner", and getClassForStoredName reverses it.
        return cls.getName().replaceAll("\\$", REPLACED_DOLLARS);
    }

    /**
     * stored class names that could not be loaded, mapped to the exception to throw again
     */
    private Map ignoredClasses;

    /**
     * stored names of the classes restoring may load, null to load any class
     */
    private Set allowedClassNames;

    private static class NOClass {
    }

    /**
     * Returns the class to be used to restore a `class' tag.
     *
     * @param name name of class in format returned by getStoredClassName
     *
     * @return the class referenced in the `class' tag, never null
     *
     * @see #getStoredClassName(Class)
     */
    public Class getClassForStoredName(String name) {
        // Failed names are cached together with the exception to throw, so a class that cannot be
        // loaded or is not allowed is looked up only once. Later calls throw that same cached
        // exception, which carries no original cause.
        Object exception = ignoredClasses != null ? ignoredClasses.get(name) : null;
        if(exception == null)
            try {
                // The allowed list is checked against the stored name before Class.forName, so a
                // disallowed class is never loaded and its static initializer never runs.
                if(allowedClassNames != null && !allowedClassNames.contains(name))
                    throw new ObjectNotReflectableException(name.replaceAll("_\\._", "\\$"));
                return getClassForStoredName(name, getClassLoader());
            } catch(ObjectNotReflectableException e) {
                String fullName = name.replaceAll("_\\._", "\\$");
                if(ignoredClasses == null)
                    ignoredClasses = new HashMap();
                ignoredClasses.put(name, new ObjectNotReflectableException(fullName));
                throw e;
            }
        else
            throw (ObjectNotReflectableException)exception;
    }

    /**
     * Restricts restoring to the given classes, e.g. before XML from an untrusted source is
     * restored: a tag, type attribute or Class value naming another class is not loaded but
     * handled like an unknown class. Links stay allowed.
     *
     * @param classes the classes restoring may load, null to allow any class (the default)
     */
    public void setAllowedClasses(Class[] classes) {
        // Cached failures depend on the previous allowed list, so they are dropped.
        ignoredClasses = null;
        if(classes == null) {
            allowedClassNames = null;
            return;
        }
        allowedClassNames = new HashSet();
        // Link is always allowed so links keep resolving. Names are kept in stored form: an
        // allowed a.b.Outer$Inner is listed as "a.b.Outer_._Inner". An array class named in a type
        // attribute must be listed itself.
        allowedClassNames.add(getStoredClassName(Link.class));
        for(int i=0; i<classes.length; i++)
            allowedClassNames.add(getStoredClassName(classes[i]));
    }

    /**
     * Returns the class to be used to restore a `class' tag using a given
     * classloader.
     *
     * @param name name of class in format returned by getStoredClassName
     *
     * @return the class referenced in the `class' tag, never null
     *
     * @throws ObjectNotReflectableException
     *
     * @see #getStoredClassName(Class)
     */
    public static Class getClassForStoredName(String name, ClassLoader loader) {
        name = name.replaceAll("_\\._", "\\$");
        // Class.forName does not resolve primitive type names, so they are mapped by hand.
        if(name.equals("boolean"))
            return Boolean.TYPE;
        if(name.equals("byte"))
            return Byte.TYPE;
        if(name.equals("char"))
            return Character.TYPE;
        if(name.equals("double"))
            return Double.TYPE;
        if(name.equals("float"))
            return Float.TYPE;
        if(name.equals("int"))
            return Integer.TYPE;
        if(name.equals("long"))
            return Long.TYPE;
        if(name.equals("short"))
            return Short.TYPE;
        try {
            // initialize is true, so a class's static initializer runs the first time its name is
            // restored.
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new ObjectNotReflectableException(name, e);
        }
    }

    /**
     * Dumps a field as an Element for the given class instance with the given fieldtype.
     *
     * @param   fieldValue the value to reflect
     * @param   fieldType  the declared type of the value
     */
    public Element reflectField(String tagName, Object fieldValue, Class fieldType, Field field, int depth)
    throws ObjectNotReflectableException {
        if(depth == 0)
            return null;
        // Children are reflected with depth-1, so INFINITE_DEPTH (-1) arrives here as -2 and is
        // turned back into -1. Infinite depth therefore never counts down to 0, while any positive
        // depth stops once it reaches 0.
        if(depth == -2)
            depth = INFINITE_DEPTH; // -2 is treated as infinite depth
        String part = tagName; // the tag name as passed in, used to determine the store mode
        if(tagName == null && field != null)
            tagName = field.getName();
        // part keeps the tag name as passed in: null for an object's own fields, "key" or "value"
        // inside containers. Map keys, map values and elements can therefore get a different store
        // mode than the field holding them.
        int fieldStoreMode = getStoreMode(field, part, fieldValue);
        // Modes 0, 1, 2 and 4 write a tag. Mode 3 writes nothing and returns null, and any other
        // value throws.
        switch(fieldStoreMode) {
            case 0:
            case 1:
            case 2:
            case 4:
                Element fieldElement = new Element(tagName);
                if(fieldValue != null) {
                    // The type attribute is written only for non-primitive declared types, and
                    // only when the runtime class name differs from the declared one or
                    // isStoringAllTypes() is set. Restore falls back to the declared type when the
                    // attribute is absent.
                    if(
                        !fieldType.isPrimitive() &&
                        (isStoringAllTypes() || !fieldValue.getClass().getName().equals(fieldType.getName()))
                        ) {
                        fieldElement.setAttribute("type", getStoredClassName(fieldValue.getClass()));
                    }
                } else
                    fieldElement.setAttribute("isNull", "true");
                // Class values are written as their stored class name text and restored through
                // getClassForStoredName, which applies the allowed-class list.
                if(fieldValue instanceof Class) {
                    fieldElement.addContent(getStoredClassName((Class)fieldValue));
                } else {
                    boolean reflectable = isReflectableObject(fieldValue);
                    if(reflectable) {
                        Element fieldValueElement = reflectObject(fieldValue, fieldStoreMode, depth);
                        if(fieldValueElement != null) // may return null value if tag shall not be stored
                            fieldElement.addContent(fieldValueElement);
                    }
                    if(fieldValue != null) {
                        if(Map.class.isInstance(fieldValue)) {
                            Map map = (Map)fieldValue;
                            // Hash-based maps (any class name containing "Hash", e.g. HashMap or
                            // Hashtable) have no stable iteration order, so their entries are
                            // written in key order to give repeatable XML. The sorted copy is used
                            // only if it kept every entry, because keys that compare as equal
                            // collapse into one.
                            if(map.getClass().getName().indexOf("Hash") >= 0 && !(map instanceof LinkedHashMap) && !(map instanceof SameHashMap)) { // a hashmap will not have sorted entries so ensure the keys are sorted; linked maps keep their insertion order
                                Map tree = new TreeMap();
                                try {
                                    tree.putAll(map);
                                    if(tree.size() == map.size()) // keys that compare as equal would lose entries
                                        map = tree;
                                } catch(ClassCastException e) { // keys that are not mutually comparable stay in the map's order
                                } catch(NullPointerException e) { // so does a null key
                                }
                            }
                            for(Iterator it=map.keySet().iterator(); it.hasNext();) {
                                Object key = it.next();
                                Element entryElement = new Element("entry");
                                Element keyElement = reflectField("key",  key, Object.class, field, depth-1);
                                Element valueElement = reflectField("value", map.get(key), Object.class, field, depth-1);
                                // An entry is written only when both key and value produced a tag.
                                // When depth is exhausted or store mode 3 applies, the whole entry
                                // is left out.
                                if(keyElement != null && valueElement != null) {
                                    entryElement.addContent(keyElement);
                                    entryElement.addContent(valueElement);
                                    fieldElement.addContent(entryElement);
                                }
                            }
                        } else if(Collection.class.isInstance(fieldValue)) {
                            Collection collection = (Collection)fieldValue;
                            for(Iterator it=collection.iterator(); it.hasNext();) {
                                Object object = it.next();
                                // Elements are declared as Object, so every non-null element
                                // except a plain Object carries a type attribute.
                                Element valueElement = reflectField("value", object,
                                    Object.class, field, depth-1);
                                if(valueElement != null)
                                    fieldElement.addContent(valueElement);
                            }
                        } else if(fieldValue.getClass().isArray()) { // array support
                            // Entries use the array's component type as declared type, so elements
                            // of primitive arrays carry no type attribute.
                            for(int i=0; i<Array.getLength(fieldValue); i++) {
                                Object arrayValue = Array.get(fieldValue, i); // null entries are stored too, to keep the indices
                                Element valueElement = reflectField("value", arrayValue, fieldValue.getClass().getComponentType(), field, depth-1);
                                if(valueElement != null)
                                    fieldElement.addContent(valueElement);
                            }
                        } else if(!reflectable) { // only use string for non reflectable objects
                            // Non-reflectable values are written as toString() text and restored
                            // by convertValue through a String constructor. The checks below only
                            // warn. With no String constructor but a no-arg one, restore yields a
                            // fresh default instance; with neither, it yields null.
                            fieldElement.addContent(fieldValue.toString());
                            if(!isQuiet()) {
                                Class valueClass = fieldValue.getClass();
                                // Primitive declared types are parsed directly on restore, so they
                                // need no constructor.
                                if(!fieldType.isPrimitive()) {
                                    Class[] paramTypes = new Class[]{String.class};
                                    try {
                                        valueClass.getDeclaredConstructor(paramTypes);
                                    } catch(NoSuchMethodException e) {
                                        try {
                                            valueClass.getDeclaredConstructor(null);
                                            notifyUser("Value for field '" + field + "' (" + tagName + ") will not be restorable.", true);
                                        } catch (NoSuchMethodException e2) {
                                            fieldValue = null;
                                            notifyUser("Value for field '" + field +  "' (" + tagName + ") will be set to null on restore.", true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return fieldElement;

            case 3:
                break;

            default:
                throw new RuntimeException("getStoreMode returned illegal store mode!");
        }
        return null;
    }

    /**
     * Dumps the object instance into an XML dom tree.
     *
     * @param objInstance object instance to reflect
     */
    public Element reflectObject(Object objInstance)
    throws ObjectNotReflectableException {
        // The root is reflected with store mode 0 and no depth limit.
        final Element root = reflectObject(objInstance, 0, INFINITE_DEPTH);
        final int depth = getAllReferencedObjectsStoringDepth();
        // A depth of 0 disables the extra section. Otherwise, objects written only as links are
        // written in full under allReferencedObjects.
        if(depth > 0) {
            Element allReferencedObjects = new Element("allReferencedObjects");
            root.addContent(allReferencedObjects);

            // Candidates are collected before any is reflected, because reflecting registers new
            // values in reflectedValues. Objects first reached during this second round are not
            // queued again.
            Vector toBeReflected = new Vector();

            // collect the objects that were only stored as links so far
            for(Iterator it=iteratorOfValueInfos(); it.hasNext();) {
                ValueInfo info = (ValueInfo)it.next();
                if(!info.stored)
                    toBeReflected.add(info.object);
            }

            // now reflect the objects pointed to by such links
            while(!toBeReflected.isEmpty()) {
                final Object object = toBeReflected.remove(0);
                // depth+1 keeps the object's own tag from using up a level. With a storing depth
                // of 1 the object's field tags are still written, and nested objects appear as
                // tags without fields.
                final Element ref = reflectObject(object, 0, depth+1);
                allReferencedObjects.addContent(ref);
            }
        }
        // Resets the per-call state so the next reflectObject starts with no known objects. Links
        // in this document are only meaningful within it.
        clear(true);
        return root;
    }

    /**
     * Gets the string to be used as id for an object - may be null.
     */
    public String getIDForObject(Object objInstance) {
        Class objClass = objInstance.getClass();
        Object fieldValue = null;
        try {
            try {
                // getMethod finds only public methods, inherited ones included, and a public
                // getID() takes precedence over the field. The result's toString() is the id. With
                // neither a method nor a field, null is returned.
                Method getID = objClass.getMethod("getID", null);
                getID.setAccessible(true);
                fieldValue = getID.invoke(objInstance, null);
            } catch (NoSuchMethodException e) {
                try {
                    Field idField = findDeclaredField(objClass, getIDString());
                    idField.setAccessible(true);
                    fieldValue = idField.get(objInstance);
                } catch (NoSuchFieldException ex) {
                }
            } catch(InvocationTargetException e) {
                if(!isQuiet())
                    notifyUser(e + " while reading id for object " + objInstance + "!", e);
            }
        } catch(IllegalAccessException e) {
            if(!isQuiet())
                notifyUser(e + " while reading id for object " + objInstance + "!", e);
        }
        if(fieldValue != null)
            return fieldValue.toString();
        else
            return null;
    }

    /**
     * Tries to set the ID for a restored object.
     */
    public void setIDForObject(Object objInstance, String id) {
        try {
            // Null and empty ids leave the field untouched.
            if(id != null && !id.equals("")) {
                Class objClass = objInstance.getClass();
                try {
                    Field idField = findDeclaredField(objClass, getIDString());
                    idField.setAccessible(true);
                    Class idClass = idField.getType();
                    // A field type that can hold a String (String, Object, CharSequence, ...) gets
                    // the text as is. Any other type goes through convertValue; for example, an
                    // int ID receives 42 from "42".
                    idField.set(objInstance, idClass.isAssignableFrom(String.class) ? id : convertValue(id, idClass, this, getIDString()));
                } catch (NoSuchFieldException e) {
                    if(!isQuiet())
                        notifyUser("Ignored id for object '" + objInstance + "' as field was not found!", false);
                }
            }
        } catch (IllegalAccessException | InstantiationException e) {
            if(!isQuiet())
                notifyUser("Ignored id for object '" + objInstance + "' due to " + e + ".", false);
        }
    }

    /**
     * Dumps the object instance into an XML dom tree.
     *
     * @param objInstance object instance to reflect
     *
     * @see #reflectField(String, Object, Class, Field, int)
     */
    protected Element reflectObject(Object objInstance, int storeMode, int depth)
    throws ObjectNotReflectableException {
        if(depth == 0)
            return null;
        // check if we have reflected this object before
        ValueInfo info;
        // if none found - create it
        // childs to this object are created below
        if(!hasValueInfo(objInstance) || storeMode == 2) {
            // create the valueinfo for this object
            info = new ValueInfo();
            // Store mode 2 always gets a fresh, unregistered ValueInfo, so the object is written
            // in full on every occurrence and never becomes a link. Store mode 1 on a first
            // encounter registers the object with stored false, meaning only a link has been
            // written so far.
            info.object = objInstance;
            info.stored = storeMode != 1;

            // determine the ID
            String id = getIDForObject(objInstance);
            if((id == null || "".equals(id)) && !isQuiet() && !Collection.class.isInstance(objInstance) && !Map.class.isInstance(objInstance))
                notifyUser("Id for object " + objInstance + " is empty!", false);
            if(id != null && !id.equals(""))
                info.id = id;
            else { // no id given
                if(!isQuiet() && !Collection.class.isInstance(objInstance) && !Map.class.isInstance(objInstance))
                    notifyUser("Id for object " + objInstance + " is empty!", false);
                info.id = null;
            }
            
            if(storeMode != 2)
                putValueInfo(objInstance, info);
        } else {
            info = getValueInfo(objInstance);
            // The map must return the very instance that was put. A map matching by equals would
            // fold two equal but distinct objects into one tag and one link.
            if(info.object != objInstance)
                throw new RuntimeException("The hashmap used to store visited object does not function properly!");
            if(storeMode != 2 && info.stored ) { // we already created this object once, createing it again would  create an endless loop
                // create reference to earlier definition of this object using its id
                storeMode = 1;
            }
        }

        // create the XML for the object unless it is only stored as a link or was created before
        if(storeMode != 1 && info.xml == null) {
            // Marked before the fields are walked. If a field leads back to this object, the
            // nested call sees it as stored and writes a link, which is what ends reference
            // cycles.
            info.stored = true; // make sure nested calls to reflectObject(.) do use link instead of object instance creation for the field
            try {
                Element objElement = null;
                if(!isReflectableObject(objInstance)) {
                        if(objInstance != null)
                            throw new ObjectNotReflectableException(objInstance);
                        else if(!isQuiet())
                            notifyUser("Null value passed to reflectObject!", true);
                        return null;
                } else {
                    initReflectedState(objInstance);
                    Class objClass = objInstance.getClass();
                    objElement = new Element(getStoredClassName(objClass));

                    if(info.id != null)
                        objElement.setAttribute(getIDString(), info.id);
                    Object fieldValue = null;
                    boolean hadIDField = false;
                    TreeSet fieldNames = new TreeSet();
                    for(Class currentClass=objClass; currentClass != null; currentClass = currentClass.getSuperclass()) {
                        Field[] fields = currentClass.getDeclaredFields();
                        for(int fieldNr=0; fieldNr<fields.length; fieldNr++) {
                            Field field = fields[fieldNr];
                            String fieldName = field.getName();
                            // Classes are walked from the runtime class upward, so the most
                            // derived field named getIDString() is skipped as a tag. An ID field
                            // further up is written as an ordinary tag.
                            if(fieldName.equals(getIDString()) && !hadIDField) { // the first ID field is stored as attribute instead of a tag
                                hadIDField = true;
                            } else if(!fieldName.startsWith("this$")) { // don't store the reference to the outer instance
                                // Static and final fields are never written. Transient fields are
                                // written unless getStoreMode(field, null) returns 0.
                                int ignoreWhenHas = Modifier.STATIC | Modifier.FINAL;
                                if(getStoreMode(field, null) == 0)
                                    ignoreWhenHas |= Modifier.TRANSIENT; // transient fields are skipped as well for store mode 0
                                if((field.getModifiers() & ignoreWhenHas) == 0) {
                                    field.setAccessible(true);

                                    fieldValue = field.get(objInstance);
                                    // Unless isStoringDefaultValues() is set, only non-null values
                                    // whose declared type cannot hold a String are always written.
                                    // Primitives, nulls and fields typed String, Object,
                                    // CharSequence or another supertype of String are compared
                                    // with the value in a freshly created instance and left out
                                    // when equal. For example, an int field still 0 after the
                                    // no-arg constructor is omitted, and restore leaves the
                                    // constructor's 0 in place.
                                    boolean storeThis = isStoringDefaultValues() || !field.getType().isPrimitive() && !field.getType().isAssignableFrom(String.class) && fieldValue != null;
                                    if(!storeThis) {
                                        try {
                                            if(fieldValue != null)
                                                storeThis = !fieldValue.equals(getDefaultValue(field, objClass));
                                            else
                                                storeThis = getDefaultValue(field, objClass) != null;
                                        } catch(Exception e) {
                                            storeThis = true; // without a known default the value is stored
                                            if(!isQuiet())
                                                notifyUser("Could not determine default values for fields in " + objClass, true);
                                        }
                                    }
                                    if(storeThis) {
                                        Element fieldElement = reflectField(null, fieldValue, field.getType(), field, depth-1);
                                        if(fieldElement != null) {
                                            // fieldNames holds names already seen in subclasses. A
                                            // field shadowed by a subclass field of the same name,
                                            // or an ID field above the first one, gets
                                            // declaringClass so that restore picks that class
                                            // instead of the most derived match.
                                            if(currentClass != objClass && (fieldName.equals(getIDString()) || fieldNames.contains(fieldName))) // store the class name to which the field belongs if a field with same name exists in a subclass
                                                fieldElement.setAttribute("declaringClass", getStoredClassName(currentClass));
                                            objElement.addContent(fieldElement);
                                        }
                                    }
                                }
                                fieldNames.add(fieldName);
                            }
                        }
                    }
                    fieldNames.clear();
                    // store object as content of the new tag
                    info.xml = objElement;
                }
            } catch(IllegalAccessException e) {
                throw new ObjectNotReflectableException(objInstance, e);
            }
        }
        if(storeMode != 1) {
            return info.xml; // may return null value if tag shall not be stored
        } else {
            // A link tag is named after the link's class and carries the link's string form as
            // targetID. Restore resolves that value through getLinkTo.
            Link linkObject = getLinkFactory().createLinkTo(objInstance, info.id);
            if(linkObject == null)
                throw new NullPointerException("Link must not be null!");
            Element elem = new Element(getStoredClassName(linkObject.getClass()));
            elem.setAttribute("targetID", linkObject.toString());
            return elem;
        }
    }

    public LinkFactory getLinkFactory() {
        if(linkFactory == null) {
            linkFactory = new LinkFactory();
            linkFactory.setQuiet(isQuiet());
        }
        return linkFactory;
    }

    public void setLinkFactory(LinkFactory linkFactory) {
        this.linkFactory = linkFactory;
    }

    /**
     * Finds a field with given name.
     */
    private Field findDeclaredField(Class objClass, String fieldname) throws NoSuchFieldException {
        // Searches the class and then its superclasses, so the most derived declaration of the
        // name wins.
        Class currentClass = objClass;
        while(currentClass != null) {
            try {
                return currentClass.getDeclaredField(fieldname);
            } catch (NoSuchFieldException e) {
                currentClass = currentClass.getSuperclass();
            }
        }
        throw new NoSuchFieldException(fieldname);
    }

    /**
     * Finds a field with given name and declaring class.
     */
    protected Field findDeclaredField(Class objClass, String fieldname, String declaringClass) throws NoSuchFieldException {
        Class currentClass = objClass;
        while(currentClass != null) {
            // With a declaringClass, given in stored-name form, only that class in the hierarchy
            // is searched. With null, the most derived match wins.
            if(declaringClass == null || getStoredClassName(currentClass).equals(declaringClass)) {
                try {
                    return currentClass.getDeclaredField(fieldname);
                } catch (NoSuchFieldException e) {
                }
            }
            currentClass = currentClass.getSuperclass();
        }
        throw new NoSuchFieldException(fieldname);
    }

    /** Adds instance as singletons for the given class. */
    public static void addToSingletons(Class cls, Object instance) {
        // Singletons are static and shared by every XMLReflect instance. A later call for the same
        // class replaces the earlier instance.
        if(instance != null) {// null instances are not added
            if(singletons == null)
                singletons = new HashMap();
            singletons.put(cls, instance);
        }
    }

    /**
     * Creates a new instance for given class.
     *
     * @return  object instance
     */
    public Object createObjectInstance(Class objClass)
        throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // Lookup is by exact class, so a subclass of a registered class is constructed normally. A
        // registered instance is also what getDefaultValue compares fields against.
        Object singletonInstance = getFromSingletons(objClass);
        if(singletonInstance != null) { // object already found, return same instance
            return singletonInstance;
        }

        // Requires a no-arg constructor, which may be private. Otherwise NoSuchMethodException is
        // thrown.
        Constructor objConstructor = objClass.getDeclaredConstructor(null);
        objConstructor.setAccessible(true);
        return objConstructor.newInstance(null);
    }

    /** 
     * Returns the singleton object instance for the given class. 
     */
    public static Object getFromSingletons(Class objClass) {
        return singletons != null ? singletons.get(objClass) : null;
    }

////////////////////////////////////////////////////////////

    /**
     * Restores the object from its dump stored in a DOM.
     *
     * @param   subTag  DOM object to read
     *
     * @return the restored value
     */
    public Object reflectXMLField(Element subTag, Class fieldClass, Object declaringObject)
        throws ObjectNotReflectableException {
            // Restoring runs twice over the same tag. The first pass, without resolving links,
            // creates every object and registers each ID with the link factory. The second pass
            // reuses those instances through reflectedXML, so links can resolve to objects
            // anywhere in the tree, including ones that appear later in the document.
            try {
                reflectXMLField(subTag, fieldClass, false, declaringObject);
                return reflectXMLField(subTag, fieldClass, true, declaringObject);
            } catch(InstantiationException e) {
                throw new ObjectNotReflectableException(e);
            } catch(IllegalAccessException e) {
                throw new ObjectNotReflectableException(e);
            }
    }

    /**
     * Restores a field value from its tag; links are only resolved if resolveLinks is set.
     */
    private Object reflectXMLField(Element subTag, Class fieldClass, boolean resolveLinks, Object declaringObject)
        throws ObjectNotReflectableException, InstantiationException, IllegalAccessException {
            // determine the type of the object that shall be set into this field
            Class valueClass = null;
            // Any isNull attribute means null, whatever its value.
            final String isNullString = subTag.getAttributeValue("isNull");
            if(isNullString != null) // tag marked as null
                return null;
            String storedType = subTag.getAttributeValue("type");
            String fieldName = subTag.getName();
            try {
                if(storedType != null && !storedType.equals("")) {
                    valueClass = getClassForStoredName(storedType);
                    // A stored type that does not fit the declared field type is ignored, and the
                    // declared type is used instead.
                    if(!fieldClass.isAssignableFrom(valueClass)) {
                        if(!isQuiet())
                            notifyUser("Field " + subTag.getName() + " does not have type " + valueClass.getName() + ". Try to use " + fieldClass.getName() +" instead.", true);
                        valueClass = fieldClass;
                    }
                } else {
                    valueClass = fieldClass;
                    storedType = "";
                }
                if(Class.class.isAssignableFrom(valueClass)) {
                    String className = subTag.getText();
                    // Also accepts the "class a.b.C" text form.
                    if(className.startsWith("class "))
                        className = className.substring(6);
                    return getClassForStoredName(className);
                }
                // The existing singleton is returned as is, and the tag's content is not applied
                // to it.
                Object onlyInstance = getFromSingletons(valueClass);
                if(onlyInstance != null) // exists already, take existing instances instead of creating new instances for this object
                    return onlyInstance;
            } catch(Exception e) {
                notifyUser("Was not able to find class '" + subTag.getText() + "'.", true);
                // Any failure above, including a class rejected by the allowed list, yields null
                // in tolerant mode and an exception otherwise.
                if(isTolerant()) {
                    if(!isQuiet() && L.isEnabledFor(Priority.INFO))
                        notifyUser("Class reference '" + subTag.getText() + "' discarded due to " + e, e.getCause());
                    return null;
                } else
                    throw new ObjectNotReflectableException(valueClass, e);
            }

            Object fieldValue;

            // create object of type defined by class attribute (may differ from declared type)
            boolean reflectable = isReflectable(valueClass);
            boolean haveAdditionalChildren = false;
            // A reflectable value lives in the first child element. Further child elements only
            // cause a warning, except for maps, collections and arrays, whose children are their
            // entries.
            if(!reflectable) {
                fieldValue = null;
            } else {
                // getting the sub-child this object links to
                Element firstChild = null;
                // select first element among children
                List children = subTag.getChildren();
                if(children.size() > 0) {
                    for(int i=0; i<children.size(); i++) {
                        Object child = children.get(i);
                        if(child instanceof Element)
                            if(firstChild == null)
                                firstChild = (Element)child;
                            else {
                                haveAdditionalChildren = true; // store this information for the warning below
                                break;
                            }
                    }
                }
                // continue with linked object
                if(firstChild != null) {
                    fieldValue = reflectXMLObject(firstChild, resolveLinks);
                    // On the first pass a link child gives null, so this warning is only raised
                    // once links are resolved.
                    if(fieldValue == null && resolveLinks && !isQuiet())
                        notifyUser("restored null from non empty tag " + subTag + " (contains:" + subTag.getContent() + ")!", true);
                } else
                    fieldValue = null;
            }

            // for reflectable classes fieldValue now holds the object already being correctly reflected
            Object collection = !reflectable ? null : fieldValue;
            // Non-reflectable maps and collections are created through their no-arg constructor,
            // which may be private.
            if((Map.class.isAssignableFrom(valueClass) || Collection.class.isAssignableFrom(valueClass)) && !reflectable) {
                Constructor ctor;
                try {
                    ctor = valueClass.getDeclaredConstructor(null);
                    ctor.setAccessible(true);
                    collection = ctor.newInstance(null);
                    fieldValue = collection;
                } catch (NoSuchMethodException e) {
                    throw new ObjectNotReflectableException(valueClass, e);
                } catch (InvocationTargetException e) {
                    throw new ObjectNotReflectableException(valueClass, e);
                }
            }

            if(Map.class.isAssignableFrom(valueClass)) { // maps store their entries in <entry> tags
                haveAdditionalChildren = false;
                for(Iterator it = subTag.getChildren().iterator();it.hasNext();) {
                    Object child = it.next();
                    if(child instanceof Element) {
                        Element slotElement = (Element)child;
                        if(slotElement.getName().equals("entry")) {
                            Element keyElement = slotElement.getChild("key");
                            Element valueElement = slotElement.getChild("value");
                            if(keyElement != null) {
                                // On the first pass keys and values are walked only so that their
                                // objects get created and their IDs registered. A key that is a
                                // link is still null then, which is why entries are put only on
                                // the second pass.
                                Object key = reflectXMLField(keyElement, Object.class, resolveLinks, declaringObject);
                                if(key == null && resolveLinks && !isQuiet()) {
                                    notifyUser("Discarded key for a " + fieldClass.getName() + " as it evaluated to null!", false);
                                } else {
                                    Object value;
                                    if(valueElement != null)
                                        value = reflectXMLField(valueElement, Object.class, resolveLinks, declaringObject);
                                    else
                                        value = null;
                                    if(resolveLinks)
                                        if(value != NONE && key != NONE)
                                            ((Map)collection).put(key, value);
                                }
                            } else if(isTolerant()) {
                                if(!isQuiet())
                                    notifyUser("Key tag for an entry in field '" + fieldName + "' not found - entry was discarded.", true);
                            } else {
                                throw new ObjectNotReflectableException(slotElement);
                            }
                        }
                    }
                }
            } else if(Collection.class.isAssignableFrom(valueClass)) {
                haveAdditionalChildren = false;
                for(Iterator it = subTag.getChildren().iterator();it.hasNext();) {
                    Object child = it.next();
                    if(child instanceof Element) {
                        Element slotElement = (Element)child;
                        if(slotElement.getName().equals("value")) {
                            Object object = reflectXMLField(slotElement, Object.class, resolveLinks, declaringObject);
                            if(object == null && resolveLinks && !isQuiet()) {
                                notifyUser("restored null object from " + toString(slotElement, true), true);
                            }
                            // null elements are written with isNull but are not added back.
                            if(resolveLinks && object != null && object != NONE)
                                ((Collection)collection).add(object);
                        }
                    }
                }
            } else if(valueClass.isArray()) {
                haveAdditionalChildren = false;
                // Only element children are counted, matching the value tags written. Text between
                // them is ignored.
                int length = 0;
                for(Iterator it = subTag.getChildren().iterator();it.hasNext();) {
                    Object child = it.next();
                    if(child instanceof Element)
                        length++;
                }
                fieldValue = Array.newInstance(valueClass.getComponentType(), length);
                int index = -1;
                for(Iterator it = subTag.getChildren().iterator();it.hasNext();) {
                    Object child = it.next();
                    if(child instanceof Element) {
                        Element slotElement = (Element)child;
                        // the order of elements in XML is the array order
                        index++;
                        Object entry = reflectXMLField(slotElement, valueClass.getComponentType(), resolveLinks, declaringObject);
                        // The array is rebuilt on each pass. Only the second pass fills it, and
                        // that array is the one returned.
                        if(resolveLinks)
                            if(entry != NONE)
                                Array.set(fieldValue, index, entry);
                    }
                }
            } else if(!reflectable) { // not reflectable and non-collection, use String constructor
                if(!isQuiet() && subTag.getChildren().size() > 0)
                    notifyUser("Sub tags of '" + fieldName + "' are discarded as type " + valueClass.getName() + " has no handling for sub tags.", true);
                String fieldValueString = subTag.getText();
                fieldValue = convertValue(fieldValueString, valueClass, this, fieldName);
            }
            if(haveAdditionalChildren && !isQuiet())
                notifyUser("Additional children found in tag " + subTag + ".", true);

            return fieldValue;
    }

    /**
     * Returns the value converted to an object of type valueClass using the string only constructor for valueClass.
     */
    public static Object convertValue(String valueString, Class valueClass) throws IllegalAccessException, InstantiationException {
        return convertValue(valueString, valueClass, null, null);
    }

    /**
     * Converts a string into a value of the given class.
     *
     * @param xmlReflect may be null for quiet usage
     * @param fieldName not required
     */
    public static Object convertValue(String valueString, Class valueClass, XMLReflect xmlReflect, String fieldName) throws IllegalAccessException, InstantiationException {
        Object fieldValue;
        // Empty text gives "" for String and null for every other type, wrappers included. A null
        // value itself is stored with isNull instead.
        if(!valueString.equals("")) {
            Class[] paramTypes = new Class[]{String.class};
            try {
                try {
                    // Primitives are converted with the wrapper's valueOf, and a char needs
                    // exactly one character. A malformed number throws NumberFormatException to
                    // the caller.
                    if(valueClass.isPrimitive()) { // primitives have no suitable constructor
                        final String fieldClassName = valueClass.getName();
                        if(fieldClassName.equals("boolean"))
                            fieldValue = Boolean.valueOf(valueString);
                        else if(fieldClassName.equals("byte"))
                            fieldValue = Byte.valueOf(valueString);
                        else if(fieldClassName.equals("char")) {
                            if(valueString.length() != 1)
                                throw new IllegalArgumentException("Values for char fields may only be one charater long");
                            fieldValue = new Character(valueString.charAt(0));
                        } else if(fieldClassName.equals("double"))
                            fieldValue = Double.valueOf(valueString);
                        else if(fieldClassName.equals("float"))
                            fieldValue = Float.valueOf(valueString);
                        else if(fieldClassName.equals("int"))
                            fieldValue = Integer.valueOf(valueString);
                        else if(fieldClassName.equals("long"))
                            fieldValue = Long.valueOf(valueString);
                        else if(fieldClassName.equals("short"))
                            fieldValue = Short.valueOf(valueString);
                        else
                            throw new RuntimeException("Unhandled primitive type " + fieldClassName + "!");
                    } else {
                        // Uses the declared String constructor, which may be private.
                        final Constructor valueConstructor = valueClass.getDeclaredConstructor(paramTypes);
                        Object[] params = new Object[]{valueString};
                        valueConstructor.setAccessible(true);
                        try {
                            fieldValue = valueConstructor.newInstance(params);
                        } catch(NumberFormatException e) {
                            if(xmlReflect != null && xmlReflect.isTolerant())
                                xmlReflect.notifyUser("Value '" + valueString + "' discarded due to exception in constructor for field '" + fieldName + "' of type " + valueClass.getName() + ".", e);
                            else
                                throw new RuntimeException("Failed to convert to " + valueClass.getName(), e);
                            fieldValue = null;
                        }
                    }
                } catch (NoSuchMethodException e) {
                    // Without an XMLReflect there is nobody to notify, so a missing String
                    // constructor throws. With one, the text is dropped and a no-arg instance
                    // returned, or null if there is none.
                    try {
                        if(xmlReflect == null)
                            throw new RuntimeException("Value '" + valueString + "' cannot be converted due to missing constructor of type " + valueClass.getName() + ".");
                        Constructor valueConstructor = valueClass.getDeclaredConstructor(null);
                        valueConstructor.setAccessible(true);
                        fieldValue = valueConstructor.newInstance(null);
                        if(!xmlReflect.isQuiet())
                            xmlReflect.notifyUser("Value '" + valueString + "' discarded due to missing constructor for field '" + fieldName + "' of type " + valueClass.getName() + ".", true);
                    } catch(NoSuchMethodException e2) {
                        fieldValue = null;
                        if(xmlReflect != null && !xmlReflect.isQuiet())
                            xmlReflect.notifyUser("Value '" + valueString + "' discarded due to missing default constructor for field '" + fieldName + "' of type " + valueClass.getName() + ". Field set to null.", true);
                        else if(xmlReflect == null)
                            throw new RuntimeException("Value '" + valueString + "' connot be converted due to missing default constructor for of type " + valueClass.getName() + ".");
                    }
                }
            } catch (InvocationTargetException e) {
                // An exception thrown inside the constructor gives null in tolerant mode.
                if(xmlReflect != null && xmlReflect.isTolerant()) {
                    if(!xmlReflect.isQuiet())
                        xmlReflect.notifyUser("Value '" + valueString + "' for field '" + fieldName + "' discarded due to " + e + " caused by:", e.getCause());
                    fieldValue = null;
                } else {
                    throw new ObjectNotReflectableException(valueClass, e);
                }
            }
        } else { // no text
            if(String.class.equals(valueClass)) // empty strings shall be never null
                fieldValue = "";
            else
                fieldValue = null; // null for any non string type
        }
        return fieldValue;
    }

    /**
     * Restores a dumped object from an XML dom tree.
     *
     * @param   xml        DOM to read
     *
     * @return restored object
     */
    public Object reflectXMLObject(Element xml) throws ObjectNotReflectableException {
        // Same two-pass scheme as reflectXMLField: the first call only builds instances and
        // registers IDs, and the second resolves links and sets the reference fields. clear(true)
        // then drops the element cache and the link factory's registrations, so the next restore
        // starts empty.
        reflectXMLObject(xml, false);
        Object obj = reflectXMLObject(xml, true);
        clear(true);
        return obj;
    }

    /**
     * Restores a dumped object form an XML dom tree
     *
     * @see #reflectXMLObject(Element)
     */
    private Object reflectXMLObject(Element xml, boolean resolveLinks)
    throws ObjectNotReflectableException {
        // The second pass finds the instance created for this element in the first pass and fills
        // it again, this time with links resolved.
        Object objInstance = reflectedXML.get(xml);
        Class objClass = getClassForStoredName(xml.getName());

        // create the object with a suitable constructor
        if(Link.class.isAssignableFrom(objClass)) { // link class name is stored instead of real name
            if(resolveLinks) {
                Link link = getLinkFactory().getLinkTo(xml.getAttributeValue("targetID"), objClass, this);
                objInstance = link.getTarget();
            } else
                objInstance = null;
        } else if(!isReflectable(objClass)) {
            throw new ObjectNotReflectableException(objClass);
        } else try {
            if(objInstance == null) {
                objInstance = createObjectInstance(objClass);
                reflectedXML.put(xml, objInstance);
            }

            // restore field values from xml-representation
            String id = xml.getAttributeValue(getIDString());
            // Without restoringIDs, the ID attribute still registers the object for links below,
            // but the object's own ID field keeps its constructed value.
            if(isRestoringIDs())
                setIDForObject(objInstance, id);
            List subTags = xml.getChildren();

            for(Iterator it = subTags.iterator();it.hasNext();) {
                Object child = it.next();
                if(child instanceof Element) {
                    Element subTag = (Element)child;
                    String fieldName = subTag.getName();
                    try {
                        Field field = findDeclaredField(objClass, fieldName, subTag.getAttributeValue("declaringClass"));
                        field.setAccessible(true);
                        final Class fieldClass = field.getType();
                        // Reference fields are only assigned on the second pass. Primitive fields
                        // are parsed and set on both passes, which gives the same result.
                        if(!fieldClass.isPrimitive()) {
                            final Object fieldValue = reflectXMLField(subTag, fieldClass, resolveLinks, objInstance);
                            if(fieldValue != NONE && resolveLinks)
                                changeFieldValue(field, objInstance, fieldValue);
                        } else {
                            final String fieldClassName = fieldClass.getName();
                            final String fieldValueString = subTag.getText();
                            try {
                                // Boolean.valueOf treats "true" in any case as true and anything
                                // else, including empty text, as false.
                                if(fieldClassName.equals("boolean"))
                                    field.setBoolean(objInstance, Boolean.valueOf(fieldValueString).booleanValue());
                                else if(fieldClassName.equals("byte"))
                                    field.setByte(objInstance, Byte.parseByte(fieldValueString));
                                else if(fieldClassName.equals("char")) {
                                    if(fieldValueString.length() != 1)
                                        throw new IllegalArgumentException("Values for char fields may only be one charater long");
                                    field.setChar(objInstance, fieldValueString.charAt(0));
                                } else if(fieldClassName.equals("double"))
                                    field.setDouble(objInstance, Double.parseDouble(fieldValueString));
                                else if(fieldClassName.equals("float"))
                                    field.setFloat(objInstance, Float.parseFloat(fieldValueString));
                                else if(fieldClassName.equals("int"))
                                    field.setInt(objInstance, Integer.parseInt(fieldValueString));
                                else if(fieldClassName.equals("long"))
                                    field.setLong(objInstance, Long.parseLong(fieldValueString));
                                else if(fieldClassName.equals("short"))
                                    field.setShort(objInstance, Short.parseShort(fieldValueString));
                                else
                                    throw new RuntimeException("Unhandled primitive type " + fieldClassName + "!");
                            } catch(NumberFormatException e) {
                                // A number that does not parse leaves the field at its constructed
                                // value.
                                if(!isQuiet()) {
                                    notifyUser("Value discarded due to NumberFormatException '" + objInstance.toString() + "." + fieldName + "'.", true);
                                }
                            }
                        }
                    } catch(NoSuchFieldException e) { // called when a subtag refers to a field name that does not exist in the object any more
                        // A tag named ___optional___ must carry a type attribute. It is handed to
                        // handleOptionalTag instead of being matched to a field.
                        if("___optional___".equals(fieldName)) {
                            handleOptionalTag(subTag, subTag.getAttribute("type").getValue(), objInstance, resolveLinks);
                        } else if(!isQuiet())
                            notifyUser("Value discarded due to missing field '" + objInstance.toString() + "." + fieldName + "'.", true);
                    } catch(IllegalArgumentException e) {
                        if(!isQuiet())
                            notifyUser("Wrong type for field (IllegalArgumentException) '" + objInstance.toString() + "." + fieldName + "'.", true);
                    }
                }
            }
            // Registering already on the first pass is what lets links anywhere in the document
            // resolve on the second.
            if(id != null && !id.equals("")) { // register the object under its id
                getLinkFactory().createLinkTo(objInstance, id);
            }
            // Runs once, after the second pass, when every field has been set.
            if(resolveLinks) // perform secondary initialization required after restore
                initTransientState(objInstance);
        }
        catch(IllegalAccessException e) {
            throw new ObjectNotReflectableException(objClass, e);
        } catch(InstantiationException e)  {
            throw new ObjectNotReflectableException(objClass, e);
        } catch(SecurityException e)  {
            throw new ObjectNotReflectableException(objClass, e);
        } catch(NoSuchMethodException e) {
            throw new ObjectNotReflectableException(objClass, e);
        } catch(InvocationTargetException e) {
            if(isTolerant()) {
                if(!isQuiet()) {
                    notifyUser("Value discarded due to InvocationTargetException:", e);
                }
                return null;
            } else {
                throw new ObjectNotReflectableException(objClass, e);
            }
        }
        return objInstance;
    }

    protected void changeFieldValue(Field field, Object objInstance, Object fieldValue) throws IllegalAccessException {
        // When the accessor fails, the field is written directly, so the value is set either way.
        if(!isUsingSetters()) {
            field.set(objInstance, fieldValue);
        } else {
            try {
                AccessorMethodsUtilizer.setField(objInstance, field.getName(), fieldValue);
            } catch(AccessorException e) {
                if(L.isEnabledFor(Priority.INFO))
                    L.info("accessor not used due to exception: " + e.getMessage());
                field.set(objInstance, fieldValue);
            }
        }
    }

    public boolean isQuiet() {
        return quiet;
    }

    /**
     * A quiet instance suppresses most notifications.
     */
    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
        // Creates the link factory if needed so it shares the setting. A factory passed to
        // setLinkFactory keeps its own setting until setQuiet is called again.
        getLinkFactory().setQuiet(quiet);
    }

    public boolean isTolerant() {
        return tolerant;
    }

    /**
     * A tolerant XMLReflect discards broken values instead of throwing.
     * If tolerant is false XMLReflect will throw rather soon.
     */
    public void setTolerant(boolean tolerant) {
        this.tolerant = tolerant;
    }

    public boolean isStoringAllTypes() {
        return storingAllTypes;
    }

    /** Set whether the type attribute is stored even if it matches the declared type */
    public void setStoringAllTypes(boolean storingAllTypes) {
        this.storingAllTypes = storingAllTypes;
    }

    public boolean isStoringDefaultValues() {
        return storingDefaultValues;
    }

    public void setStoringDefaultValues(boolean storingDefaultValues) {
        this.storingDefaultValues = storingDefaultValues;
    }

    /**
     * Per reflected object: its id, the element written for it, and whether it has been written in
     * full (stored) or so far only as a link.
     */
    protected class ValueInfo {
        Element xml;
        String id;
        Object object;
        boolean stored; // is true once an object was stored using this

        ValueInfo(Element xml, String id, Object object) {
            this.xml = xml;
            this.id = id;
            this.stored = false;
            this.object = object;
        }

        ValueInfo() {
        }
    }

    private boolean isReflectableObject(Object object) {
        if(object != null)
            return isReflectable(object.getClass());
        else
            return false;
    }

    /**
     * Returns the name of the id attribute used to store the objects ID.
     */
    protected String getIDString() {
        return "ID";
    }

    /**
     * Removes all cross references to stored values to allow garbage collector
     * to cleanup the memory used.
     */
    public void removeYou() {
        // Unlike clear, this also forgets which messages were already logged and drops the link
        // factory, including one set through setLinkFactory.
        if(reflectedValues != null)
            reflectedValues.clear();
        if(reflectedXML != null)
            reflectedXML.clear();
        if(classDefaultValues != null)
            classDefaultValues.clear();
        if(alreadyNotified != null)
            alreadyNotified.clear();
        linkFactory = null;
    }

    /**
     * Removes all cross references to stored values to allow the GC to cleanup
     * the memory used.
     *
     * May be called to force an explicit "cleanup".
     */
    public void clear(boolean clearLinksToRestoredObjects) {
        // reflectedValues is set to null rather than emptied, which getValueInfo, putValueInfo and
        // hasValueInfo treat as empty. Logged messages stay remembered, so a repeated message is
        // still suppressed.
        reflectedValues = null;
        reflectedXML.clear();
        classDefaultValues.clear();
        if(clearLinksToRestoredObjects)
            getLinkFactory().clear();
    }

    /**
     * Restores an object from an XML string.
     * @param restoreIDs if true fields in restored objects called 'ID' will be set
     *                   to the values read from the XML file
     */
    public Object reflectXML(String xmlAsString, boolean restoreIDs) {
        try {
            // The setting stays on the instance after this call.
            setRestoringIDs(restoreIDs);

            // parse the string into a DOM tree
            SAXBuilder builder = new SAXBuilder();
            // external entities and DTDs are never loaded
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document doc = builder.build(new StringReader(xmlAsString));

            return reflectXMLObject(doc.getRootElement());
        } catch(JDOMException e) {
            throw new RuntimeException("String value could not be parsed as XML correctly.", e);
        } catch(IOException e) {
            throw new RuntimeException("Failed to read XML.", e);
        }
    }

    public String toString(Object object) {
        return toString(reflectObject(object));
    }

    public String toString(Element element, boolean newLines, boolean documentHeader) {
        XMLOutputter xmlOutputter = new XMLOutputter();
        xmlOutputter.setNewlines(newLines);
        xmlOutputter.setIndent(newLines ? " " : null);
        String text;
        if (documentHeader)
            text = xmlOutputter.outputString(new Document(element));
        else
            text = xmlOutputter.outputString(element);

        // Output then uses '\n' line ends only.
        return text.replaceAll("\r",""); // remove carriage returns
    }

    public String toString(Element element) {
        return toString(element, true, true);
    }

    /**
     * Returns the XML contained in the given element as string.
     * @param singleLine write all nested elements and text into a single line
     */
    public String toString(Element element, boolean singleLine) {
        if(!singleLine)
            return toString(element);
        XMLOutputter xmlOutputter = new XMLOutputter();
        return xmlOutputter.outputString(element);
    }

    public boolean isRestoringIDs() {
        return restoringIDs;
    }

    /**
     * If this is set to true the restoring process will set IDs of objects.
     *
     * When the switch is activated the `ID' field will be initialized during
     * restoring. This will only happen for fields with name `ID' and supports
     * inherited `ID' fields.
     */
    public void setRestoringIDs(boolean restoringIDs) {
        this.restoringIDs = restoringIDs;
    }

    public void setAllReferencedObjectsStoringDepth(int depth) {
        allReferencedObjectsStoringDepth = depth;
    }

    /**
     * @see #setAllReferencedObjectsStoringDepth(int)
     */
    public int getAllReferencedObjectsStoringDepth() {
        return allReferencedObjectsStoringDepth;
    }

    /**
     * Get's the default value for a class field.
     *
     * Will not set the fields value for you.
     */
    public Object getDefaultValue(Field field, Class objClass) {
        // Defaults are cached per class until clear. The map is stored before the instance is
        // created, so a failed construction is not retried until then.
        HashMap defaultValues = (HashMap)classDefaultValues.get(objClass);
        if(defaultValues == null) {
            defaultValues = new HashMap();
            classDefaultValues.put(objClass, defaultValues);
            try {
                // Computing defaults constructs a real instance through createObjectInstance,
                // which runs its constructor or returns a registered singleton.
                Object defaultObj = createObjectInstance(objClass);
                for(Class currentClass=objClass; currentClass != null; currentClass = currentClass.getSuperclass()) {
                    Field[] fields = currentClass.getDeclaredFields();
                    for(int fieldNr=0; fieldNr<fields.length; fieldNr++) {
                        Field foundField = fields[fieldNr];
                        foundField.setAccessible(true);
                        // Keys cover the fields of the class and all its superclasses, so
                        // inherited fields find their default too.
                        defaultValues.put(foundField, foundField.get(defaultObj));
                    }
                }
            }
            catch(Exception e)
            { throw new RuntimeException(e); }
        }
        return defaultValues.get(field);
    }

    protected void notifyUser(String message, boolean warn) {
        // Each distinct message is logged at most once per instance until removeYou. It is
        // recorded even when the log level hides it.
        if(!alreadyNotified.contains(message)) {
            alreadyNotified.add(message);
            if(L.isEnabledFor(warn ? Priority.WARN : Priority.INFO)) {
                if(warn)
                    L.warn(message);
                else
                    L.info(message);
            }
        }
    }

    protected void notifyUser(String message, Throwable t) {
        if(!alreadyNotified.contains(message)) {
            alreadyNotified.add(message);
            if(L.isEnabledFor(Priority.ERROR))
                L.warn(message, t);
        }
    }

    public ClassLoader getClassLoader() {
        // Without an explicit loader, the loader of this object's runtime class is used.
        return classLoader != null ? classLoader : getClass().getClassLoader();
    }

    /**
     * Sets a classloader to use for loading (restoring) objects.
     *
     * Uses the classloader of this class if nothing is set.
     */
    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }
}
