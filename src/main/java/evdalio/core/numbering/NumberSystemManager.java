package evdalio.core.numbering;

import evdalio.core.numbering.exception.NumberGenerateException;

/**
 * Named by a field's numberGeneratorType: gives an empty key field its value.
 */
public interface NumberSystemManager {
	Object generateNumber(String docType, String typeName, Object bean, boolean commit) throws NumberGenerateException;
}
