/*
 * Builds the fixed filter for job steps of automated ITV CHE delivering on yard, vessel discharge
 * or rail discharge moves. The base class getFilter wraps the four leaves from configureFilter in
 * one AND node.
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

public class AgvRowDeliverJSFilterPredicate extends AbstractSystemProvidedJobStepConfigurationFilter {

	@Override
	protected ValueHolder[] configureFilter() {
		ValueHolder cheKindVH = createPredicateValueHolder(
				ArgoField.CHE_KIND_ENUM, PredicateVerbEnum.IN, Che.getAutomatedItvCheKinds(), 0, false, PredicateParmEnum.NO_PARM,
				null, null);
		ValueHolder isAutmatedVH = createPredicateValueHolder(
				ArgoField.CHE_IS_AUTOMATED, PredicateVerbEnum.EQ, Boolean.TRUE, 1, false, PredicateParmEnum.NO_PARM,
				null, null);
		ValueHolder cheMovePurposeVH = createPredicateValueHolder(
				ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, PredicateVerbEnum.EQ, WaMovePurposeEnum.ITV_DELIVER, 2, false, PredicateParmEnum.NO_PARM,
				null, null);
		// IN with three move kinds lets one leaf accept any of them. When the base class lists
		// array entries for display, it cuts the list short with ",..." once the text would reach
		// 35 characters.
		ValueHolder wiMoveKindVH = createPredicateValueHolder(
				MovesField.WI_MOVE_KIND, PredicateVerbEnum.IN, new WiMoveKindEnum[] {WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.RailDisch},
				3, false, PredicateParmEnum.NO_PARM, null, null);
		return new ValueHolder[] {cheKindVH, isAutmatedVH, cheMovePurposeVH, wiMoveKindVH};
	}
}
