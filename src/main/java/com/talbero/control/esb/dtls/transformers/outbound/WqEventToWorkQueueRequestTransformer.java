/*
 * Turns a work-queue bus event into at most one Add or Remove work queue request for the DTLS
 * side. The choice rests on the event's WQ_IS_BLUE field: true builds an add request and false
 * builds a remove request. generateDtlsRequest reads the work queue gkey and that flag, then hands
 * off to createWqActivationRequests. That method hydrates the queue inside a PersistenceTemplate,
 * checks for a valid point of work and skips vessel or train queues whose carrier visit is not
 * WORKING. It then builds the request, and any error collected by the template is rethrown as a
 * BizViolation.
 */
package com.talbero.control.esb.dtls.transformers.outbound;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.beans.dtls.AddWorkQueueRequest;
import com.talbero.control.beans.dtls.CarrierVisitIdentificationBase;
import com.talbero.control.beans.dtls.RemoveWorkQueueRequest;
import com.talbero.control.beans.dtls.Request;
import com.talbero.control.beans.dtls.TrainVisitIdentification;
import com.talbero.control.beans.dtls.VesselVisitIdentification;
import com.talbero.control.esb.basetls.transformers.BaseTlsTransformerUtils;
import com.talbero.control.esb.dtls.transformers.DtlsTransformerUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WqEventToWorkQueueRequestTransformer extends AbstractRequestTransformer {

    @Override
    @Nullable
    protected List<Request> generateDtlsRequest(
        @NotNull IBusEvent inBusEvent, @NotNull UserContext inUserContext,
        @NotNull String inAdapterId, @NotNull BusEventTypeEnum inEventType) throws BizViolation {

        // Both asserts run only when assertions are enabled; otherwise an event for another
        // entity, or a null gkey, goes on into the lookup below.
        assert "WorkQueue".equals(inBusEvent.getPrimaryEntityName()) :
            String.format("wrong primary key type(%s)",inBusEvent.getPrimaryEntityName());

        Long wqGkey = (Long)inBusEvent.getFieldValue(MovesField.WQ_GKEY);
        assert wqGkey != null : "null work queue gkey";
        // When the event carries no value for this field the method returns null, so no request is
        // produced at all.
        Boolean wqIsActive = (Boolean)inBusEvent.getFieldValue(MovesField.WQ_IS_BLUE);
        if (wqIsActive == null) {
            return null;
        }
        return createWqActivationRequests(inUserContext, inAdapterId, wqGkey, Boolean.TRUE.equals(wqIsActive));
    }

    private List<Request> createWqActivationRequests(
        @NotNull UserContext inUserContext,
        @NotNull String inAdapterId, 
        @NotNull Long inWqGkey,
        boolean inWqIsBecomingActive) throws BizViolation {

        // The lambda runs through this template so the queue, its point of work and its carrier
        // visit are read in its persistence context; whatever the lambda returns, including null,
        // becomes pt.getResult().
        PersistenceTemplate<List<Request>> pt = new PersistenceTemplate<>(inUserContext);

        if (pt.invokeCallable(() -> {

            WorkQueue wq = WorkQueue.hydrate(inWqGkey);

            PointOfWork pow = DtlsTransformerUtils.getValidPowForDtls(wq);
            // A queue with no point of work usable for DTLS yields null, not an empty list.
            if (pow == null) {
                return null;
            }

            List<Request> requests = new ArrayList<>(1);

            // special case: don't send Add/RemoveWorkQueueRequest for phase != WORKING
            CarrierVisit cv = wq.getOwnerFromLocation();
            // The phase filter applies only to vessel and train queues that have an owning visit;
            // for example, a vessel queue whose visit is in any phase other than WORKING gives
            // null, while yard queues or queues without an owner pass through.
            if (cv != null &&
                (LocTypeEnum.VESSEL.equals(wq.getWqPosLocType()) || LocTypeEnum.TRAIN.equals((wq.getWqPosLocType())))&&
                !CarrierVisitPhaseEnum.WORKING.equals(cv.getCvVisitPhase())) {

                BaseTlsTransformerUtils.logAtDebug(
                    LOGGER,"No Add/RemoveWorkQueueRequest sent, because CarrierVisit.phase == %s",
                    cv.getCvVisitPhase());
                return null;
            }

            Request wqRequest;
            if (inWqIsBecomingActive) {
                wqRequest = createAddWorkQueueRequest(inUserContext, inAdapterId, wq, pow);
            } else {
                wqRequest = createRemoveWorkQueueRequest(inUserContext, inAdapterId, wq);
            }
            // An add request comes back null when the point of work has no name; the result is
            // then an empty list rather than null.
            if (wqRequest != null) {
                requests.add(wqRequest);
            }
            return requests;
        }).hasError()) {

            throw CarinaUtils.convertToBizViolation(pt.getMessageCollector());
        }
        return pt.getResult();
    }

    @Nullable
    private AddWorkQueueRequest createAddWorkQueueRequest(
        @NotNull UserContext inUserContext,
        @NotNull String inAdapterId,
        @NotNull WorkQueue inWq,
        @NotNull PointOfWork inPow) throws BizViolation {

        String powName = inPow.getPointofworkName();
        if (powName == null) {
            LOGGER.error(String.format("No AddWorkQueueRequest generated for WQ(%s) because attached Pow(gkey=%s) doesn't have a proper powName",
                inWq,
                inPow.getPointofworkGkey()));
            return null;
        }

        AddWorkQueueRequest wqRequest = new AddWorkQueueRequest();
        // The request is tagged with the queue gkey, so a queue with gkey 42 gives "WQ-42".
        DtlsTransformerUtils.setBasicRequestAttributes(wqRequest, "WQ-" + String.valueOf(inWq.getWqGkey()));

        wqRequest.setQueueID(inWq.getWqName());
        wqRequest.setQueueSequence(inWq.getWqOrder());
        wqRequest.setVirtualBufferID(powName);
        wqRequest.setCarrierVisit(createCarrierVisitID(inWq));

        // For non-vessel queues meterMark stays null and is passed as null into every container
        // move.
        Long meterMark = null;
        if (LocTypeEnum.VESSEL.equals(inWq.getWqPosLocType())) {
            // only vessel work queues get a meter mark
            meterMark = getPositionFactory().calculateWqBayOffsetInMm(inWq);
            wqRequest.setMeterMark(meterMark);
        }

        // The moves container is set before the loop so getContainerMoves() is never null; a queue
        // with no incomplete ITV work instructions sends an empty move list.
        wqRequest.setContainerMoves(new AddWorkQueueRequest.ContainerMoves());
        List<WorkInstruction> wis = getControlFinder().findIncompleteItvWisForWq(inWq);
        for (WorkInstruction wi : wis) {
            wqRequest.getContainerMoves()
                .getContainerMove()
                .add(createContainerMove(inAdapterId, wi, meterMark, null));
        }

        BaseTlsTransformerUtils.logAtDebug(LOGGER, "Created AddWorkQueueRequest for %s at %s with %s WI(-s)",
            inWq, powName, wqRequest.getContainerMoves().getContainerMove().size());

        return wqRequest;
    }

    @NotNull
    private RemoveWorkQueueRequest createRemoveWorkQueueRequest(
        @NotNull UserContext inUserContext,
        @NotNull String inAdapterId,
        @NotNull WorkQueue inWq) {

        RemoveWorkQueueRequest wqRequest = new RemoveWorkQueueRequest();
        DtlsTransformerUtils.setBasicRequestAttributes(wqRequest, "WQ-" + String.valueOf(inWq.getWqGkey()));
        wqRequest.setQueueID(inWq.getWqName());

        BaseTlsTransformerUtils.logAtDebug(LOGGER, "Created RemoveWorkQueueRequest for %s", inWq);

        return wqRequest;
    }

    @Nullable
    private CarrierVisitIdentificationBase createCarrierVisitID(@NotNull WorkQueue inWq) {

        // The carrier vehicle name becomes the ID and the queue's position location ID becomes the
        // visit ID; any location type other than vessel or train, or a queue without an owner,
        // gives null.
        CarrierVisit cv = inWq.getOwnerFromLocation();
        if (cv != null) {
            if (LocTypeEnum.VESSEL.equals(inWq.getWqPosLocType())) {
                VesselVisitIdentification vvId = new VesselVisitIdentification();
                vvId.setID(cv.getCarrierVehicleName());
                vvId.setVisitID(inWq.getWqPosLocId());
                return vvId;

            } else if (LocTypeEnum.TRAIN.equals(inWq.getWqPosLocType())) {
                TrainVisitIdentification tvId = new TrainVisitIdentification();
                tvId.setID(cv.getCarrierVehicleName());
                tvId.setVisitID(inWq.getWqPosLocId());
                return tvId;
            }
        }
        return null;
    }


    private static final Logger LOGGER = Logger.getLogger(WqEventToWorkQueueRequestTransformer.class);
}
