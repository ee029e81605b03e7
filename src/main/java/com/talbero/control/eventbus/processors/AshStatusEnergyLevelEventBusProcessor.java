/*
 * Reacts to a CHE energy-level event by making sure a low-battery CHE gets an ITV servicing move
 * toward a RECHARGE transfer zone. process rejects events without a CHE gkey and ignores CHEs
 * whose status is not available to dispatch. It then works inside one persistence transaction: a
 * RED state goes to ensureRechargeForCriticalEnergyState, while a YELLOW state creates a servicing
 * move only for an idle CHE with no work at all. Both paths build moves through createServiceMove,
 * which uses the bin model of the thread's yard. Errors collected by the transaction reach the
 * caller's collector as one severe message.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlBizMetafield;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AshStatusEnergyLevelEventBusProcessor extends BaseEciEventBusProcessor{

    @Override
    public void process(@NotNull final IBusEvent inEvent, Map inProperties,
                        @NotNull MessageCollector inOutMessageCollector) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Event start to process " +  inEvent);
        }
        final Long cheGkey = (Long)inEvent.getFieldValue(ArgoField.CHE_GKEY);
        if (cheGkey == null) {
            errorMessage(String.format("che gkey is null for(%s)", inEvent), inOutMessageCollector);
            return;
        }

        final UserContext userContext = inEvent.getUserContext();
        assert (userContext != null) : "user context is null";
        CheStatusEnum cheStatus = (CheStatusEnum)inEvent.getFieldValue(ArgoField.CHE_STATUS_ENUM);
        // A null status does not stop processing; only a known status that Che reports as
        // unavailable to dispatch ends it, silently and without a message.
        if (cheStatus != null && ! Che.isCheAvailableToDispatch(cheStatus)) {
            return;
        }

        PersistenceTemplate persistenceTemplate = new PersistenceTemplate(userContext);
        // Everything in the callback runs in one transaction; a return inside it ends only the
        // callback, so the error check after it still runs.
        MessageCollector messageCollector =  persistenceTemplate.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                Che theAht = Che.getChe(cheGkey);
                BatteryStateEnum energyStateEnum =(BatteryStateEnum)inEvent.getFieldValue(ArgoField.CHE_ENERGY_STATE_ENUM);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("EnergyStateEnum(%s) for Che(%s)", energyStateEnum, theAht.getCheShortName()));
                }
                if (BatteryStateEnum.RED.equals(energyStateEnum)) {
                    ensureRechargeForCriticalEnergyState(inEvent, theAht);
                }
                else if (BatteryStateEnum.YELLOW.equals(energyStateEnum)) {
                    // A YELLOW state never interrupts work: a CHE that is not idle, or has any
                    // active or pending WA of any purpose, gets no servicing move.
                    if( ! CheJobStepStateEnum.IDLE.equals(theAht.getCheJobStepStateEnum())) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Che(%s %s)", theAht.getCheShortName(), theAht.getCheJobStepStateEnum()));
                        }
                        return;
                    }

                    IControlFinder controlFinder = (IControlFinder)Roastery.getBean("controlFinder");
                    if ( ! controlFinder.findActiveWAsInclPendingForChe(theAht, null).isEmpty()) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("there are WA(%s) for Che(%s)", null, theAht.getCheShortName()));
                        }
                        return;
                    }
                    createServiceMove(cheGkey);
                }
                else {
                    // Any value other than RED or YELLOW, including null, is only logged.
                    LOGGER.error("unexpected battery state: " + energyStateEnum);
                }
            }
        });

        // The transaction's collector is separate from the caller's, so its details go only to the
        // log and the caller gets one generic SEVERE complaint.
        if ( messageCollector.hasError()) {
            String complaint = String.format("could not find/create any ITV servicing move for cheGkey(%s)", cheGkey);
            LOGGER.error(String.format("%s: %s", complaint, messageCollector));
            inOutMessageCollector.appendMessage(MessageLevel.SEVERE, ControlPropertyKeys.ECI_PROCESSING_ERROR, complaint, null);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("applying changes for the event: " + inEvent);
        }
    }

    /**
     * When the CHE can be dispatched at once, an existing or new servicing WA is dispatched and
     * the method returns. Otherwise a new servicing WA is only created, not dispatched, if
     * shouldCreateNewServiceWa allows it.
     */
    private void ensureRechargeForCriticalEnergyState(@NotNull IBusEvent inEvent, @NotNull Che inChe){
        IControlFinder controlFinder = (IControlFinder)Roastery.getBean("controlFinder");
        List<WorkAssignment> listOfWa = controlFinder.findActiveWAsInclPendingForChe(inChe, WaMovePurposeEnum.ITV_SERVICING);
        String abortCode = (String)inEvent.getFieldValue(ControlBizMetafield.CHE_ABORT_CODE);
        // an idle, unladen CHE with auto dispatch suspended and no active work gets its servicing move dispatched right away
        if (Boolean.TRUE.equals(inChe.getCheSuspendAutoDispatch()) && (CheJobStepStateEnum.IDLE.equals(inChe.getCheJobStepStateEnum())) && ! ControlUtils.isTheCheLaden(inChe) && (! controlFinder.activeWorkAssignmentsForCheExist(inChe, null))) {
            if (shouldCreateNewServiceWa(listOfWa, abortCode)) {
                listOfWa.add(createServiceMove(inChe.getCheGkey()));
            }
            IControlDispatcher controlDispatcher =(IControlDispatcher)Roastery.getBean("controlDispatcher");
            try {
                // The list cannot be empty here, since an empty list always makes
                // shouldCreateNewServiceWa true and gets the new WA appended. Index 0 therefore
                // holds the first existing servicing WA or the one just created, which may be
                // null.
                WorkAssignment wa = listOfWa.get(0);
                if (wa == null) {
                    return;
                }
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("dispatching WA(%s) for Che(%s)", wa, inChe.getCheShortName()));
                }
                controlDispatcher.dispatch(wa.getWorkassignmentGkey());
                return;
            }
            catch (BizViolation inBizViolation) {
                // The BizViolation escapes doInTransaction wrapped as a BizFailure, because this
                // method declares no checked exceptions.
                LOGGER.error(String.format("caught(%s); rethrowing as bizFailure", inBizViolation), inBizViolation);
                throw BizFailure.wrap(inBizViolation);
            }

        }

        if ( ! shouldCreateNewServiceWa(listOfWa, abortCode)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("there are WA(%s) for Che(%s)", WaMovePurposeEnum.ITV_SERVICING, inChe.getCheShortName()));
            }
            return;
        }
        createServiceMove(inChe.getCheGkey());
    }

    /**
     * True when no servicing WA exists, or when the event carries an abort code and there is
     * exactly one servicing WA not in PENDING_DISPATCH. For example, an abort code with one WA in
     * another status gives true, two WAs give false, and one WA without an abort code gives false.
     */
    private boolean shouldCreateNewServiceWa(List<WorkAssignment> inExistingWAs, String inAbortCode){
        return (inAbortCode != null && inExistingWAs.size() == 1 && ! WaStatusEnum.PENDING_DISPATCH.equals(inExistingWAs.get(0).getWorkassignmentStatusEnum())) || inExistingWAs.isEmpty();

    }

    /**
     * Pre-dispatches a service move for the CHE with every RECHARGE transfer-zone bin as a
     * candidate; the returned WA is not dispatched here.
     */
    private static WorkAssignment createServiceMove(@NotNull Serializable inCheGkey) {
        try {
            IControlDispatcher controlDispatcher = (IControlDispatcher)Roastery.getBean("controlDispatcher");
            List<Serializable> tzGkeys = new LinkedList<Serializable>();
            tzGkeys.addAll(TransferZoneAssociation.findTransferZoneBinsMatchingGroup(getYardBinModel(), "RECHARGE"));
            return controlDispatcher.preDispatchItvServiceMove(inCheGkey, tzGkeys, null);
        }
        catch (BizViolation inBizViolation) {
            LOGGER.error(String.format("caught(%s); rethrowing as bizFailure", inBizViolation), inBizViolation);
            throw BizFailure.wrap(inBizViolation);
        }
    }

    private static YardBinModel getYardBinModel() {
        // When no yard is bound to the thread, null is passed to downcast.
        Yard yard = ContextHelper.getThreadYard();
        final AbstractBin ybm = (yard == null) ? null : yard.getYrdBinModel();
        return YardBinModel.downcast(ybm);
    }

    private static final Logger LOGGER = Logger.getLogger(AshStatusEnergyLevelEventBusProcessor.class);


}
