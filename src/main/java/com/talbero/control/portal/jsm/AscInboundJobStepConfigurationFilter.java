/*
 * Builds the fixed filter for job steps of ASC CHE on transfer-in moves; getFilter in the base
 * class wraps the two leaves in one AND node.
 */
package com.talbero.control.portal.jsm;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.framework.business.atoms.PredicateParmEnum;
import com.talbero.framework.business.atoms.PredicateVerbEnum;
import com.talbero.framework.util.ValueHolder;

public class AscInboundJobStepConfigurationFilter extends AbstractSystemProvidedJobStepConfigurationFilter {

	@Override
	protected ValueHolder[] configureFilter() {
		ValueHolder cheKindVH = createPredicateValueHolder(
				ArgoField.CHE_KIND_ENUM, PredicateVerbEnum.EQ, CheKindEnum.ASC, 0, false, PredicateParmEnum.NO_PARM,
				null, null);
		// IN accepts both the split and the plain transfer-in purpose with one leaf, ordered 1
		// after the CHE kind leaf.
		ValueHolder cheMovePurposeVH = createPredicateValueHolder(
				ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, PredicateVerbEnum.IN, new WaMovePurposeEnum[] {WaMovePurposeEnum.SPLIT_TRANSFER_IN, WaMovePurposeEnum.TRANSFER_IN}, 1, false, PredicateParmEnum.NO_PARM,
				null, null);
		return new ValueHolder[] {cheKindVH, cheMovePurposeVH};
	}
}
