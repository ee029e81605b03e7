/*
 * Builds the ECI message maps that carry AGV, ASC and QC orders, cancellations and WA error
 * updates to the single autodb adapter of type teams, using work assignment (WA), work instruction
 * (WI) and drive instruction (DI) data. getWaValues and loadWiOrDiValuesForWa read that data into
 * ValueSource objects, and the create...OrdersMessageMap methods turn those values into header,
 * order and container fields. Every database read runs in its own PersistenceTemplate transaction,
 * and a collector error is rethrown as a BizViolation. The order builders also attach WI update
 * maps and QC work queue status maps gathered by loadQcWqStatusAndWiStatusMessageMaps. The class
 * has no mutable fields and cannot be instantiated.
 */
package com.talbero.control.eci.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.EciFailure;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.autodb.util.AutoDbWorkInstructionUtil;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each message-building method looks up the adapter id again through EciConfigurationHelper on
 * every call, so a missing or ambiguous adapter configuration shows up when a message is built,
 * not when the class loads.
 */
public final class AutoDbOrderGenerator {

  /**
   * Queries the necessary work assignment metafields for generating AGV or ASC orders.
   * Note: JSM Call is made for ASC_ORDERS
   */
  @NotNull
  public static ValueSource getWaValues(
      @NotNull final UserContext inUserContext,
      @NotNull final Serializable inWaGkey,
      @NotNull final MetafieldId...inMetafieldIds
  ) throws BizViolation {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format(
          "querying WA(%s) fields(%s) using(%s)",
          inWaGkey,
          Arrays.asList(inMetafieldIds),
          inUserContext));
    }

    // Create an inner PersistenceCallback class so that we can get access to the resolved WA CHE.
    @SuppressWarnings("unused")
    class CarinaPersistenceCallbackImpl extends CarinaPersistenceCallback {

      /**
       * Runs inside the transaction opened by persistenceTemplate.invoke below, so the hydrated WA
       * and its CHE belong to that session; the value object passed to setResult is what
       * getWaValues returns.
       */
      @Override
      protected void doInTransaction() {
        @SuppressWarnings("Convert2Diamond")
        WorkAssignment workAssignment = WorkAssignment.hydrate(inWaGkey);
        // Only the requested metafields are copied into the value object; the ASC planned
        // completion time below is added on top of them.
        ValueObject vao = workAssignment.getValueObject(new MetafieldIdList(inMetafieldIds));

        Che che = workAssignment.getWorkassignmentChe();
        final CheKindEnum cheKindEnum = che.getCheKindEnum();
        // Only a WA whose CHE is an ASC gets a planned completion time; for any other CHE kind the
        // value object holds just the requested fields.
        if (CheKindEnum.ASC.equals(cheKindEnum)) {

          final IJobStepManager jobStepManager = (IJobStepManager)Roastery.getBean("jobStepManager");
          // The job step manager's projected end time for this WA becomes
          // ECI_ASC_ORDER_PLANNED_COMPLETION_TIME, which createNewAscOrdersMessageMap later copies
          // into ASCORD_PLANNEDCOMPLETIONTIME.
          Date plannedCompletionTime = jobStepManager.findProjectedEndTime(workAssignment);
          Date dateToUse;
          if (plannedCompletionTime != null) {
            dateToUse = plannedCompletionTime;
          } else {
            // Fallback when there is no projection: 1000L * 60 is 60,000 ms, so a clock reading of
            // 1,700,000,000,000 ms gives 1,700,000,060,000 ms; the long literal keeps the sum in
            // long arithmetic.
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug(String.format(LOGMSG_TEMPLATE_NULL_JSM_PLANNED_COMPLETION_TIME, inWaGkey));
            }
            // Set the field to current time plus 1 minute.
            //
            dateToUse = new Date(ArgoUtils.timeNowMillis() + 1000L * 60);
          }
          // The field is stored as a java.sql.Timestamp built from the chosen Date's millisecond
          // value, not as the Date itself.
          vao.setFieldValue(
              EciBizMetafield.ECI_ASC_ORDER_PLANNED_COMPLETION_TIME,
              new Timestamp(dateToUse.getTime()));
        }

        setResult(vao);
      }
    }

    PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
    // The collector is checked before the result is read; an error becomes a BizViolation,
    // otherwise the callback's value object is returned.
    MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallbackImpl());
    if (messageCollector.hasError()) {
      throw CarinaUtils.convertToBizViolation(messageCollector);

    } else {
      return (ValueSource)persistenceTemplate.getResult();
    }
  }

  /**
   * Queries the work instructions or drive instruction that correspond to the inWaValues of the work assignment.
   */
  public static void loadWiOrDiValuesForWa(
      @NotNull final UserContext inUserContext,
      @NotNull final Collection<ValueSource> inOutWiOrDiValues,
      @NotNull final ValueSource inWaValues
  ) throws BizViolation {

    // inWaValues must carry the WA gkey and move purpose; together they decide between the DI and
    // WI branches and select the WIs queried below.
    final Long waGkey = (Long)inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("loadWiOrDiValuesForWa(%s)", waGkey));
    }

    class PersistenceCallbackImpl extends CarinaPersistenceCallback {

      @Override
      protected void doInTransaction() {

        final Collection<ValueSource> wiOrDiValues = new LinkedList<ValueSource>();
        // The WA's CHE is hydrated once and passed to calculatePositionsForWi for every WI of this
        // WA.
        final Che che =
            Che.hydrate((Serializable)inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_CHE));
        // isDiBasedOrder looks up a DriveInstruction for ITV_RECEIVE work assignments, so it has
        // to run inside this transaction.
        if (isDiBasedOrder(inWaValues)) {
          // This is a drive instruction.
          // Handles ITV Reposition, Service and Receive.
          //
          final WaStatusEnum waStatus =
              (WaStatusEnum)inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
          // An aborted or rejected DI-based WA yields an empty collection, so the caller adds
          // nothing to inOutWiOrDiValues and no order is built from it.
          final boolean isRejectedOrAborted = WaStatusEnum.ABORTED.equals(waStatus) || WaStatusEnum.REJECTED.equals(waStatus);

          LOGGER.debug(String.format("WA(%d) is based on drive instruction", waGkey));
          if (isRejectedOrAborted) {
            LOGGER.debug(String.format("WA(%d) has status(%s); no order will be generated", waGkey, waStatus.getKey()));
            setResult(wiOrDiValues);
            return;
          }


          // Find the DI linked to the work assignment.
          final DriveInstruction driveInstruction = DriveInstruction.findBy(waGkey);
          // A WA that counts as DI based but has no linked DI is reported as an ECI processing
          // error rather than returned as an empty result.
          if (driveInstruction == null) {
            throw BizFailure.create(
                ControlPropertyKeys.ECI_PROCESSING_ERROR,
                null,
                "WA is drive instruction based, but there is no drive instruction linked to it");
          }
          // Load the required fields for the drive instruction into a value object.
          //
          @SuppressWarnings("Convert2Diamond")
          final ValueObject valueObject =
              driveInstruction.getValueObject(new MetafieldIdList(new MetafieldId[]
            {
                ControlField.DI_WORK_ASSIGNMENT,
                ControlField.DI_GKEY,
                ControlField.DI_TYPE,
                DI_CHE_WA_CHE_GKEY,
                DI_CHE_WA_CHE_SHORT_NAME,
                DI_CHE_WA_CHE_KIND_ENUM,
                ControlField.DI_STATUS,
                ControlField.DI_TYPE
            }));

          // Writes the DI's origin and destination into the same value object; this branch always
          // yields exactly one element.
          AutoDbWorkInstructionUtil.calculatePositionsForDi(valueObject, driveInstruction);
          wiOrDiValues.add(valueObject);
          setResult(wiOrDiValues);
          return;
        } else {
          // This is a work instruction

          // The work instructions for the CHE or ITV assigned to this work assignment,
          // sorted in ascending sequence order
          DomainQuery workInstructionQuery = QueryUtils.createDomainQuery("WorkInstruction")
              .addDqPredicate(PredicateFactory.disjunction()
                  .add(PredicateFactory.eq(MovesField.WI_CHE_WORK_ASSIGNMENT, waGkey))
                  .add(PredicateFactory.eq(MovesField.WI_ITV_WORK_ASSIGNMENT, waGkey)))
              .addDqOrdering(Ordering.asc(MovesField.WI_SEQUENCE));

          // The query matches WIs where this WA is either the CHE or the ITV assignment, so it
          // serves both ASC and AGV work assignments; ascending WI_SEQUENCE puts the lowest
          // sequence first, and the order builders treat that first element as the primary WI.
          Collection<WorkInstruction> wiList = getHibernateApi().findEntitiesByDomainQuery(workInstructionQuery);
          // A null or empty query result leaves wiOrDiValues empty, and that empty collection is
          // still set as the result.
          if (wiList != null && !wiList.isEmpty()) {
              for (WorkInstruction workInstruction : wiList) {

                // Load the required fields for the work instruction.
                final ValueObject valueObject =
                    workInstruction.getValueObject(new MetafieldIdList(new MetafieldId[]
                        {
                            MovesField.WI_CHE_WORK_ASSIGNMENT,
                            MovesField.WI_ITV_WORK_ASSIGNMENT,
                            MovesField.WI_MOVE_KIND,
                            MovesField.WI_MOVE_STAGE,
                            ControlCompoundField.WI_CHE_WA_CHE_KIND_ENUM,
                            ControlCompoundField.WI_ITV_WA_CHE_KIND_ENUM,
                            ControlCompoundField.WI_CHE_WA_CHE_GKEY,
                            ControlCompoundField.WI_ITV_WA_CHE_GKEY,
                            MovesField.WI_GKEY,
                            UnitField.WI_UNIT_ID,
                            UnitField.WI_EQTYPE_BASIC_LENGTH,
                            ControlCompoundField.WI_CHE_WA_CHE_SHORT_NAME,
                            ControlCompoundField.WI_ITV_WA_CHE_SHORT_NAME,
                            MovesField.WI_DOOR_DIRECTION,
                            MovesCompoundField.WI_WQ_SHIFT_POW_NAME,
                            UnitField.WI_UFV_POS_LOC_TYPE,
                            UnitField.WI_UFV_POS_BIN,
                            UnitField.WI_UFV_POS_SLOT_ON_CARRIAGE,
                            UnitField.WI_UFV,
                            MovesField.WI_POSITION,
                            UnitField.WI_POS_BIN,
                            UnitField.WI_POS_SLOT_ON_CARRIAGE,
                            MovesField.WI_ESTIMATED_MOVE_TIME
                        }
                    ));
                // The WA's move purpose is copied onto each WI value object because
                // transformSlotOnCarriageToPosOnAgv reads it from the WI values, not from the WA
                // values.
                valueObject.setFieldValue( ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM,
                                           inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM));

                // Calculate and set the AUTODB_ORIGIN and AUTODB_DESTINATION metafieldId values for the WI
                //
                AutoDbWorkInstructionUtil.calculatePositionsForWi(valueObject, workInstruction, che);
                // Values are added in query order, which keeps the sequence order in the returned
                // collection.
                wiOrDiValues.add(valueObject);
              }
          }
          setResult(wiOrDiValues);
        }

      }
    }

    PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
    MessageCollector messageCollector = persistenceTemplate.invoke(new PersistenceCallbackImpl());
    if (messageCollector.hasError()) {
      throw CarinaUtils.convertToBizViolation(messageCollector);

    } else {
      // Call to "(Collection<ValueSource>)persistenceTemplate.getResult()" results in unchecked cast warnings
      Collection<ValueSource> resultingWiOrDiValuesCollection = (Collection<ValueSource>)persistenceTemplate.getResult();

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("loadWiOrDiValuesForWa(%s) returns(%s)", waGkey, resultingWiOrDiValuesCollection));
      }

      // Results are appended, not assigned, so entries already in inOutWiOrDiValues stay ahead of
      // the new ones.
      inOutWiOrDiValues.addAll(resultingWiOrDiValuesCollection);
    }
  }

  /**
   * Create and return the AUTODB AGV ORDERS message Map.
   */
  @SuppressWarnings("unchecked")
  @NotNull
  public static Map<String, Object> createNewAgvOrdersMessageMap(
      @NotNull final UserContext inUserContext,
      @NotNull final Long inOrderWaGkey,
      @NotNull final Collection<ValueSource> inWiOrDiValuesCollection,
      boolean inIsPendingRejectionOrRejected
  ) throws BizViolation {

    // Only the first two value sources are read below; a larger count is logged and the rest are
    // skipped, and a count of zero produces a header-only message.
    final int numWIsOrDIs = inWiOrDiValuesCollection.size();
    if (numWIsOrDIs > 2) {
      LOGGER.error(String.format(
          "AGV dispatch has %d WIs but only 0 to 2 WIs are supported currently; some will be ignored",
          numWIsOrDIs));
    }

    final EciMessageMutator eciMessageMutator = new EciMessageMutator();
    // Looks up the one adapter id of type teams under autodb; every message built here carries it
    // as eciAdapterId.
    final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType(
        "autodb",
        "teams");

    // Prepare header
    eciMessageMutator
        .setEciMessageType("agv_orders")
        .setEciMessageField("eciAdapterId", eciAdapterId)
        .setEciMessageField(
            "AGVORD_STATUS",
            inIsPendingRejectionOrRejected ? "CANCELED" : "ENTERED")
        .setEciMessageField("AGVORD_WAREF", inOrderWaGkey);
    // Rejected or pending-rejection orders, and orders with no WI or DI, carry only type, adapter
    // id, status and WA reference; returning here also guarantees that the iterator.next() call
    // below has an element.
    if (inIsPendingRejectionOrRejected || numWIsOrDIs <= 0) {
      return eciMessageMutator.getEciMessage();
    }

    // Prepare rest of message
    final List<Map<String, Object>> eciWiMessageList = new LinkedList<Map<String, Object>>();
    final Collection<Map<String, Object>> eciQcWorkQueueStatusList = new LinkedList<Map<String, Object>>();
    // Fills eciWiMessageList and eciQcWorkQueueStatusList; both stay empty when the only value
    // source is a DI that is not ITV_RECEIVE.
    loadQcWqStatusAndWiStatusIfNeeded(
        inUserContext, inWiOrDiValuesCollection, eciWiMessageList, eciQcWorkQueueStatusList);

    // Every new AGV order is sent with order version 1 and command version 0.
    eciMessageMutator
        .setEciMessageField("AGVORD_ORDERVERSION", 1)
        .setEciMessageField("AGVORD_COMMANDVERSION", 0)
        .setEciMessageField("WI_CONTAINER", eciWiMessageList)
        .setEciMessageField("QCWQ_CONTAINER", eciQcWorkQueueStatusList);

    final Iterator<ValueSource> wiOrDiValuesCollectionIterator = inWiOrDiValuesCollection.iterator();
    final ValueSource wiOrDiValues1 = wiOrDiValuesCollectionIterator.next();
    // With exactly one value source the second slot stays null, and no twin fields are written.
    final ValueSource wiOrDiValues2 = numWIsOrDIs < 2 ? null : wiOrDiValuesCollectionIterator.next();

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("inWiOrDiValuesCollection(%s)", inWiOrDiValuesCollection));
    }

    // Pull out the ECS AGV destination and then the AGV order type fields.
    //
    final String agvDestination = AutoDbWorkInstructionUtil.getEcsAgvDestination(wiOrDiValues1);
    // The order type depends on both the first WI or DI and its ECS destination, so the
    // destination has to be computed first.
    final String agvOrderType =
        AutoDbWorkInstructionUtil.getAgvOrderType(wiOrDiValues1, agvDestination);

    // Takes the WORKQUEUE entry of the first collected map; for an ITV_RECEIVE DI this is the
    // AutoDbWqId text set by loadWqInfoIfValueSourceIsDi, and with no collected maps it is null.
    final String workQueueName = eciWiMessageList.isEmpty() ?
        null :
        (String)eciWiMessageList.get(0).get("WORKQUEUE");

    // Position on the AGV derived from the slot on carriage of the first WI or DI.
    String posOnAgv1 = transformSlotOnCarriageToPosOnAgv(wiOrDiValues1, eciAdapterId, inUserContext);

    // If AGV is unladen when receiving a QC discharge, no container ID is set in order.
    boolean isAgvReceiveDischargeAtQcOrder1 = isUnladenAgvReceiveAtQc(wiOrDiValues1);

    // WI_GKEY chooses the branch: value objects loaded from WIs carry it, while the DI field list
    // in loadWiOrDiValuesForWa does not include it.
    if(wiOrDiValues1.getFieldValue(MovesField.WI_GKEY) != null) {
      Date wiMoveTime = getMoveTime(wiOrDiValues1);

      // Only a vessel load with no estimated move time is logged; the null time is still sent as
      // AGVORD_PTA.
      if (WiMoveKindEnum.VeslLoad.equals(wiOrDiValues1.getFieldValue(MovesField.WI_MOVE_KIND)) &&
              wiMoveTime == null) {
        LOGGER.error(String.format(
                "PTA set to null because estimated move time is null for WI(%s)",
                wiOrDiValues1.getFieldValue(MovesField.WI_GKEY)));
      }

      // AGVORD_DESTDOOR1 becomes UNKNOWN when an unladen AGV receives at a QC or RC transfer
      // point, while the WI reference is dropped only in the QC case, matching AGVORD_CONTAINERID1
      // below.
      eciMessageMutator
          .copyEciMessageField("AGVORD_CHEID", wiOrDiValues1, ControlCompoundField.WI_ITV_WA_CHE_SHORT_NAME) // in AGV case ITV is the actual AGV CHE name
          .setEciMessageField(
              "AGVORD_DESTDOOR1",
              isUnladenAgvReceiveAtQcOrRgc(wiOrDiValues1)
                  ? "UNKNOWN"
                  : EciExtensionUtils.transformN4ToEci(eciAdapterId, MovesField.WI_DOOR_DIRECTION, wiOrDiValues1))
          .setEciMessageField(
              "AGVORD_CONTAINERWIREF1",
              isAgvReceiveDischargeAtQcOrder1 ? null : wiOrDiValues1.getFieldValue(MovesField.WI_GKEY))
          .setEciMessageField(
              "AGVORD_PTA",
              wiMoveTime);
    } else {
      // DI orders set only the CHE id in this branch, taken from the DI's work assignment; door,
      // WI reference and PTA fields are not written.
      eciMessageMutator
          .copyEciMessageField("AGVORD_CHEID", wiOrDiValues1, DI_CHE_WA_CHE_SHORT_NAME); // in AGV case this is the actual AGV CHE name
    }

    // These fields are written for both WI and DI orders; AGVORD_BYPASSSEQUENCE is NO only when
    // the planned destination is a QC transfer point, and null otherwise.
    eciMessageMutator
        .setEciMessageField("AGVORD_PLANNEDDESTINATION",
            agvDestination)
        .setEciMessageField("AGVORD_AGVORDERTYPE", agvOrderType)
        .setEciMessageField("AGVORD_WORKQUEUE", workQueueName)
        .setEciMessageField(
            "AGVORD_CONTAINERID1",
            isAgvReceiveDischargeAtQcOrder1 ? null : wiOrDiValues1.getFieldValue(UnitField.WI_UNIT_ID))
        .setEciMessageField(
            "AGVORD_BYPASSSEQUENCE",
            AutoDbPositionHelper.isQcTp(agvDestination) ?
                "NO" :
                null)
        .setEciMessageField(
            "AGVORD_BYPASSSEQUENCE",
            AutoDbPositionHelper.isQcTp(agvDestination) ?
                "NO" :
                null)
         .setEciMessageField("AGVORD_POSONAGV1", posOnAgv1);

    // Twin container moves carry a second WI.
    if (wiOrDiValues2 != null && wiOrDiValues2.getFieldValue(MovesField.WI_GKEY) != null) {

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("setting fields required for twin container moves");
      }

      // The second position on the AGV follows the same move-purpose rules as the first.
      String posOnAgv2 = transformSlotOnCarriageToPosOnAgv(wiOrDiValues2, eciAdapterId, inUserContext);
      Object destDoor2;
      Object containerId2;
      Object containerWiRef2;
      // An unladen receive at a QC transfer point sends UNKNOWN with no container or WI reference;
      // in the else branch the QC case is already excluded, so UNKNOWN there means an RC transfer
      // point, and the container id and WI reference are still sent.
      if (isUnladenAgvReceiveAtQc(wiOrDiValues2)) {
        destDoor2 = "UNKNOWN";
        containerId2 = null;
        containerWiRef2 = null;
      } else {
        destDoor2 = isUnladenAgvReceiveAtQcOrRgc(wiOrDiValues2)
            ? "UNKNOWN"
            : EciExtensionUtils.transformN4ToEci(eciAdapterId, MovesField.WI_DOOR_DIRECTION, wiOrDiValues2);
        containerId2 = wiOrDiValues2.getFieldValue(UnitField.WI_UNIT_ID);
        containerWiRef2 = wiOrDiValues2.getFieldValue(MovesField.WI_GKEY);
      }
      eciMessageMutator
          .setEciMessageField("AGVORD_DESTDOOR2", destDoor2)
          .setEciMessageField("AGVORD_CONTAINERID2", containerId2)
          .setEciMessageField("AGVORD_CONTAINERWIREF2", containerWiRef2)
          .setEciMessageField("AGVORD_POSONAGV2", posOnAgv2);
    }

    return eciMessageMutator.getEciMessage();
  }

  /**
   * Chooses which slot on carriage feeds the position-on-AGV transform: ITV_DELIVER uses the
   * unit's current position slot, ITV_RECEIVE with any move kind except vessel discharge uses the
   * WI's from-position slot read from the database, and every other case returns null without any
   * transform.
   */
  private static String transformSlotOnCarriageToPosOnAgv(
          @NotNull final ValueSource inWiOrDiValues,
          @NotNull final String inEciAdapterId,
          @NotNull final UserContext inUserContext) throws BizViolation{

    String txInPosOnAgv = null;
    // For WI values this move purpose was copied from the WA in loadWiOrDiValuesForWa.
    WaMovePurposeEnum waMovePurposeEnum =
            (WaMovePurposeEnum)inWiOrDiValues.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);

    if (WaMovePurposeEnum.ITV_DELIVER.equals(waMovePurposeEnum)) {
      // If the move purpose is ITV_DELIVER, then simply get the POS_SLOT_ON_CARRIAGE from the WI
      Object slotPosOnCarriage = inWiOrDiValues.getFieldValue(UnitField.WI_UFV_POS_SLOT_ON_CARRIAGE);
      txInPosOnAgv = transformSlotOnCarriageToPosOnAgv(inEciAdapterId, slotPosOnCarriage);
    } else {

      // Receival moves other than vessel discharge.
      //
      WiMoveKindEnum wiMoveKindEnum = (WiMoveKindEnum)inWiOrDiValues.getFieldValue(MovesField.WI_MOVE_KIND);
      // Example: an ITV_RECEIVE with move kind VeslDisch skips this branch and yields null, while
      // an ITV_RECEIVE with any other move kind, including a null one, looks up the from-position
      // slot.
      if(WaMovePurposeEnum.ITV_RECEIVE.equals(waMovePurposeEnum) &&
         !WiMoveKindEnum.VeslDisch.equals(wiMoveKindEnum)) {

            //In this case we need to find the slot on carriage of the WI's from position
            Object posSlotOnCarriage = getPlannedPosSlotOnCarriageForReceivalOrder(inWiOrDiValues,inUserContext);
            txInPosOnAgv = transformSlotOnCarriageToPosOnAgv(inEciAdapterId,posSlotOnCarriage);
      }
    }

    return txInPosOnAgv;
  }


  /**
   * Reads the WI's from-position slot on carriage in a transaction of its own; a missing WI gkey
   * or a null from position gives null, and a failed transaction is logged and rethrown as a
   * BizViolation.
   */
  private static Object getPlannedPosSlotOnCarriageForReceivalOrder(
          @NotNull final ValueSource inWiOrDiValues,
          @NotNull final UserContext inUserContext) throws BizViolation {


    PersistenceTemplate pt = new PersistenceTemplate(inUserContext);

    MessageCollector mc = pt.invoke(
            new CarinaPersistenceCallback() {
              protected void doInTransaction() {
                Serializable wiGkey = (Serializable)inWiOrDiValues.getFieldValue(MovesField.WI_GKEY);

                // Look up the WI in this session -- be sure to check for null first
                if(wiGkey == null) {
                  setResult(null);
                } else {
                  // The WI is loaded by primary key in this session because the value object's
                  // field list does not include the from position.
                  WorkInstruction workInstruction = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);

                    LocPosition wiFromPosition = workInstruction.getWiFromPosition();
                    setResult(wiFromPosition == null ? null : wiFromPosition.getPosSlotOnCarriage());
                }
              }
            }
    );

    if(mc.hasError()) {
      String complaint = "failure retrieving previous WI slot on carriage for " + inWiOrDiValues;

      LOGGER.error(String.format("%s: %s", complaint, mc));
      throw AutoDbWorkInstructionUtil.newBizViolation(complaint, mc);
    }

    // The callback's result is returned as is, and may be null.
    return pt.getResult();
  }

  /**
   * Puts the raw slot value into a temporary ValueObject under POS_SLOT_ON_CARRIAGE, because the
   * adapter transform reads its input by metafield; any result that is not a String, null
   * included, becomes null.
   */
  private static String transformSlotOnCarriageToPosOnAgv(
          @NotNull final String inEciAdapterId,
          @Nullable Object inSlotOnCarriage){

    ValueObject transformValueObject = new ValueObject("");
    transformValueObject.setFieldValue(ControlField.POS_SLOT_ON_CARRIAGE, inSlotOnCarriage);

    Object posOnAgv = EciExtensionUtils.transformN4ToEci(inEciAdapterId,
            EciBizMetafield.ECI_POS_ON_AGV,
            transformValueObject);

    return posOnAgv instanceof String ? (String)posOnAgv : null;
  }

  /**
   * Returns the WI's estimated move time, which is sent as AGVORD_PTA; the stored value must be a
   * Date or null for the cast to succeed.
   */
  protected static Date getMoveTime(ValueSource inWiOrDiValues) {
   return (Date)inWiOrDiValues.getFieldValue(MovesField.WI_ESTIMATED_MOVE_TIME);
  }

  /**
   * Create and return the AUTODB ASC ORDERS message Map.
   */
  @NotNull
  public static Map<String, Object> createNewAscOrdersMessageMap(
      @NotNull final UserContext inUserContext,
      @NotNull final ValueSource inWaValues,
      @NotNull final Collection<ValueSource> inWiValuesCollection,
      boolean inIsPendingRejectionOrRejected
  ) throws BizViolation {

    // More than two WIs is rejected outright here, unlike the AGV builder, which only logs; the
    // collection must also hold at least one WI, because once the order is not cancelled its first
    // element is read without a size check.
    if (inWiValuesCollection.size() > 2) {
      throw AutoDbWorkInstructionUtil.newBizViolation(String.format(
          "ASC dispatch has %d WIs but maximum of only 2 are supported currently",
          inWiValuesCollection.size()));
    }

    final String orderStatus =
        inIsPendingRejectionOrRejected ? "CANCELED" : "ENTERED";

    final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType(
        "autodb",
        "teams");
    // The header carries the WA gkey copied from inWaValues; a cancelled order returns right after
    // it.
    final EciMessageMutator eciMessageMutator =
        new EciMessageMutator("asc_orders")
            .setEciMessageField("eciAdapterId", eciAdapterId)
            .setEciMessageField("ASCORD_STATUS", orderStatus)
        .copyEciMessageField("ASCORD_WAREF", inWaValues, ArgoField.WORKASSIGNMENT_GKEY);
    if (inIsPendingRejectionOrRejected) {
      return eciMessageMutator.getEciMessage();
    }
    WaMovePurposeEnum waMovePurposeEnum =
        (WaMovePurposeEnum)inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("waMovePurposeEnum(%s)", waMovePurposeEnum));
    }
    // The move direction is determined from the first WI.
    ValueSource wiValueSource1 = inWiValuesCollection.iterator().next();

    // The first WI's destination and origin, together with the WA's move purpose, decide a single
    // direction for the whole order, twin lifts included.
    MoveDirection moveDirection =
        getMoveDirection(
            (String)wiValueSource1.getFieldValue(EciBizMetafield.ECI_WI_DESTINATION),
            (String)wiValueSource1.getFieldValue(EciBizMetafield.ECI_WI_ORIGIN),
            waMovePurposeEnum);

    // For twin lift moves, the first container of the order is the one planned closest to waterside
    // (or to truck position 3 for outbound moves).
    int firstWiIndex = 0;
    int secondWiIndex = 1;
    // Two WIs mean a twin lift; firstWiIndex and secondWiIndex start in collection order and may
    // be swapped further down.
    boolean isTwinLiftAscMove = inWiValuesCollection.size() == 2;
    short ascOrderOrigVehicleTypeField;
    short ascOrderDestVehicleTypeField;
    String ascOrderDestVehicleIdField = null;
    String ascOrderOrigVehicleIdField = null;

    // Only the side that touches a vehicle gets a peer type and id from the adapter transforms,
    // keyed by the first WI's gkey, and the yard side stays 0 and null; the transfer-out flag is
    // true for OUTBOUND and false for INBOUND.
    switch (moveDirection) {

      case OUTBOUND:

        ascOrderOrigVehicleTypeField = 0;

        ascOrderDestVehicleTypeField =
            getAutoDbAscOrdersPeerVehicleType(eciAdapterId, (Long)wiValueSource1.getFieldValue(MovesField.WI_GKEY), true);

        ascOrderDestVehicleIdField = getAutoDbAscOrdersPeerVehicleId(eciAdapterId, (Long)wiValueSource1.getFieldValue(MovesField.WI_GKEY) , true);

        ascOrderOrigVehicleIdField = null;

        break;

      case INBOUND:

        ascOrderOrigVehicleTypeField =
            getAutoDbAscOrdersPeerVehicleType(eciAdapterId, (Long)wiValueSource1.getFieldValue(MovesField.WI_GKEY), false);

        ascOrderDestVehicleTypeField = 0;

        ascOrderOrigVehicleIdField = getAutoDbAscOrdersPeerVehicleId(eciAdapterId, (Long)wiValueSource1.getFieldValue(MovesField.WI_GKEY),  false);

        ascOrderDestVehicleIdField = null;

        break;

      case INTRASTACK:

        ascOrderOrigVehicleTypeField = 0;

        ascOrderDestVehicleTypeField = 0;

        ascOrderOrigVehicleIdField = null;

        ascOrderDestVehicleIdField = null;

        break;

      // UNSUPPORTED, and any other value, sends 0 and null on both sides and logs an error, but
      // the order is still built.
      case UNSUPPORTED:
      default:

        ascOrderOrigVehicleTypeField = 0;
        ascOrderDestVehicleTypeField = 0;
        ascOrderOrigVehicleIdField = null;
        ascOrderDestVehicleIdField = null;
        LOGGER.error(String.format(
            "returning ASC_VEHICLE_TYPE(%s) because cannot determine move direction for WA(%s)",
            ascOrderDestVehicleTypeField,
            inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY)));

    }

    // Per-WI arrays indexed in collection order; their length of two matches the maximum WI count
    // allowed above.
    Long[] wiGkey = new Long[2];
    String[] ascDoorDirectionInYard = new String[2];
    Number[] origCenterToChsBackMm = new Number[2];
    Number[] destCenterToChsBackMm = new Number[2];
    Number[] origPosOnTruck = new Number[2];
    Number[] destPosOnTruck = new Number[2];
    String[] autodbOrigin = new String[2];
    String[] eciDestination = new String[2];

    int index = 0;
    for (ValueSource wiValues: inWiValuesCollection) {
      wiGkey[index] = (Long)wiValues.getFieldValue(MovesField.WI_GKEY);

      autodbOrigin[index] = (String)wiValues.getFieldValue(EciBizMetafield.ECI_WI_ORIGIN);
      // A null origin is accepted, but a non-null origin and every destination must be ASC
      // positions, or an EciFailure is thrown before any further fields are computed.
      if(autodbOrigin[index] != null && !AutoDbPositionHelper.isAscPosition(autodbOrigin[index])) {
        throw newInvalidPositionGenerationException("ASC", autodbOrigin[index]);
      }

      eciDestination[index] = (String)wiValues.getFieldValue(EciBizMetafield.ECI_WI_DESTINATION);
      if (!AutoDbPositionHelper.isAscPosition(eciDestination[index])) {
        throw newInvalidPositionGenerationException("ASC", eciDestination[index]);
      }

      // Door direction is the adapter's transform of UFV_DOOR_DIRECTION applied to this WI's
      // values.
      ascDoorDirectionInYard[index] =
          (String)EciExtensionUtils.transformN4ToEci(
              eciAdapterId, InventoryField.UFV_DOOR_DIRECTION, wiValues);
      
      Number arrivalCenterToChassisBackMm = (Number)wiValues.getFieldValue(EciBizMetafield.ECI_UNIT_ARRIVAL_CENTER_TO_CHASSIS_BACK_MM);
      // Any Number is converted to Long through longValue(), so an Integer 6000 becomes Long 6000;
      // null stays null.
      origCenterToChsBackMm[index] = arrivalCenterToChassisBackMm == null ? null : (Long)arrivalCenterToChassisBackMm.longValue();
      
      Number departureCenterToChassisBackMm = (Number)wiValues.getFieldValue(EciBizMetafield.ECI_UNIT_DEPARTURE_CENTER_TO_CHASSIS_BACK_MM);
      destCenterToChsBackMm[index] = departureCenterToChassisBackMm == null ? null : (Long)departureCenterToChassisBackMm.longValue();

      Number arrivalTruckPos = (Number)wiValues.getFieldValue(EciBizMetafield.ECI_UNIT_ARRIVAL_TRUCK_POS);
      // shortValue() narrows the arrival truck position, and a value outside the short range
      // wraps: 70000 becomes 4464.
      Short origPosTruckShort = arrivalTruckPos == null ? null :(Short) arrivalTruckPos.shortValue();
      // getOriginPosOnTruck may replace the arrival position or clear it; see its rules.
      origPosOnTruck[index] = getOriginPosOnTruck(inUserContext, moveDirection, origPosTruckShort, ascOrderOrigVehicleTypeField,
                                                  eciAdapterId, wiValues, waMovePurposeEnum);

      // Without a departure truck position, derive it when the destination vehicle type is 2
      // or the outbound peer vehicle is an autotruck.
      //
      Number departureTruckPos = (Number)wiValues.getFieldValue(EciBizMetafield.ECI_UNIT_DEPARTURE_TRUCK_POS);
      Short departureTruckPosShort = departureTruckPos == null ? null : (Short)departureTruckPos.shortValue();
      // isPeerVehicleAutoTruck opens its own transaction for each WI and returns false for
      // INTRASTACK or when its lookup fails.
      boolean isPeerVehicleAutoTruck = isPeerVehicleAutoTruck(inUserContext, wiValues, moveDirection);
      // Example: with no departure position, an OUTBOUND move, destination type 3 and a next WI on
      // an autotruck, the position is derived from the WI position's slot on carriage; with a
      // departure position of 2, that 2 is used as is.
      if (departureTruckPosShort == null &&
          (2 == ascOrderDestVehicleTypeField
              || (MoveDirection.OUTBOUND.equals(moveDirection) && isPeerVehicleAutoTruck)))   {
        destPosOnTruck[index] = getPosOnTruckWhenVehicleTypeUtrOrAutoTruck(eciAdapterId, wiValues, true);
      } else {
        destPosOnTruck[index] = departureTruckPosShort;
      }
      index++;
    }

    final Collection<Map<String, Object>> eciWiMessageList = new LinkedList<Map<String, Object>>();
    final Collection<Map<String, Object>> eciQcWorkQueueStatusList = new LinkedList<Map<String, Object>>();

    loadQcWqStatusAndWiStatusIfNeeded(
        inUserContext, inWiValuesCollection, eciWiMessageList, eciQcWorkQueueStatusList);

    // For an outbound twin lift the unit bound for truck position 3 goes first, but only when the
    // destination vehicle type is 3 and both destination positions are known; otherwise collection
    // order is kept.
    if (isTwinLiftAscMove &&
        MoveDirection.OUTBOUND.equals(moveDirection)) {

      if (3 == ascOrderDestVehicleTypeField) {
        if (destPosOnTruck[0] != null && destPosOnTruck[1] != null) {
          // Example: destPosOnTruck {1, 3} gives firstWiIndex 1 and secondWiIndex 0.
          firstWiIndex =
              getIndexOfUnitPlannedToContainerTruckPosition3(destPosOnTruck[0], new ArrayList<ValueSource>(inWiValuesCollection));
          secondWiIndex = firstWiIndex == 0 ? 1 : 0;
        }
      } else {
        LOGGER.error("Outbound ASC twin lift moves currently only support destination vehicles of type: OTR");
      }

    } else if (isTwinLiftAscMove &&
        (MoveDirection.INBOUND.equals(moveDirection) || MoveDirection.INTRASTACK.equals(moveDirection))) {

        // Inbound and intrastack twin lifts put first the unit whose destination row is nearer the
        // block's waterside transfer zone; an UNSUPPORTED twin lift keeps collection order.
        firstWiIndex = getIndexOfUnitPlannedClosestToWS(inUserContext, new ArrayList<ValueSource>(inWiValuesCollection));
        secondWiIndex = firstWiIndex == 0 ? 1 : 0;

    }

    // The primary fields follow firstWiIndex; ASCORD_CHEID always comes from the first WI in
    // collection order, while ASCORD_CONTAINERID is read through toArray() and so follows the
    // reordered index.
    eciMessageMutator
    .copyEciMessageField(
        "ASCORD_CHEID",
        inWiValuesCollection.iterator().next(),
        ControlCompoundField.WI_CHE_WA_CHE_SHORT_NAME)
    .setEciMessageField("WI_CONTAINER", eciWiMessageList)
    .setEciMessageField("ASCORD_ORIGIN", autodbOrigin[firstWiIndex])
    .copyEciMessageField("ASCORD_CONTAINERID", (ValueSource)inWiValuesCollection.toArray()[firstWiIndex], UnitField.WI_UNIT_ID)
    .copyEciMessageField(
        "ASCORD_PLANNEDCOMPLETIONTIME",
        inWaValues,
        EciBizMetafield.ECI_ASC_ORDER_PLANNED_COMPLETION_TIME)
    .setEciMessageField("ASCORD_PLANNEDDESTINATION", eciDestination[firstWiIndex])
    .setEciMessageField("ASCORD_ORDERVERSION", 1)
    .setEciMessageField("ASCORD_COMMANDVERSION", 0)
    .setEciMessageField("ASCORD_CONTAINERWIREF", wiGkey[firstWiIndex])
    .setEciMessageField("ASCORD_ORIGPOSTRUCK", origPosOnTruck[firstWiIndex])
    .setEciMessageField("ASCORD_DESTPOSTRUCK", destPosOnTruck[firstWiIndex])
    .setEciMessageField("ASCORD_ORIGCENTERTOCHSBACKMM",origCenterToChsBackMm[firstWiIndex])
    .setEciMessageField("ASCORD_DESTCENTERTOCHSBACKMM", destCenterToChsBackMm[firstWiIndex])
    .setEciMessageField("ASCORD_DOORDIRECTIONINYARD", ascDoorDirectionInYard[firstWiIndex])

    .setEciMessageField("ASCORD_ORIGVEHICLETYPE", ascOrderOrigVehicleTypeField)
    .setEciMessageField("ASCORD_ORIGVEHICLEID", ascOrderOrigVehicleIdField)
    .setEciMessageField("ASCORD_DESTVEHICLETYPE", ascOrderDestVehicleTypeField)
    .setEciMessageField("ASCORD_DESTVEHICLEID", ascOrderDestVehicleIdField)
    ;

    // The second container's fields repeat the primary set with a 2 suffix and come from
    // secondWiIndex; vehicle type, vehicle id and planned completion time are sent only once.
    if (isTwinLiftAscMove) {
      eciMessageMutator
      .setEciMessageField("ASCORD_ORIGIN2", autodbOrigin[secondWiIndex])
      .copyEciMessageField("ASCORD_CONTAINERID2", (ValueSource)inWiValuesCollection.toArray()[secondWiIndex], UnitField.WI_UNIT_ID)
      .setEciMessageField("ASCORD_PLANNEDDESTINATION2", eciDestination[secondWiIndex])
      .setEciMessageField("ASCORD_CONTAINERWIREF2", wiGkey[secondWiIndex])
      .setEciMessageField("ASCORD_ORIGPOSTRUCK2", origPosOnTruck[secondWiIndex])
      .setEciMessageField("ASCORD_DESTPOSTRUCK2", destPosOnTruck[secondWiIndex])
      .setEciMessageField("ASCORD_ORIGCENTERTOCHSBACKMM2",origCenterToChsBackMm[secondWiIndex])
      .setEciMessageField("ASCORD_DESTCENTERTOCHSBACKMM2", destCenterToChsBackMm[secondWiIndex])
      .setEciMessageField("ASCORD_DOORDIRECTIONINYARD2", ascDoorDirectionInYard[secondWiIndex]);
    }

    LOGGER.info("ECI Message that is generated with size"+eciMessageMutator.getEciMessage());
    return eciMessageMutator.getEciMessage();
  }

  /**
   * Decides ASCORD_ORIGPOSTRUCK: with no arrival position, a derived position is used when the
   * origin vehicle type is 2 or an inbound type-1 peer is an autotruck; otherwise LADEN_REDIRECT
   * forces null, and any other case passes the arrival position through, null included.
   */
  @Nullable
  public static Short getOriginPosOnTruck(final @NotNull UserContext inUserContext,
                                          final @Nullable MoveDirection inMoveDirection,
                                          final @Nullable Short inOrigPosTruckShort,
                                          final @NotNull Short inAscOrderOrigVehicleType,
                                          final @NotNull String inEciAdapterId,
                                          final @NotNull ValueSource inWiValues,
                                          final WaMovePurposeEnum inWaMovePurposeEnum){
    boolean isPeerVehicleAutoTruck = false;
    // Only an inbound move whose origin vehicle type is 1 checks for an autotruck peer; a
    // BizViolation from that check is logged and leaves the flag false.
    if (MoveDirection.INBOUND.equals(inMoveDirection) &&
      1 == inAscOrderOrigVehicleType.shortValue()) {
        try {
          isPeerVehicleAutoTruck = isPeerVehicleAutoTruck(inUserContext, inWiValues, inMoveDirection);
        } catch (BizViolation ex) {
          LOGGER.error("Caught exception at getOriginPosOnTruck:isPeerVehicleAutoTruck()");
        }
    }

    // If the origin truck position is already known, it is used as is.
    Short origPosOnTruck = null;
    // Example: arrival position null and type 2 gives the transform of the UFV slot on carriage;
    // arrival 1 with LADEN_REDIRECT gives null, because the redirect test comes before the
    // pass-through.
    if (inOrigPosTruckShort == null &&
            (2 == inAscOrderOrigVehicleType.shortValue() || isPeerVehicleAutoTruck)) {
      origPosOnTruck = getPosOnTruckWhenVehicleTypeUtrOrAutoTruck(inEciAdapterId, inWiValues, false);
    } else if (WaMovePurposeEnum.LADEN_REDIRECT.equals(inWaMovePurposeEnum)) {
      origPosOnTruck = null;
    } else {
      origPosOnTruck = inOrigPosTruckShort;
    }
    return origPosOnTruck;
  }

  /**
   * Create and return the AUTODB QC ORDERS message Map meant for replying to a
   * QCS-provided unsolicited QC_ORDERS SMSG.
   *
   * @param inOrderWaGkey identifies the work assignment that governs the resulting order
   * @param inWiValuesCollection the WI values of the order; exactly one is supported
   * @param inUnsolicitedEciQcOrderResponse ECI message Map corresponding to a QCS-provided unsolicited QC_ORDERS list
   * @return the resulting ECI QC_ORDERS message Map, or null if no unsolicited response is available
   */
  @Nullable
  public static Map<String, Object> newQcIdentifiedOrdersMessageMap(
      final @NotNull UserContext inUserContext,
      final @NotNull Long inOrderWaGkey,
      final @NotNull Collection<ValueSource> inWiValuesCollection,
      final @Nullable Map<String, Object> inUnsolicitedEciQcOrderResponse 
  ) throws BizViolation {

    if (inUnsolicitedEciQcOrderResponse == null) {
      LOGGER.debug("no QC_ORDERS message needed; no unsolicited ECI order response available");
      return null;
    }

    // Once a response exists, exactly one WI is required; an empty collection is rejected here
    // too.
    if(inWiValuesCollection.size() != 1) {
      throw AutoDbWorkInstructionUtil.newBizViolation(String.format(
          "QC dispatch has %d WIs but only 1 supported currently",
          inWiValuesCollection.size()));

    }


    // The HashMap copy constructor copies the response's top-level mappings, so the fields set
    // below leave the caller's map unchanged, while nested values stay shared.
    @SuppressWarnings("unchecked")
    final Map<String,Object> newQcOrdersMessageMap = new HashMap<String, Object>(inUnsolicitedEciQcOrderResponse);

    final Collection<Map<String, Object>> eciWiMessageList = new LinkedList<Map<String, Object>>();
    final Collection<Map<String, Object>> eciQcWorkQueueStatusList = new LinkedList<Map<String, Object>>();

    // With a single DI that is not ITV_RECEIVE nothing is collected, and both containers are sent
    // as empty lists.
    loadQcWqStatusAndWiStatusIfNeeded(
        inUserContext, inWiValuesCollection, eciWiMessageList, eciQcWorkQueueStatusList);
    final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType(
        "autodb",
        "teams");
    // The mutator writes into newQcOrdersMessageMap, replacing any adapter id, WA reference and
    // container entries the response already carried.
    new EciMessageMutator(newQcOrdersMessageMap)
        .setEciMessageField("eciAdapterId", eciAdapterId)
        .setEciMessageField("QCORD_WAREF", inOrderWaGkey)
        .setEciMessageField("WI_CONTAINER", eciWiMessageList)
        .setEciMessageField("QCWQ_CONTAINER", eciQcWorkQueueStatusList);

    return newQcOrdersMessageMap;

  }

  /**
   * Query additional N4 (e.g. moves) data related to WIs/DIs and load it into the specified
   * collections
   *
   * @param inOutEciWiMessages an initially empty Collection where the WI (or DI work queue) data corresponding to
   * the inWiValuesCollection is to be collected.
   *
   * @param inOutEciQcWorkQueueStatusMessages an initially empty Collection where the QC WQ data corresponding
   * to the WQs of the inWiValuesCollection is to be collected.
   *
   * @param inWiValuesCollection a Collection whose elements are WI values, or DI values for drive instructions
   */
  public static void loadQcWqStatusAndWiStatusMessageMaps(
      final @NotNull UserContext inUserContext,
      final @NotNull Collection<Map<String, Object>> inOutEciWiMessages,
      final @NotNull Collection<Map<String, Object>> inOutEciQcWorkQueueStatusMessages,
      final @NotNull Collection<ValueSource> inWiValuesCollection
  ) throws BizViolation {


    // An empty input returns without opening a transaction and leaves both output collections
    // untouched.
    if (inWiValuesCollection.isEmpty()) {
      return;
    }

    // All lookups for all value sources share one transaction, and entries are appended in input
    // order.
    CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {


        for (ValueSource valueSource: inWiValuesCollection) {

          // The valueSource is the drive instruction if the WA is DI based.
          loadWqInfoIfValueSourceIsDi(valueSource, inOutEciWiMessages, inOutEciQcWorkQueueStatusMessages);
          // Each loader returns at once when its own gkey field is null, so which one contributes
          // depends on whether the value source carries DI_GKEY or WI_GKEY.
          loadWqInfoIfValueSourceIsWi(valueSource, inOutEciQcWorkQueueStatusMessages, inOutEciWiMessages);
        }
      }
    };

    PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
    MessageCollector messageCollector = persistenceTemplate.invoke(persistenceCallback);
    // A collector error is logged with its messages and rethrown as a BizViolation that names the
    // input collection.
    if (messageCollector.hasError()) {
      String complaint =
          String.format("failure retrieving WI(s)/QC WQ(s) for(%s)", inWiValuesCollection);

      LOGGER.error(String.format("%s: %s", complaint, messageCollector));
      throw AutoDbWorkInstructionUtil.newBizViolation(complaint, messageCollector);
    } else {
      return;
    }
  }

  /**
   * For a WI, appends a QC WQ status map only for a vessel discharge or load that has an ITV work
   * assignment, then appends a WI update map whenever the WI was found.
   */
  private static void loadWqInfoIfValueSourceIsWi(ValueSource inValueSource,
                                                  final @NotNull Collection<Map<String, Object>> inOutEciQcWorkQueueStatusMessages,
                                                  final @NotNull Collection<Map<String, Object>> inOutEciWiMessages) {
    final Serializable wiGkey = (Serializable)inValueSource.getFieldValue(MovesField.WI_GKEY);
    if (wiGkey == null) {
      return;
    }

    // A gkey with no stored WI is logged and skipped, so that WI adds no maps at all.
    final WorkInstruction workInstruction = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
    if (workInstruction == null) {
      LOGGER.error(String.format(
          "loadWqInfoIfValueSourceIsWi(): null work instruction returned for non-null wiGkey(%s)",
          wiGkey));
      return;
    }

    WiMoveKindEnum wiMoveKindEnum = workInstruction.getWiMoveKind();
    WorkQueue workQueue = null;
    if ((WiMoveKindEnum.VeslDisch.equals(wiMoveKindEnum) || WiMoveKindEnum.VeslLoad.equals(wiMoveKindEnum))
        && workInstruction.getWiItvWorkAssignment() != null) {

       workQueue = workInstruction.getWiWorkQueue();

      if (workQueue == null) {
        LOGGER.error(String.format(
            "no work queue found for vessel AGV move(%s)", workInstruction));
      } else {
        // LinkedHashMap keeps the status fields in the order loadQcWqSmsg inserts them.
        final Map<String,Object> qcWqSmsgMap = new LinkedHashMap<String, Object>(16);
        try {
          AutoDbQcWorkQueueStatusUtil.loadQcWqSmsg(workQueue, qcWqSmsgMap);
        } catch (BizViolation inBizViolation) {
          LOGGER.error("loadWqInfoIfValueSourceIsWi(): bizViolation thrown by loadQcWqSmsg()");
          // doInTransaction declares no checked exceptions, so the BizViolation is wrapped in an
          // unchecked BizFailure.
          throw BizFailure.wrap(inBizViolation);
        }
        inOutEciQcWorkQueueStatusMessages.add(qcWqSmsgMap);
      }
    }

    // The WI update map is built even when no work queue was found, with null passed as the queue.
    Map<String,Object> wisEciMessageMap = new HashMap<String, Object>(16);
    try {
      AutoDbWorkInstructionUtil.loadWisUpdateEciMessageMap(
          wisEciMessageMap, workInstruction, workQueue, false);
    } catch (BizViolation inBizViolation) {
      LOGGER.error("loadWqInfoIfValueSourceIsWi(): bizViolation thrown by loadWisUpdateEciMessageMap()");
      throw BizFailure.wrap(inBizViolation);
    }
    inOutEciWiMessages.add(wisEciMessageMap);
  }

  /**
   * For a DI, only an ITV_RECEIVE DI with a work assignment contributes; it needs a work queue
   * gkey, a stored work queue and a non-null queue name, and each missing piece is logged and
   * skips the DI.
   */
  private static void loadWqInfoIfValueSourceIsDi(@NotNull ValueSource inValueSource,
                                                  final @NotNull Collection<Map<String, Object>> inOutEciDiMessages,
                                                  final @NotNull Collection<Map<String, Object>> inOutEciQcWorkQueueStatusMessages) {
    final Serializable diGkey = (Serializable)inValueSource.getFieldValue(ControlField.DI_GKEY);
    if (diGkey == null) {
      return;
    }

    final DriveInstruction driveInstruction = (DriveInstruction)HibernateApi.getInstance().get(DriveInstruction.class, diGkey);
    if (driveInstruction == null) {
      LOGGER.error(String.format(
          "loadWqInfoIfValueSourceIsDi(): null drive instruction returned for non-null diGkey(%s)",
          diGkey));
      return;
    }

    final boolean isDiTypeReceive =
        DriveInstructionTypeEnum.ITV_RECEIVE.equals(driveInstruction.getDiType());
    final boolean diWaExists = driveInstruction.getDiWorkAssignment() != null;
    if (isDiTypeReceive && diWaExists) {


      Long wqGkey = driveInstruction.getDiWorkQueueGkey();
      if (wqGkey == null) {
        LOGGER.error(String.format(
            "no WQ found for ITV_RECEIVE drive instruction %s", driveInstruction));
        return;
      }
      WorkQueue workQueue = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wqGkey);
      if (workQueue == null) {
        LOGGER.error(String.format(
            "no WQ found for ITV_RECEIVE drive instruction %s", driveInstruction));
        return;
      } else if (workQueue.getWqName()==null){
        LOGGER.error(String.format(
                "WQ name is null for %s ", workQueue));
        return;
      }

      final Map<String,Object> qcWqSmsgMap = new LinkedHashMap(16);
      try {
        AutoDbQcWorkQueueStatusUtil.loadQcWqSmsg(workQueue, qcWqSmsgMap);
      } catch (BizViolation inBizViolation) {
        LOGGER.error("loadWqInfoIfValueSourceIsDi(): bizViolation thrown by loadQcWqSmsg()");
        throw BizFailure.wrap(inBizViolation);
      }
      // The DI's message holds only WORKQUEUE, set to the AutoDbWqId text of the queue; the AGV
      // builder reads that entry as AGVORD_WORKQUEUE.
      AutoDbWqId autoDbWqId = AutoDbWqId.of(workQueue);

      final Map<String, Object> disEciMessageMap = new HashMap<String, Object>(1);
      new EciMessageMutator(disEciMessageMap)
          .setEciMessageField("WORKQUEUE", autoDbWqId.toString());

      // Both maps are added only after loadQcWqSmsg succeeded, so the two lists gain one entry
      // each for this DI.
      inOutEciDiMessages.add(disEciMessageMap);

      inOutEciQcWorkQueueStatusMessages.add(qcWqSmsgMap);
    }
  }

  /**
   * Create and return the AGV ORDERS pending rejection message for the AGV work assignment
   * with the specified inWorkAssignmentGkey.
   */
  @NotNull
  public static Map<String, Object> createCanceledAgvOrdersMessageMap(@NotNull final Long inWorkAssignmentGkey) {
    // Builds a pending-rejection message holding only the adapter id and WA reference; nothing is
    // read from the database.
    final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType(
        "autodb",
        "teams");
    final EciMessageMutator eciMessageMutator =
        new EciMessageMutator("agv_orders_pending_rejection")
            .setEciMessageField("eciAdapterId", eciAdapterId)
            .setEciMessageField("AGVORD_WAREF", inWorkAssignmentGkey);
    return eciMessageMutator.getEciMessage();
  }

  /**
   * Create and return the ASC ORDERS pending rejection message for the ASC work assignment
   * with the specified inWorkAssignmentGkey.
   */
  @NotNull
  public static Map<String, Object> createCanceledAscOrdersMessageMap(@NotNull final Long inWorkAssignmentGkey) {
    // Same two fields as the AGV variant, under the ASC message type and the ASCORD_WAREF key.
    final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType(
        "autodb",
        "teams");
    final EciMessageMutator eciMessageMutator =
        new EciMessageMutator("asc_orders_pending_rejection")
            .setEciMessageField("eciAdapterId", eciAdapterId)
            .setEciMessageField("ASCORD_WAREF", inWorkAssignmentGkey);
    return eciMessageMutator.getEciMessage();
  }

  /**
   * Create and return the ASC WA UPDATE message Map carrying error details for the
   * ASC work assignment with the specified GKEY.
   */
  @NotNull
  public static Map<String,Object> createAscWaUpdateMessageMap(
      final @NotNull Long inAscWaGkey, final @NotNull String inWaErrorDetails) {
    // Only the adapter id, WA reference and error text are sent; no WA data is looked up.
    final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType(
        "autodb",
        "teams");
    return new EciMessageMutator("asc_wa_update_error_details")
         .setEciMessageField("eciAdapterId", eciAdapterId)
        .setEciMessageField("ASCORD_WAREF", inAscWaGkey)
        .setEciMessageField("eciErrorDetails", inWaErrorDetails)
        .getEciMessage();
  }

  /**
   * The AGV WA UPDATE (error details) counterpart of {@link #createAscWaUpdateMessageMap(Long, String)}.
   */
  @Nullable
  public static Map<String,Object> createAgvWaUpdateMessageMap(final @NotNull Long inAgvWaGkey, final @NotNull String inWaErrorDetails) {
    // Mirrors the ASC variant with the AGV message type and the AGVORD_WAREF key.
    final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType(
        "autodb",
        "teams");
    return new EciMessageMutator("agv_wa_update_error_details")
        .setEciMessageField("eciAdapterId", eciAdapterId)
        .setEciMessageField("AGVORD_WAREF", inAgvWaGkey)
        .setEciMessageField("eciErrorDetails", inWaErrorDetails)
        .getEciMessage();
  }


  /**
   * Direction of an ASC move relative to the block; it decides which side of an ASC order gets
   * vehicle data and how twin lifts are ordered.
   */
  public enum MoveDirection {

    INBOUND, OUTBOUND, INTRASTACK, UNSUPPORTED

  }

  /**
   * Tests in a fixed order, OUTBOUND, then INBOUND, then INTRASTACK, with UNSUPPORTED as the
   * fallback; because && binds tighter than ||, each position test needs both the transfer-zone
   * and the ASC-position check. Example: purpose TRANSFER_IN with a destination that is an ASC
   * transfer zone still yields OUTBOUND, since the outbound test wins; a null purpose with neither
   * position a transfer zone yields UNSUPPORTED.
   */
  @NotNull
  public static MoveDirection getMoveDirection(
          final @Nullable String inEciDestination,
          final @Nullable String inAutoDbOrigin,
          final @Nullable WaMovePurposeEnum inWaMovePurposeEnum) {

    MoveDirection moveDirection;

    // The move purpose is checked as well as the positions,
    // as the positions may not be configured in line with the move direction.
    if ((WaMovePurposeEnum.TRANSFER_OUT.equals(inWaMovePurposeEnum)) ||
        AutoDbPositionHelper.isTransferZone(inEciDestination) && AutoDbPositionHelper.isAscPosition(inEciDestination)) {
      // If transfer out (Outbound), the AUTODB_DESTINATION is the transfer zone
      moveDirection = MoveDirection.OUTBOUND;
    } else if (WaMovePurposeEnum.TRANSFER_IN.equals(inWaMovePurposeEnum) ||
        AutoDbPositionHelper.isTransferZone(inAutoDbOrigin) && AutoDbPositionHelper.isAscPosition(inAutoDbOrigin)) {
      // If transfer in, the AUTODB_ORIGIN is the transfer zone
      moveDirection = MoveDirection.INBOUND;
    } else if (inWaMovePurposeEnum != null && AscMove.isIntrastack(inWaMovePurposeEnum)) {
      moveDirection = MoveDirection.INTRASTACK;
    } else {
      moveDirection = MoveDirection.UNSUPPORTED;
    }
    return moveDirection;
  }

  /**
   * Transforms the unit's basic length and a slot on carriage into the ASC position on truck;
   * inTransferOutFlag true reads the WI position's slot, false the unit's current position slot. A
   * null basic length, or a transform result that is not a Short, gives null.
   */
  @Nullable
  private static Short getPosOnTruckWhenVehicleTypeUtrOrAutoTruck(
      final @NotNull String inEciAdapterId,
      final @NotNull ValueSource inWiValues,
      final boolean inTransferOutFlag) {

    EquipBasicLengthEnum equipType =
        (EquipBasicLengthEnum)inWiValues.getFieldValue(UnitField.WI_EQTYPE_BASIC_LENGTH);
    if (equipType == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format(
            "cannot find the position on the truck for WI(%s) because equipment type is null",
            inWiValues.getFieldValue(MovesField.WI_GKEY)));
      }
      return null;
    }

    // A fresh ValueObject holds only the two inputs the ECI_ASC_POS_ON_TRUCK transform reads.
    ValueObject inputValues = new ValueObject("");
    inputValues.setFieldValue(UnitField.WI_EQTYPE_BASIC_LENGTH, equipType);


    //
    // For transfer out, the slot on carriage of the WI position is used;
    // otherwise the slot on carriage of the unit's current position.
    Object slotOnCarriageValue = inWiValues.getFieldValue(inTransferOutFlag ? UnitField.WI_POS_SLOT_ON_CARRIAGE: UnitField.WI_UFV_POS_SLOT_ON_CARRIAGE);
    inputValues.setFieldValue(ControlField.POS_SLOT_ON_CARRIAGE, slotOnCarriageValue);
    Object ascPosOnTruck = EciExtensionUtils.transformN4ToEci(
        inEciAdapterId, EciBizMetafield.ECI_ASC_POS_ON_TRUCK, inputValues);
    if (ascPosOnTruck instanceof Short) {
      return (Short)ascPosOnTruck;
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format(
          "cannot find the position on the truck for WI(%s) because ascPosOnTruck(%s) is not as a short value",
          inWiValues.getFieldValue(MovesField.WI_GKEY),
          ascPosOnTruck));
    }
    return null;
  }

  /**
   * Whether the AGV is unladen and the origin is a QC transfer point.
   */
  private static boolean isUnladenAgvReceiveAtQc(@NotNull final ValueSource inWiValues) {

    // The move stage is tested before the origin, so a QC transfer point origin counts only when
    // the stage is not laden.
    if (AutoDbWorkInstructionUtil.isCheLadenBasedOnMoveStage((WiMoveStageEnum)inWiValues.getFieldValue(MovesField.WI_MOVE_STAGE))) {
      //If just loaded, then there will be containers onboard.
      return false;
    }

    final String originTz = (String)inWiValues.getFieldValue(EciBizMetafield.ECI_WI_ORIGIN);
    // Example: a non-laden stage with ECI_WI_ORIGIN at a QC transfer point returns true; the same
    // origin at an RC transfer point returns false here but true in isUnladenAgvReceiveAtQcOrRgc.
    final boolean isQcDischarge = AutoDbPositionHelper.isQcTp(originTz);
    if (isQcDischarge && LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("detected unladen AGV QC discharge order from(%s)", originTz));
    }
    return isQcDischarge;
  }

  /**
   * If the origin position/transfer zone of value source is either qc or rc then WI Equipment will be empty and containerID will be null
   */
  private static boolean isUnladenAgvReceiveAtQcOrRgc(@NotNull final ValueSource inWiValues) {

    if (AutoDbWorkInstructionUtil.isCheLadenBasedOnMoveStage((WiMoveStageEnum) inWiValues.getFieldValue(MovesField.WI_MOVE_STAGE))) {
      //If just loaded, then there will be containers onboard.
      return false;
    }

    final String originTz = (String) inWiValues.getFieldValue(EciBizMetafield.ECI_WI_ORIGIN);

    // Adds RC transfer points to the QC test; callers use this result only for the AGVORD_DESTDOOR
    // values, not for container ids.
    final boolean isQcOrRcDischarge = AutoDbPositionHelper.isQcTp(originTz) || AutoDbPositionHelper.isRcTp(originTz);

    if (isQcOrRcDischarge && LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("detected unladen AGV discharge order from(%s)", originTz));
    }

    return isQcOrRcDischarge;
  }

  /**
   * Creates the failure without throwing it; callers throw it, and its message names the position
   * type and the offending position.
   */
  @NotNull
  private static EciFailure newInvalidPositionGenerationException(
      @NotNull final String inPositionType,
      @NotNull final String inOffendingAutoDbPosition) {
    return EciFailure.createFailure(
        ControlPropertyKeys.ECI_PROCESSING_ERROR,
        null,
        String.format("invalid %s AutoDb position(%s) generated",
            inPositionType,
            inOffendingAutoDbPosition));
  }

  /**
   * Runs the adapter's peer-vehicle-type transform on the WI gkey and direction flag; a result
   * that converts to null becomes 0 with an error log, so callers always get a number.
   */
  private static short getAutoDbAscOrdersPeerVehicleType(
      @NotNull final String inEciAdapterId,
      @NotNull final Long inWiGkey,
      final boolean  inTransferOutFlag) {
    final ValueObject inputValues = new ValueObject("");
    inputValues.setFieldValue(MovesField.WI_GKEY, inWiGkey);
    inputValues.setFieldValue(EciBizMetafield.ECI_ASC_ORDER_TRANSFER_OUT_FLAG, inTransferOutFlag);
    Object ascPeerVehicleTypeObject =
        EciExtensionUtils.transformN4ToEci(inEciAdapterId, EciBizMetafield.ECI_ASC_ORDER_PEER_VEHICLE_TYPE, inputValues);
    Short ascPeerVehicleType = EciMessageAccessor.convertValueType(Short.class, ascPeerVehicleTypeObject);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format(
          "field(%s) transformer returned(%s) for WI(%s) direction(%s)",
          EciBizMetafield.ECI_ASC_ORDER_PEER_VEHICLE_TYPE,
          ascPeerVehicleType,
          inWiGkey,
          inTransferOutFlag));
    }
    if (ascPeerVehicleType == null) {
      LOGGER.error(String.format(
          "returning ASC_VEHICLE_TYPE(%s) because field transformer failed to return a reasonable value for WI(%s) direction(%s)",
          (short) 0,
          inWiGkey,
          inTransferOutFlag));

      ascPeerVehicleType =  (short) 0;
    }
    return ascPeerVehicleType;
  }

  /**
   * Runs the peer-vehicle-id transform with the same inputs; null or any non-String result gives
   * null, logged only at debug level.
   */
  private static String getAutoDbAscOrdersPeerVehicleId(
          @NotNull final String inEciAdapterId,
          @NotNull final Long inWiGkey,
          final boolean inTransferOutFlag) {
    final ValueObject inputValues = new ValueObject("");
    inputValues.setFieldValue(MovesField.WI_GKEY, inWiGkey);
    inputValues.setFieldValue(EciBizMetafield.ECI_ASC_ORDER_TRANSFER_OUT_FLAG, inTransferOutFlag);


    Object ascPeerVehicleId =
            EciExtensionUtils.transformN4ToEci(inEciAdapterId, EciBizMetafield.ECI_ASC_ORDER_PEER_VEHICLE_ID, inputValues);
    if (ascPeerVehicleId == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("peer vehicle Id not found for ASC work instruction gkey=(%s)", inWiGkey));
      }
      return null;
    } else if (!(ascPeerVehicleId instanceof String)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("value holder returned. peer vehicle Id not found for ASC work instruction gkey=(%s)", inWiGkey));
      }
      return null;
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format(
              "field (%s) transformer returned (%s) for WI (%s) direction (out is true) (%s)",
              EciBizMetafield.ECI_ASC_ORDER_PEER_VEHICLE_ID,
              ascPeerVehicleId,
              inWiGkey,
              inTransferOutFlag));
    }

    return (String) ascPeerVehicleId;
  }

  /**
   * Skips the lookup only for a lone DI that is not ITV_RECEIVE; two value sources, any WI, or an
   * ITV_RECEIVE DI go through loadQcWqStatusAndWiStatusMessageMaps. The collection must not be
   * empty, since its first element is read unconditionally.
   */
  private static void loadQcWqStatusAndWiStatusIfNeeded(
      @NotNull final UserContext inUserContext,
      @NotNull final Collection<ValueSource> inWiOrDiValuesCollection,
      @NotNull final Collection<Map<String, Object>> inEciWiUpdatesMessageList,
      @NotNull final Collection<Map<String, Object>> inEciQcWorkQueueStatusUpdatesMessageList
  ) throws BizViolation {
    // Lookup and add QC work queue status and WI information to the ECI message if needed
    final ValueSource valueSource = inWiOrDiValuesCollection.iterator().next();
    if (// If a single non-ITV_RECEIVE drive instruction, then we do not update the status of the work queue.
        //
           1 == inWiOrDiValuesCollection.size() &&
           null != valueSource.getFieldValue(ControlField.DI_GKEY) &&
           !DriveInstructionTypeEnum.ITV_RECEIVE.equals(valueSource.getFieldValue(ControlField.DI_TYPE))) {
      return;
    }

    loadQcWqStatusAndWiStatusMessageMaps(
        inUserContext,
        inEciWiUpdatesMessageList,
        inEciQcWorkQueueStatusUpdatesMessageList,
        inWiOrDiValuesCollection);
  }

  /**
   * Repositioning and servicing WAs are always DI based; ITV_RECEIVE is DI based only when a DI is
   * linked, which needs an open session; every other purpose, null included, is WI based.
   */
  private static boolean isDiBasedOrder(final @NotNull ValueSource inWaValues) {
    final Long waGkey = (Long)inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY);
    WaMovePurposeEnum waMovePurposeEnum =
        (WaMovePurposeEnum)inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
    if (WaMovePurposeEnum.ITV_REPOSITION.equals(waMovePurposeEnum) ||
      WaMovePurposeEnum.ITV_SERVICING.equals(waMovePurposeEnum)) {
      return true;
    } else if (WaMovePurposeEnum.ITV_RECEIVE.equals(waMovePurposeEnum)) {
      // An ITV receive is DI based if a DI is linked to the work assignment.
      final DriveInstruction di = DriveInstruction.findBy(waGkey);
      return di != null;
    } else {
      return false;
    }
  }

  /*
     For outbound twin lift moves, returns the index of the unit planned to container truck position 3:
     the first unit if its destination truck position is 3, otherwise the second unit.
   */
  private static int getIndexOfUnitPlannedToContainerTruckPosition3(@NotNull final Number inDestPosOnTruck1,
                                                                    @NotNull final List<ValueSource> inWiValuesList) {

    // Example: destination positions {3, 1} return 0 and {1, 3} return 1; only the first position
    // is tested, so {2, 2} also returns 1.
    int returnIndex = 0;

    if (inDestPosOnTruck1.intValue() != 3) {
      returnIndex = 1;
    }

    String containerId1 = (String)inWiValuesList.get(returnIndex).getFieldValue(UnitField.WI_UNIT_ID);

    LOGGER.debug("For outbound twin lift asc move, CONTAINER_ID will be set with value: " + containerId1 + ", as it is closer to waterside.");

    return returnIndex;
  }

  /*
   For intrastack/inbound, get the index of the unit planned closest to waterside, based on the destination
   ASC bins of the two ASC moves and the association of the block's water side transfer zone.
   If either destination bin is unknown, the unit of the first ASC move is used.
   */
  private static int getIndexOfUnitPlannedClosestToWS(@NotNull final UserContext inUserContext,
                                                      @NotNull final List<ValueSource> inWiValuesList) throws BizViolation {

    int returnIndex = 0;
    // WI_POS_BIN holds the destination bin gkeys; if either is null the index stays 0 and no
    // transaction is opened.
    Long destPos1BinGkey = (Long)inWiValuesList.get(0).getFieldValue(UnitField.WI_POS_BIN);
    Long destPos2BinGkey = (Long)inWiValuesList.get(1).getFieldValue(UnitField.WI_POS_BIN);

    if (destPos1BinGkey != null && destPos2BinGkey != null) {

      // Example: with a ROWLOW waterside zone and destination rows 4 and 2, unit 1 is not closer,
      // so index 1 is returned.
      if (!isUnit1DestCloserToWSThanUnit2Dest(inUserContext, destPos1BinGkey, destPos2BinGkey,
            inWiValuesList)) {
        returnIndex = 1;
      }

      String containerId1 = (String)inWiValuesList.get(returnIndex).getFieldValue(UnitField.WI_UNIT_ID);

      LOGGER.debug("For inbound/intrastack twin lift asc move, CONTAINER_ID will be set with value: " + containerId1 + ", as it is closer to waterside.");
    }

    return returnIndex;
  }

  /*
   Compares the destination rows of the two units. With a ROWLOW water side transfer zone, the unit planned to the
   lower row is closer to waterside; with ROWHIGH, the unit planned to the higher row.
   Otherwise, or without a water side transfer zone, unit 1 is taken as the closer one.
   */
  private static boolean isUnit1DestCloserToWSThanUnit2Dest(@NotNull final UserContext inUserContext,
                                                            @NotNull final Long inDest1PosBinGkey,
                                                            @NotNull final Long inDest2PosBinGkey,
                                                            @NotNull final List<ValueSource> inWiValuesList
                                                            )  throws BizViolation {

    // Loads both destination bins in one transaction; the block is the level-2 ancestor of the
    // first destination only, and the second destination's block is never looked up.
    CarinaPersistenceCallback<Boolean> persistenceCallback = new CarinaPersistenceCallback<Boolean>() {
      @Override
      protected void doInTransaction() {
        AbstractBin destinationPos1Bin = (AbstractBin)HibernateApi.getInstance().get(AbstractBin.class,
            inDest1PosBinGkey);
        AbstractBin destinationPos2Bin = (AbstractBin)HibernateApi.getInstance().get(AbstractBin.class,
            inDest2PosBinGkey);

        StackBlock ascBlock = StackBlock.hydrate(destinationPos1Bin.findAncestorBinAtLevel(2L).getAbnGkey());
        AbstractBin waterSideTransferZoneBin = getWsTzFromStackBlockBin(ascBlock);
        // Starts as true, so without a waterside transfer zone, or with an association other than
        // ROWLOW or ROWHIGH, unit 1 stays first.
        boolean isUnit1DestCloserToWSThanUnit2Dest = true;

        if (waterSideTransferZoneBin != null) {

          TZBlockAssociationEnum wsTzAssociation = TransferZoneAssociation.getTZAssociationEnum(waterSideTransferZoneBin);
          YardStack destPos1Stack = YardStack.downcast(destinationPos1Bin);
          YardStack destPos2Stack = YardStack.downcast(destinationPos2Bin);

          if (TZBlockAssociationEnum.ROWLOW.equals(wsTzAssociation)) {
            // The Long row indexes are unboxed and compared strictly, so equal rows give false
            // under either association and the second unit goes first; for example, ROWHIGH with
            // rows 5 and 5 returns false.
            isUnit1DestCloserToWSThanUnit2Dest = getRowIndexFromYardStack(destPos1Stack) < getRowIndexFromYardStack(destPos2Stack);
          } else if (TZBlockAssociationEnum.ROWHIGH.equals(wsTzAssociation)) {
            isUnit1DestCloserToWSThanUnit2Dest = getRowIndexFromYardStack(destPos1Stack) > getRowIndexFromYardStack(destPos2Stack);
          }

          String unit1Id = (String)inWiValuesList.get(0).getFieldValue(UnitField.WI_UNIT_ID);
          String unit2Id = (String)inWiValuesList.get(1).getFieldValue(UnitField.WI_UNIT_ID);

          LOGGER.debug("Water side transfer zone association: " + wsTzAssociation + ", " + unit1Id + " planned to destination row index: " +
              getRowIndexFromYardStack(destPos1Stack) + ", " + unit2Id + " planned to destination row index: " + getRowIndexFromYardStack(destPos2Stack));
        }
        setResult(isUnit1DestCloserToWSThanUnit2Dest);
      }
    };
    PersistenceTemplate<Boolean> persistenceTemplate = new PersistenceTemplate(inUserContext);
    MessageCollector messageCollector = persistenceTemplate.invoke(persistenceCallback);
    if (messageCollector.hasError()) {
      throw CarinaUtils.convertToBizViolation(messageCollector);
    } else {
      // A null result is read as false; a collector error is rethrown as a BizViolation.
      if (persistenceTemplate.getResult() != null) {
        return (Boolean)persistenceTemplate.getResult();
      } else {
        return false;
      }
    }
  }

  /**
   * Get Water side transfer zone from Block bin
   *
   * @param inStackBlock
   * @return water side transfer zone bin
   */
  private static AbstractBin getWsTzFromStackBlockBin(@NotNull StackBlock inStackBlock) {
    // Returns, in list order, the first associated transfer zone bin that argoYardUtils reports as
    // the block's waterside zone, or null if none qualifies.
    List<TransferZoneAssociation> tzs = TransferZoneAssociation.findAllTZAssociationsForStowageBin(inStackBlock.getAbnGkey());
    IArgoYardUtils argoYardUtils = (IArgoYardUtils)Roastery.getBean("argoYardUtils");
    for (TransferZoneAssociation tz : tzs) {
      AbstractBin tzBin = tz.getTzaTransferZoneBin();
      if (argoYardUtils.isBlockWatersideTransferZone(tzBin)) {
        return tzBin;
      }
    }
    return null;
  }

  /**
   * Get row index of the stack bin
   *
   * @param inYardStack
   * @return row index
   */
  private static Long getRowIndexFromYardStack(@NotNull YardStack inYardStack) {
    // The row index is read from the stack's yard section.
    return inYardStack.getYardSection().getAsnRowIndex();
  }

  /**
   *
   * @param inUserContext
   * @param inValueSource
   * @param inMoveDirection
   * @return true, if the previous (inbound) or next (outbound) work instruction is an autotruck work instruction;
   *         false otherwise or if it cannot be determined.
   *
   * @throws BizViolation
   */

  private static boolean isPeerVehicleAutoTruck(@NotNull final UserContext inUserContext,
                                                @NotNull final ValueSource inValueSource, @NotNull final MoveDirection inMoveDirection)
                                                throws BizViolation {
    // Inbound moves check the previous WI and outbound moves the next WI; INTRASTACK has no peer
    // WI and gives false.
    CarinaPersistenceCallback<Boolean> persistenceCallback = new CarinaPersistenceCallback<Boolean> () {
      @Override
      protected void doInTransaction() {
        Long wiGkey = (Long)inValueSource.getFieldValue(MovesField.WI_GKEY);
        @SuppressWarnings("Convert2Diamond")
        WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
        // When no WI is hydrated no result is set, and the caller reads that as false.
        if (wi != null) {

          WorkInstruction itvWi;
          if (MoveDirection.INBOUND.equals(inMoveDirection)) {
            itvWi = wi.getPreviousWorkInstruction();
          } else if (MoveDirection.OUTBOUND.equals(inMoveDirection)) {
            itvWi = wi.getNextWorkInstruction();
          } else {
            itvWi = null;
          }

          boolean isAutoTruckWi = itvWi != null && itvWi.isAutoTruckWorkInstruction();
          LOGGER.info(String.format
                  ("Carry Wi dispatched to autotruck = (%s) for (%s)", isAutoTruckWi, wi.describeWi()));
          setResult(isAutoTruckWi);

        }
      }
    };
    PersistenceTemplate<Boolean> persistenceTemplate = new PersistenceTemplate(inUserContext);
    MessageCollector messageCollector = persistenceTemplate.invoke(persistenceCallback);

    // Unlike the other lookups here, a collector error is logged and returned as false instead of
    // being thrown.
    if (  messageCollector.hasError()) {
      LOGGER.error("isPeerVehicleAutoTruck: Could not find the peer vehicle type");
      return false;
    } else  {
      if (  persistenceTemplate.getResult() != null) {
        return (Boolean)persistenceTemplate.getResult();
      } else {
        return false;
      }
    }
  }

  /**
   * Suppresses default constructor, ensuring non-instantiability.
   */
  private AutoDbOrderGenerator() {
  }

  private static final Logger LOGGER = Logger.getLogger(AutoDbOrderGenerator.class);
  /**
   * Compound metafield from a DI through its work assignment to the CHE gkey; it is part of the DI
   * field list loaded in loadWiOrDiValuesForWa.
   */
  private static final MetafieldId DI_CHE_WA_CHE_GKEY =
      MetafieldIdFactory.getCompoundMetafieldId(ControlField.DI_WORK_ASSIGNMENT, ControlCompoundField.WA_CHE_GKEY);
  /**
   * DI-to-WA CHE short name, sent as AGVORD_CHEID for DI-based AGV orders.
   */
  private static final MetafieldId DI_CHE_WA_CHE_SHORT_NAME =
      MetafieldIdFactory.getCompoundMetafieldId(ControlField.DI_WORK_ASSIGNMENT, ControlCompoundField.WA_CHE_SHORT_NAME);
  /**
   * DI-to-WA CHE kind, loaded with the other DI fields so the DI value object carries the CHE
   * kind.
   */
  private static final MetafieldId DI_CHE_WA_CHE_KIND_ENUM =
      MetafieldIdFactory.getCompoundMetafieldId(ControlField.DI_WORK_ASSIGNMENT, ControlCompoundField.WA_CHE_KIND_ENUM);
  /**
   * Format for the debug line logged in getWaValues when the job step manager returns no projected
   * end time; %s takes the WA gkey.
   */
  private static final String LOGMSG_TEMPLATE_NULL_JSM_PLANNED_COMPLETION_TIME =
      "the JSM reports a null planned completion time for ASC WA GKEY(%s); setting it to current system time plus 1 minute";
}
