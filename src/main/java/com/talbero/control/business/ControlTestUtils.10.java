package com.talbero.control.business;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoXpsUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.EquipClassEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Chassis;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationHandshakeUtil;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.InterThreadValueHandoffManager;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.server.EsbJmsBroadcastConsumer;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.Disjunction;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateFactoryBase;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.services.business.rules.ServiceTestUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.operation.ShipBinModel;
import com.talbero.vessel.business.operation.TestShipBinGenerator;
import com.talbero.vessel.business.operation.VesselClass;
import com.talbero.vessel.business.schedule.VesselVisitDetails;
import com.talbero.workflow.business.api.IWorkflowManager;
import com.talbero.workflow.util.WorkflowTestUtils;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.Berth;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.portal.cache.IYardCacheProvider;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import junit.framework.Assert;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.tck.functional.EventCallback;

public final class ControlTestUtils {
    public static final Logger LOGGER = Logger.getLogger(ControlTestUtils.class);

    private static MuleTestComponent _muleTestComponent;

    /**
     * Method disableMockEciConfiguration.
     * Removes any test environment mock-ECI configuration-overrides.
     */
    public static void disableMockEciConfiguration() {
        // Both overrides are cleared, the configuration one and the adapter-factory one.
        EciConfigurationHelper.setEciConfigurationOverride(null);
        EciAdapterHelper.setEciAdapterFactoryOverride(null);
    }

    @NotNull
    public static UnitYardVisit createChassisUnitInYard(@NotNull String inChsId, @Nullable String inYardLoc)
            throws BizViolation {
        // The id must not be null, because findOrCreateTestChs returns null for a null number.
        Chassis chs = findOrCreateTestChs(inChsId);
        UnitFacilityVisit chassisUfv = InventoryTestUtils.createInYardUfv(chs, inYardLoc);
        UnitYardVisit uyv = chassisUfv.getUyvForYard(ContextHelper.getThreadYard());
        // Fails the test when the chassis visit has no yard visit for the thread's yard.
        Assert.assertNotNull(uyv);
        return uyv;
    }

    /**
     * Find or create a chassis to use for testing
     */
    @Nullable
    public static Chassis findOrCreateTestChs(String inChsNbr) throws BizViolation {
        // A null chassis number yields null, and nothing is created.
        Chassis chs = null;
        if (inChsNbr != null) {
            String eqTypeId = "40CB";
            EquipType eqType = EquipType.findEquipType(eqTypeId);
            // Creates the fixed chassis equipment type first if it does not exist yet, so
            // findOrCreateChassis can resolve it by id.
            if (eqType == null) {
                eqType = EquipType.createEquipType(eqTypeId, EquipClassEnum.CHASSIS);
            }
            chs = Chassis.findOrCreateChassis(inChsNbr, eqTypeId, DataSourceEnum.TESTING);
        }
        return chs;
    }

    public static void setEcParamValueForPhtSit(String inValue) {
        ArgoTestUtil.createOrUpdateEcParameter("PHTSIT", inValue);
    }

    public static void createOrUpdateDecoupledOperationsEcParameter(boolean inIsDecoupledOperations) {
        ArgoTestUtil.createOrUpdateEcParameter("GENCHS", ArgoXpsUtils.translateDecoupleOperationsEcParameter(inIsDecoupledOperations));
    }

    public static void createOrUpdateLoadJobSwapTolerance(int inLoadJobSwapTolerance) {
        ArgoTestUtil.createOrUpdateEcParameter("STRLST", Integer.toString(inLoadJobSwapTolerance));
    }

    public static void createOrUpdateDeckingRowTolerance(int inDeckingRowTolerance) {
        ArgoTestUtil.createOrUpdateEcParameter("ASCDRT", Integer.toString(inDeckingRowTolerance));
    }

    public static void createEcAlarmGeneralNotice(String inEcAlarmCodeExtensionFile, EventEnum inEventEnum, String inCodeExtensionName, LogicalEntityEnum inEntityEnum) {
        ServiceTestUtils.createEcAlarmGeneralNotice(inEcAlarmCodeExtensionFile, inEventEnum, inCodeExtensionName, inEntityEnum);
    }

    /**
     * Utility method to perform an ECI-emulation container handoff. This may be either a producer handoff or a consumer handoff based on the
     * parameter <code>inIsProducer</code>. Use this method to perform container hand-offs when running tests in a test-environment with ECI emulation enabled.
     *
     * @param inTestHelper The test-helper instance for ECI emulation.
     * @param inActor The actor/CHE involved in the container handoff
     * @param inUnitId The ID of the container involved in the handoff
     * @param inHandOffPosition The ECI handoff point on which this container is handed off
     * @param inIsAscynhronous If the handoff is to be performed asynchronously, or synchronously
     * @param inIsProducer True, if the handoff is initiated from a hand-off (producer) perspective, False, if the handoff is initiated from a hand-receive (consumer) perspective
     * @throws TimeoutException
     * @throws InterruptedException
     */
    public static void handOffContainer(EciEmulationTestHelper inTestHelper, @NotNull String inActor, @NotNull String inUnitId, @NotNull String inHandOffPosition, boolean inIsAscynhronous, boolean inIsProducer)
            throws TimeoutException, InterruptedException {

        // This mode makes the call act as the giving side when inIsProducer is true, and as the
        // receiving side otherwise.
        String producerConsumer = inIsProducer ? "HANDOFFMODE_ALWAYS_PRODUCER" : "HANDOFFMODE_ALWAYS_CONSUMER";
        EciEmulationContext emulationContext = inTestHelper.getEciEmulationContext();

        InterThreadValueHandoffManager<String, String> interThreadValueHandoffManager = emulationContext.getActiveObjectHandoffManager();
        // The key combines the handoff position and the unit id, so a producer call and a consumer
        // call meet only when both pass the same position and unit.
        String objectHandoffKey = EciEmulationHandshakeUtil.getObjectHandoffKey(inHandOffPosition, inUnitId);

        // The unit ID is relayed as the handed-off value
        interThreadValueHandoffManager.handoff(inActor, objectHandoffKey, inUnitId, inIsAscynhronous, producerConsumer);
    }

    /**
     * Purges the active workflows of the given WorkAssignment, so that a workflow left over from a cancelled
     * WorkAssignment cannot claim its WI in later test steps.
     *
     * @param inWorkAssignment WorkAssignment for which the active workflow is to be purged
     */
    public static void purgeActiveWorkflow(WorkAssignment inWorkAssignment) {
        // Active instances are looked up by the work assignment's entity name and primary key.
        IWorkflowManager wf = (IWorkflowManager) Roastery.getBean("workflowManager");
        List<Serializable> pids = wf.lookupActiveWorkflowInstancesBy(inWorkAssignment.getEntityName(), inWorkAssignment.getPrimaryKey());
        Assert.assertNotNull(pids);
        // An empty list is not an error. It is logged, and nothing is purged.
        if (pids.isEmpty()) {
            LOGGER.info("No workflow processes to purge for " + inWorkAssignment.describeWa());
            return;
        }

        LOGGER.info("Purging workflow processes " + StringUtils.join(pids, ",") + " for " + inWorkAssignment.describeWa());
        WorkflowTestUtils.purgeWorkflows(pids);
    }

    /**
     * Places the vessel visit of the WQ on a new berth and optionally generates the ShipBinModel of its vessel class.
     *
     * @param inWq                    to get the CV
     * @param inGenerateShipBinModel whether to generate the ShipBinModel.
     */
    public static void createVVBAndBollards(@NotNull WorkQueue inWq, boolean inGenerateShipBinModel) {
        CarrierVisit cv = inWq.getOwnerFromLocation();
        // The WQ's owner location must resolve to a carrier visit, or the test fails here.
        Assert.assertNotNull(cv);
        Berth berth = createBerth();
        Assert.assertNotNull(berth);
        placeVesselVisitOnBerth(cv, berth);

        // Without the flag only the berth placement is done, and the vessel class is left as it
        // is.
        if (inGenerateShipBinModel) {
            VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(cv);
            Assert.assertNotNull(vvd);
            VesselClass vesselClass = vvd.getVvdVessel().getVesVesselClass();
            Assert.assertNotNull(vesselClass);
            generateShipBinModel(vesselClass);
        }
    }

    /**
     * Convenience method to recreate permanent transfer and background WQs.
     */
    public static void createPermanentYardQueues() {
        findOrCreatePermanentQueue(WorkQueue.getTransferWqName());
        findOrCreatePermanentQueue(WorkQueue.getBackgroundWqName());
    }

    /**
     * Update ground-status of a TZ block
     *
     * @param inTzStackBlock Transfer zone block to be updated
     */
    public static void updateTzBlockGroundStatus(@NotNull StackBlock inTzStackBlock, boolean inIsGround) {
        // The full row and column range of the block is searched, so every stack in the block gets
        // the new ground status.
        List<AbstractStack> tzStacks = inTzStackBlock.findStacksInLogicalArea(
                inTzStackBlock.getMinRow(), inTzStackBlock.getMaxRow(), inTzStackBlock.getMinColumn(), inTzStackBlock.getMaxColumn());

        Assert.assertNotNull(tzStacks);

        for (AbstractStack tzStack : tzStacks) {
            // A stack without a status row gets one created, so no stack is skipped.
            StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(tzStack);
            StackStatusUtils.updateGroundStatus(stackStatus, inIsGround);
        }
    }

    /**
     * Rebuild the cache for the current yard
     *
     * @param inYardKey Yard Key
     */
    public static void rebuildLiveDataCacheForYard(Long inYardKey) {
        // Does not start the JMS broadcast consumers.
        rebuildLiveDataCacheForYard(inYardKey, false);
    }

    /**
     * Rebuild the cache for the current yard
     *
     * @param inYardKey Yard Key
     * @param inInitJmsBroadcastConsumers Whether to initialize the JMS Broadcast Consumers first.
     */
    public static void rebuildLiveDataCacheForYard(Long inYardKey, boolean inInitJmsBroadcastConsumers) {
        if (inInitJmsBroadcastConsumers) {
            // Consumers are started before the caches are cleared and rebuilt.
            startEsbJmsBroadcastConsumers();
        }
        IYardCacheProvider yardCacheProvider = (IYardCacheProvider) PortalApplicationContext.getBean("yardCacheProvider");
        // The caches of all yards are cleared, but only the given yard's cache is loaded again.
        // The cache is marked initialized only after that load.
        yardCacheProvider.clearCachesForAllYards();
        yardCacheProvider.getAllCachesForTheYard(inYardKey, true);
        yardCacheProvider.markCacheAsInitialized();
    }

    /**
     * Starts the EsbJmsBroadcastConsumer. Used when using JMS to broadcast events.
     */
    public static void startEsbJmsBroadcastConsumers() {
        EsbJmsBroadcastConsumer esbJmsBroadcastConsumer = (EsbJmsBroadcastConsumer) PortalApplicationContext.getBean("esbJmsBroadcastConsumer");
        esbJmsBroadcastConsumer.initializeJmsBroadcastConsumer();
    }

    public enum WaitForEventClassEnum {
        EC_EVENT,
        ECI_EVENT,
        SERVICE_EVENT
    }

    public static final String XRAY_BLOCK_NAME = "XRY";
    public static final String WORK_SHIFT_NAME_LOAD = "UnitLoad";
    public static final String WORK_SHIFT_NAME_DISCH = "UnitDsch";
    public static final String DEFAULT_VESSEL_CLASS_ID = "DEEPSEA";

    private ControlTestUtils() {}

    /**
     * Class WaitForEvent.  This is used to wait for specific events.  Usually we'll wait for ECEvents but the
     * type of event to wait on is configurable.
     *
     */
    private static class WaitForEvent {
        private SimpleFuture<Boolean> _simpleFuture = new SimpleFuture<Boolean>();
        /**
         * In seconds. It stays 0 until setWaitTime is called.
         */
        private long _waitTime;

        private EventCallback _eventCallback;

        /**
         * The callback is registered and the shared component activated here, so matching events
         * are caught from construction on, before isEventFound is called. The caller must call
         * destroy to unregister the callback again.
         */
        WaitForEvent(@NotNull String inEventKey, long inCheId, long inCheGkey, @NotNull String inEcEventType, @Nullable Long inEventTypeGkey, @NotNull WaitForEventClassEnum inEventClassEnum) {
            _eventCallback = newWaitForEventCallback(inEventKey, inCheId, inCheGkey, inEcEventType, inEventTypeGkey, inEventClassEnum);
            getMuleTestComponent().addEventCallback(_eventCallback);
            getMuleTestComponent().setActive(true);
        }

        /**
         * Method isEventFound waits up to the wait time (in seconds) for the event.
         * @return true if the event was found.
         */
        public boolean isEventFound() {
            // A null result is treated as not found, as is an explicit false.
            Boolean booleanValue = _simpleFuture.getValue(_waitTime, TimeUnit.SECONDS);
            return booleanValue != null && booleanValue.booleanValue();
        }

        /**
         * Method destroy destroys any resources.
         */
        public void destroy() {
            // After destroy the future is dropped, so the instance must not be used again. A
            // second destroy trips this assertion when assertions are enabled.
            assert (_eventCallback != null);
            getMuleTestComponent().removeEventCallback(_eventCallback);
            _eventCallback = null;
            _simpleFuture = null;
        }

        /**
         * Sets the simple future value.
         * @param inSimpleFuture The boolean value.
         */
        public void setSimpleFuture(boolean inSimpleFuture) {
            // Completes the future that isEventFound is waiting on.
            _simpleFuture.setValue(inSimpleFuture);
        }

        /**
         * Sets the wait time.
         *
         * @param inWaitTime the time to wait until fetch results.
         */
        public void setWaitTime(long inWaitTime) {
            _waitTime = inWaitTime;
        }
    }

    /**
     * The dispatcher may be run as part of the test by instantiating this Runnable and then running it as a thread.
     */
    private static class CheDispatcherRunnable implements Runnable {
        private UserContext _userContext;

        /**
         * The context is captured on the creating thread and handed to the dispatcher when the
         * thread runs.
         */
        CheDispatcherRunnable(UserContext inUserContext) {
            _userContext = inUserContext;
        }

        /**
         * Runs the CHE dispatcher with the stored user context.
         *
         * @see Thread#run()
         */
        @Override
        public void run() {
            runCheDispatcher(_userContext);
        }
    }

    /**
     * Builds the properties of an enabled mock ECI adapter.
     *
     * @param inEciAdapterType  The ECI adapter type.
     * @param inCoordinates the adapter coordinates, if any.
     * @return a set of ECI/Che adapter properties, to be pushed into EC configuration.
     */
    @NotNull
    private static Properties createEnabledMockAdapterProperties(@NotNull String inEciAdapterType, @Nullable String inCoordinates) {

        Properties mockBaseEciAdapterProperties = new Properties();
        // The class name is the type with a "mock" prefix; for example, type "Foo" gives
        // "mockFoo".
        mockBaseEciAdapterProperties.setProperty("class", String.format("mock%s", inEciAdapterType));
        mockBaseEciAdapterProperties.setProperty("type", inEciAdapterType);
        mockBaseEciAdapterProperties.setProperty("enabled", String.valueOf(true));
        // Without coordinates the property is left out entirely rather than set to an empty value.
        if (inCoordinates != null) {
            mockBaseEciAdapterProperties.setProperty("coordinate", inCoordinates);
        }

        return mockBaseEciAdapterProperties;
    }

    private static void generateShipBinModel(@NotNull VesselClass inVesselClass) {

        // The model is keyed by the vessel class name, so a repeat call for the same class reuses
        // the existing model.
        ShipBinModel shipBinModel = ShipBinModel.findOrCreateShipBinModel(inVesselClass.getVesclassName());
        TestShipBinGenerator generator = new TestShipBinGenerator();
        generator.fillShipBinModelWithDefault(shipBinModel);
        // Ancestors are generated after the default bins are filled, so the new bins are covered.
        // The class is linked to the model's gkey only after that, and then saved.
        AbstractBin.generateBinAncestorsForAllDescendants(shipBinModel.getAbnGkey(), MessageCollectorFactory.createMessageCollector());
        inVesselClass.setFieldValue(VesselField.VESCLASS_BIN_MODEL, shipBinModel.getAbnGkey());
        HibernateApi.getInstance().saveOrUpdate(inVesselClass);
    }

    @Nullable
    private static MoveKindAllowed findMoveKindAllowedByBin(@NotNull Yard inYard, AbstractBin inBin) {
        DomainQuery dq = QueryUtils.createDomainQuery("MoveKindAllowed");
        dq.addDqPredicate(PredicateFactory.eq(ArgoField.MOVEKINDALLOWED_YARD, inYard.getYrdGkey()));
        dq.addDqPredicate(PredicateFactory.eq(ArgoField.MOVEKINDALLOWED_BIN, inBin.getPrimaryKey()));

        List<MoveKindAllowed> moveKindAllowedList = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

        // When several rows exist for the yard and bin, only the first match is returned. When
        // there are none, the result is null.
        MoveKindAllowed moveKindAllowed = !moveKindAllowedList.isEmpty() ? moveKindAllowedList.get(0) : null;
        return moveKindAllowed;
    }

    /**
     * Synchronized lazy lookup, so every waiter on any thread shares one component. The first
     * non-null result is kept for the rest of the class's lifetime.
     */
    private static synchronized MuleTestComponent getMuleTestComponent() {
        if (_muleTestComponent == null) {
            _muleTestComponent = EventBusTestUtils.getTestComponent();
        }
        return _muleTestComponent;
    }

    /**
     * Looks up a CHE for dispatch. The CHE must exist, be automated and be idle.
     * @param inCheShortName the short name of the CHE.
     * @return the CHE entity.
     */
    private static Che getAutomatedCheForDispatch(String inCheShortName) {
        // Checks run in this order: existence, automation, idle job step state. The first failing
        // check throws a BizFailure naming the CHE.
        Che che = Che.findCheByShortNameProxy(inCheShortName);
        if (che == null) {
            throw BizFailure.create("Che " + inCheShortName + " not found");
        }
        if (!che.isAutomatedChe()) {
            throw BizFailure.create("Disallowed dispatch of non-automated Che " + inCheShortName + " (kind " + che.getCheKindEnum().getName() + ")");
        }
        if (che.getCheJobStepStateEnum() != CheJobStepStateEnum.IDLE) {
            throw BizFailure.create(che.getCheShortName() + " has job step state " + che.getCheJobStepStateEnum().getName());
        }
        return che;
    }

    /**
     * Purge the EC events, work assignments and CHE zones of the specified CHEs, clear the CHE references of work
     * instructions, delete drive-instructions and reset the CHEs' last known position and max weight.
     * @param inCheShortNames the set of CHE short names to purge; null short name entries are tolerated.
     */
    private static void purgeChesByShortNames(@NotNull String... inCheShortNames) {

        HibernateApi hibernateApi = HibernateApi.getInstance();

        // Delete EC Events of the given CHEs
        DomainQuery dqDelEcEvent = QueryUtils.createDomainQuery("EcEvent");
        com.talbero.framework.portal.query.Disjunction disjunctionDelEcEvent = PredicateFactoryBase.disjunction();
        for (String cheShortName : inCheShortNames) {
            // A null entry adds no predicate to the disjunction.
            if (cheShortName != null) {
                disjunctionDelEcEvent.add(PredicateFactory.eq(ArgoField.ECEVENT_CHE_NAME, cheShortName));
            }
        }
        dqDelEcEvent.addDqPredicate(disjunctionDelEcEvent);
        hibernateApi.deleteByDomainQuery(dqDelEcEvent);

        // Runs before the CHE lookup, so it happens even when no named CHE is found.
        purgeAllTransferTimeHistoryRecords();

        // Sized for every name, but it holds only the CHEs actually found, so it may be shorter
        // than the input or empty.
        Collection<Che> ches = new ArrayList<Che>(inCheShortNames.length);
        for (String cheShortName : inCheShortNames) {
            Che che;
            if (cheShortName == null) {
                che = null;
            } else {
                DomainQuery query1 = QueryUtils.createDomainQuery("Che")
                        .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_SHORT_NAME, cheShortName));
                // Only active CHEs are matched. An obsolete CHE with the given short name is
                // logged as not found and is not reset.
                query1.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
                che = (Che)hibernateApi.getUniqueEntityByDomainQuery(query1);
                if (che != null) {
                    ches.add(che);
                }
            }

            if (che == null) {
                LOGGER.debug(String.format("purgeChesByShortNames could not find CHE(%s)", cheShortName));
            }
        }

        // When none of the names resolves to an active CHE, the method ends here. The EC events of
        // those names are already deleted, but work instructions, drive instructions and the CHEs
        // themselves are left untouched.
        if (ches.isEmpty()) {
            return;
        }

        // This matches every work instruction that holds any ITV or CHE reference, not only those
        // of the named CHEs, so the references are cleared across all work instructions.
        DomainQuery wiQuery = QueryUtils.createDomainQuery("WorkInstruction")
                .addDqPredicate(PredicateFactoryBase.disjunction()
                        .add(PredicateFactory.isNotNull(MovesField.WI_ITV_WORK_ASSIGNMENT))
                        .add(PredicateFactory.isNotNull(MovesField.WI_CHE_WORK_ASSIGNMENT))
                        .add(PredicateFactory.isNotNull(MovesField.WI_ITV))
                        .add(PredicateFactory.isNotNull(MovesField.WI_CHE))
                        .add(PredicateFactory.isNotNull(MovesField.WI_NOMINATED_CHE)));
        FieldChanges fcs = new FieldChanges();
        fcs.setFieldChange(MovesField.WI_ITV_WORK_ASSIGNMENT, null);
        fcs.setFieldChange(MovesField.WI_CHE_WORK_ASSIGNMENT, null);
        fcs.setFieldChange(MovesField.WI_ITV, null);
        fcs.setFieldChange(MovesField.WI_CHE, null);
        fcs.setFieldChange(MovesField.WI_NOMINATED_CHE, null);
        Serializable[] wiGkeys = hibernateApi.findPrimaryKeysByDomainQuery(wiQuery);
        hibernateApi.batchUpdate("WorkInstruction", wiGkeys, fcs);

        // Writes the cleared work-assignment references before the deletes below, so no work
        // instruction still points at a work assignment removed further down.
        hibernateApi.flush();

        // There is no predicate, so every drive instruction is deleted, whatever CHE it belongs
        // to.
        DomainQuery diQuery = QueryUtils.createDomainQuery("DriveInstruction");
        hibernateApi.deleteByDomainQuery(diQuery);

        hibernateApi.flush();

        // Delete CHE work assignments, if CHEs were specified
        if (!ches.isEmpty()) {
            DomainQuery dqDelWas = QueryUtils.createDomainQuery("WorkAssignment");
            com.talbero.framework.portal.query.Disjunction disjunctionDelWas = PredicateFactoryBase.disjunction();
                for (Che che : ches) {
                    // Work assignments are matched by CHE gkey, while the CHE zones below are
                    // matched by CHE id.
                    disjunctionDelWas.add(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_CHE, che.getCheGkey()));
                }
            dqDelWas.addDqPredicate(disjunctionDelWas);

            hibernateApi.deleteByDomainQuery(dqDelWas);
            hibernateApi.flush();
        }

        // Delete the CHE zones of the test CHEs
        if (!ches.isEmpty()) {
            DomainQuery dqDelCzs = QueryUtils.createDomainQuery("CheZone");
            com.talbero.framework.portal.query.Disjunction disjunctionDelCzs = PredicateFactoryBase.disjunction();
                for (Che che : ches) {
                    disjunctionDelCzs.add(PredicateFactory.eq(ArgoField.CHEZONE_CHE_ID, che.getCheId()));
                }
            dqDelCzs.addDqPredicate(disjunctionDelCzs);

            hibernateApi.deleteByDomainQuery(dqDelCzs);
            hibernateApi.flush();
        }

        // reset lastknown loc,pos
        for (Che che : ches) {
            resetCheLastKnownLocPos(che);
        }

        // Restore test CHEs to default max weight
        for (Che che : ches) {
            resetCheMaxWeight(che);
        }

        // This final flush writes the per-CHE resets made by the two loops above.
        hibernateApi.flush();
    }

    @NotNull
    private static String getWaitForEventKey(@NotNull String inCheShortName, @NotNull String inEcEventType, @Nullable Long inEventTypeGkey) {
        // The key is the short name and the event type joined by a colon, with the event type gkey
        // appended when given. For example, "C1", "MOVE" and 42 give "C1:MOVE:42", and without a
        // gkey the key is "C1:MOVE".
        StringBuilder eventKey = new StringBuilder (inCheShortName + ":" + inEcEventType);
        if (inEventTypeGkey != null) {
            eventKey.append(":" + inEventTypeGkey);
        }

        return eventKey.toString();
    }
}
