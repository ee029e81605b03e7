/*
 * Validates a dispatch by asking the data provider for a transfer claims model and turning any
 * conflicting claim in it into a BizViolation. A provider has to be supplied through the
 * constructor or setter before validateDispatch runs. Each call overwrites the stored model and
 * result, so getResult reflects only the latest validation on this instance.
 */
package com.talbero.control.business.agv.tcm.validator;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.agv.tcm.dp.ITransferClaimsDataProvider;
import com.talbero.control.business.agv.tcm.model.ClaimTypeEnum;
import com.talbero.control.business.agv.tcm.model.IClaim;
import com.talbero.control.business.agv.tcm.model.ITransferClaimsModel;
import com.talbero.control.business.dispatch.CompositeValidatorContext;
import com.talbero.control.business.dispatch.IDispatchValidator;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TransferClaimsValidator implements IDispatchValidator{

    private ITransferClaimsDataProvider _transferClaimsValidatorDataProvider;

    private ITransferClaimsModel _model;
    private ValidatorResult _result;

    public TransferClaimsValidator() {
    }

    public TransferClaimsValidator(ITransferClaimsDataProvider inDataProvider) {
        _transferClaimsValidatorDataProvider = inDataProvider;
    }

    @Override
    public BizViolation validateDispatch(@NotNull CompositeValidatorContext inValidatorContext,
                                         @NotNull Che inChe,
                                         WorkInstruction inWorkInstruction,
                                         @NotNull WorkAssignment inWorkAssignment) {

        // A null argument fails here with a NullPointerException carrying the message, before the
        // provider is called.
        Preconditions.checkNotNull(inValidatorContext, "Validator context should not be null");
        Preconditions.checkNotNull(inChe, "Che should not be null");
        Preconditions.checkNotNull(inWorkInstruction, "WorkInstruction should not be null");

        // _model and _result are per-instance state. _result is cleared when no claim is
        // found, so getResult returns null after a passing dispatch.
        _model = _transferClaimsValidatorDataProvider.buildTransferClaimsModel(inValidatorContext, inChe, inWorkInstruction, inWorkAssignment);

        IClaim claim = _model.getConflictingClaim();

        // ANOTHER_AGV_HAS_PRECEDENCE maps to the more-suitable-CHE key, and it is tested first
        // because the generic branch below would otherwise take it.
        if (claim != null && ClaimTypeEnum.ANOTHER_AGV_HAS_PRECEDENCE.equals(claim.getClaimType())) {
            BizViolation violation = BizViolation.create(ControlPropertyKeys.DISPATCH_VALIDATE__ANOTHER_CHE_IS_MORE_SUITABLE_FOR_THE_LANE, null, claim.toString());
            // The result pairs the violation with its claim, so callers of getResult can see which
            // claim caused the rejection.
            _result = new ValidatorResult(violation, claim);
            return violation;
       }

        // Any other claim type, such as UFV_PRESENT_ON_RACK from UnitPresentOnRackComponent,
        // becomes the competing-claim violation.
        if (claim != null) {
            BizViolation violation = BizViolation.create(ControlPropertyKeys.DISPATCH_VALIDATE__ANOTHER_CHE_HAS_A_COMPETING_CLAIM_FOR_THE_LANE, null, claim.toString());
            _result = new ValidatorResult(violation, claim);
            return violation;
        }

        _result = null;
        // A null return means this validator lets the dispatch through.
        return null;
    }

    public void setTransferClaimsValidatorDataProvider(ITransferClaimsDataProvider inTransferClaimsValidatorDataProvider) {
        _transferClaimsValidatorDataProvider = inTransferClaimsValidatorDataProvider;
    }

    @Nullable
    public ValidatorResult getResult() {
        return _result;
    }

}
