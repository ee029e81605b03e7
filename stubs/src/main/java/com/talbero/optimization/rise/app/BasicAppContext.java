package com.talbero.optimization.rise.app;

import com.talbero.framework.util.typedkey.TypedKey;

import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the optimisation library's map-backed application context; a key it lacks is looked up in its parent. */
public class BasicAppContext implements AppContext {

    private final AppContext _parent;
    private final Map<TypedKey<?>, Object> _resources = new ConcurrentHashMap<>();

    /** Creates a root context. */
    public BasicAppContext() {
        this(null);
    }

    /**
     * @param inParent the context asked for keys this one lacks, or null
     */
    public BasicAppContext(@Nullable final AppContext inParent) {
        _parent = inParent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Optional<T> findResourceOptional(final TypedKey<T> inKey) {
        Object value = _resources.get(inKey);
        if (value != null) {
            return Optional.of((T) value);
        }
        return _parent == null ? Optional.empty() : _parent.findResourceOptional(inKey);
    }

    @Override
    public <T> void addResource(final TypedKey<T> inKey, final T inValue) {
        _resources.put(inKey, inValue);
    }
}
