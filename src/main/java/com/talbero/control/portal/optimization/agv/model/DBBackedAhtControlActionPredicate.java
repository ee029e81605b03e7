/*
 * Filters AHT control actions with a predicate saved in the database. The constructor passes the
 * command types DISPATCH, KEEP and PARK to the parent class. It then reads the saved predicate's
 * child clauses on the move-purpose metafield to pick one drive stage. apply runs the parent check
 * first. It then evaluates the saved predicate against a value source built from the action's
 * move, whose move-purpose answer depends on that drive stage. The stage is assigned only in the
 * constructor, so it stays fixed for the life of the instance.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.framework.SimpleSavedQueryField;
import com.talbero.framework.business.atoms.PredicateVerbEnum;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.portal.query.PredicateIntf;
import com.talbero.framework.query.business.SavedPredicate;
import com.talbero.framework.util.ValueHolder;
import com.talbero.inventory.MovesField;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * The AHT built in control action predicate, based on predicates stored in the database.
 */
public class DBBackedAhtControlActionPredicate extends AhtControlCommandTypeControlActionPredicate {
    private SavedPredicate _savedPredicate;
    /**
     * Stays null when no child clause on the move-purpose metafield has both a value and a verb,
     * or when each such value is neither a WaMovePurposeEnum nor an array.
     */
    private IAhtDriveStage _driveStage;


    public DBBackedAhtControlActionPredicate(@NotNull SavedPredicate inSavedPredicate) {
        super(Arrays.asList(ControlCommandType.DISPATCH, ControlCommandType.KEEP, ControlCommandType.PARK));
        _savedPredicate = inSavedPredicate;
        ValueHolder parentVao = inSavedPredicate.getPredicateVao();
        if (parentVao.isFieldPresent(SimpleSavedQueryField.PRDCT_CHILD_PRDCT_LIST)) {
            for (ValueHolder vao : (ValueHolder[]) parentVao.getFieldValue(SimpleSavedQueryField.PRDCT_CHILD_PRDCT_LIST)) {
                // Each matching clause overwrites the stage, so when several clauses match, the
                // last one wins.
                if (vao.isFieldPresent(SimpleSavedQueryField.PRDCT_METAFIELD) && ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.equals(vao.getFieldValue(SimpleSavedQueryField.PRDCT_METAFIELD)) &&
                        vao.isFieldPresent(SimpleSavedQueryField.PRDCT_VALUE) && vao.isFieldPresent(SimpleSavedQueryField.PRDCT_VERB)) {
                    Object value = vao.getFieldValue(SimpleSavedQueryField.PRDCT_VALUE);
                    if (value instanceof WaMovePurposeEnum) {
                        // Only an EQ test on ITV_DELIVER gives the deliver stage. Any other single
                        // value or verb, such as ITV_DELIVER with a non-EQ verb, gives the receive
                        // stage.
                        if (WaMovePurposeEnum.ITV_DELIVER.equals(value) && PredicateVerbEnum.EQ.equals(vao.getFieldValue(SimpleSavedQueryField.PRDCT_VERB))) {
                            _driveStage = AhtDriveStage.DELIVER_STAGE;
                        } else {
                            _driveStage = AhtDriveStage.RECEIVE_STAGE;
                        }
                    } else if (value instanceof Object[]) {
                        Object[] array = (Object[]) value;
                        // For a list value the verb must be IN. For example, IN [ITV_RECEIVE,
                        // ITV_DELIVER] gives the deliver stage, while IN [ITV_RECEIVE] gives the
                        // receive stage.
                        if (Arrays.asList(array).contains(WaMovePurposeEnum.ITV_DELIVER) && PredicateVerbEnum.IN.equals(vao.getFieldValue(SimpleSavedQueryField.PRDCT_VERB))) {
                            _driveStage = AhtDriveStage.DELIVER_STAGE;
                        } else {
                            _driveStage = AhtDriveStage.RECEIVE_STAGE;
                        }
                    }

                }
            }
        }
    }

    public IAhtDriveStage getDriveStage() {
        return _driveStage;
    }

    @Override
    public boolean apply(IAhtControlAction inAgvControlAction) {
        // When the parent's command-type check fails, the method returns false without evaluating
        // the saved predicate.
        if (!super.apply(inAgvControlAction)) {
            return false;
        }
        // Answers only the four metafields below and returns null for any other, so saved clauses
        // on other fields see null; the equipment is always reported as an automated AGV.
        ValueSource agvMoveValueSource = new ValueSource() {
            @Override
            public Object getFieldValue(MetafieldId inMetafieldId) {
                if (MovesField.WI_MOVE_KIND.equals(inMetafieldId)) {
                    return inAgvControlAction.getMove().getMoveKind().asEnum();
                } else if (ArgoField.CHE_KIND_ENUM.equals(inMetafieldId)) {
                    return CheKindEnum.AGV;
                } else if (ArgoField.CHE_IS_AUTOMATED.equals(inMetafieldId)) {
                    return Boolean.TRUE;
                } else if (ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.equals(inMetafieldId)) {
                    // A move whose instruction type name key is not Dispatch is presented as a
                    // reposition. For a Dispatch move, the EmptyToOrig stage maps to receive and
                    // the LadenToDest stage maps to deliver.
                    if (!"Dispatch".equals(inAgvControlAction.getMove().getInstructionType().getNameKey())) {
                        return WaMovePurposeEnum.ITV_REPOSITION;
                    } else {
                        if (AhtJobStepTypeAdapter.EmptyToOrig.getDriveStage().equals(_driveStage)) {
                            return WaMovePurposeEnum.ITV_RECEIVE;
                        }
                        else if (AhtJobStepTypeAdapter.LadenToDest.getDriveStage().equals(_driveStage)) {
                            return WaMovePurposeEnum.ITV_DELIVER;
                        }
                        // Reached when the stored stage matches neither adapter's stage, which
                        // includes the case where no stage was derived.
                        return null;
                    }
                } else {
                    return null;
                }
            }
        };
        PredicateIntf filterCriteria = _savedPredicate.getExecutablePredicate();
        return filterCriteria.isSatisfiedBy(agvMoveValueSource);
    }
}
