/*
 * Builds the fixed filter for job steps of automated ITV CHE receiving work tied to a vessel, and
 * is the one Agv filter here with nested nodes. Three leaves are joined by the base class AND with
 * an OR node that accepts either a DI of type ITV_RECEIVE at a vessel location or a vessel
 * discharge move.
 */
package com.talbero.control.portal.jsm;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.ControlField;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.framework.business.atoms.PredicateParmEnum;
import com.talbero.framework.business.atoms.PredicateVerbEnum;
import com.talbero.framework.util.ValueHolder;
import com.talbero.inventory.MovesField;

public class AgvVslReceiveJSFilterPredicate extends AbstractSystemProvidedJobStepConfigurationFilter {

	@Override
	protected ValueHolder[] configureFilter() {
		ValueHolder cheKindVH = createPredicateValueHolder(
				ArgoField.CHE_KIND_ENUM, PredicateVerbEnum.IN, Che.getAutomatedItvCheKinds(), 0, false, PredicateParmEnum.NO_PARM,
				null, null);
		ValueHolder isAutmatedVH = createPredicateValueHolder(
				ArgoField.CHE_IS_AUTOMATED, PredicateVerbEnum.EQ, Boolean.TRUE, 1, false, PredicateParmEnum.NO_PARM,
				null, null);
		ValueHolder cheMovePurposeVH = createPredicateValueHolder(
				ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, PredicateVerbEnum.EQ, WaMovePurposeEnum.ITV_RECEIVE, 2, false, PredicateParmEnum.NO_PARM,
				null, null);

		// Orders restart at 0 here because they number the children inside the inner AND, not the
		// top-level list.
		ValueHolder dtVH = createPredicateValueHolder(
				ControlField.DI_TYPE, PredicateVerbEnum.EQ, DriveInstructionTypeEnum.ITV_RECEIVE, 0, false, PredicateParmEnum.NO_PARM,
				null, null );
		ValueHolder dltVH = createPredicateValueHolder(
				ControlCompoundField.DI_POS_LOC_TYPE, PredicateVerbEnum.EQ, LocTypeEnum.VESSEL, 1, false, PredicateParmEnum.NO_PARM,
				null, null );
		ValueHolder dvltVH;
		dvltVH = createPredicateValueHolder(
				null, PredicateVerbEnum.AND, null, 0, false, PredicateParmEnum.NO_PARM,
				null, new ValueHolder[] {dtVH, dltVH} );

		ValueHolder wiMoveKindVH = createPredicateValueHolder(
				MovesField.WI_MOVE_KIND, PredicateVerbEnum.EQ, WiMoveKindEnum.VeslDisch, 1, false, PredicateParmEnum.NO_PARM,
				null, null);
		// Resulting tree: AND(CHE kind IN automated ITV kinds, automated = true, purpose =
		// ITV_RECEIVE, OR(AND(DI type = ITV_RECEIVE, DI position location type = VESSEL), move
		// kind = VeslDisch)). Order 3 places this OR fourth among the top-level children.
		ValueHolder outerOrVH = createPredicateValueHolder(
				null, PredicateVerbEnum.OR, null, 3, false, PredicateParmEnum.NO_PARM,
				null, new ValueHolder[] {dvltVH, wiMoveKindVH} );

		return new ValueHolder[] {cheKindVH, isAutmatedVH, cheMovePurposeVH, outerOrVH};
	}
}
