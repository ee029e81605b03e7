package com.talbero.control.portal.optimization;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A set of calculators of one kind, kept by name.
 *
 * @see BasicCalculators
 */
public interface ICalculators<T> extends Iterable<T> {

    /**
     * Adds a calculator under the given name.
     */
    void addCalculator(String inNameKey, @NotNull T inCalculator);

    /**
     * Adds a calculator under the name of the given class.
     */
    <S extends T> void addCalculator(Class<S> inClass, S inCalculator);

    /**
     * Returns the calculators by name.
     */
    Map<String, T> asMap();

    /**
     * Returns the calculator of the given name, or null.
     */
    @Nullable
    <S extends T> S getByName(String inNameKey);

    /**
     * Returns the calculator kept under the name of the given class, or null.
     */
    <S extends T> S getByClass(Class<S> inClass);

    /**
     * Returns true if a calculator of the expected class is kept under the given name.
     */
    boolean containsCalculator(String inNameKey, Class<? extends T> inExpectedClass);

    /**
     * Replaces the calculator of the given name if it is of the expected class.
     */
    <S extends T> boolean replaceCalculator(String inNameKey, Class<S> inExpectedClass, S inReplacement);

}
