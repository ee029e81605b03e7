package com.talbero.control.portal.jsm;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.framework.business.atoms.PredicateParmEnum;
import com.talbero.framework.business.atoms.PredicateVerbEnum;
import com.talbero.framework.query.business.SavedPredicate;
import com.talbero.framework.util.ValueHolder;
import com.talbero.inventory.MovesField;

/**
 * A {@link JobStepConfigurationFilterPredicate} implementation which serves the {@link SystemProvidedJobStepConfigInfo} for:
 * CHE_KIND as AGV and WI_MOVE_KIND as VeslLoad
 *
 */
public class AgvVslLoadJSFilterPredicate extends AbstractSystemProvidedJobStepConfigurationFilter {

    /**
     * Both criteria are returned together. The IN on move kind is given only VeslLoad, so it
     * matches just that one kind.
     */
    @Override
    protected ValueHolder[] configureFilter() {
        // first criteria - CHE_KIND is AGV
        final ValueHolder cheKindValueHolder = SavedPredicate.createPredicateValueHolder(ArgoField.CHE_KIND_ENUM, PredicateVerbEnum.EQ, CheKindEnum.AGV, CheKindEnum.AGV, 0, false, PredicateParmEnum.NO_PARM, null, null);

        // second criteria - WI_MOVE_KIND is VeslLoad
        final ValueHolder wiMoveKindValueHolder = SavedPredicate.createPredicateValueHolder(MovesField.WI_MOVE_KIND, PredicateVerbEnum.IN, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslLoad, 1, false, PredicateParmEnum.NO_PARM, null, null);

        // Array order follows the 0 and 1 passed above; keep them in step when adding a criterion.
        return new ValueHolder[]{
                cheKindValueHolder,
                wiMoveKindValueHolder
        };
    }
}
