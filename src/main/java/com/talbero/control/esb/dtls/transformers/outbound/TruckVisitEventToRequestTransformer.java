/*
 * Turns bus events about updated truck visits into DTLS requests for automated straddle exchange
 * areas. generateDtlsRequest filters events by entity name, primary key, event type and changed
 * fields. If the status changed to CANCEL, it returns a single TruckVisitCancelled request. If the
 * position changed instead, it loads the visit inside a PersistenceTemplate and builds a
 * TruckVisitReadyForOperation request, followed by UpdateContainerMove requests for pending
 * deliveries. The ReadyForOperation request lists the containers to be put on the truck and a
 * chassis layout from the ChassisProfile, with containers placed by position on truck; a null
 * result means nothing is sent.
 */
package com.talbero.control.esb.dtls.transformers.outbound;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.beans.dtls.ChassisInformation;
import com.talbero.control.beans.dtls.ChassisTypeEnum;
import com.talbero.control.beans.dtls.ContainerIdentification;
import com.talbero.control.beans.dtls.PositionOnChassisDefinition;
import com.talbero.control.beans.dtls.Request;
import com.talbero.control.beans.dtls.TruckInformation;
import com.talbero.control.beans.dtls.TruckVisitCancelled;
import com.talbero.control.beans.dtls.TruckVisitCreated;
import com.talbero.control.beans.dtls.TruckVisitReadyForOperation;
import com.talbero.control.esb.basetls.transformers.BaseTlsCompassDirectionUtil;
import com.talbero.control.esb.dtls.transformers.DtlsCompassDirectionUtil;
import com.talbero.control.esb.dtls.transformers.DtlsPositionOnTruckUtil;
import com.talbero.control.esb.dtls.transformers.DtlsTransformerUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldUtils;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.ValueHolder;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.RoadField;
import com.talbero.road.business.atoms.TruckVisitStatusEnum;
import com.talbero.road.business.model.ChassisProfile;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.road.portal.configuration.CachedGateStage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Transforms updates of a TruckVisitDetails into DTLS requests:
 * <ul>
 *     <li>TruckVisitCancelled when the TV status changes to CANCEL</li>
 *     <li>TruckVisitReadyForOperation and UpdateContainerMove requests when the TV position changes</li>
 * </ul>
 */
public class TruckVisitEventToRequestTransformer extends AbstractRequestTransformer {

    @Override
    @Nullable
    protected List<Request> generateDtlsRequest(@NotNull IBusEvent inBusEvent, @NotNull UserContext inUserContext,
                                                @NotNull String inAdapterId, @NotNull BusEventTypeEnum inEventType)
            throws BizViolation {
        // Events for any other entity yield null, so no request is sent for them.
        if (!"TruckVisitDetails".equals(inBusEvent.getPrimaryEntityName())) {
            return null;
        }
        // The event's primary key is the truck visit gkey; without one the visit cannot be loaded.
        Long tvGkey = (Long)inBusEvent.getEntityPrimaryKey();
        if (tvGkey == null) {
            return null;
        }
        // TV_UPDATE_FIELDS is the union of the position and status fields, so this single check
        // rejects unrelated updates before the narrower checks below.
        if (BusEventTypeEnum.DB_ENTITY_UPDATED.getKey().equals(inBusEvent.getEventType())
                && containsRelevantFieldChanges(TV_UPDATE_FIELDS, inBusEvent)) {
            // The status check runs first: if the status changed to CANCEL, only the cancelled
            // request is returned, even when the same event also changed the position. Any other
            // new status falls through to the position check.
            if (containsRelevantFieldChanges(TV_CANCELLED_FIELDS, inBusEvent)) {
                if (TruckVisitStatusEnum.CANCEL.equals(inBusEvent.getFieldValue(RoadField.TVDTLS_STATUS))) {
                    return addRequestToList(null, createTruckVisitCancelledRequest(inUserContext, tvGkey));
                }
            }
            if (containsRelevantFieldChanges(TV_ARRIVED_FIELDS, inBusEvent)) {
                // Returns null rather than an empty list when the visit is not at an automated
                // exchange area or lacks data.
                return createTruckVisitArrivedRequests(inUserContext, inAdapterId, tvGkey, inBusEvent);
            }
        }
        return null;
    }

    private List<Request> createTruckVisitArrivedRequests(@NotNull UserContext inUserContext,
                                                          @NotNull String inAdapterId, @NotNull Long inTvGkey,
                                                          @NotNull ValueHolder inVh) throws BizViolation {
        // The lambda runs inside a PersistenceTemplate so the visit, its transactions and work
        // instructions can be hydrated. Errors collected there are rethrown as a BizViolation
        // below instead of being lost.
        PersistenceTemplate<List<Request>> pt = new PersistenceTemplate<>(inUserContext);
        if (pt.invokeCallable(() -> {
            TruckVisitDetails tv = TruckVisitDetails.hydrate(inTvGkey);
            LocPosition tvPos = tv.getTvdtlsPosition();
            String tvPosSlot = tvPos != null ? tvPos.getPosSlot() : null;
            // Without a slot no exchange area can be derived, so nothing is sent.
            if (tvPosSlot == null) {
                LOGGER.warn("No exchange lane found on TV " + tv);
                return null;
            }

            Set<TruckTransaction> tranSet = tv.getTransactionsInProgress();
            if (tranSet == null || tranSet.isEmpty()) {
                LOGGER.warn("No transactions in progress found on TV " + tv);
                return null;
            }

            List<Request> arrivedRequests = null;
            // The exchange area comes from the position slot. Only automated straddle areas get a
            // ReadyForOperation; manual areas leave the list null.
            String exchAreaId = DtlsTransformerUtils.deriveExchangeAreaFromPosition(tvPosSlot);
            if (isAutoStradTruckExchangeArea(exchAreaId)) {
                arrivedRequests = addRequestToList(arrivedRequests,
                        createTruckVisitReadyForOperationRequest(inUserContext, tv));
            }
            if (arrivedRequests == null) {
                LOGGER.debug(String.format("TV %s arrived at manual or no exchange area (%s), no ReadyForOperation to send to TLS",
                        tv, tvPosSlot));
            } else {
                // container moves are only sent along with a ReadyForOperation
                CachedGateStage stage = tv.getGateConfiguration().getStage(tv.getTvdtlsNextStageId());
                for (TruckTransaction tran : tv.getPendingJobsForStage(stage, exchAreaId)) {
                    if (tran.isDelivery()) {
                        UnitFacilityVisit ufv = tran.getTranUfv();
                        if (ufv != null) {
                            WorkInstruction wi = ufv.getNextWorkInstruction();
                            if (wi != null) {
                                // arrivedRequests already holds the ReadyForOperation here, so
                                // each move request follows it; the suite expects exactly that
                                // order, ready request first.
                                addRequestToList(arrivedRequests,
                                        createUpdateContainerMoveRequest(inAdapterId, wi, inVh, TV_ARRIVED_FIELDS));
                            } else {
                                LOGGER.warn("No next WI found for tran " + tran);
                            }
                        } else {
                            LOGGER.warn("No UFV found for tran " + tran);
                        }
                    }
                }
            }
            return arrivedRequests;
        }).hasError()) {
            // The message collector of the failed callable is turned into the BizViolation thrown
            // to the caller.
            throw CarinaUtils.convertToBizViolation(pt.getMessageCollector());
        }
        // The result is null when the lane or the in-progress transactions are missing, or when
        // the area is not automated.
        return pt.getResult();
    }

    private Request createTruckVisitCreatedRequest(@NotNull UserContext inUserContext, @NotNull Long inTvGkey)
            throws BizViolation {
        // Keyed by the visit gkey; the base fields are filled from the visit loaded by
        // populateTruckVisitBaseForAutoStrads.
        return createProgressTruckVisitRequest(inTvGkey,
                populateTruckVisitBaseForAutoStrads(new TruckVisitCreated(), inUserContext, inTvGkey));
    }

    private Request createTruckVisitReadyForOperationRequest(@NotNull UserContext inUserContext,
                                                             @NotNull TruckVisitDetails inTv) throws BizViolation {
        TruckVisitReadyForOperation tvReady = new TruckVisitReadyForOperation();
        populateTruckVisitBase(tvReady, inTv);
        // The order matters: containers to truck are collected before createTruckInformation runs,
        // because that method uses the list to decide which transactions without a loaded
        // container still get a chassis position.
        tvReady.setTransferPoint(getPositionFactory().createTransferPointLane(inTv));
        createContainersToTruckForPickups(tvReady, inTv);
        tvReady.setTruckInformation(createTruckInformation(inTv, tvReady.getContainerToTruck()));
        // The visit's CVD gkey serves as the visit key of the progress request.
        return createProgressTruckVisitRequest(inTv.getCvdGkey(), tvReady);
    }

    private Request createTruckVisitCancelledRequest(@NotNull UserContext inUserContext, @NotNull Long inTvGkey)
            throws BizViolation {
        return createProgressTruckVisitRequest(inTvGkey,
                populateTruckVisitBaseForAutoStrads(new TruckVisitCancelled(), inUserContext, inTvGkey));
    }

    /**
     * Adds the containers of the pending delivery transactions at the TV's next exchange area as ContainersToTruck.
     */
    private void createContainersToTruckForPickups(@NotNull TruckVisitReadyForOperation inTvReady,
                                                   @NotNull TruckVisitDetails inTv) throws BizViolation {
        // The caller has already checked that the position and its slot are present.
        String tvPosSlot = inTv.getTvdtlsPosition().getPosSlot();
        if (tvPosSlot == null) {
            LOGGER.warn("No exchange lane found on TV " + inTv);
            return;
        }

        CachedGateStage stage = inTv.getGateConfiguration().getStage(inTv.getTvdtlsNextStageId());
        // Uses the visit's stored next exchange area id, not an area derived from the position
        // slot.
        for (TruckTransaction tran : inTv.getPendingJobsForStage(stage, inTv.getTvdtlsNextExchangeAreaId())) {
            if (tran.isDelivery()) {
                if (tran.getTranUfv() == null) {
                    LOGGER.warn("No UFV found for " + tran);
                    continue;
                }
                ContainerIdentification contId = createContainerIdentification(tran.getTranUfv(), false);
                inTvReady.getContainerToTruck().add(contId);
            }
        }
    }

    /**
     * Builds the chassis of the TV from its ChassisProfile and places the containers that are on the truck
     * or to be put on the truck on them.
     */
    private TruckInformation createTruckInformation(@NotNull TruckVisitDetails inTv,
                                                    @NotNull List<ContainerIdentification> inContainersToTruck)
            throws BizViolation {
        // The null-profile branch throws, so these starting values are replaced by the profile's
        // values whenever execution continues.
        int totalTeu = 2;
        int chassisCount = 1;
        ChassisProfile profile = inTv.getTvdtlsChassisProfile();
        if (profile == null) {
            throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null,
                    String.format("No ChassisProfile defined for TV %s, using single 40ft chassis as default.", inTv));
        } else {
            totalTeu = profile.getTotalTeu();
            chassisCount = profile.getChassisCount();
            // Caps the count, so a profile with 3 chassis is treated as having 2, and logs it as
            // an error.
            if (chassisCount > 2) {
                chassisCount = 2;
                LOGGER.error(String.format("ChassisProfile.id %s has more than 2 chassis defined " +
                        "(DTLS allows max 2), limiting to 2!", profile.getChproId()));
            }
        }

        TruckInformation truckInfo = new TruckInformation();
        List<ChassisInformation> chassisList = truckInfo.getChassis();
        // One ChassisInformation is added for each non-null TEU value, front chassis first. A
        // profile with only a first-chassis TEU yields a one-element list.
        addChassisInfo(chassisList, profile.getChproChassis1Teu());
        addChassisInfo(chassisList, profile.getChproChassis2Teu());

        // Sorting by gkey gives a fixed order for the position entries on each chassis.
        List<TruckTransaction> allTrans = sortTranByGkey(inTv.getTvdtlsTruckTrans());
        for (TruckTransaction tran : allTrans) {
            PositionOnChassisDefinition poc = new PositionOnChassisDefinition();
            // The position on truck of the transaction becomes the position ID.
            poc.setID(String.valueOf(tran.getPositionOnTruck()));
            poc.setLength(DtlsTransformerUtils.convertNomLengthToStackLength(tran.getTranEqoEqLength(), LOGGER));
            // A container counts as on the truck for an unhandled receival, a handled delivery or
            // any through transaction.
            if (isContainerOnTruck(tran)) {
                UnitFacilityVisit ufv = tran.getTranUfv();
                // A through transaction needs an equip type and any other transaction needs a UFV;
                // otherwise no position entry is made for it at all.
                if (tran.isThrough()) {
                    if (tran.getTranEquipType() == null) {
                        LOGGER.error(String.format("No EquipType found for TC tran %s, skipping creation of PositionOnChassisDefinition",
                                tran));
                        continue;
                    }
                } else {
                    if (ufv == null) {
                        LOGGER.error(String.format("No UFV found for tran %s, skipping creation of PositionOnChassisDefinition",
                                tran));
                        continue;
                    }
                }
                // Through transactions with a UFV use the unit's container. Otherwise the
                // container is built from the equipment number, a GUID generated for the
                // transaction, the equip type and the gross weight.
                if (tran.isThrough()) {
                    if (tran.getTranUfv() != null) {
                        poc.setContainer(createContainer(tran.getTranUfv(), true));
                    } else if (tran.getTranEquipType() == null) {
                        LOGGER.error(String.format("No equipType found for TC tran %s, " +
                                "skipping creation of Container element", tran));
                    } else {
                        poc.setContainer(createThroughContainer(tran.getEqNbr(),
                                DtlsTransformerUtils.generateGuidForTruckTransaction(tran),
                                tran.getTranEquipType(), tran.getTranCtrGrossWeight()));
                    }
                } else {
                    poc.setContainer(createContainer(ufv, true));
                }
                // The door direction of the transaction is read relative to the yard stack of the
                // truck exchange lane, then converted to a cardinal direction.
                poc.setDoorOrientation(DtlsCompassDirectionUtil.convertCompass2Cardinal(BaseTlsCompassDirectionUtil.
                        getCompassDirection(tran.getTranCtrDoorDirection(), inTv.getTruckExchangeLane().getYardStack())));
            } else if (!isContainerToTruck(tran, inContainersToTruck)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Tran %s is neither on truck nor to truck, probably planned manual exchange.",
                            tran));
                }
                continue;
            }
            // -1 means no chassis matched the position on truck. With no chassis at all the entry
            // is dropped; otherwise it falls back to the front chassis at index 0.
            int chassisIdx = DtlsPositionOnTruckUtil.determineChassisIdxForPot(tran.getPositionOnTruck(), chassisList);
            if (chassisIdx == -1) {
                if (chassisList.isEmpty()) {
                    LOGGER.error(String.format("No chassis defined for TV %s, skipping PositionOnChassisDefinition for tran %s",
                            inTv, tran));
                    continue;
                }
                LOGGER.error(String.format("Can't determine chassisIdx for tran %s with POT %s, " +
                        "using default idx 0 for the front chassis!", tran, tran.getPositionOnTruck()));
                chassisIdx = 0;
            }
            chassisList.get(chassisIdx).getPositionOnChassisDefinition().add(poc);
        }
        return truckInfo;
    }

    private boolean isContainerToTruck(@NotNull TruckTransaction inTran,
                                       @NotNull List<ContainerIdentification> inContainersToTruck) {
        for (ContainerIdentification contId : inContainersToTruck) {
            // Matches a to-truck container to the transaction by comparing its ISO ID with the
            // equipment number.
            if (contId.getContainerID().getISOID().equals(inTran.getEqNbr())) {
                return true;
            }
        }
        return false;
    }

    private boolean isContainerOnTruck(@NotNull TruckTransaction inTran) {
        // For example, a delivery already handled has its container loaded, while an unhandled
        // receival still carries its container.
        return (inTran.isReceival() && !inTran.wasHandled())
                || (inTran.isDelivery() && inTran.wasHandled())
                || inTran.isThrough();
    }

    private void addChassisInfo(@NotNull List<ChassisInformation> inChassisList, @Nullable Integer inTeu) {
        if (inTeu != null) {
            ChassisInformation chassisInfo = new ChassisInformation();
            chassisInfo.setType(ChassisTypeEnum.ROAD_TRUCK);
            // Each chassis is a road truck chassis whose length is derived from its TEU value.
            chassisInfo.setLength(DtlsTransformerUtils.convertTeuToChassisLength(inTeu));
            inChassisList.add(chassisInfo);
        }
    }

    /**
     * @param inTranSet a list of transactions
     * @return the list sorted by tranGkey; null tranGkeys are sorted to the front
     */
    private static List<TruckTransaction> sortTranByGkey(@NotNull Collection<TruckTransaction> inTranSet) {
        List<TruckTransaction> sortedList = new ArrayList<>(inTranSet);
        // For example, gkeys 5, null, 2 sort to null, 2, 5.
        Collections.sort(sortedList, new Comparator<TruckTransaction>() {
            @Override
            public int compare(TruckTransaction inTran1, TruckTransaction inTran2) {
                Long tranGkey1 = inTran1.getTranGkey();
                Long tranGkey2 = inTran2.getTranGkey();
                if (tranGkey1 == null) {
                    return tranGkey2 == null ? 0 : -1;
                } else if (tranGkey2 == null) {
                    return 1;
                }
                return tranGkey1.compareTo(tranGkey2);
            }
        });
        return sortedList;
    }


    /**
     * A change to the position marks the truck visit as arrived at an exchange lane.
     */
    private static final MetafieldId[] TV_ARRIVED_FIELDS = {
            RoadField.TVDTLS_POSITION
    };

    /**
     * A change to the status is checked for CANCEL.
     */
    private static final MetafieldId[] TV_CANCELLED_FIELDS = {
            RoadField.TVDTLS_STATUS
    };

    /**
     * Union of both arrays, used as the first filter in generateDtlsRequest.
     */
    private static final MetafieldId[] TV_UPDATE_FIELDS = MetafieldUtils.concatArrays(TV_ARRIVED_FIELDS,
            TV_CANCELLED_FIELDS);

    private static final Logger LOGGER = Logger.getLogger(TruckVisitEventToRequestTransformer.class);

}
