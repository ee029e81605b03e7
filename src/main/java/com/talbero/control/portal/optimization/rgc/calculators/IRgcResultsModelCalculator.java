package com.talbero.control.portal.optimization.rgc.calculators;

import com.talbero.control.portal.optimization.rgc.RgcStatus;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Builds the results model from the original model and the scheduled moves.
 */
public interface IRgcResultsModelCalculator extends IRgcCalculator {

    /**
     * Evaluates to "IRgcResultsModelCalculator", the simple name of this interface.
     */
    static final String NAME_KEY = IRgcResultsModelCalculator.class.getSimpleName();

    /**
     * Returns the results model.
     */
    IRgcModel getResultsModel();

    /**
     * Fills the results model from the original model, the scheduled composite moves and the RGC states.
     */
    void populateModel(IRgcModel inOriginalModel, @Nullable List<RgcCompositeMoveData> inCompositeMoves, @Nullable List<RgcStatus> inRgcList);

}
