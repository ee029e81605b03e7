/*
 * Unit-level tests of the railcar platform centroid check in RgcWorkInstructionQueryComponent,
 * reached through a small inner subclass. setUp reloads a duplicate CHE zone layout and single
 * rail discharge moves, then each test picks one work instruction and one railcar visit through
 * populateMap. The tests place the WI on a railcar slot expected to have or lack a centroid, or
 * clear the bin of the visit's position, then a helper opens a session, refreshes both entities,
 * sets the WI's move kind and stage, ensures a nominated CHE, builds an RgcMove in state INCLUDED
 * and runs the check. The resulting move state is compared with INCLUDED or EXCLUDED.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.reader.RgcWorkInstructionQueryComponent;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.move.RgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.unit.RgcUnit;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.rail.business.entity.BaseFullRailTestCase;
import com.talbero.rail.business.entity.RailcarVisit;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RgcWorkInstructionQueryComponentSaTestSuite extends BaseFullRailTestCase {

    private static final Logger LOGGER = Logger.getLogger(RgcWorkInstructionQueryComponentSaTestSuite.class);
    private static final String SINGLE_RAIL_DISCHARGE_MOVE_DATA_XML = "testdata/rgcdata/SingleRailDischarge.xml";
    private static final String DUPLICATE_CHE_ZONE_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/DuplicateCheZoneConfigurationRgcLayoutData.xml";
    /**
     * Replaced in every setUp by resetTestData, so each test starts from freshly loaded layout and
     * move data.
     */
    private RgcSchedulerTestData _data;

    /**
     * validate that rail load and discharge moves stay INCLUDED when the railcar slot has a centroid
     *
     * @throws Exception exception
     */
    public void testValidateRailcarPlatformCentroidWithNonNullCentroid() throws Exception {
        // populateMap fills this map under the keys wi and rcarv.
        Map<String, Object> dataMap = new HashMap<>(2);
        populateMap(dataMap);

        WorkInstruction workInstruction = (WorkInstruction) dataMap.get("wi");
        RailcarVisit railcarVisit = (RailcarVisit) dataMap.get("rcarv");

        // false selects slot 1B1, the slot this test expects to have a centroid.
        updateWorkInstructionPos(workInstruction, railcarVisit, false);

        // Each helper builds its own move in state INCLUDED; with false, both expect it to remain
        // INCLUDED after the check.
        assertRailLoadMoveWithNonNullRailcarCentroid(workInstruction, railcarVisit, false);
        assertRailDschMoveWithNonNullRailcarCentroid(workInstruction, railcarVisit, false);

    }

    /**
     * validate that rail load and discharge moves get EXCLUDED state when the railcar slot has no centroid
     *
     * @throws Exception exception
     */
    public void testValidateRailcarPlatformCentroidWithNullCentroid() throws Exception {
        Map<String, Object> dataMap = new HashMap<>(2);
        populateMap(dataMap);

        WorkInstruction workInstruction = (WorkInstruction) dataMap.get("wi");
        RailcarVisit railcarVisit = (RailcarVisit) dataMap.get("rcarv");

        // true selects slot 9B1, for which both helpers expect the move to be changed to EXCLUDED.
        updateWorkInstructionPos(workInstruction, railcarVisit, true);

        assertRailLoadMoveWithNonNullRailcarCentroid(workInstruction, railcarVisit, true);
        assertRailDschMoveWithNonNullRailcarCentroid(workInstruction, railcarVisit, true);


    }

    /**
     * validate a move whose railcar has no centroid map
     *
     * @throws Exception exception
     */
    public void testValidateRailcarPlatformCentroidWithNoCentroid() throws Exception {
        Map<String, Object> dataMap = new HashMap<>(2);
        populateMap(dataMap);

        WorkInstruction workInstruction = (WorkInstruction) dataMap.get("wi");
        RailcarVisit railcarVisit = (RailcarVisit) dataMap.get("rcarv");

        // instanceof is also false for null, so this fails if populateMap found no railcar visit.
        assertTrue("invalid railcarVisit ", railcarVisit instanceof RailcarVisit);

        // This test leaves the WI position as loaded; the helper clears the bin of the railcar
        // visit's position instead.
        assertMoveWithNonNullRailcarCentroid(workInstruction, railcarVisit);

    }


    /**
     * Reloads the move document, then takes the first WI that has a unit facility visit and the
     * first non-null railcar visit, in the iteration order of the maps _data returns. Both are
     * read in one session that this method ends itself; callers refresh them into their own
     * sessions.
     */
    private void populateMap(@NotNull Map<String, Object> inObjectMap) throws Exception {

        setupTestMoveData();

        startHibernateAtYard1111();
        Map<String, WorkInstruction> wiMap = _data.getWorkInstructions();
        if (wiMap == null || wiMap.isEmpty()) {
            fail("No wi found.");
        }

        WorkInstruction workInstruction = null;
        Iterator itr = wiMap.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, WorkInstruction> pair = ((Map.Entry<String, WorkInstruction>) itr.next());
            workInstruction = pair.getValue();

            // Stops at the first WI with a UFV; if none has one, the loop ends on the last entry,
            // which the assertion below rejects.
            if (workInstruction != null && workInstruction.getWiUfv() != null) {
                break;
            }
        }

        assertTrue("invalid workinstruction ", workInstruction instanceof WorkInstruction && workInstruction.getWiUfv() != null);
        inObjectMap.put("wi", workInstruction);


        RailcarVisit railcarVisit = null;
        Map<String, RailcarVisit> rcarVisitMap = _data.getRailcarVisits();
        if (rcarVisitMap == null || rcarVisitMap.isEmpty()) {
            fail("No railcarVisit found.");
        }

        itr = rcarVisitMap.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, RailcarVisit> pair = ((Map.Entry<String, RailcarVisit>) itr.next());
            railcarVisit = pair.getValue();
            // For values already typed as RailcarVisit, instanceof is false only for null, so this
            // takes the first non-null visit.
            if (railcarVisit instanceof RailcarVisit) {
                break;
            }
        }

        assertTrue("invalid railcarVisit ", railcarVisit instanceof RailcarVisit);

        inObjectMap.put("rcarv", railcarVisit);

        endHibernate();

    }

    /**
     * Finds or creates the CHE with key 9999654 in the current yard, makes it an AGV named AGV90,
     * and stores its gkey in the WI's nominated CHE field. The flush writes the CHE and any
     * pending WI changes before the refresh reloads the WI, so the refresh does not undo them.
     */
    private void updateWorkInstruction(@NotNull WorkInstruction inWorkInstruction) throws BizViolation {
        String cheShortname = "AGV90";

        Che newChe = Che.findOrCreateChe(Long.valueOf(9999654L), ContextHelper.getThreadYard());
        newChe.updateCheKindEnum(CheKindEnum.AGV);
        newChe.setCheShortName(cheShortname);

        HibernateApi.getInstance().flush();
        HibernateApi.getInstance().refresh(inWorkInstruction);
        inWorkInstruction.setFieldValue(MovesField.WI_NOMINATED_CHE, newChe.getCheGkey());


        // Reads the association back to confirm the stored gkey resolves to a CHE.
        if (inWorkInstruction.getWiNominatedChe() == null) {
            fail("null wiNominatedChe!");
        }

        LOGGER.debug("Wi updated");
    }

    private void setupTestMoveData() throws Exception {

        // Loads the same document resetTestData already loaded, so initMoveData runs a second time
        // on that file.
        _data.setMoveDataDocument(SINGLE_RAIL_DISCHARGE_MOVE_DATA_XML);

        //Init and add our work instructions
        startHibernateAtYard1111();
        _data.initMoveData();
        endHibernate();
    }

    /**
     * Used by the no-centroid test: marks the WI COMPLETE, builds an INCLUDED move for it, clears
     * the bin of the visit's position and reads the platform centroid map before running the
     * check. It expects that map to be null and the move to end EXCLUDED.
     */
    private void assertMoveWithNonNullRailcarCentroid(WorkInstruction inWorkInstruction, RailcarVisit inRailcarVisit) throws Exception {
        startHibernateAtYard1111();
        HibernateApi.getInstance().refresh(inWorkInstruction);
        HibernateApi.getInstance().refresh(inRailcarVisit);

        inWorkInstruction.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
        RgcUnit rgcUnit = new RgcUnit(inWorkInstruction.getWiUfv().getUfvGkey());
        IRgcMove rgcMove = new RgcMove(rgcUnit, (Long) inWorkInstruction.getPrimaryKey(), "INCLUDED");

        // update inRailcarVisit's posBin field to null
        inRailcarVisit.getRcarvPosition().setPosBin(null);

        Map centroid = inRailcarVisit.getRailcarPlatformsNameCentroidMap();
        Che nominatedChe = inWorkInstruction.getWiNominatedChe();
        // A CHE is nominated only when the WI has none, so a nomination made in an earlier step is
        // kept.
        if (nominatedChe == null) {
            //Associate the che to the work instruction
            updateWorkInstruction(inWorkInstruction);
        }

        // call method to verify move excluded
        doValidateRailcarPlatformCentroid(rgcMove, inWorkInstruction, inRailcarVisit);

        endHibernate();
        // The map was read before the check ran, so this tests the state right after the bin was
        // cleared.
        assertNull("centroid should be null ", centroid);

        assertEquals("rgcMove should not be excluded", "EXCLUDED", rgcMove.getMoveState());

    }

    /**
     * Turns the WI into a PLANNED rail load, flushes, ensures a nominated CHE, then runs the check
     * on a move created as INCLUDED. The flag picks the expected outcome: EXCLUDED for the slot
     * without a centroid, INCLUDED otherwise.
     */
    private void assertRailLoadMoveWithNonNullRailcarCentroid(WorkInstruction inWorkInstruction, RailcarVisit inRailcarVisit, boolean inNullCentoidCase) throws Exception {
        startHibernateAtYard1111();
        HibernateApi.getInstance().refresh(inWorkInstruction);
        HibernateApi.getInstance().refresh(inRailcarVisit);


        RgcUnit rgcUnit = new RgcUnit(inWorkInstruction.getWiUfv().getUfvGkey());
        IRgcMove rgcMove = new RgcMove(rgcUnit, (Long) inWorkInstruction.getPrimaryKey(), "INCLUDED");

        inWorkInstruction.updateWiMoveKind(WiMoveKindEnum.RailLoad);
        inWorkInstruction.updateWiMoveStage(WiMoveStageEnum.PLANNED);

        // Flushes the new kind and stage before updateWorkInstruction may refresh the WI, so that
        // refresh does not drop them.
        HibernateApi.getInstance().flush();

        Che wiNominatedChe = inWorkInstruction.getWiNominatedChe();
        if (wiNominatedChe == null) {
            //Associate the che to the work instruction
            updateWorkInstruction(inWorkInstruction);
        }

        // call method to validate the move state
        doValidateRailcarPlatformCentroid(rgcMove, inWorkInstruction, inRailcarVisit);

        // The session ends before the asserts, so a failing assert does not leave it open.
        endHibernate();
        if (inNullCentoidCase) {
            assertEquals("rgcMove should be included", "EXCLUDED", rgcMove.getMoveState());
        } else {
            assertEquals("rgcMove should be included", "INCLUDED", rgcMove.getMoveState());
        }

    }

    /**
     * Same steps as the load helper, but makes the WI a COMPLETE rail discharge, so both move
     * kinds are checked against the same WI position.
     */
    private void assertRailDschMoveWithNonNullRailcarCentroid(WorkInstruction inWorkInstruction, RailcarVisit inRailcarVisit, boolean inNullCentroidCase) throws Exception {

        startHibernateAtYard1111();
        HibernateApi.getInstance().refresh(inWorkInstruction);
        HibernateApi.getInstance().refresh(inRailcarVisit);

        RgcUnit rgcUnit = new RgcUnit(inWorkInstruction.getWiUfv().getUfvGkey());
        IRgcMove rgcMove = new RgcMove(rgcUnit, (Long) inWorkInstruction.getPrimaryKey(), "INCLUDED");

        inWorkInstruction.updateWiMoveKind(WiMoveKindEnum.RailDisch);
        inWorkInstruction.updateWiMoveStage(WiMoveStageEnum.COMPLETE);

        HibernateApi.getInstance().flush();
        Che wiNominatedChe = inWorkInstruction.getWiNominatedChe();
        if (wiNominatedChe == null) {
            //Associate the che to the work instruction
            updateWorkInstruction(inWorkInstruction);
        }


        // call method to validate the move state
        doValidateRailcarPlatformCentroid(rgcMove, inWorkInstruction, inRailcarVisit);

        endHibernate();
        if (inNullCentroidCase) {
            assertEquals("rgcMove should be excluded", "EXCLUDED", rgcMove.getMoveState());
        } else {
            assertEquals("rgcMove should be included", "INCLUDED", rgcMove.getMoveState());
        }

    }


    /**
     * A new component instance is made for every call.
     */
    private void doValidateRailcarPlatformCentroid(IRgcMove inRgcMove, WorkInstruction inWorkInstruction, RailcarVisit inRailcarVisit) {
        RgcWorkInstructionQueryComponentTestClass rgcWorkInstructionQueryComponent = new RgcWorkInstructionQueryComponentTestClass();
        rgcWorkInstructionQueryComponent.doTestValidateRailcarPlatformCentroid(inRgcMove, inWorkInstruction, inRailcarVisit);
    }

    /**
     * Lets the test call validateRailcarPlatformCentroid, whose effect the tests read back as the
     * state of the move passed in.
     */
    private class RgcWorkInstructionQueryComponentTestClass extends RgcWorkInstructionQueryComponent {
        public void doTestValidateRailcarPlatformCentroid(@NotNull IRgcMove inRgcMove, @NotNull WorkInstruction inWorkInstruction, @NotNull RailcarVisit inRailcarVisit) {
            this.validateRailcarPlatformCentroid(inRgcMove, inWorkInstruction, inRailcarVisit);
        }
    }

    private void updateWorkInstructionPos(@NotNull WorkInstruction inWorkInstruction, @NotNull RailcarVisit inRailcarVisit, boolean inIsNullCentroid) {

        // The tests expect slot 9B1 to have no centroid and slot 1B1 to have one.
        String railSlot = inIsNullCentroid ? "9B1" : "1B1";

        startHibernateAtYard1111();
        HibernateApi.getInstance().refresh(inWorkInstruction);
        HibernateApi.getInstance().refresh(inRailcarVisit);

        // The position is built on the railcar visit itself, so the WI points at a slot within
        // that car.
        LocPosition wiPosition = LocPosition.createLocPosition(inRailcarVisit, railSlot, null);
        inWorkInstruction.updateWiPosition(wiPosition);

        endHibernate();
    }

    /**
     * Rebuilds _data from the duplicate CHE zone layout and the single rail discharge moves, each
     * load in its own session. Failures are logged and not rethrown, so setUp still completes and
     * the tests fail later on the missing data.
     */
    private void resetTestData() {

        _data = new RgcSchedulerTestData(DUPLICATE_CHE_ZONE_RGC_LAYOUT_DATA_XML);
        try {
            startHibernateAtYard1111();
            _data.initLayoutData();
        } catch (Exception inException) {
            LOGGER.error("Failed to init layout data" + inException.getMessage());
            LOGGER.error(CarinaUtils.getStackTrace(inException));
        }
        finally {
            endHibernate();
        }

        _data.setMoveDataDocument(SINGLE_RAIL_DISCHARGE_MOVE_DATA_XML);
        try {
            startHibernateAtYard1111();
            _data.initMoveData();
        } catch (Exception inException) {
            LOGGER.error("Failed to init move data" + inException.getMessage());
            LOGGER.error(CarinaUtils.getStackTrace(inException));

        }
        finally {
            endHibernate();
        }
    }

    @Override
    public void setUp() throws Exception {
        // INFO hides the debug line written by updateWorkInstruction.
        LOGGER.setLevel(Level.INFO);
        super.setUp();
        // Runs after the base setUp and before resetTestData loads any data.
        ControlTestUtils.loadSystemProvidedCodeExtensions();

        resetTestData();
    }

    public RgcWorkInstructionQueryComponentSaTestSuite(String inTestName) {
        super(inTestName);
    }

}
