/*
 * Tests how a PlatformPart reports total weight and fullness for the railcar slots 1B1 to 1B4.
 * Each test rebuilds the empty platform from the test data files and places units on slots. It
 * then rebuilds the first part from 1B1 and 1B2 and the second from 1B3 and 1B4, so each assertion
 * sees current occupancy. Part positions come from createRasPositionsForSlots, which marks slots
 * and their paired slots as occupied using the RAS data accessor obtained in setUp. The three unit
 * IDs are purged both before setup and at teardown.
 */
package com.talbero.control.business.ras;

import com.talbero.control.business.atoms.RailCarPositionAllowedSizeEnum;
import com.talbero.control.business.ras.access.IRailAutoStowDataAccessor;
import com.talbero.control.business.ras.autostow.RailAutoStowUtils;
import com.talbero.control.business.ras.autostow.objective.PlatformPart;
import com.talbero.control.business.ras.model.RasPosition;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.rail.business.entity.RailcarVisit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Framework class that comprises Platform part tests
 */
public class PlatformPartSaTestSuite extends RasBaseWgtthqTestCase {

    public PlatformPartSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }
 

    public void testPlatformPartTotalWeight() throws BizViolation {

        String railcarId = "RC4201";
        String onBoard40ftUnit1 = "RLOD400001";
        String onBoard20ftUnit2 = "RLOD000002";
        String onBoard20ftUnit3 = "RLOD000003";

        Double wtKg = 0.0d;

        //Create 8pltf empty parts - basic
        createEmpty80ftPltf();

        create40ftUnitOnRailcar(railcarId, onBoard40ftUnit1, "1B2");
        updateWeight(onBoard40ftUnit1, HEAVY_WEIGHT);

        PlatformPart firstPart = getFirstPlatformPart(railcarId);
        PlatformPart secondPart = getSecondPlatformPart(railcarId);

        //Existing slots on platform part get correctly initialized with 0 weight
        assertEquals(wtKg, secondPart.getTotalWeightKg());
        //After 40 ft is loaded in the first part, both parts still have 0 weight
        assertEquals(wtKg, firstPart.getTotalWeightKg());
        
        
        //Add 20 ft container to first 2 slots
        create20ftUnitOnRailcar(railcarId, onBoard20ftUnit2, "1B1");
        updateWeight(onBoard20ftUnit2, LIGHT_WEIGHT);
        // The parts are rebuilt so their positions are read again from the data accessor with the
        // new unit in place.
        firstPart = getFirstPlatformPart(railcarId);
        secondPart = getSecondPlatformPart(railcarId);

        wtKg = 20000.0;
        // With a LIGHT_WEIGHT 20 ft unit at 1B1, the first part is expected to total 20000 kg,
        // while the second part, which holds nothing yet, stays at 0.
        assertEquals(wtKg, firstPart.getTotalWeightKg());
        wtKg = 0.0;
        assertEquals(wtKg, secondPart.getTotalWeightKg());

        //Add 20 ft container to last 2 slots
        create20ftUnitOnRailcar(railcarId, onBoard20ftUnit3, "1B4");
        updateWeight(onBoard20ftUnit3, HEAVY_WEIGHT);

        firstPart = getFirstPlatformPart(railcarId);
        secondPart = getSecondPlatformPart(railcarId);

        //After full loading, each part carries the weight of its own 20 ft unit
        wtKg = 20000.0;
        assertEquals(wtKg, firstPart.getTotalWeightKg());
        // The second part is expected to total 60000 kg with the HEAVY_WEIGHT unit at 1B4, while
        // the first part's total stays at 20000 kg.
        wtKg = 60000.0;
        assertEquals(wtKg, secondPart.getTotalWeightKg());
    }


    public void testPlatformPartIsPlatformFull() throws BizViolation {

        String railcarId = "RC4201";
        String onBoard40ftUnit1 = "RLOD400001";
        String onBoard20ftUnit2 = "RLOD000002";
        String onBoard20ftUnit3 = "RLOD000003";

        //Create 8pltf empty parts - basic
        createEmpty80ftPltf();

        // No weights are set in this test, so only slot occupancy decides whether a part is full.
        create40ftUnitOnRailcar(railcarId, onBoard40ftUnit1, "1B2");
        PlatformPart firstPart= getFirstPlatformPart(railcarId);
        PlatformPart secondPart = getSecondPlatformPart(railcarId);
        //None of the parts are completely full
        assertFalse(firstPart.isPlatformPartFull());
        assertFalse(secondPart.isPlatformPartFull());


        //Add 20 ft container to first 2 slots
        create20ftUnitOnRailcar(railcarId, onBoard20ftUnit2, "1B1");

        firstPart= getFirstPlatformPart(railcarId);
        secondPart= getSecondPlatformPart(railcarId);
        //First Half is now full, Second still has room
        assertTrue(firstPart.isPlatformPartFull());
        assertFalse(secondPart.isPlatformPartFull());


        //Add 20 ft container to last 2 slots
        create20ftUnitOnRailcar(railcarId, onBoard20ftUnit3, "1B4");
        firstPart= getFirstPlatformPart(railcarId);
        secondPart = getSecondPlatformPart(railcarId);

        //Both part I,II are full
        assertTrue(firstPart.isPlatformPartFull());
        assertTrue(secondPart.isPlatformPartFull());
    }


    //Start each test on a clean slate of 8 pltf 80ft
    @Override
    protected void setUp() throws Exception {
        // Purging runs before super.setUp, so units with these IDs left from an earlier run are
        // removed before the base setup runs.
        purgeUnits(Arrays.asList(new String[]{"RLOD400001", "RLOD000002", "RLOD000003"}));
        super.setUp();
        // The provider is looked up by bean name, and the accessor is fetched inside a yard 1111
        // session whose outcome is checked with throwIfError.
        final IRailAutoStowDataAccessorProvider dataAccessorProvider = (IRailAutoStowDataAccessorProvider) PortalApplicationContext.getBean("railAutoStowDataAccessorProvider");
        sessionForYard1111().invokeRunnable(() ->
                _rasDataAccessor = dataAccessorProvider.getRasDataAccessor()).throwIfError();
    }

    //Remove the units created by the tests
    @Override
    protected void tearDown() throws Exception {
        purgeUnits(Arrays.asList(new String[]{"RLOD400001", "RLOD000002", "RLOD000003"}));
        super.tearDown();
    }


    private PlatformPart getFirstPlatformPart(String inRailcarId) throws BizViolation {

        // Builds the first part from slots 1B1 and 1B2 inside a yard 1111 session; the callable's
        // result is cast back to PlatformPart.
        return (PlatformPart) sessionForYard1111().invokeCallable(() ->
                new PlatformPart(RailAutoStowUtils.PlatformPartSeq.FIRST,
                        createRasPositionsForSlots(inRailcarId, "1B1", "1B2"))).throwIfError().getResult();
    }

    private PlatformPart getSecondPlatformPart(String inRailcarId) throws BizViolation {
        return (PlatformPart) sessionForYard1111().invokeCallable(() ->
                new PlatformPart(RailAutoStowUtils.PlatformPartSeq.SECOND,
                        createRasPositionsForSlots(inRailcarId, "1B3", "1B4"))).throwIfError().getResult();
    }

    /**
     * To retrieve RASPositions
     * @param inRailcarVisit
     * @param inSlots
     * @return
     * @throws BizViolation
     */
    private List<RasPosition> createRasPositionsForSlots(String inRailcarVisit, String... inSlots) throws BizViolation {
        // The list is created outside the session and filled inside the runnable, and it is
        // returned only after throwIfError has checked that run.
        List<RasPosition> rasPositionList = new ArrayList<RasPosition>();
        // The set gives a quick membership test. Requested slots the railcar does not have are
        // skipped without error, and the result follows the iteration order of the railcar slot
        // map rather than the argument order.
        final Set<String> requiredSlots = new HashSet<String>(Arrays.asList(inSlots));
        sessionForYard1111().invokeRunnable(() -> {
            RailcarVisit rcv = _data.getRailcarVisit(inRailcarVisit);
            Map<String, RailCarPositionAllowedSizeEnum> railcarSlots = RasPosition.getRailCarSlots(rcv);
            List<String> posList = new ArrayList<String>(railcarSlots.keySet());
            for (String slot : posList) {
                if (requiredSlots.contains(slot)) {
                    final RasPosition rcarPos = new RasPosition(rcv, 0, slot, railcarSlots.get(slot));
                    rasPositionList.add(rcarPos);

                    // Occupancy is read for each matching slot as a map from occupied slot name to
                    // a Long key, and that key is stored on the position.
                    Map<String, Long> ufvsOnBoardSlots= _rasDataAccessor.getAllOccupiedSlotsAndUfvGKeysForRailcarVisit(rcv.getRcarvGkey());
                    // When the railcar has no occupied slots, both occupancy flags keep whatever
                    // values a new RasPosition starts with.
                    if(!ufvsOnBoardSlots.isEmpty()){
                        if(ufvsOnBoardSlots.containsKey(slot)) {
                            rcarPos.setOccupied(true);
                            Long ufvGkey = ufvsOnBoardSlots.get(slot);
                            rcarPos.setUfvGkey(ufvGkey);
                        }
                        // The paired slot is checked separately from the slot itself, so an empty
                        // slot still records that its paired slot holds a unit.
                        if(ufvsOnBoardSlots.containsKey(rcarPos.getPairedLocPosition().getPosSlot())) {
                            rcarPos.setPairedSlotOccupied(true);
                        }
                    }
                }
            }
        }).throwIfError();
        return rasPositionList;
    }

    /**
     * Create an 80foot platform on rail car with all empty slots.
     */
    private void createEmpty80ftPltf() {

        String movesXml = "testdata/rasdata/RasPltf80Four20s.xml";
        // Each call replaces _data with new test data built from the layout and platform files, so
        // later railcar lookups through _data use this platform.
        _data = new RgcSchedulerTestData("testdata/rasdata/RasBasicLayout.xml", movesXml);
        initTestData();
    }

    /**
     * Set once per test in setUp and used by createRasPositionsForSlots to read slot occupancy.
     */
    private IRailAutoStowDataAccessor _rasDataAccessor;

}
