package com.talbero.control.portal.optimization.zup.reader;

import com.talbero.control.portal.optimization.zup.model.IZupModel;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;

/**
 * What the reader components share while they read the model: the model and the components by type.
 */
public interface IZupModelReaderContext extends IOptionalProperties
{

	/**
	 * Returns the model.
	 */
	IZupModel getModel();

	/**
	 * Returns the component.
	 */
	<T> T getComponent(Class<T> inType);

	/**
	 * Sets the component.
	 */
	<T> void setComponent(Class<T> inType, T inValue);

}
