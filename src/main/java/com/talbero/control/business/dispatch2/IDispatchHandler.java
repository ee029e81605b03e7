/*
 * Defines one step in dispatching a request, so a request can be split into a chain of such steps.
 * A handler is given its request's IDispatchContext through setDispatchContext, can skip itself
 * through shouldRun, and does its work in process.
 */
package com.talbero.control.business.dispatch2;

import com.talbero.framework.util.typedkey.ResourceFinder;
import com.talbero.framework.util.typedkey.TypedKey;

/**
 * One step of the dispatch of a request. The handlers of a request share its dispatch context, where they read the
 * values of the request and leave values for later handlers.
 */
public interface IDispatchHandler extends ResourceFinder {

	/**
	 * @param inContext the context of the dispatch request this handler works on
	 */
	void setDispatchContext(IDispatchContext inContext);

	/**
	 * @return whether this handler runs for the request; by default it does
	 */
	default boolean shouldRun() {
		// A handler that does not override this runs for every request.
		return true;
	}

	/**
	 * Does this handler's step of the dispatch.
	 */
	void process();

	/**
	 * @param inKey a key
	 * @return whether the context holds a value for the key
	 */
	boolean containsKey(TypedKey<?> inKey);
}
