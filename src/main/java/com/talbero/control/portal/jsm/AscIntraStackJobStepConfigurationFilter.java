/*
 * Builds the fixed filter for job steps of ASC CHE on moves inside the stack; the inherited
 * getFilter ANDs the CHE kind leaf with the purpose leaf.
 */
package com.talbero.control.portal.jsm;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.framework.business.atoms.PredicateParmEnum;
import com.talbero.framework.business.atoms.PredicateVerbEnum;
import com.talbero.framework.util.ValueHolder;

public class AscIntraStackJobStepConfigurationFilter extends AbstractSystemProvidedJobStepConfigurationFilter {

	@Override
	protected ValueHolder[] configureFilter() {
		ValueHolder cheKindVH = createPredicateValueHolder(
				ArgoField.CHE_KIND_ENUM, PredicateVerbEnum.EQ, CheKindEnum.ASC, 0, false, PredicateParmEnum.NO_PARM,
				null, null);
		// Any of the five purposes passes this IN leaf; the base class may cut its display text
		// short with ",..." once the text nears 35 characters.
		ValueHolder cheMovePurposeVH = createPredicateValueHolder(
				ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, PredicateVerbEnum.IN, new WaMovePurposeEnum[] {WaMovePurposeEnum.HOUSEKEEPING, WaMovePurposeEnum.INTRASTACK, WaMovePurposeEnum.PREPOSITION, WaMovePurposeEnum.REHANDLE, WaMovePurposeEnum.SPLIT_INTRASTACK
			}, 1, false, PredicateParmEnum.NO_PARM,
				null, null);
		return new ValueHolder[] {cheKindVH, cheMovePurposeVH};
	}
}
