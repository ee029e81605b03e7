/*
 * Builds a system-provided job step configuration filter from two predicate value holders. The
 * first is the same CHE-kind-equals-QC term as the inbound filter; the second tests the WI move
 * kind with the NULL verb instead of comparing it to a value.
 */
package com.talbero.control.portal.jsm;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.framework.business.atoms.PredicateParmEnum;
import com.talbero.framework.business.atoms.PredicateVerbEnum;
import com.talbero.framework.util.ValueHolder;
import com.talbero.inventory.MovesField;

public class QcMoveJSFilterPredicate  extends AbstractSystemProvidedJobStepConfigurationFilter {

	@Override
	protected ValueHolder[] configureFilter() {
		ValueHolder cheKind = createPredicateValueHolder(ArgoField.CHE_KIND_ENUM, PredicateVerbEnum.EQ, CheKindEnum.QC, 0, //
		                                                 false, PredicateParmEnum.NO_PARM, null, null);
		// Here the verb is NULL and the value argument is null, whereas the EQ term above passes
		// CheKindEnum.QC.
		ValueHolder moveKind = createPredicateValueHolder(MovesField.WI_MOVE_KIND, PredicateVerbEnum.NULL, null, 1, //
		                                                  false, PredicateParmEnum.NO_PARM, null, null);
		return new ValueHolder[] {cheKind, moveKind};
	}

}
