/*
 * A Date whose text form is the short German date-and-time style, with a variant that adds
 * seconds; the constructors take the time from another Date, the current clock, a millisecond
 * count, or a parsed string.
 */
package de.zenvarix.xmlreflect.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

/**
 * Behavior overloaded to obtain another output format.
 */
public class ReflectableDate extends Date implements Cloneable {

	public ReflectableDate(Date date) {
		super(date.getTime());
	}
	public ReflectableDate() {
		super(System.currentTimeMillis());
	}

	public ReflectableDate(long date) {
		super(date);
	}

	/**
	 * Parses with the same style that toString writes, so its output reads back, though without
	 * seconds.
	 */
	public ReflectableDate(String dateString) throws ParseException {
		this(DateFormat.getDateTimeInstance(DateFormat.SHORT,
						   DateFormat.SHORT,
						   Locale.GERMAN).parse(dateString));
	}

	public String toString() {
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, 
						      DateFormat.SHORT, 
						      Locale.GERMAN).format(this);
	}

	public String toStringPlusSeconds() {
		int xpromTimeFormat = DateFormat.MEDIUM;
		return DateFormat.getDateTimeInstance(DateFormat.SHORT,
						      xpromTimeFormat, 
						      Locale.GERMAN).format(this);
	}
}
