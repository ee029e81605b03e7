/*
 * Keeps calculators of one common type in an insertion-ordered map and hands them out by name or
 * by class. The class-based methods key entries on the fully qualified class name, so
 * addCalculator(Class, ...) and getByClass find the same entry. replaceCalculator only overwrites
 * an existing entry that passes containsCalculator's type check, and it logs a warning otherwise.
 */
package com.talbero.control.portal.optimization;

import com.google.common.collect.Iterators;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BasicCalculators<T> implements ICalculators<T>, Serializable {

    public BasicCalculators() {
    }

    /**
     * Copies the other set's entries in its map's iteration order into this set's own map.
     */
    public BasicCalculators(ICalculators<T> inOtherCalculators) {
        _calculators.putAll(inOtherCalculators.asMap());
    }
    @Override
    public void addCalculator(String inNameKey, @NotNull T inCalculator) {
        // A repeated name overwrites the earlier calculator but keeps its original position in
        // iteration order.
        _calculators.put(inNameKey, inCalculator);
        if(LOGGER.isTraceEnabled()) {
            LOGGER.trace("added calculator " + inNameKey + ": " + inCalculator);
        }
    }

    @Override
    public Map<String, T> asMap() {
        return Collections.unmodifiableMap(_calculators);
    }

    @Override
    @Nullable
    public <S extends T> S getByName(String inNameKey) {
        // unchecked cast; the caller is responsible for the expected type
        return (S) _calculators.get(inNameKey);
    }

    @Override
    public boolean containsCalculator(String inNameKey, Class<? extends T> inExpectedClass) {
        // A missing name, a null value or a calculator that is not an instance of the expected
        // class all give false.
        T myCalculator = _calculators.get(inNameKey);
        if (myCalculator != null) {
            return inExpectedClass.isInstance(myCalculator);
        }
        return false;
    }

    @Override
    public <S extends T> boolean replaceCalculator(String inNameKey, Class<S> inExpectedClass, S inReplacement) {
        if (containsCalculator(inNameKey, inExpectedClass)) {
            _calculators.put(inNameKey, inReplacement);
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("replace calculator " + inNameKey + ": " + inReplacement);
            }
            return true;
        }
        LOGGER.warn("calculator replacement did not succeed: " + inNameKey);
        return false;
    }

    @Override
    public <S extends T> void addCalculator(Class<S> inClass, final S inCalculator) {
        addCalculator(inClass.getName(), inCalculator);
    }

    @Override
    public <S extends T> S getByClass(Class<S> inClass) {
        // A missing entry yields null; an entry under this class name that is not of that class
        // throws ClassCastException.
        return inClass.cast(getByName(inClass.getName()));
    }

    @Override
    public Iterator<T> iterator() {
        // The wrapper blocks Iterator.remove, so calculators cannot be dropped while iterating.
        return Iterators.unmodifiableIterator(_calculators.values().iterator());
    }

    private final static Logger LOGGER = Logger.getLogger(BasicCalculators.class);

    private final Map<String, T> _calculators = new LinkedHashMap<String, T>();

}
