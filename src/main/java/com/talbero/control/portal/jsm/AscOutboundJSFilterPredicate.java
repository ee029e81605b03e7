/*
 * Builds a filter for job steps of ASC CHE on delivery moves; the inherited getFilter ANDs the two
 * leaves returned here.
 */
package com.talbero.control.portal.jsm;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.framework.business.atoms.PredicateParmEnum;
import com.talbero.framework.business.atoms.PredicateVerbEnum;
import com.talbero.framework.query.business.SavedPredicate;
import com.talbero.framework.util.ValueHolder;
import com.talbero.inventory.MovesField;

public class AscOutboundJSFilterPredicate extends AbstractSystemProvidedJobStepConfigurationFilter {

	@Override
	protected ValueHolder[] configureFilter() {
		// Calls SavedPredicate directly rather than the inherited helper, so the enum itself is
		// passed as the display value instead of the text convertFieldValueToString would produce.
		ValueHolder cheKindVH = SavedPredicate.createPredicateValueHolder(ArgoField.CHE_KIND_ENUM, PredicateVerbEnum.EQ, CheKindEnum.ASC, CheKindEnum.ASC, 0, false, PredicateParmEnum.NO_PARM, null, null);
		ValueHolder wiMoveKindVH = SavedPredicate.createPredicateValueHolder(MovesField.WI_MOVE_KIND, PredicateVerbEnum.IN, WiMoveKindEnum.Delivery, WiMoveKindEnum.Delivery, 1, false, PredicateParmEnum.NO_PARM, null, null);

		return new ValueHolder[] {cheKindVH, wiMoveKindVH};
	}
}
