package com.talbero.control.portal.optimization.htscheduler.model;

import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A CHE as the HT scheduler sees it: kind, job step, last position and time, battery and lift capabilities.
 */
public interface IHtChe {

    /**
     * Returns the CHE gkey.
     */
    @NotNull
    Long getCheGkey();

    /**
     * Returns the CHE short name.
     */
    @NotNull
    String getCheShortName();

    /**
     * Returns the CHE kind enum.
     */
    @NotNull
    CheKindEnum getCheKindEnum();

    /**
     * Returns the CHE job step state enum.
     */
    @NotNull
    CheJobStepStateEnum getCheJobStepStateEnum();

    /**
     * Returns the CHE time dispatch.
     */
    @Nullable
    Date getCheTimeDispatch();

    /**
     * Returns the CHE last time.
     */
    @Nullable
    Date getCheLastTime();

    /**
     * Returns the CHE last position.
     */
    @Nullable
    String getCheLastPosition();

    /**
     * Returns the CHE last known location position bin gkey.
     */
    @Nullable
    Long getCheLastKnownLocPosBinGkey();

    /**
     * Returns the battery state.
     */
    BatteryStateEnum getBatteryState();

    /**
     * Returns the charging flag.
     */
    boolean isCharging();

    /**
     * Returns the CHE lift capable flag.
     */
    boolean isCheLiftCapable();

    /**
     * Returns the auto truck flag.
     */
    boolean isAutoTruck();

    /**
     * Returns the CHE maximum weight in kg.
     */
    Double getCheMaximumWeightInKg();

    /**
     * Returns the CHE twin lift capable flag.
     */
    boolean isCheTwinLiftCapable();

    /**
     * Returns the CHE twin difference weight allowance in kg.
     */
    Double getCheTwinDiffWgtAllowanceInKg();

    /**
     * Returns the CHE time finish.
     */
    Date getCheTimeFinish();

}
