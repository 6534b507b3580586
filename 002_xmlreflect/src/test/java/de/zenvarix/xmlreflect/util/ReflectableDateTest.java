/*
 * Checks that ReflectableDate prints day.month.two-digit-year, hour:minute and parses that text
 * back to an equal date.
 */
package de.zenvarix.xmlreflect.util;

import java.util.GregorianCalendar;

import junit.framework.TestCase;

public class ReflectableDateTest extends TestCase {

    public void testGermanShortTextRoundTrip() throws Exception {
        // Months count from 0, so 11 is December.
        ReflectableDate date = new ReflectableDate(new GregorianCalendar(2026, 11, 24, 18, 30).getTime());
        assertEquals("24.12.26, 18:30", date.toString());
        assertEquals(date, new ReflectableDate(date.toString()));
    }
}
