/*
 * Builds the fixed filter for job steps of automated ITV CHE that are repositioning or servicing.
 * Unlike the other Agv filters it adds no move kind condition, so the base class ANDs just three
 * leaves.
 */
package com.talbero.control.portal.jsm;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.framework.business.atoms.PredicateParmEnum;
import com.talbero.framework.business.atoms.PredicateVerbEnum;
import com.talbero.framework.util.ValueHolder;

public class AgvRepositionJSFilterPredicate extends AbstractSystemProvidedJobStepConfigurationFilter {

	@Override
	protected ValueHolder[] configureFilter() {
		ValueHolder cheKindVH = createPredicateValueHolder(
				ArgoField.CHE_KIND_ENUM, PredicateVerbEnum.IN, Che.getAutomatedItvCheKinds(), 0, false, PredicateParmEnum.NO_PARM,
				null, null);
		ValueHolder isAutmatedVH = createPredicateValueHolder(
				ArgoField.CHE_IS_AUTOMATED, PredicateVerbEnum.EQ, Boolean.TRUE, 1, false, PredicateParmEnum.NO_PARM,
				null, null);
		// One IN leaf with a two-element array matches either purpose, which keeps this an AND of
		// three leaves with no OR node needed.
		ValueHolder ritypeVH = createPredicateValueHolder(
				ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, PredicateVerbEnum.IN, new WaMovePurposeEnum[] {WaMovePurposeEnum.ITV_REPOSITION, WaMovePurposeEnum.ITV_SERVICING},
				2, false, PredicateParmEnum.NO_PARM, null, null);
		return new ValueHolder[] {cheKindVH, isAutmatedVH, ritypeVH};
	}
}
