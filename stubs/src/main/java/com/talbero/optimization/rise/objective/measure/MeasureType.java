package com.talbero.optimization.rise.objective.measure;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.function.DoubleFunction;

/**
 * Stand-in for the optimisation library's measure type: the kind of value a measure gives, as which its evaluated
 * double is reported. Only what this module calls.
 *
 * @param <T> the kind of value
 */
public final class MeasureType<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Any double. */
    public static final MeasureType<Double> DOUBLE = new MeasureType<>("DOUBLE", Double::valueOf);
    /** A whole number that fits an int. */
    public static final MeasureType<Integer> INTEGER_EXACT = new MeasureType<>("INTEGER_EXACT", d -> (int) Math.round(d));
    /** A whole number that fits a long. */
    public static final MeasureType<Long> LONG_EXACT = new MeasureType<>("LONG_EXACT", Math::round);
    /** True (any value but 0) or false (0). */
    public static final MeasureType<Boolean> BOOLEAN = new MeasureType<>("BOOLEAN", d -> d != 0.0);

    private final String _name;
    private final transient DoubleFunction<T> _converter;

    private MeasureType(final String inName, final DoubleFunction<T> inConverter) {
        _name = inName;
        _converter = inConverter;
    }

    /** @return the evaluated value as this type's value */
    public T fromDouble(final double inValue) {
        return _converter.apply(inValue);
    }

    /** @return the constant of this name, so that a read type converts again */
    private Object readResolve() throws ObjectStreamException {
        switch (_name) {
            case "INTEGER_EXACT":
                return INTEGER_EXACT;
            case "LONG_EXACT":
                return LONG_EXACT;
            case "BOOLEAN":
                return BOOLEAN;
            default:
                return DOUBLE;
        }
    }

    @Override
    public String toString() {
        return _name;
    }
}
