package com.talbero.control.esb.tls.transformers.outbound;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.ArgoXpsUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.EquipClassEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.util.CompassDirectionUtils;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.tls.AddContainerRequest;
import com.talbero.control.beans.tls.Container;
import com.talbero.control.beans.tls.ContainerID;
import com.talbero.control.beans.tls.ContainerName;
import com.talbero.control.beans.tls.ContainerUpdateInfo;
import com.talbero.control.beans.tls.RemoveContainerRequest;
import com.talbero.control.beans.tls.RemoveSingleContainer;
import com.talbero.control.beans.tls.Request;
import com.talbero.control.beans.tls.SingleContainer;
import com.talbero.control.beans.tls.UpdateContainerRequest;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.EciFailure;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.api.IBusEventToEciMessageGenerator;
import com.talbero.control.esb.basetls.transformers.BaseTlsCompassDirectionUtil;
import com.talbero.control.esb.basetls.transformers.BaseTlsTransformerUtils;
import com.talbero.control.esb.tls.transformers.TlsCompassDirectionUtil;
import com.talbero.control.esb.tls.transformers.TlsTransformerUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.api.IYardInventoryFinder;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides common functionality to subclasses
 * <p/>
 * required methods:
 * <ul>
 * <li>generateTlsRequest</li>
 * </ul>
 */
public abstract class AbstractRequestTransformer implements IBusEventToEciMessageGenerator {

    /**
     * @param inBusEvent       bus event on the n4 side
     * @param inOutEciMessages collection to be filled by the implementation with the data
     * @throws BizViolation
     */
    @Override
    public void generateEciMessages(@NotNull final IBusEvent inBusEvent,
                                    @NotNull final Collection<Map<String, Object>> inOutEciMessages) throws BizViolation {

        TlsTransformerUtils.logAtDebug(LOGGER, "Received->%s", inBusEvent);

        // get current user context
        UserContext userContext = inBusEvent.getUserContext();

        // Without a user context no scope can be resolved, so the event is dropped after logging
        // and no message is added.
        if (userContext == null) {

            TlsTransformerUtils.logAtError(LOGGER, "null user context associated with event bus message(%s)", inBusEvent);

            return;
        }

        // get current eci adapter id
        String eciAdapterId = EciConfigurationHelper.getUniqueAdapterId(EciConfigurationHelper.getAdapterIds(userContext.getScopeCoordinate(),
                                                                                                             "tls"));

        // The requests below are generated once with this single id, but are later sent to every
        // adapter id matching the user's scope, not only to this one.
        if (eciAdapterId == null) {

            TlsTransformerUtils.logAtError(LOGGER, "null eciAdapterId associated with event bus message(%s)", inBusEvent);

            return;
        }

        // get [current] event type
        BusEventTypeEnum eventType = BusEventTypeEnum.getEnum(inBusEvent.getEventType());

        // generate TLS request
        List<Request> tlsRequests = generateTlsRequest(inBusEvent,
                                                       userContext,
                                                       eciAdapterId,
                                                       eventType);

        // no further action
        if (tlsRequests == null || tlsRequests.isEmpty()) {

            // A null or empty list is a normal outcome meaning the event needs no outbound
            // message; the collection is left unchanged.
            LogUtils.forceLogAtInfo(LOGGER,
                                    String.format("received bus event %s/%s did not produce any outbound message",
                                                  inBusEvent.getPrimaryEntityName(),
                                                  eventType));

            return;
        }

        // get current user scope coordinates
        ScopeCoordinates userScopeCoordinates = userContext.getScopeCoordinate();

        // get applicable adapter instances
        String[] eciAdapterIds = EciConfigurationHelper.getAdapterIds(userScopeCoordinates, "tls");

        // With no matching adapter nothing is added; this is only logged at info level, not
        // treated as an error.
        if (eciAdapterIds.length == 0) {

            LogUtils.forceLogAtInfo(LOGGER,
                                    String.format("no adapter instance(s) were found matching(%s), check eci-properties.xml",
                                                  userScopeCoordinates));

            return;
        }

        // Several matches are allowed and only logged at debug level; each of them gets a copy of
        // every request.
        if (eciAdapterIds.length > 1) {

            TlsTransformerUtils.logAtDebug(LOGGER,
                                           "multiple adapter instances(%s) were found matching(%s)",
                                           Arrays.asList(eciAdapterIds),
                                           userScopeCoordinates);
        }

        // process each eci adapterId
        for (String tlsAdapterId : eciAdapterIds) {

            // for each TLS-Request
            for (Request tlsRequest : tlsRequests) {

                // Adapters form the outer loop and requests the inner one, so every matching
                // adapter receives every request, grouped by adapter; two adapters and three
                // requests give six messages.
                LogUtils.forceLogAtInfo(LOGGER,
                                        String.format("Transformed->>(busEvent %s/%s) into TLS-Request %s/%s",
                                                      inBusEvent.getPrimaryEntityName(), eventType,
                                                      tlsRequest.getClass().getSimpleName(), tlsRequest.getRequestID()));

                // add generated ECI messages
                EciMessageMutator eciMessageMutator = new EciMessageMutator("tls_request").setEciMessageField("eciAdapterId",
                                                                                                              tlsAdapterId)
                                                                                           .setEciMessageField("tls_request_message",
                                                                                                               convertRequest(tlsRequest,
                                                                                                                              tlsAdapterId));

                // Each message holds its own converted copy, because convertRequest applies the
                // per-adapter transformation and the same request can come out differently for
                // each adapter.
                inOutEciMessages.add(eciMessageMutator.getEciMessage());
            }
        }
    }

    /**
     * Generate "add" container request for the specified ufv at the specified position.
     *
     * @param inUfv       the ufv to generate the request for
     * @param inPos       the position of the ufv
     * @param inAdapterId the associated adapter ID
     * @return an "add" container request
     * @throws BizViolation thrown if there is a problem while generating the message
     */
    @NotNull
    protected AddContainerRequest createAddContainerRequest(@NotNull final UnitFacilityVisit inUfv,
                                                            @NotNull final LocPosition inPos,
                                                            @NotNull final String inAdapterId) throws BizViolation {
        AddContainerRequest addContainerRequest = new AddContainerRequest();

        // The request ID depends only on the equipment id, so repeated add requests for the same
        // container carry the same ID.
        addContainerRequest.setRequestID("UFV-" + inUfv.getPrimaryEqId() + "-ADD");
        addContainerRequest.setTimestamp(BaseTlsTransformerUtils.getTimestamp());

        // add container id
        ContainerID containerID = new ContainerID();

        containerID.setID(inUfv.getPrimaryEqId());

        // add container name
        ContainerName containerName = new ContainerName();

        containerName.setName(inUfv.getPrimaryEqId());

        Container container = new Container();

        container.setID(containerID);
        container.setName(containerName);

        Unit unit = inUfv.getUfvUnit();

        // A unit and its primary equipment are required; a missing one aborts with a
        // NullPointerException carrying this message.
        Preconditions.checkNotNull(unit, "getUfvUnit() == null for ufv(%s)", inUfv);

        Equipment eqp = unit.getPrimaryEq();

        Preconditions.checkNotNull(eqp, "unit.getPrimaryEq() == null for unit(%s)", unit);

        EquipType equipType = eqp.getEqEquipType();

        // Without an equipment type the ISO code and all three dimensions stay unset, but the
        // request is still built.
        if (equipType != null) {

            container.setISOCode(equipType.getEqtypId());
            container.setLength(equipType.getEqtypLengthMm());
            container.setWidth(equipType.getEqtypWidthMm());
            container.setHeight(equipType.getEqtypHeightMm());
        }

        // Missing out-of-gauge values count as zero. Over-wide means any left or right overhang,
        // e.g. 0 cm left and 15 cm right gives over-wide; over-height looks only at the top value.
        long overLeft = Optional.fromNullable(unit.getUnitOogLeftCm()).or(0L);
        long overRight = Optional.fromNullable(unit.getUnitOogRightCm()).or(0L);
        long overTop = Optional.fromNullable(unit.getUnitOogTopCm()).or(0L);

        // over wide indication
        container.setOverWide(overLeft + overRight > 0);

        // over height indication
        container.setOverHeight(overTop > 0);

        // weight (tare weight as default)
        Double tareWeight = (Double) Optional.fromNullable(eqp.getEqTareWeightKg()).or(0.0d);
        // Gross weight falls back to the tare weight, and tare to 0 when it is missing too; the
        // fraction is truncated, so 24500.9 kg is sent as 24500.
        long grossWeight = ((Double) Optional.fromNullable(unit.getUnitGoodsAndCtrWtKg()).or(tareWeight)).longValue();

        container.setWeight(grossWeight);

        // measured weight (tare weight as default)
        long measuredWeight = ((Double) Optional.fromNullable(unit.getUnitGoodsAndCtrWtKgGateMeasured()).or(tareWeight)).longValue();

        // Measured gate weight uses the same fallback to tare weight and the same truncation.
        container.setMeasuredWeight(measuredWeight);

        // Container info
        SingleContainer contInfo = new SingleContainer();

        contInfo.setContainer(container);
        // An add request has no truck transaction and no last yard position, so both are passed as
        // null.
        contInfo.setLocation(getPositionFactory().createChassisPosition(inUfv, inPos, null, null, null, inAdapterId));

        addContainerRequest.setContainerInformation(contInfo);
        addContainerRequest.setGeneratedFromGUI(false);

        TlsTransformerUtils.logAtDebug(LOGGER, "Created AddContainerRequest for eq-id(%s)", inUfv.getPrimaryEqId());

        return addContainerRequest;
    }

    /**
     * Create an "update" container request from the specified UFV and position.
     *
     * @param inWi        the work instruction with an associated UFV
     * @param inPos       the position to use in the message
     * @param inAdapterId the adapter instance to be used for generating the request
     * @return an "update" container request
     * @throws BizViolation thrown if there is a problem while converting the TOS data
     */
    protected UpdateContainerRequest createUpdateContainerRequest(@NotNull final WorkInstruction inWi,
                                                                  @NotNull final LocPosition inPos,
                                                                  @NotNull final String inAdapterId) throws BizViolation {
        UnitFacilityVisit ufv = inWi.getWiUfv();
        UpdateContainerRequest updContainerRequest = new UpdateContainerRequest();

        updContainerRequest.setRequestID("UFV-" + ufv.getPrimaryEqId() + "-UPDATE");
        updContainerRequest.setTimestamp(BaseTlsTransformerUtils.getTimestamp());

        // Container ID
        ContainerID containerID = new ContainerID();

        // Unlike the add request, the container ID here is the unit's CAS reference, while the
        // name below still carries the primary equipment id.
        containerID.setID(ufv.getUfvCasUnitReference());
        updContainerRequest.setContainerID(containerID);

        // UpdateInfo
        ContainerUpdateInfo ctrUpdate = new ContainerUpdateInfo();
        ContainerName containerName = new ContainerName();

        // Container Name is what the TLS uses to refer to the Container, so we send the serial number
        containerName.setName(ufv.getPrimaryEqId());
        ctrUpdate.setName(containerName);

        Unit unit = ufv.getUfvUnit();

        Preconditions.checkNotNull(unit, "getUfvUnit() == null for ufv(%s)", ufv);

        Equipment eqp = unit.getPrimaryEq();

        Preconditions.checkNotNull(eqp, "unit.getPrimaryEq() == null for unit(%s)", unit);

        EquipType equipType = eqp.getEqEquipType();

        if (equipType != null) {

            ctrUpdate.setISOCode(equipType.getEqtypId());
        }

        CompassDirectionEnum compass;
        DoorDirectionEnum doorDir = ufv.getUfvDoorDirection();

        // A relative door direction has no fixed compass value, so it is resolved against the
        // vessel's bow direction from the work instruction; AFT takes the opposite direction, any
        // other relative value keeps the bow direction.
        if (BaseTlsCompassDirectionUtil.isRelativeDoorDirection(doorDir)) {

            compass = getPositionFactory().getVesselBowDirection(inWi);

            if (DoorDirectionEnum.AFT.equals(doorDir)) {

                compass = CompassDirectionUtils.getOppositeDirection(compass);
            }

        } else {

            // Otherwise the compass direction is derived from the door direction together with the
            // given position.
            compass = BaseTlsCompassDirectionUtil.getCompassDirection(doorDir, inPos);
        }

        ctrUpdate.setDoorOrientation(TlsCompassDirectionUtil.convertCompass2Orientation(compass));
        updContainerRequest.setUpdateInfo(ctrUpdate);
        updContainerRequest.setGeneratedFromGUI(false);

        TlsTransformerUtils.logAtDebug(LOGGER, "Created UpdateContainerRequest for eq-id(%s)", ufv.getPrimaryEqId());

        return updContainerRequest;
    }

    /**
     * Create and populate "Remove" container request for the specified UFV.
     * <p>
     *
     * @param inUfv       the ufv to generate the request for
     * @param inPos       the position of the ufv
     * @param inTran      the truck transaction (optional)
     * @param inAdapterId the associated adapter ID
     * @return remove container request
     * @throws BizViolation thrown if there is a problem while converting the TOS data
     */
    protected RemoveContainerRequest createRemoveContainerRequest(@NotNull final UnitFacilityVisit inUfv,
                                                                  @NotNull final LocPosition inPos,
                                                                  @Nullable final TruckTransaction inTran,
                                                                  @NotNull final String inAdapterId) throws BizViolation {
        RemoveContainerRequest removeContainerRequest = new RemoveContainerRequest();

        removeContainerRequest.setRequestID("UFV-" + inUfv.getPrimaryEqId() + "-REMOVE");
        removeContainerRequest.setTimestamp(BaseTlsTransformerUtils.getTimestamp());

        // Container Name is what the TLS uses to refer to the Container, so we send the serial number
        ContainerName containerName = new ContainerName();

        containerName.setName(inUfv.getPrimaryEqId());

        RemoveSingleContainer removeCont = new RemoveSingleContainer();

        removeCont.setContainerID(containerName);
        // Unlike the add request, the position is built with the optional truck transaction and
        // the container's last yard position.
        removeCont.setLocation(getPositionFactory().createChassisPosition(inUfv,
                                                                          inPos,
                                                                          inTran,
                                                                          inUfv.getLastYardPosition(),
                                                                          null,
                                                                          inAdapterId));

        removeContainerRequest.setContainerInformation(removeCont);

        removeContainerRequest.setGeneratedFromGUI(false);

        TlsTransformerUtils.logAtDebug(LOGGER, "Created RemoveContainerRequest for eq-id(%s)", inUfv.getPrimaryEqId());

        return removeContainerRequest;
    }

    /**
     * If a single bus event generates multiple TLS-Requests, the implementation
     * should return all of these in the list
     *
     * @param inBusEvent     bus event object received
     * @param inUserContext  user context of the bus event
     * @param inOutAdapterId adapter id corresponding to the user context
     * @param inEventType    current type of the bus event
     * @return TLS-Request generated/transformed from bus event
     * @throws BizViolation in case entity loading fails
     */
    @Nullable
    protected abstract List<Request> generateTlsRequest(@NotNull final IBusEvent inBusEvent,
                                                        @NotNull final UserContext inUserContext,
                                                        @NotNull final String inOutAdapterId,
                                                        @NotNull final BusEventTypeEnum inEventType) throws BizViolation;

    /**
     * Transform TLS-Request using groovy
     * <p/>
     * If the transformation results in a null value, the original
     * object is returned and the system logs info with the reference
     * to the ID of the transformation entry. It may help
     * debugging the transformation
     *
     * @param inRequest      TLS-Request to be transformed
     * @param inOutAdapterId adapter id corresponding to TLS-Request
     * @return new transformation or original object
     */
    @NotNull
    protected static Request convertRequest(@NotNull final Request inRequest,
                                            @NotNull final String inOutAdapterId) {

        // When the groovy transformation returns null the untransformed request is used, so here a
        // null result never suppresses the message.
        Request requestOut = (Request) EciExtensionUtils.transformN4ToEci(inOutAdapterId,
                                                                          EciBizMetafield.ECI_REQUEST,
                                                                          inRequest);

        if (requestOut != null) {

            return requestOut;
        }

        LogUtils.forceLogAtInfo(LOGGER,
                                String.format("transformation of TLS-Request resulted in a null value, " +
                                              "check transformN4ToEci for entry %s",
                                              EciBizMetafield.ECI_REQUEST.getFieldId()));

        return inRequest;
    }

    /**
     * Adds requests for all other containers on the same TV
     *
     * @param inAdd       indicator of whether add or remove container request should be added
     *                    if false, a remove container request will be added
     * @param inUfv       the ufv to add the request for
     * @param inPos       the position of the ufv
     * @param inAdapterId the associated adapter ID
     * @param inRequests  the list of requests to add to
     * @throws BizViolation thrown if there is a problem while generating the message
     */
    protected void addOtherUtrContainerRequests(boolean inAdd,
                                                @NotNull final UnitFacilityVisit inUfv,
                                                @NotNull final LocPosition inPos,
                                                @NotNull final String inAdapterId,
                                                @NotNull final List<Request> inRequests) throws BizViolation {
        // add other containers on the same UTR yard move
        if (ArgoXpsUtils.isDecoupledTruckOperation()) {

            // In decoupled truck operation the other containers are those in the same yard stack
            // as the given position; for any other bin type nothing is added.
            AbstractBin posBin = inPos.getPosBin();

            // add containers on other UTR yard move (applies to decoupled carriers only)
            if (AbstractBin.isBinInstanceOf(posBin, YardStack.class)) {

                // Only the unit id and equipment class are requested, as the filter below needs
                // just the class.
                MetafieldIdList fieldList = new MetafieldIdList(new MetafieldId[]{UnitField.UNIT_ID, UnitField.UNIT_EQ_CLASS});

                IYardInventoryFinder finder = (IYardInventoryFinder) Roastery.getBean("yardInventoryFinder");

                List<IPositionable> positionables = finder.findVisiblePositionablesForYardStacks(Arrays.<Serializable>asList(posBin.getAbnGkey()),
                                                                                                 TimeFrame.CURRENT,
                                                                                                 fieldList);

                // Only UFV entries with a value object whose equipment class is CONTAINER produce
                // a request.
                for (IPositionable positionable : positionables) {

                    // this is a hack to deal with containers that are a child of empty equipment!!
                    // should revisit this in the fullness of time.
                    if (positionable.isUfv() && positionable.getValueObject() != null && EquipClassEnum.CONTAINER.equals(positionable.getValueObject()
                                                                                                                                    .getFieldValue(
                                                                                                                                            UnitField.UNIT_EQ_CLASS))) {

                        UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(positionable.getUfvGkey());

                        // The given UFV is skipped, so the caller's own request is never
                        // duplicated in the list.
                        if (!inUfv.equals(ufv)) {

                            // Every added request uses the caller's position, not the other
                            // container's own position; remove requests get no truck transaction.
                            Request req = inAdd
                                          ? createAddContainerRequest(ufv, inPos, inAdapterId)
                                          : createRemoveContainerRequest(ufv, inPos, null, inAdapterId);

                            inRequests.add(req);
                        }
                    }
                }
            }

            // add containers carried by other ITVs in a fully-coupled mode, or STS/rail/...
        } else {

            // In coupled operation the other containers are those whose work instructions are
            // carried by the same ITV as the given UFV's last work instruction.
            WorkInstruction wi = inUfv.getLastWorkInstruction();

            // Without a last work instruction or an ITV there is nothing to pair with, and the
            // list is left unchanged.
            if (wi == null || wi.getWiItv() == null) {

                return;
            }

            List<WorkInstruction> wis = getControlFinder().findWorkInstructionsCarriedByItvOrChe(wi.getWiItv());

            for (WorkInstruction itvWi : wis) {

                UnitFacilityVisit ufv = itvWi.getWiUfv();

                // As above, the given UFV is skipped and each other UFV gets an add or remove
                // request at the caller's position.
                if (!inUfv.equals(ufv)) {

                    Request req = inAdd
                                  ? createAddContainerRequest(ufv, inPos, inAdapterId)
                                  : createRemoveContainerRequest(ufv, inPos, null, inAdapterId);

                    inRequests.add(req);
                }
            }
        }
    }

    /**
     * Get current time
     *
     * @return current time
     */
    @NotNull
    protected static XMLGregorianCalendar getTimestamp() {

        GregorianCalendar gregory = new GregorianCalendar();

        gregory.setTime(new Date());

        try {

            return DatatypeFactory.newInstance().newXMLGregorianCalendar(gregory);

        } catch (DatatypeConfigurationException datatypeConfigurationException) {

            // The configuration failure is rethrown unchecked, since the method declares no
            // checked exception.
            throw EciFailure.wrap(datatypeConfigurationException);
        }
    }

    /**
     * Helper for generating a 'reasonable' update counter value
     *
     * @return 'reasonable' value
     */
    protected static int getUpdateCounter() {

        // The modulo keeps the value inside int range, so the cast cannot overflow; e.g.
        // 1,000,000,000,000 ms gives 1,420,104,145. Values repeat about every 24.8 days, so they
        // are not unique.
        return (int) (ArgoUtils.timeNowMillis() % Integer.MAX_VALUE);
    }

    // ------------------------------
    // ---- BEANs and related shortcuts --> getters/setters
    // ------------------------------

    private static final Logger LOGGER = Logger.getLogger(AbstractRequestTransformer.class);

    // bean references
    private IControlManager _controlManager;
    /**
     * Both references are set through the setters below and are handed to the position and target
     * factories.
     */
    private IControlFinder _controlFinder;

    /**
     * @return current manager instance
     */
    @NotNull
    public IControlManager getControlManager() {

        return _controlManager;
    }

    /**
     * @param inManager new manager instance
     */
    public void setControlManager(@NotNull final IControlManager inManager) {

        _controlManager = inManager;
    }

    /**
     * @return current finder instance
     */
    @NotNull
    public IControlFinder getControlFinder() {

        return _controlFinder;
    }

    /**
     * @param inFinder new finder instance
     */
    public void setControlFinder(@NotNull final IControlFinder inFinder) {

        _controlFinder = inFinder;
    }

    /**
     * @return instance of this transformation specific position factory
     */
    @NotNull
    public TlsPositionFactory getPositionFactory() {

        // The factory is looked up on each call with the currently injected manager and finder.
        return TlsPositionFactory.getInstance(getControlManager(),
                                              getControlFinder());
    }

    /**
     * @return instance of target factory
     */
    @NotNull
    public TlsTargetFactory getTargetFactory() {

        return TlsTargetFactory.getInstance(getControlManager(),
                                            getControlFinder());
    }
}
