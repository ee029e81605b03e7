package com.talbero.control.portal.optimization.htscheduler.model;

import org.jetbrains.annotations.NotNull;

/**
 * A CHE pool of the HT scheduler with the twin-lift and weight limits of its CHEs.
 */
public interface IHtChePool {

    /**
     * Returns the CHE pool gkey.
     */
    @NotNull
    Long getChePoolGkey();

    /**
     * Returns the exists twin lift capable CHE.
     */
    boolean getExistsTwinLiftCapableChe();

    /**
     * Returns the max weight capacity in kg.
     */
    @NotNull
    Double getMaxWeightCapacityInKg();

    /**
     * Returns the max twin difference weight in kg.
     */
    @NotNull
    Double getMaxTwinDiffWgtInKg();

    /**
     * Records whether the pool has a twin-lift capable CHE.
     */
    void updateExistsTwinLiftCapableChe(boolean inExistsTwinLiftCapableChe);

    /**
     * Records the largest weight capacity of the CHEs of the pool, in kg.
     */
    void updateMaxWeightCapacityInKg(@NotNull Double inMaxWeightCapacityInKg);

    /**
     * Records the largest twin weight difference the CHEs of the pool allow, in kg.
     */
    void updateMaxTwinDiffWgtInKg(@NotNull Double inMaxTwinDiffWgtInKg);

}
