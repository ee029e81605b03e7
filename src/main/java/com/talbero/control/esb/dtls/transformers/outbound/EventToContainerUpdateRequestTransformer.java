/*
 * Turns bus events about work instructions, unit facility visits or units into at most one
 * container update request for the outbound adapter. generateDtlsRequest filters each event by
 * primary entity name, event type, presence of a gkey and relevant field changes, all without
 * touching the database. createContainerUpdateRequest then loads the entities inside a persistence
 * template and uses the predicate methods to choose between a full container update, a reefer-only
 * update and a metadata-only update. A request is returned only when one of these cases matches
 * and the ufv has an ECS unit reference; every other path yields null, meaning nothing is sent.
 */
package com.talbero.control.esb.dtls.transformers.outbound;

import com.google.common.base.Optional;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.beans.dtls.ContainerUpdateInformation;
import com.talbero.control.beans.dtls.ContainerUpdateRequest;
import com.talbero.control.beans.dtls.Request;
import com.talbero.control.esb.basetls.transformers.BaseTlsCompassDirectionUtil;
import com.talbero.control.esb.basetls.transformers.BaseTlsTransformerUtils;
import com.talbero.control.esb.dtls.transformers.DtlsCompassDirectionUtil;
import com.talbero.control.esb.dtls.transformers.DtlsTransformerUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldUtils;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.inventory.InvField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.ArgoYardUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.talbero.argo.business.atoms.BusEventTypeEnum.DB_ENTITY_UPDATED;
import static com.talbero.argo.business.atoms.BusEventTypeEnum.ECI_CONTAINER_IDENTIFICATION_REQUEST;
import static com.talbero.inventory.InvField.UFV_ECS_UNIT_REFERENCE;
import static com.talbero.inventory.InvField.UFV_GKEY;
import static com.talbero.inventory.InvField.UFV_IS_AUTO_CHE_SUITABLE;
import static com.talbero.inventory.InvField.UFV_MOVE_COUNT;
import static com.talbero.inventory.InvField.UNIT_GKEY;
import static com.talbero.inventory.InvField.UNIT_IS_POWERED;
import static com.talbero.inventory.InvField.UNIT_REQUIRES_POWER;
import static com.talbero.inventory.InvField.UNIT_WANT_POWERED;
import static com.talbero.inventory.MovesField.WI_GKEY;
import static com.talbero.inventory.MovesField.WI_MOVE_STAGE;

//--------------------------------------------------------------------------
public class EventToContainerUpdateRequestTransformer extends AbstractRequestTransformer {

  /**
   * Move stage and ECS unit reference changes make an event worth examining, alongside the reefer
   * and auto-CHE fields below.
   */
  private static final MetafieldId[] RELEVANT_OTHER_FIELDS = new MetafieldId[] {WI_MOVE_STAGE,
                                                                UFV_ECS_UNIT_REFERENCE};
  /**
   * Power-related unit fields; a change to any of them on a Unit event leads to a reefer-only
   * update when no fuller update applies.
   */
  @SuppressWarnings("MismatchedReadAndWriteOfArray")
  private static final MetafieldId[] RELEVANT_REEFER_FIELDS = new MetafieldId[] {
          UNIT_REQUIRES_POWER, UNIT_WANT_POWERED, UNIT_IS_POWERED};
  /**
   * A change to this field on a UnitFacilityVisit event leads to an update that carries only
   * metadata.
   */
  private static final MetafieldId[] RELEVANT_AUTO_CHE_SUITABLE = new MetafieldId[] {
          UFV_IS_AUTO_CHE_SUITABLE};

  /**
   * Union of the three groups, used as the coarse first filter in generateDtlsRequest; the
   * narrower groups are checked again later to pick the branch.
   */
  @SuppressWarnings("MismatchedReadAndWriteOfArray")
  private static final MetafieldId[] RELEVANT_FIELDS = MetafieldUtils.concatArrays(
    RELEVANT_OTHER_FIELDS, RELEVANT_REEFER_FIELDS, RELEVANT_AUTO_CHE_SUITABLE);

  /**
   * Checks run cheapest first and all read the event itself, so irrelevant events are dropped
   * before any entity is hydrated; null means no request for this event.
   */
  @Nullable
  @Override
  protected List<Request> generateDtlsRequest(@NotNull IBusEvent inBusEvent, @NotNull UserContext inUserContext,
                                              @NotNull String inAdapterId, @NotNull BusEventTypeEnum inEventType) throws BizViolation {
    // Check that the event is related to the correct entities
    if (!WorkInstruction.class.getSimpleName().equals(inBusEvent.getPrimaryEntityName()) &&
            !UnitFacilityVisit.class.getSimpleName().equals(inBusEvent.getPrimaryEntityName()) &&
            !Unit.class.getSimpleName().equals(inBusEvent.getPrimaryEntityName())) {
      return null;
    }

    // Check that the correct events were generated
    if (!DB_ENTITY_UPDATED.getKey().equals(inBusEvent.getEventType()) &&
            !ECI_CONTAINER_IDENTIFICATION_REQUEST.getKey().equals(inBusEvent.getEventType())) {
      return null;
    }

    // Check whether we have a work instruction, unit facility visit or unit as event context
    Long wiGkey = (Long) inBusEvent.getFieldValue(WI_GKEY);
    Long ufvGkey = (Long) inBusEvent.getFieldValue(UFV_GKEY);
    Long unitGkey = (Long) inBusEvent.getFieldValue(UNIT_GKEY);
    // At least one key is needed to reach a ufv; when several are present,
    // createContainerUpdateRequest prefers the WI key, then the UFV key, then the unit key.
    if (wiGkey == null && ufvGkey == null && unitGkey == null) {
      return null;
    }

    // Has the event relevant changes in it, that require an update event?
    if (!containsRelevantFieldChanges(RELEVANT_FIELDS, inBusEvent)) {
      return null;
    }

    return createContainerUpdateRequest(inUserContext, inAdapterId, wiGkey, ufvGkey, unitGkey, inBusEvent);
  }

  //----------------------------------------------------------------------------
  @Nullable
  private List<Request> createContainerUpdateRequest(@NotNull UserContext inUserContext, @NotNull String inAdapterId,
                                                     @Nullable final Long inWiGkey, @Nullable final Long inUfvGkey, @Nullable final Long inUnitGkey, @NotNull final IBusEvent inBusEvent)
          throws BizViolation {

    // The template runs the lambda in its own unit of work for the given user context, and the
    // lambda's return value becomes pt.getResult().
    PersistenceTemplate<List<Request>> pt = new PersistenceTemplate<List<Request>>(inUserContext);
    if (pt.invokeCallable(() -> {
        WorkInstruction wi = null;
        if (inWiGkey != null) {
          wi = WorkInstruction.hydrate(inWiGkey);
        }
        UnitFacilityVisit ufv = null;
        Unit unit = null;
        // A WI event yields the ufv through the wi; a UFV event also yields the unit and the ufv's
        // next work instruction; a unit event uses the unit's currently active ufv and leaves wi
        // null.
        if (wi != null) {
          ufv = wi.getWiUfv();
        } else if (inUfvGkey != null) {
          ufv = UnitFacilityVisit.hydrate(inUfvGkey);
          unit = ufv.getUfvUnit();
          wi = ufv.getNextWorkInstruction();
        } else if (inUnitGkey != null) {
          unit = Unit.hydrate(inUnitGkey);
          ufv = unit.getUnitActiveUfvNowActive();
        }

        // Reached, for example, when a unit event names a unit that has no active ufv.
        if (ufv == null) {
          BaseTlsTransformerUtils.logAtWarn(LOGGER, "Couldn't transform to ContainerUpdateRequest due to missing ufv for WI %s / Unit %s", wi, unit);
          return null;
        }

        ContainerUpdateRequest updReq = new ContainerUpdateRequest();
        // The request id is built from the ufv gkey, so gkey 42 gives "UFV-42".
        DtlsTransformerUtils.setBasicRequestAttributes(updReq, "UFV-" + ufv.getUfvGkey());
        updReq.setUpdatedInformation(new ContainerUpdateInformation());

        // Evaluated before the position check because a vessel discharge grounding event is the
        // only case still sent when the ufv is not in a protected autostrad yard position.
        boolean updated = isVesselDischargeGroundingEvent(inBusEvent, updReq, wi);
        // A missing last known position is treated the same as a non-autostrad position.
        if (ufv.getUfvLastKnownPosition()==null ||
            !ufv.getUfvLastKnownPosition().isProtectedAutoStradYardPosition()){
          if (updated){
            LOGGER.debug("Will send ContainerUpdateRequest even though lastKnownPosition "+
                    ufv.getUfvLastKnownPosition()+" of "+ufv+" is not an autostrad position");
          }else{
            LOGGER.debug("Will not send ContainerUpdateRequest, lastKnownPosition "+
                    ufv.getUfvLastKnownPosition()+" of "+ufv+" is not an autostrad position");
            return null;
          }
        }
        // The operands short-circuit, so the identification and rail checks run only when the
        // vessel check failed; any match fills the full container information, reefer state
        // included.
        if (updated ||
            isRequestForUuidIdEvent(inBusEvent, updReq, ufv) ||
            isRailDischargeGroundingEvent(inBusEvent, updReq, ufv)) {
          populateContainerUpdateInformation(updReq, ufv);
          updated = true;
        }

        // Reefer-only branch: only metadata is added, with no container id, dimensions or weight.
        if (!updated &&
              isChangeToReeferStateEvent(inBusEvent)) {
          addReeferState(getContainerUpdateInformationMetadata(updReq, ufv), ufv, false);
          updated = true;
        }

        // Runs only when neither the full nor the reefer branch matched, so each event yields at
        // most one kind of update.
        if (!updated&& isAutoCheSuitableStateEvent(inBusEvent)){
          addAutoCheSuitableState(updReq,ufv);
          updated = true;
        }

        // The ECS unit reference becomes the container GUID, so no request leaves without it,
        // whichever branch matched.
        if (updated) {
          if (ufv.getUfvEcsUnitReference()==null){
            LOGGER.warn(String.format("Don't expect the ufv[gkey=%s].ecsUnitReference to be null", ufv.getUfvGkey()));
            return null;
          }
          updReq.setContainerGUID(DtlsTransformerUtils.createContainerGUID(ufv.getUfvEcsUnitReference()));

          List<Request> updatedRequests = new ArrayList<Request>(1);
          updatedRequests.add(updReq);
          return updatedRequests;
        }else{
          return null;
        }
    }).hasError()) {
      // Failures inside the lambda, including BizViolations thrown by
      // populateContainerUpdateInformation, are gathered by the template and rethrown here as one
      // BizViolation.
      throw CarinaUtils.convertToBizViolation(pt.getMessageCollector());
    }
    return pt.getResult();
  }

  //----------------------------------------------------------------------------
  private boolean isVesselDischargeGroundingEvent(@NotNull IBusEvent inBusEvent,
                                                  @NotNull ContainerUpdateRequest inRequest, @NotNull final WorkInstruction inWi)
          throws BizViolation {
    // check if this is a vessel discharge wi moving to carry ready that is actually
    // targeted onto a QC transfer zone

    if (!WorkInstruction.class.getSimpleName().equals(inBusEvent.getPrimaryEntityName())){
      return false;
    }

    // The move stage is read from the event's values rather than from the wi.
    WiMoveStageEnum wiMoveStage = (WiMoveStageEnum) inBusEvent.getFieldValue(WI_MOVE_STAGE);
    if (!WiMoveStageEnum.CARRY_READY.equals(wiMoveStage)){
      return false;
    }

    if (!inWi.isVesselDisch()){
      return false;
    }

    // The fetch CHE id serves as the QC name for the transfer zone lookup.
    String qcName = inWi.getMvhsFetchCheId();
    if (qcName==null){
      LOGGER.info(String.format("No MvhsFetchCheId found for %s", inWi.describeWi()));
      return false;
    }

    ArgoYardUtils yardUtils = (ArgoYardUtils) Roastery.getBean("argoYardUtils");

    try{
      // True only when the yard has a QC transfer zone block for that QC; a BizViolation during
      // the lookup counts as no zone and is logged instead of propagated.
      Serializable blockKey = yardUtils.getQcTransferZoneBlockGkey(qcName);
      if (blockKey!=null){
        return true;
      }else{
        return false;
      }
    }catch (BizViolation e){
      LOGGER.info(String.format("No QC TZ found for %s: %s", qcName, e));
      return false;
    }
  }

  //----------------------------------------------------------------------------
  private boolean isRailDischargeGroundingEvent(@NotNull final IBusEvent inBusEvent,
                                                @NotNull ContainerUpdateRequest inRequest, @NotNull final UnitFacilityVisit inUfv) throws BizViolation {

    // Decided from the event alone: a UFV event whose values carry both the ECS unit reference and
    // the move count.
    if (!UnitFacilityVisit.class.getSimpleName().equals(inBusEvent.getPrimaryEntityName())){
      return false;
    }

    if (inBusEvent.getFieldValue(UFV_ECS_UNIT_REFERENCE)==null){
      return false;
    }

    if (inBusEvent.getFieldValue(UFV_MOVE_COUNT)==null){
      return false;
    }

    return true;
  }

  //----------------------------------------------------------------------------
  private boolean isRequestForUuidIdEvent(@NotNull IBusEvent inBusEvent,
                                          @NotNull ContainerUpdateRequest inRequest, @NotNull final UnitFacilityVisit inUfv)
          throws BizViolation {
    // Only container identification request events qualify, and they must carry the ECS unit
    // reference.
    if (!ECI_CONTAINER_IDENTIFICATION_REQUEST.getKey().equals(inBusEvent.getEventType())) {
      return false;
    }

    String ecsUnitReference = (String) inBusEvent.getFieldValue(UFV_ECS_UNIT_REFERENCE);
    if (ecsUnitReference==null){
      LOGGER.warn(String.format("Strange, received a %s but didn't contain %s",
              ECI_CONTAINER_IDENTIFICATION_REQUEST, UFV_ECS_UNIT_REFERENCE));
      return false;
    }
    // Without a primary equipment id, populateContainerUpdateInformation could not build the
    // container id.
    if (inUfv.getPrimaryEqId()==null){
      LOGGER.warn(String.format("Can't identify the ufv[gkey=%s] for given EcsUnitReference %s, " +
              "because no PrimaryEqId set", inUfv.getUfvGkey(), inUfv.getUfvEcsUnitReference()));
      return false;
    }

    return true;
  }

  /**
   * Throws a BizViolation when the unit, its primary equipment or the equipment type is missing,
   * leaving the request partly filled; the caller's template turns it into an error.
   */
  private void populateContainerUpdateInformation(@NotNull ContainerUpdateRequest inRequest,
                                                  @NotNull UnitFacilityVisit inUfv) throws BizViolation {
    ContainerUpdateInformation updInfo = inRequest.getUpdatedInformation();

    updInfo.setContainerID(DtlsTransformerUtils.createContainerID(inUfv.getPrimaryEqId()));
    // The door direction is resolved to a compass direction against the last known position, then
    // converted to cardinal form.
    updInfo.setDoorOrientation(DtlsCompassDirectionUtil.convertCompass2Cardinal(BaseTlsCompassDirectionUtil.
            getCompassDirection(inUfv.getUfvDoorDirection(), inUfv.getUfvLastKnownPosition())));

    Unit unit = inUfv.getUfvUnit();
    if (unit==null){
      throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null,
              String.format("getUfvUnit() == null for ufv(%s)", inUfv));
    }

    Equipment eqp = unit.getPrimaryEq();
    if (eqp==null){
      throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null,
              String.format("unit.getPrimaryEq() == null for unit(%s)", unit));
    }

    EquipType equipType = eqp.getEqEquipType();
    if (equipType==null) {
      throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null,
              String.format("Unknown equipType for unit %s, ISOcode and container dimensions not populated", unit));
    }

    updInfo.setISOCode(equipType.getEqtypId());
    updInfo.setWidth(equipType.getEqtypWidthMm());
    updInfo.setHeight(equipType.getEqtypHeightMm());

    // Weight falls back from goods-and-container weight to tare weight to 0; null goods weight
    // with tare 2200.0 gives 2200, both null give 0, and longValue truncates 2200.9 to 2200.
    Double tareWeight = Optional.fromNullable(eqp.getEqTareWeightKg()).or(0.0);
    long grossWeight = Optional.fromNullable(unit.getUnitGoodsAndCtrWtKg()).or(tareWeight).longValue();
    updInfo.setWeight(grossWeight);

    addReeferState(inRequest, inUfv);
  }

  private boolean isChangeToReeferStateEvent(
          @NotNull final IBusEvent inBusEvent) {
    // Only Unit events count here, even though the reefer fields are also part of the coarse
    // filter for all entities.
    return (Unit.class.getSimpleName().equals(inBusEvent.getPrimaryEntityName()) &&
            containsRelevantFieldChanges(RELEVANT_REEFER_FIELDS, inBusEvent));
  }

  /**
   * The full-update path passes true as the third argument, while the reefer-only branch in
   * createContainerUpdateRequest passes false.
   */
  private void addReeferState(@NotNull final ContainerUpdateRequest inRequest,
                                               @NotNull final UnitFacilityVisit inUfv) {
    ContainerUpdateInformation.Metadata metadata = getContainerUpdateInformationMetadata(inRequest, inUfv);
    addReeferState(metadata, inUfv, true);
  }

  /**
   * Only makes sure metadata is present on the request, creating it from the ufv when absent.
   */
  private void addAutoCheSuitableState(@NotNull final ContainerUpdateRequest inRequest,
                                       @NotNull final UnitFacilityVisit inUfv) {
    getContainerUpdateInformationMetadata(inRequest, inUfv);
  }
  private boolean isAutoCheSuitableStateEvent(
          @NotNull final IBusEvent inBusEvent) {
    return (UnitFacilityVisit.class.getSimpleName().equals(inBusEvent.getPrimaryEntityName()) &&
            containsRelevantFieldChanges(RELEVANT_AUTO_CHE_SUITABLE, inBusEvent));
  }
  /**
   * Creates the metadata at most once per request and stores it, so later calls return the same
   * object.
   */
  private ContainerUpdateInformation.Metadata getContainerUpdateInformationMetadata(
          @NotNull final ContainerUpdateRequest inRequest,
          @NotNull final UnitFacilityVisit inUfv) {
    ContainerUpdateInformation.Metadata metadata
            = inRequest.getUpdatedInformation().getMetadata();
    if (metadata == null) {
      metadata = createContainerUpdateMetaData(inUfv);
      inRequest.getUpdatedInformation().setMetadata(metadata);
    }
    return metadata;
  }

  //----------------------------------------------------------------------------
  // Log4j logger
  private static final Logger LOGGER = Logger.getLogger(EventToContainerUpdateRequestTransformer.class);
}
