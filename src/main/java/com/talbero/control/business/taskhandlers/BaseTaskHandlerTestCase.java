/*
 * Supplies shared fixtures for workflow task handler tests that run against a mock ECI adapter in
 * yard 1111. The input builders put work assignment and ECI fields into a DB_ENTITY_UPDATED bus
 * event stored under the WORKFLOW_EVENT key. The run helpers then execute a handler inside a
 * Hibernate session opened by startHibernateAtYard1111 and closed by endHibernate, checking the
 * WORKFLOW_TASK_RESULT entry or the exception thrown. Query helpers check side effects afterwards:
 * EC events, service events, bin stack status and point-of-work access times. setUp turns off
 * event distribution and live data caching and raises log levels, and tearDown lowers the logs and
 * turns distribution back on.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.business.taskhandlers.agv.AbstractAgvTaskHandler;
import com.talbero.control.business.taskhandlers.agv.IAgvTaskDelegate;
import com.talbero.control.business.taskhandlers.asc.AbstractAscTaskHandler;
import com.talbero.control.business.taskhandlers.asc.IAscTaskDelegate;
import com.talbero.control.business.taskhandlers.ash.AbstractAshTaskHandler;
import com.talbero.control.business.taskhandlers.ash.IAshTaskDelegate;
import com.talbero.control.business.taskhandlers.qc.AbstractQcTaskHandler;
import com.talbero.control.business.taskhandlers.qc.IQcTaskDelegate;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.FrameworkConfig;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FrameworkTestUtils;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.api.InventoryControlUtils;
import com.talbero.inventory.business.api.SearchResults;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.moves.MockEcHandler;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitManagerPea;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.services.ServicesField;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.event.EventFieldChange;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.workflow.business.WorkflowCannotProceedException;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses supply the work assignment and CHE state checks and the EC event check for their own
 * equipment type through the two abstract methods.
 */
public abstract class BaseTaskHandlerTestCase extends BaseMockEciControlTestCase {
    /**
     * Passes only the test name, so the superclass chooses the mock ECI adapter.
     */
    public BaseTaskHandlerTestCase(String inS) {
        super(inS);
    }

    /**
     * Lets a subclass choose which mock ECI adapter type and id the superclass sets up, for
     * example for a specific kind of equipment.
     */
    public BaseTaskHandlerTestCase(@NotNull String inTestName, @NotNull String inMockEciAdapterType, @NotNull String inMockEciAdapterId) {
        super(inTestName, inMockEciAdapterType, inMockEciAdapterId);
    }

    /**
     * super.setUp runs first so the base environment exists before this class adds its yard model,
     * config and logging changes on top of it.
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // The flag is static, so loading the system-provided problem solutions and resetting
        // workflow rule artifacts happens once per class loading rather than before every test,
        // whichever subclass runs first.
        if (!_testEnvInitialized) {
            _testEnvInitialized = true;
            OptimizationTestUtils.loadSystemProvidedProblemSolutions();
            resetWorkflowRulesArtifacts();
        }
        // Handlers under test publish events; with distribution off they are not sent on to other
        // listeners during the test, and tearDown switches it back on.
        EventBusTestUtils.setEventDistribution(false);
        // Reapplied before every test so each one starts from the same yard model, even if an
        // earlier test changed it.
        changeModelForYard1111(YARD_MODEL_CODE);

        // Clear live data caching left over from this and other tests.
        FrameworkTestUtils.updateGlobalConfigSetting(FrameworkConfig.ENABLE_LIVE_DATA_CACHING, Boolean.FALSE);
        // Raised to DEBUG for the test's duration; tearDown sets the same loggers back to WARN.
        setLogLevel(Level.DEBUG);
        // Turn on custom logging
        ControlTestUtils.setCodeExtensionLogLevelMoreVerbose();
    }

    /**
     * Applies one level to this class's logger, to the task handler package loggers (log4j passes
     * the level down to child loggers that set none of their own) and to the control, dispatch,
     * inventory, mock EC handler, CHE and extension callback classes that handlers call.
     */
    private static void setLogLevel(Level inLevel) {
        LOGGER.setLevel(inLevel);
        Logger.getLogger(TASKHANDLERS).setLevel(inLevel);
        Logger.getLogger(EXT_TASKHANDLERS).setLevel(inLevel);
        Logger.getLogger(ControlManagerPea.class.getName()).setLevel(inLevel);
        Logger.getLogger(ControlUtils.class.getName()).setLevel(inLevel);
        Logger.getLogger(ControlDispatcherPea.class.getName()).setLevel(inLevel);
        Logger.getLogger(TransferZoneWorkInstructionProvider.class.getName()).setLevel(inLevel);
        Logger.getLogger(InventoryControlUtils.class.getName()).setLevel(inLevel);
        Logger.getLogger(UnitManagerPea.class.getName()).setLevel(inLevel);
        Logger.getLogger(MockEcHandler.class.getName()).setLevel(inLevel);
        Logger.getLogger(Che.class.getName()).setLevel(inLevel);
        Logger.getLogger(AbstractExtensionCallback.class.getName()).setLevel(inLevel);
    }

    /**
     * Runs the superclass teardown first, then puts back the logging and event distribution that
     * setUp changed, so later tests start from WARN logging with events distributed.
     */
    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        setLogLevel(Level.WARN);
        // Turn off custom logging
        ControlTestUtils.setCodeExtensionLogLevelLessVerbose();
        EventBusTestUtils.setEventDistribution(true);
    }

    /**
     * Shortcut for the common case where the event carries only the work assignment gkey and the
     * yard 1111 test user context.
     */
    protected Map<String, Object> handlerInputMap(Serializable inWorkAssignmentGkey) {
        return handlerInputMap(getTestUserContextAtYrd1111(), inWorkAssignmentGkey);
    }

    /**
     * Static so that code outside subclasses can build the same input for any user context.
     */
    public static Map<String, Object> handlerInputMap(UserContext inUserContext, Serializable inWorkAssignmentGkey) {
        Map<MetafieldId, Serializable> waFieldMap = new HashMap<>();
        waFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWorkAssignmentGkey);
        return handlerInputMap(inUserContext, waFieldMap);
    }

    /**
     * Uses the yard 1111 test user context; all the eventFieldMap and qcEventFieldMap builders end
     * here.
     */
    protected Map<String, Object> handlerInputMap(Map<MetafieldId, Serializable> inParams) {
        return handlerInputMap(getTestUserContextAtYrd1111(), inParams);
    }

    /**
     * Handlers read their input from the WORKFLOW_EVENT entry, so the field map is wrapped in a
     * DB_ENTITY_UPDATED event on the WorkAssignment entity, keyed by the work assignment gkey
     * field. The returned map holds only that one entry.
     */
    public static Map<String, Object> handlerInputMap(UserContext inUserContext, Map<MetafieldId, Serializable> inParams) {
        BaseBusEvent baseBusEvent = new BaseBusEvent(inUserContext, BusEventTypeEnum.DB_ENTITY_UPDATED.getName(), "WorkAssignment", ArgoField.WORKASSIGNMENT_GKEY, inParams);
        Map<String, Object> theMap = new HashMap<>();
        theMap.put("WORKFLOW_EVENT", baseBusEvent);
        return theMap;
    }

    /**
     * Sends a command progress string for the given work assignment, the shape of input that
     * progress-update handlers read.
     */
    protected Map<String, Object> eventFieldMapForOrderProgress(Serializable inWaGkey, String inProgress) {
        Map<MetafieldId, Serializable> eventFieldMap = new HashMap<>();
        eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
        eventFieldMap.put(EciBizMetafield.ECI_COMMAND_PROGRESS, inProgress);
        return handlerInputMap(eventFieldMap);
    }

    /**
     * Puts the error details under the work assignment error details field, next to the gkey, for
     * handlers that react to a failed order.
     */
    protected Map<String, Object> eventFieldMapForOrderErrorDetails(@NotNull Serializable inWaGkey, @NotNull String inErrorDetails) {
        Map<MetafieldId, Serializable> eventFieldMap = new HashMap<>();
        eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
        eventFieldMap.put(ArgoField.WORKASSIGNMENT_ERROR_DETAILS, inErrorDetails);
        return handlerInputMap(eventFieldMap);
    }

    /**
     * Delegates with a null origin position and no container ids, so the UFV gkey list in the
     * event ends up empty.
     */
    protected Map<String, Object> eventFieldMapForCheAtDest(Serializable inWaGkey, String inActualEciPos) {
        return eventFieldMapForCheAtDest(inWaGkey, inActualEciPos, null);
    }

    /**
     * Delegates with both container ids null, so no unit lookup is done and the UFV gkey list
     * stays empty.
     */
    protected Map<String, Object> eventFieldMapForCheAtDest(Serializable inWaGkey, String inActualEciPos, String inOriginEciPos) {
        return eventFieldMapForCheAtDest(inWaGkey, inActualEciPos, inOriginEciPos, null, null);
    }

    /**
     * Builds a CHE-arrived-at-destination event. Each container id is first resolved to its unit
     * facility visit gkey, and the position strings are then turned into ECI positions for both
     * the single-value and the list fields.
     */
    protected Map<String, Object> eventFieldMapForCheAtDest(
            Serializable inWaGkey, String inActualEciPos, String inOriginEciPos, String inCntrId1, String inCntrId2
    ) {
        Map<MetafieldId, Serializable> eventFieldMap = new HashMap<>();
        eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
        UserContext userContext = getTestUserContextAtYrd1111();
        try {
            // The unit finder search and the entity load need an open session, so it is started
            // here and always closed in the finally block.
            startHibernateAtYard1111();

            //Translate the container IDs into UFV gkeys.
            ArrayList<Long> ufvGkeys = new ArrayList<Long>();
            UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
            // A null id is skipped, so the list holds zero, one or two gkeys, with the first
            // container before the second. For example, two ids give a list of two gkeys in that
            // order.
            if (inCntrId1 != null) {
                SearchResults results = unitFinder.findUfvByExactDigits(inCntrId1, true, true);
                // Loads the visit through the primary key that the exact-digits search found, then
                // adds its gkey to the list.
                UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, results.getFoundPrimaryKey());
                ufvGkeys.add(ufv.getUfvGkey());
            }
            if (inCntrId2 != null) {
                SearchResults results = unitFinder.findUfvByExactDigits(inCntrId2, true, true);
                UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, results.getFoundPrimaryKey());
                ufvGkeys.add(ufv.getUfvGkey());
            }
            eventFieldMap.put(EciBizMetafield.ECI_UFV_GKEYS, ufvGkeys);
        } catch (BizViolation bv) {
            // A BizViolation from the lookup fails the test rather than producing an event with a
            // partial gkey list.
            failOnException(bv.getLocalizedMessage(), bv);
        } finally {
            endHibernate();
        }

        // The positions are converted after the session closes; each one-element list mirrors the
        // single value, for handlers that read either form.
        EciPosition originEciPos = ControlTestUtils.getEciPositionFromPos(userContext, inOriginEciPos);
        ArrayList<EciPosition> originEciPosList = new ArrayList<EciPosition>();
        originEciPosList.add(originEciPos);
        EciPosition actualEciPos = ControlTestUtils.getEciPositionFromPos(userContext, inActualEciPos);
        ArrayList<EciPosition> actualEciPosList = new ArrayList<EciPosition>();
        actualEciPosList.add(actualEciPos);
        eventFieldMap.put(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, actualEciPos);
        eventFieldMap.put(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION, originEciPos);
        eventFieldMap.put(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITIONS, actualEciPosList);
        eventFieldMap.put(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITIONS, originEciPosList);
        // The raw container ids travel with the event as well as the resolved gkeys, and a null id
        // is stored as null.
        eventFieldMap.put(EciBizMetafield.ECI_AHT_CTR1_ID, inCntrId1);
        eventFieldMap.put(EciBizMetafield.ECI_AHT_CTR2_ID, inCntrId2);
        // The first container's origin and actual positions reuse the CHE positions; no positions
        // are set for the second container.
        eventFieldMap.put(EciBizMetafield.ECI_CTR1_ORIGIN_ECI_POSITION, originEciPos);
        eventFieldMap.put(EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION, actualEciPos);
        return handlerInputMap(eventFieldMap);
    }

    /**
     * Variant with a planned destination and no containers: it opens no session, sends an empty
     * UFV gkey list and adds the planned destination as an ECI position.
     */
    protected Map<String, Object> eventFieldMapForCheAtDest(
            Serializable inWaGkey, String inActualEciPos, String inOriginEciPos, String inCheDestination
    ) {
        Map<MetafieldId, Serializable> eventFieldMap = new HashMap<>();
        eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
        UserContext userContext = getTestUserContextAtYrd1111();

        EciPosition originEciPos = ControlTestUtils.getEciPositionFromPos(userContext, inOriginEciPos);
        ArrayList<EciPosition> originEciPosList = new ArrayList<EciPosition>();
        originEciPosList.add(originEciPos);
        EciPosition actualEciPos = ControlTestUtils.getEciPositionFromPos(userContext, inActualEciPos);
        ArrayList<EciPosition> actualEciPosList = new ArrayList<EciPosition>();
        actualEciPosList.add(actualEciPos);
        ArrayList<Long> ufvGkeys = new ArrayList<Long>();
        eventFieldMap.put(EciBizMetafield.ECI_UFV_GKEYS, ufvGkeys);

        eventFieldMap.put(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, actualEciPos);
        eventFieldMap.put(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION, originEciPos);
        eventFieldMap.put(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITIONS, actualEciPosList);
        eventFieldMap.put(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITIONS, originEciPosList);
        eventFieldMap.put(EciBizMetafield.ECI_CHE_PLANNED_DESTINATION_ECI_POSITION, ControlTestUtils.getEciPositionFromPos(userContext, inCheDestination));
        return handlerInputMap(eventFieldMap);
    }

    /**
     * The event is addressed to the carry work assignment through the main gkey field, while the
     * QC work assignment goes in the separate ECI work assignment field together with the unit
     * references.
     */
    protected Map<String, Object> eventFieldMapForTargetLocked(Serializable inQcWaGkey, String inUnitReferences, Serializable inCarryWaGkey) {
        Map<MetafieldId, Serializable> eventFieldMap = new HashMap<>();
        eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inCarryWaGkey);
        eventFieldMap.put(EciBizMetafield.ECI_WORK_ASSIGNMENT, inQcWaGkey);
        eventFieldMap.put(EciBizMetafield.ECI_UNIT_REFERENCES, inUnitReferences);
        return handlerInputMap(eventFieldMap);
    }

    /**
     * Reuses the previous position as the origin position and passes null for transaction id,
     * measured weight and updated time.
     */
    protected Map<String, Object> qcEventFieldMapForCntrHandled(Long inQcWaGkey, Serializable inQcCheGkey, String inQcUnitRef,
                                                                String inQcCntrPrevEciPos, String inQcCntrCurEciPos, EciCraneLiftMode inQcLiftMode) {
        return qcEventFieldMapWithTranIdAndWeightForCntrHandled(inQcWaGkey, inQcCheGkey, inQcUnitRef, inQcCntrPrevEciPos,
                inQcCntrPrevEciPos, inQcCntrCurEciPos, null, inQcLiftMode, null, null);
    }

    /**
     * Same as the previous overload but takes a separate origin position; the transaction id,
     * weight and updated time stay null.
     */
    protected Map<String, Object> qcEventFieldMapForCntrHandled(Long inQcWaGkey, Serializable inQcCheGkey, String inQcUnitRef, String inQcCntrOriginPos,
                                                                String inQcCntrPrevEciPos, String inQcCntrCurEciPos, EciCraneLiftMode inQcLiftMode) {
        return qcEventFieldMapWithTranIdAndWeightForCntrHandled(inQcWaGkey, inQcCheGkey, inQcUnitRef, inQcCntrOriginPos,
                inQcCntrPrevEciPos, inQcCntrCurEciPos, null, inQcLiftMode, null, null);
    }

    /**
     * Like the first overload (the previous position also serves as origin) but adds a measured
     * weight, which may be null.
     */
    protected Map<String, Object> qcEventFieldMapWithWeightForCntrHandled(Long inQcWaGkey, Serializable inQcCheGkey, String inQcUnitRef,
                                                                String inQcCntrPrevEciPos, String inQcCntrCurEciPos, EciCraneLiftMode inQcLiftMode,
                                                                    @Nullable Double inMeasuredWeightKg) {
        return qcEventFieldMapWithTranIdAndWeightForCntrHandled(inQcWaGkey, inQcCheGkey, inQcUnitRef, inQcCntrPrevEciPos,
                inQcCntrPrevEciPos, inQcCntrCurEciPos, null, inQcLiftMode, inMeasuredWeightKg, null);
    }

    /**
     * Duplicates the previous position into the origin position before delegating to the
     * eight-argument overload.
     */
    protected Map<String, Object> qcEventFieldMapWithTranIdForCntrHandled(Long inQcWaGkey, Serializable inQcCheGkey, String inQcUnitRef, String inQcCntrPrevEciPos,
                                                                          String inQcCntrCurEciPos, String inQcTranId, EciCraneLiftMode inQcLiftMode) {
        return qcEventFieldMapWithTranIdForCntrHandled(inQcWaGkey, inQcCheGkey, inQcUnitRef, inQcCntrPrevEciPos, inQcCntrPrevEciPos,
                inQcCntrCurEciPos, inQcTranId, inQcLiftMode);
    }

    /**
     * Passes null for measured weight and updated time to the full builder.
     */
    protected Map<String, Object> qcEventFieldMapWithTranIdForCntrHandled(Long inQcWaGkey, Serializable inQcCheGkey, String inQcUnitRef,
                                                                          String inQcCntrOriginPos, String inQcCntrPrevEciPos, String inQcCntrCurEciPos,
                                                                          String inQcTranId, EciCraneLiftMode inQcLiftMode) {
        return qcEventFieldMapWithTranIdAndWeightForCntrHandled(inQcWaGkey, inQcCheGkey, inQcUnitRef, inQcCntrOriginPos, inQcCntrPrevEciPos,
                inQcCntrCurEciPos, inQcTranId, inQcLiftMode, null, null);
    }

    /**
     * Central builder for QC container-handled events. Each of the three position strings is
     * converted with getEciPositionFromPos, and any null argument is stored in the map as a null
     * value instead of being left out.
     */
    protected Map<String, Object> qcEventFieldMapWithTranIdAndWeightForCntrHandled(Long inQcWaGkey, Serializable inQcCheGkey, String inQcUnitRef,
                                                                           String inQcCntrOriginPos, String inQcCntrPrevEciPos, String inQcCntrCurEciPos,
                                                                           String inQcTranId, EciCraneLiftMode inQcLiftMode, @Nullable Double inMeasuredWeightKg,
                                                                           Date inUpdatedTime) {
        UserContext userContext = getTestUserContextAtYrd1111();
        Map<MetafieldId, Serializable> qcEventFieldMap = new HashMap<>();
        qcEventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inQcWaGkey);
        qcEventFieldMap.put(ArgoField.CHE_GKEY, inQcCheGkey);
        qcEventFieldMap.put(EciBizMetafield.ECI_UNIT_REFERENCE, inQcUnitRef);
        qcEventFieldMap.put(EciBizMetafield.ECI_UNIT_ORIGIN_POSITION, ControlTestUtils.getEciPositionFromPos(userContext, inQcCntrOriginPos));
        qcEventFieldMap.put(EciBizMetafield.ECI_UNIT_PREV_POSITION, ControlTestUtils.getEciPositionFromPos(userContext, inQcCntrPrevEciPos));
        qcEventFieldMap.put(EciBizMetafield.ECI_UNIT_CURRENT_POSITION, ControlTestUtils.getEciPositionFromPos(userContext, inQcCntrCurEciPos));
        qcEventFieldMap.put(EciBizMetafield.ECI_TRANSACTION_ID, inQcTranId);
        qcEventFieldMap.put(EciBizMetafield.ECI_CONTAINER_LIFT_MODE, inQcLiftMode);
        qcEventFieldMap.put(EciBizMetafield.ECI_MEASURED_WEIGHT_KG, inMeasuredWeightKg);
        qcEventFieldMap.put(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME, inUpdatedTime);
        return handlerInputMap(qcEventFieldMap);
    }

    /**
     * Container-identified event that also reports the length in feet, a measured weight and the
     * lift mode along with the identified unit id string.
     */
    protected Map<String, Object> qcEventFieldMapWithWeightForCntrIdentified(Long inQcWaGkey, Serializable inQcCheGkey, String inQcUnitRef,
            String inQcIdentifiedStr, Integer inContainerLengthFt, Double inMeasuredWeightKg, EciCraneLiftMode inEciLiftMode) {
        Map<MetafieldId, Serializable> qcEventFieldMap = new HashMap<>();
        qcEventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inQcWaGkey);
        qcEventFieldMap.put(ArgoField.CHE_GKEY, inQcCheGkey);
        qcEventFieldMap.put(EciBizMetafield.ECI_UNIT_REFERENCE, inQcUnitRef);
        qcEventFieldMap.put(EciBizMetafield.ECI_UNIT_ID, inQcIdentifiedStr);
        qcEventFieldMap.put(EciBizMetafield.ECI_MEASURED_WEIGHT_KG, inMeasuredWeightKg);
        qcEventFieldMap.put(EciBizMetafield.ECI_CONTAINER_LENGTH_FT, inContainerLengthFt);
        qcEventFieldMap.put(EciBizMetafield.ECI_CONTAINER_LIFT_MODE, inEciLiftMode);
        return handlerInputMap(qcEventFieldMap);
    }

    /**
     * Delegates with a null lift mode.
     */
    protected Map<String, Object> qcEventFieldMapForCntrIdentified(Long inQcWaGkey, Serializable inQcCheGkey, String inQcUnitRef, String inQcIdentifiedStr) {
        return qcEventFieldMapForCntrIdentified(inQcWaGkey, inQcCheGkey, inQcUnitRef, inQcIdentifiedStr, null);
    }

    /**
     * Carries the work assignment, CHE gkey, unit reference and identified unit id, plus the lift
     * mode, which may be null.
     */
    protected Map<String, Object> qcEventFieldMapForCntrIdentified(Long inQcWaGkey, Serializable inQcCheGkey, String inQcUnitRef,
                                                                   String inQcIdentifiedStr, EciCraneLiftMode inEciLiftMode) {
        Map<MetafieldId, Serializable> qcEventFieldMap = new HashMap<>();
        qcEventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inQcWaGkey);
        qcEventFieldMap.put(ArgoField.CHE_GKEY, inQcCheGkey);
        qcEventFieldMap.put(EciBizMetafield.ECI_UNIT_REFERENCE, inQcUnitRef);
        qcEventFieldMap.put(EciBizMetafield.ECI_UNIT_ID, inQcIdentifiedStr);
        qcEventFieldMap.put(EciBizMetafield.ECI_CONTAINER_LIFT_MODE, inEciLiftMode);
        return handlerInputMap(qcEventFieldMap);
    }

    /**
     * The handler reports its result as the strings "true" or "false", so the check compares
     * strings; a Boolean stored under the key would not be equal.
     */
    protected void assertHandlerResult(Map<String, Object> inResultMap, boolean inExpectedSuccess) {
        assertEquals(inExpectedSuccess ? "true" : "false", inResultMap.get("WORKFLOW_TASK_RESULT"));
    }

    /**
     * Expects a successful result. Before running, it injects the matching area delegate bean if
     * the handler has none yet.
     */
    protected void assertHandlerRunsOk(IWorkflowTaskHandler inHandler, Map<String, Object> inParm) {
        // If direct instantiation of the handler bypassed injection, inject the area delegate here.
        if (inHandler instanceof AbstractAgvTaskHandler) {
            AbstractAgvTaskHandler agvHandler = (AbstractAgvTaskHandler) inHandler;
            if (agvHandler.getAgvTaskDelegate() == null) {
                agvHandler.setAgvTaskDelegate((IAgvTaskDelegate) Roastery.getBean("agvTasks"));
            }
        } else if (inHandler instanceof AbstractAscTaskHandler) {
            AbstractAscTaskHandler ascHandler = (AbstractAscTaskHandler) inHandler;
            if (ascHandler.getAscTaskDelegate() == null) {
                ascHandler.setAscTaskDelegate((IAscTaskDelegate) Roastery.getBean("ascTasks"));
            }
        } else if (inHandler instanceof AbstractQcTaskHandler) {
            AbstractQcTaskHandler qcHandler = (AbstractQcTaskHandler) inHandler;
            if (qcHandler.getQcTaskDelegate() == null) {
                qcHandler.setQcTaskDelegate((IQcTaskDelegate) Roastery.getBean("qcTasks"));
            }
        } else if (inHandler instanceof AbstractAshTaskHandler) {
            AbstractAshTaskHandler ashHandler = (AbstractAshTaskHandler) inHandler;
            if (ashHandler.getAshTaskDelegate() == null) {
                ashHandler.setAshTaskDelegate((IAshTaskDelegate) Roastery.getBean("ashTasks"));
            }
        }
        assertHandlerRunsOk(inHandler, inParm, true);
    }

    /**
     * Any BizViolation fails the test with its message; the session is closed whether the handler
     * passes, fails or throws.
     */
    protected void assertHandlerRunsOk(IWorkflowTaskHandler inHandler, Map<String, Object> inParm, boolean inExpectedResult) {
        try {
            startHibernateAtYard1111();
            Map result = inHandler.execute(inParm);
            assertHandlerResult(result, inExpectedResult);
        } catch (BizViolation bv) {
            failOnException(bv.getLocalizedMessage(), bv);
        } finally {
            endHibernate();
        }
    }

    /**
     * Passes only if execute throws a BizViolation. A normal return with a true result still fails
     * at the final assertTrue, and a false result fails earlier in assertHandlerResult.
     */
    protected void assertHandlerThrowsBizViolation(IWorkflowTaskHandler inHandler, Map<String, Object> inParm) {
        Boolean bvCaught = false;
        try {
            startHibernateAtYard1111();

            Map result = inHandler.execute(inParm);
            assertHandlerResult(result, true);
        } catch (BizViolation bv) {
            bvCaught = true;
            LOGGER.info("BizViolation caught as expected: " + bv.getLocalizedMessage());
        } finally {
            endHibernate();
        }
        assertTrue(bvCaught);
    }

    /**
     * Passes only on WorkflowCannotProceedException. A BizViolation fails the test straight away,
     * and a normal return fails the final assertTrue.
     */
    protected void assertHandlerThrowsWorkflowException(IWorkflowTaskHandler inHandler, Map<String, Object> inParm) {
        Boolean bvCaught = false;
        try {
            startHibernateAtYard1111();

            Map result = inHandler.execute(inParm);
            assertHandlerResult(result, true);
        } catch (WorkflowCannotProceedException e) {
            bvCaught = true;
            LOGGER.info("WorkflowCannotProceedException caught as expected: " + e.getLocalizedMessage());
        } catch (BizViolation inBizViolation) {
            failOnException("assertHandlerThrowsBizFailure", inBizViolation);
        } finally {
            endHibernate();
        }
        assertTrue(bvCaught);
    }

    /**
     * Passes only if execute throws a BizFailure; a BizViolation fails the test, and so does a
     * normal return.
     */
    protected void assertHandlerThrowsBizFailure(IWorkflowTaskHandler inHandler, Map<String, Object> inParm) {
        Boolean bfCaught = false;
        try {
            startHibernateAtYard1111();

            Map result = inHandler.execute(inParm);
            assertHandlerResult(result, true);
        } catch (BizFailure bf) {
            bfCaught = true;
            LOGGER.info("BizFailure caught as expected: " + bf.getLocalizedMessage());
        } catch (BizViolation bv) {
            failOnException("assertHandlerThrowsBizFailure", bv);
        } finally {
           endHibernate();
        }
        assertTrue(bfCaught);
    }

    /**
     * Checks that the handler reports an error through the thread message collector rather than by
     * throwing. The collector must be present and free of errors before the call, and afterwards
     * the result must be false with an error recorded.
     */
    protected void assertHandlerErrorMessage(IWorkflowTaskHandler inHandler, Map<String, Object> inParm) {
        try {
            startHibernateAtYard1111();
            MessageCollector mc = ContextHelper.getThreadMessageCollector();
            assertNotNull(mc);
            assertFalse(mc.hasError());

            Map result = inHandler.execute(inParm);
            assertHandlerResult(result, false);
            assertTrue(mc.hasError());
        } catch (BizViolation bv) {
            failOnException(bv.getLocalizedMessage(), bv);
        } finally {
            endHibernate();
        }
    }

    /**
     * Returns all EcEvent entities for the unit reference and event type description. The list
     * comes from the session closed before returning, so callers should only read values that are
     * already loaded.
     */
    protected List getEcEvents(String inUnitRef, String inEcEventType) {
        startHibernateAtYard1111();
        DomainQuery ecEventsDq = QueryUtils.createDomainQuery("EcEvent")
                .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, inUnitRef))
                .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, inEcEventType));
        List entities = _hibernateApi.findEntitiesByDomainQuery(ecEventsDq);
        endHibernate();
        return entities;
    }

    /**
     * A null unit id does not mean any id: it adds an is-null condition, so only events recorded
     * without a unit id match.
     */
    protected List getEcEvents(String inUnitRef, String inEcEventType, String inUnitId) {
        startHibernateAtYard1111();
        DomainQuery ecEventsDq = QueryUtils.createDomainQuery("EcEvent")
                .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, inUnitRef))
                .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, inEcEventType));
        if (inUnitId != null) {
            ecEventsDq.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_ID_NAME, inUnitId));
        } else {
            ecEventsDq.addDqPredicate(PredicateFactory.isNull(ArgoField.ECEVENT_UNIT_ID_NAME));
        }
        List entities = _hibernateApi.findEntitiesByDomainQuery(ecEventsDq);
        endHibernate();
        return entities;
    }

    /**
     * Checks that the service event exists; when a unit reference is given, it must also be the
     * value in the event's single field change.
     */
    protected void assertServiceEventExists(EventEnum inEventEnum, Serializable inRelatedEntityGkey, String inUnitReferenceId) {
        assertServiceEvent(inEventEnum, inRelatedEntityGkey, inUnitReferenceId, true);
    }

    /**
     * The service event is looked up by the type found for the enum key and by the related entity
     * gkey, and the lookup expects at most one match. With inExists true and a unit reference, it
     * expects exactly one field change whose new value equals that reference.
     */
    protected void assertServiceEvent(EventEnum inEventEnum, Serializable inRelatedEntityGkey, String inUnitReferenceId, boolean inExists) {
        startHibernateAtYard1111();
        EventType eventType = EventType.findEventType(inEventEnum.getKey());
        Event serviceEventEntity = (Event) _hibernateApi.getUniqueEntityByDomainQuery(QueryUtils.createDomainQuery("Event")
                .addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_EVENT_TYPE, eventType.getPrimaryKey()))
                .addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_RELATED_ENTITY_GKEY, inRelatedEntityGkey))
        );

        if (inExists) {
            assertNotNull(serviceEventEntity);
            Set evntFieldChanges = serviceEventEntity.getEvntFieldChanges();
            assertNotNull(evntFieldChanges);
            if (inUnitReferenceId != null) {
                assert evntFieldChanges.size() == 1;
                EventFieldChange eventFieldChange = (EventFieldChange) evntFieldChanges.iterator().next();
                assert inUnitReferenceId.equals(eventFieldChange.getNewVal());
            }
        } else {
            assertNull(serviceEventEntity);
        }
        endHibernate();
    }

    /**
     * Delegates with no transaction id and no twin flag.
     */
    protected void assertEcEventExists(String inCheName, String inEcEventType, Serializable inWaGkey, String inUnitId, String inUnitRef, String inLocSlot) {
        assertEcEventExists(inCheName, inEcEventType, inWaGkey, inUnitId, inUnitRef, inLocSlot, null);
    }

    /**
     * Delegates with a null twin flag.
     */
    protected void assertEcEventExists(String inCheName, String inEcEventType, Serializable inWaGkey, String inUnitId, String inUnitRef, String inLocSlot, String inTranId) {
        assertEcEventExists(inCheName, inEcEventType, inWaGkey, inUnitId, inUnitRef, inLocSlot, inTranId, null);
    }

    /**
     * Calls the superclass check inside a session, passing null for the seventh argument and true
     * for the last one.
     */
    protected void assertEcEventExists(String inCheName, String inEcEventType, Serializable inWaGkey, String inUnitId, String inUnitRef, String inLocSlot, String inTranId,
                                       Boolean inTwin) {
        startHibernateAtYard1111();
        super.assertEcEvent(inCheName, inEcEventType, inWaGkey, inUnitId, inUnitRef, inLocSlot, null, inTranId, inTwin, true);
        endHibernate();
    }

    /**
     * A transfer allowed case is checked in two places: the UNIT_TRANSFER_ALLOWED service event
     * for the work assignment and the TROK EC event for the CHE. Both must be present when
     * inExists is true and both absent otherwise. assertServiceEvent opens and closes its own
     * session before the second one starts.
     */
    protected void assertTransferAllowedEvents(String inCheName, Serializable inWaGkey, String inUnitId, String inUnitRef, boolean inExists) {
        assertServiceEvent(EventEnum.UNIT_TRANSFER_ALLOWED, inWaGkey, inUnitRef, inExists);
        startHibernateAtYard1111();
        assertEcEvent(inCheName, "TROK", inWaGkey, inUnitId, inUnitRef, null, inExists);
        endHibernate();
    }

    protected void assertTransferAllowedEventsExists(String inCheName, Serializable inWaGkey, String inUnitId, String inUnitRef) {
        assertTransferAllowedEvents(inCheName, inWaGkey, inUnitId, inUnitRef, true);
    }

    /**
     * Runs the named code extension with the thread user context of the session opened here.
     */
    protected void assertTaskHandlerExtensionRunsOk(String inExtensionName, Map<String, Object> inInputMap) {
        startHibernateAtYard1111();
        ControlTestUtils.assertTaskHandlerExtensionRunsOk(ContextHelper.getThreadUserContext(), inExtensionName, inInputMap);
        endHibernate();
    }

    /**
     * Builds an event with the work assignment gkey and the order problem code, then runs the
     * HandleAgvOrderAborted extension with it.
     */
    protected void assertAbortTaskHandlerExtensionRunsOk(@NotNull Serializable inWaGkey, @NotNull String inAbortCode) {
        Map<MetafieldId, Serializable> eventFieldMap = new HashMap<>();
        eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
        eventFieldMap.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, inAbortCode);

        Map<String, Object> theMap = handlerInputMap(eventFieldMap);
        assertTaskHandlerExtensionRunsOk("HandleAgvOrderAborted", theMap);
    }

    /**
     * Loads the bin by gkey inside a session opened for the check and expects it to be
     * temp-blocked.
     */
    protected void assertBinBlocked(Serializable inBinGkey) {
        startHibernateAtYard1111();
        AbstractBin bin = (AbstractBin) _hibernateApi.load(AbstractBin.class, inBinGkey);
        assertBinBlocked(bin);
        endHibernate();
    }

    /**
     * Loads the bin by gkey inside a session opened for the check and expects it not to be
     * temp-blocked.
     */
    protected void assertBinNotBlocked(Serializable inBinGkey) {
        startHibernateAtYard1111();
        AbstractBin bin = (AbstractBin) _hibernateApi.load(AbstractBin.class, inBinGkey);
        assertBinNotBlocked(bin);
        endHibernate();
    }

    /**
     * Needs an open session and thread yard, because the stack status is looked up by the thread's
     * yard key.
     */
    protected void assertBinBlocked(AbstractBin inBin) {
        assertBinBlocked(inBin, true);
    }

    /**
     * Only the first status character is checked: with blocking expected, a status string must
     * exist and StackStatusUtils must read its first character as temp-blocked.
     */
    protected void assertBinBlocked(AbstractBin inBin, boolean inExpectBlocked) {
        if (inExpectBlocked) {
            String stackStatusString = StackStatus.findStackStatusChar(inBin, ContextHelper.getThreadYardKey());
            assertNotNull("Stack status not found for bin " + inBin.getAbnName(), stackStatusString);
            assertTrue("Stack " + inBin.getAbnName() + " temp-blocked = " + inExpectBlocked, StackStatusUtils.isTempBlocked(stackStatusString.charAt(0)));
        } else {
            assertBinNotBlocked(inBin);
        }
    }

    /**
     * Treats a bin with no status row or an empty status string as not blocked; otherwise the
     * first character must not read as temp-blocked.
     */
    protected void assertBinNotBlocked(AbstractBin inBin) {
        String stackStatusString = StackStatus.findStackStatusChar(inBin, ContextHelper.getThreadYardKey());
        assertTrue(stackStatusString == null || stackStatusString.isEmpty() || !StackStatusUtils.isTempBlocked(stackStatusString.charAt(0)));
    }

    /**
     * Loads the bin inside a session and resets its stack status to the default string.
     */
    protected void clearStackStatusForBin(Serializable inBinGkey) {
        startHibernateAtYard1111();
        AbstractBin bin = (AbstractBin) _hibernateApi.load(AbstractBin.class, inBinGkey);
        clearStackStatusForBin(bin);
        endHibernate();
    }

    /**
     * Resolves the ECI position with a 20-foot basic length and resets the stack status of the bin
     * that position lies in.
     */
    protected void clearStackStatusForEciPos(final String inEciPos) {
        startHibernateAtYard1111();
        EciPosition eciPos = new EciPosition(ContextHelper.getThreadUserContext(), inEciPos, EquipBasicLengthEnum.BASIC20);
        clearStackStatusForBin(eciPos.getLocPosition().getPosBin());
        endHibernate();
    }

    /**
     * findOrCreate means a bin without a status row gets one. Its status is replaced by a
     * 32-character string built from a new char array, which removes any earlier temp-block mark.
     * Callers must already have a session open.
     */
    protected void clearStackStatusForBin(AbstractBin inBin) {
        StackStatus stackStatus = StackStatus.findOrCreateStackStatus(inBin, ContextHelper.getThreadYard());
        char[] defaultStatus = new char[32];
        stackStatus.setStackstatusStatusChars(new String(defaultStatus));
    }

    /**
     * Each subclass checks the work assignment status and CHE job step state for its own
     * equipment.
     */
    protected abstract void assertWaCheStates(WaStatusEnum inWaStatus, CheJobStepStateEnum inCheJobStepState);

    /**
     * Each subclass looks up the EC event of the given type for its own CHE and unit.
     */
    protected abstract void assertEcEvent(String inEcEventType, boolean inExists);

    /**
     * Follows the work instruction to its work queue and then, through the work shift, to the
     * point of work, failing at the first missing link. It opens no session itself, unlike the bin
     * helpers.
     */
    protected void assertPowLastQuayOrRailAccessTime(@NotNull WorkInstruction inWorkInstruction) {

        WorkQueue wq = inWorkInstruction.getWiWorkQueue();
        assertNotNull(wq);

        PointOfWork pow = wq.getWqPowViaWorkShift();
        assertNotNull(pow);

        assertNotNull(pow.getPointofworkLastQuayOrRailAccess());
    }

    /**
     * Yard model code applied by setUp before every test.
     */
    private static final String YARD_MODEL_CODE = "40286";
    private static final Logger LOGGER = Logger.getLogger(BaseTaskHandlerTestCase.class);
    /**
     * Package-level logger names, so one level setting covers the handler classes and the
     * extension handler classes below them.
     */
    private static final String TASKHANDLERS = "com.talbero.control.business.taskhandlers";
    private static final String EXT_TASKHANDLERS = "com.talbero.external.control.taskhandlers";
    /**
     * Static so that it survives across test instances; it makes the one-time environment setup in
     * setUp run only once.
     */
    private static boolean _testEnvInitialized = false;
}
