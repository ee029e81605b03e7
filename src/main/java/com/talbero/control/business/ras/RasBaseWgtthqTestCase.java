/*
 * Provides shared fixtures for rail auto-stow tests that work with unit weights. setUp clears the
 * RASTP track plan and the three RLOD units and their equipment, then configures and prepares
 * penalties; tearDown sets the WGTTHQ penalty back to "0". Subclasses call updateWeight and the
 * planning helpers to stage units on railcars, and verify80ftPlatformIsBalanced to compare the
 * weight planned onto the two halves of a platform. The weight constants are all multiples of
 * PENALTY_KG.
 */
package com.talbero.control.business.ras;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.control.business.ControlRailTestUtils;
import com.talbero.control.business.ras.autostow.RasPenaltyParameters;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RasBaseWgtthqTestCase extends RasBaseTestCase {

    public RasBaseWgtthqTestCase(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Looks up the active unit for the equipment id in the thread's complex and overwrites its
     * goods-and-container weight; the assert fails the test when no active unit exists for that
     * id.
     */
    protected void updateWeight(@NotNull String inUnitId, double inWeight) {
        sessionForYard1111().invokeRunnable(() -> {
            Unit unit = UF.findActiveUnit(ContextHelper.getThreadComplex(), Equipment.findEquipment(inUnitId));
            assertNotNull(unit);
            unit.updateGoodsAndCtrWtKg(inWeight);
        }).throwIfError();
    }

    /**
     * Creates the unit in the yard at inCurrYardPos in transit state S40_YARD with inObCv as
     * outbound visit. It then plans the unit to inPosOnRailcar on the railcar visit taken from
     * _data, through the RANDOM-LOAD work queue that is found or created in the thread's yard.
     */
    protected void planUnitOnRailcar(@NotNull String inRailcarId, @NotNull String inEquipType, @NotNull String inUnitId,
                                   @NotNull String inCurrYardPos, @NotNull String inPosOnRailcar, @NotNull CarrierVisit inObCv) {
        sessionForYard1111().invokeRunnable(() -> {

            RailcarVisit railcarVisit = _data.getRailcarVisit(inRailcarId);
            LocPosition pos = LocPosition.createRailcarPosition(railcarVisit, inPosOnRailcar, null);

            WorkQueue wq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYardKey(), "RANDOM-LOAD");

            UnitYardVisit uyv = ControlRailTestUtils.createUnitInYard(inUnitId, inEquipType, inCurrYardPos,
                    UfvTransitStateEnum.S40_YARD, inObCv);
            createPlanToRailCar(uyv, pos, wq);
        }).throwIfError();
    }

    protected void plan20ftUnitOnRailcar(@NotNull String inRailcarId, @NotNull String inUnitId,
                                         @NotNull String inCurrYardPos, @NotNull String inPosOnRailcar,
                                         @NotNull CarrierVisit inObCv) {
        // The 20ft and 40ft helpers differ only in the fixed equipment type string they pass:
        // "2200" here and "4200" below.
        planUnitOnRailcar(inRailcarId, "2200", inUnitId, inCurrYardPos, inPosOnRailcar, inObCv);
    }

    protected void plan40ftUnitOnRailcar(@NotNull String inRailcarId, @NotNull String inUnitId,
                                   @NotNull String inCurrYardPos, @NotNull String inPosOnRailcar,
                                   @NotNull CarrierVisit inObCv) {
        planUnitOnRailcar(inRailcarId, "4200", inUnitId, inCurrYardPos, inPosOnRailcar, inObCv);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        // UF is filled here, before any session starts, and updateWeight reads it later.
        RasBaseWgtthqTestCase.UF = (UnitFinder) Roastery.getBean("unitFinder");
        startHibernateAtYard1111();
        // The purge runs in its own Hibernate session, and the finally block ends that session
        // even when a purge throws.
        try {
            RgcTestUtils.purgeTrackPlan("RASTP");
            purgeUnits(Arrays.asList("RLOD000001", "RLOD000002", "RLOD000003"));
            purgeEquipments(Arrays.asList("RLOD000001", "RLOD000002", "RLOD000003"));
        } finally {
            endHibernate();
        }
        // Penalties are configured only after the purge session has ended, and preparePenalties
        // runs in a separate yard session.
        setupRasPenaltiesForTable(false);
        RasPenaltyParameters penalties = new RasPenaltyParameters();
        sessionForYard1111().invokeRunnable(() -> penalties.preparePenalties()).throwIfError();
    }

    protected void verify80ftPlatformIsBalanced(List<Long> inUfvGkeys, double inThreshold) {
        sessionForYard1111().invokeRunnable(() -> {


            // Sums the weights of units whose next work instruction targets slots 1B1 or 1B2 into
            // first, and 1B3 or 1B4 into second; units with no next instruction or another slot
            // add to neither. Example: 60000 and 20000 against 40000 and 40000 gives 80000 on each
            // side, a difference of 0.
            double first = 0.0;
            double second = 0.0;
            Set<String> firstPart = new HashSet<>(Arrays.asList("1B1", "1B2"));
            Set<String> secondPart = new HashSet<>(Arrays.asList("1B3", "1B4"));

            for(Long ufvGkey : inUfvGkeys) {
                UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
                // Gkeys that no longer hydrate are skipped rather than failing the check.
                if(ufv == null) {
                    continue;
                }
                // Any unit with basic length BASIC40 fails the test at once, since the slot sums
                // count only 20ft units.
                if (EquipBasicLengthEnum.BASIC40.equals(ufv.getUfvUnit().getBasicLength())) {
                    fail("this method assumes all units on 80ft pltf are 20ft");
                }

                if(ufv.getNextWorkInstruction() != null) {
                    WorkInstruction wi = ufv.getNextWorkInstruction();
                    String plannedPosSlot = wi.getWiToPosition().getPosSlot();
                    if(firstPart.contains(plannedPosSlot)) {
                        first += ufv.getUfvUnit().getUnitGoodsAndCtrWtKg();
                        continue;
                    }
                    if (secondPart.contains(plannedPosSlot)) {
                        second += ufv.getUfvUnit().getUnitGoodsAndCtrWtKg();
                    }
                }
            }
            // The absolute difference is used, so it does not matter which half is heavier; a
            // difference exactly equal to inThreshold passes.
            if(Math.abs(first - second) > inThreshold) {
                fail("80ft platform is not balanced - first::" + first + " second::" + second);
            }

        }).throwIfError();
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        // WGTTHQ is reset after the base teardown so the penalty value does not carry into the
        // next test.
        updateRasPenaltyValue("WGTTHQ", "0");
    }

    protected static final double PENALTY_TONS = 20d;
    /**
     * Derived weights in kilograms: PENALTY_KG is 20 × 1000 = 20000, EXTREME_WEIGHT 200000,
     * HEAVY_WEIGHT 60000, MIDDLE_WEIGHT 40000, and LIGHT_WEIGHT equals PENALTY_KG.
     */
    protected static final double PENALTY_KG = PENALTY_TONS * 1000;
    /**
     * The int cast yields "20" rather than the "20.0" that String.valueOf(double) would give.
     */
    protected static final String PENALTY_STR = String.valueOf((int) PENALTY_TONS);
    protected static final double EXTREME_WEIGHT = PENALTY_KG * 10; // 200 Tons == 440,000 lbs
    protected static final double HEAVY_WEIGHT = EXTREME_WEIGHT * 0.3; // 60 Tons = 132,000 lbs
    protected static final double MIDDLE_WEIGHT = EXTREME_WEIGHT * 0.2; // 40 Tons = 88,000 lbs
    protected static final double LIGHT_WEIGHT = PENALTY_KG; // 20 Tons == 44,000 lbs

    protected static UnitFinder UF = null;
    protected static final String TRAIN_ID = "RAS_TRAN_OUT";


    protected static final Logger LOGGER = Logger.getLogger(RasBaseWgtthqTestCase.class);
}
