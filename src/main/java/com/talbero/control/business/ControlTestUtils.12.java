package com.talbero.control.business;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheOperatingModeEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.LockTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.event.groovy.GroovyClassCache;
import com.talbero.argo.business.model.ArgoLock;
import com.talbero.argo.business.model.ArgoLockType;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Quay;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.esb.api.IJmsPollingThreadInitializer;
import com.talbero.control.eventbus.processors.LoggingEventBusResponseHandler;
import com.talbero.control.portal.dispatch.ICheDispatchDataProvider;
import com.talbero.control.util.ExecutorTestHelper;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.eventbus.api.IEventBusResponseHandler;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.persistence.hibernate.PersistenceTemplatePropagationRequired;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.test.TestFileUtils;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.TransactionParms;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.api.IEquipmentFinder;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.MoveTimeTestUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.BinField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.Berth;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardStack;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ControlTestUtils {

	public static final Logger LOGGER   = Logger.getLogger(ControlTestUtils.class);

	static {

		// This logger is forced to DEBUG regardless of the logging configuration.
		LOGGER.setLevel(Level.DEBUG);
	}

    /**
     * Returns an Eci Position, given a string representation.
     * @param inUserContext             UserContext
     * @param inEciPos                  ECI oriented position string
     * @param inBasicLengthEnum         Container length
     * @param inCheKindEnum             CHE type
     * @return                          Return an Eci Position
     */
    public static EciPosition getEciPositionFromPos(
        @NotNull final UserContext inUserContext,
        @Nullable final String inEciPos,
        @NotNull final EquipBasicLengthEnum inBasicLengthEnum,
        @Nullable final CheKindEnum inCheKindEnum) {

        PersistenceTemplate pt = new PersistenceTemplatePropagationRequired(inUserContext);
        // The position is built inside a required-propagation transaction, which joins a
        // transaction already in progress or starts one.
        MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                // The CHE kind may be null and is passed on as is.
                setResult(new EciPosition(inUserContext, inEciPos, inBasicLengthEnum, null, inCheKindEnum));
            }
        });

        // Errors collected during the transaction are rethrown as a BizFailure, so a null result
        // is never returned silently.
        if (mc.hasError()) throw BizFailure.wrap(CarinaUtils.convertToBizViolation(mc));

        return (EciPosition) pt.getResult();
    }



    /**
     * Deletes all locks of a given lock type.
     * @param inLockTypeEnum            Lock Type
     */
    public static void purgeAllLocks(LockTypeEnum inLockTypeEnum) {
        ArgoLockType lockType = ArgoLockType.findLockTypeById(inLockTypeEnum.getId());
        if (lockType != null) {
            ScopeCoordinates loginScope = ContextHelper.getThreadUserContext().getScopeCoordinate();
            // As in lockExists, only locks at the current login scope are deleted. Locks of the
            // same type under other scopes stay, and an unknown lock type is a no-op.
            Serializable scopeGkey = loginScope.getScopeLevelCoord(lockType.getLocktypeUniqueByScope().getScopeLevel());
            DomainQuery dq = QueryUtils.createDomainQuery("ArgoLock")
                .addDqPredicate(PredicateFactory.eq(ArgoField.LOCK_LOCK_TYPE, lockType.getLocktypeGkey()))
                .addDqPredicate(PredicateFactory.eq(ArgoField.LOCK_UNIQUE_BY_SCOPE_GKEY, scopeGkey));

            List<ArgoLock> lockList =  (List<ArgoLock>) HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
            for (ArgoLock ss : lockList) {
                HibernateApi.getInstance().delete(ss);
            }
        }
    }

	/**
	 * Deletes the berths of the given yard model together with their bollards, the facility's quays and the
	 * vessel visit berthings on those quays.
	 * @param inOwningModel yard bin model owning the berths
	 */
	public static void purgeAllBerths(@NotNull final YardBinModel inOwningModel) {
		final HibernateApi hibernateApi = HibernateApi.getInstance();
		final boolean isObsoletableDeleteEnabled = hibernateApi.getObsoletableDeleteEnabled();
		// The caller's obsoletable-delete setting is saved here and restored in the finally block,
		// so this purge never changes it for later code, even when a step below throws.
		try {
			hibernateApi.setObsoletableDeleteEnabled(false); // Let's really delete the berths
			final Yard yard = inOwningModel.getYrdmdlOwningYard();
			final Facility facility = yard.getYrdFacility();
			LOGGER.info("purgeAllBerths(" + inOwningModel.toString() + ":" + yard.toString() + ":" + facility.toString() + ")");
			final DomainQuery berthBinDq = QueryUtils.createDomainQuery("Berth")
					.addDqPredicate(PredicateFactory.eq(BinField.ABN_PARENT_BIN, inOwningModel.getAbnGkey()));
			final List<Berth> berths =
					Roastery.getHibernateApi().findEntitiesByDomainQuery(berthBinDq);
			// With no berths under the model, the quays and vessel visit berthings of the facility
			// are left untouched as well.
			if (berths.isEmpty()) {
				return; // Nothing to do here.
			}

			final List<Long> berthGkeys = new ArrayList<Long>();
			for (final Berth berth : berths) {
				berthGkeys.add(berth.getAbnGkey());
			}

			final DomainQuery berthMarkerDq = QueryUtils.createDomainQuery("BerthMarker")
					.addDqPredicate(PredicateFactory.in(YardField.BHM_OWNING_BERTH, berthGkeys));
			// Show obsoleted berth markers too, so that they are deleted as well.
			berthMarkerDq.setFilter(ObsoletableFilterFactory.createShowObsoleteableFilter());


			// This takes every quay of the facility, not just quays tied to the berths found
			// above.
			final DomainQuery quayDq = QueryUtils.createDomainQuery("Quay")
					.addDqPredicate(PredicateFactory.eq(ArgoField.QUAY_FACILITY, facility.getFcyGkey()));

			final List<Quay> quays =
					Roastery.getHibernateApi().findEntitiesByDomainQuery(quayDq);
			final List<Long> quayGkeys = new ArrayList<Long>();
			for (final Quay quay : quays) {
				quayGkeys.add(quay.getPrtlGkey());
			}

			// Berthings on any quay of the facility
			final DomainQuery vesselVisitBerthingDq = QueryUtils.createDomainQuery("VesselVisitBerthing")
					.addDqPredicate(PredicateFactory.in(VesselField.BRTHG_QUAY, quayGkeys));

			// Deletion order is berth markers, then berthings, then quays, then the berths
			// themselves. Berthings are matched by their quay, so they go before the quays they
			// point at.
			hibernateApi.deleteByDomainQuery(berthMarkerDq);
			LOGGER.info("   - purgeAllBollardsOfTheFacility");

			// The berthing query filters with an IN over quay gkeys, so it is run only when at
			// least one quay was found.
			if (!quays.isEmpty()) {
				hibernateApi.deleteByDomainQuery(vesselVisitBerthingDq);
			}
			LOGGER.info("   - purgeAllVesselVisitBerthingsOfTheFacility");

			hibernateApi.deleteByDomainQuery(quayDq);
			// The bulk deletes are flushed before the berths and their owned objects are removed
			// one by one.
			hibernateApi.flush();
			LOGGER.info("   - purgeAllQuaysOfTheFacility");

			for (final Berth berth : berths) {
				AbstractBin.deleteBinAndOwnedObjects(berth.getAbnGkey(), true);
			}
			LOGGER.info("   - purgeAllTheBerths");

		} catch (Exception e) {
			// Any failure is only logged and never rethrown, so a caller cannot tell a partial
			// purge from a complete one.
			LOGGER.error("Error in purgeAllBerths()", e);
		}
		finally {
			hibernateApi.setObsoletableDeleteEnabled(isObsoletableDeleteEnabled);
		}
	}

    /**
     * Helps tests set the suspended status of work instructions
     * @param inSuspendState    the suspended status to set work instructions to
     * @param inWorkInstructions varargs of work instructions to set the state of
     */
    public static void updateSuspendStatus(final WiSuspendStateEnum inSuspendState, WorkInstruction... inWorkInstructions) {
            // Passing no work instructions does nothing.
            for (WorkInstruction wi : inWorkInstructions) {
                wi.updateWiSuspendState(inSuspendState);
            }
        }

    /**
     * Checks if a given lock exists.
     * @param inLockTypeEnum            Lock Type
     * @param inQualifier               Qualifier
     * @return                          true if lock exists, otherwise false
     */
    public static boolean lockExists(LockTypeEnum inLockTypeEnum, String inQualifier) {
        boolean isLocked = false;
        // An unknown lock type returns false without running any query.
        ArgoLockType lockType = ArgoLockType.findLockTypeById(inLockTypeEnum.getId());
        if (lockType != null) {
            ScopeCoordinates loginScope = ContextHelper.getThreadUserContext().getScopeCoordinate();
            // The scope gkey is taken from the thread's user context at the level the lock type is
            // unique by, so only locks of the current login scope are seen.
            Serializable scopeGkey = loginScope.getScopeLevelCoord(lockType.getLocktypeUniqueByScope().getScopeLevel());
            DomainQuery dq = QueryUtils.createDomainQuery("ArgoLock")
                .addDqPredicate(PredicateFactory.eq(ArgoField.LOCK_LOCK_TYPE, lockType.getLocktypeGkey()))
                .addDqPredicate(PredicateFactory.eq(ArgoField.LOCK_UNIQUE_BY_SCOPE_GKEY, scopeGkey));
            // A null qualifier matches only locks whose qualifier is null, not locks of any
            // qualifier.
            if (inQualifier == null) {
                dq.addDqPredicate(PredicateFactory.isNull(ArgoField.LOCK_QUALIFIER));
            } else {
                dq.addDqPredicate(PredicateFactory.eq(ArgoField.LOCK_QUALIFIER, inQualifier));
            }

            // A failing query is treated as "locked", so this returns true both when a matching
            // lock exists and when the lookup itself throws.
            try {
                List lockList =  (List) HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
                isLocked = !lockList.isEmpty();
            } catch (Exception e) {
                isLocked = true;
            }
        }
        return isLocked;
    }
    /**
     * Orders the given vessel load WIs by sequence and optionally twins them up.
     * @param inWi1             first vessel load WI
     * @param inWi2             second vessel load WI, with a sequence adjacent to the first
     * @param inTwin            if true then mark both WIs as twin-intended and twin up their plans
     */
    public static void orderAndTwinWorkInstructions(@NotNull final WorkInstruction inWi1,
        @NotNull final WorkInstruction inWi2, final boolean inTwin) {
        Assert.assertTrue("This method only used for vessel load WIs", WiMoveKindEnum.VeslLoad.equals(inWi1.getWiMoveKind()));
        Assert.assertTrue("This method only used for vessel load WIs", WiMoveKindEnum.VeslLoad.equals(inWi2.getWiMoveKind()));

        // Decide which is wi1 and which is wi2 based on the sequencing.
        final long seq1 = inWi1.getWiSequence();
        final long seq2 = inWi2.getWiSequence();
        // Sequences must differ by exactly one. For example 7 and 8 pass, while 7 and 9 or two
        // equal sequences fail.
        Assert.assertTrue("WorkInstructions must have adjacent sequences", Math.abs(seq1 - seq2) == 1);
        // seq1 and seq2 are read before the swap. If inWi1 holds 8 and inWi2 holds 7, the sequence
        // numbers are swapped so that inWi1 comes first.
        if (seq1 > seq2) {
            // Switch them
            inWi1.swapWqSequenceNums(inWi2);
        }

        if (inTwin) {
            inWi1.updateWiTwinIntendedPut(true);
            inWi2.updateWiTwinIntendedPut(true);

            // Call the actual twin method.
            twinUpPlans(inWi1, inWi2);
        }
    }


    /**
     *
     * @return the contents of the test energy state XML file
     */
    public static String getTestEnergyStateXml() {
        return TestFileUtils.getFileContentsAsString(TEST_ENERGY_STATE_XML);
    }

    /**
     * Temp-Block all stacks except the ones in the given list
     * @param inBlock     the block to barricade
     * @param inExcludedStacks   the stacks to NOT block
     * @param inReason reason for the temp block
     *
     */
    public static void tempBlockStacksInBlock(String inBlock,List<Serializable> inExcludedStacks,@NotNull final String inReason) {
        StackBlock block = StackBlock.findStackBlock(getYardBinModel(),inBlock);
        Assert.assertNotNull(block);
        Serializable[] yardStacks = YardStack.findAllYardStacksOwnedByBlock(block.getAbnGkey());

        for(Serializable stackGkey : yardStacks) {
            // The match uses contains and equals, so the excluded list must hold gkeys of the same
            // type as the yard stack gkeys. A Long gkey never equals an Integer of the same value.
            if(!inExcludedStacks.contains(stackGkey)) {
                YardStack stack = YardStack.hydrate(stackGkey);
                StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), stack, inReason);
            }


        }
    }

    /**
     * Create an AscBlock with the given name and rows/columns and add a TZ by name, specify a TZ group
     */
    public static void createAscAndTzBlockWithGroupName(String inAscBlock,
                                                        String inTzBlockName,
                                                        String inGroupName,
                                                        int inFirstRow,
                                                        int inLastRow,
                                                        int inFirstCol,
                                                        int inLastCol) {
        StackBlock ascBlock = initAscBlock(inAscBlock, YardTestUtils.getDefaultAscBlockFieldChanges(),
                YardTestUtils.getDefaultAscSectionFieldChanges(),
                inFirstRow, inLastRow, inFirstCol, inLastCol);
        initWsTz(ascBlock, inTzBlockName, inGroupName);
    }


    private static final Map<String,WaitForEvent> WAIT_FOR_EVENT_MAP = new ConcurrentHashMap<String,WaitForEvent>();


    /**
     * Run a list of tasks concurrently - OPTIMALLY create a startLatch and completionLatch in the tasks
     *
     * @param inExecutorName         executor name
     * @param inTimeOutSeconds       maximum time to wait for tasks to finish
     * @param inTasksForConcurrentExecution Callables to execute concurrently
     * @throws Exception
     */
    public static void executeTasks(String inExecutorName, long inTimeOutSeconds, Callable<Object>... inTasksForConcurrentExecution) throws Exception {
        List<Callable<Object>> tasks = Arrays.asList(inTasksForConcurrentExecution);
        List<Future<Object>> results = new ArrayList<Future<Object>>();
        ExecutorTestHelper executorTestHelper = null;
        try {
            // The executor is sized to the number of tasks so that all of them can run at the same
            // time.
            executorTestHelper = new ExecutorTestHelper(tasks.size(), inExecutorName);

            for (Callable<Object> task : tasks) {
                results.add(executorTestHelper.submit(task));
            }

            // Waiting up to the timeout for each task to complete
            for (Future<Object> obj : results) {
                // Each get waits up to the full timeout from the moment it is called. A task that
                // returns null fails the assertion, a timeout throws TimeoutException, and a task
                // that threw surfaces as ExecutionException.
                Assert.assertNotNull(obj.get(inTimeOutSeconds, TimeUnit.SECONDS));
            }
        } finally {
            if (executorTestHelper != null) {
                // The executor is always shut down, with at most 5 seconds allowed for running
                // tasks to end.
                executorTestHelper.shutdownAndAwaitTermination(5, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Enables the PushrateTime move time source in place of the EMT, or switches back to the EMT.
     * @param inUserContext An active User Context
     * @param inEnable true to use PushrateTime, false to use the EMT
     */
    public static void setUseOfPushRateTime(@NotNull final UserContext inUserContext, final boolean inEnable) {
        if (inEnable) {
            MoveTimeTestUtils.setMoveTimeSourceToPushrateTime(inUserContext);
        }
        else {
            MoveTimeTestUtils.setMoveTimeSourceToEmt(inUserContext);
        }
    }
    /**
     * Enables or disables use of the CHE dispatcher for AGV recharging.
     *
     * @param inEnableOrDisable Flag to tell if we want to use Charge Dispatcher.
     */
    public static void setUseOfCheDispatcherBatteryDispatching(@NotNull final UserContext inUserContext, final boolean inEnableOrDisable) {
        ArgoTestUtil.setBooleanConfig(inUserContext, ControlConfig.CONTROL_USE_CHE_DISPATCHER_FOR_AGV_RECHARGING, inEnableOrDisable);
    }

    /**
     * places an AGV in every stack of the transfer zone
     * @param inTzBlockName transfer zone block name
     */
    public static void makeTransferZoneCongested(String inTzBlockName) {
        StackBlock tzBlock = StackBlock.findStackBlock(inTzBlockName);
        Assert.assertNotNull(tzBlock);
        List<AbstractBin> tpSlots = tzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
        int i = 0;
        for(AbstractBin tp : tpSlots) {
            YardStack.downcast(tp);
            // Place AGVs in the TP Slots
            DriveTimeTestUtils.placeAgvInPosition(initAhtChe("KIR" + i, CheKindEnum.AGV), tp.getAbnName());
            i++;
        }
    }

    /**
     * Helper method to generate a mounted che's TZ location.
     * Che name must be no longer than 4 chars. Takes position name of che + "TP" and truncates to
     * 6 chars.
     *
     * @param inCheName CHE name, no more than 4 chars
     */
    public static String generateCheTZLocation(@NotNull final String inCheName) {
        String tpLocation = inCheName + CHE_TZ_LOCATION_POSTFIX;
        // The result is cut to 6 characters. For example "KIR1" gives "KIR1TP" unchanged, while
        // "KIR12" gives "KIR12TP", which is cut to "KIR12T".
        if (tpLocation.length() > 6) {
            return tpLocation.substring(0, 6);
        }
        return tpLocation;
    }

    /**
     * Registers an EC Event.
     *
     * @param inUnitId name of the unit
     * @param inUnitReference reference of the unit
     * @param inPosId reference of the location
     * @param inEcEventType type of the EC event
     * @param inWa work assignment
     */
    public static void createEcEvent(String inUnitId, String inUnitReference, String inPosId, String inEcEventType, WorkAssignment inWa) {
        WorkAssignment qcWa = inWa;
        // The position is a SLOT in the thread's yard, identified only by the operational position
        // id set next.
        LocPosition position = LocPosition.createLocPosition(LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(),
                                                             null, "SLOT", null);
        position.setPosOperationalPosId(inPosId);
        // register event
        IControlManager controlFinder = (IControlManager) Roastery.getBean("controlManager");
        List<EcEvent> ecEvent =  controlFinder.registerEcEvent(inEcEventType, ArgoUtils.timeNow(), qcWa, position);
        // Only the first registered event gets the unit id and reference. An empty result list
        // throws IndexOutOfBoundsException.
        ecEvent.get(0).setEceventUnitIdName(inUnitId);
        ecEvent.get(0).setEceventUnitReference(inUnitReference);
    }

    @Nullable
    public static ICheDispatchDataProvider getCheDispatcherDataProvider() {
        try {
            // A new GroovyClassCache is created on every call, so no compiled class is shared
            // between calls.
            return (ICheDispatchDataProvider) ArgoTestUtil.createGroovyClassInstance(new GroovyClassCache(), CHE_DISPATCH_DATA_PROVIDER);
        } catch (Exception inException) {
            Assert.fail("Cannot get class instance " + inException.getLocalizedMessage());
            // Assert.fail throws, so this return is never reached. It is there only so the method
            // compiles.
            return null;
        }
    }

    public static String getRoadWorkQueueName() {
        return _roadWqName;
    }

    public static void setRoadWorkQueueName(String inWqName) {
        _roadWqName = inWqName;
    }

    public static void setCodeExtensionLogLevel(Level inLevel) {
        // The level is set on the whole "com.talbero.extension" logger and stays in effect for the
        // JVM until it is set again.
        LogUtils.setLogLevel("com.talbero.extension", inLevel);
    }

    public static void setCodeExtensionLogLevelMoreVerbose() {
        setCodeExtensionLogLevel(Level.DEBUG);
    }

    public static void setCodeExtensionLogLevelLessVerbose() {
        setCodeExtensionLogLevel(Level.WARN);
    }

    public static void convertToAutoTruck(@NotNull final Che inChe) {
        inChe.setCheKindEnum(CheKindEnum.ITV);
        inChe.setCheOperatingModeEnum(CheOperatingModeEnum.TRUCK);
        inChe.setCheIsAutomated(true);
        inChe.setHasTrailer((long) HasTrailer.HAS_A_TRAILER.toSerialValue());
        inChe.setCheEnergyStateEnum(BatteryStateEnum.GREEN);
        // The bombcart equipment type is checked only when transaction parameters are bound.
        // Outside a transaction the CHE is converted without this check.
        if (TransactionParms.isBound()) {
            final IEquipmentFinder equipmentFinder = (IEquipmentFinder) Roastery.getBean("equipmentFinder");
            final EquipType carriageEquipType = equipmentFinder.findEquipmentTypeForBombcart();
            Assert.assertNotNull("unable to convert to an autotruck, no equipment type for bombcart", carriageEquipType);
        }
    }

    /**
     * This does nothing when no CHE of that short name exists in the thread's yard. It resets
     * kind, operating mode and trailer, but leaves the automated flag and energy state as
     * convertToAutoTruck set them.
     */
    public static void resetCheKindToAgv(@NotNull final String inAhtName) {
        Che che = Che.findCheByShortName(inAhtName, ContextHelper.getThreadYard());
        if (che != null) {
            che.updateCheKindEnum(CheKindEnum.AGV);
            che.setCheOperatingModeEnum(CheOperatingModeEnum.TRUCK);
            che.setHasTrailer(null);
        }
    }

    public static void stopPostInitializePollingThreads() throws Exception {
        IJmsPollingThreadInitializer jmsPollingThreadInitializer = ControlTestUtils.getJmsPollingThreadInitializer();
        // This only clears the start flag. Threads already running are stopped by
        // stopJmsPollingThreads.
        jmsPollingThreadInitializer.setStartPollingThreads(false);
    }

    public static void stopJmsPollingThreads() throws Exception {
        IJmsPollingThreadInitializer jmsPollingThreadInitializer = ControlTestUtils.getJmsPollingThreadInitializer();
        jmsPollingThreadInitializer.stopJmsPollingThreads();
    }

    public static void restartJmsPollingThreads() throws Exception {
        IJmsPollingThreadInitializer jmsPollingThreadInitializer = ControlTestUtils.getJmsPollingThreadInitializer();
        jmsPollingThreadInitializer.restartJmsPollingThreads();
    }

    public static IJmsPollingThreadInitializer getJmsPollingThreadInitializer() {
        return (IJmsPollingThreadInitializer) PortalApplicationContext.getBean("jmsPollingThreadInitializer");
    }

    public static void updateVesselBerthSide(@Nullable final Long inWiGKey, @NotNull final BerthSideTypeEnum inBerthSideTypeEnum) {
        final WorkInstruction wi = WorkInstruction.hydrate(inWiGKey);
        // The work instruction must exist and must have a vessel visit berthing, or the assertions
        // fail the test.
        Assert.assertNotNull(wi);
        final VesselVisitBerthing vvb = getControlManager().getVesselVisitBerthing(wi);
        Assert.assertNotNull(vvb);
        vvb.setFieldValue(VesselField.BRTHG_SHIP_SIDE_TO, inBerthSideTypeEnum);
    }

    public static final WiMoveKindEnum[] DEFAULT_WS_MOVE_KIND = {WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove};
    public static final WiMoveKindEnum[] DEFAULT_LS_MOVE_KIND = {WiMoveKindEnum.Receival, WiMoveKindEnum.Delivery, WiMoveKindEnum.YardMove};


    private static MuleTestComponent _muleTestComponent;

    public static String _ahtPoolName = "AGV";
    private static String _utrPoolName = "UTR";

    /**
     * This is a static, mutable value, so a name set by one test carries over to later tests in
     * the same JVM until it is set again.
     */
    private static String _roadWqName = "Road Queue";

    private static final String SCHEDULER_JOB_NAME = "GLOBAL";

    public static final String DEFAULT_POOL = "UNASSIGNED";
    public static final String MOCK_TEST_USER_ID = "-mock-test-user-";

    public static final String TEST_BERTH_NAME = "C3";
    private static final long TEST_SHIP_LENGTH_CM = 10000; //100M
    private static final double TEST_BERTH_X_COORDINATE = 30000;
    private static final long TEST_BERTH_START_LOCATION_CM = 100; //1M
    private static final long TEST_SHIP_BERTH_LOCATION_CM = 5100; //51M
    private static final long TEST_SHIP_WIDTH_CM = 2000; //20M
    private static final long TEST_WQ_LCG_CM = 2500; //25M
    private static final String CHE_TZ_LOCATION_POSTFIX = "TP";
    private static final double DISTANCE_BETWEEN_TEST_BOLLARDS = 1500;
    private static final String AGV_SCHEDULER_ADVANCED_CONFIG_READER_FILE =
            "extension/system/agv/advanced/AgvModelAdvancedConfigurationReader.groovy";
    private static final String AGV_SCHEDULER_BASIC_CONFIG_READER_FILE =
            "extension/system/agv/basic/AgvModelBasicConfigurationReader.groovy";
    private static final String TEST_ENERGY_STATE_XML = "testdata/che-energy-state-test.xml";
    private static final String CHE_DISPATCH_DATA_PROVIDER = "extension/system/dispatch/CheDispatchDataProvider.groovy";

    @NotNull
    private static final IEventBusResponseHandler BUS_RESPONSE_HANDLER = new LoggingEventBusResponseHandler(LOGGER);
}
