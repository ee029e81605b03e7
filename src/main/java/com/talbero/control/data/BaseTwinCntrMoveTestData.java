/*
 * Holds the state of a twin-container move test and drives and checks that move through dispatch
 * and task-handler calls. The state is the keys of two units, their carry WIs, and the fetch,
 * carry and put CHEs, plus many position strings. The entity getters keep no entity; each call
 * loads or hydrates by the stored gkey, so results follow the current persistence state. Each
 * dispatch method records the new carry WA's gkey in _carryWaGkey, and assertCarryWaWiCheStates
 * compares it with the WA reached from the WIs, accepting a replacement only when the old WA is
 * completed or aborted. The ASC helpers chain from WI selection through dispatch, lift and
 * landing, and completeAscLoadContainerOnAgv runs that chain for both units before reporting the
 * AGV loaded.
 */
package com.talbero.control.data;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.LiftModeEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;

/**
 * Base TwinCnt test data Class with all the required setter, getter methods
 */
public abstract class BaseTwinCntrMoveTestData extends BaseCntrMoveTestData {

    /**
     * Empty at this level, so a call through this class makes no assertion at all unless a
     * subclass overrides it; use assertCarryWaWiCheStates for a check that actually runs here.
     */
    @Override
    public void assertCarryWaCheStates(WaStatusEnum inExpectedWaStatus, CheJobStepStateEnum inExpectedCheJobStepState) {
        //child class implementation
    }

    /**
     * Generates one WA for both twinned carry WIs of the test data after resetting the carry CHE.
     *
     * @throws BizViolation if any business-level error occurs
     */
    @NotNull
    public WorkAssignment dispatchTwinnedCarryWi() throws BizViolation {
        // assume this method is called on a fresh WI
        Assert.assertNull(getCarryWaGkey());
        // Both WIs must exist before resetCarryChe runs, so a missing WI fails the test without
        // changing the carry CHE.
        Assert.assertNotNull(getCarryWi1());
        Assert.assertNotNull(getCarryWi2());
        resetCarryChe();
        // Only WI1 is passed, to the twin-aware helper; the single-WI dispatch methods below use
        // the plain helper with one WI each.
        WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignmentForTwinnedWi(getCarryChe(), getCarryWi1());
        Assert.assertNotNull(wa);
        // Recording the gkey makes a second call fail the null check at the top, and gives
        // assertCarryWaWiCheStates the WA it expects to find from the WIs.
        _carryWaGkey = wa.getWorkassignmentGkey();
        return wa;
    }

    /**
     * Generates WA from the first twinned WI of the test data. Sets the carry CHE to IDLE first.
     *
     * @throws BizViolation if any business-level error occurs.
     */
    @NotNull
    public WorkAssignment dispatchFirstTwinnedCarryWi() throws BizViolation {
        // assume this method is called on a fresh WI
        Assert.assertNull(getCarryWaGkey());
        Assert.assertNotNull(getCarryWi1());
        // Sets IDLE directly rather than calling resetCarryChe, so only the job step state is
        // changed before the WA is created.
        getCarryChe().setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        // Plain single-WI helper, so the resulting WA is built from WI1 alone; WI2 can then be
        // sent with dispatchSecondTwinnedCarryWi.
        WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(getCarryChe(), getCarryWi1());
        Assert.assertNotNull(wa);
        _carryWaGkey = wa.getWorkassignmentGkey();
        return wa;
    }

    /**
     * Generates WA from the second twinned WI of the test data. The second WI must have no active ITV WA.
     *
     * @throws BizViolation if any business-level error occurs.
     */
    @NotNull
    public WorkAssignment dispatchSecondTwinnedCarryWi() throws BizViolation {
        Assert.assertNotNull(getCarryWi2());
        WorkAssignment itvWa = getCarryWi2().getWiItvWorkAssignment();
        // Passes when WI2 has no ITV WA, or when its ITV WA was aborted or rejected; any other
        // existing ITV WA fails the test before the CHE is touched.
        Assert.assertTrue(itvWa == null || itvWa.isWorkAssignmentAbortedOrRejected());
        // Unlike dispatchFirstTwinnedCarryWi, there is no null check on the stored WA gkey, so
        // this can follow the first dispatch in the same test.
        getCarryChe().setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(getCarryChe(), getCarryWi2());
        Assert.assertNotNull(wa);
        // Overwrites the gkey stored by a first dispatch, so after first-then-second calls the
        // tracked carry WA is the one built for WI2.
        _carryWaGkey = wa.getWorkassignmentGkey();
        return wa;
    }


    /**
     * Generates an unordered carry WA. The carry CHE is set to IDLE and its last known position is reset first.
     *
     * @throws BizViolation if any business-level error occurs.
     */
    @NotNull
    public WorkAssignment dispatchForUnorderedMove() throws BizViolation {
        // The CHE must be IDLE before the unordered WA is created, as in the other dispatch
        // methods.
        getCarryChe().setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);

        // Clears the CHE's last known position as well, so the unordered WA is not created from a
        // location left over by an earlier step.
        ControlTestUtils.resetCheLastKnownLocPos(getCarryChe());

        // No WI is passed; the WA is built from the CHE alone, and the assertion below fails the
        // test if none is returned.
        WorkAssignment wa = ControlTestUtils.createWorkAssignmentForUnorderedMove(getCarryChe());
        Assert.assertNotNull(wa);
        // Also replaces any earlier tracked gkey without a null check, so the unordered WA becomes
        // the one the state assertions compare against.
        _carryWaGkey = wa.getWorkassignmentGkey();
        return wa;
    }


    public WorkAssignment initiateQcMove(UnitYardVisit inUyv, Che inQcChe) throws BizViolation {
        //child class implementation
        return null;
    }

    /**
     * @param inFetchCheGkey
     * @param inCarryCheGkey
     * @param inPutCheGkey
     * @throws BizViolation when there's an error during initialization
     */
    @Override
    public void initUnits(Serializable inFetchCheGkey, Serializable inCarryCheGkey, Serializable inPutCheGkey)
            throws BizViolation {
        //child class implementation
    }

    /**
     * gets the work assignment from the carry WI
     *
     * @return carry WA from carrywi
     */
    @Override
    @NotNull
    public WorkAssignment getCarryWaFromWi() {
        // Both WIs are hydrated fresh each call, so the choice below sees their current move
        // stage.
        WorkInstruction wi1 = this.getCarryWi1();
        // Once WI1 is COMPLETE or PUT_COMPLETE, the carry work is looked up through WI2 instead;
        // for example WI1 at PUT_COMPLETE with WI2 holding ITV WA 12 gives WA 12.
        if (wi1.getWiMoveStage() == WiMoveStageEnum.COMPLETE ||
                wi1.getWiMoveStage() == WiMoveStageEnum.PUT_COMPLETE) {
            WorkInstruction wi2 = this.getCarryWi2();
            // The ITV WA wins when present; otherwise the CHE WA is returned, which may be null
            // despite @NotNull if WI2 has neither.
            return (wi2.getWiItvWorkAssignment() != null) ? wi2.getWiItvWorkAssignment() : wi2.getWiCheWorkAssignment();
        }
        // Same ITV-then-CHE preference as above, applied to WI1 while it is not yet finished.
        return (wi1.getWiItvWorkAssignment() != null) ? wi1.getWiItvWorkAssignment() : wi1.getWiCheWorkAssignment();
    }

    /**
     * Determine if the CHE positions are being planning for Twin & tandem positioning
     *
     * @param inPlanForTwin  true if Twin planning is required
     * @param inPlanForTandem true if Tandem planning is required
     * @param inTandemIdx tandem index
     */
    public void planForTwinAndTandem(boolean inPlanForTwin, boolean inPlanForTandem, int inTandemIdx) {
        // The three values only feed assertions: _twinPlan turns on the twin-companion checks and
        // _tandemPlan the tandem-set checks in assertCarryWaWiCheStates.
        _twinPlan = inPlanForTwin;
        _tandemPlan = inPlanForTandem;
        // Stored for subclasses; nothing in this class reads the tandem index.
        _tandemIdx = inTandemIdx;
    }

    /**
     * Verifies states of the Carry WA, Carry WIs and Carry CHE of the test data. Both Carry WIs should be in the same
     * move stage. It also prints out the states to the console / log for easier debugging.
     *
     * @param inExpectedWaStatus        Expected status of the Carry WA
     * @param inExpectedWiMoveStage     Expected move stage of the Carry WIs
     * @param inExpectedCheJobStepState Expected job step state of the carry CHE
     */
    @Override
    public void assertCarryWaWiCheStates(WaStatusEnum inExpectedWaStatus, WiMoveStageEnum inExpectedWiMoveStage,
                                         CheJobStepStateEnum inExpectedCheJobStepState) {
        // Passing null as the suspend state skips the two suspend-state assertions at the end of
        // the four-argument form.
        assertCarryWaWiCheStates(inExpectedWaStatus, inExpectedWiMoveStage, null, inExpectedCheJobStepState);
    }

    /**
     * Reconciles the tracked carry WA with the one found from the WIs, logs the states, then
     * asserts WA status, both WI move stages, the CHE state and, by flag, the twin, tandem and
     * suspend links.
     */
    @Override
    public void assertCarryWaWiCheStates(WaStatusEnum inExpectedWaStatus, WiMoveStageEnum inExpectedWiMoveStage,
                                         WiSuspendStateEnum inExpectedWiSuspendStateEnum,
                                         CheJobStepStateEnum inExpectedCheJobStepState) {
        // Kept before the update below so the log can tell whether the tracked WA was replaced
        // during this call.
        Serializable prevWaGkey = _carryWaGkey;
        WorkAssignment curCarryWa = getCarryWaFromWi();

        // Also true when no gkey was tracked yet, because equals against null is false; the block
        // then just adopts the current WA.
        if (!curCarryWa.getWorkassignmentGkey().equals(_carryWaGkey)) {
            // A replacement is only checked against the old WA when one was actually tracked
            // before.
            if (_carryWaGkey != null) {
                // in certain cases we expect that WA might have been replaced
                WorkAssignment oldCarryWa = WorkAssignment.hydrate(_carryWaGkey);

                // The old WA may be ABORTED or COMPLETED; for example old status IN_PROGRESS skips
                // this branch and fails on the COMPLETED assertion below.
                if (!WaStatusEnum.ABORTED.equals(oldCarryWa.getWorkassignmentStatusEnum())) {
                    Assert.assertEquals(WaStatusEnum.COMPLETED, oldCarryWa.getWorkassignmentStatusEnum());
                }
            }
            // From here on the current WA is tracked, so the next call compares against it.
            _carryWaGkey = curCarryWa.getWorkassignmentGkey();
        }
        // The suffix is added only when the tracked gkey changed from a non-null one; a first
        // adoption from null logs no suffix.
        LOGGER.info("Carry WA " + curCarryWa.getPrimaryKey() + ", status " +
                curCarryWa.getWorkassignmentStatusEnum().getName() +
                (
                        (!_carryWaGkey.equals(prevWaGkey) && prevWaGkey != null) ? " (this replaced prev. COMPLETED WA " +
                                prevWaGkey + ")" : ""));
        // Each WI is logged with its move stage and suspend state before any assertion, so a
        // failing check still leaves the observed states in the log.
        LOGGER.info("Carry WI1 " + getCarryWi1().getPrimaryEqId() + ", move stage " +
                getCarryWi1().getWiMoveStage().getName() + ", suspend state " + getCarryWi1().getWiSuspendState().getName());
        LOGGER.info("Carry WI2 " + getCarryWi2().getPrimaryEqId() + ", move stage " +
                getCarryWi2().getWiMoveStage().getName() + ", suspend state " + getCarryWi2().getWiSuspendState().getName());
        // Reads the carry CHE by its stored gkey, so a CHE replaced between calls is seen here.
        LOGGER.info("Carry CHE " + getCarryChe().getCheShortName() + ", job step state " +
                getCarryChe().getCheJobStepStateEnum().getName());
        // The assertions run after all logging so the full state is printed even when the first
        // one fails.
        Assert.assertEquals(inExpectedWaStatus, curCarryWa.getWorkassignmentStatusEnum());
        // Both WIs are held to the same expected move stage; a twin where only one WI advanced
        // fails here.
        Assert.assertEquals(inExpectedWiMoveStage, getCarryWi1().getWiMoveStage());
        Assert.assertEquals(inExpectedWiMoveStage, getCarryWi2().getWiMoveStage());
        Assert.assertEquals(inExpectedCheJobStepState, getCarryChe().getCheJobStepStateEnum());
        // The twin link is checked in both directions, so a one-sided companion link also fails.
        if (_twinPlan) {
            Assert.assertEquals(getCarryWi2(), getCarryWi1().getTwinCompanion(true));
            Assert.assertEquals(getCarryWi1(), getCarryWi2().getTwinCompanion(true));
        }
        // Off by default; enabled only through planForTwinAndTandem.
        if (_tandemPlan) {
            Assert.assertTrue(getCarryWi1().getOtherWorkInstructionsInTandemSet().contains(getCarryWi2()));
            Assert.assertTrue(getCarryWi2().getOtherWorkInstructionsInTandemSet().contains(getCarryWi1()));
        }
        // Null means the suspend state is not checked, which is how the three-argument form calls
        // this.
        if (inExpectedWiSuspendStateEnum != null) {
            Assert.assertEquals(inExpectedWiSuspendStateEnum, getCarryWi1().getWiSuspendState());
            Assert.assertEquals(inExpectedWiSuspendStateEnum, getCarryWi2().getWiSuspendState());
        }
    }

    /**
     * The current door direction is set on each unit's facility visit, while the planned direction
     * is set on the matching carry WI.
     */
    public void updateDoorDirections(DoorDirectionEnum inCurDirOfFirst,
                                     DoorDirectionEnum inCurDirOfSecond,
                                     DoorDirectionEnum inPlannedDirOfFirst,
                                     DoorDirectionEnum inPlannedDirOfSecond) {
        // Pairs by index: first direction to UFV1, second to UFV2, with no check that the pair of
        // values differs or matches.
        getUfv1().updateCurrentDoorDir(inCurDirOfFirst);
        getUfv2().updateCurrentDoorDir(inCurDirOfSecond);

        // Planned directions go to the carry WIs, not the units, so this needs both carry WIs to
        // exist.
        getCarryWi1().updateWiDoorDirection(inPlannedDirOfFirst);
        getCarryWi2().updateWiDoorDirection(inPlannedDirOfSecond);
    }

    /**
     * @return first fetch CHE
     */
    @NotNull
    public Che getFetchChe1() {
        // Looks the CHE up by its stored gkey on every call rather than keeping the entity, so
        // changing the gkey changes what is returned.
        return (Che) HibernateApi.getInstance().load(Che.class, _fetchChe1Gkey);
    }

    /**
     * @return put CHE associated with the first container
     */
    @NotNull
    public Che getPutChe1() {
        // Same keyed lookup, for the put CHE of the first container.
        return (Che) HibernateApi.getInstance().load(Che.class, _putChe1Gkey);
    }

    /**
     * @return Carry CHE
     */
    @Override
    @NotNull
    public Che getCarryChe() {
        // Every dispatch and assertion in this class reaches the carry CHE through this lookup, so
        // _carryCheGkey must be set before any of them run.
        return (Che) HibernateApi.getInstance().load(Che.class, _carryCheGkey);
    }

    /**
     * @return second fetch CHE
     */
    @NotNull
    public Che getFetchChe2() {
        // Same keyed lookup, for the fetch CHE of the second container.
        return (Che) HibernateApi.getInstance().load(Che.class, _fetchChe2Gkey);
    }

    /**
     * @return put CHE associated with the second container
     */
    @NotNull
    public Che getPutChe2() {
        // Same keyed lookup, for the put CHE of the second container.
        return (Che) HibernateApi.getInstance().load(Che.class, _putChe2Gkey);
    }

    /**
     * Raw key; getCarryWi1 hydrates from it.
     */
    public Serializable getCarryWi1Gkey() {
        return _carryWi1Gkey;
    }

    /**
     * Raw key; getCarryWi2 hydrates from it.
     */
    public Serializable getCarryWi2Gkey() {
        return _carryWi2Gkey;
    }

    @NotNull
    public WorkInstruction getCarryWi1() {
        // Hydrated on every call, so move stages and WA links read through it are current rather
        // than a cached copy.
        return WorkInstruction.hydrate(getCarryWi1Gkey());
    }

    @NotNull
    public WorkInstruction getCarryWi2() {
        // Same as getCarryWi1, for the second carry WI.
        return WorkInstruction.hydrate(getCarryWi2Gkey());
    }

    /**
     * Raw key of the first unit's facility visit.
     */
    public Serializable getUfv1Gkey() {
        return _ufv1Gkey;
    }

    /**
     * Raw key of the second unit's facility visit.
     */
    public Serializable getUfv2Gkey() {
        return _ufv2Gkey;
    }

    /**
     * Hydrated per call; updateDoorDirections writes current door directions through this visit.
     */
    public UnitFacilityVisit getUfv1() {
        return UnitFacilityVisit.hydrate(_ufv1Gkey);
    }

    /**
     * Hydrated per call, for the second unit.
     */
    public UnitFacilityVisit getUfv2() {
        return UnitFacilityVisit.hydrate(_ufv2Gkey);
    }

    /**
     * The yard visit passed to the ASC helpers for the first unit.
     */
    public UnitYardVisit getUyv1() {
        return UnitYardVisit.hydrate(_uyv1Gkey);
    }

    /**
     * The yard visit passed to the ASC helpers for the second unit.
     */
    public UnitYardVisit getUyv2() {
        return UnitYardVisit.hydrate(_uyv2Gkey);
    }

    /**
     * Raw key behind getUyv1.
     */
    public Serializable getUyv1Gkey() {
        return _uyv1Gkey;
    }

    /**
     * Raw key behind getUyv2.
     */
    public Serializable getUyv2Gkey() {
        return _uyv2Gkey;
    }

    public void completeQcMoveCtrFromVesselToQcLane(WorkAssignment[] inFetchWa, boolean inIdentifyCtr) throws Exception {
        // Fails unconditionally here, so any test calling it on this type of data stops at this
        // point; a subclass must override it to support the step.
        Assert.fail("operation is not supported by this type of test data");
    }

    public void arriveAgvToAscToLoad() throws BizViolation {
        // The carry WA is resolved from the WIs, so after WI1 finishes this targets WI2's WA.
        WorkAssignment carryWa = this.getCarryWaFromWi();
        Assert.assertNotNull(carryWa);
        // The travel report comes first, then the arrival report; the arrival uses its own
        // timestamp taken after the travel call.
        _agvTasks.processAhtTravelToAscToLoad(carryWa, new Date());

        Date timeAtDestiantion = Calendar.getInstance().getTime();
        // No second argument is supplied to the arrival report.
        _agvTasks.processAhtAtAscToLoad(carryWa, null, timeAtDestiantion);
    }

    public void completeAscLoadContainerOnAgv() throws BizViolation {
        // Each unit gets a full ASC move with its own fetch CHE, first unit before second, before
        // the AGV is reported loaded.
        performAscMove(this.getUyv1(), this.getFetchChe1());
        performAscMove(this.getUyv2(), this.getFetchChe2());
        Date commandsUpdatedTime = Calendar.getInstance().getTime();
        // Loaded is reported only after both ASC moves have landed and completed, against the WA
        // resolved at that moment.
        _agvTasks.processAhtLoadedAtAsc(this.getCarryWaFromWi(), commandsUpdatedTime);
    }

    /**
     * Dispatches the next ASC-suitable WI of the unit to the given ASC and reports the ASC moving to lift.
     */
    public WorkInstruction initiateAscMove(UnitYardVisit inUyv, Che inAsc) throws BizViolation {
        // Fails the test when no ASC-suitable WI is found within the unit's next two WIs.
        WorkInstruction ascWi = getDispatchableAscWi(inUyv);
        Assert.assertNotNull(ascWi);
        // The WA is created for the given ASC even if another CHE was planned.
        WorkAssignment ascWa = ControlTestUtils.findOrCreateWorkAssignment(inAsc, ascWi);
        Assert.assertNotNull(ascWa);
        // Moving-to-lift is the first ASC event; ascLiftedContainer and performAscMove add the
        // later ones in order.
        _ascTasks.processAscMovingToLiftContainer(ascWa, new Date());
        return ascWi;
    }

    public WorkInstruction ascLiftedContainer(UnitYardVisit inUyv, Che inAscChe) throws BizViolation {
        // Dispatches and reports moving-to-lift before any lift event, so the WA exists for the
        // calls below.
        WorkInstruction ascWi = initiateAscMove(inUyv, inAscChe);
        Date date = Calendar.getInstance().getTime();
        // The WA is read back from the WI, not from the dispatch call.
        WorkAssignment ascWa = ascWi.getWiCheWorkAssignment();
        // transfer-in moves pick the container up at the transfer zone
        if (WaMovePurposeEnum.TRANSFER_IN.equals(ascWa.getWorkassignmentMovePurposeEnum())) {
            // Only transfer-in WAs get the unladen TZ arrival; other purposes go straight to the
            // lift event.
            _ascTasks.processAscAtTzUnladen(ascWa, date);
        }
        // Both optional arguments are null, so no extra lift details are reported.
        _ascTasks.processAscContainerLifted(ascWa, null, null, date);
        return ascWi;
    }

    public WorkInstruction performAscMove(UnitYardVisit inUyv, Che inAscChe) throws BizViolation {
        // Runs dispatch, moving-to-lift and lift before any landing event.
        WorkInstruction ascWi = ascLiftedContainer(inUyv, inAscChe);
        WorkAssignment ascWa = ascWi.getWiCheWorkAssignment();
        Date date = Calendar.getInstance().getTime();
        // transfer-out moves drop the container off at the transfer zone
        if (WaMovePurposeEnum.TRANSFER_OUT.equals(ascWa.getWorkassignmentMovePurposeEnum())) {
            // Only transfer-out WAs get the laden TZ arrival before landing.
            _ascTasks.processAscAtTzLaden(ascWa, date);
        }
        // Landing comes before order completion; completing an order that has not landed would
        // skip the landed event.
        _ascTasks.processAscContainerLanded(ascWa, null, date);
        _ascTasks.processAscOrderCompleted(ascWa, date);
        // Returns the WI, so callers can check its move stage after the ASC order completes.
        return ascWi;
    }

    /**
     * Dispatches the work instructions of both units to the ASC as one twin lift move.
     *
     * @param inUyv1 first unit
     * @param inUyv2 second unit
     * @param inAsc  the ASC to dispatch to
     * @return the dispatched ASC WA, in ACCEPTED status
     * @throws BizViolation if any business-level error occurs
     */
    @NotNull
    public WorkAssignment initiateAscTwinLiftMove(@NotNull UnitYardVisit inUyv1, @NotNull UnitYardVisit inUyv2,
                                                  @NotNull Che inAsc) throws BizViolation {

        // Each unit's WI is chosen independently by the same rule, so either may be its unit's
        // next WI or the one after.
        WorkInstruction ascWi1 = getDispatchableAscWi(inUyv1);
        WorkInstruction ascWi2 = getDispatchableAscWi(inUyv2);
        // Both WIs are marked for twin lift before dispatch so the dispatcher sees the preference.
        ascWi1.updateWiLiftModePreference(LiftModeEnum.TWIN);
        ascWi2.updateWiLiftModePreference(LiftModeEnum.TWIN);

        // Each unit is paired with its own WI position, in order first then second, and both go
        // into one CHE assignment.
        CheUnitAssignment cheUnitAssignment1 = new CheUnitAssignment(inUyv1.getUyvGkey(), ascWi1.getWiPosition());
        CheUnitAssignment cheUnitAssignment2 = new CheUnitAssignment(inUyv2.getUyvGkey(), ascWi2.getWiPosition());
        List<CheUnitAssignment> cheAssignments = new ArrayList<CheUnitAssignment>();
        cheAssignments.add(cheUnitAssignment1);
        cheAssignments.add(cheUnitAssignment2);
        CheAssignment cheAssignment = new CheAssignment(inAsc.getCheGkey(), cheAssignments);
        // One dispatch call covers both units and is expected to return a single WA.
        WorkAssignment ascWa = getControlDispatcher().dispatch(cheAssignment);

        // Flushed so the dispatched WA and WI changes are written before the status checks.
        HibernateApi.getInstance().flush();
        Assert.assertNotNull(ascWa);
        // A freshly dispatched WA must start UNKNOWN; any other status fails before the ASC event
        // is sent.
        Assert.assertEquals("WA status should be UNKNOWN", WaStatusEnum.UNKNOWN, ascWa.getWorkassignmentStatusEnum());
        // The moving-to-lift event is what moves the WA to ACCEPTED, checked on the next line.
        _ascTasks.processAscMovingToLiftContainer(ascWa, new Date());
        Assert.assertEquals("WA status should be ACCEPTED ", WaStatusEnum.ACCEPTED, ascWa.getWorkassignmentStatusEnum());
        return ascWa;
    }

    public void completeQcMoveTwinCtrsFromVesselToItv(WorkAssignment[] inFetchWas,
                                                      boolean inIdentifyCtrs) throws BizViolation {
        // Fails unconditionally here; a subclass must override it to support twin QC moves.
        Assert.fail("operation is not supported by this type of test data");
    }

    private WorkInstruction getDispatchableAscWi(@NotNull UnitYardVisit inUyv) {

        // find WI for ASC move
        WorkInstruction ascWi = inUyv.getNextWorkInstruction();
        Assert.assertNotNull(ascWi);
        // Example: a next WI not ASC-suitable whose own next WI is suitable returns the second; if
        // the second is null or also unsuitable the test fails with both described.
        if (!ControlUtils.isAscSuitablePlan(ascWi)) {
            WorkInstruction nextWi = ascWi.getNextWorkInstruction();
            if (nextWi == null || !ControlUtils.isAscSuitablePlan(nextWi)) {
                Assert.fail("Non-ASC-suitable " + ascWi.describeWi() + ", next " + nextWi + " also not ASC-suitable");
            }
            // Only reached when nextWi is suitable, since the fail call above throws otherwise.
            ascWi = nextWi;
        }
        // Redundant after the checks above, but keeps the return guarded.
        Assert.assertNotNull(ascWi);
        return ascWi;
    }

    // misc
    private String _unit1Id;
    /**
     * Unit identifiers; getUnitId joins both for the base class's single-unit id.
     */
    private String _unit2Id;
    /**
     * Lengths are only stored here; getUnitNominalLength reads the actual length from a facility
     * visit instead.
     */
    private int _container1Length;
    private int _container2Length;
    private String _origin1;
    private String _origin2;
    private String _autodbPos1Origin;
    private String _autodbPos2Origin;
    /**
     * Parsed forms of the origins and destinations; their setters also write the formatted string
     * into the matching plain field.
     */
    private PositionParts _origin1PosParts;
    private PositionParts _origin2PosParts;
    private String _destination1;
    private String _destination2;
    private String _autodbPos1Destination;
    private String _autodbPos2Destination;
    private PositionParts _dest1PosParts;
    private PositionParts _dest2PosParts;
    private String _origin1AscBlockName;
    private String _origin2AscBlockName;
    private String _origin1AscBlockTzName;
    private String _origin2AscBlockTzName;
    private String _origin1TzPosition;
    private String _origin2TzPosition;
    private String _autodbPosOrigin1WsTzSlot;
    private String _autodbPosOrigin2WsTzSlot;
    /**
     * TZ position parts are stored alone; their setters do not touch the TZ position strings.
     */
    private PositionParts _origin1TzPosParts;
    private PositionParts _origin2TzPosParts;
    private String _dest1AscBlockName;
    private String _dest2AscBlockName;
    private String _dest1AscBlockTzName;
    private String _dest2AscBlockTzName;
    private String _dest1TzPosition;
    private String _dest2TzPosition;
    private String _autodbPosDest1WsTzSlot;
    private String _autodbPosDest2WsTzSlot;
    private PositionParts _dest1TzPosParts;
    private PositionParts _dest2TzPosParts;

    /**
     * AGV slot strings per container.
     */
    private String _locSlot1Agv;
    private String _locSlot2Agv;
    private String _autodbPos1Agv;
    private String _autodbPos2Agv;

    //misc QC
    private String _origin1QcMainTrolley;
    /**
     * QC positions per container and end, each with a matching AutoDb string; the TEAMS getters
     * return the same AutoDb values.
     */
    private String _origin2QcMainTrolley;
    private String _autodbPosOrigin1QcMainTrolley;
    private String _autodbPosOrigin2QcMainTrolley;
    private String _origin1QcPlatform;
    private String _origin2QcPlatform;
    private String _autodbPosOrigin1QcPlatform;
    private String _autodbPosOrigin2QcPlatform;
    private String _origin1QcPortalTrolley;
    private String _origin2QcPortalTrolley;
    private String _autodbPosOrigin1QcPortalTrolley;
    private String _autodbPosOrigin2QcPortalTrolley;
    private String _origin1QcTp;
    private String _origin2QcTp;
    private String _autodbPosOrigin1QcTp;
    private String _autodbPosOrigin2QcTp;
    private String _dest1QcMainTrolley;
    private String _dest2QcMainTrolley;
    private String _autodbPosDest1QcMainTrolley;
    private String _autodbPosDest2QcMainTrolley;
    private String _dest1QcPlatform;
    private String _dest2QcPlatform;
    private String _autodbPosDest1QcPlatform;
    private String _autodbPosDest2QcPlatform;
    private String _dest1QcPortalTrolley;
    private String _dest2QcPortalTrolley;
    private String _autodbPosDest1QcPortalTrolley;
    private String _autodbPosDest2QcPortalTrolley;
    private String _dest1QcTp;
    private String _dest2QcTp;
    private String _autodbPosDest1QcTp;
    private String _autodbPosDest2QcTp;

    /**
     * QC reference ids per container and end.
     */
    private String _origin1QcRefId;
    private String _origin2QcRefId;
    private String _dest1QcRefId;
    private String _dest2QcRefId;

    /**
     * Boxed, so an unset id reads null rather than zero.
     */
    private Long _origin1QcTransId;
    private Long _origin2QcTransId;
    private Long _dest1QcTransId;
    private Long _dest2QcTransId;

    /**
     * Door direction per container as recorded for QC identification; updateDoorDirections does
     * not touch these.
     */
    private DoorDirectionEnum _doorDir1AtQcIdentification;
    private DoorDirectionEnum _doorDir2AtQcIdentification;

    /**
     * CV ids per container and end.
     */
    private String _dest1CvId;
    private String _dest2CvId;
    private String _origin1CvId;
    private String _origin2CvId;

    /**
     * Apron block and QC stack positions have setters only in this class.
     */
    private String _apronBlockId;
    private String _autodbPosQcStack1;
    private String _autodbPosQcStack2;

    /**
     * Protected, so subclasses may set CHE names directly without the setters.
     */
    protected String _fetchChe1Name;
    protected String _fetchChe2Name;
    protected String _putChe1Name;
    protected String _putChe2Name;

    // keys
    protected Serializable _fetchChe1Gkey;
    /**
     * Keys, not entities; the getters above load or hydrate from these on every call.
     */
    protected Serializable _fetchChe2Gkey;
    protected Serializable _origin1BlockGkey;
    protected Serializable _origin2BlockGkey;
    protected Serializable _putChe1Gkey;
    protected Serializable _putChe2Gkey;
    protected Serializable _ufv1Gkey;
    protected Serializable _uyv1Gkey;
    protected Serializable _carryWi1Gkey;
    protected Serializable _ufv2Gkey;
    protected Serializable _uyv2Gkey;
    protected Serializable _carryWi2Gkey;

    /**
     * Only setters exist here for the QC stack positions and apron block; nothing in this class
     * reads them.
     */
    public void setAutoDbPosQcStack2(String inAutoDbPosQcStack) {
        _autodbPosQcStack2 = inAutoDbPosQcStack;
    }

    public void setAutoDbPosQcStack1(String inAutoDbPosQcStack) {
        _autodbPosQcStack1 = inAutoDbPosQcStack;
    }

    public void setApronBlockId(String inBlockId) {
        _apronBlockId = inBlockId;
    }

    public int getUnitNominalLength(@NotNull UnitFacilityVisit inUfv) {
        // Reads the length from the facility visit, independent of the stored container lengths.
        return ControlTestUtils.getUnitNominalLength(inUfv);
    }

    public int getContainer1Length() {
        // Zero until set, since the field is a primitive int.
        return _container1Length;
    }

    public void setContainer1Length(int inContainer1Length) {
        _container1Length = inContainer1Length;
    }

    public int getContainer2Length() {
        return _container2Length;
    }

    public void setContainer2Length(int inContainer2Length) {
        _container2Length = inContainer2Length;
    }

    public int getContainer1MeasuredWeightKg() {
        // Fixed weights, one per container and different, so tests can tell the two measured
        // weights apart.
        return 5100;
    }

    public int getContainer2MeasuredWeightKg() {
        return 5200;
    }

    /**
     * One task handler of each kind per instance, shared by all the ASC and AGV helpers above.
     */
    protected final AscTasks _ascTasks = new AscTasks();
    protected final AgvTasks _agvTasks = new AgvTasks();
    /**
     * Twin checks run by default and tandem checks do not, until planForTwinAndTandem changes
     * them.
     */
    protected boolean _twinPlan = true;
    protected boolean _tandemPlan = false;
    protected int _tandemIdx = 0;

    public String getUnit1Id() {
        // Null until setUnit1Id is called.
        return _unit1Id;
    }

    public void setUnit1Id(String inUnit1Id) {
        _unit1Id = inUnit1Id;
    }

    public String getUnit2Id() {
        return _unit2Id;
    }

    @Override
    public String getUnitId() {
        // Joins both ids with a comma; for example U1 and U2 give "U1, U2", and an unset first id
        // gives "null, U2".
        return _unit1Id + ", " + _unit2Id;
    }

    public void setUnit2Id(String inUnit2Id) {
        _unit2Id = inUnit2Id;
    }

    /**
     * Plain string accessors from here on store and return values as given, with no validation;
     * null is allowed.
     */
    public String getOrigin1() {
        return _origin1;
    }

    public void setOrigin1(String inOrigin1) {
        _origin1 = inOrigin1;
    }

    public String getOrigin2() {
        return _origin2;
    }

    public void setOrigin2(String inOrigin2) {
        _origin2 = inOrigin2;
    }

    public String getDestination1() {
        return _destination1;
    }

    public void setDestination1(String inDestination1) {
        _destination1 = inDestination1;
    }

    public String getDestination2() {
        return _destination2;
    }

    public void setDestination2(String inDestination2) {
        _destination2 = inDestination2;
    }

    /**
     * ASC block, TZ name and TZ position accessors for origin and destination follow, first
     * container then second.
     */
    public String getOrigin1AscBlockName() {
        return _origin1AscBlockName;
    }

    public void setOrigin1AscBlockName(String inOrigin1AscBlockName) {
        _origin1AscBlockName = inOrigin1AscBlockName;
    }

    public String getOrigin1AscBlockTzName() {
        return _origin1AscBlockTzName;
    }

    public void setOrigin1AscBlockTzName(String inOrigin1AscBlockTzName) {
        _origin1AscBlockTzName = inOrigin1AscBlockTzName;
    }

    /**
     * Independent of the origin TZ position parts; setting one does not update the other.
     */
    public String getOrigin1TzPosition() {
        return _origin1TzPosition;
    }

    public void setOrigin1TzPosition(String inOrigin1TzPosition) {
        _origin1TzPosition = inOrigin1TzPosition;
    }

    public String getOrigin2TzPosition() {
        return _origin2TzPosition;
    }

    public void setOrigin2TzPosition(String inOrigin2TzPosition) {
        _origin2TzPosition = inOrigin2TzPosition;
    }

    public String getDest1AscBlockName() {
        return _dest1AscBlockName;
    }

    public void setDest1AscBlockName(String inDest1AscBlockName) {
        _dest1AscBlockName = inDest1AscBlockName;
    }

    public String getDest1AscBlockTzName() {
        return _dest1AscBlockTzName;
    }

    public void setDest1AscBlockTzName(String inDest1AscBlockTzName) {
        _dest1AscBlockTzName = inDest1AscBlockTzName;
    }

    public String getDest1TzPosition() {
        return _dest1TzPosition;
    }

    public void setDest1TzPosition(String inDest1TzPosition) {
        _dest1TzPosition = inDest1TzPosition;
    }

    public String getDest2TzPosition() {
        return _dest2TzPosition;
    }

    public void setDest2TzPosition(String inDest2TzPosition) {
        _dest2TzPosition = inDest2TzPosition;
    }

    public String getOrigin2AscBlockName() {
        return _origin2AscBlockName;
    }

    public void setOrigin2AscBlockName(String inOrigin2AscBlockName) {
        _origin2AscBlockName = inOrigin2AscBlockName;
    }

    public String getOrigin2AscBlockTzName() {
        return _origin2AscBlockTzName;
    }

    public void setOrigin2AscBlockTzName(String inOrigin2AscBlockTzName) {
        _origin2AscBlockTzName = inOrigin2AscBlockTzName;
    }

    public String getDest2AscBlockName() {
        return _dest2AscBlockName;
    }

    public void setDest2AscBlockName(String inDest2AscBlockName) {
        _dest2AscBlockName = inDest2AscBlockName;
    }

    public String getDest2AscBlockTzName() {
        return _dest2AscBlockTzName;
    }

    public void setDest2AscBlockTzName(String inDest2AscBlockTzName) {
        _dest2AscBlockTzName = inDest2AscBlockTzName;
    }

    /**
     * AGV slot strings per container.
     */
    public String getLocSlot1Agv() {
        return _locSlot1Agv;
    }

    public void setLocSlot1Agv(String inLocSlot1Agv) {
        _locSlot1Agv = inLocSlot1Agv;
    }

    public String getLocSlot2Agv() {
        return _locSlot2Agv;
    }

    public void setLocSlot2Agv(String inLocSlot2Agv) {
        _locSlot2Agv = inLocSlot2Agv;
    }

    /**
     * AutoDb origin, destination and AGV strings; the TEAMS getters at the end return these same
     * values.
     */
    public String getAutoDbPos1Origin() {
        return _autodbPos1Origin;
    }

    public void setAutoDbPos1Origin(String inAutoDbPos1Origin) {
        _autodbPos1Origin = inAutoDbPos1Origin;
    }

    public String getAutoDbPos1Destination() {
        return _autodbPos1Destination;
    }

    public void setAutoDbPos1Destination(String inAutoDbPos1Destination) {
        _autodbPos1Destination = inAutoDbPos1Destination;
    }

    public String getAutoDbPos2Origin() {
        return _autodbPos2Origin;
    }

    public void setAutoDbPos2Origin(String inAutoDbPos2Origin) {
        _autodbPos2Origin = inAutoDbPos2Origin;
    }

    public String getAutoDbPos2Destination() {
        return _autodbPos2Destination;
    }

    public void setAutoDbPos2Destination(String inAutoDbPos2Destination) {
        _autodbPos2Destination = inAutoDbPos2Destination;
    }

    public String getAutoDbPos1Agv() {
        return _autodbPos1Agv;
    }

    public void setAutoDbPos1Agv(String inAutoDbPos1Agv) {
        _autodbPos1Agv = inAutoDbPos1Agv;
    }

    public String getAutoDbPos2Agv() {
        return _autodbPos2Agv;
    }

    public void setAutoDbPos2Agv(String inAutoDbPos2Agv) {
        _autodbPos2Agv = inAutoDbPos2Agv;
    }

    /**
     * QC platform strings per container and end, followed by their AutoDb forms.
     */
    public String getOrigin1QcPlatform() {
        return _origin1QcPlatform;
    }

    public void setOrigin1QcPlatform(String inOrigin1QcPlatform) {
        _origin1QcPlatform = inOrigin1QcPlatform;
    }

    public String getOrigin2QcPlatform() {
        return _origin2QcPlatform;
    }

    public void setOrigin2QcPlatform(String inOrigin2QcPlatform) {
        _origin2QcPlatform = inOrigin2QcPlatform;
    }

    public String getDest1QcPlatform() {
        return _dest1QcPlatform;
    }

    public void setDest1QcPlatform(String inDest1QcPlatform) {
        _dest1QcPlatform = inDest1QcPlatform;
    }

    public String getDest2QcPlatform() {
        return _dest2QcPlatform;
    }

    public void setDest2QcPlatform(String inDest2QcPlatform) {
        _dest2QcPlatform = inDest2QcPlatform;
    }

    public String getAutoDbPosOrigin1QcPlatform() {
        return _autodbPosOrigin1QcPlatform;
    }

    public void setAutoDbPosOrigin1QcPlatform(String inAutoDbPosOrigin1QcPlatform) {
        _autodbPosOrigin1QcPlatform = inAutoDbPosOrigin1QcPlatform;
    }

    public String getAutoDbPosOrigin2QcPlatform() {
        return _autodbPosOrigin2QcPlatform;
    }

    public void setAutoDbPosOrigin2QcPlatform(String inAutoDbPosOrigin2QcPlatform) {
        _autodbPosOrigin2QcPlatform = inAutoDbPosOrigin2QcPlatform;
    }

    public String getAutoDbPosDest1QcPlatform() {
        return _autodbPosDest1QcPlatform;
    }

    public void setAutoDbPosDest1QcPlatform(String inAutoDbPosDest1QcPlatform) {
        _autodbPosDest1QcPlatform = inAutoDbPosDest1QcPlatform;
    }

    public String getAutoDbPosDest2QcPlatform() {
        return _autodbPosDest2QcPlatform;
    }

    public void setAutoDbPosDest2QcPlatform(String inAutoDbPosDest2QcPlatform) {
        _autodbPosDest2QcPlatform = inAutoDbPosDest2QcPlatform;
    }

    /**
     * AutoDb TZ slot strings for origin and destination of each container.
     */
    public String getAutoDbPosOrigin1WsTzSlot() {
        return _autodbPosOrigin1WsTzSlot;
    }

    public void setAutoDbPosOrigin1WsTzSlot(String inAutoDbPosOrigin1WsTzSlot) {
        _autodbPosOrigin1WsTzSlot = inAutoDbPosOrigin1WsTzSlot;
    }

    public String getAutoDbPosOrigin2WsTzSlot() {
        return _autodbPosOrigin2WsTzSlot;
    }

    public void setAutoDbPosOrigin2WsTzSlot(String inAutoDbPosOrigin2WsTzSlot) {
        _autodbPosOrigin2WsTzSlot = inAutoDbPosOrigin2WsTzSlot;
    }

    public String getAutoDbPosDest1WsTzSlot() {
        return _autodbPosDest1WsTzSlot;
    }

    public void setAutoDbPosDest1WsTzSlot(String inAutoDbPosDest1WsTzSlot) {
        _autodbPosDest1WsTzSlot = inAutoDbPosDest1WsTzSlot;
    }

    public String getAutoDbPosDest2WsTzSlot() {
        return _autodbPosDest2WsTzSlot;
    }

    public void setAutoDbPosDest2WsTzSlot(String inAutoDbPosDest2WsTzSlot) {
        _autodbPosDest2WsTzSlot = inAutoDbPosDest2WsTzSlot;
    }

    /**
     * QC main trolley strings and their AutoDb forms.
     */
    public String getOrigin1QcMainTrolley() {
        return _origin1QcMainTrolley;
    }

    public void setOrigin1QcMainTrolley(String inOrigin1QcMainTrolley) {
        _origin1QcMainTrolley = inOrigin1QcMainTrolley;
    }

    public String getOrigin2QcMainTrolley() {
        return _origin2QcMainTrolley;
    }

    public void setOrigin2QcMainTrolley(String inOrigin2QcMainTrolley) {
        _origin2QcMainTrolley = inOrigin2QcMainTrolley;
    }

    public String getAutoDbPosOrigin1QcMainTrolley() {
        return _autodbPosOrigin1QcMainTrolley;
    }

    public void setAutoDbPosOrigin1QcMainTrolley(String inAutoDbPosOrigin1QcMainTrolley) {
        _autodbPosOrigin1QcMainTrolley = inAutoDbPosOrigin1QcMainTrolley;
    }

    public String getAutoDbPosOrigin2QcMainTrolley() {
        return _autodbPosOrigin2QcMainTrolley;
    }

    public void setAutoDbPosOrigin2QcMainTrolley(String inAutoDbPosOrigin2QcMainTrolley) {
        _autodbPosOrigin2QcMainTrolley = inAutoDbPosOrigin2QcMainTrolley;
    }

    public String getDest1QcMainTrolley() {
        return _dest1QcMainTrolley;
    }

    public void setDest1QcMainTrolley(String inDest1QcMainTrolley) {
        _dest1QcMainTrolley = inDest1QcMainTrolley;
    }

    public String getDest2QcMainTrolley() {
        return _dest2QcMainTrolley;
    }

    public void setDest2QcMainTrolley(String inDest2QcMainTrolley) {
        _dest2QcMainTrolley = inDest2QcMainTrolley;
    }

    public String getAutoDbPosDest1QcMainTrolley() {
        return _autodbPosDest1QcMainTrolley;
    }

    public void setAutoDbPosDest1QcMainTrolley(String inAutoDbPosDest1QcMainTrolley) {
        _autodbPosDest1QcMainTrolley = inAutoDbPosDest1QcMainTrolley;
    }

    public String getAutoDbPosDest2QcMainTrolley() {
        return _autodbPosDest2QcMainTrolley;
    }

    public void setAutoDbPosDest2QcMainTrolley(String inAutoDbPosDest2QcMainTrolley) {
        _autodbPosDest2QcMainTrolley = inAutoDbPosDest2QcMainTrolley;
    }

    /**
     * QC portal trolley strings and their AutoDb forms.
     */
    public String getOrigin1QcPortalTrolley() {
        return _origin1QcPortalTrolley;
    }

    public void setOrigin1QcPortalTrolley(String inOrigin1QcPortalTrolley) {
        _origin1QcPortalTrolley = inOrigin1QcPortalTrolley;
    }

    public String getOrigin2QcPortalTrolley() {
        return _origin2QcPortalTrolley;
    }

    public void setOrigin2QcPortalTrolley(String inOrigin2QcPortalTrolley) {
        _origin2QcPortalTrolley = inOrigin2QcPortalTrolley;
    }

    public String getAutoDbPosOrigin1QcPortalTrolley() {
        return _autodbPosOrigin1QcPortalTrolley;
    }

    public void setAutoDbPosOrigin1QcPortalTrolley(String inAutoDbPosOrigin1QcPortalTrolley) {
        _autodbPosOrigin1QcPortalTrolley = inAutoDbPosOrigin1QcPortalTrolley;
    }

    public String getAutoDbPosOrigin2QcPortalTrolley() {
        return _autodbPosOrigin2QcPortalTrolley;
    }

    public void setAutoDbPosOrigin2QcPortalTrolley(String inAutoDbPosOrigin2QcPortalTrolley) {
        _autodbPosOrigin2QcPortalTrolley = inAutoDbPosOrigin2QcPortalTrolley;
    }

    public String getDest1QcPortalTrolley() {
        return _dest1QcPortalTrolley;
    }

    public void setDest1QcPortalTrolley(String inDest1QcPortalTrolley) {
        _dest1QcPortalTrolley = inDest1QcPortalTrolley;
    }

    public String getDest2QcPortalTrolley() {
        return _dest2QcPortalTrolley;
    }

    public void setDest2QcPortalTrolley(String inDest2QcPortalTrolley) {
        _dest2QcPortalTrolley = inDest2QcPortalTrolley;
    }

    public String getAutoDbPosDest1QcPortalTrolley() {
        return _autodbPosDest1QcPortalTrolley;
    }

    public void setAutoDbPosDest1QcPortalTrolley(String inAutoDbPosDest1QcPortalTrolley) {
        _autodbPosDest1QcPortalTrolley = inAutoDbPosDest1QcPortalTrolley;
    }

    public String getAutoDbPosDest2QcPortalTrolley() {
        return _autodbPosDest2QcPortalTrolley;
    }

    public void setAutoDbPosDest2QcPortalTrolley(String inAutoDbPosDest2QcPortalTrolley) {
        _autodbPosDest2QcPortalTrolley = inAutoDbPosDest2QcPortalTrolley;
    }

    /**
     * QC TP strings and their AutoDb forms.
     */
    public String getOrigin1QcTp() {
        return _origin1QcTp;
    }

    public void setOrigin1QcTp(String inOrigin1QcTp) {
        _origin1QcTp = inOrigin1QcTp;
    }

    public String getOrigin2QcTp() {
        return _origin2QcTp;
    }

    public void setOrigin2QcTp(String inOrigin2QcTp) {
        _origin2QcTp = inOrigin2QcTp;
    }

    public String getAutoDbPosOrigin1QcTp() {
        return _autodbPosOrigin1QcTp;
    }

    public void setAutoDbPosOrigin1QcTp(String inAutoDbPosOrigin1QcTp) {
        _autodbPosOrigin1QcTp = inAutoDbPosOrigin1QcTp;
    }

    public String getAutoDbPosOrigin2QcTp() {
        return _autodbPosOrigin2QcTp;
    }

    public void setAutoDbPosOrigin2QcTp(String inAutoDbPosOrigin2QcTp) {
        _autodbPosOrigin2QcTp = inAutoDbPosOrigin2QcTp;
    }

    public String getDest1QcTp() {
        return _dest1QcTp;
    }

    public void setDest1QcTp(String inDest1QcTp) {
        _dest1QcTp = inDest1QcTp;
    }

    public String getDest2QcTp() {
        return _dest2QcTp;
    }

    public void setDest2QcTp(String inDest2QcTp) {
        _dest2QcTp = inDest2QcTp;
    }

    public String getAutoDbPosDest1QcTp() {
        return _autodbPosDest1QcTp;
    }

    public void setAutoDbPosDest1QcTp(String inAutoDbPosDest1QcTp) {
        _autodbPosDest1QcTp = inAutoDbPosDest1QcTp;
    }

    public String getAutoDbPosDest2QcTp() {
        return _autodbPosDest2QcTp;
    }

    public void setAutoDbPosDest2QcTp(String inAutoDbPosDest2QcTp) {
        _autodbPosDest2QcTp = inAutoDbPosDest2QcTp;
    }

    /**
     * QC reference ids, plain strings with no format check.
     */
    public String getOrigin1QcRefId() {
        return _origin1QcRefId;
    }

    public void setOrigin1QcRefId(String inOrigin1QcRefId) {
        _origin1QcRefId = inOrigin1QcRefId;
    }

    public String getOrigin2QcRefId() {
        return _origin2QcRefId;
    }

    public void setOrigin2QcRefId(String inOrigin2QcRefId) {
        _origin2QcRefId = inOrigin2QcRefId;
    }

    public String getDest1QcRefId() {
        return _dest1QcRefId;
    }

    public void setDest1QcRefId(String inDest1QcRefId) {
        _dest1QcRefId = inDest1QcRefId;
    }

    public String getDest2QcRefId() {
        return _dest2QcRefId;
    }

    public void setDest2QcRefId(String inDest2QcRefId) {
        _dest2QcRefId = inDest2QcRefId;
    }

    /**
     * Transaction ids are Long wrappers; an unset one is returned as null.
     */
    public Long getOrigin1QcTransId() {
        return _origin1QcTransId;
    }

    public void setOrigin1QcTransId(Long inOrigin1QcTransId) {
        _origin1QcTransId = inOrigin1QcTransId;
    }

    public Long getOrigin2QcTransId() {
        return _origin2QcTransId;
    }

    public void setOrigin2QcTransId(Long inOrigin2QcTransId) {
        _origin2QcTransId = inOrigin2QcTransId;
    }

    public Long getDest1QcTransId() {
        return _dest1QcTransId;
    }

    public void setDest1QcTransId(Long inDest1QcTransId) {
        _dest1QcTransId = inDest1QcTransId;
    }

    public Long getDest2QcTransId() {
        return _dest2QcTransId;
    }

    public void setDest2QcTransId(Long inDest2QcTransId) {
        _dest2QcTransId = inDest2QcTransId;
    }

    /**
     * Only this setter assigns the door direction at identification; updateDoorDirections writes
     * to the visits and WIs instead.
     */
    public DoorDirectionEnum getDoorDir1AtQcIdentification() {
        return _doorDir1AtQcIdentification;
    }

    public void setDoorDir1AtQcIdentification(DoorDirectionEnum inDoorDir1AtQcIdentification) {
        _doorDir1AtQcIdentification = inDoorDir1AtQcIdentification;
    }

    public DoorDirectionEnum getDoorDir2AtQcIdentification() {
        return _doorDir2AtQcIdentification;
    }

    public void setDoorDir2AtQcIdentification(DoorDirectionEnum inDoorDir2AtQcIdentification) {
        _doorDir2AtQcIdentification = inDoorDir2AtQcIdentification;
    }

    /**
     * CV ids per container and end.
     */
    public String getDest1CvId() {
        return _dest1CvId;
    }

    public void setDest1CvId(String inDest1CvId) {
        _dest1CvId = inDest1CvId;
    }

    public String getDest2CvId() {
        return _dest2CvId;
    }

    public void setDest2CvId(String inDest2CvId) {
        _dest2CvId = inDest2CvId;
    }

    public String getOrigin1CvId() {
        return _origin1CvId;
    }

    public void setOrigin1CvId(String inOrigin1CvId) {
        _origin1CvId = inOrigin1CvId;
    }

    public String getOrigin2CvId() {
        return _origin2CvId;
    }

    public void setOrigin2CvId(String inOrigin2CvId) {
        _origin2CvId = inOrigin2CvId;
    }

    /**
     * Changing a CHE key changes what the matching CHE getter loads on its next call, since no
     * entity is kept.
     */
    public Serializable getFetchChe1Gkey() {
        return _fetchChe1Gkey;
    }

    public void setFetchChe1Gkey(Serializable inFetchChe1Gkey) {
        _fetchChe1Gkey = inFetchChe1Gkey;
    }

    public Serializable getFetchChe2Gkey() {
        return _fetchChe2Gkey;
    }

    public void setFetchChe2Gkey(Serializable inFetchChe2Gkey) {
        _fetchChe2Gkey = inFetchChe2Gkey;
    }

    public Serializable getPutChe1Gkey() {
        return _putChe1Gkey;
    }

    public void setPutChe1Gkey(Serializable inPutChe1Gkey) {
        _putChe1Gkey = inPutChe1Gkey;
    }

    public Serializable getPutChe2Gkey() {
        return _putChe2Gkey;
    }

    public void setPutChe2Gkey(Serializable inPutChe2Gkey) {
        _putChe2Gkey = inPutChe2Gkey;
    }

    /**
     * Names are stored separately from the keys and are not checked against the CHE the key loads.
     */
    public String getFetchChe1Name() {
        return _fetchChe1Name;
    }

    public void setFetchChe1Name(String inFetchChe1Name) {
        _fetchChe1Name = inFetchChe1Name;
    }

    public String getFetchChe2Name() {
        return _fetchChe2Name;
    }

    public void setFetchChe2Name(String inFetchChe2Name) {
        _fetchChe2Name = inFetchChe2Name;
    }

    public String getPutChe1Name() {
        return _putChe1Name;
    }

    public void setPutChe1Name(String inPutChe1Name) {
        _putChe1Name = inPutChe1Name;
    }

    public String getPutChe2Name() {
        return _putChe2Name;
    }

    public void setPutChe2Name(String inPutChe2Name) {
        _putChe2Name = inPutChe2Name;
    }

    public PositionParts getOrigin1PosParts() {
        return _origin1PosParts;
    }

    public void setOrigin1PosParts(PositionParts inOrigin1PosParts) {
        // The parts and the formatted origin string are set together, so getOrigin1 stays in step;
        // a null argument throws on format after the parts field is already set.
        _origin1PosParts = inOrigin1PosParts;
        setOrigin1(inOrigin1PosParts.format());
    }

    public PositionParts getOrigin2PosParts() {
        return _origin2PosParts;
    }

    public void setOrigin2PosParts(PositionParts inOrigin2PosParts) {
        // Same pairing for the second origin.
        _origin2PosParts = inOrigin2PosParts;
        setOrigin2(inOrigin2PosParts.format());
    }

    public PositionParts getDest1PosParts() {
        return _dest1PosParts;
    }

    public void setDest1PosParts(PositionParts inDest1PosParts) {
        // Keeps getDestination1 in step with the parts, as for the origins.
        _dest1PosParts = inDest1PosParts;
        setDestination1(inDest1PosParts.format());
    }

    public PositionParts getDest2PosParts() {
        return _dest2PosParts;
    }

    public void setDest2PosParts(PositionParts inDest2PosParts) {
        // Same pairing for the second destination.
        _dest2PosParts = inDest2PosParts;
        setDestination2(inDest2PosParts.format());
    }

    public PositionParts getOrigin1TzPosParts() {
        return _origin1TzPosParts;
    }

    public void setOrigin1TzPosParts(PositionParts inOrigin1TzPosParts) {
        // Unlike the origin and destination setters, this leaves the TZ position string unchanged.
        _origin1TzPosParts = inOrigin1TzPosParts;
    }

    public PositionParts getOrigin2TzPosParts() {
        return _origin2TzPosParts;
    }

    public void setOrigin2TzPosParts(PositionParts inOrigin2TzPosParts) {
        // Also leaves the second origin's TZ position string unchanged.
        _origin2TzPosParts = inOrigin2TzPosParts;
    }

    public PositionParts getDest1TzPosParts() {
        return _dest1TzPosParts;
    }

    public void setDest1TzPosParts(PositionParts inDest1TzPosParts) {
        // Also leaves the first destination's TZ position string unchanged.
        _dest1TzPosParts = inDest1TzPosParts;
    }

    public PositionParts getDest2TzPosParts() {
        return _dest2TzPosParts;
    }

    public void setDest2TzPosParts(PositionParts inDest2TzPosParts) {
        // Also leaves the second destination's TZ position string unchanged.
        _dest2TzPosParts = inDest2TzPosParts;
    }

    public Serializable getOrigin1BlockGkey() {
        // No setter in this class; the protected field is assigned directly.
        return _origin1BlockGkey;
    }

    public Serializable getOrigin2BlockGkey() {
        // No setter in this class either; read through this getter only.
        return _origin2BlockGkey;
    }

    //----------------------------------------
    // TEAMS positions: the same ECS-format strings as the AutoDb positions above.

    /** TEAMS form of {@link #getAutoDbPos1Origin()}. */
    public String getTeamsPos1Origin() {
        // Calls the AutoDb getter rather than reading the field, so a subclass override of that
        // getter changes this value too.
        return getAutoDbPos1Origin();
    }

    /** TEAMS form of {@link #getAutoDbPos2Origin()}. */
    public String getTeamsPos2Origin() {
        // Same delegation for the second origin.
        return getAutoDbPos2Origin();
    }

    /** TEAMS form of {@link #getAutoDbPos1Destination()}. */
    public String getTeamsPos1Destination() {
        // Same delegation for the first destination.
        return getAutoDbPos1Destination();
    }

    /** TEAMS form of {@link #getAutoDbPos2Destination()}. */
    public String getTeamsPos2Destination() {
        // Same delegation for the second destination.
        return getAutoDbPos2Destination();
    }

    /** TEAMS form of {@link #getAutoDbPos1Agv()}. */
    public String getTeamsPos1Agv() {
        // AGV position, delegated the same way.
        return getAutoDbPos1Agv();
    }

    /** TEAMS form of {@link #getAutoDbPos2Agv()}. */
    public String getTeamsPos2Agv() {
        // Second AGV position, delegated the same way.
        return getAutoDbPos2Agv();
    }

    /** TEAMS form of {@link #getAutoDbPosOrigin1QcPlatform()}. */
    public String getTeamsPosOrigin1QcPlatform() {
        // QC platform positions are delegated the same way.
        return getAutoDbPosOrigin1QcPlatform();
    }

    /** TEAMS form of {@link #getAutoDbPosOrigin2QcPlatform()}. */
    public String getTeamsPosOrigin2QcPlatform() {
        // Second origin QC platform position.
        return getAutoDbPosOrigin2QcPlatform();
    }

    /** TEAMS form of {@link #getAutoDbPosDest1QcPlatform()}. */
    public String getTeamsPosDest1QcPlatform() {
        // First destination QC platform position.
        return getAutoDbPosDest1QcPlatform();
    }

    /** TEAMS form of {@link #getAutoDbPosDest2QcPlatform()}. */
    public String getTeamsPosDest2QcPlatform() {
        // Second destination QC platform position.
        return getAutoDbPosDest2QcPlatform();
    }

    /** TEAMS form of {@link #getAutoDbPosOrigin1WsTzSlot()}. */
    public String getTeamsPosOrigin1WsTzSlot() {
        // TZ slot positions are delegated the same way.
        return getAutoDbPosOrigin1WsTzSlot();
    }

    /** TEAMS form of {@link #getAutoDbPosOrigin2WsTzSlot()}. */
    public String getTeamsPosOrigin2WsTzSlot() {
        // Second origin TZ slot position.
        return getAutoDbPosOrigin2WsTzSlot();
    }

    /** TEAMS form of {@link #getAutoDbPosDest1WsTzSlot()}. */
    public String getTeamsPosDest1WsTzSlot() {
        // First destination TZ slot position.
        return getAutoDbPosDest1WsTzSlot();
    }

    /** TEAMS form of {@link #getAutoDbPosOrigin1QcMainTrolley()}. */
    public String getTeamsPosOrigin1QcMainTrolley() {
        // QC main trolley positions are delegated the same way.
        return getAutoDbPosOrigin1QcMainTrolley();
    }

    /** TEAMS form of {@link #getAutoDbPosOrigin2QcMainTrolley()}. */
    public String getTeamsPosOrigin2QcMainTrolley() {
        // Second origin QC main trolley position.
        return getAutoDbPosOrigin2QcMainTrolley();
    }

    /** TEAMS form of {@link #getAutoDbPosDest1QcMainTrolley()}. */
    public String getTeamsPosDest1QcMainTrolley() {
        // First destination QC main trolley position.
        return getAutoDbPosDest1QcMainTrolley();
    }

    /** TEAMS form of {@link #getAutoDbPosDest2QcMainTrolley()}. */
    public String getTeamsPosDest2QcMainTrolley() {
        // Second destination QC main trolley position.
        return getAutoDbPosDest2QcMainTrolley();
    }

    /** TEAMS form of {@link #getAutoDbPosOrigin1QcPortalTrolley()}. */
    public String getTeamsPosOrigin1QcPortalTrolley() {
        // QC portal trolley positions are delegated the same way.
        return getAutoDbPosOrigin1QcPortalTrolley();
    }

    /** TEAMS form of {@link #getAutoDbPosOrigin2QcPortalTrolley()}. */
    public String getTeamsPosOrigin2QcPortalTrolley() {
        // Second origin QC portal trolley position.
        return getAutoDbPosOrigin2QcPortalTrolley();
    }

    /** TEAMS form of {@link #getAutoDbPosDest1QcPortalTrolley()}. */
    public String getTeamsPosDest1QcPortalTrolley() {
        // First destination QC portal trolley position.
        return getAutoDbPosDest1QcPortalTrolley();
    }

    /** TEAMS form of {@link #getAutoDbPosDest2QcPortalTrolley()}. */
    public String getTeamsPosDest2QcPortalTrolley() {
        // Second destination QC portal trolley position.
        return getAutoDbPosDest2QcPortalTrolley();
    }

    /** TEAMS form of {@link #getAutoDbPosOrigin1QcTp()}. */
    public String getTeamsPosOrigin1QcTp() {
        // QC TP positions are delegated the same way.
        return getAutoDbPosOrigin1QcTp();
    }

    /** TEAMS form of {@link #getAutoDbPosOrigin2QcTp()}. */
    public String getTeamsPosOrigin2QcTp() {
        // Second origin QC TP position.
        return getAutoDbPosOrigin2QcTp();
    }

    /** TEAMS form of {@link #getAutoDbPosDest1QcTp()}. */
    public String getTeamsPosDest1QcTp() {
        // First destination QC TP position.
        return getAutoDbPosDest1QcTp();
    }

    /** TEAMS form of {@link #getAutoDbPosDest2QcTp()}. */
    public String getTeamsPosDest2QcTp() {
        // Second destination QC TP position, the last of the delegations.
        return getAutoDbPosDest2QcTp();
    }
}
