/*
 * Holds per-request dispatch state. Lookups check the request first and then a private TypedMap,
 * writes go only to that map, and failure state is read from and recorded on the request.
 */
package com.talbero.control.business.dispatch2;

import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.framework.util.typedkey.TypedMap;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class BasicDispatchContext implements IDispatchContext {
    // ~ Instance fields ------------------------------------------------------

    final IDispatchRequest _request;
    final List<IDispatchHandler> _handlers;
    /**
     * This map is created empty for each context. Values put through the context live only here
     * and are never written into the request.
     */
    final TypedMap _map;

    // ~ Constructors ---------------------------------------------------------

    public BasicDispatchContext(IDispatchRequest inRequest, List<IDispatchHandler> inHandlers) {
        _map = TypedMap.create();
        _request = inRequest;
        _handlers = inHandlers;
    }

    // ~ Methods --------------------------------------------------------------

    @Override
    public IDispatchRequest getDispatchRequest() {
        return _request;
    }

    @Override
    public <T> Optional<T> findResourceOptional(TypedKey<T> inKey) {
        // A key present in the request shadows any value stored under the same key in the map.
        if (_request.containsKey(inKey)) {
            return _request.findResourceOptional(inKey);
        }
        return _map.findResourceOptional(inKey);
    }

    @Override
    public boolean containsKey(TypedKey<?> inKey) {
        return _request.containsKey(inKey) || _map.containsKey(inKey);
    }

    @Override
    public <T> void putValue(TypedKey<T> inKey, T inValue) {
        // A value put under a key the request already holds stays hidden from
        // `findResourceOptional`.
        _map.putValue(inKey, inValue);
    }

    public <T> boolean putValueIfAbsent(TypedKey<T> inKey, T inValue) {
        return _map.putValueIfAbsent(inKey, inValue);
    }

    @Override
    public List<IDispatchHandler> getDispatchHandlers() {
        return _handlers;
    }

    @Override
    public boolean isDispatchFailed() {
        return _request.isDispatchFailed();
    }

    @Override
    public void setDispatchFailed(@NotNull UserMessage inUserMessage) {
        // The failure reason is recorded on the request itself, so `isDispatchFailed` and anyone
        // holding the request see it.
        _request.setFailureReason(inUserMessage);
    }
}
