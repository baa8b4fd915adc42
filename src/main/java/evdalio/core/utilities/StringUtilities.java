/*
 * Static string helpers over Commons Lang.
 */
package evdalio.core.utilities;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

public class StringUtilities {

	/**
	 * A null array gives "".
	 */
	public static String combineString(Object[] values, String separator) {
		return values == null ? "" : StringUtils.join(values, separator);
	}

	/**
	 * Only the first character changes: "orderNo" gives "OrderNo", and null stays null.
	 */
	public static String convertFirstAlphetUpperCase(String value) {
		return StringUtils.capitalize(value);
	}

	/**
	 * Any object whose toString is empty counts as empty; a string of spaces does not.
	 */
	public static boolean isEmpty(Object value) {
		return value == null || value.toString().length() == 0;
	}

	public static String replaceNull(String value) {
		return value == null ? "" : value;
	}

	/**
	 * Turns a column name into a bean property name: "ORDER_NO" gives "orderNo".
	 */
	public static String recoverIllegalPropertyName(String columnName) {
		// capitalizeFully lowercases everything and capitalises after each '_', so "ORDER_NO"
		// gives "Order_No". Removing '_' then gives "OrderNo", and uncapitalize gives "orderNo".
		String name = WordUtils.capitalizeFully(columnName, new char[] { '_' });
		return StringUtils.uncapitalize(StringUtils.remove(name, '_'));
	}
}
