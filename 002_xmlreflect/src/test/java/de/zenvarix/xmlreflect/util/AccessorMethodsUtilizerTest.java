/*
 * Checks AccessorMethodsUtilizer against Bean, whose private fields are reached only through
 * public methods. It covers plain get and set, the is-getter for a boolean, addTo methods, access
 * by key, and the two exception types for a missing method and for a method that throws.
 */
package de.zenvarix.xmlreflect.util;

import de.zenvarix.xmlreflect.util.errors.AccessorException;
import de.zenvarix.xmlreflect.util.errors.AccessorInvocationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

public class AccessorMethodsUtilizerTest extends TestCase {

    public static class Bean {
        private String name;
        private boolean active;
        private List items = new ArrayList();
        private Map props = new HashMap();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public void addToItems(Object item) {
            items.add(item);
        }

        public Object getFromProps(String key) {
            return props.get(key);
        }

        public void addToProps(String key, Object value) {
            props.put(key, value);
        }

        public String getBroken() {
            throw new IllegalStateException("broken");
        }
    }

    public void testGetAndSetThroughAccessors() {
        Bean bean = new Bean();
        AccessorMethodsUtilizer.setField(bean, "name", "Ann");
        // Boolean.TRUE is passed to setActive(boolean), and the only getter for active is
        // isActive.
        AccessorMethodsUtilizer.setField(bean, "active", Boolean.TRUE);
        assertEquals("Ann", AccessorMethodsUtilizer.getField(bean, "name"));
        assertEquals(Boolean.TRUE, AccessorMethodsUtilizer.getField(bean, "active"));
        try {
            AccessorMethodsUtilizer.setField(bean, "name", Integer.valueOf(1));
            fail();
        } catch (IllegalArgumentException e) {
            // A value of the wrong type is rejected with IllegalArgumentException, and the field
            // keeps 'Ann'.
            assertEquals("Ann", bean.getName());
        }
    }

    public void testQualifiedAndAddTo() {
        Bean bean = new Bean();
        AccessorMethodsUtilizer.addToField(bean, "items", "first");
        // items is private to Bean, but the enclosing test class may read it because Bean is
        // nested in it.
        assertEquals("[first]", bean.items.toString());
        // Key and value go to addToProps(String, Object); getQualifiedField reads them back
        // through getFromProps with the key.
        AccessorMethodsUtilizer.addToQualifiedField(bean, "props", "k", "v");
        assertEquals("v", AccessorMethodsUtilizer.getQualifiedField(bean, "props", "k"));
        // without a two-parameter method the key is dropped and the setter is used
        AccessorMethodsUtilizer.addToQualifiedField(bean, "name", "k", "Bob");
        assertEquals("Bob", bean.getName());
    }

    public void testErrors() {
        Bean bean = new Bean();
        try {
            AccessorMethodsUtilizer.getField(bean, "missing");
            fail();
        } catch (AccessorException e) {
            // Bean has no accessor for missing; the NoSuchMethodException from the lookup is the
            // cause.
            assertTrue(e.getCause() instanceof NoSuchMethodException);
        }
        try {
            AccessorMethodsUtilizer.getField(bean, "broken");
            fail();
        } catch (AccessorInvocationException e) {
            // getBroken throws on its own; its IllegalStateException, with message 'broken', is
            // the cause.
            assertEquals("broken", e.getCause().getMessage());
        }
    }
}
