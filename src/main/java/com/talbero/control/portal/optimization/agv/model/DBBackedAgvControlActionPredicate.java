/*
 * Checks AGV control actions against a filter stored as a saved predicate. The constructor scans
 * the predicate's child conditions on work-assignment move purpose and records a deliver or
 * receive drive stage. When a control action is checked, it must first pass the superclass check.
 * A value source then answers the predicate's field lookups from the action's move and the
 * recorded stage, and the stored predicate is evaluated against it.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AgvJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.snapshot.move.AgvDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvDriveStage;
import com.talbero.framework.SimpleSavedQueryField;
import com.talbero.framework.business.atoms.PredicateVerbEnum;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.portal.query.PredicateIntf;
import com.talbero.framework.query.business.SavedPredicate;
import com.talbero.framework.util.ValueHolder;
import com.talbero.inventory.MovesField;

import edu.emory.mathcs.backport.java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * The type Db backed agv control action predicate.
 */
public class DBBackedAgvControlActionPredicate extends AgvControlCommandTypeControlActionPredicate {

    private SavedPredicate _savedPredicate;
    private IAgvDriveStage _driveStage;

    /**
     * Instantiates a new Db backed agv control action predicate.
     *
     * @param inSavedPredicate the in saved predicate
     */
    public DBBackedAgvControlActionPredicate(@NotNull SavedPredicate inSavedPredicate) {
        // The superclass is given only the DISPATCH, KEEP and PARK command types, and its check
        // runs before the saved predicate is consulted.
        super(Arrays.asList(new ControlCommandType[]{ControlCommandType.DISPATCH, ControlCommandType.KEEP, ControlCommandType.PARK}));
        _savedPredicate = inSavedPredicate;
        ValueHolder parentVao = inSavedPredicate.getPredicateVao();
        // When there is no child list, _driveStage stays null.
        if (parentVao.isFieldPresent(SimpleSavedQueryField.PRDCT_CHILD_PRDCT_LIST)) {
            for (ValueHolder vao : (ValueHolder[])parentVao.getFieldValue(SimpleSavedQueryField.PRDCT_CHILD_PRDCT_LIST)) {

                // Only move-purpose children that have both a value and a verb change the stage.
                // When several qualify, the last one read wins.
                if (vao.isFieldPresent(SimpleSavedQueryField.PRDCT_METAFIELD)
                                && ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.equals(vao.getFieldValue(SimpleSavedQueryField.PRDCT_METAFIELD))
                                && vao.isFieldPresent(SimpleSavedQueryField.PRDCT_VALUE)
                                && vao.isFieldPresent(SimpleSavedQueryField.PRDCT_VERB)) {

                    Object value = vao.getFieldValue(SimpleSavedQueryField.PRDCT_VALUE);

                    if (value instanceof WaMovePurposeEnum) {
                        // For example, EQ ITV_DELIVER gives the deliver stage, while EQ
                        // ITV_RECEIVE or NE ITV_DELIVER gives the receive stage.
                        if (WaMovePurposeEnum.ITV_DELIVER.equals(value) && PredicateVerbEnum.EQ.equals(vao.getFieldValue(SimpleSavedQueryField.PRDCT_VERB))) {
                            _driveStage = AgvDriveStage.DELIVER_STAGE;
                        } else {
                            _driveStage = AgvDriveStage.RECEIVE_STAGE;
                        }
                    } else if (value instanceof Object[]) {
                        Object[] array = (Object[])value;
                        if (Arrays.asList(array).contains(WaMovePurposeEnum.ITV_DELIVER) && PredicateVerbEnum.IN.equals(vao.getFieldValue(SimpleSavedQueryField.PRDCT_VERB))) {
                            _driveStage = AgvDriveStage.DELIVER_STAGE;
                        } else {
                            _driveStage = AgvDriveStage.RECEIVE_STAGE;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when the constructor found no qualifying move-purpose condition.
     */
    public IAgvDriveStage getDriveStage() {
        return _driveStage;
    }

    @Override
    public boolean apply(IAgvControlAction inAgvControlAction) {
        // Returning here avoids building the value source and evaluating the saved predicate for
        // actions the superclass rejects.
        if (!super.apply(inAgvControlAction)) {
            return false;
        }

        // Answers only the move kind, the equipment kind (fixed to AGV) and the move purpose. Any
        // other field the predicate asks for resolves to null.
        ValueSource agvMoveValueSource = new ValueSource() {
            @Override
            public Object getFieldValue(MetafieldId inMetafieldId) {
                if (MovesField.WI_MOVE_KIND.equals(inMetafieldId)) {
                    return inAgvControlAction.getMove().getMoveKind().asEnum();
                } else if (ArgoField.CHE_KIND_ENUM.equals(inMetafieldId)) {
                    return CheKindEnum.AGV;
                } else if (ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.equals(inMetafieldId)) {
                    // Instruction types other than "Dispatch" always report ITV_REPOSITION,
                    // whatever the recorded stage.
                    if (!"Dispatch".equals(inAgvControlAction.getMove().getInstructionType().getNameKey())) {
                        return WaMovePurposeEnum.ITV_REPOSITION;
                    } else {
                        // For a dispatch, the recorded stage is compared with the stages of the
                        // empty-to-origin and laden-to-destination steps, giving receive or
                        // deliver.
                        if (AgvJobStepTypeAdapter.EmptyToOrig.getDriveStage().equals(_driveStage)) {
                            return WaMovePurposeEnum.ITV_RECEIVE;
                        } else if (AgvJobStepTypeAdapter.LadenToDest.getDriveStage().equals(_driveStage)) {
                            return WaMovePurposeEnum.ITV_DELIVER;
                        } else {
                            // drive stage not understood
                            return null;
                        }
                    }
                } else {
                    return null;
                }
            }
        };

        // The executable predicate is obtained anew on each call rather than cached.
        PredicateIntf filterCriteria = _savedPredicate.getExecutablePredicate();
        return filterCriteria.isSatisfiedBy(agvMoveValueSource);
    }


}
