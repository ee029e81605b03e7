package com.talbero.control.business.dispatch2;

import com.talbero.framework.util.typedkey.ResourceFinder;
import com.talbero.framework.util.typedkey.TypedKey;

/**
 * One step of the dispatch of a request.
 */
public interface IDispatchHandler extends ResourceFinder {
    /** Should run. */
    boolean shouldRun();

    /** Process. */
    void process();

    /** Sets the dispatch context. */
    void setDispatchContext(IDispatchContext inContext);

    /** Contains key. */
    boolean containsKey(TypedKey<?> inKey);
}
