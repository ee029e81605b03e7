package com.talbero.control.data;

import org.jetbrains.annotations.Nullable;

/**
 * The profile of a truck chassis: the TEU slots it carries and its overall length.
 */
public interface IChassisProfileData {

    /**
     * @return the TEUs of the chassis' container slots
     */
    Integer[] getTeus();

    /**
     * @return the overall length of the chassis, or null
     */
    @Nullable
    Double getOverallLength();
}
