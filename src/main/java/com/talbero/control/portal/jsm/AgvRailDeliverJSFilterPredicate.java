/*
 * Builds the fixed filter for job steps of automated ITV CHE delivering on a rail load move. The
 * inherited getFilter calls configureFilter and wraps the returned leaves in a single AND node, so
 * all four conditions must hold.
 */
package com.talbero.control.portal.jsm;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.framework.business.atoms.PredicateParmEnum;
import com.talbero.framework.business.atoms.PredicateVerbEnum;
import com.talbero.framework.util.ValueHolder;
import com.talbero.inventory.MovesField;

public class AgvRailDeliverJSFilterPredicate extends AbstractSystemProvidedJobStepConfigurationFilter {

	@Override
	protected ValueHolder[] configureFilter() {
		// The IN list is whatever Che.getAutomatedItvCheKinds returns; the base class turns it
		// into the display text stored beside the value.
		ValueHolder cheKindVH = createPredicateValueHolder(
				ArgoField.CHE_KIND_ENUM, PredicateVerbEnum.IN, Che.getAutomatedItvCheKinds(), 0, false, PredicateParmEnum.NO_PARM,
				null, null);
		ValueHolder isAutmatedVH = createPredicateValueHolder(
				ArgoField.CHE_IS_AUTOMATED, PredicateVerbEnum.EQ, Boolean.TRUE, 1, false, PredicateParmEnum.NO_PARM,
				null, null);
		ValueHolder cheMovePurposeVH = createPredicateValueHolder(
				ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, PredicateVerbEnum.EQ, WaMovePurposeEnum.ITV_DELIVER, 2, false, PredicateParmEnum.NO_PARM,
				null, null);
		ValueHolder wiMoveKindVH = createPredicateValueHolder(
				MovesField.WI_MOVE_KIND, PredicateVerbEnum.EQ, WiMoveKindEnum.RailLoad, 3, false, PredicateParmEnum.NO_PARM,
				null, null);
		// The order numbers 0 to 3 given above follow the positions in this array.
		return new ValueHolder[] {cheKindVH, isAutmatedVH, cheMovePurposeVH, wiMoveKindVH};
	}
}
