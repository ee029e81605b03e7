package com.talbero.control.business.dispatch2;

import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.typedkey.ResourceFinder;
import com.talbero.framework.util.typedkey.TypedKey;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The values that the handlers of one dispatch request share, and whether the dispatch has failed.
 */
public interface IDispatchContext extends ResourceFinder {
    /** @return the dispatch request */
    IDispatchRequest getDispatchRequest();

    /** @return whether it contains the key */
    boolean containsKey(TypedKey<?> inKey);

    /** Puts the value. */
    <T> void putValue(TypedKey<T> inKey, T inValue);

    /** @return the dispatch handlers */
    List<IDispatchHandler> getDispatchHandlers();

    /** @return whether it is dispatch failed */
    boolean isDispatchFailed();

    /** Sets the dispatch failed. */
    void setDispatchFailed(@NotNull UserMessage inUserMessage);
}
