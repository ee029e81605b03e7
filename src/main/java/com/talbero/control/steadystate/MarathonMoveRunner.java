package com.talbero.control.steadystate;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.InterBlockTestDataProvider;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.data.util.TestDataCreator;
import com.talbero.control.util.BusinessTierInvoker;
import com.talbero.control.util.Invokable;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.AggregateFunctionType;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.ValueHolder;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A long-running drive-move test.  The test goes until the passed-in time interval is exhausted (then it logs
 * results). When an event is received for a non-test container, it is ignored.  When an event is received for a test
 * container, a follow-up move is planned.
 */
public class MarathonMoveRunner {

    /**
     * The user context is kept for every later business-tier call; each public step opens its own
     * session with it.
     */
    public MarathonMoveRunner(@NotNull UserContext inUserContext) {
        _userContext = inUserContext;
    }

    /**
     * Process test data found in the passed-in XML Test Data file.
     *
     * @param inTestXmlFilename the test data XML file, found on classpath.
     */
    public void createTestData(@NotNull final String inTestXmlFilename) throws BizViolation {
        //noinspection ConstantConditions
        final ITestMovesData testMovesData = BusinessTierInvoker.invokeInBusinessTier(
            _userContext,
            new Invokable<ITestMovesData>() {
                @Override
                public ITestMovesData invoke() throws BizFailure {
                    // The test data is built inside this session because it reads, purges and
                    // creates persistent CHEs, blocks and units.
                    return createTestDataWithinSession(inTestXmlFilename);
                }

            });

        // At the moment we have no spec'd behavior in the case of getting null back
        assert testMovesData != null;
        // Must be set before run(), since createInitialMovePlansWithinSession() and
        // orchestrateCircuitMoves() read the circuit and CHE maps from it.
        _testMovesData = testMovesData;
    }

    /**
     * Let the circuit orchestration begin!
     *
     * @param inMinimumTimeMsec  minimum number of milliseconds to continue processing moves; once this many
     *                           milliseconds have passed, the test will terminate.
     * @throws BizViolation         if a problem occurred planning the moves.
     * @throws InterruptedException if thread is interrupted while waiting for a move completion event.
     */
    public void run(long inMinimumTimeMsec) throws BizViolation, InterruptedException {
        try {
            LogUtils.forceLogAtInfo(LOGGER, "creating initial move plans...");
            // Initiate moving of containers along the initial move paths.
            createInitialMovePlans();

            LogUtils.forceLogAtInfo(LOGGER, "starting orchestration of circuit moves...");
            // Handle subsequent moves, now that containers are moving.
            orchestrateCircuitMoves(inMinimumTimeMsec);

            LogUtils.forceLogAtInfo(LOGGER, "stopping orchestration of circuit moves");
        } finally {
            // In a finally block so the accepted moves are logged even when planning fails or the
            // wait is interrupted.
            displayDriveStatistics();
        }
    }

    /**
     * Create the CHEs, blocks and units described by the test data file.
     *
     * @param inTestXmlFilename the test data XML file, found on classpath.
     * @return Wrapper interface for the cache containing the data we need
     * @throws BizFailure if there is a business problem.
     */
    @NotNull
    private ITestMovesData createTestDataWithinSession(@NotNull final String inTestXmlFilename)
        throws BizFailure {
        // Each entry yields one unit, its two blocks, its carry CHE and its circuit.
        List<BasicInterBlockJobTestData> testDataList = new InterBlockTestDataProvider().getTestData(
            inTestXmlFilename);
        // Map of unit ID -> move circuit
        final Map<String, IMoveCircuit> unitMoveCircuitMap = new HashMap<String, IMoveCircuit>();
        TestDataCreator testDataCreator = new TestDataCreator();
        for (BasicInterBlockJobTestData basicInterBlockJobTestData : testDataList) {
            testDataCreator.getAscBlocks().add(new AscBlockData(basicInterBlockJobTestData.getOriginAscBlockName(),
                basicInterBlockJobTestData.getOriginAscBlockTzName(), null,
                basicInterBlockJobTestData.getFetchCheName()));
            testDataCreator.getAscBlocks().add(new AscBlockData(
                basicInterBlockJobTestData.getDestinationAscBlockName(),
                basicInterBlockJobTestData.getDestinationAscBlockTzName(), null,
                basicInterBlockJobTestData.getPutCheName()));

            final String carryCheName = basicInterBlockJobTestData.getCarryCheName();
            // The same carry CHE name can appear for several units; the list is not de-duplicated
            // here.
            testDataCreator.getAgvCheNames().add(carryCheName);

            final String unitId = basicInterBlockJobTestData.getUnitId();
            // Circuit is defined by a list of locations that the unit should drive through
            final String origin = basicInterBlockJobTestData.getOrigin();
            final String destination = basicInterBlockJobTestData.getDestination();
            // Every circuit has exactly two locations: index 0 is where the unit is created, index
            // 1 is its first destination.
            final String[] locations = new String[]{origin, destination};
            // Keyed by unit ID, so a repeated unit ID in the test data replaces the earlier
            // circuit and only one unit is created for it.
            unitMoveCircuitMap.put(unitId, new IMoveCircuit() {
                @NotNull
                public String[] getLocations() {
                    return locations;
                }

                @NotNull
                public String getCarryCheName() {
                    return carryCheName;
                }

                @NotNull
                public String toString() {
                    return String.format("carryChe(%s), locations(%s)", carryCheName, Arrays.asList(locations));
                }
            });
        }
        // Existing CHEs are purged before the yard and CHEs are initialised, so CHEs left from an
        // earlier run are not reused.
        testDataCreator.purgeChes();
        testDataCreator.initYardAndChes();

        BizViolation bizViolationChain = null;
        for (Map.Entry<String, IMoveCircuit> moveCircuitEntry : unitMoveCircuitMap.entrySet()) {
            final String unitName = moveCircuitEntry.getKey();
            final IMoveCircuit moveCircuit = moveCircuitEntry.getValue();
            final String containerOriginLocation = moveCircuit.getLocations()[0];
            // Each unit is purged and recreated at its circuit origin, so every run starts with
            // the unit at locations[0].
            ControlTestUtils.purgeUnit(unitName);
            // Flush the purge before the unit is created again.
            HibernateApi.getInstance().flush();
            try {
                // Collect violations so that every unit is attempted before failing.
                ControlTestUtils.createUnitInYard(unitName, "4200", containerOriginLocation);
            } catch (BizViolation bizViolation) {
                bizViolationChain = BizViolation.appendViolations(bizViolationChain, bizViolation);
            }
        }

        // If any business error occurred, throw the chain now.
        if (bizViolationChain != null) {
            // invoke() may only throw BizFailure, so the violation chain is wrapped to leave the
            // session.
            throw BizFailure.wrap(bizViolationChain);
        }

        ControlTestUtils.findOrCreateTransferQueue();

        // See if we can now obtain the equipment for the carry CHEs
        final Map<String, Serializable> cheNameGkeyMap = testDataCreator.getCheNameGkeyMap();
        return new ITestMovesData() {
            @NotNull
            public Map<String, IMoveCircuit> getCircuitMap() {
                return unitMoveCircuitMap;
            }

            @NotNull
            public Map<String, Serializable> getCheGkeyMap() {
                return cheNameGkeyMap;
            }

            @NotNull
            public String toString() {
                return String.format("circuitMap(%s), carryCheMap(%s)", unitMoveCircuitMap, cheNameGkeyMap);
            }
        };
    }

    /**
     * <p>Call {@link #createInitialMovePlansWithinSession()} within a business tier session.</p> <p>This method is
     * called prior to {@link #orchestrateCircuitMoves(long)}.</p>
     *
     * @throws BizViolation if a business problem is caught.
     */
    private void createInitialMovePlans() throws BizViolation {
        BusinessTierInvoker.invokeInBusinessTier(_userContext, new Invokable<Void>() {
            @Nullable
            public Void invoke() throws BizFailure {
                createInitialMovePlansWithinSession();
                return null;
            }

        });
    }

    /**
     * Using the test data, create move plans for the first move of each unit.
     */
    private void createInitialMovePlansWithinSession() {
        // Fails if createTestData() has not been called first.
        assert _testMovesData != null;
        Yard yard = ContextHelper.getThreadYard();
        assert yard != null;
        for (Map.Entry<String, IMoveCircuit> moveCircuitEntry : _testMovesData.getCircuitMap().entrySet()) {
            final String unitName = moveCircuitEntry.getKey();
            assert unitName != null;
            final IMoveCircuit moveCircuit = moveCircuitEntry.getValue();
            final String carryCheName = moveCircuit.getCarryCheName();
            // bin one to bin two of the circuit locations.
            final String destination = moveCircuit.getLocations()[1];
            // Runs inside the session opened by createInitialMovePlans(); the WI is only planned,
            // not started.
            planContainerMoveWithinSession(unitName, carryCheName, destination);
        }
    }

    /**
     * <p>Call {@link #getLastMoveTimeWithinSession()} within a business tier session.</p>
     *
     * @return Last move time found in the DB
     * @throws BizViolation if a business problem is caught.
     */
    @NotNull
    private Date getLastMoveTime() throws BizViolation {
        //noinspection ConstantConditions
        return BusinessTierInvoker.invokeInBusinessTier(_userContext, new Invokable<Date>() {
            public Date invoke() throws BizFailure {
                return getLastMoveTimeWithinSession();
            }

        });
    }

    /**
     * Return the last (most recent) move time seen in the database.
     *
     * @return Last move time found in the DB
     */
    @NotNull
    private Date getLastMoveTimeWithinSession() {
        DomainQuery lastMoveQuery = QueryUtils.createDomainQuery("UnitFacilityVisit")
            .addDqAggregateField(AggregateFunctionType.MAX, InventoryField.UFV_TIME_OF_LAST_MOVE);
        QueryResult queryResult = HibernateApi.getInstance().findValuesByDomainQuery(lastMoveQuery);
        // The MAX aggregate gives a single row; its value is null when no UFV has a time of last
        // move, and the assert below then fails only with assertions enabled.
        ValueHolder valueHolder = queryResult.getValueHolder(0);
        assert valueHolder != null;
        final Date lastMoveTime = (Date) valueHolder.getFieldValue(InventoryField.UFV_TIME_OF_LAST_MOVE);
        assert lastMoveTime != null;
        LOGGER.debug(String.format("returning last move time(%s)", lastMoveTime));
        return lastMoveTime;
    }

    /**
     * <p>Call {@link #planContainerMoveWithinSession(String, String, String)} within a business tier session.</p>
     *
     * @param inUnitName        e.g. "TUST1234567"
     * @param inCarryCheName    e.g. "NY003"
     * @param inPlannedLocation e.g. "0-10-4"
     * @return gkey of planned WI
     * @throws BizViolation if a business problem is caught.
     */
    @NotNull
    private Serializable planContainerMove(
        @NotNull final String inUnitName,
        @Nullable final String inCarryCheName,
        @NotNull final String inPlannedLocation) throws BizViolation {
        //noinspection ConstantConditions
        return BusinessTierInvoker.invokeInBusinessTier(_userContext, new Invokable<Serializable>() {
            @NotNull
            public Serializable invoke() throws BizFailure {
                WorkInstruction workInstruction = planContainerMoveWithinSession(
                    inUnitName,
                    inCarryCheName,
                    inPlannedLocation);
                // Only the key leaves the business-tier session; the WorkInstruction itself is not
                // returned.
                return workInstruction.getPrimaryKey();
            }

        });
    }

    /**
     * Prepare a WI to move a container along a defined circuit.  By the way, the WI isn't started, just set up.
     *
     * @param inUnitName        e.g. "TUST1234567"
     * @param inCarryCheName    e.g. "NY003"
     * @param inPlannedLocation e.g. "0-10-4"
     * @return planned WI
     */
    @NotNull
    private WorkInstruction planContainerMoveWithinSession(
        @NotNull String inUnitName,
        @Nullable String inCarryCheName,
        @NotNull String inPlannedLocation) {
        LogUtils.forceLogAtInfo(LOGGER, String.format("planning container move(%s, %s, %s)",
            inUnitName, inCarryCheName, inPlannedLocation));
        // Get UFV
        Equipment equipment = Equipment.findEquipment(inUnitName);
        assert equipment != null;
        UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
        UnitFacilityVisit unitFacilityVisit =
            unitFinder.findLiveUfvByEquipment(ContextHelper.getThreadFacility(), equipment);
        assert unitFacilityVisit != null;
        UnitYardVisit unitYardVisit = unitFacilityVisit.getUyvForYard(ContextHelper.getThreadYard());
        assert unitYardVisit != null;
        // Plans a yard move of the unit's yard visit in the thread yard to the given location.
        WorkInstruction carryWi = ControlTestUtils.planUnitYardMove(unitYardVisit, inPlannedLocation);
        assert carryWi != null;

        // Assign the intended carry CHE to the planned move.
        if (inCarryCheName != null) {
            // A name absent from the CHE map gives null here, which is then stored as the intended
            // CHE.
            Serializable carryCheGkey = _testMovesData.getCheGkeyMap().get(inCarryCheName);
            carryWi.setFieldValue(MovesField.WI_INTENDED_CHE, carryCheGkey);
            // Persists the intended CHE change within the current session.
            HibernateApi.getInstance().saveOrUpdate(carryWi);
        }
        return carryWi;
    }

    /**
     * <p>Once moves have been started on units which are to go through their pre-defined circuit, this method puts the
     * application in a loop checking for move-completion events then first checking if it is a unit that requires
     * another move in its circuit.</p> <p>When such a unit is found then another WI is planned to carry the container
     * forward.</p> <p>Call {@link #createTestData} and {@link #createInitialMovePlans()} prior to this method.</p>
     *
     * @param inMaximumHandlingTimeMsec milliseconds to continue handling moves.
     * @throws BizViolation         if something bad happens with a business operation
     * @throws InterruptedException if the current thread is interrupted while waiting for a move completion event
     */
    private void orchestrateCircuitMoves(long inMaximumHandlingTimeMsec) throws BizViolation, InterruptedException {
        LogUtils.forceLogAtInfo(LOGGER, String.format("entering(%s)", inMaximumHandlingTimeMsec));
        // The loop stops at the first check after this deadline; a plan or wait in progress
        // finishes first.
        long stopHandlingTimeMsec = System.currentTimeMillis() + inMaximumHandlingTimeMsec;
        // Baseline for event gathering: only moves stamped after this time produce events.
        _lastMoveTime = getLastMoveTime();
        // Map of unit Id -> position where unit was, last we knew (this is from the event)
        Map<String, String> containerCurrentPositionMap = new HashMap<String, String>();
        BizViolation bizViolationChain = null;
        while (System.currentTimeMillis() < stopHandlingTimeMsec) {
            LOGGER.trace(String.format("waiting for a completed move (since %s)...", _lastMoveTime));
            // One-second waits let the deadline be checked regularly even when no moves complete.
            IMoveCompletionEvent moveCompletionEvent = getNextMoveCompletionEvent(1000);
            if (moveCompletionEvent == null) {
                continue;
            }
            LOGGER.trace(String.format("processing completed move(%s)", moveCompletionEvent));

            String unitName = moveCompletionEvent.getUnitName();
            // Try to get circuit.  If we don't have one the unit is not part of this test.
            IMoveCircuit unitMoveCircuit = _testMovesData.getCircuitMap().get(unitName);
            if (unitMoveCircuit == null) {
                LOGGER.trace(String.format("no circuit found for unitName(%s)", unitName));
                continue;
            }

            // Check to see if move event is somewhere within the circuit of interest.  Containers could also
            // conceivably be out of the circuit due to other testing going on; other move types, etc.
            String unitLocation = moveCompletionEvent.getUnitLocation();
            int circuitLocationIndex = -1;
            String[] circuitLocations = unitMoveCircuit.getLocations();
            for (int i = 0; i < circuitLocations.length; i++) {
                // Plain string compare; e.g. "YRD" and "POS.YRD" will never compare equal
                if (unitLocation.equals(circuitLocations[i])) {
                    circuitLocationIndex = i;
                    break;
                }
            }
            if (circuitLocationIndex < 0) {
                LOGGER.trace(String.format("unitName(%s) at location(%s) outside of circuit(%s)",
                    unitName, unitLocation, unitMoveCircuit));
                continue;
            }

            // See what position we think the container is at; start with last known position, and if we never saw the
            // unit before then fall back to the circuit start location.
            String currentKnownPosition;
            String currentKnownPositionFromMap = containerCurrentPositionMap.get(unitName);
            if (currentKnownPositionFromMap != null) {
                currentKnownPosition = currentKnownPositionFromMap;
            } else {
                currentKnownPosition = circuitLocations[0];
            }

            // See if we got an event to be handled, but it is effectively to the position that we knew the container
            // was at.
            if (currentKnownPosition.equals(unitLocation)) {
                LOGGER.trace(String.format("ignoring move to current position(%s) for unitName(%s)",
                    unitLocation, unitName));
                continue;
            }

            // Move completion event is accepted for processing.  Now see what to do with it.
            _moveCompletionHistory.add(moveCompletionEvent);
            // The position is recorded before planning, so a failed plan still updates where the
            // unit is believed to be.
            containerCurrentPositionMap.put(unitName, unitLocation);
            Date unitMoveTime = moveCompletionEvent.getMoveTime();

            // See if we move to a subsequent location, or go back to the start.
            int nextCircuitPositionIndex = (circuitLocationIndex + 1) % circuitLocations.length;
            String nextCircuitLocation = circuitLocations[nextCircuitPositionIndex];
            String carryCheName = unitMoveCircuit.getCarryCheName();
            LogUtils.forceLogAtInfo(LOGGER,
                String.format("unitName(%s) moved to location(%s) at(%s); planning another move to(%s) within circuit(%s)",
                    unitName, unitLocation, unitMoveTime, nextCircuitLocation, unitMoveCircuit));
            try {
                Serializable wiGkey = planContainerMove(unitName, carryCheName, nextCircuitLocation);
                LOGGER.debug(String.format("newly planned wiGkey(%s)", wiGkey));
            } catch (BizViolation bizViolation) {
                LOGGER.error("failed", bizViolation);
                // Failures are collected rather than thrown, so one unit's failed plan does not
                // end the run for the others.
                bizViolationChain = BizViolation.appendViolations(bizViolationChain, bizViolation);
            }
        }
        LogUtils.forceLogAtInfo(LOGGER, "leaving");
        if (bizViolationChain != null) {
            // Thrown only after the full time has run, carrying every planning failure from the
            // loop.
            throw bizViolationChain;
        }
    }

    /**
     * Get the next move completion event (which could be for a different unit then we really care about).
     *
     * @param inMaxTimeToWaitMsec give up if this many msec pass without seeing any events
     * @return null if no events are found before inMaxTimeToWaitMsec elapses.
     * @throws BizViolation         if a business problem happens while looking for events on the entity graph
     * @throws InterruptedException if thread is interrupted in a sleep() call
     */
    @Nullable
    private IMoveCompletionEvent getNextMoveCompletionEvent(long inMaxTimeToWaitMsec)
        throws BizViolation, InterruptedException {
        long timeToStopMillis = System.currentTimeMillis() + inMaxTimeToWaitMsec;
        while (System.currentTimeMillis() < timeToStopMillis) {
            // poll() does not block; events queued by an earlier gather are returned before the
            // database is queried again.
            IMoveCompletionEvent moveCompletionEvent = _moveCompletionEventQueue.poll();
            if (moveCompletionEvent != null) {
                LOGGER.trace(String.format("returning move completion event(%s)", moveCompletionEvent));
                return moveCompletionEvent;
            }

            BusinessTierInvoker.invokeInBusinessTier(_userContext, new Invokable<Void>() {
                @Nullable
                public Void invoke() throws BizFailure {
                    // invoke() may only throw BizFailure, so the interruption is wrapped.
                    try {
                        gatherMoveCompletionEventsWithinSession();
                    } catch (InterruptedException e) {
                        throw BizFailure.wrap(e);
                    }
                    return null;
                }

            });


            // Sleeps only when the gather found nothing; new events are returned on the next pass
            // without delay.
            if (_moveCompletionEventQueue.isEmpty()) {
                // No news yet; but there is still time left before we need to report failure.  Sleep a little, then try
                // again.
                long timeToSleep = Math.max(1000, timeToStopMillis - System.currentTimeMillis());
                LOGGER.trace(String.format("sleeping(%s)", timeToSleep));
                if (timeToSleep > 0) {
                    Thread.sleep(timeToSleep);
                }
            }
        }
        LOGGER.trace("returning no move completion event");
        return null;
    }

    /**
     * Queue a move completion event for every unit moved since the last known move time, and advance that time.
     *
     * @throws InterruptedException if interrupted while putting an event on the queue
     */
    private void gatherMoveCompletionEventsWithinSession() throws InterruptedException {
        DomainQuery newContainerMovesQuery = QueryUtils.createDomainQuery("UnitFacilityVisit")
            .addDqPredicate(PredicateFactory.gt(InventoryField.UFV_TIME_OF_LAST_MOVE, _lastMoveTime));
        List<UnitFacilityVisit> unitFacilityVisitList =
            (List<UnitFacilityVisit>) HibernateApi.getInstance().findEntitiesByDomainQuery(newContainerMovesQuery);

        int nFound = unitFacilityVisitList.size();
        LOGGER.log(nFound == 0 ? Level.TRACE : Level.DEBUG,
            String.format("%s new move completion event(s) found since %s: %s",
                nFound, _lastMoveTime, unitFacilityVisitList));

        for (UnitFacilityVisit unitFacilityVisit : unitFacilityVisitList) {
            final String unitName = unitFacilityVisit.getPrimaryEqId();
            // Only the slot of the last known position is kept, matching the plain strings in the
            // circuit.
            final String unitLocation = unitFacilityVisit.getUfvLastKnownPosition().getPosSlot();
            final Date unitMoveTime = unitFacilityVisit.getUfvTimeOfLastMove();
            // The queue is unbounded, so put() does not wait for space.
            _moveCompletionEventQueue.put(new IMoveCompletionEvent() {
                @NotNull
                public String getUnitName() {
                    return unitName;
                }

                @NotNull
                public String getUnitLocation() {
                    return unitLocation;
                }

                public Date getMoveTime() {
                    return unitMoveTime;
                }


                @NotNull
                public String toString() {
                    return String.format("unitName(%s), unitLocation(%s) unitMoveTime(%s)",
                        unitName, unitLocation, unitMoveTime);
                }
            });
            Date moveTime = unitFacilityVisit.getUfvTimeOfLastMove();
            // Advances the baseline to the latest move seen; a query returning no rows leaves it
            // unchanged.
            if (moveTime.after(_lastMoveTime)) {
                _lastMoveTime = moveTime;
            }
        }
        int queueSize = _moveCompletionEventQueue.size();
        LOGGER.log(queueSize == 0 ? Level.TRACE : Level.DEBUG,
            String.format("move completion event queue now size(%s), updated last move time(%s)",
                queueSize, _lastMoveTime));
    }

    /**
     * Log the completed moves.
     */
    private void displayDriveStatistics() {
        LogUtils.forceLogAtInfo(LOGGER,
            String.format("%d move(s) completed(%s)", _moveCompletionHistory.size(), _moveCompletionHistory));
    }

    /**
     * A snapshot of one UFV's last move, taken when events are gathered; later moves of the unit
     * are not reflected.
     */
    private interface IMoveCompletionEvent {
        /**
         * Name of unit
         *
         * @return non-null unit name
         */
        @NotNull
        String getUnitName();

        /**
         * Slot of the unit's last known position.
         *
         * @return non-null unit location
         */
        @NotNull
        String getUnitLocation();

        /**
         * @return Date containing move completion time
         */
        Date getMoveTime();
    }

    /**
     * Test data shared between the setup session and the later orchestration sessions.
     */
    private interface ITestMovesData {
        @NotNull
        Map<String, IMoveCircuit> getCircuitMap();

        @NotNull
        Map<String, Serializable> getCheGkeyMap();
    }

    /**
     * The ordered locations a unit cycles through and the AGV CHE intended to carry it.
     */
    private interface IMoveCircuit {
        /**
         * @return non-null list of locations defining circuit
         */
        @NotNull
        String[] getLocations();
        /**
         * @return non-null AGV CHE name
         */
        @NotNull
        String getCarryCheName();
    }

    /**
     * Filled by gatherMoveCompletionEventsWithinSession() and drained by
     * getNextMoveCompletionEvent().
     */
    private final BlockingQueue<IMoveCompletionEvent> _moveCompletionEventQueue =
        new LinkedBlockingQueue<IMoveCompletionEvent>();
    private final List<IMoveCompletionEvent> _moveCompletionHistory = new ArrayList<IMoveCompletionEvent>();
    private final UserContext _userContext;
    // null until createTestData() is called
    private ITestMovesData _testMovesData;
    // null until orchestrateCircuitMoves() starts
    private Date _lastMoveTime;

    private static final Logger LOGGER = Logger.getLogger(MarathonMoveRunner.class);
}
