/*
 * Builds yard-crane transport order messages (the "yc_transport_orders" maps) from work assignment
 * (WA), work instruction (WI) and drive instruction (DI) data. getWaValues reads the WA fields
 * and, for an ASC, adds a planned completion time. loadWiOrDiValuesForWa then loads the move
 * values, using transformPositionsFromWi and evaluateAttachChassisForWiUnit to add ECI origin and
 * destination positions, truck details and chassis details. createNewAscOrdersMessageMap turns
 * those two results into a new or cancelling order, so it must run after both. Separate paths
 * build an order from a command queue record and a minimal cancel message. The class holds no
 * mutable state, and each public method resolves the ECI adapter id itself through
 * getEnabledAdapterId.
 */
package com.talbero.control.eci.yardcrane.util;

import com.google.common.collect.ImmutableMap;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ArgoRefField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Chassis;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.tls.CardinalDirectionEnum;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.EciFailure;
import com.talbero.control.eci.api.IEciOrderFromEciCommandGenerator;
import com.talbero.control.eci.client.api.IEciClientPropertyReader;
import com.talbero.control.eci.client.util.EciClientUtils;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.gateway.api.IEciFacade;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.yardcrane.api.IYcPosition;
import com.talbero.control.esb.yardcrane.impl.YcPosition;
import com.talbero.control.esb.yardcrane.transformers.outbound.YardCraneTOFromCQGenerator;
import com.talbero.control.esb.yardcrane.util.YcHelper;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateFactoryBase;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.ValueMap;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.inventory.InventoryBizMetafield;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitEquipment;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.RoadField;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static-only utility: the private constructor blocks instances, and each query method opens its
 * own PersistenceTemplate transaction, so callers do not need an open session.
 */
public final class YardCraneTransportOrderGenerator {

    /**
     * Query the Work Assignment table for the specified fields and return the
     * results as a ValueObject.
     * <p/>
     * Also does some post processing.
     *
     * @param inUserContext This will be used for query building
     * @param inWaGkey      The WA to query by
     * @param inMetafieldIds An array of fields to select
     * @return Query result as a ValueObject
     * @throws BizViolation if there is a SQL error or a general error in the transaction
     */
    @NotNull
    public static ValueSource getWaValues(@NotNull final UserContext inUserContext,
                                          @NotNull final Serializable inWaGkey,
                                          @NotNull final MetafieldId... inMetafieldIds) throws BizViolation {
        // The guard avoids building the Arrays.asList and format string when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("querying WA(%s) fields(%s) using(%s)", inWaGkey, Arrays.asList(inMetafieldIds), inUserContext));
        }

        // The callback runs inside the transaction opened by persistenceTemplate.invoke; its value
        // goes out through setResult and is read back after the invoke by getResult.
        final CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
            protected void doInTransaction() {

                // Loads the WA entity by its gkey, so the selected fields and the CHE navigation
                // below come from current persisted state.
                WorkAssignment workAssignment = WorkAssignment.hydrate(inWaGkey);

                // Only the metafields the caller asked for are copied into the value object; the
                // planned completion time below is added on top of them.
                ValueObject vao = workAssignment.getValueObject(new MetafieldIdList(inMetafieldIds));

                final Che che = workAssignment.getWorkassignmentChe();
                final CheKindEnum cheKindEnum = che.getCheKindEnum();
                // Only ASC work assignments get ECI_ASC_ORDER_PLANNED_COMPLETION_TIME; for any
                // other CHE kind the returned values lack that field, and
                // createNewAscOrdersMessageMap then sends a null YCTRO_PTA.
                if (CheKindEnum.ASC.equals(cheKindEnum)) {

                    IJobStepManager jobStepManager = (IJobStepManager) Roastery.getBean("jobStepManager");
                    // The job step manager's projected end time for this WA is preferred; null
                    // triggers the fallback below.
                    Date plannedCompletionTime = jobStepManager.findProjectedEndTime(workAssignment);

                    Date dateToUse;
                    if (plannedCompletionTime != null) {
                        dateToUse = plannedCompletionTime;
                    } else {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format(LOGMSG_TEMPLATE_NULL_JSM_PLANNED_COMPLETION_TIME, inWaGkey));
                        }
                        // The fallback is the current time plus 60000 ms, i.e. one minute later;
                        // at a clock reading of 1,000,000 ms the value would be 1,060,000 ms.
                        dateToUse = new Date(ArgoUtils.timeNowMillis() + 60000L);
                    }

                    // PTA (planned time of arrival), which is used for the YCTRO_PTA field, is really a planned completion time
                    vao.setFieldValue(EciBizMetafield.ECI_ASC_ORDER_PLANNED_COMPLETION_TIME, new Timestamp(dateToUse.getTime()));
                }

                // Handing the value object to setResult is what makes it available to getResult
                // after invoke returns.
                setResult(vao);
            }
        };

        // create PersistenceTemplate instance, which caches and manages session and transactions.
        final PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);

        // invoke the transaction
        MessageCollector messageCollector = persistenceTemplate.invoke(persistenceCallback);

        // if persistence failure occurred, then throw BizViolation
        if (messageCollector.hasError()) {
            // Any error collected during the transaction becomes a BizViolation, so a caller never
            // receives a partial result from a failed query.
            throw CarinaUtils.convertToBizViolation(messageCollector);
        }

        // The ValueObject set in the callback is returned as a ValueSource for read-only use by
        // later steps.
        return (ValueSource) persistenceTemplate.getResult();
    }

    /**
     * Appends move values for one WA to inOutWiOrDiValues without clearing it. Reposition purposes
     * yield at most one DI entry, and the caller must supply the WA gkey, CHE, move purpose and
     * status in inWaValues. Other purposes yield one entry per WI that references the WA as either
     * its CHE or its ITV assignment.
     */
    public static void loadWiOrDiValuesForWa(@NotNull final UserContext inUserContext,
                                             @NotNull final Collection<ValueSource> inOutWiOrDiValues,
                                             @NotNull final ValueSource inWaValues) throws BizViolation {

        // The cast requires WORKASSIGNMENT_GKEY to hold a Long; it is used as the query key and in
        // every log line below.
        final Long waGkey = (Long) inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("loadWiOrDiValuesForWa(%s)", waGkey));
        }

        final CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
            protected void doInTransaction() {

                // A fresh list is built per transaction, so the result is an empty collection
                // rather than null when nothing matches.
                final Collection<ValueSource> wiOrDiValues = new LinkedList<>();


                // The CHE is loaded from its key in the WA values; its kind decides in
                // transformPositionsFromWi whether positions are computed at all.
                final Che che = Che.hydrate((Serializable) inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_CHE));

                final CheKindEnum waCheKindEnum = (CheKindEnum) inWaValues.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM);
                WaMovePurposeEnum waMovePurposeEnum = (WaMovePurposeEnum) inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
                WaStatusEnum waStatus = (WaStatusEnum) inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
                // ABORTED and REJECTED are treated alike, but only the reposition branch acts on
                // this flag.
                final boolean isRejectedOrAborted = WaStatusEnum.ABORTED.equals(waStatus) || WaStatusEnum.REJECTED.equals(waStatus);

                // ITV_REPOSITION and CHE_REPOSITION moves have no WI; their positions come from
                // the drive instruction attached to the WA.
                if (WaMovePurposeEnum.ITV_REPOSITION.equals(waMovePurposeEnum) ||
                        WaMovePurposeEnum.CHE_REPOSITION.equals(waMovePurposeEnum)) {
                    LOGGER.debug(String.format("WA(%d) is reposition move ", waGkey));

                    if (isRejectedOrAborted) {
                        LOGGER.debug(String.format("WA(%d) has status(%s); no order will be generated", waGkey, waStatus.getKey()));

                        // Returning an empty collection here means the caller's collection is left
                        // unchanged for a rejected or aborted reposition, so no order can be built
                        // from it.
                        setResult(wiOrDiValues);
                        return;
                    }

                    // A reposition WA must have a drive instruction; without one the transaction
                    // fails with an ECI processing error rather than producing an order without
                    // positions.
                    final DriveInstruction driveInstruction = DriveInstruction.findBy(waGkey);
                    if (driveInstruction == null) {
                        throw BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, "reposition move with no drive instruction");
                    }

                    // The compound DI fields reach the CHE gkey, short name and kind through the
                    // DI's work assignment; createNewAscOrdersMessageMap reads
                    // DI_CHE_WA_CHE_SHORT_NAME as the CHE name when no WI gkey is present.
                    ValueObject valueObject = driveInstruction.getValueObject(
                            new MetafieldIdList(
                                    ControlField.DI_WORK_ASSIGNMENT,
                                    ControlField.DI_GKEY,
                                    DI_CHE_WA_CHE_GKEY,
                                    DI_CHE_WA_CHE_SHORT_NAME,
                                    DI_CHE_WA_CHE_KIND_ENUM,
                                    ControlField.DI_STATUS
                            )
                    );

                    // YcHelper fills the ECI origin and destination positions on the DI value
                    // object, the counterpart of transformPositionsFromWi for WIs.
                    YcHelper.transformPositionsFromDi(valueObject, driveInstruction, inUserContext);

                    wiOrDiValues.add(valueObject);
                    setResult(wiOrDiValues);

                } else {

                    // The disjunction matches WIs where this WA is either the CHE assignment or
                    // the ITV assignment, so a crane WA and a truck WA both find their WIs.
                    final DomainQuery workInstructionQuery = QueryUtils.createDomainQuery("WorkInstruction")
                            .addDqPredicate(PredicateFactoryBase.disjunction()
                                    .add(PredicateFactory.eq(MovesField.WI_CHE_WORK_ASSIGNMENT, waGkey))
                                    .add(PredicateFactory.eq(MovesField.WI_ITV_WORK_ASSIGNMENT, waGkey)));

                    final Collection<WorkInstruction> wiList = (Collection<WorkInstruction>) getHibernateApi().findEntitiesByDomainQuery(workInstructionQuery);
                    // A null or empty query result leaves wiOrDiValues empty, which still reaches
                    // setResult below.
                    if (wiList != null && !wiList.isEmpty()) {

                        for (WorkInstruction workInstruction : wiList) {

                            // The selected fields include everything later read by
                            // createNewAscOrdersMessageMap: WI gkey, CHE and ITV short names, unit
                            // id, equipment type id and its length and height in mm, and the UFV
                            // gkey.
                            ValueObject valueObject = workInstruction.getValueObject(
                                    new MetafieldIdList(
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
                                            WI_EQTYPE_HEIGHT_MM,
                                            WI_EQTYPE_LENGTH_MM,
                                            WI_EQTYPE_ID,
                                            ControlCompoundField.WI_CHE_WA_CHE_SHORT_NAME,
                                            ControlCompoundField.WI_ITV_WA_CHE_SHORT_NAME,
                                            MovesField.WI_DOOR_DIRECTION,
                                            MovesCompoundField.WI_WQ_SHIFT_POW_NAME,
                                            UnitField.WI_UFV_POS_LOC_TYPE,
                                            UnitField.WI_UFV_POS_BIN,
                                            UnitField.WI_UFV_GKEY,
                                            MovesField.WI_POSITION,
                                            UnitField.WI_POS_BIN,
                                            MovesField.WI_ESTIMATED_MOVE_TIME)
                            );

                            // save the WA move purpose and status on the WI values
                            valueObject.setFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM));
                            // The WA move purpose and status must be copied before the next call,
                            // because transformPositionsFromWi reads them from this value object
                            // to choose AGV skips and which truck fields to fill.
                            valueObject.setFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM, inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM));
                            // Adds the ECI origin and destination positions, slot-on-carriage
                            // values, basic length and truck data for this WI.
                            transformPositionsFromWi(inUserContext, valueObject, workInstruction, che);
                            // Adds chassis id and dimensions when the WI's unit carries an
                            // attached chassis.
                            evaluateAttachChassisForWiUnit(valueObject, workInstruction);
                            wiOrDiValues.add(valueObject);
                        }
                    }
                    // Reached for both an empty and a non-empty WI list, so the template always
                    // has a collection to return.
                    setResult(wiOrDiValues);
                }
            }

        };

        // create PersistenceTemplate instance, which caches and manages session and transactions.
        final PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);

        // invoke the transaction
        MessageCollector messageCollector = persistenceTemplate.invoke(persistenceCallback);

        // if persistence failure occurred, then throw BizViolation
        if (messageCollector.hasError()) {
            throw CarinaUtils.convertToBizViolation(messageCollector);
        }

        // The cast matches the collection passed to setResult in every branch of the callback.
        Collection<ValueSource> wiValuesCollection = (Collection<ValueSource>) persistenceTemplate.getResult();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("loadWiOrDiValuesForWa(%s) returns(%s)", waGkey, wiValuesCollection));
        }

        // Results are appended, so entries already in the caller's collection stay in front of the
        // new ones.
        inOutWiOrDiValues.addAll(wiValuesCollection);
    }

    /**
     * Creates a map representing a new (pending) ASC order from the WA values and the single WI or DI values.
     * This method is for ASC only. The generation of the map uses an {@link EciMessageMutator}.
     * <p/>
     * Note it is assumed that ASC only ever has one WI. This way of calculating departure and destination
     * positions is not valid if ASC can have >1 WI.
     *
     * @param inUserContext
     * @param inWaValues
     * @param inWiOrDiValuesCollection
     * @param inIsPendingRejectionOrRejected If true, then this method will generate a rejection order. Otherwise,
     *                                       this method will generate a normal order.
     * @return A new ASC order for the WA gkey, along with extra field(s) needed for preparation for the creation and
     *         sending of the new ASC order, in a Map
     * @throws BizViolation if the collection does not hold exactly one WI or DI value holder
     */
    @NotNull
    public static Map<String, Object> createNewAscOrdersMessageMap(@NotNull final UserContext inUserContext,
                                                                   @NotNull final ValueSource inWaValues,
                                                                   @NotNull final Collection<ValueSource> inWiOrDiValuesCollection,
                                                                   final boolean inIsPendingRejectionOrRejected) throws BizViolation {

        // Exactly one move value is required: a collection with 0 or 2 entries throws before any
        // field is read.
        if (inWiOrDiValuesCollection.size() != 1) {
            throw YcHelper.newBizViolation(String.format("ASC dispatch has %d" +
                    " WIs but only 1 supported currently", inWiOrDiValuesCollection.size()));
        }
        final ValueSource wiOrDiValues = inWiOrDiValuesCollection.iterator().next();

        // The destination must be a YcPosition set earlier by transformPositionsFromWi or the DI
        // transform; the assert only fires when assertions are enabled.
        final IYcPosition destPosition = (IYcPosition) wiOrDiValues.getFieldValue(EciBizMetafield.ECI_WI_DESTINATION);
        assert destPosition != null : String.format("missing entry(%s) in WI value holder(%s)", EciBizMetafield.ECI_WI_DESTINATION, wiOrDiValues);

        // The WI gkey is null for DI values, which is also how the CHE name choice further down
        // tells the two kinds apart.
        final Long wiGkey = (Long)wiOrDiValues.getFieldValue(MovesField.WI_GKEY);

        // The door direction is always sent as "UNKNOWN"; orientation from the WI is not used
        // here.
        final String ascDoorDirectionStr = "UNKNOWN";

        // The origin comes from the same move values; transformPositionsFromWi skips it for an AGV
        // doing ITV_DELIVER.
        final IYcPosition originPosition = (IYcPosition) wiOrDiValues.getFieldValue(EciBizMetafield.ECI_WI_ORIGIN);
        final Number arrivalTruckPos = (Number) wiOrDiValues.getFieldValue(EciBizMetafield.ECI_UNIT_ARRIVAL_TRUCK_POS);
        // Truck positions arrive as any Number and are narrowed to Short; a missing value stays
        // null rather than becoming 0.
        final Short origPosTruckShort = arrivalTruckPos == null ? null : arrivalTruckPos.shortValue();
        final Number departureTruckPos = (Number) wiOrDiValues.getFieldValue(EciBizMetafield.ECI_UNIT_DEPARTURE_TRUCK_POS);
        final Short destPosTruckShort = departureTruckPos == null ? null : departureTruckPos.shortValue();

        final Number arrivalCenterToChassisBackMm = (Number) wiOrDiValues.getFieldValue(EciBizMetafield.ECI_UNIT_ARRIVAL_CENTER_TO_CHASSIS_BACK_MM);
        // Millimetres become centimetres by dividing by 10.0, e.g. 2500 mm gives 250.0 cm; null
        // stays null.
        final Double origCenterToChsBackCm = arrivalCenterToChassisBackMm == null ? null : arrivalCenterToChassisBackMm.doubleValue() / 10.0;
        // Both floor heights are always sent as zero.
        final Short origFloorHeight = (short) 0;
        final Number departureCenterToChassisBackMm = (Number) wiOrDiValues.getFieldValue(EciBizMetafield.ECI_UNIT_DEPARTURE_CENTER_TO_CHASSIS_BACK_MM);
        final Double destCenterToChsBackCm = departureCenterToChassisBackMm == null ? null : departureCenterToChassisBackMm.doubleValue() / 10.0;
        final Short destFloorHeight = (short) 0;

        final Number containerLengthMm = (Number) wiOrDiValues.getFieldValue(WI_EQTYPE_LENGTH_MM);
        // Container length follows the same mm-to-cm rule, e.g. 12192 mm becomes 1219.2 cm.
        final Double containerLengthCm = containerLengthMm == null ? null : containerLengthMm.doubleValue() / 10.0;
        final Number containerHeightMm = (Number) wiOrDiValues.getFieldValue(WI_EQTYPE_HEIGHT_MM);
        final Double containerHeightCm = containerHeightMm == null ? null : containerHeightMm.doubleValue() / 10.0;

        final WaMovePurposeEnum waMovePurposeEnum = (WaMovePurposeEnum) inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("waMovePurposeEnum(%s)", waMovePurposeEnum));
        }

        final String originBlock = originPosition.getBlock();
        final String originBay = originPosition.getRow();
        final String originCell = originPosition.getCol();
        final String originBayType = originPosition.getBayType();
        final String originTier;
        // Set the tier to 1 if missing from N4 and transfer in.
        // Since tier is not used in YC, setting this to 1 will prevent YC queue from being blocked.
        if (WaMovePurposeEnum.TRANSFER_IN.equals(waMovePurposeEnum) &&
                (StringUtils.isEmpty(originPosition.getTier())
                        || originPosition.getTier().equals("0")
                )
                ) {
            originTier = "1";
        } else {
            // Other move purposes keep the origin tier as given, including an empty value or "0";
            // for TRANSFER_IN, "" or "0" becomes "1" while "3" stays "3".
            originTier = originPosition.getTier();
        }

        final String destBlock = destPosition.getBlock();
        final String destBay = destPosition.getRow();
        final String destCell = destPosition.getCol();
        final String destBayType = destPosition.getBayType();
        // The WA purpose key is the default move type; reposition purposes overwrite it with
        // "REPOSITION" below.
        String waMovePurpose = waMovePurposeEnum.getKey();
        // The direction decides the tier rule for the destination and which side of the order gets
        // a looked-up vehicle type.
        final MoveDirection moveDirection = getMoveDirection(waMovePurposeEnum, destBayType);
        final String destTier;

        // Set the tier to 1 if missing from N4 and outbound.
        // Since tier is not used in YC, setting this to 1 will prevent YC queue from being blocked.
        if (MoveDirection.OUTBOUND.equals(moveDirection)
                && (StringUtils.isEmpty(destPosition.getTier())
                || destPosition.getTier().equals("0")
        )
                ) {
            destTier = "1";
        } else {
            destTier = destPosition.getTier();
        }
        if (WaMovePurposeEnum.ITV_REPOSITION.equals(waMovePurposeEnum) ||
                WaMovePurposeEnum.CHE_REPOSITION.equals(waMovePurposeEnum)) {
            //Send REPOSITION move type if it is a reposition move for ITV or CHE
            waMovePurpose = "REPOSITION";
        }

        // The map is filled as a side effect by getYcTransportOrdersPeerVehicleType, which happens
        // only for INBOUND and OUTBOUND moves; for other directions it stays empty and all chassis
        // profile fields are sent as null.
        final Map<MetafieldId, Object> chsProfValues = new HashMap<>(5);
        final String ascOrderOrigVehicleType;
        final String ascOrderDestVehicleType;
        // The yard side of the move is always "UNK"; only the truck side is looked up, with the
        // transfer-out flag true for OUTBOUND and false for INBOUND.
        switch (moveDirection) {
            case OUTBOUND:
                ascOrderOrigVehicleType = YC_TO_UNREAL_VEHICLE_TYPE;
                ascOrderDestVehicleType = getYcTransportOrdersPeerVehicleType(inUserContext, wiGkey, true, chsProfValues);
                break;
            case INBOUND:
                ascOrderOrigVehicleType = getYcTransportOrdersPeerVehicleType(inUserContext,  wiGkey, false, chsProfValues);
                ascOrderDestVehicleType = YC_TO_UNREAL_VEHICLE_TYPE;
                break;
            case INTRASTACK:
                ascOrderOrigVehicleType = YC_TO_UNREAL_VEHICLE_TYPE;
                ascOrderDestVehicleType = YC_TO_UNREAL_VEHICLE_TYPE;
                break;
            // UNSUPPORTED directions fall through here and are sent with "UNK" on both sides after
            // an error log.
            default:
                LOGGER.error(String.format("returning ASC_VEHICLE_TYPE(%s) because cannot determine move" +
                        " direction for WA(%s)", YC_TO_UNREAL_VEHICLE_TYPE, inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY)));
                ascOrderOrigVehicleType = YC_TO_UNREAL_VEHICLE_TYPE;
                ascOrderDestVehicleType = YC_TO_UNREAL_VEHICLE_TYPE;
        }

        // A null adapter id is only logged; the order is still built and carries a null
        // eciAdapterId.
        final String adapterId = getEnabledAdapterId(inUserContext);
        if (adapterId == null) {
            LOGGER.error(String.format("unable to determine ECI AdapterId for(%s)", inUserContext.getScopeCoordinate().getBusinessCoords()));
        }

        final Short origPosOnTruck;
        // For a "UTR" origin the truck position is derived from equipment length and slot on
        // carriage through the ECI extension; otherwise the truck transaction's arrival position
        // is used.
        if (ECI_VEHICLE_TYPE_UTR.equals(ascOrderOrigVehicleType)) {
            origPosOnTruck = getPosOnTruckWhenVehicleTypeUtr(adapterId, wiOrDiValues, ORIGIN);
        } else {
            origPosOnTruck = origPosTruckShort;
        }

        final Short destPosOnTruck;
        // The destination uses the same rule, but with the WI's destination slot on carriage and
        // the departure truck position.
        if (ECI_VEHICLE_TYPE_UTR.equals(ascOrderDestVehicleType)) {
            destPosOnTruck = getPosOnTruckWhenVehicleTypeUtr(adapterId, wiOrDiValues, DESTINATION);
        } else {
            destPosOnTruck = destPosTruckShort;
        }



        // Chassis profile values stay null unless the peer vehicle lookup supplied them.
        Double chsProfileOverLength = null;
        Integer chs1TeuCount = null;
        Integer chs2TeuCount = null;
        Boolean chs1HasCrane = null;
        Boolean chs2HasCrane = null;
        if (!chsProfValues.isEmpty()) {
            if (chsProfValues.get(RoadField.CHPRO_LENGTH_OVERALL) != null) {
                chsProfileOverLength = (Double) chsProfValues.get(RoadField.CHPRO_LENGTH_OVERALL);
                // The overall length is scaled by 100 before sending, e.g. 16.5 becomes 1650.0.
                chsProfileOverLength = chsProfileOverLength * 100;
            }
            if (chsProfValues.get(RoadField.CHPRO_CHASSIS1_TEU) != null) {
                chs1TeuCount = (Integer) chsProfValues.get(RoadField.CHPRO_CHASSIS1_TEU);
            }
            if (chsProfValues.get(RoadField.CHPRO_CHASSIS1_CRANE) != null) {
                chs1HasCrane = (Boolean) chsProfValues.get(RoadField.CHPRO_CHASSIS1_CRANE);
            }
            if (chsProfValues.get(RoadField.CHPRO_CHASSIS2_CRANE) != null) {
                chs2HasCrane = (Boolean)chsProfValues.get(RoadField.CHPRO_CHASSIS2_CRANE);
            }
            if (chsProfValues.get(RoadField.CHPRO_CHASSIS2_TEU) != null) {
                chs2TeuCount = (Integer) chsProfValues.get(RoadField.CHPRO_CHASSIS2_TEU);
            }
        }

        final String cheName;
        // The UTR name is only known for WI values; for DI values it stays null.
        String utrName = null;
        // Crane WI has UTR short name but Unchained WI (Emulated WI) have che short name.
        if (wiOrDiValues.getFieldValue(MovesField.WI_GKEY) != null) {
            // For a WI the crane name comes from the CHE work assignment and the UTR name from the
            // ITV work assignment, which may have been filled from a chained WI.
            cheName = (String) wiOrDiValues.getFieldValue(ControlCompoundField.WI_CHE_WA_CHE_SHORT_NAME);
            utrName = (String) wiOrDiValues.getFieldValue(ControlCompoundField.WI_ITV_WA_CHE_SHORT_NAME);
        } else {
            cheName = (String) wiOrDiValues.getFieldValue(DI_CHE_WA_CHE_SHORT_NAME);
        }

        // This value is present only when getWaValues ran for an ASC; otherwise YCTRO_PTA is null.
        final Timestamp planCompletionTime = (Timestamp) inWaValues.getFieldValue(EciBizMetafield.ECI_ASC_ORDER_PLANNED_COMPLETION_TIME);

        final String unitId = (String) wiOrDiValues.getFieldValue(UnitField.WI_UNIT_ID);
        final String eqTypeId = (String) wiOrDiValues.getFieldValue(WI_EQTYPE_ID);

        final Long waGkey = (Long) inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY);

        final Long ufvGkey = (Long) wiOrDiValues.getFieldValue(UnitField.WI_UFV_GKEY);

        // Chassis fields are set by evaluateAttachChassisForWiUnit and are null when the unit had
        // no attached chassis.
        final String chsId = (String) wiOrDiValues.getFieldValue(EciBizMetafield.ECI_CHASSIS_ID);
        final Double chsLengthCm = (Double) wiOrDiValues.getFieldValue(EciBizMetafield.ECI_CHASSIS_LENGTH_CM);
        final Double chsHeightCm = (Double) wiOrDiValues.getFieldValue(EciBizMetafield.ECI_CHASSIS_HEIGHT_CM);

        final String trkcId = (String) wiOrDiValues.getFieldValue(EciBizMetafield.ECI_TRUCK_ID);

        // The same builder serves both order kinds: a pending rejection or a rejection sends
        // status "CANCEL", anything else "ENTERED".
        final String orderStatus = inIsPendingRejectionOrRejected ? "CANCEL" : "ENTERED";

        // Each setEciMessageField call stores a named field in the message map; order version 1
        // and command queue version 0 are fixed for a newly created order.
        EciMessageMutator eciMessageMutator = new EciMessageMutator("yc_transport_orders")
                .setEciMessageField("YCTRO_TO_VERSION", 1)
                .setEciMessageField("YCTRO_CQ_VERSION", 0)
                .setEciMessageField("YCTRO_TO_STATUS", orderStatus)
                .setEciMessageField("YCTRO_CHE_ID", cheName)
                .setEciMessageField("YCTRO_PTA", planCompletionTime)
                .setEciMessageField("YCTRO_CONTAINER_ID", unitId)
                .setEciMessageField("YCTRO_CONTAINER_WI_REF", wiGkey)
                .setEciMessageField("YCTRO_CONTAINER_LENGTH_CM", containerLengthCm)
                .setEciMessageField("YCTRO_CONTAINER_HEIGHT_CM", containerHeightCm)
                .setEciMessageField("YCTRO_CONTAINER_ISO", eqTypeId)
                .setEciMessageField("YCTRO_CONTAINER_DOOR_DIRECTION", ascDoorDirectionStr)
                .setEciMessageField("YCTRO_ORIG_BLOCK", originBlock)
                .setEciMessageField("YCTRO_ORIG_BAY_TYPE", originBayType)
                .setEciMessageField("YCTRO_ORIG_BAY", originBay)
                .setEciMessageField("YCTRO_ORIG_CELL", originCell)
                .setEciMessageField("YCTRO_ORIG_TIER", originTier)
                .setEciMessageField("YCTRO_ORIG_FLOOR_HEIGHT_CM", origFloorHeight)
                .setEciMessageField("YCTRO_ORIG_VEHICLE_TYPE", ascOrderOrigVehicleType)
                .setEciMessageField("YCTRO_ORIG_POS_TRUCK", origPosOnTruck)
                .setEciMessageField("YCTRO_ORIG_CENTER_TO_CHS_BACK_CM", origCenterToChsBackCm)
                .setEciMessageField("YCTRO_PLANNED_DEST_BLOCK", destBlock)
                .setEciMessageField("YCTRO_PLANNED_DEST_BAY_TYPE", destBayType)
                .setEciMessageField("YCTRO_PLANNED_DEST_BAY", destBay)
                .setEciMessageField("YCTRO_PLANNED_DEST_CELL", destCell)
                .setEciMessageField("YCTRO_PLANNED_DEST_TIER", destTier)
                .setEciMessageField("YCTRO_PLANNED_DEST_FLOOR_HEIGHT_CM", destFloorHeight)
                .setEciMessageField("YCTRO_PLANNED_DEST_VEHICLE_TYPE", ascOrderDestVehicleType)
                .setEciMessageField("YCTRO_PLANNED_DEST_POS_TRUCK", destPosOnTruck)
                .setEciMessageField("YCTRO_PLANNED_DEST_CENTER_TO_CHS_BACK_CM", destCenterToChsBackCm)
                .setEciMessageField("YCTRO_MOVE_TYPE", waMovePurpose)
                .setEciMessageField("YCTRO_WA_REF", waGkey)
                .setEciMessageField("YCTRO_UFV_REF", ufvGkey)
                .setEciMessageField("YCTRO_CHASSIS1_ID", chsId)
                .setEciMessageField("YCTRO_CHASSIS1_HEIGHT_CM", chsHeightCm)
                .setEciMessageField("YCTRO_CHASSIS1_LENGTH_CM", chsLengthCm)
                .setEciMessageField("YCTRO_TRK_ID", trkcId)
                .setEciMessageField("YCTRO_TRK_CHASSIS_1_CRANE", chs1HasCrane)
                .setEciMessageField("YCTRO_TRK_CHASSIS_1_TEU", chs1TeuCount)
                .setEciMessageField("YCTRO_TRK_CHASSIS_2_CRANE", chs2HasCrane)
                .setEciMessageField("YCTRO_TRK_CHASSIS_2_TEU", chs2TeuCount)
                .setEciMessageField("YCTRO_TRK_CHASSIS_LENGTH_OA_CM", chsProfileOverLength)
                .setEciMessageField("YCTRO_UTR_ID", utrName);
        // The adapter id is stored under the same "eciAdapterId" key that the cancel and command
        // queue paths use.
        eciMessageMutator.setEciMessageField("eciAdapterId", adapterId);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("returned (%s)", eciMessageMutator.getEciMessage()));
        }
        // The map returned is the one the mutator built, including the adapter id entry.
        return eciMessageMutator.getEciMessage();
    }

    /**
     * Returns move direction
     *
     * @param inWaMovePurposeEnum
     * @param inDestBayType
     * @return {@link com.talbero.control.eci.yardcrane.util.YardCraneTransportOrderGenerator.MoveDirection}
     */
    @NotNull
    protected static MoveDirection getMoveDirection(WaMovePurposeEnum inWaMovePurposeEnum, String inDestBayType) {
        // Maps WA purpose to direction: TRANSFER_OUT gives OUTBOUND, TRANSFER_IN gives INBOUND,
        // and split, rehandle, preposition, housekeeping and reposition purposes give INTRASTACK.
        // LADEN_REDIRECT gives OUTBOUND only when the destination bay type is a transfer zone, and
        // everything else, including a null purpose, gives UNSUPPORTED.
        final MoveDirection moveDirection;
        if (WaMovePurposeEnum.TRANSFER_OUT.equals(inWaMovePurposeEnum)) {
            moveDirection = MoveDirection.OUTBOUND;
        } else if (WaMovePurposeEnum.TRANSFER_IN.equals(inWaMovePurposeEnum)) {
            moveDirection = MoveDirection.INBOUND;
        } else if (WaMovePurposeEnum.INTRASTACK.equals(inWaMovePurposeEnum)
                || WaMovePurposeEnum.SPLIT_TRANSFER_IN.equals(inWaMovePurposeEnum)
                || WaMovePurposeEnum.SPLIT_TRANSFER_OUT.equals(inWaMovePurposeEnum)
                || WaMovePurposeEnum.SPLIT_INTRASTACK.equals(inWaMovePurposeEnum)
                || WaMovePurposeEnum.REHANDLE.equals(inWaMovePurposeEnum)
                || WaMovePurposeEnum.PREPOSITION.equals(inWaMovePurposeEnum)
                || WaMovePurposeEnum.HOUSEKEEPING.equals(inWaMovePurposeEnum)
                || WaMovePurposeEnum.ITV_REPOSITION.equals(inWaMovePurposeEnum)
                || WaMovePurposeEnum.CHE_REPOSITION.equals(inWaMovePurposeEnum)) {
            moveDirection = MoveDirection.INTRASTACK;
        } else if (WaMovePurposeEnum.LADEN_REDIRECT.equals(inWaMovePurposeEnum)
                && YcHelper.isTransferZonePosition(inDestBayType)) {
            moveDirection = MoveDirection.OUTBOUND;
        } else {
            moveDirection = MoveDirection.UNSUPPORTED;
        }
        return moveDirection;
    }

    /**
     * UNSUPPORTED makes createNewAscOrdersMessageMap log an error and send "UNK" for both vehicle
     * types.
     */
    protected enum MoveDirection {
        INBOUND,
        OUTBOUND,
        INTRASTACK,
        UNSUPPORTED
    }


    /**
     * Returns the ECI position on the truck for a UTR side, or null when it cannot be determined.
     * The origin reads UFV_SLOT_ON_CARRIAGE and the destination reads WI_POS_SLOT_ON_CARRIAGE,
     * both set by transformPositionsFromWi.
     */
    @Nullable
    private static Short getPosOnTruckWhenVehicleTypeUtr(@NotNull final String inAdapterId,
                                                         @NotNull final ValueSource inWiValues,
                                                         final String inMoveKind) {
        EquipBasicLengthEnum equipType = (EquipBasicLengthEnum) inWiValues.getFieldValue(UnitField.WI_EQTYPE_BASIC_LENGTH);
        String slotOnCarriage;
        // The move kind is compared case-insensitively against ORIGIN; any other string, including
        // DESTINATION, selects the destination slot.
        if (ORIGIN.equalsIgnoreCase(inMoveKind)) {
            slotOnCarriage = (String) inWiValues.getFieldValue(InventoryBizMetafield.UFV_SLOT_ON_CARRIAGE);
        } else {
            slotOnCarriage = (String) inWiValues.getFieldValue(UnitField.WI_POS_SLOT_ON_CARRIAGE);
        }
        // Without the equipment basic length no transform is attempted and the order's truck
        // position is sent as null.
        if (equipType == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(
                        String.format(
                                "cannot find the position on the truck for WI(%s) because equipment type is null",
                                inWiValues.getFieldValue(MovesField.WI_GKEY)
                        )
                );
            }
            return null;
        }
        // The extension transform receives only the two inputs it needs, basic length and slot on
        // carriage.
        ValueObject inputValues = new ValueObject("");
        inputValues.setFieldValue(UnitField.WI_EQTYPE_BASIC_LENGTH, equipType);
        inputValues.setFieldValue(InventoryBizMetafield.UFV_SLOT_ON_CARRIAGE, slotOnCarriage);
        Object ascPosOnTruck = EciExtensionUtils.transformN4ToEci(inAdapterId, EciBizMetafield.ECI_ASC_POS_ON_TRUCK, inputValues);
        // A transform result of any type other than Short, including null, is logged and treated
        // as no position.
        if (ascPosOnTruck instanceof Short) {
            return (Short) ascPosOnTruck;
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(
                        String.format(
                                "cannot find the position on the truck for WI(%s) because ascPosOnTruck(%s) is not as a short value",
                                inWiValues.getFieldValue(MovesField.WI_GKEY),
                                ascPosOnTruck
                        )
                );
            }
            return null;
        }

    }

    /**
     * Builds an ECI processing failure whose message names the position type and the offending
     * position, e.g. "invalid origin Yard Crane position(X) generated" for the inputs "origin" and
     * "X".
     */
    @NotNull
    private static EciFailure newInvalidPositionGenerationException(@NotNull final String inPositionType,
                                                                    @NotNull final String inOffendingYardCranePosition) {
        return EciFailure.createFailure(ControlPropertyKeys.ECI_PROCESSING_ERROR, null,
                String.format("invalid %s Yard Crane position(%s) generated", inPositionType, inOffendingYardCranePosition));
    }

    /**
     * Looks up the truck-side vehicle type for a WI in its own transaction and, through YcHelper,
     * also fills inOutChsProfValues with chassis profile fields. Persistence errors, a missing WI
     * and unmapped codes all yield "UNK".
     */
    private static String getYcTransportOrdersPeerVehicleType(@NotNull final UserContext inUserContext,
                                                              @NotNull final Long inWiGkey,
                                                              final boolean inTransferOutFlag,
                                                              final Map<MetafieldId, Object> inOutChsProfValues
    ) {

        final CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);
                if (wi != null) {
                    // YcHelper returns a Short code; the transfer-out flag chooses which side of
                    // the transfer the peer vehicle is on.
                    setResult(YcHelper.getAscPeerVehicleTypeForWiAndTransferDirection(wi, inTransferOutFlag, inOutChsProfValues));
                } else {
                    // unknown vehicle type
                    setResult((short) 0);

                    LOGGER.error("getYcTransportOrdersPeerVehicleType>doInTransaction() - no wi could be fetched for gkey " + inWiGkey);
                }
            }
        };

        // create PersistenceTemplate instance, which caches and manages session and transactions.
        final PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);

        // invoke the transaction
        MessageCollector messageCollector = persistenceTemplate.invoke(persistenceCallback);

        // if persistence failure occurred, then return ASC peer type as unknown type
        if (messageCollector.hasError()) {
            // On a persistence error the lookup returns "UNK" instead of throwing, so an order can
            // still be built.
            LOGGER.error(String.format("returning ASC_VEHICLE_TYPE(%s) because query on WI(%s) generated error(s): %s",
                    YC_TO_UNREAL_VEHICLE_TYPE, inWiGkey, messageCollector), ArgoUtils.unWrapAsSingleBizViolation(messageCollector, MessageLevel.SEVERE));
            return YC_TO_UNREAL_VEHICLE_TYPE;
        }

        // The callback always sets a Short, so this cast holds on the success path.
        final Short ycPeerVehicleType = (Short) persistenceTemplate.getResult();
        assert (ycPeerVehicleType != null);

        // Translate to ECI's peer vehicle type naming before returning the value
        switch (ycPeerVehicleType) {
            case (short) 0:
                return YC_TO_UNREAL_VEHICLE_TYPE;
            case (short) 2:
                return ECI_VEHICLE_TYPE_UTR;
            case (short) 3:
                return ECI_VEHICLE_TYPE_OTR;
            default:
                return YC_TO_UNREAL_VEHICLE_TYPE;
        }
    }

    /**
     * Copies chassis id and dimensions from the unit's attached chassis onto the WI value object.
     * Each chassis overwrites the same three keys, so with two chassis only the last one iterated
     * is kept; a null iterable sets nothing.
     */
    private static void evaluateAttachChassisForWiUnit(@NotNull final ValueObject inOutValueObject,
                                                           @NotNull final WorkInstruction inWorkInstruction) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("evaluateAttachChassisForWiUnit(%s)", inWorkInstruction));
        }
        final UnitFacilityVisit wiUfv = inWorkInstruction.getWiUfv();
        final Unit wiUnit = wiUfv.getUfvUnit();
        final Iterable<UnitEquipment> allAttachedChassis = wiUnit.getAllAttachedChassis();
        if (allAttachedChassis != null) {
            Map<MetafieldId, Object> valuesToSet = new HashMap<>(3);
            for (UnitEquipment ue : allAttachedChassis) {
                final Chassis chs = Chassis.resolveChsFromEq(ue.getUeEquipment());
                valuesToSet.put(EciBizMetafield.ECI_CHASSIS_ID, chs.getEqIdFull());
                // Length and height in mm become cm, e.g. 13600 mm gives 1360.0 cm.
                valuesToSet.put(EciBizMetafield.ECI_CHASSIS_LENGTH_CM, chs.getEqLengthMm().doubleValue() / 10.0);
                valuesToSet.put(EciBizMetafield.ECI_CHASSIS_HEIGHT_CM, chs.getEqHeightMm().doubleValue() / 10.0);
            }
            // Values are collected first and written at the end, so nothing is written unless at
            // least one chassis was found.
            for (Map.Entry<MetafieldId, Object> valueToSet : valuesToSet.entrySet()) {
                inOutValueObject.setFieldValue(valueToSet.getKey(), valueToSet.getValue());
            }
        }
    }

    /**
     * Turns an orientation value into a cardinal direction through the ECI extension transform; a
     * null input or a null transform result gives UNKNOWN, and only the latter is logged.
     */
    @NotNull
    private static CardinalDirectionEnum convertOrientation(@Nullable final String inOrientation, @NotNull final String inAdapterId) {
        if (inOrientation == null) {
            return CardinalDirectionEnum.UNKNOWN;
        }

        final CardinalDirectionEnum orientation =
                (CardinalDirectionEnum) EciExtensionUtils.transformN4ToEci(inAdapterId, EciBizMetafield.ECI_CONTAINER_DOOR_DIR, inOrientation);
        if (orientation == null) {
            LOGGER.error(String.format(
                    "Transformation of container orientation (degrees) resulted in a null value, check transformN4ToEci for entry %s",
                    EciBizMetafield.ECI_CONTAINER_DOOR_DIR.getFieldId()));
            return CardinalDirectionEnum.UNKNOWN;
        }

        return orientation;
    }

    /**
     * Adds ECI origin and destination positions, slot-on-carriage values, basic length, truck
     * transaction details and, where blank, the ITV name to a WI value object. QC moves return at
     * once with nothing added. The value object must already hold the WA move purpose and status.
     */
    public static void transformPositionsFromWi(@NotNull final UserContext inUserContext, @NotNull final ValueObject inOutValueObject,
                                                @NotNull final WorkInstruction inWorkInstruction, @NotNull final Che inChe) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("transformPositionsFromWi(%s,%s,%s)",
                    YcHelper.valueMapToString(inOutValueObject),
                    inWorkInstruction,
                    inChe.getCheKindEnum()));
        }

        final CheKindEnum cheKindEnum = inChe.getCheKindEnum();
        if (CheKindEnum.QC.equals(cheKindEnum)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("does not need from-to positions for qc_orders");
            }
            return;
        }

        // Both raw positions are read once here because a completed WI swaps their roles below.
        final LocPosition wiFromPosition = inWorkInstruction.getWiFromPosition();
        final LocPosition wiToPosition = inWorkInstruction.getWiToPosition();
        assert wiFromPosition != null : "wiFromPosition is null";

        final UnitFacilityVisit wiUfv = inWorkInstruction.getWiUfv();
        assert wiUfv != null : "wiUfv is null";

        // Basic length comes from the UFV and is passed to both position transforms and stored for
        // the order.
        final EquipBasicLengthEnum basicLength = wiUfv.getBasicLength();

        final WorkQueue wiWorkQueue = inWorkInstruction.getWiWorkQueue();
        // The point-of-work name stays null when the work queue has no point of work through its
        // shift.
        final PointOfWork wqPowViaWorkShift = wiWorkQueue.getWqPowViaWorkShift();
        String powName = null;
        if (wqPowViaWorkShift != null) {
            powName = wqPowViaWorkShift.getPointofworkName();
        }

        final WiMoveStageEnum wiMovestage = inWorkInstruction.getWiMoveStage();

        // All results are collected here and copied onto the value object in one pass at the end.
        Map<MetafieldId, Object> valuesToSet = new HashMap<>(16);

        WaMovePurposeEnum movePurposeEnum = (WaMovePurposeEnum) inOutValueObject.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
        WaStatusEnum waStatusEnum = (WaStatusEnum) inOutValueObject.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);

        boolean isAgv = CheKindEnum.AGV.equals(cheKindEnum);
        boolean isAgvDeliver = isAgv && WaMovePurposeEnum.ITV_DELIVER.equals(movePurposeEnum);
        boolean isAgvReceive = isAgv && WaMovePurposeEnum.ITV_RECEIVE.equals(movePurposeEnum);
        // A completed move has its from and to positions flipped, so origin and destination are
        // taken from the opposite fields.
        boolean isWIComplete = inWorkInstruction.isWiMoveComplete();
        boolean isTransferOut = WaMovePurposeEnum.TRANSFER_OUT.equals(movePurposeEnum);
        // Transferring appointed otr exchange lane for TO positions (YC/ECI)
        String appointedOtrExchTp = getAppointedOtrExchTp(inWorkInstruction);


        // AGV has no from position for ITV_DELIVER
        if (!isAgvDeliver) {
            // Each side gets its own small value object holding exactly the inputs the position
            // transform needs.
            final ValueObject fromPosVao = new ValueObject("");
            LocPosition fromPosition;
            // a completed WI has its from and to positions flipped
            if (!isWIComplete) {
                fromPosition = wiFromPosition;
            } else {
                fromPosition = wiToPosition;
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Positions are flipped as WI is completed from[%s]<->to[%s]", wiFromPosition, wiToPosition));
                }
            }

            // The slot string chooses lane id, operational position id or plain slot according to
            // getYcLocSlotStr.
            String fromLocSlot = getYcLocSlotStr(fromPosition, appointedOtrExchTp);
            fromPosVao.setFieldValue(InventoryBizMetafield.WI_FROM_POS_SLOT, fromLocSlot);
            fromPosVao.setFieldValue(ArgoField.CHE_KIND_ENUM, cheKindEnum);
            fromPosVao.setFieldValue(ArgoField.CHE_GKEY, inChe.getCheGkey());
            fromPosVao.setFieldValue(InventoryField.UFV_PRIMARY_EQ_BASIC_LENGTH, basicLength);
            fromPosVao.setFieldValue(MovesCompoundField.WI_WQ_SHIFT_POW_NAME, powName);
            fromPosVao.setFieldValue(MovesField.WI_MOVE_STAGE, wiMovestage);
            fromPosVao.setFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM, waStatusEnum);
            // ECI_WI_ORIGIN is added only when the transform returns a YcPosition; otherwise the
            // error is logged and the key is left out.
            transformN4ToEciField(
                    inUserContext,
                    InventoryBizMetafield.WI_FROM_POS_SLOT,
                    EciBizMetafield.ECI_WI_ORIGIN,
                    YcPosition.class,
                    valuesToSet, fromPosVao);

            // The origin slot on carriage is taken from the UFV's last known position, not from
            // fromPosition.
            String slotOnCarriage = wiUfv.getUfvLastKnownPosition().getPosSlotOnCarriage();
            valuesToSet.put(InventoryBizMetafield.UFV_SLOT_ON_CARRIAGE, slotOnCarriage);
        }

        // AGV has no to position for ITV_RECEIVE
        if (!isAgvReceive) {
            LocPosition toPosition;
            // a completed WI has its from and to positions flipped
            if (!isWIComplete) {
                toPosition = wiToPosition;
            } else {
                toPosition = wiFromPosition;
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Positions are flipped as WI is completed from[%s]<->to[%s]", wiToPosition, wiFromPosition));
                }
            }

            // The assert checks the raw to position even when a completed WI uses the raw from
            // position as its destination.
            assert wiToPosition != null : "wiToPosition is null";

            String toLocSlot = getYcLocSlotStr(toPosition, appointedOtrExchTp);
            final ValueObject toPosVao = new ValueObject("");
            toPosVao.setFieldValue(InventoryBizMetafield.WI_TO_POS_SLOT, toLocSlot);
            toPosVao.setFieldValue(ArgoField.CHE_KIND_ENUM, cheKindEnum);
            toPosVao.setFieldValue(ArgoField.CHE_GKEY, inChe.getCheGkey());
            toPosVao.setFieldValue(InventoryField.UFV_PRIMARY_EQ_BASIC_LENGTH, basicLength);
            toPosVao.setFieldValue(MovesCompoundField.WI_WQ_SHIFT_POW_NAME, powName);
            toPosVao.setFieldValue(MovesField.WI_MOVE_STAGE, wiMovestage);
            toPosVao.setFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM, waStatusEnum);
            // ECI_WI_DESTINATION follows the same rule: it is put only when the transform yields a
            // YcPosition.
            transformN4ToEciField(
                    inUserContext,
                    InventoryBizMetafield.WI_TO_POS_SLOT,
                    EciBizMetafield.ECI_WI_DESTINATION,
                    YcPosition.class,
                    valuesToSet, toPosVao);

            // The destination slot on carriage comes from the chosen destination position and
            // feeds the UTR position lookup.
            String slotOnCarriage = toPosition.getPosSlotOnCarriage();
            valuesToSet.put(UnitField.WI_POS_SLOT_ON_CARRIAGE, slotOnCarriage);
        }

        // The basic length is recorded for every non-QC WI, whatever the AGV case.
        valuesToSet.put(EciBizMetafield.ECI_EQ_BASIC_LENGTH, basicLength);

        // Truck details apply only to WIs tied to a truck transaction; others leave the truck id
        // and truck position fields unset.
        final Serializable wiTruckTransactionGkey = inWorkInstruction.getWiTranGkeyOrNull();
        if (wiTruckTransactionGkey != null) {
            TruckTransaction truckTransaction =
                    (TruckTransaction) HibernateApi.getInstance().get(TruckTransaction.class, wiTruckTransactionGkey);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("truckTransaction(%s)", truckTransaction));
            }
            if (truckTransaction != null) {
                final Number positionOnTruck = truckTransaction.getPositionOnTruck();
                final Number ctrCenterToChassisBackMm = truckTransaction.getTranCtrCenterToChassisBackMm();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("truckPositionInteger(%s), ctrCenterToChassisBackMm(%s)",
                            positionOnTruck, ctrCenterToChassisBackMm));
                }
                // The truck id is the license number of the transaction's truck visit.
                valuesToSet.put(EciBizMetafield.ECI_TRUCK_ID, truckTransaction.getTranTruckVisit().getTvdtlsTruckLicenseNbr());
                // The pair is stored only when at least one value exists: TRANSFER_IN fills the
                // arrival fields and TRANSFER_OUT the departure fields read by
                // createNewAscOrdersMessageMap.
                if (positionOnTruck != null || ctrCenterToChassisBackMm != null) {
                    if (WaMovePurposeEnum.TRANSFER_IN.equals(movePurposeEnum)) {
                        valuesToSet.put(EciBizMetafield.ECI_UNIT_ARRIVAL_TRUCK_POS, positionOnTruck);
                        valuesToSet.put(EciBizMetafield.ECI_UNIT_ARRIVAL_CENTER_TO_CHASSIS_BACK_MM, ctrCenterToChassisBackMm);
                    } else if (WaMovePurposeEnum.TRANSFER_OUT.equals(movePurposeEnum)) {
                        valuesToSet.put(EciBizMetafield.ECI_UNIT_DEPARTURE_TRUCK_POS, positionOnTruck);
                        valuesToSet.put(EciBizMetafield.ECI_UNIT_DEPARTURE_CENTER_TO_CHASSIS_BACK_MM, ctrCenterToChassisBackMm);
                    } else {
                        // Other purposes ignore the truck values with a warning, so their orders
                        // carry null truck positions unless the UTR rule applies.
                        LOGGER.warn(String.format("ignoring truck transaction details for unknown movePurposeEnum(%s) for WA(%s)", movePurposeEnum, inWorkInstruction));
                    }
                }
            }
        }
        // Getting the itv name from chained wi
        if (!inWorkInstruction.isGateMove() && StringUtils.isBlank((String) inOutValueObject.getFieldValue(ControlCompoundField.WI_ITV_WA_CHE_SHORT_NAME))) {
            inOutValueObject.setFieldValue(ControlCompoundField.WI_ITV_WA_CHE_SHORT_NAME, getItvNameFromChainedWi(inWorkInstruction, isTransferOut));
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("setting valuesToSet(%s)", valuesToSet));
        }
        // all the values have been collected; copy them to the value object at once
        for (Map.Entry<MetafieldId, Object> valueToSet : valuesToSet.entrySet()) {
            inOutValueObject.setFieldValue(valueToSet.getKey(), valueToSet.getValue());
        }
    }

    /**
     * Returns the YC location slot for a position: the appointed exchange lane for a transfer zone position,
     * the operational position id for a truck position, and the position slot for any other location.
     *
     * @param inOpPos - {@link com.talbero.argo.business.model.LocPosition}
     * @param inAppointedOtrExchTp the appointed OTR exchange lane id, or null
     * @return {@link java.lang.String}
     */
    private static String getYcLocSlotStr(LocPosition inOpPos, String inAppointedOtrExchTp) {
        // The transfer-zone check wins over the truck checks: a truck position in a transfer zone
        // with an appointed lane sends the lane id, and without a lane it falls to the operational
        // position id.
        IArgoYardUtils yardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
        final String ycLocSlotStr;
        if (inAppointedOtrExchTp != null && yardUtils.isBlockTransferZone(inOpPos.getPosBin())) {
            // transfer zone; send the appointed exchange lane
            ycLocSlotStr = inAppointedOtrExchTp;
        } else if (inOpPos.isTruckPosition() || inOpPos.isTruckPositionInExchangeLane()) {
            // truck position; send the operational position id
            ycLocSlotStr = inOpPos.getPosOperationalPosId();
        } else {
            // any other locations for slot info
            ycLocSlotStr = inOpPos.getPosSlot();
        }
        return ycLocSlotStr;
    }

    /**
     * Returns the lane id of the WI's appointed exchange lane. It is null when the WI has no truck
     * transaction, when the transaction cannot be loaded (logged as an error), or when no lane is
     * appointed.
     */
    @Nullable
    private static String getAppointedOtrExchTp(@NotNull WorkInstruction inWorkInstruction) {
        String appointedOtrExchTp = null;
        if (inWorkInstruction.getWiTranGkey() != null) {
            final TruckTransaction tt = (TruckTransaction) HibernateApi.getInstance().get(
                    TruckTransaction.class,
                    inWorkInstruction.getWiTranGkey());
            if (tt != null) {
                final ExchangeLane exchangeLane = tt.getTranAppointedExchangeLane();
                if (exchangeLane != null) {
                    appointedOtrExchTp = exchangeLane.getLaneId();
                }
            } else {
                LOGGER.error("Could not load TruckTransaction for wi: " + inWorkInstruction);
            }
        }
        return appointedOtrExchTp;
    }

    /**
     * Finds the ITV name for a crane WI that has no ITV assignment of its own by stepping to the
     * chained WI: the next one for a transfer out, the previous one otherwise. Any missing link
     * yields null, and a WI that already has an ITV assignment also yields null.
     */
    @Nullable
    static String getItvNameFromChainedWi(@NotNull WorkInstruction inCraneWi, boolean inIsTransferOut) {
        String itvName = null;
        if (inCraneWi.getWiItvWorkAssignment() == null) {
            WorkInstruction utrPeerWi = inIsTransferOut ? inCraneWi.getNextWorkInstruction() : inCraneWi.getPreviousWorkInstruction();
            if (utrPeerWi != null) {
                WorkAssignment itvWa = utrPeerWi.getWiItvWorkAssignment();
                Che itvChe = itvWa != null ? itvWa.getWorkassignmentChe() : null;
                itvName = itvChe != null ? itvChe.getCheShortName() : null;
            }
        }

        return itvName;
    }

    /**
     * Returns a new ASC order generated from the command queue, given the data from the specified {@code ValueSource} objects.
     *
     * @param inWaValues               A {@code ValueSource} that holds data from the work assignment which
     *                                 sent the unsolicited ASC order.
     *                                 Cannot be {@code null}
     * @param inWiOrDiValuesCollection This should have one {@code ValueSource} set in it.
     *                                 This {@code ValueSource} should have ONE move value for the move that will be sent
     *                                 in the new ASC order
     *                                 Cannot be {@code null}
     * @param inUserContext            The UserContext needed to perform a scope query for the command queue
     *                                 Cannot be {@code null}
     * @return A new ASC order for the WA gkey, along with extra field(s) needed for preparation for the creation and
     *         sending of the new ASC order, in a Map
     * @throws BizViolation if the WA identifier is not a valid unsolicited ECI command identifier or no command
     *                      queue record is found for it
     */
    @NotNull
    public static Map<String, Object> createUnsolicitedAscOrderFromCQ(@NotNull final ValueSource inWaValues,
                                                                      @NotNull final Collection<ValueSource> inWiOrDiValuesCollection,
                                                                      @NotNull final UserContext inUserContext)
            throws BizViolation {

        // Both WA fields are read as plain objects so their types can be checked before the casts
        // below.
        final Object waGkey = inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY);
        final Object waIndentifier = inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_IDENTIFIER);
        if (!(waIndentifier instanceof String) && !(waGkey instanceof Long)) {
            throw BizViolation.create(ControlPropertyKeys.DISPATCH_VALIDATE__INVARIANT_VIOLATION, null);
        }

        final Long workAssignmentGkey = (Long) waGkey;
        final String eciCommandIdentifierString = (String) waIndentifier;
        // The identifier is split on ":" and must have exactly three parts, the third being the
        // command queue key; for example "A:B:1234" gives key 1234.
        final String[] eciCommandIdentifierComponents = COMMAND_IDENTIFIER_DELIMITER_PATTERN.split(eciCommandIdentifierString);
        Long eciCommandIdentifierKey = null;
        Object eciCommandResponse = null;
        Throwable caughtException = null;
        if (eciCommandIdentifierComponents.length == 3) {
            try {
                // A non-numeric third part throws a BizViolation that carries the parse exception
                // and the full identifier.
                eciCommandIdentifierKey = Long.valueOf(eciCommandIdentifierComponents[2]);
            } catch (Exception exception) {
                throw BizViolation.create(
                        ControlPropertyKeys.DISPATCH_VALIDATE__INVARIANT_VIOLATION,
                        exception,
                        null, ArgoField.WORKASSIGNMENT_IDENTIFIER,
                        String.format("invalid unsolicited ECI command identifier(%s) for WA(%s)", eciCommandIdentifierString, waGkey));
            }
            Map result = null;
            // The adapter id is required on this path; a null id raises a BizFailure instead of
            // building an order.
            final String adapterId = getEnabledAdapterId(inUserContext);
            final String scope = EciClientUtils.getScope(inUserContext);
            if (adapterId == null) {
                throw BizFailure.create("cannot get adapter ID for YardCrane");
            }
            final IEciClientPropertyReader propertyReader = (IEciClientPropertyReader) PortalApplicationContext.getBean("eciClientPropertyReader");
            // With the ECI service enabled the record comes from the ECI facade by scope and key;
            // otherwise it comes from a synchronous ESB call.
            if (propertyReader.isEciServiceEnabled()) {
                final IEciFacade eciFacade = (IEciFacade) PortalApplicationContext.getBean("eciFacade");
                Collection<Map<String, Object>> records = eciFacade.loadCommandQueueRecord(scope, eciCommandIdentifierKey);
                if (records != null && !records.isEmpty()) {
                    // Only the first returned record is used.
                    result = records.iterator().next();
                }
            } else {
                final IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");
                // The ESB request carries the adapter id and the queue key under "YCCOQ_CQ_GKEY",
                // and the single-entry response is unpacked below.
                eciCommandResponse = esbClient.sendSynchronousNotification(
                        EsbConfigurationTypeEnum.CONTROL,
                        YC_LOAD_CQ_FOR_GKEY_FLOW_ENDPOINT,
                        ImmutableMap.of(
                                "eciAdapterId",
                                adapterId,
                                "YCCOQ_CQ_GKEY",
                                eciCommandIdentifierKey));
                result = YcHelper.extractNonEmptyMapFromSingleEntryCollectionObject(eciCommandResponse);
            }
            if (null != result) {
                // The generator builds the order map from the record; its primary key field is
                // then set to this WA's gkey so the order refers back to the WA.
                final String sparcsPrimaryKeyField = YC_TO_FROM_CQ_GENERATOR.getOrderSparcsPrimaryKeyField();
                final Map<String, Object> newEciOrderMap = YC_TO_FROM_CQ_GENERATOR.getNewEciOrderMap(result);
                newEciOrderMap.put(sparcsPrimaryKeyField, workAssignmentGkey);
                newEciOrderMap.put("eciAdapterId", adapterId);

                // add the container and move details from the first move value
                if (!inWiOrDiValuesCollection.isEmpty()) {
                    final ValueSource wiOrDiValues = inWiOrDiValuesCollection.iterator().next();

                    final String ascDoorDirectionStr = "UNKNOWN";

                    final String unitId = (String) wiOrDiValues.getFieldValue(UnitField.WI_UNIT_ID);
                    final String eqTypeId = (String) wiOrDiValues.getFieldValue(WI_EQTYPE_ID);

                    final WaMovePurposeEnum waMovePurposeEnum = (WaMovePurposeEnum) inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("waMovePurposeEnum(%s)", waMovePurposeEnum));
                    }
                    // Only ASC_UNORDERED work assignments are expected here, and that purpose's
                    // key becomes the move type.
                    assert waMovePurposeEnum == WaMovePurposeEnum.ASC_UNORDERED;
                    final String waMovePurpose = waMovePurposeEnum.getKey();

                    final Number containerLengthMm = (Number) wiOrDiValues.getFieldValue(WI_EQTYPE_LENGTH_MM);
                    // Container dimensions use the same mm-to-cm rule as new orders, e.g. 6058 mm
                    // gives 605.8 cm.
                    final Double containerLengthCm = containerLengthMm == null ? null : containerLengthMm.doubleValue() / 10.0;
                    final Number containerHeightMm = (Number) wiOrDiValues.getFieldValue(WI_EQTYPE_HEIGHT_MM);
                    final Double containerHeightCm = containerHeightMm == null ? null : containerHeightMm.doubleValue() / 10.0;

                    newEciOrderMap.put("YCTRO_CONTAINER_ID", unitId);

                    newEciOrderMap.put("YCTRO_CONTAINER_LENGTH_CM", containerLengthCm);
                    newEciOrderMap.put("YCTRO_CONTAINER_HEIGHT_CM", containerHeightCm);

                    newEciOrderMap.put("YCTRO_CONTAINER_ISO", eqTypeId);
                    newEciOrderMap.put("YCTRO_CONTAINER_DOOR_DIRECTION", ascDoorDirectionStr);

                    newEciOrderMap.put("YCTRO_MOVE_TYPE", waMovePurpose);
                }

                return newEciOrderMap;
            }
        }
        // Reached when the identifier does not have three parts or no command queue record was
        // found; in the first case the key in the message is null.
        throw BizViolation.create(
                ControlPropertyKeys.DISPATCH_VALIDATE__INVARIANT_VIOLATION,
                null,
                ArgoField.WORKASSIGNMENT_IDENTIFIER,
                String.format("invalid unsolicited ECI command endpoint identifier(%s) for WA(%s)", eciCommandIdentifierKey, waGkey)
        );
    }

    /**
     * Returns a map representing the canceled ASC orders message. A canceled order needs
     * the fields YCTRO_WA_REF and YCTRO_TO_STATUS set
     *
     *
     * @param inUserContext
     * @param inWorkAssignmentGkey
     * @return A canceled ASC orders message map
     */
    @NotNull
    public static Map<String, Object> createCanceledAscOrdersMessageMap(@NotNull UserContext inUserContext,
                                                                        @NotNull Long inWorkAssignmentGkey) {
        // A cancel message carries only the adapter id, the WA reference and status "CANCEL"; the
        // adapter id may be null.
        String eciAdapterId = getEnabledAdapterId(inUserContext);
        EciMessageMutator eciMessageMutator = new EciMessageMutator("yc_transport_orders")
                .setEciMessageField("eciAdapterId", eciAdapterId)
                .setEciMessageField("YCTRO_WA_REF", inWorkAssignmentGkey)
                .setEciMessageField("YCTRO_TO_STATUS", "CANCEL");
        return eciMessageMutator.getEciMessage();
    }

    /**
     * Runs one ECI extension transform and stores the result under inEciValueKey only when it is
     * an instance of inEciMetafieldType. A null or wrongly typed result is logged and the map is
     * left unchanged, so callers must treat a missing key as a failed transform.
     */
    private static <K> void transformN4ToEciField(final UserContext inUserContext,
                                                  MetafieldId inN4Metafield,
                                                  K inEciValueKey,
                                                  Class<?> inEciMetafieldType,
                                                  Map<K, Object> inOutTargetEciMap,
                                                  ValueMap inN4ValueMap) {
        // The adapter id is resolved again on every call, so one position transform means one
        // extra property lookup.
        final String adapterId = getEnabledAdapterId(inUserContext);
        Object transformedEciValue = EciExtensionUtils.transformN4ToEci(adapterId, inN4Metafield, inN4ValueMap);
        if (!(inEciMetafieldType.isInstance(transformedEciValue))) {
            LOGGER.error(String.format("failed to transform(%s) into(%s) for(%s); transformed type(%s) is not of expected type(%s)",
                    inN4Metafield,
                    inEciValueKey,
                    YcHelper.valueMapToString(inN4ValueMap),
                    transformedEciValue == null ? null : transformedEciValue.getClass(),
                    inEciMetafieldType
            ));
            return;
        }
        inOutTargetEciMap.put(inEciValueKey, transformedEciValue);
    }

    /**
     * With the ECI service enabled the adapter id comes from the client property reader for the
     * user's scope; otherwise it is the configured adapter for type "yardcrane".
     */
    private static String getEnabledAdapterId(@NotNull UserContext inUserContext) {
        final IEciClientPropertyReader eciClientPropertyReader =
                (IEciClientPropertyReader) PortalApplicationContext.getBean("eciClientPropertyReader");
        if (eciClientPropertyReader.isEciServiceEnabled()) {
            return eciClientPropertyReader.getEnabledEciAdapterId(inUserContext);
        } else {
            return EciConfigurationHelper.getAdapterIdForType("yardcrane");
        }
    }


    /**
     * The private constructor keeps the class static-only.
     */
    private YardCraneTransportOrderGenerator() {
    }

    private static final Logger LOGGER = Logger.getLogger(YardCraneTransportOrderGenerator.class);
    /**
     * Vehicle type names sent in the order; "UTR" also switches on the derived position-on-truck
     * rule.
     */
    private static final String ECI_VEHICLE_TYPE_UTR = "UTR";
    private static final String ECI_VEHICLE_TYPE_OTR = "OTR";
    /**
     * Sent for the yard side of every move and whenever the truck-side type is unknown.
     */
    private static final String YC_TO_UNREAL_VEHICLE_TYPE = "UNK";

    /**
     * Compound paths from a drive instruction through its work assignment to the CHE gkey, short
     * name and kind.
     */
    private static final MetafieldId DI_CHE_WA_CHE_GKEY = MetafieldIdFactory.getCompoundMetafieldId(ControlField.DI_WORK_ASSIGNMENT, ControlCompoundField.WA_CHE_GKEY);
    private static final MetafieldId DI_CHE_WA_CHE_SHORT_NAME = MetafieldIdFactory.getCompoundMetafieldId(ControlField.DI_WORK_ASSIGNMENT, ControlCompoundField.WA_CHE_SHORT_NAME);
    private static final MetafieldId DI_CHE_WA_CHE_KIND_ENUM = MetafieldIdFactory.getCompoundMetafieldId(ControlField.DI_WORK_ASSIGNMENT, ControlCompoundField.WA_CHE_KIND_ENUM);

    /**
     * Compound paths from a WI through its equipment type to height in mm, length in mm and type
     * id.
     */
    private static final MetafieldId WI_EQTYPE_HEIGHT_MM = MetafieldIdFactory.getCompoundMetafieldId(UnitField.WI_EQTYPE, ArgoRefField.EQTYP_HEIGHT_MM);
    private static final MetafieldId WI_EQTYPE_LENGTH_MM = MetafieldIdFactory.getCompoundMetafieldId(UnitField.WI_EQTYPE, ArgoRefField.EQTYP_LENGTH_MM);
    private static final MetafieldId WI_EQTYPE_ID = MetafieldIdFactory.getCompoundMetafieldId(UnitField.WI_EQTYPE, ArgoRefField.EQTYP_ID);

    /**
     * Logged when the job step manager has no projected end time and the one-minute fallback is
     * used.
     */
    private static final String LOGMSG_TEMPLATE_NULL_JSM_PLANNED_COMPLETION_TIME = "the JSM reports a null planned completion time for ASC WA GKEY(%s); setting it to current system time plus 1 minute";

    /**
     * One generator instance is shared by all calls to build orders from command queue records.
     */
    private static final IEciOrderFromEciCommandGenerator YC_TO_FROM_CQ_GENERATOR = new YardCraneTOFromCQGenerator();
    /**
     * The delimiter used to split the unsolicited command identifier into its three parts.
     */
    private static final Pattern COMMAND_IDENTIFIER_DELIMITER_PATTERN = Pattern.compile(":");
    /**
     * ESB endpoint used to load a command queue record when the ECI service is not enabled.
     */
    private static final String YC_LOAD_CQ_FOR_GKEY_FLOW_ENDPOINT = "vm://yc-load-command-queue-for-gkey-flow-endpoint";

    /**
     * Move-kind keys for getPosOnTruckWhenVehicleTypeUtr; ORIGIN is matched case-insensitively and
     * anything else counts as destination.
     */
    private static final String ORIGIN = "ORIGIN";
    private static final String DESTINATION = "DESTINATION";
}
