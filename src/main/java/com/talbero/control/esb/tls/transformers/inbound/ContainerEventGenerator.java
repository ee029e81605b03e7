/*
 * Turns an inbound container pick or ground event into ECI bus events. handleTlsEvent casts the
 * event, and handleContainerEvent flattens its single, twin, tandem or quad container information
 * into two index-aligned lists of containers and positions, then routes on the job ID. A job ID
 * starting with "WA-" takes the ordered path: it loads the work assignment and its WIs and adds
 * work-assignment events per container. Anything else takes the unordered path: it resolves the
 * CHE by ID or from the first position and adds one CHE event. Both paths convert positions
 * through convertEcs2EciRawPosition, which runs slot or chassis conversion inside a persistence
 * transaction and yields null on collected errors, and both fill one attribute map before handing
 * it to the EciEventHelper.
 */
package com.talbero.control.esb.tls.transformers.inbound;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.tls.CardinalDirectionEnum;
import com.talbero.control.beans.tls.ChassisPosition;
import com.talbero.control.beans.tls.Container;
import com.talbero.control.beans.tls.ContainerActionEnum;
import com.talbero.control.beans.tls.ContainerEvent;
import com.talbero.control.beans.tls.ContainerID;
import com.talbero.control.beans.tls.ContainerInformationBase;
import com.talbero.control.beans.tls.ContainerName;
import com.talbero.control.beans.tls.DynamicStack;
import com.talbero.control.beans.tls.Event;
import com.talbero.control.beans.tls.FixedLane;
import com.talbero.control.beans.tls.FixedStack;
import com.talbero.control.beans.tls.PositionBase;
import com.talbero.control.beans.tls.PositionOnChassisEnum;
import com.talbero.control.beans.tls.QuadComposition;
import com.talbero.control.beans.tls.SingleContainer;
import com.talbero.control.beans.tls.SlotPosition;
import com.talbero.control.beans.tls.TandemComposition;
import com.talbero.control.beans.tls.TwinComposition;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.esb.basetls.transformers.BaseTlsCompassDirectionUtil;
import com.talbero.control.esb.basetls.transformers.inbound.BaseTlsEventGeneratorUtils;
import com.talbero.control.esb.tls.transformers.TlsCompassDirectionUtil;
import com.talbero.control.esb.tls.transformers.TlsTransformerUtils;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.portal.ICraneInventoryBizFacade;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The class keeps no instance state of its own: every helper is static and receives the user
 * context explicitly. The only per-call state is the attribute map and the lists built inside each
 * handler, besides the static logger and the format constants at the end.
 */
@SuppressWarnings("deprecation")
public class ContainerEventGenerator extends AbstractTlsEventGenerator {

    /**
     * Process the given {@code Event} (based on this transformer's type) and return any
     * {@code IBusEvent}s that end up getting created.
     * @param inEvent
     * @param inAdapterId The identifier of the {@code TlsAdapter} processing the event.
     * @param inOutEvents
     * @throws BizFailure if it wishes to send the details back to ECS in a failure report.
     */
    @Override
    protected void handleTlsEvent(@NotNull Event inEvent, @NotNull String inAdapterId, @NotNull Collection<IBusEvent> inOutEvents) throws BizFailure {
        // The cast is unchecked, so an Event that is not a ContainerEvent raises
        // ClassCastException here, before any validation or event creation takes place.
        handleContainerEvent((ContainerEvent) inEvent, inAdapterId, inOutEvents);
    }


    /**
     * Validates the action, obtains the helper and user context for the adapter, flattens the
     * container information into index-aligned lists and hands them to the ordered or unordered
     * handler. On an unsupported action or container information type it logs at error level and
     * returns without adding anything to inOutEvents.
     */
    private void handleContainerEvent(@NotNull ContainerEvent inContainerEvent,
                                      @NotNull String inAdapterId, @NotNull Collection<IBusEvent> inOutEvents) {

        // For now, only PICKED or GROUNDED actions are supported (respectively mapped to ECI_LIFT_TIME and ECI_SET_TIME)
        ContainerActionEnum action = TlsEventGeneratorUtils.failOnNull(inContainerEvent.getAction(), "missing Action");
        // Any other action is logged and dropped here, so neither handler ever sees an action
        // other than PICKED or GROUNDED.
        if (!ContainerActionEnum.PICKED.equals(action) &&
            !ContainerActionEnum.GROUNDED.equals(action)) {
            TlsTransformerUtils.logAtError(LOGGER, "Ignoring ContainerEvent due to unsupported action: %s", action.value());
            return;
        }

        // get the EciEventHelper for the current session, that will be used repeatedly for creating ECI events
        EciEventHelper eciEventHelper = getEciEventHelper(inAdapterId);
        // The helper is obtained per adapter ID, and its user context is checked before either
        // handler runs, because every later persistence template, WA lookup and position
        // conversion is given this context.
        UserContext tlsUserContext = eciEventHelper.getUserContext();
        TlsEventGeneratorUtils.failOnNull(tlsUserContext, "no userContext available for (%s)", inAdapterId);

        // The number of containers (1, 2 or 4) depends on the kind of ContainerInformation; positions match the containers
        List<Container> containers;
        List<PositionBase> positions;
        ContainerInformationBase contInfoBase = inContainerEvent.getContainerInformation();
        // Each branch fills containers and positions in the same order, so index i in one list
        // always pairs with index i in the other, and both handlers rely on that pairing when they
        // read inPositions.get(i). For a quad, for example, the third container is paired with
        // getContainer3Location().
        if (contInfoBase instanceof SingleContainer) {
            SingleContainer contInfo = (SingleContainer)contInfoBase;
            containers = new ArrayList<>(1);
            positions = new ArrayList<>(1);
            containers.add(contInfo.getContainer());
            positions.add(contInfo.getLocation());
        } else if (contInfoBase instanceof TwinComposition) {
            TwinComposition contInfo = (TwinComposition)contInfoBase;
            containers = new ArrayList<>(2);
            positions = new ArrayList<>(2);
            containers.add(contInfo.getContainer1());
            containers.add(contInfo.getContainer2());
            positions.add(contInfo.getContainer1Location());
            positions.add(contInfo.getContainer2Location());
        } else if (contInfoBase instanceof TandemComposition) {
            TandemComposition contInfo = (TandemComposition)contInfoBase;
            containers = new ArrayList<>(2);
            positions = new ArrayList<>(2);
            containers.add(contInfo.getContainer1());
            containers.add(contInfo.getContainer2());
            positions.add(contInfo.getContainer1Location());
            positions.add(contInfo.getContainer2Location());
        } else if (contInfoBase instanceof QuadComposition) {
            QuadComposition contInfo = (QuadComposition)contInfoBase;
            containers = new ArrayList<>(4);
            positions = new ArrayList<>(4);
            containers.add(contInfo.getContainer1());
            containers.add(contInfo.getContainer2());
            containers.add(contInfo.getContainer3());
            containers.add(contInfo.getContainer4());
            positions.add(contInfo.getContainer1Location());
            positions.add(contInfo.getContainer2Location());
            positions.add(contInfo.getContainer3Location());
            positions.add(contInfo.getContainer4Location());
        } else {
            TlsTransformerUtils.logAtError(LOGGER, "Ignoring ContainerEvent due to unsupported ContainerInformationBase: %s", contInfoBase);
            return;
        }

        // set basic flag if ContainerEvent is for N4 initiated job
        boolean isOrdered = isJobInitiatedByN4(inContainerEvent);

        // isOrdered is true only when the event carries a JobID whose value starts with "WA-"; a
        // missing JobID, a JobID with a null value or any other prefix goes to the unordered
        // handler.
        if (isOrdered) {
            handleOrderedCntrEvent(inContainerEvent, containers, positions, eciEventHelper, tlsUserContext, inOutEvents);
        } else {
            // assume unordered
            handleUnorderedCntrEvent(inContainerEvent, containers, positions, eciEventHelper, tlsUserContext, inOutEvents);
        }
    }


    /**
     * Handles a move driven by a known work assignment. The WA gkey comes from the JobID, the CHE
     * kind and move purpose are loaded for it, and the timestamp becomes a lift or a set time
     * depending on the action. The first WI found for that WA, or for the CHE's active WA,
     * supplies the POW name and door direction used to convert every container's position. Each
     * container then yields its own work-assignment events from the shared attribute map, and CHE
     * events are added once, for the first container.
     */
    private static void handleOrderedCntrEvent(@NotNull final ContainerEvent inContainerEvent,
                                               @NotNull final List<Container> inContainers,
                                               @NotNull final List<PositionBase> inPositions,
                                               @NotNull final EciEventHelper inEciEventHelper,
                                               @NotNull final UserContext inUserContext,
                                               @NotNull final Collection<IBusEvent> inOutEvents) {

        LOGGER.debug("CraneInventory: Handling Ordered CntrEvent " + inContainerEvent + " with containers " + inContainers + " and positions " + inPositions);

        // simplify logging IDS
        String logUnitIds = null;
        // logUnitIds joins the unit IDs with CONCAT only for log and failure messages; containers
        // named A and B give "A+B". getUnitId runs on every container here, so a container without
        // a name fails at this point, before any WA lookup.
        if (inContainers.isEmpty()) {
            logUnitIds = "<none>";
        } else {
            StringBuilder sb = new StringBuilder(getUnitId(inContainers.get(0)));
            for (int i = 1; i < inContainers.size(); i++) {
                sb.append(CONCAT).append(getUnitId(inContainers.get(i)));
            }
            logUnitIds = sb.toString();
        }

        // resolves Work Assignment instance by Job ID
        Long waGkey = TlsEventGeneratorUtils.getWaGkeyFromJobID(inContainerEvent.getJobID(), inContainerEvent);
        TlsEventGeneratorUtils.failOnNull(waGkey, S_FOR_UNIT_S, "no WA-gkey found in JobID", logUnitIds);

        // reads some required fields values
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        // Only the CHE kind and the move purpose are requested for the WA, because these two
        // values are all the later event-type lookups and the CTR1 position decision need.
        ValueSource waVao = EciConfigurationHelper.getEciBizFacade().loadWaValues(inUserContext, mc, waGkey,
                ControlCompoundField.WA_CHE_KIND_ENUM,
                ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
        // This null test comes before assertNoErrors, so a null result is logged at forced info
        // level and ends processing without events, before the collector is examined.
        if (waVao == null) {
            LogUtils.forceLogAtInfo(LOGGER, String.format(S_FOR_UNIT_S_AND_WA_S, "loadWaValues failed", logUnitIds, waGkey));
            return;
        }
        assertNoErrors(mc);

        // Both values are cast from the loaded value source and checked for presence: the CHE kind
        // decides the event types and whether the position also goes under CTR1, and the move
        // purpose decides whether a transfer-zone event is added.
        CheKindEnum cheKind = (CheKindEnum)waVao.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM);
        TlsEventGeneratorUtils.failOnNull(cheKind, S_FOR_UNIT_S_AND_WA_S, "no CheKindEnum available", logUnitIds, waGkey);
        WaMovePurposeEnum waMovePurpose = (WaMovePurposeEnum)waVao.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
        TlsEventGeneratorUtils.failOnNull(waMovePurpose, S_FOR_UNIT_S_AND_WA_S, "no WaMovePurposeEnum available", logUnitIds, waGkey);
        TlsEventGeneratorUtils.failOnNull(inContainerEvent.getTimestamp(), S_FOR_UNIT_S, "no timestamp supplied in event", logUnitIds);
        // The timestamp is converted from its XML calendar form through GregorianCalendar to a
        // Date; the failOnNull on the timestamp is placed before this dereference of
        // getTimestamp().
        Date timeStamp = inContainerEvent.getTimestamp().toGregorianCalendar().getTime();
        ContainerActionEnum action = inContainerEvent.getAction();
        TlsEventGeneratorUtils.failOnNull(action, S_FOR_UNIT_S_AND_WA_S, "no action supplied in event", logUnitIds, waGkey);

        // Only one time key is set per action: PICKED stores the timestamp as ECI_LIFT_TIME,
        // GROUNDED as ECI_SET_TIME. The default branch cannot be reached from
        // handleContainerEvent, which already drops every other action before calling this method.
        Map<MetafieldId, Serializable> attrMap = new HashMap<>(4);
        switch (action) {
            case PICKED:
                attrMap.put(EciBizMetafield.ECI_LIFT_TIME, timeStamp);
                break;
            case GROUNDED:
                attrMap.put(EciBizMetafield.ECI_SET_TIME, timeStamp);
                break;
            default:
                LogUtils.forceLogAtInfo(LOGGER, String.format("Unsupported action %s received for ordered move", action));
                return;
        }

        // The order of this array matters: index 0 is read below as the POW name string and index
        // 1 as the door direction.
        MetafieldId[] wiFieldIds = new MetafieldId[] { MovesCompoundField.WI_WQ_SHIFT_POW_NAME, MovesField.WI_DOOR_DIRECTION };
        List<ValueObject> wiVaos = loadWiValuesUsingWaGkeyOrCheId(inUserContext, mc, waGkey, inContainerEvent.getCHEID(),
                wiFieldIds);

        // reads some fields from the first WI, that will be used to compute the EciPosition for all containers
        String powName = null;
        DoorDirectionEnum wiDoorDir = null;
        // When no WI is found, powName and wiDoorDir stay null and all positions are converted
        // without them. Only the first WI is read even when several come back, so all containers
        // share its POW name and door direction.
        if (wiVaos != null && !wiVaos.isEmpty()) {
            powName = wiVaos.get(0).getFieldAsString(wiFieldIds[0]);
            wiDoorDir = (DoorDirectionEnum)wiVaos.get(0).getFieldValue(wiFieldIds[1]);
        }

        // busEventTypes is declared outside the loop, so after the loop it holds the container
        // event types of the last container only; the check after the loop depends on this.
        BusEventTypeEnum[] busEventTypes = null;
        // isAsh is passed as inCheMayFlipDoor, so only shuttle moves take the door direction
        // reported in the event; for other CHE kinds resolveDoorDirection keeps the UFV's door
        // direction.
        boolean isAsh = Che.isAutoShuttle(cheKind);
        // The same attrMap is updated for each container just before its events are created. Keys
        // are only added or overwritten, never removed, so a weight put for an earlier container
        // stays in the map when a later container reports none.
        for (int i = 0; i < inContainers.size(); i++) {
            Container container = inContainers.get(i);
            PositionBase positionBase = inPositions.get(i);

            // convert position from ECS format to ECI
            EciPosition actualEciPosition = getEciPosition(getUnitId(container), isAsh, wiDoorDir, positionBase, inUserContext, powName);

            // the converted position is stored as the CHE actual position
            attrMap.put(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, actualEciPosition);

            // for yard cranes the converted position is also stored as the container's actual position
            if (Che.isYardCrane(cheKind)) {
                attrMap.put(EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION, actualEciPosition);
            }

            // The container attributes are put after the positions, so this container's ID and
            // weight are already in the map when any of its events are created.
            putContainerAttributes(inContainerEvent, container, attrMap);

            // send CHE event
            if (i == 0) {
                busEventTypes = getCheBusEventTypes(cheKind, action, waMovePurpose);
                // null means the CHE kind is not a yard crane and is logged; an empty array, for a
                // yard crane whose move is not a transfer, adds nothing and logs nothing here.
                if (busEventTypes == null) {
                    LogUtils.forceLogAtInfo(LOGGER, String.format(S_FOR_UNIT_S_AND_WA_S, "no Che busEventTypes generated", logUnitIds, waGkey));
                } else {
                    for (BusEventTypeEnum busEventType : busEventTypes) {
                        inOutEvents.add(inEciEventHelper.createEciWorkAssignmentEvent(busEventType, waGkey, attrMap));
                    }
                }
            }

            // send Container event
            busEventTypes = getContainerBusEventTypes(cheKind, action, waMovePurpose);
            if(busEventTypes != null) {
                for (BusEventTypeEnum busEventType : busEventTypes) {
                    LOGGER.debug("CraneInventory: Creating eciWaEvent of type " + busEventType + " using attrMap " + attrMap);
                	inOutEvents.add(inEciEventHelper.createEciWorkAssignmentEvent(busEventType, waGkey, attrMap));
                }
            }
        }

        // Because busEventTypes is reassigned on every pass, this only logs when the last
        // container's lookup gave null or an empty array, for example for a CHE kind that is
        // neither yard crane nor shuttle.
        if (busEventTypes == null || busEventTypes.length == 0) {
            LogUtils.forceLogAtInfo(LOGGER, String.format(S_FOR_UNIT_S_AND_WA_S, "no busEventTypes generated", logUnitIds, waGkey));
        }
    }


    /**
     * Handles a move without a "WA-" job. The CHE is taken from the event's CHE ID or resolved
     * from the first container's position, and both actions are recorded as a completed WA with
     * equal lift and set times. A single CHE event is added, carrying either per-container lists
     * (shuttles) or first-container positions (other CHEs), and tagged with a command identifier
     * built from the action and the job ID or unit ID.
     */
    @SuppressWarnings("deprecation")
	private static void handleUnorderedCntrEvent(@NotNull final ContainerEvent inContainerEvent,
                                                 @NotNull final List<Container> inContainers,
                                                 @NotNull final List<PositionBase> inPositions,
                                                 @NotNull final EciEventHelper inEciEventHelper,
                                                 @NotNull final UserContext inUserContext,
                                                 @NotNull final Collection<IBusEvent> inOutEvents) {

        // unit ID of the first container; if it can't be resolved, the entire transaction fails
        String unitId = getUnitId(inContainers.get(0));

        // the EciPosition is only computed here when it is needed to resolve the Che
        EciPosition eciPos = null;

        // if the event has no CheId, a Che is resolved using the EciPosition
        String cheShortName = inContainerEvent.getCHEID();
        Long cheGkey = null;
        CheKindEnum cheKind = null;
        // With a CHE ID, the gkey and kind come from loadCheValues, and the collector is checked
        // for errors before the null test, the reverse of the order used in the ordered path.
        if (cheShortName != null) {
            MessageCollector mc = MessageCollectorFactory.createMessageCollector();
            ValueSource waVao = EciConfigurationHelper.getEciBizFacade().loadCheValues(inUserContext, mc, cheShortName, ArgoField.CHE_GKEY, ArgoField.CHE_KIND_ENUM);
            assertNoErrors(mc);
            // A null lookup result is logged at forced info level and drops the event without
            // adding anything to inOutEvents.
            if (waVao == null) {
                LogUtils.forceLogAtInfo(LOGGER, String.format("loadCheValues for (%s) returned null (unitId %s)", cheShortName, unitId));
                return;
            }
            TlsEventGeneratorUtils.failOnNull(waVao, S_FOR_UNIT_S, String.format("loadCheValues failed for %s", cheShortName), unitId);
            // Both values are cast from the loaded value source; only cheGkey is checked
            // afterwards, and cheKind goes straight into isAutoShuttle.
            cheGkey = (Long)waVao.getFieldValue(ArgoField.CHE_GKEY);
            cheKind = (CheKindEnum)waVao.getFieldValue(ArgoField.CHE_KIND_ENUM);

        } else {
            // convert from ECS to ECI position - in order to resolve a Che
            eciPos = getEciPosition(unitId, false, null, inPositions.get(0), inUserContext, null);
            // Without a CHE ID, the first position is converted with no flip and no POW, and
            // findRepresentativeChe picks the first CHE assigned to that position's block. If none
            // is found, all three CHE values stay null and the checks below report the missing ID.
            Che che = findRepresentativeChe(eciPos, inUserContext);
            if (che != null) {
                cheShortName = che.getCheShortName();
                cheGkey = che.getCheGkey();
                cheKind = che.getCheKindEnum();
            }
        }

        // These checks cover both branches: the ID branch can yield a null gkey from
        // loadCheValues, and the position branch leaves both name and gkey null when no CHE is
        // assigned to the block.
        TlsEventGeneratorUtils.failOnNull(cheShortName, S_FOR_UNIT_S, "no CheID supplied in event or can't be determined from EciPosition", unitId);
        TlsEventGeneratorUtils.failOnNull(cheGkey, "no Che available for %s", cheShortName);

        ContainerActionEnum action = inContainerEvent.getAction();
        TlsEventGeneratorUtils.failOnNull(action, S_FOR_UNIT_S, "no action supplied in event", unitId);
        TlsEventGeneratorUtils.failOnNull(inContainerEvent.getTimestamp(), S_FOR_UNIT_S, "no timestamp supplied in event", unitId);
        Date timeStamp = inContainerEvent.getTimestamp().toGregorianCalendar().getTime();

        // isAsh selects the spreader position type, the per-container list layout below and, at
        // the end, the bus event type, which is decided again from cheKind with the same test.
        boolean isAsh = Che.isAutoShuttle(cheKind);
        // the spreader position type depends on whether the CHE is a shuttle
        EciPosType spreaderPosType = isAsh ? EciPosType.AHT : EciPosType.ASCSPREADER;

        // produces ECI that will be sent
        Map<MetafieldId, Serializable> attrMap = new HashMap<>(6);
        // Both actions set the same three entries: set time and lift time both equal the event
        // timestamp, and the WA status is COMPLETED, so an unordered pick or ground is recorded as
        // a finished move. The two actions differ only in which position becomes origin and which
        // becomes actual.
        switch (action) {
            case PICKED:
                attrMap.put(EciBizMetafield.ECI_SET_TIME, timeStamp);
                attrMap.put(EciBizMetafield.ECI_LIFT_TIME, timeStamp);
                attrMap.put(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.COMPLETED);

                break;
            case GROUNDED:
                attrMap.put(EciBizMetafield.ECI_SET_TIME, timeStamp);
                attrMap.put(EciBizMetafield.ECI_LIFT_TIME, timeStamp);
                attrMap.put(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.COMPLETED);
                break;
            default:
                LogUtils.forceLogAtInfo(LOGGER, String.format("Unsupported action %s received for unordered move", action));
                return;
        }

        // For shuttles every container gets an entry in four index-aligned lists, so a quad yields
        // lists of four. The spreader position is the text of spreaderPosType, a dot and the CHE
        // short name; for CHE short name X the string ends in ".X".
        if (isAsh) {
            // lists of unit ids/references and origin/actual EciPositions, one entry per container
            ArrayList<String> unitIds = new ArrayList<>(inContainers.size());
            ArrayList<String> unitReferences = new ArrayList<>(inContainers.size());
            ArrayList<EciPosition> originPosList = new ArrayList<>(inContainers.size());
            ArrayList<EciPosition> actualPosList = new ArrayList<>(inContainers.size());

            for (int i = 0; i < inContainers.size(); i++) {

                Container ctr = inContainers.get(i);
                String ashUnitId = getUnitId(ctr);
                // The reference is read for every shuttle container, so each of them needs a
                // Container.ID in addition to its name, unlike the non-shuttle path.
                String ashUnitReference = getUnitReference(ctr);

                unitIds.add(ashUnitId);
                unitReferences.add(ashUnitReference);

                PositionBase positionBase = inPositions.get(i);
                // On PICKED the container moves from its ground position to the shuttle spreader,
                // so origin is the resolved ground position and actual is the spreader; on
                // GROUNDED the roles swap. No other action reaches this switch, since the switch
                // above returns for any other value.
                switch (action) {
                    case PICKED:
                        originPosList.add(resolveOriginEciPosForAshUnorderedPick(positionBase, inUserContext, ashUnitId, ashUnitReference));
                        // the actual position is the shuttle's spreader position
                        actualPosList.add(getEciPosition(String.format(POS_FORMAT_2S, spreaderPosType, cheShortName), null, inUserContext));
                        break;

                    case GROUNDED:
                        originPosList.add(getEciPosition(String.format(POS_FORMAT_2S, spreaderPosType, cheShortName), null, inUserContext));

                        // the Pow-Name may be picked from the WI-instances carried by the ASH
                        actualPosList.add(resolveActualEciPosForAshUnorderedGround(positionBase, inUserContext, ashUnitId, cheGkey, inContainers.size(), i));
                        break;
                }
            }

            // store the lists just constructed above - per UnitId/Reference
            attrMap.put(EciBizMetafield.ECI_UNIT_REFERENCES, unitReferences);
            // These four lists replace the single CHE and CTR1 position keys used for other CHE
            // kinds, and this path sets no ECI_CTR1_ID.
            attrMap.put(EciBizMetafield.ECI_UNIT_IDS, unitIds);
            attrMap.put(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITIONS, originPosList);
            attrMap.put(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITIONS, actualPosList);

        } else {

            // other CHEs: only the position of the first container is used
            if (eciPos == null) {
                eciPos = getEciPosition(unitId, false, null, inPositions.get(0), inUserContext, null);
            }

            switch (action) {
                // For a pick, the converted ground position is the origin and the spreader is the
                // actual position, and the CTR1 keys mirror the CHE keys.
                case PICKED: {
                    // TODO check if it always makes sense to use the same EciPosition over again - even if the 2 are not at all
                    // referring to the same position

                    // store EciPositions into Map used to copy values into the ContainerEvent
                    attrMap.put(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION, eciPos);
                    EciPosition actualPos = getEciPosition(String.format(POS_FORMAT_2S, spreaderPosType, cheShortName), null, inUserContext);
                    attrMap.put(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, actualPos);
                    attrMap.put(EciBizMetafield.ECI_CTR1_ORIGIN_ECI_POSITION, eciPos);
                    attrMap.put(EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION, actualPos);
                }
                break;

                // For a ground the mapping is reversed: the spreader is the origin and the
                // converted ground position is the actual position, again mirrored onto the CTR1
                // keys.
                case GROUNDED: {
                    // 2 EciPositions the simplified version (for single container moves)
                    attrMap.put(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, eciPos);
                    EciPosition originPos = getEciPosition(String.format(POS_FORMAT_2S, spreaderPosType, cheShortName), null, inUserContext);
                    attrMap.put(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION, originPos);
                    attrMap.put(EciBizMetafield.ECI_CTR1_ORIGIN_ECI_POSITION, originPos);
                    attrMap.put(EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION, eciPos);
                }
                break;
            }

            // Only the first container's unit ID is recorded for non-shuttle CHEs, so containers
            // beyond the first in a twin, tandem or quad contribute nothing to this event.
            attrMap.put(EciBizMetafield.ECI_CTR1_ID, getUnitId(inContainers.get(0)));
        }

        // set a command identifier; this is an unordered move, hence the 'unsolicited-eci' prefix
        String identifier = getJobId(inContainerEvent);
        // Without a job ID the first container's unit ID is used instead; with action text
        // GROUNDED and unit A the identifier becomes "unsolicited-eci:GROUNDED-A".
        if (identifier == null) {
            identifier = unitId;
        }
        String commandIdentifier = String.format("%s:%s-%s", "unsolicited-eci", action, identifier);
        TlsTransformerUtils.logAtTrace(LOGGER, "processing unordered command for CHE(%s), action(%s), commandIdentifier(%s)",
                cheShortName, action, commandIdentifier);
        attrMap.put(EciBizMetafield.ECI_COMMAND_IDENTIFIER, commandIdentifier);

        // event type depends on whether the CHE is a shuttle
        BusEventTypeEnum busEventType = Che.isAutoShuttle(cheKind) ? BusEventTypeEnum.ECI_AHT_UNORDERED_ENTERED : BusEventTypeEnum.ECI_ASC_UNORDERED_ENTERED;
        // Unlike the ordered path, exactly one event is added per ContainerEvent here, addressed
        // to the CHE by short name and gkey.
        inOutEvents.add(inEciEventHelper.createEciCheEvent(busEventType, cheShortName, cheGkey, attrMap));
    }

    /**
     * Looks up the unit by ID and reference through the bean named craneInventoryBizFacade. A
     * found position ID is turned into an EciPosition through the string overload, so with basic
     * length BASIC20 and no door direction; otherwise null is returned.
     */
    @Nullable
    private static EciPosition resolveEciPositionIfFoundInCraneInventory(@NotNull String inUnitId,
                                                                         @NotNull String inUnitRef,
                                                                         @NotNull UserContext inUserContext) {
        // see whether this unit was received by CraneInventory
        ICraneInventoryBizFacade craneInventoryBizFacade = (ICraneInventoryBizFacade)PortalApplicationContext.getBean("craneInventoryBizFacade");
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        String opsPosId = craneInventoryBizFacade.findOpsPosIdOfUnitSlotInCraneInventory(inUserContext, mc, inUnitId, inUnitRef);
        return opsPosId != null ? getEciPosition(opsPosId, null, inUserContext) : null;
    }

    /**
     * The result is boxed from a primitive expression, so it is never null; only the exact,
     * case-sensitive prefix "WA-" marks a job as ordered.
     */
    private static Boolean isJobInitiatedByN4(@NotNull final ContainerEvent inContainerEvent) {
        String jobId = getJobId(inContainerEvent);
        return jobId != null && jobId.startsWith("WA-");
    }

    // can return null - dependant methods must validate
    @Nullable
    private static String getJobId(@NotNull final ContainerEvent inContainerEvent) {
        // A JobID that is present but holds a null value also yields null, which
        // isJobInitiatedByN4 and the command identifier treat exactly like a missing JobID.
        if (inContainerEvent.getJobID() == null) return null;
        return inContainerEvent.getJobID().getValue();
    }

    /**
     * Checks the container, its name and the name string in turn, so the failure message names the
     * first missing level; the name string is the unit ID used for UFV lookups, attributes and
     * logs.
     */
    private static String getUnitId(@NotNull final Container inContainer) {
        // extract UnitId from NavisXmlType Container: more checks than really require - longer method
        TlsEventGeneratorUtils.failOnNull(inContainer, "No Container in ContainerEvent");
        ContainerName containerName = inContainer.getName();
        TlsEventGeneratorUtils.failOnNull(containerName, "No Container.Name in ContainerEvent");
        String unitId = containerName.getName();
        TlsEventGeneratorUtils.failOnNull(unitId, "No Container.Name.Name (UnitId) in ContainerEvent");
        return unitId;
    }


    /**
     * The container ID string serves as the unit reference, used only on the shuttle path and for
     * the crane inventory lookup; unlike getUnitId, the container itself is not checked for null
     * here.
     */
    private static String getUnitReference(@NotNull final Container inContainer) {
        ContainerID containerID = inContainer.getID();
        TlsEventGeneratorUtils.failOnNull(containerID, "No Container.ID in ContainerEvent");
        String unitRef = containerID.getID();
        TlsEventGeneratorUtils.failOnNull(unitRef, "No Container.ID.ID (UnitRef) in ContainerEvent");
        return unitRef;
    }


    @NotNull
    private static EciPosition getEciPosition(@NotNull String inUnitId, boolean inCheMayFlipDoor,
                                              @Nullable DoorDirectionEnum inWiDoorDir,
                                              @NotNull PositionBase inPosition,
                                              @NotNull UserContext inUserContext,
                                              @Nullable String inPowName) {
        // convert from ECS to ECI position
        EciPosition eciPos = convertEcs2EciRawPosition(inPosition, inUnitId, inCheMayFlipDoor, inWiDoorDir, inPowName, inUserContext);
        TlsEventGeneratorUtils.failOnNull(eciPos, S_FOR_UNIT_S, "EciPosition transformation failed", inUnitId);
        return eciPos;
    }

    // Putting Container-specific Attributes

    private static void putContainerAttributes (@NotNull final ContainerEvent inContainerEvent,
                                                @NotNull final Container inContainer,
                                                @NotNull final Map<MetafieldId, Serializable> inAttrMap) {

        // unit id of the container
        inAttrMap.put(EciBizMetafield.ECI_AHT_CTR1_ID, getUnitId(inContainer));

        // any weight information
        Long weight = inContainer.getMeasuredWeight();
        // The unit ID always goes under ECI_AHT_CTR1_ID, even for yard cranes. The weight is
        // stored as a double only when measured, so a missing weight leaves any earlier value in
        // the map untouched.
        if (weight != null) {
            inAttrMap.put(EciBizMetafield.ECI_MEASURED_WEIGHT_KG, weight.doubleValue());
        }
    }


    /**
     * Loads the requested WI fields for the WA. If none come back, it asks for the CHE's active WA
     * and retries with that gkey, returning whatever the last load produced, possibly still empty.
     * The first result is used with isEmpty() directly, so this method relies on loadWiValues
     * returning a list.
     */
    @NotNull
    private static List<ValueObject> loadWiValuesUsingWaGkeyOrCheId(@NotNull final UserContext inUserContext,
                                                                    @NotNull final MessageCollector inMc,
                                                                    @NotNull final Long inWaGkey,
                                                                    @NotNull final String inCheId,
                                                                    @NotNull final MetafieldId[] inDesiredFields) {
        List<ValueObject> wiVaos = EciConfigurationHelper.getEciBizFacade().loadWiValues(inUserContext, inMc, inWaGkey, inDesiredFields);
        assertNoErrors(inMc);
        // The fallback covers a WI that now belongs to a different WA than the one in the event's
        // JobID; the CHE ID from the event selects that other WA.
        if (wiVaos.isEmpty()) {
            // no WI for the given WA, fall back to the active WA of the CHE
            ValueObject cheWaVao = EciConfigurationHelper.getEciBizFacade().loadActiveWaValuesForCheId(inUserContext, inMc, inCheId, ArgoField.WORKASSIGNMENT_GKEY);
            assertNoErrors(inMc);
            if (cheWaVao != null) {
                Long wiWaGkey = (Long) cheWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY);
                TlsTransformerUtils.logAtDebug(LOGGER, "wiVao == null, apparently the WI is now pointing to WA %s (WA-key from TLS is %s)", wiWaGkey, inWaGkey);
                // get the wi by WorkAssignmentGkey now
                if (wiWaGkey != null) {
                    wiVaos = EciConfigurationHelper.getEciBizFacade().loadWiValues(inUserContext, inMc, wiWaGkey, inDesiredFields);
                    assertNoErrors(inMc);
                }
            } else {
                TlsTransformerUtils.logAtDebug(LOGGER, "wiVao == null using WA-gkey %s and no other WA found!", inWaGkey);
            }
        }
        return wiVaos;
    }


    // If the Action is for PICKED or GROUNDED stage, and if the CHE is an ASC, use a TRANSFER-ZONE type event to describe it:
    //
    // CHE:
    // ECI_ASC_AT_TRANSFER_ZONE         <-- PICKED (TRANSFER_IN) / GROUNDED (TRANSFER_OUT)
    //
    // Other CHE kinds produce no CHE events (null).
    @Nullable
    private static BusEventTypeEnum[] getCheBusEventTypes(@NotNull final CheKindEnum inCheKind, @NotNull final ContainerActionEnum inContainerAction,
                                                          @NotNull final WaMovePurposeEnum inMovePurpose) {
        // currently only handling yard cranes
        if (Che.isYardCrane(inCheKind)) {

            // An empty array marks a yard crane whose action and purpose do not form a transfer,
            // for example PICKED with TRANSFER_OUT. null is kept for non-yard-crane kinds, so the
            // caller can tell the two cases apart when logging.
            switch (inContainerAction) {

                case PICKED:
                    if (WaMovePurposeEnum.TRANSFER_IN.equals(inMovePurpose)) {
                        return new BusEventTypeEnum[] { BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE };
                    }
                    return new BusEventTypeEnum[0];

                case GROUNDED:
                    if (WaMovePurposeEnum.TRANSFER_OUT.equals(inMovePurpose)) {
                        return new BusEventTypeEnum[] { BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE };
                    }
                    return new BusEventTypeEnum[0];

                default:
                    return new BusEventTypeEnum[0];
            }
        }
        return null;
    }


    // If action is PICKED or GROUNDED, yard cranes and shuttles get exactly 1 accompanying Container event;
    // other CHE kinds produce no Container events (null).
    @Nullable
    private static BusEventTypeEnum[] getContainerBusEventTypes(@NotNull final CheKindEnum inCheKind, @NotNull final ContainerActionEnum inContainerAction,
                                                                @NotNull final WaMovePurposeEnum inMovePurpose) {
        // Yard cranes are tested first, so the ASC event types take precedence for any kind that
        // passes both tests; each supported action maps to exactly one event type.
        if (Che.isYardCrane(inCheKind)) {
            switch (inContainerAction) {
                case PICKED:
                    return new BusEventTypeEnum[] { BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED };
                case GROUNDED:
                    return new BusEventTypeEnum[] { BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED };
                default:
                    return new BusEventTypeEnum[0];
            }
        }
        if (Che.isAutoShuttle(inCheKind)) {
            switch (inContainerAction) {
                case PICKED:
                    return new BusEventTypeEnum[] { BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED };
                case GROUNDED:
                    return new BusEventTypeEnum[] { BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED };
                default:
                    return new BusEventTypeEnum[0];
            }
        }
        return null;
    }

    /**
     * Only a SlotPosition whose stack is a DynamicStack qualifies; chassis positions and fixed
     * stacks return false, steering the shuttle resolvers to their direct conversion.
     */
    private static boolean isPositionDynamicStack(@NotNull PositionBase inPositionBase) {
        return inPositionBase instanceof SlotPosition && ((SlotPosition)inPositionBase).getStack() instanceof DynamicStack;
    }


    /**
     * Runs in its own persistence transaction: loads the CHE by gkey, finds the WIs it carries and
     * returns the name of the POW reached through the first WI's work queue and work shift.
     */
    @Nullable
    private static String resolveQcPowUsingWisCarriedByShuttle(@NotNull final Long inCheGkey, @NotNull final UserContext inUserContext) {
        PersistenceTemplate pt = new PersistenceTemplate(inUserContext);
        MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                IControlFinder controlFinder = (IControlFinder)Roastery.getBean("controlFinder");
                Che che = Che.getChe(inCheGkey);
                List<WorkInstruction> wis = controlFinder.findWorkInstructionsCarriedByItvOrChe(che);
                // use the pow of the work queue of the first WI carried by the CHE
                String powName = null;
                // Only the first carried WI is used; with no WIs, a null work queue or no POW on
                // the work shift, the name stays null.
                if (wis != null && !wis.isEmpty()) {
                    WorkQueue wq = wis.get(0).getWiWorkQueue();
                    if (wq != null) {
                        PointOfWork pow = wq.getWqPowViaWorkShift();
                        powName = pow != null ? pow.getPointofworkName() : null;
                    }
                }
                setResult(powName);
            }
        });

        // Transaction errors are not logged here; they only produce null, so the ground resolver
        // falls back to converting with a null POW.
        if (mc.hasError()) {
            return null;
        }

        return (String)pt.getResult();
    }

    /**
     * Create an EciPosition instance based on a value retrieved from a TLS message
     *
     * @param inPosBase a positionID retrieved from a TLS ContainerEvent message
     * @param inContId a containerId retrieved from a TLS ContainerEvent message (used for finding a UFV)
     * @param inCheMayFlipDoor whether this CHE has been observed to ever flip the container
     * @param inWiDoorDir  a door direction from the WI driving the move, which can be used to expedite computing if the UFV is undependable
     *
     * @return
     */
    @Nullable
    protected static EciPosition convertEcs2EciRawPosition(@NotNull final PositionBase inPosBase, @NotNull final String inContId,
                                                           final boolean inCheMayFlipDoor, @Nullable DoorDirectionEnum inWiDoorDir, @Nullable String inPowName,
                                                           @NotNull final UserContext inUserContext) {
        // The conversion runs inside a CarinaPersistenceCallback because the slot and chassis
        // paths look up UFVs, yard bins and the thread yard. The callback's result is read back
        // from the template once invoke returns.
        CarinaPersistenceCallback callback = new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                // Slot positions go through convertSlotPos and chassis positions through
                // convertChassisPos; any other subtype is logged and yields null, which
                // getEciPosition then reports.
                if (inPosBase instanceof SlotPosition) {
                    SlotPosition slotPos = (SlotPosition)inPosBase;
                    setResult(convertSlotPos(slotPos, inContId, inCheMayFlipDoor, inWiDoorDir, inPowName, inUserContext));
                }
                else if (inPosBase instanceof ChassisPosition) {
                    ChassisPosition chasPos = (ChassisPosition)inPosBase;
                    setResult(convertChassisPos(chasPos, inContId, inCheMayFlipDoor, inWiDoorDir, inPowName, inUserContext));
                }
                else {
                    LOGGER.error("Unrecognized position type " + inPosBase.getClass().getName() + " recieved from TLS message");
                    setResult(null);
                }
            }
        };
        PersistenceTemplate pt = new PersistenceTemplate(inUserContext);
        MessageCollector mc = pt.invoke(callback);

        // On any collected error the messages are joined one per line into the error log and null
        // is returned, discarding whatever result the callback had set.
        if (mc.hasError()) {
            List<UserMessage> messages = mc.getMessages();
            StringBuilder sb = new StringBuilder();
            for (UserMessage message : messages) {
                sb.append(message + "\n");
            }
            // log and return
            LOGGER.error("Could not compute ECI position, error: " + sb);
            return null;
        }

        return (EciPosition)pt.getResult();
    }


    /**
     * Fetches the UFV for the container to get its basic length and door direction, falling back
     * to BASIC20 and no direction when none is found. It then resolves the door direction string
     * and builds the position from the stack's fields.
     */
    @Nullable
    private static EciPosition convertSlotPos(@NotNull final SlotPosition inSlotPos, @NotNull final String inContId,
                                              final boolean inCheMayFlipDoor, @Nullable final DoorDirectionEnum inWiDoorDir, @Nullable String inPowName,
                                              @NotNull final UserContext inUserContext) {

        EciPosition eciPosition = null;
        UnitFacilityVisit ufv = BaseTlsEventGeneratorUtils.findUfv(inContId);
        EquipBasicLengthEnum basicLength = EquipBasicLengthEnum.BASIC20;
        DoorDirectionEnum ufvDoorDir = null;
        if (ufv != null) {
            basicLength = ufv.getBasicLength();
            ufvDoorDir = ufv.getUfvDoorDirection();
        }
        else {
            TlsTransformerUtils.logAtWarn(LOGGER, "convertEcs2EciRawPosition using default for basic length, and null door direction:  could not find UFV for %s", inContId);
        }
        // The event's door orientation may be null, in which case resolveDoorDirection falls back
        // to the UFV direction, which is itself null when no UFV was found.
        String doorDirStr = resolveDoorDirection(inSlotPos.getDoorOrientation(), inWiDoorDir, ufvDoorDir, inCheMayFlipDoor, inContId);

        // The stack type decides the addressing: a fixed stack uses area, bay, lane and tier; a
        // dynamic stack uses area, lane, offset and tier plus the POW name. Any other stack type
        // leaves eciPosition null.
        if (inSlotPos.getStack() instanceof FixedStack) {
            FixedStack stack = (FixedStack)inSlotPos.getStack();
            eciPosition = BaseTlsEventGeneratorUtils.getEciPosForFixedStack(inUserContext, inContId, stack.getAreaID(), stack.getBayID(), stack.getLaneID(), inSlotPos.getTier(), basicLength, doorDirStr);
        }
        else if (inSlotPos.getStack() instanceof DynamicStack) {
            DynamicStack stack = (DynamicStack) inSlotPos.getStack();
            eciPosition = BaseTlsEventGeneratorUtils.getEciPosForDynamicStack(inUserContext, inContId, inPowName, stack.getAreaID(), stack.getLaneID(), stack.getOffset(), inSlotPos.getTier(), basicLength, doorDirStr);
        }
        else {
            LOGGER.error(inSlotPos.getStack().toString() + " is an unrecognized stack type");
        }

        return eciPosition;
    }


    /**
     * Only chassis lanes given as a FixedStack produce a yard position: the area becomes the
     * transfer zone, the bay the row and the lane the column, and the bin found in the thread
     * yard's bin model is combined with the slot on the carriage. A FixedLane gives an UNKNOWN
     * carry position instead of null, so it passes getEciPosition's null check, while a
     * DynamicStack gives null.
     */
    private static EciPosition convertChassisPos(@NotNull final ChassisPosition inChasPos, @NotNull final String inContId,
                                                 final boolean inCheMayFlipDoor, @Nullable final DoorDirectionEnum inWiDoorDir, @Nullable String inPowName,
                                                 @NotNull final UserContext inUserContext) {
        String transferZoneId = null;
        String colId = null; // represents TLS FixedStack.LaneID
        String rowId = null; // represents TLS FixedStack.BayID
        // FixedLane and DynamicStack lanes are not supported
        if (inChasPos.getLane() instanceof FixedStack) {
            FixedStack lane = (FixedStack)inChasPos.getLane();
            transferZoneId = lane.getAreaID();
            colId = lane.getLaneID();
            rowId = lane.getBayID();
        }
        else if (inChasPos.getLane() instanceof FixedLane) {
            LOGGER.error("Received ChassisPosition with unsupported FixedLane, positions will be unknown");
            // Create unknown position
            return new EciPosition(inUserContext, CarryPositionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN);
        }
        else if (inChasPos.getLane() instanceof DynamicStack) {
            LOGGER.error("Received ChassisPosition with unsupported DynamicStack");
            return null;
        }
        // transferZoneId is null both when the lane has none of the three types, including a null
        // lane, and when the FixedStack has no area ID; both cases return null.
        if (transferZoneId != null) {
            // The bin model comes from the yard bound to the current thread; without one no bin
            // can be resolved, so null is returned and the unit is reported by getEciPosition.
            Yard yard = ContextHelper.getThreadYard();
            AbstractBin yardBin = yard.getYrdBinModel();
            YardBinModel ybm = yardBin != null ? YardBinModel.downcast(yardBin) : null;
            if (ybm == null) {
                LOGGER.error("convertEcs2EciRawPosition returning null:  Could not find yard bin model for context.");
                return null;
            }

            // The arguments go row (bay) before column (lane), the same block/row/column order
            // that the error log prints.
            AbstractBin bin = BaseTlsEventGeneratorUtils.findYardBin(ybm, transferZoneId, rowId, colId);
            if (bin == null) {
                TlsTransformerUtils.logAtError(LOGGER, "convertEcs2EciRawPosition returning null:  Could not transform block/row/column into a bin in yard: %s/%s/%s", transferZoneId, rowId, colId);
                return null;
            }

            UnitFacilityVisit ufv = BaseTlsEventGeneratorUtils.findUfv(inContId);
            EquipBasicLengthEnum basicLength = EquipBasicLengthEnum.BASIC20;
            DoorDirectionEnum ufvDoorDir = null;
            if (ufv != null) {
                basicLength = ufv.getBasicLength();
                ufvDoorDir = ufv.getUfvDoorDirection();
            }
            else {
                TlsTransformerUtils.logAtWarn(LOGGER, "convertEcs2EciRawPosition using default for basic length:  could not find UFV for %s", inContId);
            }

            // The chassis slot from convertPosOnChassis ("1", "2" or "3") is then set on this yard
            // position; the basic length falls back to BASIC20 when no UFV is found, as in
            // convertSlotPos.
            LocPosition locPos = LocPosition.createYardPosition(yard, bin, null, basicLength, 0L);
            locPos.setPosSlotOnCarriage(convertPosOnChassis(inChasPos.getPositionOnChassis()));

            return new EciPosition(inUserContext, EciPosType.YARD, locPos, basicLength);
        }
        else {
            return null;
        }
    }


    /**
     * Attempt to find a {@code Che} represented by the provided {@code EciPosition}
     * @param inEciPos
     * @param inUserContext
     * @return
     */

    @Nullable
    protected static Che findRepresentativeChe(@NotNull final EciPosition inEciPos, @NotNull final UserContext inUserContext) {
        // Takes the block name of the position's LocPosition, asks the control finder for CHE IDs
        // assigned to that single block and returns the first one found in the thread yard. With
        // no LocPosition, no block name or no assigned CHE the result is null; when several CHEs
        // share the block, the order returned by findCheIdsAssignedForBlocks decides which one is
        // used.
        CarinaPersistenceCallback callback = new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                Che che = null;
                LocPosition locPos = inEciPos.getLocPosition();
                if (locPos != null && locPos.getBlockName() != null) {

                    List<String> blockNames = new ArrayList<>(1);
                    blockNames.add(locPos.getBlockName());
                    IControlFinder controlFinder = (IControlFinder)Roastery.getBean("controlFinder");
                    Long[] cheIds = controlFinder.findCheIdsAssignedForBlocks(blockNames);
                    if (cheIds != null && cheIds.length > 0) {
                        che = Che.findChe(cheIds[0], ContextHelper.getThreadYard());
                    }

                }
                setResult(che);
            }
        };
        PersistenceTemplate pt = new PersistenceTemplate(inUserContext);
        MessageCollector mc = pt.invoke(callback);

        // Transaction errors become a null result, which the unordered handler reports as a CHE ID
        // that could not be determined.
        if (mc.hasError()) {
            return null;
        }

        return (Che)pt.getResult();
    }


    /**
     * Picks the door direction string for a slot position. The event's orientation, converted
     * through compass direction, wins over the UFV's when present, but that choice only counts
     * when inCheMayFlipDoor is true; otherwise the UFV direction is used regardless. A null
     * direction becomes an empty string, so a non-flipping CHE with no UFV found yields "".
     */
    @NotNull
    private static String resolveDoorDirection(@Nullable CardinalDirectionEnum inTlsDoorOrientation,
                                               @Nullable DoorDirectionEnum inWiDoorDir, @Nullable DoorDirectionEnum inUfvDoorDir,
                                               final boolean inCheMayFlipDoor, @Nullable final String inContId) {

        DoorDirectionEnum doorDir;

        // first let's try to know if the current door direction was flipped
        if (inTlsDoorOrientation == null) {
            // Without an orientation in the event, the UFV direction is the only candidate for
            // doorDir.
            TlsTransformerUtils.logAtWarn(LOGGER, "resolveDoorDirection using default for orientation:  null provided for %s with inPos %s", inContId);
            doorDir = inUfvDoorDir;
        }
        else {
            // convert to door direction
            DoorDirectionEnum doorDirFromTls = BaseTlsCompassDirectionUtil.convertCompass2DoorDirection(TlsCompassDirectionUtil.convertOrientation2Compass(inTlsDoorOrientation));

            // log any mismatch with the planned WI door direction
            if (!doorDirFromTls.equals(inWiDoorDir)) {
                TlsTransformerUtils.logAtDebug(LOGGER, "Mismatch in TLS and WI-doorDir for %s, planned-WI=%s, received-TLS=%s", inContId, inWiDoorDir, doorDirFromTls);
            }
            doorDir = doorDirFromTls;
        }

        String doorDirStr;
        if (inCheMayFlipDoor) {
            doorDirStr = doorDir != null ? doorDir.getKey() : "";
        } else {
            doorDirStr = inUfvDoorDir != null ? inUfvDoorDir.getKey() : "";
        }

        return doorDirStr;
    }


    /**
     * Convert position on chassis to the expected value
     */
    private static String convertPosOnChassis(PositionOnChassisEnum inPos) {
        // Front and back variants of the same place map to the same slot, so FRONT_MIDDLE and
        // BACK_MIDDLE both give "2". A null value throws NullPointerException from the switch, and
        // any unlisted constant throws IllegalArgumentException.
        switch (inPos) {
            case FRONT_FRONT:
            case BACK_FRONT:
                return "1";
            case FRONT_MIDDLE:
            case BACK_MIDDLE:
                return "2";
            case FRONT_BACK:
            case BACK_BACK:
                return "3";
            default:
                throw new IllegalArgumentException("Unregcongized PositionOnChassis" + inPos.name());
        }
    }


    /**
     * Unlike the six-argument getEciPosition, this overload builds the position straight from a
     * formatted string such as a spreader position or an ops position ID, always with basic length
     * BASIC20, and does no null check.
     */
    private static EciPosition getEciPosition(@Nullable String inFormattedEciPos, @Nullable String inDoorDir, @NotNull UserContext inUserContext) {
        // use light structures
        return new EciPosition(inUserContext, inFormattedEciPos, EquipBasicLengthEnum.BASIC20, inDoorDir, null);
    }


    /**
     * Every conversion here passes true for inCheMayFlipDoor and no WI direction, so the event's
     * door orientation takes precedence over the UFV's. Crane inventory is consulted only when the
     * offset lookup finds no POW, and its position is returned as is.
     */
    @NotNull
    private static EciPosition resolveOriginEciPosForAshUnorderedPick(@NotNull final PositionBase inPosition,
                                                                      @NotNull final UserContext inUserContext,
                                                                      @NotNull final String inUnitId,
                                                                      @NotNull final String inUnitReference) {
        // For a DynamicStack position, the Pow-Name is resolved from the QC spreader position of the lane offset;
        // failing that, the position found in Crane Inventory is used, otherwise a position with null pow.
        // Any other position is converted directly.
        if (isPositionDynamicStack(inPosition)) {

            DynamicStack dynamicStack = (DynamicStack)((SlotPosition)inPosition).getStack();
            // The dynamic stack's lane offset is the only input to the POW lookup; of the returned
            // tuple only the POW name is used, not the spreader position.
            Tuple<String, SpreaderOrientation.SpreaderPositionEnum> powAndSpreader = findPowNameAndQcSpreaderPos(dynamicStack.getOffset(), inUserContext);
            if (powAndSpreader != null) {
                return getEciPosition(inUnitId, true, null, inPosition, inUserContext, powAndSpreader.getFirst());
            }

            // see whether this unit was received by CraneInventory
            EciPosition existingEciPos = resolveEciPositionIfFoundInCraneInventory(inUnitId, inUnitReference, inUserContext);
            if (existingEciPos != null) {
                LOGGER.debug("Unit found in Crane Inventory, using found position for ash unordered pick " + existingEciPos);
                return existingEciPos;
            }

            // no pow could be resolved, convert with a null pow
            EciPosition originEciPos = getEciPosition(inUnitId, true, null, inPosition, inUserContext, null);
            LOGGER.warn("Could not resolve pow on ASH unordered pick at DynamicStack with offset "
                    + dynamicStack.getOffset() + " Using null pow to create position: " + originEciPos);
            return originEciPos;
        }

        return getEciPosition(inUnitId, true, null, inPosition, inUserContext, null);
    }


    /**
     * Unlike the pick resolver, the fallback after the offset lookup is the POW of the WIs carried
     * by the shuttle rather than crane inventory. Positions that are not dynamic stacks also get
     * the carried-WI POW passed in, possibly null.
     */
    @NotNull
    private static EciPosition resolveActualEciPosForAshUnorderedGround(@NotNull final PositionBase inPosition,
                                                                        @NotNull final UserContext inUserContext,
                                                                        @NotNull final String inUnitId,
                                                                        @NotNull final Long inCheGkey, final int inContainerCount,
                                                                        final int inContainerIndex) {
        // For a DynamicStack position, the Pow-Name is resolved from the QC spreader position of the lane offset,
        // falling back to the pow of the WIs carried by the shuttle
        if (isPositionDynamicStack(inPosition)) {
            DynamicStack dynamicStack = (DynamicStack)((SlotPosition)inPosition).getStack();
            Tuple<String, SpreaderOrientation.SpreaderPositionEnum> powAndSpreader = findPowNameAndQcSpreaderPos(dynamicStack.getOffset(), inUserContext);
            if (powAndSpreader != null) {
                return getEciPosition(inUnitId, true, null, inPosition, inUserContext, powAndSpreader.getFirst());
            }
            // Reached only when no POW is found for the lane offset; the carried WIs are those of
            // the shuttle identified by inCheGkey.
            String powName = resolveQcPowUsingWisCarriedByShuttle(inCheGkey, inUserContext);
            if (powName != null) {
                return getEciPosition(inUnitId, true, null, inPosition, inUserContext, powName);
            }
            EciPosition actualEciPos = getEciPosition(inUnitId, true, null, inPosition, inUserContext, null);
            LOGGER.warn("Creating position for ash unordered ground with null pow name " + actualEciPos);
            return actualEciPos;
        }

        return getEciPosition(inUnitId, true, null, inPosition, inUserContext, resolveQcPowUsingWisCarriedByShuttle(inCheGkey, inUserContext));
    }


    /**
     * Runs the control manager's lane-offset lookup in its own transaction and returns its tuple
     * of POW name and spreader position; a null lookup result also gives null.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    private static Tuple<String, SpreaderOrientation.SpreaderPositionEnum> findPowNameAndQcSpreaderPos(final long inDynamicStackOffset,
                                                                                                     @NotNull final UserContext inUserContext) {
        PersistenceTemplate pt = new PersistenceTemplate(inUserContext);
        MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                setResult(AbstractTlsEventGenerator.getControlManager().findPowNameAndSpreaderPositionFromLaneOffset(inDynamicStackOffset));
            }
        });

        if (mc.hasError()) {
            // The collected messages are logged as a whole before returning null, whereas
            // resolveQcPowUsingWisCarriedByShuttle returns null without logging.
            LOGGER.error(mc.toLoggableString(inUserContext));
            return null;
        }

        // The cast is unchecked; the tuple's first element is the POW name that both shuttle
        // resolvers pass into the position conversion.
        return (Tuple<String, SpreaderOrientation.SpreaderPositionEnum>)pt.getResult();
    }


    private static final Logger LOGGER = Logger.getLogger(ContainerEventGenerator.class);

    /**
     * Format templates for failOnNull and log messages: the first %s is the reason, then the unit
     * IDs and, in the second template, the WA gkey. ("no CheKindEnum available", "A+B", 42) gives
     * "no CheKindEnum available for Unit(A+B) and WA(42)".
     */
    private static final String S_FOR_UNIT_S = "%s for Unit(%s)";
    private static final String S_FOR_UNIT_S_AND_WA_S = "%s for Unit(%s) and WA(%s)";

    /**
     * Joins a position type and a CHE short name with a dot to name a spreader position, as used
     * for the shuttle and crane spreader positions in the unordered path.
     */
    private static final String POS_FORMAT_2S = "%s.%s";
    private static final String POS_FORMAT_3S = "%s.%s.%s";
    private static final String POS_FORMAT_4S = "%s.%s.%s.%s";
    /**
     * Separator between unit IDs in the joined log string built by handleOrderedCntrEvent, so a
     * quad logs four IDs joined by three separators.
     */
    private static final String CONCAT = "+";
}
