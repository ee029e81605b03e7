/*
 * Builds a system-provided job step configuration filter from two predicate value holders: one
 * requires the CHE kind to equal QC, the other requires the WI move kind to equal VeslLoad. The
 * inherited createPredicateValueHolder builds each holder, and configureFilter returns both
 * together.
 */
package com.talbero.control.portal.jsm;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.framework.business.atoms.PredicateParmEnum;
import com.talbero.framework.business.atoms.PredicateVerbEnum;
import com.talbero.framework.util.ValueHolder;
import com.talbero.inventory.MovesField;

public class QcInboundJSFilterPredicate  extends AbstractSystemProvidedJobStepConfigurationFilter {

	/** 
	 * @see com.talbero.control.portal.jsm.AbstractSystemProvidedJobStepConfigurationFilter#configureFilter()
	 */
	@Override
	protected ValueHolder[] configureFilter() {
		// The fourth argument goes 0 then 1, matching each holder's position in the returned
		// array.
		ValueHolder cheKind = createPredicateValueHolder(ArgoField.CHE_KIND_ENUM, PredicateVerbEnum.EQ, CheKindEnum.QC, 0, //
																			false, PredicateParmEnum.NO_PARM, null, null);
		ValueHolder moveKind = createPredicateValueHolder(MovesField.WI_MOVE_KIND, PredicateVerbEnum.EQ, WiMoveKindEnum.VeslLoad, 1, //
				false, PredicateParmEnum.NO_PARM, null, null);
		return new ValueHolder[] {cheKind, moveKind};
	}

}
