package evdalio.core.utilities;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ObjectUtilities {

	public static String printExceptionStack(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * Null and 0 are false; any other number is true.
	 */
	public static boolean booleanValueForInteger(Integer value) {
		return value != null && value.intValue() != 0;
	}

	/**
	 * Null is empty, and so is "" for a String property.
	 */
	public static boolean isNullOrEmpty(Object value, String typeName) {
		return value == null || (String.class.getName().equals(typeName) && "".equals(value));
	}
}
