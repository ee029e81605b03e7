/*
 * Abstract base for outbound TLS target builders. It holds the control manager and finder injected
 * at construction for subclasses, and offers two static helpers that compute a work instruction's
 * stow factor and weight margin. Each helper falls back instead of throwing when its data is
 * missing.
 */
package com.talbero.control.esb.basetls.transformers.outbound;

import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.esb.basetls.transformers.BaseTlsTransformerUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.api.InventoryControlUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseTlsTargetFactory {

    /**
     * Constructor for initializing manager and finder references.
     *
     * @param inControlManager Control Manager.
     * @param inControlFinder  Control Finder.
     */
    protected BaseTlsTargetFactory(@NotNull IControlManager inControlManager, @NotNull IControlFinder inControlFinder) {
        this._controlManager = inControlManager;
        this._controlFinder = inControlFinder;
    }

    /**
     * A BizViolation is logged, and a null or failed stow factor is replaced by the WI's primary
     * equipment id. The result is therefore null only when that id is null too.
     */
    @Nullable
    public static String calculateStowFactor(@NotNull WorkInstruction inWi) {
        String stowFactor = null;
        try {
            stowFactor = ControlUtils.calculateWiStowFactor(inWi);
        } catch (BizViolation inBizViolation) {
            BaseTlsTransformerUtils.logAtWarn(LOGGER, "Not able to produce a proper stowFactor, reason: %s", inBizViolation);
        }
        return (stowFactor != null ? stowFactor : inWi.getPrimaryEqId());
    }

    /**
     * Gives null when the WI has no UFV or the UFV has no unit. Otherwise the margin is derived
     * from the unit's combined goods and container weight in kilograms.
     */
    @Nullable
    public static Double calculateWeightMargin(@NotNull WorkInstruction inWi) {
        Unit unit = (inWi.getWiUfv() != null ? inWi.getWiUfv().getUfvUnit() : null);
        return unit != null ? InventoryControlUtils.findMarginWeight(unit.getUnitGoodsAndCtrWtKg()) : null;
    }

    /**
     * Exposes the injected references to subclasses; both are set once by the constructor.
     */
    @NotNull
    protected IControlManager getControlManager() {
        return _controlManager;
    }

    @NotNull
    protected IControlFinder getControlFinder() {
        return _controlFinder;
    }

    private final static Logger LOGGER = Logger.getLogger(BaseTlsTargetFactory.class);

    private IControlManager _controlManager;
    private IControlFinder _controlFinder;
}
