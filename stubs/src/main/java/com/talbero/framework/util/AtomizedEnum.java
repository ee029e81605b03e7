package com.talbero.framework.util;

import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.PropertyKeyImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform's enumerated atom: each subclass's constants are registered by key,
 * in the order they are made, and can be looked up through the subclass. Constants of one class compare in that order.
 */
public abstract class AtomizedEnum implements Atom, Serializable, Comparable<AtomizedEnum> {
    private static final Map<Class<?>, Map<String, AtomizedEnum>> REGISTRY = new ConcurrentHashMap<>();
    private final String _key;
    private final String _descriptionResKey;
    private final String _codeResKey;
    private final String _backgroundColor;
    private final String _foregroundColor;
    private final String _iconIdPath;
    private final int _ordinal;

    /** Creates and registers a constant. */
    protected AtomizedEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey,
                           final String inBackgroundColor, final String inForegroundColor, final String inIconIdPath) {
        _key = inKey;
        _descriptionResKey = inDescriptionResKey;
        _codeResKey = inCodeResKey;
        _backgroundColor = inBackgroundColor;
        _foregroundColor = inForegroundColor;
        _iconIdPath = inIconIdPath;
        Map<String, AtomizedEnum> constants = REGISTRY.computeIfAbsent(getClass(), c -> new LinkedHashMap<>());
        synchronized (constants) {
            _ordinal = constants.size();
            constants.put(inKey, this);
        }
    }

    /** @return the constant of the class with the given key, or null */
    protected static AtomizedEnum getEnum(final Class<? extends AtomizedEnum> inClass, final String inKey) {
        Map<String, AtomizedEnum> constants = constantsOf(inClass);
        synchronized (constants) {
            return inKey == null ? null : constants.get(inKey);
        }
    }

    /** @return the constants of the class by key */
    protected static Map getEnumMap(final Class<? extends AtomizedEnum> inClass) {
        Map<String, AtomizedEnum> constants = constantsOf(inClass);
        synchronized (constants) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(constants));
        }
    }

    /** @return the constants of the class in the order they were made */
    protected static List getEnumList(final Class<? extends AtomizedEnum> inClass) {
        Map<String, AtomizedEnum> constants = constantsOf(inClass);
        synchronized (constants) {
            return Collections.unmodifiableList(new ArrayList<>(constants.values()));
        }
    }

    /** @return an iterator over the constants of the class */
    protected static Iterator iterator(final Class<? extends AtomizedEnum> inClass) {
        return getEnumList(inClass).iterator();
    }

    private static Map<String, AtomizedEnum> constantsOf(final Class<? extends AtomizedEnum> inClass) {
        try {
            Class.forName(inClass.getName(), true, inClass.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return REGISTRY.computeIfAbsent(inClass, c -> new LinkedHashMap<>());
    }

    @Override
    public String getKey() {
        return _key;
    }

    /** @return the name of the constant, its key */
    public String getName() {
        return _key;
    }

    /** @return the resource key of the description */
    public String getDescriptionResKey() {
        return _descriptionResKey;
    }

    /** @return the property key of the description */
    public PropertyKey getDescriptionPropertyKey() {
        return new PropertyKeyImpl(_descriptionResKey, _key);
    }

    /** @return the background colour shown for the constant */
    public String getBackgroundColor() {
        return _backgroundColor;
    }

    /** Compares constants of one class by the order they were made (others by class name, then key). */
    @Override
    public int compareTo(final AtomizedEnum inOther) {
        if (getClass() != inOther.getClass()) {
            int byClass = getClass().getName().compareTo(inOther.getClass().getName());
            return byClass != 0 ? byClass : _key.compareTo(inOther._key);
        }
        return Integer.compare(_ordinal, inOther._ordinal);
    }

    @Override
    public String toString() {
        return _key;
    }
}
