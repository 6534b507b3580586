package de.zenvarix.xmlreflect.util;

import de.zenvarix.xmlreflect.util.errors.AccessorException;
import de.zenvarix.xmlreflect.util.errors.AccessorInvocationException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This utility class supports access to types properties via methods named
 * like <code>getPropertyName()</code> or <code>setPropertyName(Type)</code>.
 * The utilization of such methods is also called <em>Reflection</em>
 * <ol>
 * <li>On every access the exact method is looked up by name from the
 * type of the object to be processed.</li>
 * <li>When accessing a method via the reflection interface Level
 * (1), the same parameters apply as in the case of direct 
 * member access.</li>
 * <li>Special mechanisms such as 
 * a) access to non-public methods
 * b) by overloading,
 * c) by inheritance the call can be modified, or even don't work (any more).</li>
 * </ol>
 * This class is only for internal use and should not be modified!
 */
public class AccessorMethodsUtilizer {

    /**
     * Retrieves the value of the field fixed by name from the
     * specified <code>object</code>.
     *
     * <p> If the field has a primitive type, the value is wrapped in an
     *  object before being returned. </p>
     *
     * <p> Backwards compatibility:
     *     If there is no method <code>getName</code>, a method
     *     <code>isName</code> is tried instead.
     * </p>
     *
     * @param  object
     *			The object from which the value of the field is
     *          requested
     * @param  fieldName
     *			The name of the field which is to be accessed
     * @return An object which is alaos, if an atomic type was accessed
     *         a wrapper.
     * @exception  IllegalArgumentException on internal error
     * @exception  AccessorException		   if requested property not found,
     *                          either because there is no valid
     *				        <code>getXXX()</code> method, instead
     *					allegalaccess, or via an
     *					<em>illegally</em> parameterized method.
     * @exception  AccessorInvocationException if an error occurs on calling
     *                          <code>getXXX()</code>.
     */
    public static Object getField(Object object, String fieldName) {
        // A null object yields null without any lookup. The first letter is upper-cased for the
        // method name, so "count" looks up getCount(), then isCount().
        if (object == null) return null;
        try {
            String capitalized = fieldName.substring(0, 1).toUpperCase()
                    + fieldName.substring(1);
            String methodName = "get" + capitalized;
            Class theClass = object.getClass();
            Method method;
            try {
                // Only public methods, inherited ones included, are found. A null parameter-type
                // array means a method without parameters.
                method = theClass.getMethod(methodName, null);
            } catch (NoSuchMethodException nsme) {
                // get-method not found, check if 'is'-method exists
                methodName = "is" + capitalized;
                // If the is-method is also missing, its NoSuchMethodException goes to the outer
                // catch and becomes an AccessorException.
                method = theClass.getMethod(methodName, null);
            }
            // Invoked without arguments. A primitive return value comes back boxed, e.g. int as
            // Integer.
            return method.invoke(object, null);
        } catch (NoSuchMethodException nsme) {
            throw new AccessorException(
                    "Could not find getter for field " + fieldName, nsme);
        } catch (IllegalAccessException iae) {
            throw new AccessorException(
                    "Could not access getter for field " + fieldName, iae);
        } catch (InvocationTargetException ite) {
            // The getter's own exception is passed on as the cause, not the reflection wrapper
            // around it.
            throw new AccessorInvocationException(
                    "Could not invoke getter for field " + fieldName, ite.getCause());
        }
    }

    /**
     * Retrieves the value of the (qualified) field fixed by name from the
     * object.
     *
     * @see #getField(Object,String)
     * @param  object
     *			The object from which the value of the field is
     *          requested
     * @param  fieldName
     *			The name of the field which is to be accessed
     * @param  key
     *			The key to the requested element of the qualified field.
     * @return An object which is alaos, if an atomic type was accessed
     *         a wrapper.
     * @exception  IllegalArgumentException on internal error
     * @exception  AccessorException		   if requested property not found,
     *                          either because there is no valid
     *				        <code>getFromXXX()</code> method
     *					or allegalaccess, or via an
     *					<em>illegally</em> parameterized method.
     * @exception  AccessorInvocationException if an error occurs on calling
     *                          <code>getFromXXX()</code>.
     */
    public static Object getQualifiedField(Object object, String fieldName, Object key) {
        // A null object yields null. The key must not be null, because its runtime class selects
        // the getFrom method.
        if (object == null) return null;
        try {
            String capitalized = fieldName.substring(0, 1).toUpperCase()
                    + fieldName.substring(1);
            String methodName = "getFrom" + capitalized;
            Class theClass = object.getClass();
            Method method = null;
            Method tempMethod;

            // Public methods only, inherited ones included.
            Method[] methods = theClass.getMethods();
            // There is no break. If several one-parameter overloads accept the key, the last one
            // in getMethods order wins, and that order is not specified.
            for (int i = 0; i < methods.length; i++) {
                tempMethod = methods[i];
                if (tempMethod.getName().equals(methodName)) {
                    Class[] paramTypes = tempMethod.getParameterTypes();
                    if (paramTypes.length == 1
                            && paramTypes[0].isAssignableFrom(key.getClass())) {
                        method = tempMethod;
                    }
                }
            }
            if (method == null)
                throw new AccessorException("Could not find add method for qualified field "
                        + fieldName + " with type " + key.getClass().getName(), null);

            Object[] params = {key};
            return method.invoke(object, params);
        } catch (IllegalAccessException iae) {
            throw new AccessorException(
                    "Could not access getter for qualified field " + fieldName, iae);
        } catch (InvocationTargetException ite) {
            // The invoked method's own exception becomes the cause.
            throw new AccessorInvocationException(
                    "Could not invoke getter for qualified field " + fieldName, ite.getCause());
        }
    }

    /**
     * Sets the field fixed by name to <code>newValue</code> for the
     * specified <code>object</code>.  The new value is implicitly
     * unwrapped if the underlying field has a primitive type.
     *
     * <p> If the field has a primitive type, the new value is automatically
     *     unwrapped before being set to the new value.
     * </p>
     *
     * @param  object
     *			The object from which the value of the field is
     *          requested
     * @param  fieldName
     *			The name of the field which is to be accessed
     * @param  newValue
     *			The new value for the requested field.
     * @exception  IllegalArgumentException if the new value does not fit
     *                                      the setter's parameter type
     * @exception  AccessorException		   if requested property not found,
     *                          either because there is no valid
     *				        <code>getXXX()/setXXX()</code> pair, or allegalaccess
     *					or via an
     *					<em>illegally</em> parameterized method.
     * @exception  AccessorInvocationException if an error occurs on calling
     *                          <code>setXXX()</code>.
     */
    public static void setField(Object object, String fieldName, Object newValue) {
        // A null object is ignored; nothing is set.
        if (object == null) return;
        try {
            String capitalized = fieldName.substring(0, 1).toUpperCase()
                    + fieldName.substring(1);
            String getterName = "get" + capitalized;
            String setterName = "set" + capitalized;
            Class theClass = object.getClass();
            Method getter;
            Method setter = null;
            Method tempMethod;

            // A getter is required even though only the setter is called. Its return type decides
            // which setter overload qualifies.
            try {
                getter = theClass.getMethod(getterName, null);
            } catch (NoSuchMethodException nsme) {
                // get-method not found, check if 'is'-method exists
                getterName = "is" + capitalized;
                getter = theClass.getMethod(getterName, null);
            }

            // search for 'set'-method
            Method[] methods = theClass.getMethods();
            // A setter qualifies if its single parameter accepts the getter's return type. For
            // getter Integer, set(Number) matches and set(String) does not. For getter int,
            // set(int) matches. The last qualifying method wins.
            for (int i = 0; i < methods.length; i++) {
                tempMethod = methods[i];
                // name have to fit ...
                if (setterName.equals(tempMethod.getName())) {
                    Class[] paramTypes = tempMethod.getParameterTypes();
                    if (paramTypes.length == 1) {
                        for (int j = 0; j < paramTypes.length; j++) {
                            Class paramType = paramTypes[j];
                            // ... as the type of parameter of a certain setXXXX()
                            // must also fit to the return type of the getXXX()
                            if (paramType.isAssignableFrom(getter.getReturnType())) {
                                setter = tempMethod;
                            }
                        }
                    }
                }
            }

            if (setter == null) {
                // Thrown so that the catch below reports it as a missing getter/setter pair.
                throw (new NoSuchMethodException());
            }

            Object[] params = {newValue};
            Class[] aParamType = setter.getParameterTypes();

            // A null value or a primitive parameter is handed straight to invoke. Invoke unwraps
            // the wrapper and throws IllegalArgumentException if it doesn't fit. Any other
            // mismatch is rejected here, also with IllegalArgumentException, not
            // AccessorException.
            if (newValue == null || aParamType[0].isInstance(newValue) || aParamType[0].isPrimitive()) {
                setter.invoke(object, params);
            } else {
                throw (new IllegalArgumentException("Could not set field " + fieldName
                        + " in " + object.getClass() + " to value of type "
                        + newValue.getClass()));
            }
        } catch (NoSuchMethodException nsme) {
            throw new AccessorException("Could not find getter/setter pair for field "
                    + fieldName + " in " + object.getClass(), nsme);
        } catch (IllegalAccessException iae) {
            throw new AccessorException("Could not access getter/setter pair for field "
                    + fieldName + " in " + object.getClass(), iae);
        } catch (InvocationTargetException ite) {
            // The setter's own exception becomes the cause.
            throw new AccessorInvocationException("Could not invoke getter/setter pair for field "
                    + fieldName + " in " + object.getClass(), ite.getCause());
        }
    }

    /**
     * Adds a value to the field fixed by name for the specified
     * <code>object</code>, ie. calls <code>addTo<em>Field</em></code>.
     * The new value is implicitly
     * unwrapped if the underlying field has a primitive type.
     *
     * <p> If the field has a primitive type, the new value is automatically
     *     unwrapped before being set to the new value.
     * </p>
     *
     * @param  object
     *			The object from which the <code>addTo<em>Field</em></code>
     *          method is requested
     * @param  fieldName
     *			The name of the field which is to be accessed
     * @param  newValue
     *			The new value to be added to the (qualified) field.
     * @exception  IllegalArgumentException on internal error
     * @exception  AccessorException		   if requested property not found,
     *                          either because there is no valid
     *				        <code>addTo<em>Field</em>()</code>, or allegalaccess
     *					or via an
     *					<em>illegally</em> parameterized method.
     * @exception  AccessorInvocationException if an error occurs on calling
     *                          <code>addTo<em>Field</em>()</code>.
     */
    public static void addToField(Object object, String fieldName, Object newValue) {
        // A null value is silently ignored. Beyond that, its runtime class is needed to select the
        // method.
        if (object == null || newValue == null) return;
        try {
            String capitalized = fieldName.substring(0, 1).toUpperCase()
                    + fieldName.substring(1);
            String addMethodName = "addTo" + capitalized;
            Class theClass = object.getClass();
            Method addMethod = null;
            Method tempMethod;

            // The last addTo method whose single parameter accepts the value's runtime class wins.
            // A primitive parameter never matches a boxed value.
            Method[] methods = theClass.getMethods();
            for (int i = 0; i < methods.length; i++) {
                tempMethod = methods[i];
                if (tempMethod.getName().equals(addMethodName)) {
                    Class[] paramTypes = tempMethod.getParameterTypes();
                    if (paramTypes.length == 1
                            && paramTypes[0].isAssignableFrom(newValue.getClass())) {
                        addMethod = tempMethod;
                    }
                }
            }
            if (addMethod == null)
                throw new AccessorException("Could not find add method for field "
                        + fieldName + " with type " + newValue.getClass().getName()
                        + " in " + object.getClass(), null);

            Object[] params = {newValue};
            addMethod.invoke(object, params);
        } catch (IllegalAccessException iae) {
            throw new AccessorException(
                    "Could not access add method for field " + fieldName, iae);
        } catch (InvocationTargetException ite) {
            // The add method's own exception becomes the cause.
            throw new AccessorInvocationException(
                    "Could not invoke add method for field " + fieldName, ite.getCause());
        }
    }

    /**
     * Adds a value to the field fixed by name for the specified
     * <code>object</code>, ie. calls <code>addTo<em>Field</em></code>.
     *
     * <p> May be used also for accessing a <em>normal</em> field, ie. if
     * there is a <code>set<em>Field</em></code> method with a proper signature
     * (either key and value, or only the value as parameter). </p>
     *
     * @param  object
     *			The object from which the <code>addTo<em>Field</em></code>
     *          method is requested
     * @param  fieldName
     *			The name of the field which is to be accessed
     * @param  key	(may be null)
     *			The key to be used for the new element in the
     *          qualified field
     * @param  newValue
     *			The new value to be added to the (qualified) field.
     * @exception  IllegalArgumentException on internal error
     * @exception  AccessorException		   if requested property not found,
     *                          either because there is no valid
     *				        <code>addTo<em>Field</em>()</code>, or allegalaccess
     *					or via an
     *					<em>illegally</em> parameterized method.
     * @exception  AccessorInvocationException if an error occurs on calling
     *                          <code>addTo<em>Field</em>()</code>.
     */
    public static void addToQualifiedField(Object object, String fieldName, Object key, Object newValue) {
        // A null value is silently ignored. A null key is allowed.
        if (object == null || newValue == null) return;
        try {
            String capitalized = fieldName.substring(0, 1).toUpperCase()
                    + fieldName.substring(1);
            String addMethodName = "addTo" + capitalized;
            // in case of 'normal' fields, use set-method instead of add-method
            String setMethodName = "set" + capitalized;
            Class theClass = object.getClass();
            Method addMethod = null;
            Method tempMethod;

            Method[] methods = theClass.getMethods();
            for (int i = 0; i < methods.length; i++) {
                tempMethod = methods[i];
                // Both addToX and setX are candidates, so a plain setter can stand in for a
                // qualified add.
                if (tempMethod.getName().equals(addMethodName)
                        || tempMethod.getName().equals(setMethodName)) {
                    Class[] paramTypes = tempMethod.getParameterTypes();
                    // A two-parameter method always replaces an earlier candidate, whatever its
                    // arity. A null key matches any key type.
                    if (paramTypes.length == 2) {
                        if ((key == null || paramTypes[0].isAssignableFrom(key.getClass()))
                                && paramTypes[1].isAssignableFrom(newValue.getClass()))
                            // found a proper method
                            addMethod = tempMethod;
                    } else if (paramTypes.length == 1
                            && paramTypes[0].isAssignableFrom(newValue.getClass())
                            && addMethod == null) {
                        // use a single-parameter method only if no two-parameter
                        // method has been found so far
                        addMethod = tempMethod;
                    }
                }
            }
            if (addMethod == null)
                throw new AccessorException("Could not find add method for qualified field "
                        + fieldName + " with type " + (key != null ? key.getClass().getName() : "(null)")
                        + ", " + newValue.getClass().getName()
                        + " in " + object.getClass(), null);

            // The key is dropped for one-parameter methods. With key "k" and value "Bob",
            // setName(String) is called as setName("Bob").
            if (addMethod.getParameterTypes().length == 2) {
                Object[] params = {key, newValue};
                addMethod.invoke(object, params);
            } else {
                Object[] params = {newValue};
                addMethod.invoke(object, params);
            }
        } catch (IllegalAccessException iae) {
            throw new AccessorException(
                    "Could not access add method for qualified field " + fieldName, iae);
        } catch (InvocationTargetException ite) {
            // The invoked method's own exception becomes the cause.
            throw new AccessorInvocationException(
                    "Could not invoke add method for qualified field " + fieldName, ite.getCause());
        }
    }
}
