package com.talbero.control.portal.optimization.zup.reader;

/**
 * One step of reading the zone use planner model.
 */
public interface IZupModelReaderComponent
{

	/**
	 * Runs this step of the reader on the context.
	 */
	void run(IZupModelReaderContext inContext);

	/**
	 * Returns whether this step runs for the context.
	 */
	boolean isEnabled(IZupModelReaderContext inContext);

}
