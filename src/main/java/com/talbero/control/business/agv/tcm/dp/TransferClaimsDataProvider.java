package com.talbero.control.business.agv.tcm.dp;

import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.agv.tcm.model.ITransferClaimsModel;
import com.talbero.control.business.agv.tcm.model.TransferClaimsModel;
import com.talbero.control.business.dispatch.CompositeValidatorContext;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * The Transfer Claims Model is a aggregate of objects used by the TCM Validator
 * to validate if a claim has priority or not. The data in it is not immutable and gets changes while processing
 * the dispatch.
 *
 * TransferClaimsDataProvider fetches the information required to build the Transfer Claims Model
 * to help the Validator decide about the priority of the claim.
 */
public class TransferClaimsDataProvider implements ITransferClaimsDataProvider {

    private static final Logger LOGGER = Logger.getLogger(TransferClaimsDataProvider.class);

    private TransferClaimsModel _model;

    public TransferClaimsDataProvider() {
    }

    @Override
    public ITransferClaimsModel buildTransferClaimsModel(CompositeValidatorContext inValidatorContext, Che inChe, WorkInstruction inWorkInstruction, WorkAssignment inWorkAssignment) {
        // A new model is created on every call, so an early return still yields an empty model
        // with no dispatch request and no claim. The validator reads that as no conflict.
        _model = new TransferClaimsModel();

        // Null CHE or WI ends here with an empty model, so dispatch is not blocked by transfer
        // claims.
        if(inChe == null || inWorkInstruction == null){
            LOGGER.error(String.format("CHE(%s) or WI(%s) is null. Do not proceed to transfer claims validations", inChe, inWorkInstruction));
            return _model;
        }

        TcmDataProviderContext context = new TcmDataProviderContext(inChe, inWorkInstruction, inWorkAssignment);

        if(!doSanityChecksPass(context)){
            LOGGER.debug("TCM sanity checks failed, do not proceed to the claim components");
            return _model;
        }
        // Runs before the claim components, which read the dispatch request from the context when
        // they are constructed.
        buildDispatchRequest(context);
        buildConflictingClaim(context);

        return _model;
    }

    /**
     * Returns false for a gate move, a WI without a UYV, no move purpose, a CHE kind other than
     * AGV or ASC, or no transfer point position.
     */
    private boolean doSanityChecksPass(@NotNull TcmDataProviderContext inContext) {
        WorkInstruction wi = inContext.getWi();

        if (wi.isGateMove()) {
            LOGGER.info(String.format("WI(%s) being validated is a gate move, TC validation doesn't apply", wi));
            return false;
        }

        UnitYardVisit uyv = wi.getWiUyv();
        if (uyv == null) {
            return false;
        }

        if(inContext.getMovePurpose() == null){
            return false;
        }
        CheKindEnum cheKindEnum = inContext.getChe().getCheKindEnum();
        if (!CheKindEnum.AGV.equals(cheKindEnum) && !CheKindEnum.ASC.equals(cheKindEnum)) {
            return false;
        }

        LocPosition tpPos = inContext.getTpLocPosition();
        if(tpPos == null){
            return false;
        }
        return true;
    }

    private void buildDispatchRequest(TcmDataProviderContext inContext) {
        DispatchRequestBuilder dispatchRequestBuilder = new DispatchRequestBuilder(inContext);
        _model.setDispatchRequest(dispatchRequestBuilder.getDispatchRequest());
    }


    /**
     * Different claim components are queried and if any one of them ha a claim, then that is identified as conflicting claim.
     * However, only one claim object can be sent as a result.
     */
    private void buildConflictingClaim(@NotNull TcmDataProviderContext inContext) {
        LOGGER.debug("TCM sanity checks passed");

        // List order sets precedence. The first component reporting a claim wins, and later ones
        // are never queried.
        List<IClaimComponent> claimComponentList = Lists.newArrayList(
                new AhtPresentComponent(inContext),
                new AhtEnrouteComponent(inContext),
                new UnitPresentOnRackComponent(inContext));

        for (IClaimComponent component : claimComponentList) {
            if (component.doesClaimExist()) {
                _model.setConflictingClaim(component.getClaim());
                LOGGER.debug("TCM: found a conflicting claim");
                // Only one claim is kept, so stopping at the first keeps the earlier component's
                // claim.
                break;
            }
        }
    }
}
