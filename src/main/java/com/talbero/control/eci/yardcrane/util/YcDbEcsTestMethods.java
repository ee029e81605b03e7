/*
 * Binds the inherited database test methods to one yard crane adapter by passing its id to the
 * DbEcsTestMethods constructor, and adds no behaviour of its own.
 */
package com.talbero.control.eci.yardcrane.util;

import com.talbero.control.eci.util.DbEcsTestMethods;

import org.jetbrains.annotations.NotNull;

/**
 * Database test methods for the equipment control database of a yard crane adapter.
 */
public class YcDbEcsTestMethods extends DbEcsTestMethods {

    /**
     * @param inYcEciAdapterId the id of the yard crane adapter
     */
    public YcDbEcsTestMethods(@NotNull final String inYcEciAdapterId) {
        super(inYcEciAdapterId);
    }
}
