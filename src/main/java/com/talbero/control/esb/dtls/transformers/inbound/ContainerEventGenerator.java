/*
 * Turns inbound DTLS ContainerEvent messages into ECI bus events, choosing the branch by the
 * event's action. For PICKED and GROUNDED, the lifted containers' IDs and converted positions are
 * gathered into one attribute map, a work assignment is looked up, and at most one work-assignment
 * event is added. For ADDED, one UFV event is added for each container that has a GUID but no
 * ContainerID. TLS slot, QC slot and chassis positions become EciPosition values inside a
 * persistence transaction. Most bad input is logged and the message dropped; a container with
 * neither ID nor GUID throws BizFailure instead.
 */
package com.talbero.control.esb.dtls.transformers.inbound;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.dtls.ChassisPosition;
import com.talbero.control.beans.dtls.ContainerActionEnum;
import com.talbero.control.beans.dtls.ContainerEvent;
import com.talbero.control.beans.dtls.ContainerGUID;
import com.talbero.control.beans.dtls.ContainerID;
import com.talbero.control.beans.dtls.ContainerInfoBase;
import com.talbero.control.beans.dtls.DynamicStack;
import com.talbero.control.beans.dtls.Event;
import com.talbero.control.beans.dtls.FixedStack;
import com.talbero.control.beans.dtls.PositionBase;
import com.talbero.control.beans.dtls.QCSlotPosition;
import com.talbero.control.beans.dtls.SingleContainerInfo;
import com.talbero.control.beans.dtls.SlotPosition;
import com.talbero.control.beans.dtls.TransferPointBase;
import com.talbero.control.beans.dtls.TransferPointLane;
import com.talbero.control.beans.dtls.TwinCompositionInfo;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.esb.basetls.transformers.BaseTlsCompassDirectionUtil;
import com.talbero.control.esb.basetls.transformers.inbound.BaseTlsEventGeneratorUtils;
import com.talbero.control.esb.dtls.transformers.DtlsCompassDirectionUtil;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.InvField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.talbero.argo.business.atoms.BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED;
import static com.talbero.argo.business.atoms.BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED;
import static com.talbero.argo.business.atoms.BusEventTypeEnum.ECI_CONTAINER_IDENTIFICATION_REQUEST;
import static com.talbero.argo.business.atoms.BusEventTypeEnum.ECI_UNIDENTIFIED_LIFTED_BY_YARD_CHE;
import static com.talbero.control.EciBizMetafield.ECI_AHT_CTR1_ECI_POSITION;
import static com.talbero.control.EciBizMetafield.ECI_AHT_CTR1_ID;
import static com.talbero.control.EciBizMetafield.ECI_AHT_CTR2_ECI_POSITION;
import static com.talbero.control.EciBizMetafield.ECI_AHT_CTR2_ID;
import static com.talbero.control.EciBizMetafield.ECI_UNIT_REFERENCES;

/**
 * Entry point is handleTlsEvent. Every other method is static and works only on its arguments and
 * the shared logger, so the only state that passes between steps is the attribute map and the
 * output collection that the caller provides.
 */
public class ContainerEventGenerator extends AbstractDtlsEventGenerator {
  private static final Logger LOGGER = Logger.getLogger(ContainerEventGenerator.class);
  /**
   * Two-slot format used by getEciPosition: first the failure text, then the container ID.
   */
  private static final String S_FOR_UNIT_S = "%s for Unit(%s)";

  /**
   * The cast means any Event other than a ContainerEvent fails here with a ClassCastException
   * before any lookup is done.
   */
  @Override
  protected void handleTlsEvent(@NotNull Event inEvent, @NotNull String inAdapterId, @NotNull Collection<IBusEvent> inOutEvents) throws BizFailure {
    handleContainerEvent((ContainerEvent)inEvent, inAdapterId, inOutEvents);
  }

  /**
   * Each action stores the event timestamp under its own metafield before delegating: lift time
   * for PICKED, set time for GROUNDED, commands-created time for ADDED. The same map then carries
   * all remaining attributes into the generated events.
   */
  private void handleContainerEvent(@NotNull ContainerEvent inEvent, @NotNull String inAdapterId, @NotNull Collection<IBusEvent> inOutEvents) {
    EciEventHelper eciEventHelper = getEciEventHelper(inAdapterId);
    // A user context is needed for every later facade lookup and for the persistence transaction
    // used to convert positions.
    UserContext tlsUserContext = BaseTlsEventGeneratorUtils.failOnNull(eciEventHelper.getUserContext(), "no userContext available for (%s)", inAdapterId);
    // Check for mandatory values of TLS message
    BaseTlsEventGeneratorUtils.failOnNull(inEvent.getTimestamp(), "no timestamp supplied in event");
    // Since all 3 action types of ContainerEvent require timestamp, we may move it out of the specific parts of the outgoing event
    Date eventTimestamp = inEvent.getTimestamp().toGregorianCalendar().getTime();
    // One map is built for each incoming message and is filled in place by the helpers below, so
    // the values they write are visible to the event-creation calls.
    Map<MetafieldId, Serializable> attrMap = new HashMap<MetafieldId, Serializable>(4);

    // The action is checked with failOnNull before dispatch. Actions other than the three handled
    // ones are only logged.
    ContainerActionEnum action = BaseTlsEventGeneratorUtils.failOnNull(inEvent.getAction(), "missing Action");
    if (action == ContainerActionEnum.PICKED) {
      attrMap.put(EciBizMetafield.ECI_LIFT_TIME, eventTimestamp);
      generatePickGroundBusEvents(ECI_ASH_CONTAINER_LIFTED, inEvent, attrMap, inOutEvents, tlsUserContext, eciEventHelper);
    }
    else if (action == ContainerActionEnum.GROUNDED) {
      attrMap.put(EciBizMetafield.ECI_SET_TIME, eventTimestamp);
      generatePickGroundBusEvents(ECI_ASH_CONTAINER_GROUNDED, inEvent, attrMap, inOutEvents, tlsUserContext, eciEventHelper);
    }
    else if (action == ContainerActionEnum.ADDED) {
      attrMap.put(EciBizMetafield.ECI_COMMANDS_CREATED_TIME, eventTimestamp);
      generateIdentificationBusEvents(ECI_CONTAINER_IDENTIFICATION_REQUEST, inEvent, attrMap, inOutEvents, tlsUserContext, eciEventHelper);
    }
    else {
      LOGGER.warn(String.format("Received unhandled type of Action %s; ignoring the message", action.value()));
    }
  }

  /**
   * Fills the map from one or two containers and then follows one of two paths. If every container
   * is identified, it emits the given event against the CHE's active work assignment. If some are
   * unidentified, only a lift goes on: it emits an unidentified-lift event against the QC work
   * assignment of the first GUID.
   */
  private static void generatePickGroundBusEvents(@NotNull BusEventTypeEnum inBusEventType, @NotNull ContainerEvent inEvent,
                                                  @NotNull Map<MetafieldId, Serializable> inAttrMap, @NotNull Collection<IBusEvent> inOutEvents,
                                                  @NotNull UserContext inUserContext, @NotNull EciEventHelper inEciEventHelper) {
    // A null result means zero or more than two ContainerInformation items, and nothing is
    // emitted.
    List<ContainerInfoBase> contInfoBase = getValidContainerInfo(inEvent);
    if (contInfoBase == null) {
      return;
    }
    // The CHE short name is put in the map before the container checks, so it is present on any
    // event emitted later.
    inAttrMap.put(ArgoField.CHE_SHORT_NAME, inEvent.getCHEID());
    // container list is no longer than 2 items here, so using simple single-if's.
    ContainerInfoBase cont1Info = contInfoBase.get(0);
    // A single first item fills the CTR1 fields. An optional second item must also be single and
    // fills the CTR2 fields, otherwise the message is dropped.
    if (cont1Info instanceof SingleContainerInfo) {
      addToMapContainerInfo(inUserContext, inAttrMap, (SingleContainerInfo)cont1Info, ECI_AHT_CTR1_ID, ECI_AHT_CTR1_ECI_POSITION);
      if (contInfoBase.size() > 1) {
        ContainerInfoBase cont2Info = contInfoBase.get(1);
        if (cont2Info instanceof SingleContainerInfo) {
          addToMapContainerInfo(inUserContext, inAttrMap, (SingleContainerInfo)cont2Info, ECI_AHT_CTR2_ID, ECI_AHT_CTR2_ECI_POSITION);
        }
        else {
          LOGGER.error("received unexpected type " + cont2Info.getClass() + " for second ContainerInformation item; ignoring the message");
          return;
        }
      }
    }
    else if (cont1Info instanceof TwinCompositionInfo) {
      // make sure that there really are 2 SingleContainerInfo items
      TwinCompositionInfo contInfo = (TwinCompositionInfo)cont1Info;
      List<SingleContainerInfo> singleCtrs = contInfo.getContainerInfo();
      // A twin must hold exactly two members. One or three members would leave a slot empty or
      // drop a container, so the message is dropped.
      if (singleCtrs.size() != 2) {
        LOGGER.error("received TwinCompositionInfo with " + singleCtrs.size() + " items; ignoring the message");
        return;
      }
      addToMapContainerInfo(inUserContext, inAttrMap, singleCtrs.get(0), ECI_AHT_CTR1_ID, ECI_AHT_CTR1_ECI_POSITION);
      addToMapContainerInfo(inUserContext, inAttrMap, singleCtrs.get(1), ECI_AHT_CTR2_ID, ECI_AHT_CTR2_ECI_POSITION);
    }
    else {
      LOGGER.error("received unexpected type " + cont1Info.getClass() + "; ignoring the message");
      return;
    }

    // The collector is handed to the facade lookups, but its messages are not read in this method.
    MessageCollector mc = MessageCollectorFactory.createMessageCollector();
    // Unidentified UnitRefs are collected by addToMapContainerInfo() as a side-effect
    String cntrRefIds = (String)inAttrMap.get(ECI_UNIT_REFERENCES);
    // The reference string is null only when no container fell into the unidentified branch of
    // addToMapContainerInfo, meaning every container was identified.
    if (cntrRefIds != null) {
      // for unidentified Refs, look up the QC WA and log its status before proceeding
      if (inBusEventType == ECI_ASH_CONTAINER_LIFTED) {
        // The references are separated by spaces, so "G1 G2" gives "G1". Only that first GUID is
        // used to find the QC work assignment.
        String firstCntrRefId = cntrRefIds.split(" ")[0]; // get 1st ref
        ValueSource qcWaVao = EciConfigurationHelper.getEciBizFacade().loadWaValuesForCntrRefId(inUserContext, mc, firstCntrRefId, ArgoField.WORKASSIGNMENT_GKEY, ArgoField.WORKASSIGNMENT_STATUS_ENUM);
        // With no QC work assignment there is nothing to attach the event to, so no event is
        // produced.
        if (qcWaVao == null) {
          LOGGER.error("lift before identification, and no QC WA for UnitRef " + firstCntrRefId + "; ignoring the message");
          return;
        }
        Long qcWaGkey = (Long)qcWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY);
        WaStatusEnum qcWaStatus = (WaStatusEnum)qcWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
        // Both branches go on to emit the event. The status only changes the warning text, so a
        // non-ACCEPTED work assignment is still processed.
        if (qcWaStatus != WaStatusEnum.ACCEPTED) {
          LOGGER.warn("lift before identification of UnitRefId(-s) " + cntrRefIds + ", status of QC WA " + qcWaGkey + " = " + qcWaStatus);
        }
        else {
          LOGGER.warn("lift before identification of UnitRefId(-s) " + cntrRefIds + ", processing against QC WA " + qcWaGkey);
        }
        // pass CHE_ID and TRANSACTION_ID along for the unidentified lift
        inAttrMap.put(EciBizMetafield.ECI_CHE_ID, inEvent.getCHEID());
        // The transaction ID holds the whole space-separated reference list, not just the first
        // GUID used for the lookup.
        inAttrMap.put(EciBizMetafield.ECI_TRANSACTION_ID, cntrRefIds);
        // all unidentified ECS unit references are being passed in one event
        inOutEvents.add(inEciEventHelper.createEciWorkAssignmentEvent(ECI_UNIDENTIFIED_LIFTED_BY_YARD_CHE, qcWaGkey, inAttrMap));
      }
      else {
        // A GROUNDED event with unidentified containers produces no event at all, only this log
        // entry.
        LOGGER.error("not going to produce " + inBusEventType + " for handling of unidentified UnitRefId(-s) " + cntrRefIds);
      }
    }
    else {
      // got it all, so make the new plug-in event
      ValueObject cheWaVao = EciConfigurationHelper.getEciBizFacade().loadActiveWaValuesForCheId(inUserContext, mc, inEvent.getCHEID(), ArgoField.WORKASSIGNMENT_GKEY);
      // A missing active work assignment drops the message, even though the map is already
      // complete.
      if (cheWaVao == null) {
        LOGGER.error("no active WA found for " + inEvent.getCHEID() + "; ignoring the message");
        return;
      }
      Long waGkey = (Long)cheWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY);
      // The event type here is the one passed in, either lifted or grounded, keyed to the CHE's
      // work assignment.
      inOutEvents.add(inEciEventHelper.createEciWorkAssignmentEvent(inBusEventType, waGkey, inAttrMap));
    }
  }

  /**
   * Visits every single container, and each member of a twin, in list order. Each one gets its own
   * generateIdentificationEvent call, so one message can add up to four UFV events.
   */
  private static void generateIdentificationBusEvents(@NotNull BusEventTypeEnum inBusEventType, @NotNull ContainerEvent inEvent,
                                                     @NotNull Map<MetafieldId, Serializable> inAttrMap, @NotNull Collection<IBusEvent> inOutEvents,
                                                     @NotNull UserContext inUserContext, @NotNull EciEventHelper inEciEventHelper) {
    List<ContainerInfoBase> contInfoList = getValidContainerInfo(inEvent);
    if (contInfoList == null) {
      return;
    }
    for (ContainerInfoBase contInfoBase: contInfoList) {
      if (contInfoBase instanceof SingleContainerInfo) {
        generateIdentificationEvent(inBusEventType, (SingleContainerInfo)contInfoBase, inAttrMap, inOutEvents, inUserContext, inEciEventHelper);
      }
      else if (contInfoBase instanceof TwinCompositionInfo) {
        TwinCompositionInfo contInfo = (TwinCompositionInfo)contInfoBase;
        List<SingleContainerInfo> singleCtrs = contInfo.getContainerInfo();
        // A bad twin or an unexpected type ends the loop. Events already added for earlier items
        // stay in inOutEvents.
        if (singleCtrs.size() != 2) {
          LOGGER.error("received TwinCompositionInfo with " + singleCtrs.size() + " items; ignoring the message");
          return;
        }
        generateIdentificationEvent(inBusEventType, singleCtrs.get(0), inAttrMap, inOutEvents, inUserContext, inEciEventHelper);
        generateIdentificationEvent(inBusEventType, singleCtrs.get(1), inAttrMap, inOutEvents, inUserContext, inEciEventHelper);
      }
      else {
        LOGGER.error("received unexpected type " + contInfoBase.getClass().getSimpleName() + "; ignoring the message");
        return;
      }
    }
  }

  /**
   * Emits an event only for a container that has a GUID and no ContainerID, because an ID means it
   * is already identified. The GUID must also resolve to a UFV; otherwise nothing is added.
   */
  private static void generateIdentificationEvent(@NotNull BusEventTypeEnum inBusEventType, SingleContainerInfo inCntrInfo, @NotNull Map<MetafieldId, Serializable> inAttrMap,
                                                  @NotNull Collection<IBusEvent> inOutEvents, @NotNull UserContext inUserContext, @NotNull EciEventHelper inEciEventHelper) {
    ContainerGUID cntrGuid = inCntrInfo.getContainer().getGUID();
    if (cntrGuid == null) {
      // No reference to Unit, no point in doing anything
      LOGGER.info("No GUID found for ContainerEvent.Added; ignoring the message");
      return;
    }
    ContainerID cntrId = inCntrInfo.getContainer().getID();
    if (cntrId != null) {
      // ignore if we got a ContainerId, the container is already identified
      LOGGER.info(String.format("ContainerEvent(Added) for GUID %s already contains ContainerID %s, so no reason for %s.", cntrGuid.getGUID(), cntrId.getISOID(), inBusEventType.getName()));
      return;
    }

    // The same map instance is shared by every container in the message, so this key is
    // overwritten with each container's GUID in turn before its event is created.
    inAttrMap.put(InvField.UFV_ECS_UNIT_REFERENCE, cntrGuid.getGUID());
    MessageCollector mc = MessageCollectorFactory.createMessageCollector();
    // Looks up the UFV gkey by the ECS unit reference, which is the GUID. A null result suppresses
    // the event instead of failing.
    Long ufvGkey = EciConfigurationHelper.getEciBizFacade().getUfvGkeyForEcsCntrRefId(inUserContext, mc, cntrGuid.getGUID());
    if (ufvGkey != null) {
      inOutEvents.add(inEciEventHelper.createEciUfvEvent(inBusEventType, ufvGkey, inAttrMap));
    }
    else {
      LOGGER.info(String.format("found no UFV for ECS Unit Ref. %s on ContainerEvent(Added), will suppress %s.", cntrGuid.getGUID(), inBusEventType.getName()));
    }
  }

  /**
   * Twin lifts allow at most two items. The list is returned as is when it has one or two items;
   * zero or more than two is logged and gives null.
   */
  @Nullable
  private static List<ContainerInfoBase> getValidContainerInfo(@NotNull ContainerEvent inEvent) {
    List<ContainerInfoBase> contInfoBase = inEvent.getContainerInformation();
    if (contInfoBase.isEmpty()) {
      LOGGER.error("received no ContainerInformation items; ignoring the message");
      return null;
    }
    else if (contInfoBase.size() > 2) {
      // twin lifts are supported, but multi-lifts are not
      LOGGER.error("received too many (" + contInfoBase.size() + ") ContainerInformation items; ignoring the message");
      return null;
    }
    return contInfoBase;
  }

  /**
   * An identified container writes its ISO ID and converted position into the given slot fields.
   * An unidentified one appends its GUID to the space-separated ECI_UNIT_REFERENCES value and
   * writes neither slot field. For example, GUIDs "A" then "B" leave "A B". The caller reads that
   * key afterwards to choose the unidentified-lift path.
   */
  private static void addToMapContainerInfo(UserContext inUserContext, Map<MetafieldId, Serializable> inAttrMap,
                                            SingleContainerInfo inContainerInfo, MetafieldId inContainerIdField, MetafieldId inPositionField) {
    ContainerID cntrId = inContainerInfo.getContainer().getID();
    if (cntrId == null) {
      ContainerGUID cntrGuid = inContainerInfo.getContainer().getGUID();
      if (cntrGuid == null) {
        // A container with neither ID nor GUID cannot be referenced at all. This throws instead of
        // logging and returning like the other checks.
        throw BizFailure.create("Neither ContainerID nor ContainerGUID specified");
      }
      // save unidentified Ref guid string, assuming if there really is a twin-lift, that 2nd one will be missing too
      String unitRefsSoFar = (String)inAttrMap.get(ECI_UNIT_REFERENCES);
      // The first unidentified GUID starts the list. If it arrives in the CTR2 slot, CTR1 was
      // identified, so the mixed twin is logged but the GUID is still kept.
      if (unitRefsSoFar == null) {
        inAttrMap.put(ECI_UNIT_REFERENCES, cntrGuid.getGUID());
        if (inContainerIdField == ECI_AHT_CTR2_ID) {
          LOGGER.error("contract violation by TLS: same CHE picked partially identified twins: " + inAttrMap.get(ECI_AHT_CTR1_ID) + " and unidentified " + cntrGuid.getGUID());
        }
      }
      else {
        // A second unidentified GUID is appended after a space, which is the format the caller
        // splits on.
        LOGGER.error("contract violation by TLS: same CHE picked twins, neither one identified: " + unitRefsSoFar + " and " + cntrGuid.getGUID());
        inAttrMap.put(ECI_UNIT_REFERENCES, unitRefsSoFar + " " + cntrGuid.getGUID());
      }
    }
    else {
      inAttrMap.put(inContainerIdField, cntrId.getISOID());
      // Converting the position can fail. getEciPosition passes the result through failOnNull with
      // the container ID in the message.
      inAttrMap.put(inPositionField, getEciPosition(inUserContext, cntrId.getISOID(), inContainerInfo.getPosition()));
      // The first twin was unidentified and this second one is identified: the same mixed-twin
      // case as above, seen from the other order.
      if (inContainerIdField == ECI_AHT_CTR2_ID && inAttrMap.get(ECI_UNIT_REFERENCES) != null) {
        LOGGER.error("contract violation by TLS: same CHE picked partially identified twins: unidentified " + inAttrMap.get(ECI_UNIT_REFERENCES) + " and " + cntrId.getISOID());
      }
    }
  }

  /**
   * Wraps getEciPosForTlsPos with a null check, so callers get a position or the failOnNull
   * handling that names the container.
   */
  @NotNull
  private static EciPosition getEciPosition(@NotNull UserContext inUserContext, @NotNull String inCntrId, @NotNull PositionBase inPosBase) {
    EciPosition eciPos = getEciPosForTlsPos(inUserContext, inPosBase, inCntrId);
    return BaseTlsEventGeneratorUtils.failOnNull(eciPos, S_FOR_UNIT_S, "EciPosition transformation failed", inCntrId);
  }

  /**
   * Runs the conversion inside a PersistenceTemplate transaction because the helpers look up the
   * UFV and yard data. The callback stores its result with setResult, which is read back through
   * getResult. Any error in the returned collector is logged and gives null, even if a result was
   * set.
   */
  @Nullable
  protected static EciPosition getEciPosForTlsPos(@NotNull final UserContext inUserContext, @NotNull final PositionBase inPosBase, @NotNull final String inCntrId) {
    PersistenceTemplate pt = new PersistenceTemplate(inUserContext);
    MessageCollector mc = (MessageCollector)pt.invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        if (inPosBase instanceof SlotPosition) {
          SlotPosition slotPos = (SlotPosition)inPosBase;
          setResult(getEciPosForSlotPos(inUserContext, slotPos, inCntrId));
        }
        else if (inPosBase instanceof QCSlotPosition) {
          QCSlotPosition qcPos = (QCSlotPosition)inPosBase;
          setResult(getEciPosForQCSlotPos(inUserContext, qcPos, inCntrId));
        }
        else if (inPosBase instanceof ChassisPosition) {
          ChassisPosition chassisPos = (ChassisPosition)inPosBase;
          setResult(getEciPosForChassisPos(inUserContext, chassisPos, inCntrId));
        }
        else {
          LOGGER.error("Unhandled position type " + inPosBase.getClass().getSimpleName() + " received from TLS message");
          setResult(null);
        }
      }
    });
    // Every collected message is joined into one log entry, one per line, before null is returned.
    if (mc.hasError()) {
      List<UserMessage> messages = mc.getMessages();
      StringBuilder sb = new StringBuilder();
      for (UserMessage message : messages) {
        sb.append(message + "\n");
      }
      LOGGER.error("Could not compute ECI position, error: " + sb);
      return null;
    }
    return (EciPosition)pt.getResult();
  }

  /**
   * A UFV is needed for the container's basic length. The door orientation is converted cardinal
   * to compass to door direction, and a null direction becomes an empty string. Fixed stacks are
   * addressed by area, bay, lane and tier; dynamic stacks by area, lane, offset and tier with no
   * QC ID.
   */
  @Nullable
  private static EciPosition getEciPosForSlotPos(@NotNull UserContext inUserContext, @NotNull SlotPosition inSlotPos, @NotNull String inCntrId) {
    EciPosition eciPosition = null;
    UnitFacilityVisit ufv = BaseTlsEventGeneratorUtils.findUfv(inCntrId);
    if (ufv == null) {
      LOGGER.error("getEciPosForSlotPos could not find the UFV for " + inCntrId);
      return null;
    }
    DoorDirectionEnum doorDir = BaseTlsCompassDirectionUtil.convertCompass2DoorDirection(DtlsCompassDirectionUtil.convertCardinal2Compass(inSlotPos.getDoorOrientation()));
    String doorDirStr = (doorDir == null ? "" : doorDir.getKey());
    if (inSlotPos.getStack() instanceof FixedStack) {
      FixedStack stack = (FixedStack)inSlotPos.getStack();
      eciPosition = BaseTlsEventGeneratorUtils.getEciPosForFixedStack(inUserContext, inCntrId, stack.getAreaID(), stack.getBayID(), stack.getLaneID(), inSlotPos.getTier(), ufv.getBasicLength(), doorDirStr);
    }
    else if (inSlotPos.getStack() instanceof DynamicStack) {
      DynamicStack stack = (DynamicStack)inSlotPos.getStack();
      eciPosition = BaseTlsEventGeneratorUtils.getEciPosForDynamicStack(inUserContext, inCntrId, null, stack.getAreaID(), stack.getLaneID(), stack.getOffset(), inSlotPos.getTier(), ufv.getBasicLength(), doorDirStr);
    }
    else {
      // An unknown stack type leaves eciPosition null, which getEciPosition then checks.
      LOGGER.error(inSlotPos.getStack().getClass().getSimpleName() + " is an unhandled SlotPosition stack type");
    }
    return eciPosition;
  }

  /**
   * A QC slot always sits on a dynamic stack. It uses the same dynamic-stack conversion as a yard
   * slot but passes the QC ID where the yard case passes null.
   */
  @Nullable
  private static EciPosition getEciPosForQCSlotPos(@NotNull UserContext inUserContext, @NotNull QCSlotPosition inQcPos, @NotNull String inCntrId) {
    EciPosition eciPosition = null;
    UnitFacilityVisit ufv = BaseTlsEventGeneratorUtils.findUfv(inCntrId);
    if (ufv == null) {
      LOGGER.error("getEciPosForQCSlotPos could not find the UFV for " + inCntrId);
      return null;
    }

    // The door direction conversion and the empty-string default match the slot-position case.
    DynamicStack stack = inQcPos.getStack();
    DoorDirectionEnum doorDir = BaseTlsCompassDirectionUtil.convertCompass2DoorDirection(DtlsCompassDirectionUtil.convertCardinal2Compass(inQcPos.getDoorOrientation()));
    String doorDirStr = (doorDir == null ? "" : doorDir.getKey());
    eciPosition = BaseTlsEventGeneratorUtils.getEciPosForDynamicStack(inUserContext, inCntrId, inQcPos.getQCID(), stack.getAreaID(), stack.getLaneID(), stack.getOffset(),
                                                                      inQcPos.getTier(), ufv.getBasicLength(),
                                                                      doorDirStr);
    return eciPosition;
  }

  /**
   * Only lane transfer points are supported. The yard lane name is the area ID followed by the
   * lane ID, so area "TZ" and lane "3" give "TZ3".
   */
  @Nullable
  private static EciPosition getEciPosForChassisPos(@NotNull UserContext inUserContext, @NotNull ChassisPosition inChasPos, @NotNull String inCntrId) {
    String transferZoneId = null;
    String laneId = null;
    TransferPointBase tp = inChasPos.getTransferPoint();
    if (tp instanceof TransferPointLane) {
      TransferPointLane tpLane = (TransferPointLane)tp;
      transferZoneId = tpLane.getAreaID();
      laneId = transferZoneId + tpLane.getLaneID();
      // A null area means the transfer zone is unknown, so no position is built.
      if (transferZoneId != null) {
        Yard yard = ContextHelper.getThreadYard();
        EquipBasicLengthEnum basicLength;
        UnitFacilityVisit ufv = BaseTlsEventGeneratorUtils.findUfv(inCntrId);
        if (ufv != null) {
          basicLength = ufv.getBasicLength();
        }
        else {
          // Without a UFV the basic length falls back to BASIC20, so a chassis position is still
          // produced but may not match the real container length.
          basicLength = EquipBasicLengthEnum.BASIC20;
          LOGGER.warn("getEciPosForChassisPos using default for basic length:  could not find UFV for " + inCntrId);
        }
        try {
          // The position is built in the thread's yard with no block and as a slot. The slot on
          // the carriage then comes from the container's position on the chassis.
          LocPosition locPos = LocPosition.createYardPosition(yard, laneId, null, basicLength, true); // null: block, true: isSlot
          locPos.setPosSlotOnCarriage(inChasPos.getPositionOnChassis());
          return new EciPosition(inUserContext, EciPosType.YARD, locPos, basicLength);
        }
        catch (BizViolation inBizViolation) {
          LOGGER.error(String.format("getEciPosForChassisPos: createYardPosition() failed for laneId %s because: %s", laneId, inBizViolation));
          return null;
        }
      }
      else {
        LOGGER.error("Received ChassisPosition with unknown TransferZone");
        return null;
      }
    }
    else {
      LOGGER.error(String.format("Received ChassisPosition with unsupported TransferPoint [%s]; ignoring this message", tp.getClass().getSimpleName()));
      return null;
    }
  }

}
