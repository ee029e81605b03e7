package com.talbero.control.portal.optimization.asc.util;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.portal.optimization.asc.snapshot.AscModelAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModelConfiguration;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * XLSX Model Serialization tests.
 *
 */
public class AscExcelBlockFileSaTestSuite extends TestCase {

    @Override
    public void setUp() throws Exception {
        // Raises logging for the reader to TRACE so that parse details show up in the test output.
        super.setUp();

        LOGGER.setLevel(Level.INFO);
        Logger.getLogger(AscExcelBlockFileReader.class.getName()).setLevel(Level.TRACE);
    }

    /**
     * Opens all default model files under testdata/ascdata/id/defaultModels and loads the data. Tests that no internal
     * exceptions are thrown and that file data is readable.
     *
     * In addition, checks that no two units are located at the same waypoint and that no units are indeed floaters.
     *
     * @throws Exception any exception or error
     */
    public void testReadFiles() throws Exception {
        // Each default file is read with its own new configuration, so no state is shared between
        // files.
        for (String filepath : getDefaultBlockFilepaths()) {
            IAscModelConfiguration modelConfig = AscTestUtils.getDefaultAscModelConfiguration();

            IAscModel model = new AscExcelBlockFileReader(filepath, new Date(), modelConfig)
                    .readModel();

            // run model assertions to ensure that all vital information is present
            new AscModelAssertions(model).doAssert();

            // Every model loaded here gets the same three checks: occupancy, floaters and time
            // horizon.
            checkOccupancy(model, filepath);
            checkForFloaters(model, filepath);
            checkTimeHorizon(model, filepath);
        }
    }

    /**
     * Opens a special Exel file containing moves of workflow kind and non-iemporter and checks for relevant model
     * objects
     *
     * @throws Exception any exception or error
     */
    public void testReadNonSpecificMoves() throws Exception {
        // Test data files are named after the test class plus a suffix, so renaming this class
        // changes the path.
        String filepath = "testdata/ascdata/id/singleTestCases/"+AscExcelBlockFileSaTestSuite.class.getSimpleName()+".testNonSpecificMoves.xlsx";
        IAscModelConfiguration modelConfig = AscTestUtils.getDefaultAscModelConfiguration();

        IAscModel model = new AscExcelBlockFileReader(filepath, new Date(), modelConfig)
                .readModel();

        // run model assertions to ensure that all vital information is present
        new AscModelAssertions(model).doAssert();

        checkOccupancy(model, filepath);
        checkForFloaters(model, filepath);
        checkTimeHorizon(model, filepath);
    }


    /**
     * Opens a special Excel file and asserts that our Move Kind allowed function works.
     *
     * @throws Exception any exception or error
     */
    public void testMoveKindAllowed() throws Exception {
        
        // This file is shared with testStackStatus, so editing it affects both tests.
        final String filepath = "testdata/ascdata/id/singleTestCases/"+AscExcelBlockFileSaTestSuite.class.getSimpleName()+".testMoveKindAndStackStatus.xlsx";
        IAscModelConfiguration modelConfig = AscTestUtils.getDefaultAscModelConfiguration();

        IAscModel model = new AscExcelBlockFileReader(filepath, new Date(), modelConfig)
                .readModel();
        
        IAscBlock block = model.getASCLayout().getStowageBlock();
        // The stowage block is expected to list 7 allowed move kinds. The L1XY and H1XY blocks are
        // expected to list only the kinds asserted below.
        assertTrue(block.containsOptionalProperty("MOVE_KIND_ALLOWED_COLLECTION", Collection.class));
        @SuppressWarnings("unchecked") Collection<WiMoveKindEnum> moveKinds = (Collection<WiMoveKindEnum>) block.getOptionalProperty("MOVE_KIND_ALLOWED_COLLECTION");
        assertEquals("unexpected number of move kinds", 7, moveKinds.size());
        
        IAscBlock block1 = model.getASCLayout().getBlock("L1XY");
        assertTrue(block1.containsOptionalProperty("MOVE_KIND_ALLOWED_COLLECTION", Collection.class));
        @SuppressWarnings("unchecked") Collection<WiMoveKindEnum> moveKinds1 = (Collection<WiMoveKindEnum>) block1.getOptionalProperty("MOVE_KIND_ALLOWED_COLLECTION");
        assertEquals("unexpected number of move kinds", 1, moveKinds1.size());
        assertTrue(moveKinds1.contains(WiMoveKindEnum.Delivery));
        
        IAscBlock block2 = model.getASCLayout().getBlock("H1XY");
        assertTrue(block2.containsOptionalProperty("MOVE_KIND_ALLOWED_COLLECTION", Collection.class));
        @SuppressWarnings("unchecked") Collection<WiMoveKindEnum> moveKinds2 = (Collection<WiMoveKindEnum>) block2.getOptionalProperty("MOVE_KIND_ALLOWED_COLLECTION");
        assertEquals("unexpected number of move kinds", 2, moveKinds2.size());
        assertTrue(moveKinds2.contains(WiMoveKindEnum.Receival));
        assertTrue(moveKinds2.contains(WiMoveKindEnum.VeslDisch));
    }

    /**
     * Opens a special Exel file containing stack status information and checks that it has been parsed correctly.
     */
    public void testStackStatus() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/"+AscExcelBlockFileSaTestSuite.class.getSimpleName()+".testMoveKindAndStackStatus.xlsx";
        IAscModelConfiguration modelConfig = AscTestUtils.getDefaultAscModelConfiguration();

        IAscModel model = new AscExcelBlockFileReader(filepath, new Date(), modelConfig)
                .readModel();

        // The model is expected to contain exactly 2 stack status entries.
        @SuppressWarnings("unchecked") Collection<StackStatusInfo> stackStatus = (Collection<StackStatusInfo>) model.getOptionalProperty("STACK_STATUS_COLLECTION");
        assertEquals("unexpected number of stack infos", 2, stackStatus.size());
    }

    /**
     * asserts that adding filler units to a copy of this model yields none, meaning no unit is floating
     */
    protected void checkForFloaters(IAscModel inModel, String inFilepath) {
        // Filler units are added to a copy so that the model passed in is not changed by the
        // check.
        IAscModel copyModel = AscSnapshotTestUtils.copySerializableObject(inModel);
        List<IAscUnit> units = AscSnapshotTestUtils.addFillerUnits(copyModel);

        for (IAscUnit u : units) {
            LOGGER.warn("filler unit: " + u);
        }

        // An empty list means every unit already had support below it.
        assertTrue("[" + inFilepath + "] there should not be any floating units", units.isEmpty());
    }

    protected void checkTimeHorizon(IAscModel inModel, String inFilepath) {
        for (IAscMove move : inModel.getMoves()) {
            // Any move whose horizon is not IMMINENT fails the test.
            assertEquals(
                    "moves other than IMMINENT are not allowed right now",
                    ControlAscTimeHorizonEnum.IMMINENT,
                    move.getTimeHorizon());
        }
    }

    protected void checkOccupancy(IAscModel inModel, String inFilepath) {
        AscOccupancyHelper occupancyHelper = new AscOccupancyHelper(inModel);

        for (IAscUnit unit : inModel.getUnits()) {
            IAscWaypoint waypoint = unit.getLastKnownWaypoint();
            // Transfer zone waypoints are skipped, so several units may share one without failing.
            if (!waypoint.getCoordinates().isTransferZone()) {
                // Returns true if the waypoint was already marked, which means a second unit sits
                // at the same place.
                boolean previouslyOccupied = occupancyHelper.setOccupiedAt(waypoint);

                assertFalse("[" + inFilepath + "] two units are located at waypoint: " + waypoint, previouslyOccupied);
            }

        }
    }

    /**
     * Opens a special Excel file that does not contain any per-CHE ranges but only a default one
     *
     * @throws Exception any exception or error
     */
    public void testReadMyFile() throws Exception {
        // The file name is built from AscIncompleteDataSaTestSuite, not from this class, so
        // renaming that class changes this path.
        String myFilepath = "testdata/ascdata/id/singleTestCases/"+ AscIncompleteDataSaTestSuite.class.getSimpleName() + ".testNoCheRanges.xlsx";
        IAscModelConfiguration modelConfig = AscTestUtils.getDefaultAscModelConfiguration();

        IAscModel model = new AscExcelBlockFileReader(myFilepath, new Date(), modelConfig)
                .readModel();

        // run model assertions to ensure that all vital information is present
        new AscModelAssertions(model).doAssert();

        checkOccupancy(model, myFilepath);
        checkForFloaters(model, myFilepath);
        checkTimeHorizon(model, myFilepath);
    }


    private static List<String> getDefaultBlockFilepaths() {
        // The file names contain spaces, so they are used exactly as written.
        return Arrays.asList(
                "testdata/ascdata/id/defaultModels/01XY default model.xlsx",
                "testdata/ascdata/id/defaultModels/02XY default model.xlsx",
                "testdata/ascdata/id/defaultModels/03XY default model.xlsx",
                "testdata/ascdata/id/defaultModels/04XY default model.xlsx");
    }

    private static final Logger LOGGER = Logger.getLogger(AscExcelBlockFileSaTestSuite.class);
}
