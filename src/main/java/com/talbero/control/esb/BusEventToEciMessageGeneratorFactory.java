package com.talbero.control.esb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.esb.api.IBusEventToEciMessageGenerator;
import com.talbero.control.esb.api.IBusEventToEciMessageGeneratorFactory;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.inventory.InvField;
import com.talbero.inventory.MovesField;
import com.talbero.services.ServicesField;
import com.talbero.vessel.VesselField;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A factory for resolving the generator object used to translate an IBusEvent object
 * into an eEnterprise service invocation message.
 *
 */
public class BusEventToEciMessageGeneratorFactory implements IBusEventToEciMessageGeneratorFactory {

  /**
   * Debug calls below are wrapped in isDebugEnabled() so String.format is not run when debug
   * logging is off.
   */
  private static final Logger LOGGER = Logger.getLogger(BusEventToEciMessageGeneratorFactory.class);


  /**
   * Defaults to this instance's hash code so debug lines logged before setName is called still
   * identify the instance.
   */
  private String _name = String.valueOf(this.hashCode());

  /** Default constructor.
   */
  public BusEventToEciMessageGeneratorFactory() {
    super();

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("created(%s)", _name));
    }
  }

  /** Sets the configured name of this bean.
   *
   * @param inName the name of this bean
   */
  public final void setName(@Nullable final String inName) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%s: setName(%s)", _name, inName));
    }

    // Null is accepted, so later debug lines print "null" as the name.
    _name = inName;
  }

  /** Resolves IBusEventToEciMessageGenerator object to receive IBusEvent and generate ESB invocation message.
   *
   * @param inEventBusMessage expects the IBusEvent object
   * @return appropriate IBusEventToEciMessageGenerator object
   */
  @Override
  @Nullable
  public IBusEventToEciMessageGenerator
  getEciMessageGenerator(@NotNull final IBusEvent inEventBusMessage) {
    // The entity names are compared as "literal".equals(primaryEntityName), so a null entity name
    // fails every entity branch instead of throwing.
    String primaryEntityName = inEventBusMessage.getPrimaryEntityName();
    MetafieldId primaryKeyField = inEventBusMessage.getPrimaryKeyField();

    // Every branch assigns this. The UnitFacilityVisit branch assigns it inside its own condition,
    // so when that generator is null the chain goes on to later branches.
    IBusEventToEciMessageGenerator messageGenerator;

    // Event-type checks come first. These three types are routed by type even when their primary
    // entity and key would match an entity branch below.
    if (BusEventTypeEnum.ECI_REFINEMENT_REQUEST_RESPONSE.getName().equals(inEventBusMessage.getEventType())) {
      messageGenerator = getWiRefinementReqResponseToEciMessageGenerator();
    } else if (BusEventTypeEnum.ECI_CONTAINER_IDENTIFICATION_REQUEST.getName().equals(inEventBusMessage.getEventType())) {
      messageGenerator = getContainerIdentificationRequestToEciMessageGenerator();
    } else if (BusEventTypeEnum.EMT_BATCH_UPDATED.getName().equals(inEventBusMessage.getEventType())) {
        messageGenerator = getEmtBatchUpdateToEciMessageGenerator();
    } else if ("WorkAssignment".equals(primaryEntityName) && ArgoField.WORKASSIGNMENT_GKEY.equals(primaryKeyField)) {
      // Only a WorkAssignment event keyed by WORKASSIGNMENT_GKEY lands here. A WorkAssignment
      // event with another key matches no later entity branch and returns null, unless its type is
      // DB_EVENT_GROUP_CLOSED.
      messageGenerator = getWaBusEventToEciMessageGenerator();
    } else if ("UnitFacilityVisit".equals(primaryEntityName) && InvField.UFV_GKEY.equals(primaryKeyField)
            && (messageGenerator = getUfvBusEventToEciMessageGenerator()) != null) {
      // generator already assigned in the condition; otherwise fall through to the remaining checks
    } else if ("MoveEvent".equals(primaryEntityName) && ServicesField.EVNT_GKEY.equals(primaryKeyField)) {
      messageGenerator = getMveBusEventToEciMessageGenerator();
    } else if ("Event".equals(primaryEntityName)) {
      // Unlike most branches, "Event" is matched on entity name alone; the key field is not
      // checked.
      messageGenerator = getEvtBusEventToEciMessageGenerator();
    } else if ("EcEvent".equals(primaryEntityName) && ArgoField.ECEVENT_GKEY.equals(primaryKeyField)) {
      messageGenerator = getEcEventBusEventToEciMessageGenerator();
    } else if ("TruckVisitDetails".equals(primaryEntityName) && ArgoField.CVD_GKEY.equals(primaryKeyField)) {
      messageGenerator = getTvdBusEventToEciMessageGenerator();
    } else if (("CarrierVisit".equals(primaryEntityName) && ArgoField.CV_GKEY.equals(primaryKeyField))
            || ("VesselVisitBerthing".equals(primaryEntityName) && VesselField.BRTHG_GKEY.equals(primaryKeyField))) {
      // Two entity/key pairs share one generator: CarrierVisit by CV_GKEY, and VesselVisitBerthing
      // by BRTHG_GKEY.
      messageGenerator = getBerthingBusEventToEciMessageGenerator();
    } else if (("WorkInstruction".equals(primaryEntityName) && MovesField.WI_GKEY.equals(primaryKeyField))
            || ("UnitFacilityVisit".equals(primaryEntityName) && InvField.UFV_GKEY.equals(primaryKeyField))
            || ("Unit".equals(primaryEntityName) && InvField.UNIT_GKEY.equals(primaryKeyField))
            || ("GoodsBase".equals(primaryEntityName) && InvField.GDS_GKEY.equals(primaryKeyField))) {
      // UnitFacilityVisit/UFV_GKEY events reach this branch only when the UnitFacilityVisit
      // generator is null, because the earlier branch with the same test wins whenever that
      // generator is set. For example, if only the WorkInstruction-status generator is configured,
      // a UnitFacilityVisit event gets it.
      messageGenerator = getWiStatusBusEventToEciMessageGenerator();
    } else if ("WorkQueue".equals(primaryEntityName) && MovesField.WQ_GKEY.equals(primaryKeyField)) {
      messageGenerator = getWqBusEventToEciMessageGenerator();
    } else if ("Flag".equals(primaryEntityName) || "Veto".equals(primaryEntityName)) {
      // Flag and Veto are matched on entity name alone; the key field is not checked.
      messageGenerator = getFlagBusEventToEciMessageGenerator();
    } else if (BusEventTypeEnum.DB_EVENT_GROUP_CLOSED.getName().equals(inEventBusMessage.getEventType())) {
      // The group-closed type is tested only after every entity branch. A group-closed event whose
      // entity and key match a branch above gets that entity's generator instead.
      messageGenerator = getBusEventGroupToEciMessageAccumulator();
    } else {
      // Null means no generator applies, and callers must handle it. A matched branch whose
      // generator was never set also returns null. Apart from the UnitFacilityVisit branch, the
      // chain then does not try later branches.
      messageGenerator = null;
    }

    return messageGenerator;
  }

  /** Returns IBusEventToEciMessageGenerator set for UnitFacilityVisit entity bus event.
   *
   * @return appropriate IBusEventToEciMessageGenerator object
   */
  @Nullable
  public IBusEventToEciMessageGenerator getUfvBusEventToEciMessageGenerator() {
    // A null here is what lets UnitFacilityVisit events fall through to the WorkInstruction-status
    // generator in getEciMessageGenerator.
    return _ufvBusEventToEciMessageGenerator;
  }

  /** Sets IBusEventToEciMessageGenerator object for UnitFacilityVisit entity bus event.
   *
   * @param inUfvBusEventToEciMessageGenerator expects a IBusEventToEciMessageGenerator object
   */
  public void setUfvBusEventToEciMessageGenerator(@Nullable final IBusEventToEciMessageGenerator inUfvBusEventToEciMessageGenerator) {
    // Setting null disables the UnitFacilityVisit branch, so those events are resolved by the
    // later WorkInstruction, UnitFacilityVisit, Unit or GoodsBase branch.
    this._ufvBusEventToEciMessageGenerator = inUfvBusEventToEciMessageGenerator;

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%s: setUfvBusEventToEciMessageGenerator(%s)", _name, _ufvBusEventToEciMessageGenerator));
    }
  }

  /** Returns IBusEventToEciMessageGenerator set for generic Event entity defined bus event.
   *
   * @return appropriate IBusEventToEciMessageGenerator object
   */
  @Nullable
  public IBusEventToEciMessageGenerator getEvtBusEventToEciMessageGenerator() {
    return _evtBusEventToEciMessageGenerator;
  }

  /** Sets IBusEventToEciMessageGenerator object for generic Event entity defined bus event.
   *
   * @param inEvtBusEventToEciMessageGenerator expects a IBusEventToEciMessageGenerator object
   */
  public void setEvtBusEventToEciMessageGenerator(@Nullable final IBusEventToEciMessageGenerator inEvtBusEventToEciMessageGenerator) {
    this._evtBusEventToEciMessageGenerator = inEvtBusEventToEciMessageGenerator;

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%s: setEvtBusEventToEciMessageGenerator(%s)", _name, _evtBusEventToEciMessageGenerator));
    }
  }

  /** Returns IBusEventToEciMessageGenerator set for MoveEvent entity bus event.
   *
   * @return appropriate IBusEventToEciMessageGenerator object
   */
  @Nullable
  public IBusEventToEciMessageGenerator getMveBusEventToEciMessageGenerator() {
    return _mveBusEventToEciMessageGenerator;
  }

  /** Sets IBusEventToEciMessageGenerator object for MoveEvent entity bus event.
   *
   * @param inMveBusEventToEciMessageGenerator expects a IBusEventToEciMessageGenerator object
   */
  public void setMveBusEventToEciMessageGenerator(@Nullable final IBusEventToEciMessageGenerator inMveBusEventToEciMessageGenerator) {
    this._mveBusEventToEciMessageGenerator = inMveBusEventToEciMessageGenerator;

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%s: setMveBusEventToEciMessageGenerator(%s)", _name, _mveBusEventToEciMessageGenerator));
    }
  }

  /** Returns IBusEventToEciMessageGenerator set for Flag or Veto entity bus event.
   *
   * @return appropriate IBusEventToEciMessageGenerator object
   */
  @Nullable
  public IBusEventToEciMessageGenerator getFlagBusEventToEciMessageGenerator() {
    return _flagBusEventToEciMessageGenerator;
  }

  /** Sets IBusEventToEciMessageGenerator object for Flag or Veto entity bus event.
   *
   * @param inFlagBusEventToEciMessageGenerator expects a IBusEventToEciMessageGenerator object
   */
  public void setFlagBusEventToEciMessageGenerator(@Nullable final IBusEventToEciMessageGenerator inFlagBusEventToEciMessageGenerator) {
    this._flagBusEventToEciMessageGenerator = inFlagBusEventToEciMessageGenerator;

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%s: setFlagBusEventToEciMessageGenerator(%s)", _name, _flagBusEventToEciMessageGenerator));
    }
  }

  /** Returns IBusEventToEciMessageGenerator set for event group bus event.
   *
   * @return appropriate IBusEventToEciMessageGenerator object
   */
  @Nullable
  public IBusEventToEciMessageGenerator getBusEventGroupToEciMessageAccumulator() {
    // Despite its name, this is typed as a plain generator. It is returned only for
    // DB_EVENT_GROUP_CLOSED events that match no entity branch.
    return _busEventGroupToEciMessageAccumulator;
  }

  /** Sets IBusEventToEciMessageGenerator object for event group bus event.
   *
   * @param inBusEventGroupToEciMessageAccumulator expects a IBusEventToEciMessageGenerator object
   */
  public void setBusEventGroupToEciMessageAccumulator(@Nullable final IBusEventToEciMessageGenerator inBusEventGroupToEciMessageAccumulator) {
    this._busEventGroupToEciMessageAccumulator = inBusEventGroupToEciMessageAccumulator;

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%s: setBusEventGroupToEciMessageAccumulator(%s)", _name, _busEventGroupToEciMessageAccumulator));
    }
  }

  /** Returns IBusEventToEciMessageGenerator set for work assignment entity bus event.
   *
   * @return appropriate IBusEventToEciMessageGenerator object
   */
  @Nullable
  public IBusEventToEciMessageGenerator getWaBusEventToEciMessageGenerator() {
    return _waBusEventToEciMessageGenerator;
  }

  /** Sets IBusEventToEciMessageGenerator object for work assignment defined bus event.
   *
   * @param inWaBusEventToEciMessageGenerator expects a IBusEventToEciMessageGenerator object
   */
  public void setWaBusEventToEciMessageGenerator(@Nullable final IBusEventToEciMessageGenerator inWaBusEventToEciMessageGenerator) {
    this._waBusEventToEciMessageGenerator = inWaBusEventToEciMessageGenerator;

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%s: setWaBusEventToEciMessageGenerator(%s)", _name, _waBusEventToEciMessageGenerator));
    }
  }
  
  /** Returns IBusEventToEciMessageGenerator set for ecevent entity bus event.
   *
   * @return appropriate IBusEventToEciMessageGenerator object
   */
  @Nullable
  public IBusEventToEciMessageGenerator getEcEventBusEventToEciMessageGenerator() {
    return _ecEventBusEventToEciMessageGenerator;
  }

  /** Sets IBusEventToEciMessageGenerator object for ecevent entity defined bus event.
   *
   * @param inEcEventBusEventToEciMessageGenerator expects a IBusEventToEciMessageGenerator object
   */
  public void setEcEventBusEventToEciMessageGenerator(@Nullable final IBusEventToEciMessageGenerator inEcEventBusEventToEciMessageGenerator) {
    this._ecEventBusEventToEciMessageGenerator = inEcEventBusEventToEciMessageGenerator;

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%s: setEcEventBusEventToEciMessageGenerator(%s)", _name, _ecEventBusEventToEciMessageGenerator));
    }
  }

  /** Returns IBusEventToEciMessageGenerator set for CarrierVisit or VesselVisitBerthing entity bus event.
   *
   * @return appropriate IBusEventToEciMessageGenerator object
   */
  @Nullable
  public IBusEventToEciMessageGenerator getBerthingBusEventToEciMessageGenerator() {
    return _berthingBusEventToEciMessageGenerator;
  }

  /** Sets IBusEventToEciMessageGenerator object for CarrierVisit or VesselVisitBerthing entity defined bus event.
   *
   * @param inBerthingBusEventToEciMessageGenerator expects a IBusEventToEciMessageGenerator object
   */
  public void setBerthingBusEventToEciMessageGenerator(@Nullable final IBusEventToEciMessageGenerator inBerthingBusEventToEciMessageGenerator) {
    this._berthingBusEventToEciMessageGenerator = inBerthingBusEventToEciMessageGenerator;

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%s: setBerthingBusEventToEciMessageGenerator(%s)", _name, _berthingBusEventToEciMessageGenerator));
    }
  }
  
  /** Returns IBusEventToEciMessageGenerator set for WorkInstruction, UnitFacilityVisit, Unit or GoodsBase entity bus event.
   *
   * @return appropriate IBusEventToEciMessageGenerator object
   */
  @Nullable
  public IBusEventToEciMessageGenerator getWiStatusBusEventToEciMessageGenerator() {
    return _wiStatusBusEventToEciMessageGenerator;
  }

  /** Sets IBusEventToEciMessageGenerator object for WorkInstruction, UnitFacilityVisit, Unit or GoodsBase entity bus event.
   *
   * @param inWiStatusBusEventToEciMessageGenerator expects a IBusEventToEciMessageGenerator object
   */
  public void setWiStatusBusEventToEciMessageGenerator(@Nullable final IBusEventToEciMessageGenerator inWiStatusBusEventToEciMessageGenerator) {
    this._wiStatusBusEventToEciMessageGenerator = inWiStatusBusEventToEciMessageGenerator;

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%s: setWiStatusBusEventToEciMessageGenerator(%s)", _name, _wiStatusBusEventToEciMessageGenerator));
    }
  }
  
  /** Returns IBusEventToEciMessageGenerator set for work queue entity bus event.
   *
   * @return appropriate IBusEventToEciMessageGenerator object
   */
  @Nullable
  public IBusEventToEciMessageGenerator getWqBusEventToEciMessageGenerator() {
    return _wqBusEventToEciMessageGenerator;
  }

  /** Sets IBusEventToEciMessageGenerator object for work queue defined bus event.
   *
   * @param inWqBusEventToEciMessageGenerator expects a IBusEventToEciMessageGenerator object
   */
  public void setWqBusEventToEciMessageGenerator(@Nullable final IBusEventToEciMessageGenerator inWqBusEventToEciMessageGenerator) {
    this._wqBusEventToEciMessageGenerator = inWqBusEventToEciMessageGenerator;

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%s: setWqBusEventToEciMessageGenerator(%s)", _name, _wqBusEventToEciMessageGenerator));
    }
  }
  
  /** Returns IBusEventToEciMessageGenerator set for TruckVisitDetails entity bus event.
   *
   * @return appropriate IBusEventToEciMessageGenerator object
   */
  @Nullable
  public IBusEventToEciMessageGenerator getTvdBusEventToEciMessageGenerator() {
    return _tvdBusEventToEciMessageGenerator;
  }

  /** Sets IBusEventToEciMessageGenerator object for TruckVisitDetails entity defined bus event.
   *
   * @param inTvdBusEventToEciMessageGenerator expects a IBusEventToEciMessageGenerator object
   */
  public void setTvdBusEventToEciMessageGenerator(@Nullable final IBusEventToEciMessageGenerator inTvdBusEventToEciMessageGenerator) {
    this._tvdBusEventToEciMessageGenerator = inTvdBusEventToEciMessageGenerator;

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%s: setTvdBusEventToEciMessageGenerator(%s)", _name, _tvdBusEventToEciMessageGenerator));
    }
  }
  
  
  /** Returns IBusEventToEciMessageGenerator set for EMT batch update bus event.
   *
   * @return appropriate IBusEventToEciMessageGenerator object
   */
  @Nullable
  public IBusEventToEciMessageGenerator getEmtBatchUpdateToEciMessageGenerator() {
    return _emtBatchUpdateToEciMessageGenerator;
  }

  /** Sets IBusEventToEciMessageGenerator object for EMT batch update bus event.
   *
   * @param inEciMessageGenerator expects a IBusEventToEciMessageGenerator object
   */
  public void setEmtBatchUpdateToEciMessageGenerator(@Nullable final IBusEventToEciMessageGenerator inEciMessageGenerator) {
    this._emtBatchUpdateToEciMessageGenerator = inEciMessageGenerator;

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%s: setEmtBatchUpdateToEciMessageGenerator(%s)", _name, _emtBatchUpdateToEciMessageGenerator));
    }
  }
  

  /** Returns IBusEventToEciMessageGenerator set for container identification request bus event.
   *
   * @return appropriate IBusEventToEciMessageGenerator object
   */
  @Nullable
  public IBusEventToEciMessageGenerator getContainerIdentificationRequestToEciMessageGenerator() {
    return _containerIdentificationRequestToEciMessageGenerator;
  }

  /** Sets IBusEventToEciMessageGenerator object for container identification request bus event.
   *
   * @param inEciMessageGenerator expects a IBusEventToEciMessageGenerator object
   */
  public void setContainerIdentificationRequestToEciMessageGenerator(@Nullable final IBusEventToEciMessageGenerator inEciMessageGenerator) {
    this._containerIdentificationRequestToEciMessageGenerator = inEciMessageGenerator;

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%s: setContainerIdentificationRequestToEciMessageGenerator(%s)", _name, _containerIdentificationRequestToEciMessageGenerator));
    }
  }
  
  
  
  /** Returns IBusEventToEciMessageGenerator set for refinement request response bus event.
   *
   * @return appropriate IBusEventToEciMessageGenerator object
   */
  @Nullable
  public IBusEventToEciMessageGenerator getWiRefinementReqResponseToEciMessageGenerator() {
    return _wiRefinementReqResponseToEciMessageGenerator;
  }

  /** Sets IBusEventToEciMessageGenerator object for refinement request response bus event.
   *
   * @param inWiRefinementReqResponseToEciMessageGenerator expects a IBusEventToEciMessageGenerator object
   */
  public void setWiRefinementReqResponseToEciMessageGenerator(@Nullable final IBusEventToEciMessageGenerator inWiRefinementReqResponseToEciMessageGenerator) {
    this._wiRefinementReqResponseToEciMessageGenerator = inWiRefinementReqResponseToEciMessageGenerator;

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%s: setWiRefinementReqResponseToEciMessageGenerator(%s)", _name, _wiRefinementReqResponseToEciMessageGenerator));
    }
  }

  /**
   * All generator fields start null and are filled only through their setters. Any branch whose
   * setter was never called resolves to null.
   */
  private IBusEventToEciMessageGenerator _ufvBusEventToEciMessageGenerator;

  private IBusEventToEciMessageGenerator _evtBusEventToEciMessageGenerator;

  private IBusEventToEciMessageGenerator _mveBusEventToEciMessageGenerator;

  private IBusEventToEciMessageGenerator _waBusEventToEciMessageGenerator;

  private IBusEventToEciMessageGenerator _ecEventBusEventToEciMessageGenerator;
  
  private IBusEventToEciMessageGenerator _flagBusEventToEciMessageGenerator;

  private IBusEventToEciMessageGenerator _busEventGroupToEciMessageAccumulator;

  private IBusEventToEciMessageGenerator _berthingBusEventToEciMessageGenerator;

  private IBusEventToEciMessageGenerator _wiStatusBusEventToEciMessageGenerator;
  
  private IBusEventToEciMessageGenerator _wqBusEventToEciMessageGenerator;
  
  private IBusEventToEciMessageGenerator _tvdBusEventToEciMessageGenerator;

  private IBusEventToEciMessageGenerator _wiRefinementReqResponseToEciMessageGenerator;

  private IBusEventToEciMessageGenerator _containerIdentificationRequestToEciMessageGenerator;

  private IBusEventToEciMessageGenerator _emtBatchUpdateToEciMessageGenerator;
}
