/*
 * Sets unit weights, runs the rail auto-stow solver with a test config provider and asserts where
 * each unit lands, for layouts loaded from testdata/rasdata XML files. Each test loads its data
 * through setupDataWithBasicLayout, calls runSolverForGantryAlignment, then checks the unit,
 * railcar, slot and an index that counts up from 1 with verifyUnitPlanned. setUp raises PENGDS to
 * 25 and tearDown puts it back to 0, so every test here runs with it; the large test also sets
 * WGTTHQ to 20 and resets it to 0 at its end. updateWeight reads the static UF finder, which only
 * testRasGantryAlignmentLarge assigns, so it must run after that assignment.
 */
package com.talbero.control.business.ras;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.control.business.ras.config.RailAutoStowTestConfigProvider;
import com.talbero.framework.business.Roastery;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.units.Unit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

//--------------------------------------------------------------------------
/**
 * RAS Simulated Annealing test data test cases for gantry alignment weight penalty cost function
 *
 * The test cases for this suite are loaded from the testdata/rasdata/ directory.
 */
public class RasGantryAlignmentSaTestSuite extends RasBaseTestCase {
    protected static final double PENALTY_KG = 20000.0;
    /**
     * Weights are in kilograms, as passed to updateGoodsAndCtrWtKg; heavy minus light gives a
     * 40000 kg spread, with middle halfway between.
     */
    protected static final double HEAVY_WEIGHT = 60000.0;
    protected static final double MIDDLE_WEIGHT = 40000.0;
    protected static final double LIGHT_WEIGHT = 20000.0;

    /**
     * a RasTestCase class constructor
     *
     * @param inTestName name of test method
     */
    public RasGantryAlignmentSaTestSuite(@NotNull String inTestName) {
        //noinspection ConstantConditions
        super(USE_SPECIAL_TEST_RUNNER ? inTestName : RasGantryAlignmentSaTestSuite.class.getSimpleName() + "." + inTestName);
    }

    /**
     * Plans units of light, medium and heavy weights with the gantry alignment weight penalty set
     */
    public void testRasGantryAlignmentLarge() {
        // Must be set before any updateWeight call, since updateWeight dereferences UF and the
        // field starts as null.
        UF = (UnitFinder) Roastery.getBean("unitFinder");

        // set penalty
        updateRasPenaltyValue("WGTTHQ", "20");
        
        // build data
        setupDataWithBasicLayout("testdata/rasdata/RasGantryAlignmentLarge.xml");

        // Fifteen units in five groups of three, each group going light, middle, heavy (20000,
        // 40000, 60000 kg), so every group spans the full 40000 kg range.
        updateWeight("RASU400006", LIGHT_WEIGHT);
        updateWeight("RASU200007", MIDDLE_WEIGHT);
        updateWeight("RASU400008", HEAVY_WEIGHT);

        updateWeight("RASU200009", LIGHT_WEIGHT);
        updateWeight("RASU400010", MIDDLE_WEIGHT);
        updateWeight("RASU200011", HEAVY_WEIGHT);

        updateWeight("RASU400012", LIGHT_WEIGHT);
        updateWeight("RASU200013", MIDDLE_WEIGHT);
        updateWeight("RASU400014", HEAVY_WEIGHT);

        updateWeight("RASU200015", LIGHT_WEIGHT);
        updateWeight("RASU400016", MIDDLE_WEIGHT);
        updateWeight("RASU200017", HEAVY_WEIGHT);

        updateWeight("RASU400018", LIGHT_WEIGHT);
        updateWeight("RASU200019", MIDDLE_WEIGHT);
        updateWeight("RASU400020", HEAVY_WEIGHT);

        // Runs only after all fifteen weights are written, so the solve sees the new weights.
        runSolverForGantryAlignment();

        updateRasPenaltyValue("WGTTHQ", "20");
        // verify results
        verifyUnitPlanned("RASU400006", "RCGA04", "1B1", 1);
        verifyUnitPlanned("RASU400008", "RCGA06", "1B1", 2);

        // From here the expected railcars do not follow unit order; for example, RASU200009 goes
        // to RCGA08 but the next unit, RASU400010, goes to RCGA07.
        verifyUnitPlanned("RASU200009", "RCGA08", "1B1", 3);
        verifyUnitPlanned("RASU400010", "RCGA07", "1B1", 4);
        verifyUnitPlanned("RASU400012", "RCGA09", "1B1", 5);

        verifyUnitPlanned("RASU200013", "RCGA11", "1B1", 6);
        verifyUnitPlanned("RASU400014", "RCGA10", "1B1", 7);

        // RCGA11 and RCGA14 each take two units, one in slot 1B1 and one in 1B2.
        verifyUnitPlanned("RASU200015", "RCGA11", "1B2", 8);
        verifyUnitPlanned("RASU400016", "RCGA12", "1B1", 9);

        verifyUnitPlanned("RASU200017", "RCGA14", "1B1", 10);
        verifyUnitPlanned("RASU400018", "RCGA13", "1B1", 11);

        verifyUnitPlanned("RASU200019", "RCGA14", "1B2", 12);
        verifyUnitPlanned("RASU400020", "RCGA15", "1B1", 13);

        // reset value back
        updateRasPenaltyValue("WGTTHQ", "0");
    }

    /**
     * Plans 40ft units from one area
     */
    public void testRasGantryAlignmentOneArea40s() {
        // build data
        setupDataWithBasicLayout("testdata/rasdata/RasGantryAlignmentOneArea40s.xml");

        runSolverForGantryAlignment();
        // verify results
        verifyUnitPlanned("RASU400001", "RCGA1", "1B1", 1);
        verifyUnitPlanned("RASU400002", "RCGA2", "1B1", 2);
        verifyUnitPlanned("RASU400003", "RCGA3", "1B1", 3);
        verifyUnitPlanned("RASU400004", "RCGA4", "1B1", 4);
        verifyUnitPlanned("RASU400005", "RCGA5", "1B1", 5);
        verifyUnitPlanned("RASU400006", "RCGA6", "1B1", 6);
    }

    /**
     * Plans 40ft units from two areas
     */
    public void testRasGantryAlignmentTwoAreas40s() {
        // build data
        setupDataWithBasicLayout("testdata/rasdata/RasGantryAlignmentTwoAreas40s.xml");

        runSolverForGantryAlignment();
        // verify results
        verifyUnitPlanned("RASU400001", "RCGA1", "1B1", 1);
        verifyUnitPlanned("RASU400002", "RCGA2", "1B1", 2);
        verifyUnitPlanned("RASU400003", "RCGA3", "1B1", 3);
        verifyUnitPlanned("RASU400004", "RCGA4", "1B1", 4);
        verifyUnitPlanned("RASU400005", "RCGA5", "1B1", 5);
        verifyUnitPlanned("RASU400006", "RCGA6", "1B1", 6);
        verifyUnitPlanned("RASU400007", "RCGA7", "1B1", 7);
        verifyUnitPlanned("RASU400008", "RCGA8", "1B1", 8);

    }

    // updates the goods and container weight of the given active unit
    protected void updateWeight(@NotNull final String inUnitId, final double inWeight) {
        // Runs inside a yard 1111 session, and the complex for the lookup comes from
        // ContextHelper.getThreadComplex.
        sessionForYard1111().invokeRunnable(()-> {
                Unit unit = UF.findActiveUnit(ContextHelper.getThreadComplex(), Equipment.findEquipment(inUnitId));
                // Fails the test if the id matches no active unit, rather than letting the weight
                // update hit a null.
                assertNotNull(unit);
                unit.updateGoodsAndCtrWtKg(inWeight);
        }).throwIfError();
    }

    /**
     * Static, so it is shared by all instances; it is null until testRasGantryAlignmentLarge sets
     * it and then stays set for later tests in the same class loader.
     */
    protected static UnitFinder UF = null;

    // run solver for gantry balancing
    protected void runSolverForGantryAlignment() {
        RailAutoStowTestConfigProvider testConfigProvider;

        // The provider is fetched inside a yard 1111 Hibernate session, which the finally block
        // closes even if the lookup throws; the provider is then configured and used after the
        // session ends.
        startHibernateAtYard1111();
        try {
            testConfigProvider = RailAutoStowTestConfigProvider.getRailAutoStowTestConfigProvider();
        } finally {
            endHibernate();
        }

        // Sorting unit groups by position and turning off the full 40s/20s/empty processing order
        // leaves the solver on its base order, which the alignment assertions depend on.
        testConfigProvider.setSortRasUnitGroupsByPosition(true);
        testConfigProvider.setUseFull40s20sEmpty40s20sProcessingOrder(false); // looking for base processing order

        RailAutoStowSolveContext solveContext = getDefaultTestRailModeContext();
        // The configured provider takes the place of the default one only for this solve context.
        solveContext.setConfigProviderOverride(testConfigProvider);
        runSolverWithTestConfigProvider(solveContext);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Runs after super.setUp, and tearDown undoes it after super.tearDown.
        updateRasPenaltyValue("PENGDS", "25");
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        updateRasPenaltyValue("PENGDS", "0");
    }

    private static final Logger LOGGER = Logger.getLogger(RasGantryAlignmentSaTestSuite.class);

}
