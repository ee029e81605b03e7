package com.talbero.control.portal.optimization.zup.model.visit;

import com.talbero.control.portal.optimization.IIndexableObject;

/**
 * A way a unit is handed over at a zone: direct, asynchronous, by rack, or none.
 */
public interface IZupTransferType extends IIndexableObject
{

	/**
	 * Returns the direct transfer flag.
	 */
	boolean isDirectTransfer();

	/**
	 * Returns the async transfer flag.
	 */
	boolean isAsyncTransfer();

	/**
	 * Returns the no transfer flag.
	 */
	boolean isNoTransfer();

	/**
	 * Returns the rack transfer flag.
	 */
	boolean isRackTransfer();

}
