package com.talbero.control.portal;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;

import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the values of work assignments, work instructions and CHEs for the equipment control
 * interface.
 */
public interface IEciBizFacade {

    /**
     * Loads work assignment values.
     */
    @Nullable
    ValueObject loadWaValues(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @NotNull Long inWaGkey, @NotNull MetafieldId... inDesiredFields);

    /**
     * Loads active work assignment values for CHE id.
     */
    @Nullable
    ValueObject loadActiveWaValuesForCheId(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @NotNull String inCheShortName, @NotNull MetafieldId... inDesiredFields);

    /**
     * Loads work assignment values for container reference id.
     */
    ValueObject loadWaValuesForCntrRefId(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @NotNull String inCntrRefId, @NotNull MetafieldId... inDesiredFields);

    /**
     * Loads CHE values.
     */
    ValueObject loadCheValues(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @NotNull String inCheShortName, @NotNull MetafieldId... inDesiredFields);

    /**
     * Loads work instruction values.
     */
    @NotNull
    List<ValueObject> loadWiValues(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @NotNull Serializable inWaGkey, @NotNull MetafieldId... inDesiredFields);

    /**
     * @return the unit facility visit gkey for ECS container reference id
     */
    @Nullable
    Long getUfvGkeyForEcsCntrRefId(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @NotNull String inEcsUnitReference);

    /**
     * Loads values for work instructions.
     */
    List<ValueObject> loadValuesForWis(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @NotNull List<String> inWiGkeys, @NotNull MetafieldId... inDesiredFields);

}
