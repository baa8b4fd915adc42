/*
 * A mutable pair of two values; CGLibUtilities uses it for an added property's name and type.
 */
package evdalio.core.utilities.bean;

/**
 * Defines no equals or hashCode, so two pairs with equal contents compare as different objects.
 */
public class ObjectPair<F, S> {
	private F firstObj;
	private S secondObj;

	public ObjectPair() {
	}

	public ObjectPair(F firstObj, S secondObj) {
		this.firstObj = firstObj;
		this.secondObj = secondObj;
	}

	public F getFirstObj() {
		return firstObj;
	}

	public void setFirstObj(F firstObj) {
		this.firstObj = firstObj;
	}

	public S getSecondObj() {
		return secondObj;
	}

	public void setSecondObj(S secondObj) {
		this.secondObj = secondObj;
	}
}
