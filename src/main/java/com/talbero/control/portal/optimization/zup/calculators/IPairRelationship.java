package com.talbero.control.portal.optimization.zup.calculators;

import java.util.Collection;

/**
 * A symmetric relation that pairs elements with each other.
 */
public interface IPairRelationship<T>
{

	/**
	 * Pairs the two elements.
	 */
	void addPair(T inElement, T inOtherElement);

	/**
	 * Returns whether the two elements are paired.
	 */
	boolean isPair(T inElement, T inOtherElement);

	/**
	 * Returns all the elements paired with the given one.
	 */
	Collection<T> getAllPairedObjects(T inElement);

}
