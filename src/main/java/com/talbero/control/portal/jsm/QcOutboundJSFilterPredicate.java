/*
 * Builds the filter for one system-provided job step from two equality predicates, one requiring
 * the CHE kind to be QC and one requiring the work instruction move kind to be VeslDisch.
 */
package com.talbero.control.portal.jsm;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.framework.business.atoms.PredicateParmEnum;
import com.talbero.framework.business.atoms.PredicateVerbEnum;
import com.talbero.framework.util.ValueHolder;
import com.talbero.inventory.MovesField;

public class QcOutboundJSFilterPredicate extends AbstractSystemProvidedJobStepConfigurationFilter
{

    @Override
    protected ValueHolder[] configureFilter() {
        ValueHolder cheKindVh =createPredicateValueHolder(ArgoField.CHE_KIND_ENUM, PredicateVerbEnum.EQ, CheKindEnum.QC,
                0, false, PredicateParmEnum.NO_PARM, null, null);
        ValueHolder WiMoveKindVh = createPredicateValueHolder(MovesField.WI_MOVE_KIND, PredicateVerbEnum.EQ,
                WiMoveKindEnum.VeslDisch, 1, false, PredicateParmEnum.NO_PARM, null, null);

        // The CHE-kind holder goes first and the move-kind holder second, the same order as the 0
        // and 1 passed as the fourth argument above.
        return new ValueHolder[]{cheKindVh,WiMoveKindVh};
    }
}
