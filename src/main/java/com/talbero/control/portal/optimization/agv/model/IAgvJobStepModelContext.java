package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.IEnumIndexableObject;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AgvJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvJobStepType;

import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The interface Agv job step model context.
 */
public interface IAgvJobStepModelContext extends IEnumIndexableObject {

    //Vessel activities
    String VESSEL_LOAD = "AGV_VSL_LOAD";
    /**
     * Name keys abbreviate discharge as DSCH, e.g. "AGV_VSL_DSCH". The rail pair follows the same
     * pattern.
     */
    String VESSEL_DISCHARGE = "AGV_VSL_DSCH";

    //Yard activities (Excluding parking moves)
    String YARD_MOVE = "AGV_IB_MOVE";

    //Park move to get into a good place for waiting
    String PARKING_MOVE = "AGV_REPOSITION";

    //Rail activities
    String RAIL_LOAD = "AGV_RAIL_LOAD";
    /**
     * PARKING_MOVE here is "AGV_REPOSITION", not the "Park" value of
     * IAgvInstructionType.PARKING_MOVE, though both share the name.
     */
    String RAIL_DISCHARGE = "AGV_RAIL_DSCH";

    //Job to cancel an existing control action
    String CANCEL_MOVE = "AGV_CANCEL";

    /**
     * Return the gkey that is associated with this model context.
     *
     * @return model context gkey
     */
    @Override
    Serializable getGkey();

    List<IAgvJobStepType> getJobStepSequence();
    /**
     * Return a predicate that can run against a single control action that this model context applies to.
     *
     * @return predicate that is applicable to this model context
     */
    IAgvControlActionPredicate getControlActionPredicate();

    /**
     * May return null, so callers must check the resolved step before use.
     */
    @Nullable
    IAgvJobStepType resolveJobStep(AgvJobStepTypeAdapter inJobStepType);

}
