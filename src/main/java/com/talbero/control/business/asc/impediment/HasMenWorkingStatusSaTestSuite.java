/*
 * Checks how AscGantryImpedimentFinder finds men-working stack status between two yard slots,
 * using three ASC blocks: an end loading block with wheeled transfer zones, a side loading block
 * with cantilever transfer zones, and an end loading block with straddle transfer zones that are
 * rotated. On first use setUp purges and rebuilds the blocks and places each transfer zone polygon
 * beside its ASC block. Before every test it resets the three ASC CHE positions to unknown and
 * clears stack status. Each test marks stacks through StackStatusUtils, then either runs the
 * static stack-status query in both directions or builds a finder for a CHE and asks whether its
 * gantry crosses a marked stack. Every helper wraps its own work in a
 * startHibernateAtYard1111/endHibernate pair.
 */
package com.talbero.control.business.asc.impediment;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.reader.AscBinModelCoordinateTransform;
import com.talbero.control.data.util.AscBlockBuilder;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.data.util.AscBlockProperties;
import com.talbero.control.data.util.TzBlockProperties;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscBlockAxis;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.util.GeometryPainter;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinAncestor;
import com.talbero.spatial.business.model.HibernatingObjRef;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/*
 * Tests men working status detection between slots of ASC blocks and their transfer zones:
 * an end loading block with wheeled TZs, a side loading block with cantilever (transtainer) TZs
 * and an end loading block with straddle TZs.
 */
public class HasMenWorkingStatusSaTestSuite extends BaseControlTestCase {

    /**
     * JUnit 3 style constructor; the string is passed unchanged to the base test case as this
     * instance's test name.
     */
    public HasMenWorkingStatusSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * Runs before every test method. Logging, yard model, CHE positions and stack status are reset
     * each time, while the block build further down runs only once per JVM.
     */
    protected void setUp() throws Exception {
        super.setUp();
        // Debug level for the status utility and the finder, so their debug output appears in the
        // test log.
        Logger.getLogger(StackStatusUtils.class).setLevel(Level.DEBUG);
        Logger.getLogger(AscGantryImpedimentFinder.class).setLevel(Level.DEBUG);
        // The yard model is switched before any block lookup or build that follows.
        changeModelForYard1111(YARD_MODEL);
        // ASC25, ASC27 and ASC29 start every test at an unknown position, so a last-known position
        // set by one finder test does not carry into the next.
        resetCheLastKnownPos();
		  // Clears status in all nine blocks, so the exact counts checked by
		  // assertStackStatusResultCount only see marks made by the current test.
		  purgeStackStatus();
        // The flag is static, so the build survives JUnit creating a new instance for each test
        // method, and runs once per JVM.
        if (!_intialized) {
            // Any blocks with these names, and the rows they own, are deleted first so the builder
            // creates all nine from scratch.
            purgeStackBlocksAndDescendents(EL_ASC_BLOCK_NAME, EL_LS_WTZ_NAME, EL_WS_WTZ_NAME, EL_ASC_BLOCK_STZ, EL_LS_STZ_NAME, EL_WS_STZ_NAME, SL_ASC_BLOCK_NAME, SL_LS_TTZ_NAME, SL_WS_TTZ_NAME);
            initAscBlockAndTz();
            // Must follow initAscBlockAndTz, because it finds the built blocks by name, moves the
            // ASC blocks and then places each transfer zone relative to its ASC block.
            updateStackPolygons();
            _intialized = true;
        }
    }

    /*
	*  No men working in entire block
	*
	*/
    public void testNoMWStatusInAscBlock()
            throws BizViolation {
        // Baseline: with status purged in setUp, a range across the end loading block reports
        // nothing in either direction and the query returns an empty map.
        String fromSlot = "270031";
        String toSlot = "270396";
        assertStackStatusResultCount(0, fromSlot, toSlot);
        assertHasNoMenWorkingStacksBetween(fromSlot, toSlot);
    }

	/*
     * MW status at Origin
     *
     */

    public void testMwAtOriginElAscBlock()
            throws BizViolation {
        String fromSlot = "270031";
        String toSlot = "270396";
        assertHasNoMenWorkingStacksBetween(fromSlot, toSlot);
        // A mark on the from slot itself is counted, so the range includes its origin.
        setMenWorkingStatus(fromSlot);
        assertStackStatusResultCount(1, fromSlot, toSlot);
        assertHasMenWorkingStacksBetween(fromSlot, toSlot);
    }

    /*
	*  MW Status at Destination
	*
	*/
    public void testMwAtDestElAscBlock()
            throws BizViolation {
        String fromSlot = "270115";
        String toSlot = "270252";
        assertHasNoMenWorkingStacksBetween(fromSlot, toSlot);
        // Six stacks are marked at once and the count is 6, so each marked stack in range is its
        // own map entry.
        setMenWorkingStatus("270251", "270252", "270253", "270254", "270255", "270256");
        assertStackStatusResultCount(6, fromSlot, toSlot);
        assertHasMenWorkingStacksBetween(fromSlot, toSlot);
    }

    /*
	*  MW in between Origin and Destination
	*
	*/
    public void testMwBetweenOriginAndDestinationElAsc()
            throws BizViolation {
        String fromSlot = "270034";
        String toSlot = "270396";
        assertHasNoMenWorkingStacksBetween(fromSlot, toSlot);
        // One mark on a stack lying between the two end slots is enough for both directions to
        // report men working.
        setMenWorkingStatus("270191");
        assertStackStatusResultCount(1, fromSlot, toSlot);
        assertHasMenWorkingStacksBetween(fromSlot, toSlot);
    }

    /*
	*  MW status at the destination slot
	*
	*/
    public void testMwAtDestAdjacentColumnsElAsc()
            throws BizViolation {
        String fromSlot = "270212";
        String toSlot = "270232";
        assertHasNoMenWorkingStacksBetween(fromSlot, toSlot);
        // Only the destination slot is marked, so the range includes its destination as well.
        setMenWorkingStatus("270232");
        assertStackStatusResultCount(1, fromSlot, toSlot);
        assertHasMenWorkingStacksBetween(fromSlot, toSlot);
    }

    /*
	*  MW status in origin section, same column as destination
	*
	*/
    public void testMwAtOriginSectionSameColumnElAsc()
            throws BizViolation {
        String fromSlot = "270034";
        String toSlot = "270394";
        assertHasNoMenWorkingStacksBetween(fromSlot, toSlot);
        // The mark is on a stack that is neither endpoint, in the origin's section, and it is
        // still counted.
        setMenWorkingStatus("270116");
        assertStackStatusResultCount(1, fromSlot, toSlot);
        assertHasMenWorkingStacksBetween(fromSlot, toSlot);
    }
    
    /*
    *  Tests for origin and destination within same truck position for both sides
    *
    */
    public void testMwOriginAndDestinationWithinSameTpElAsc() throws BizViolation {
        String fromWsSlot = "270411";
        String toWsSlot = "270416";
        assertHasNoMenWorkingStacksBetween(fromWsSlot, toWsSlot);
        // Water side pair: the mark is on the destination slot.
        setMenWorkingStatus(toWsSlot);
        assertStackStatusResultCount(1, fromWsSlot, toWsSlot);
        assertHasMenWorkingStacksBetween(fromWsSlot, toWsSlot);
        
        String fromLsSlot = "270011";
        String toLsSlot = "270016";
        assertHasNoMenWorkingStacksBetween(fromLsSlot, toLsSlot);
        // Land side pair: the water side mark made above is still present, yet the count stays 1,
        // so that mark lies outside this range.
        setMenWorkingStatus(fromLsSlot);
        assertStackStatusResultCount(1, fromLsSlot, toLsSlot);
        assertHasMenWorkingStacksBetween(fromLsSlot, toLsSlot);

    }
    
    /*
     *  MW on an ASC stack between the LS and WS transfer points
     */
    public void testMwBetweenWsEndTpAndLsEndTpElAsc() throws BizViolation {
        String fromLsTp = "270014";
        String toWsTp = "270414";
        String ascStack = "270214";
        
        // All three ranges are clean first; after one mark on the ASC stack, each half and the
        // full land-side-to-water-side span report it.
        assertHasNoMenWorkingStacksBetween(fromLsTp, ascStack);
        assertHasNoMenWorkingStacksBetween(ascStack, toWsTp);
        assertHasNoMenWorkingStacksBetween(fromLsTp, toWsTp);
        
        setMenWorkingStatus(ascStack);
        
        assertHasMenWorkingStacksBetween(fromLsTp, ascStack);
        assertHasMenWorkingStacksBetween(ascStack, toWsTp);
        assertHasMenWorkingStacksBetween(fromLsTp, toWsTp);
        
    }
	  
    /*
	*  Tests for the side loading ASC block with cantilever TZs
	*/
    // Plan in same bay and MW in adjacent bay
    public void testPlanInSameBayMwInAdjacentBaySlAsc() throws BizViolation {
        // No Men working between
        String fromSlot = "250112";
        String toSlot = "250115";
        // Baseline for two slots in the same bay of the side loading block.
        assertHasNoMenWorkingStacksBetween(fromSlot, toSlot);

        // Mark MW status in two other bays
        String mwSlot1 = "250093";
        String mwSlot2 = "250136";
        // Two other bays get five marked stacks each.
        setMenWorkingStatus("250092", "250093", "250094", "250095", "250096");
        setMenWorkingStatus("250132", "250133", "250134", "250135", "250136");

        // Validate that there is no MW
        assertStackStatusResultCount(0, fromSlot, toSlot);
        assertHasNoMenWorkingStacksBetween(fromSlot, toSlot);

        // Check for MW towards either marked bay
        assertStackStatusResultCount(5, fromSlot, mwSlot1);
        assertHasMenWorkingStacksBetween(fromSlot, mwSlot1);

        // Each count is 5, not 10, so toward either marked bay only that bay's stacks fall in
        // range and the other bay's marks are excluded.
        assertStackStatusResultCount(5, toSlot, mwSlot1);
        assertHasMenWorkingStacksBetween(toSlot, mwSlot1);

        assertStackStatusResultCount(5, fromSlot, mwSlot2);
        assertHasMenWorkingStacksBetween(fromSlot, mwSlot2);

        assertStackStatusResultCount(5, toSlot, mwSlot2);
        assertHasMenWorkingStacksBetween(toSlot, mwSlot2);
    }

    // Same bay asc to land side transtainer TP and MW at a different bay in the land side TP
    public void testSameBayAscToLsTpMwDiffBayInLsTpSlAsc() throws BizViolation {
        String fromSlot = "250094";
        String toSlot = "250091";
        // Move within one bay, from an ASC slot to a slot in the land side transfer zone.
        assertHasNoMenWorkingStacksBetween(fromSlot, toSlot);

        // Mark MW status in a different bay of the land side TP
        String mwSlot = "250111";
        // A mark in a different bay of the land side transfer zone is outside the move but is
        // counted when it is the target itself.
        setMenWorkingStatus(mwSlot);

        // Validate that there is no MW from source to dest, but MW towards the marked slot
        assertStackStatusResultCount(0, fromSlot, toSlot);
        assertHasNoMenWorkingStacksBetween(fromSlot, toSlot);

        assertStackStatusResultCount(1, fromSlot, mwSlot);
        assertHasMenWorkingStacksBetween(fromSlot, mwSlot);
    }

    // Same bay asc to transtainer TP and MW at same bay in the water side TP
    public void testSameBayAscToLsTpMwSameBayInWsTpSlAsc() throws BizViolation {
        String fromSlot = "250195";
        String toSlot = "250191";

        // Move within one bay, from an ASC slot to a land side transfer point.
        assertHasNoMenWorkingStacksBetween(fromSlot, toSlot);

        // Mark MW status in the same bay of the water side TP
        String mwSlot = "250197";
        // A mark in the same bay, on the water side transfer zone, is not counted for this move:
        // the count is 0.
        setMenWorkingStatus(mwSlot);

        // Validate that there is no MW
        assertStackStatusResultCount(0, fromSlot, toSlot);
        assertHasNoMenWorkingStacksBetween(fromSlot, toSlot);
    }

    /*
	*  StraddleTZ
	*
	*/
    public void testOriginAscAndDestLsTpElAscStz() throws BizViolation {
        String fromSlot = "290132";
        String toSlot = "29003";

        // Move from a slot in the straddle ASC block to a slot in its land side straddle zone,
        // which updateStackPolygons rotated by 90 degrees.
        assertHasNoMenWorkingStacksBetween(fromSlot, toSlot);

        String mwSlot = "29001";

        // Mark Men working status in the LS straddle TZ
        setMenWorkingStatus(mwSlot);
        assertStackStatusResultCount(1, fromSlot, toSlot);
        assertHasMenWorkingStacksBetween(fromSlot, toSlot);
    }

    /*
    * Invalid finder arguments
    */
    public void testNullChe() throws BizViolation {
        // A session is opened because building LocPositions needs the thread yard. A null CHE must
        // make the finder constructor throw IllegalArgumentException.
        startHibernateAtYard1111();
        String fromSlot = "270115";
        String toSlot = "270252";
        assertExceptionCreatingAscGantryImpedimentFinderInstance(null, getLocPosition(fromSlot), getLocPosition(toSlot));
        endHibernate();
    }

    public void testNullFromPosition() throws BizViolation {
        startHibernateAtYard1111();
        String toSlot = "270252";
        // Valid ASC CHE and destination; only the from position is null.
        Che che = getChe(EL_ASC_CHE_NAME);
        assertExceptionCreatingAscGantryImpedimentFinderInstance(che, null, getLocPosition(toSlot));
        endHibernate();
    }

    public void testNullToPosition() throws BizViolation {
        startHibernateAtYard1111();
        String fromSlot = "270252";
        Che che = getChe(EL_ASC_CHE_NAME);

        // The CHE is given a real last-known position, so the null to-position is the only missing
        // argument.
        che.setCheLastKnownLocPos(getLocPosition(fromSlot));
        assertExceptionCreatingAscGantryImpedimentFinderInstance(che, getLocPosition(fromSlot), null);
        endHibernate();
    }

    public void testNonAscChe() throws BizViolation {
        startHibernateAtYard1111();
        String fromSlot = "270115";
        String toSlot = "270252";
        // A UTR CHE is not an ASC, so the constructor must reject it even with both positions
        // valid.
        Che che = ControlTestUtils.initUTRChe("UTR22");
        assertExceptionCreatingAscGantryImpedimentFinderInstance(che, getLocPosition(fromSlot), getLocPosition(toSlot));
        endHibernate();
    }

    public void testUnknownChePositionValidatesOnlyLadenPartOfMove() throws BizViolation {
        // Che ASC27, no men working status initially
        assertNoGantryOverMenWorkingStacks("ASC27", "Unknown", "270115", "270216");

        // Men working status on the laden part of the move is reported
        setMenWorkingStatus("270174");
        // A mark on a stack between the from and to slots makes the gantry check return true.
        assertGantryOverMenWorkingStacks("ASC27", "Unknown", "270115", "270216");

    }

    public void testNullChePositionValidatesOnlyLadenPartOfMove() throws BizViolation {
        // Che ASC25, no men working status initially
        assertNoGantryOverMenWorkingStacks("ASC25", null, "250133", "250094");

        // Men working status on the laden part of the move is reported
        setMenWorkingStatus("250093");
        assertGantryOverMenWorkingStacks("ASC25", null, "250133", "250094");
    }

    public void testMenWorkingBetween() throws BizViolation {

        // Mark MW status in the end loading ASC block
        setMenWorkingStatus("270016", "270113", "270291", "270395");

        // Each call passes the CHE, its last-known slot, the from slot and the to slot; the first
        // two ASC27 cases cross a mark and the third does not.
        assertGantryOverMenWorkingStacks("ASC27", "270034", "270056", "270011");

        assertGantryOverMenWorkingStacks("ASC27", "270116", "270155", "270232");

        assertNoGantryOverMenWorkingStacks("ASC27", "270151", "270194", "270135");
        
        // Mark MW status in the side loading ASC block
        setMenWorkingStatus("250093", "250197", "250217", "250251");

        // The first two ASC25 cases expect no crossing and the last two expect one.
        assertNoGantryOverMenWorkingStacks("ASC25", "250054", "250073", "250075");

        assertNoGantryOverMenWorkingStacks("ASC25", "250234", "250214", "250196");

        assertGantryOverMenWorkingStacks("ASC25", "250113", "250116", "250073");

        assertGantryOverMenWorkingStacks("ASC25", "250214", "250215", "250217");

    }

    public void testMwAreaInCantileverTz() throws BizViolation {
        String fromSlot = "250075";
        String toSlot = "250271";

        assertHasNoMenWorkingStacksBetween(fromSlot, toSlot);

        String mwSlot = "250151";
        // A mark in a cantilever transfer zone slot; the pair of slots checked here must still see
        // no men working, and the count must be 0.
        setMenWorkingStatus(mwSlot);

        // Validate that there is still no MW between the slots
        assertHasNoMenWorkingStacksBetween(fromSlot, toSlot);
        assertStackStatusResultCount(0, fromSlot, toSlot);
    }

    /**
     * Finds a CHE by short name in the thread's yard. The assert makes a missing CHE fail here
     * rather than later inside the finder.
     */
    private Che getChe(String inCheName) {
        Che che = Che.findCheByShortName(inCheName, ContextHelper.getThreadYard());
        assertNotNull(che);
        return che;
    }

    /**
     * Builds a yard position from a slot name with the BASIC20 equipment length, in the current
     * thread yard, so a session must be open.
     */
    private LocPosition getLocPosition(String inSlot1) throws BizViolation {
        return LocPosition.createYardPosition(ContextHelper.getThreadYard(), inSlot1, null, EquipBasicLengthEnum.BASIC20, true);
    }

    /**
     * Passes only if the constructor throws IllegalArgumentException. If it returns an instance
     * the test fails, and any other exception type propagates and errors the test.
     */
    private void assertExceptionCreatingAscGantryImpedimentFinderInstance(Che inChe, LocPosition inFromPos, LocPosition inToPos) {
        try {
            AscGantryImpedimentFinder impedimentFinder = new AscGantryImpedimentFinder(inChe, inFromPos, inToPos);
            assertNull(impedimentFinder);
            fail("Expecting an exception");
        } catch (IllegalArgumentException inEx) {
            LOGGER.info("Exception " + inEx);
            assertNotNull(inEx);
        }
    }

    /**
     * Resolves both slots to bins, runs the static query, then paints a diagnostic image. An
     * IOException while drawing is only logged, so it never changes the returned result.
     */
    private boolean hasMenWorkingBetween(String inFromSlot, String inToSlot) throws BizViolation {
        startHibernateAtYard1111();
        LocPosition fromPos = getLocPosition(inFromSlot);
        LocPosition toPos = getLocPosition(inToSlot);
        boolean hasMenWorking = hasMenWorkingStatusInBetween(fromPos.getPosBin(), toPos.getPosBin());
        try {
            drawGeometries(fromPos.getPosBin(), toPos.getPosBin());
        } catch (IOException inEx) {
            LOGGER.error("Error writing geometry file");
        }
        endHibernate();
        return hasMenWorking;
    }

    private void drawGeometries(AbstractBin inFromBin, AbstractBin inToBin) throws IOException {
        //Get respective sections and blocks for test
        AbstractBin fromSection = inFromBin.findAncestorBinAtLevel(3L);
        AbstractBin toSection = inToBin.findAncestorBinAtLevel(3L);
        assertNotNull(fromSection);
        assertNotNull(toSection);

        AbstractBin fromBlock = fromSection.findAncestorBinAtLevel(2L);
        AbstractBin toBlock = toSection.findAncestorBinAtLevel(2L);

        assertNotNull(fromBlock);
        assertNotNull(toBlock);

        // The envelope of the union is the bounding rectangle of both sections; it is painted with
        // the two section polygons on a 1200 by 400 canvas.
        Geometry totalGeometry = fromSection.getAbnPolygon().union(toSection.getAbnPolygon());
        // The file name depends only on the test name, so each call within one test overwrites the
        // image. Only the last pair checked in a test keeps its picture.
        File outputFile = new File("build/testresults/", this.getTestName() + "_geometry.png");

        GeometryPainter p = new GeometryPainter();

        p.setSize(1200, 400);
        p.addGeometry(fromSection.getAbnPolygon());
        p.addGeometry(toSection.getAbnPolygon());
        p.addGeometry(totalGeometry.getEnvelope());


        BufferedImage bi = p.paintToBufferedImage();
        ImageIO.write(bi, "png", outputFile);
    }

    private boolean hasMenWorkingStatusInBetween(AbstractBin inFromBin, AbstractBin inToBin) {
        // True as soon as the query returns one or more stack entries.
        return !getMenWorkingStatusBetween(inFromBin, inToBin).isEmpty();
    }

    private Map<String, String> getMenWorkingStatusBetween(AbstractBin inFromBin, AbstractBin inToBin) {
        // Static query that needs no CHE. The map holds one entry per men-working stack found, and
        // callers use its size as the count.
        return AscGantryImpedimentFinder.getMenWorkingStackStatusForStacksBetween(inFromBin, inToBin);
    }

    private void assertHasNoMenWorkingStacksBetween(String inFromSlot, String inToSlot) throws BizViolation {
        // Both directions are checked, so the query must give the same answer for from-to and
        // to-from. Each direction runs in its own session and redraws the image.
        assertFalse(String.format(NO_MEN_WORKING_STATUS, inFromSlot, inToSlot), hasMenWorkingBetween(inFromSlot, inToSlot));
        assertFalse(String.format(NO_MEN_WORKING_STATUS, inToSlot, inFromSlot), hasMenWorkingBetween(inToSlot, inFromSlot));
    }

    private void assertHasMenWorkingStacksBetween(String inFromSlot, String inToSlot) throws BizViolation {
        // Requires men working to be found in both directions.
        assertTrue(String.format(HAS_MEN_WORKING_STATUS, inFromSlot, inToSlot), hasMenWorkingBetween(inFromSlot, inToSlot));
        assertTrue(String.format(HAS_MEN_WORKING_STATUS, inToSlot, inFromSlot), hasMenWorkingBetween(inToSlot, inFromSlot));
    }

    private void assertNoGantryOverMenWorkingStacks(String inCheName, String inCheLastKnownPos, String inFromPos, String inToPos) throws BizViolation {
        // Wraps the finder-based check with the given last-known position, from slot and to slot,
        // and expects false.
        assertFalse("Expecting FALSE", ascGantryOverMenWorkingStatus(inCheName, inCheLastKnownPos, inFromPos, inToPos));
    }

    private void assertGantryOverMenWorkingStacks(String inCheName, String inCheLastKnownPos, String inFromPos, String inToPos) throws BizViolation {
        // Same check, but expects true.
        assertTrue("Expecting TRUE", ascGantryOverMenWorkingStatus(inCheName, inCheLastKnownPos, inFromPos, inToPos));
    }

    private boolean ascGantryOverMenWorkingStatus(String inCheName, String inCheLastKnownPos, String inFromPos, String inToPos) throws BizViolation {
        startHibernateAtYard1111();
        //Set Che LastKnownLocPos
        Che che = getChe(inCheName);
        // The literal "Unknown" gives LocPosition's unknown position, null clears the CHE's
        // last-known position, and any other string is read as a slot name.
        if (UNKNOWN.equals(inCheLastKnownPos)) {
            che.setCheLastKnownLocPos(LocPosition.getUnknownPosition());
        } else if (inCheLastKnownPos != null) {
            che.setCheLastKnownLocPos(getLocPosition(inCheLastKnownPos));
        } else {
            che.setCheLastKnownLocPos(null);
        }

        // The finder is built only after the CHE's last-known position has been set, within the
        // same session.
        AscGantryImpedimentFinder finder = new AscGantryImpedimentFinder(che, getLocPosition(inFromPos), getLocPosition(inToPos));
        boolean hasMwStacks = finder.ascGantryOverMenWorkingStatus();
        endHibernate();
        return hasMwStacks;
    }

    /**
     * Checks the map size in the from-to direction only, unlike the has/has-no asserts, which
     * check both directions.
     */
    private void assertStackStatusResultCount(int inExpected, String inFromSlot, String inToSlot) throws BizViolation {
        startHibernateAtYard1111();
        LocPosition fromPos = getLocPosition(inFromSlot);
        LocPosition toPos = getLocPosition(inToSlot);
        Map<String, String> stackStatus = getMenWorkingStatusBetween(fromPos.getPosBin(), toPos.getPosBin());
        assertEquals("Found stack status count matches the expected count", inExpected, stackStatus.size());
        endHibernate();
    }

    /**
     * Resolves every slot to its bin in one session, then marks them all before the session ends;
     * with no arguments nothing is marked.
     */
    private void setMenWorkingStatus(String... inSlots) throws BizViolation {
        startHibernateAtYard1111();
        List<AbstractBin> bins = new ArrayList<AbstractBin>();

        for (String slot : inSlots) {
            LocPosition pos = getLocPosition(slot);
            bins.add(pos.getPosBin());
        }

        setMenWorkingStatus(bins);
        endHibernate();
    }

    /**
     * Marks each bin in list order through StackStatusUtils.
     */
    private void setMenWorkingStatus(List<AbstractBin> inYardStacks) {
        for (AbstractBin bin : inYardStacks) {
            StackStatusUtils.markStackAsMenWorking(bin);
        }
    }

    /**
     * A CHE that is not found is skipped without failing, unlike getChe, which asserts.
     */
    private void resetCheLastKnownPos(String inCheName) {
        Che che = Che.findCheByShortName(inCheName, ContextHelper.getThreadYard());
        if (che != null) {
            che.setCheLastKnownLocPos(LocPosition.getUnknownPosition());
        }
    }

    /**
     * Resets the three ASC CHEs named by the builders in initAscBlockAndTz, all in one session.
     */
    private void resetCheLastKnownPos() {
        startHibernateAtYard1111();
        resetCheLastKnownPos("ASC27");
        resetCheLastKnownPos("ASC25");
        resetCheLastKnownPos("ASC29");
        endHibernate();
    }
    
    /**
     * Covers all nine blocks: three ASC blocks and two transfer zones each.
     */
    private void purgeStackStatus() {
        startHibernateAtYard1111();
        purgeStackStatus(EL_ASC_BLOCK_NAME);
        purgeStackStatus(EL_LS_WTZ_NAME);
        purgeStackStatus(EL_WS_WTZ_NAME);
        purgeStackStatus(SL_ASC_BLOCK_NAME);
        purgeStackStatus(SL_LS_TTZ_NAME);
        purgeStackStatus(SL_WS_TTZ_NAME);
        purgeStackStatus(EL_ASC_BLOCK_STZ);
        purgeStackStatus(EL_LS_STZ_NAME);
        purgeStackStatus(EL_WS_STZ_NAME);
        endHibernate();
    }
    
    /**
     * Clears the allowed move kinds for the same nine blocks; purgeStackBlocksAndDescendents calls
     * this before deleting any block.
     */
    private void purgeMoveKindAllowed() {
        startHibernateAtYard1111();
        purgeMoveKindAllowed(EL_ASC_BLOCK_NAME);
        purgeMoveKindAllowed(EL_LS_WTZ_NAME);
        purgeMoveKindAllowed(EL_WS_WTZ_NAME);
        purgeMoveKindAllowed(SL_ASC_BLOCK_NAME);
        purgeMoveKindAllowed(SL_LS_TTZ_NAME);
        purgeMoveKindAllowed(SL_WS_TTZ_NAME);
        purgeMoveKindAllowed(EL_ASC_BLOCK_STZ);
        purgeMoveKindAllowed(EL_LS_STZ_NAME);
        purgeMoveKindAllowed(EL_WS_STZ_NAME);
        endHibernate();
    }

    private void initAscBlockAndTz() {
        // Each block is described by AscBlockData with its transfer zone names and CHE name, then
        // built by its own AscBlockBuilder.
        startHibernateAtYard1111();        
        // Side loading ASC block with cantilever (transtainer) TZs
        final AscBlockData ascBlockWithTranstainerTz = new AscBlockData(SL_ASC_BLOCK_NAME)
                .setWsCantileverTzName(SL_WS_TTZ_NAME)
                .setLsCantileverTzName(SL_LS_TTZ_NAME)
                .setCheName("ASC25");

        // The cantilever transfer zone names set on the block data are paired with the cantilever
        // property setters. The wheeled and straddle blocks instead use the plain water side and
        // land side setters.
        AscBlockBuilder builder = new AscBlockBuilder().addBlock(ascBlockWithTranstainerTz)
                .setStowageBlockProperties(getAscBlockProperties())
                .setWsCantileverTzBlockProperties(getDefaultWsCantileverTranstainerTzBlockProperties())
                .setLsCantileverTzBlockProperties(getDefaultLsCantileverTranstainerTzBlockProperties());

        builder.build();


        // End loading ASC block with wheeled TZs
        final AscBlockData ascBlockWithWheeledTz = new AscBlockData(EL_ASC_BLOCK_NAME)
                .setWsTzName(EL_WS_WTZ_NAME, null)
                .setLsTzName(EL_LS_WTZ_NAME)
                .setCheName("ASC27");

        // A new builder is created for each block rather than reusing the previous one.
        builder = new AscBlockBuilder()
                .addBlock(ascBlockWithWheeledTz)
                .setStowageBlockProperties(getEndLoadingAscBlockProperties())
                .setWsTzBlockProperties(getDefaultWsWheeledTzBlockProperties())
                .setLsTzBlockProperties(getDefaultLsWheeledTzBlockProperties());

        builder.build();


        // End loading ASC block with straddle TZs
        final AscBlockData ascBlockWithStraddleTz = new AscBlockData(EL_ASC_BLOCK_STZ)
                .setWsTzName(EL_WS_STZ_NAME, null)
                .setLsTzName(EL_LS_STZ_NAME)
                .setCheName("ASC29");

        // The straddle block shares the end loading stowage properties with the wheeled block;
        // only its transfer zone properties differ.
        builder = new AscBlockBuilder()
                .addBlock(ascBlockWithStraddleTz)
                .setStowageBlockProperties(getEndLoadingAscBlockProperties())
                .setWsTzBlockProperties(getDefaultWsStraddleTzBlockProperties())
                .setLsTzBlockProperties(getDefaultLsStraddleTzBlockProperties());

        builder.build();
        endHibernate();
    }

    /**
     * Runs in three sessions: move the ASC blocks, place the six transfer zones beside them, then
     * rotate the straddle zones.
     */
    private void updateStackPolygons() {
        startHibernateAtYard1111();
        StackBlock endLoadingAscBlock = StackBlock.findStackBlock(EL_ASC_BLOCK_NAME);
        StackBlock sideLoadingAscBlock = StackBlock.findStackBlock(SL_ASC_BLOCK_NAME);
        StackBlock straddleEndLoadAscBlock = StackBlock.findStackBlock(EL_ASC_BLOCK_STZ);

        // One FieldChanges with row width DEFAULT_BAY_SIZE and column width DEFAULT_COL_SIZE is
        // applied to all three ASC blocks.
        FieldChanges ascBlockFieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
        ascBlockFieldChanges.setFieldChange(YardField.STKBLK_DEFAULT_ROW_WIDTH_CM, DEFAULT_BAY_SIZE);
        ascBlockFieldChanges.setFieldChange(YardField.STKBLK_DEFAULT_COL_WIDTH_CM, DEFAULT_COL_SIZE);

        // The origins are (0,0), (0,5000) and (0,10000): they differ only in the second
        // coordinate, keeping the three blocks 5000 apart.
        getYardManager().updateStackBlock(endLoadingAscBlock, ascBlockFieldChanges, 0.0, 0.0);
        getYardManager().updateStackBlock(sideLoadingAscBlock, ascBlockFieldChanges, 0.0, 5000.0);
        getYardManager().updateStackBlock(straddleEndLoadAscBlock, ascBlockFieldChanges, 0.0, 10000.0);
        endHibernate();

        startHibernateAtYard1111();
        // Wheeled TZ ASC block: EL block property
        endLoadingAscBlock = StackBlock.findStackBlock(EL_ASC_BLOCK_NAME);

        StackBlock endLoadingLandSideTz = StackBlock.findStackBlock(EL_LS_WTZ_NAME);
        StackBlock endLoadingWaterSideTz = StackBlock.findStackBlock(EL_WS_WTZ_NAME);


        // Row and column widths are copied from the land side zone so the update keeps its own
        // sizes. The same FieldChanges is reused for the water side zone.
        FieldChanges wheeledTzFieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
        wheeledTzFieldChanges.setFieldChange(YardField.STKBLK_DEFAULT_ROW_WIDTH_CM,
                endLoadingLandSideTz.getStkblkDefaultRowWidthCm());
        wheeledTzFieldChanges.setFieldChange(YardField.STKBLK_DEFAULT_COL_WIDTH_CM,
                endLoadingLandSideTz.getStkblkDefaultColWidthCm());

        // Land side goes on the low-row end and water side on the high-row end, matching the
        // associations given to the builder's wheeled properties.
        updateTzBlockPolygon(endLoadingAscBlock, endLoadingLandSideTz, TZBlockAssociationEnum.ROWLOW, wheeledTzFieldChanges);
        updateTzBlockPolygon(endLoadingAscBlock, endLoadingWaterSideTz, TZBlockAssociationEnum.ROWHIGH, wheeledTzFieldChanges);


        // Cantilever Tz ASC block: SIDE LOADING block property
        sideLoadingAscBlock = StackBlock.findStackBlock(SL_ASC_BLOCK_NAME);
        StackBlock sideLoadingLandSideTz = StackBlock.findStackBlock(SL_LS_TTZ_NAME);
        StackBlock sideLoadingWaterSideTz = StackBlock.findStackBlock(SL_WS_TTZ_NAME);

        // Widths are copied from the land side cantilever zone, as for the wheeled pair.
        FieldChanges transtainerFc = YardTestUtils.getDefaultTranstainerTZBlockFieldChanges();
        transtainerFc.setFieldChange(YardField.STKBLK_DEFAULT_ROW_WIDTH_CM,
                sideLoadingLandSideTz.getStkblkDefaultRowWidthCm());
        transtainerFc.setFieldChange(YardField.STKBLK_DEFAULT_COL_WIDTH_CM,
                sideLoadingLandSideTz.getStkblkDefaultColWidthCm());

        // The side loading block attaches its zones on the column axis, so they are shifted in y
        // rather than x.
        updateTzBlockPolygon(sideLoadingAscBlock, sideLoadingLandSideTz, TZBlockAssociationEnum.COLLOW, transtainerFc);
        updateTzBlockPolygon(sideLoadingAscBlock, sideLoadingWaterSideTz, TZBlockAssociationEnum.COLHIGH, transtainerFc);


        // Straddle TZ ASC block: EL block property
        straddleEndLoadAscBlock = StackBlock.findStackBlock(EL_ASC_BLOCK_STZ);
        StackBlock landSideStraddleTz = StackBlock.findStackBlock(EL_LS_STZ_NAME);
        StackBlock waterSideStraddleTz = StackBlock.findStackBlock(EL_WS_STZ_NAME);

        // Widths are copied from the land side straddle zone, as for the other pairs.
        FieldChanges straddleTzFc = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
        straddleTzFc.setFieldChange(YardField.STKBLK_DEFAULT_ROW_WIDTH_CM,
                landSideStraddleTz.getStkblkDefaultRowWidthCm());
        straddleTzFc.setFieldChange(YardField.STKBLK_DEFAULT_COL_WIDTH_CM,
                landSideStraddleTz.getStkblkDefaultColWidthCm());

        // Same row-end placement as the wheeled zones, before the rotation below.
        updateTzBlockPolygon(straddleEndLoadAscBlock, landSideStraddleTz, TZBlockAssociationEnum.ROWLOW, straddleTzFc);
        updateTzBlockPolygon(straddleEndLoadAscBlock, waterSideStraddleTz, TZBlockAssociationEnum.ROWHIGH, straddleTzFc);
        endHibernate();

        // Rotate the straddle TZ blocks once
        startHibernateAtYard1111();
        // Found again in a fresh session so the rotation works on the polygons saved by the
        // updates above.
        landSideStraddleTz = StackBlock.findStackBlock(EL_LS_STZ_NAME);
        waterSideStraddleTz = StackBlock.findStackBlock(EL_WS_STZ_NAME);

        // Rotation happens only while the land side zone has no rotation recorded, so a zone that
        // is already rotated is not turned again.
        if (landSideStraddleTz.getBlockRotation() == null) {
            // The land side zone turns +90 degrees about its bounding box corner at minimum x and
            // minimum y.
            Envelope env = landSideStraddleTz.getAbnPolygon().getEnvelopeInternal();
            Coordinate coordinate = new Coordinate(env.getMinX(), env.getMinY());
            GeometryFactory gf = new GeometryFactory();
            Point point = gf.createPoint(coordinate);

            getYardManager().rotateBinAndDescendants(landSideStraddleTz, 90.0, point);

            // The water side zone turns -90 degrees about its corner at maximum x and minimum y,
            // the opposite direction.
            env = waterSideStraddleTz.getAbnPolygon().getEnvelopeInternal();
            coordinate = new Coordinate(env.getMaxX(), env.getMinY());
            point = gf.createPoint(coordinate);

            getYardManager().rotateBinAndDescendants(waterSideStraddleTz, -90.0, point);
        }
        endHibernate();
    }

    /**
     * Builds a layout view of a stack block from its row, column and tier ranges, cast to int. The
     * bay step is row width plus row spacing, the cell step is column width plus column spacing,
     * and each tier is DEFAULT_TIER_SIZE. For example, an ASC block with row width 609.6 and row
     * spacing s has a bay step of 609.6 + s.
     */
    private static IAscBlock getAscBlock(@NotNull final StackBlock inStackBlock, @NotNull final TZBlockAssociationEnum inTzEnum) {
        int minRow = (int) inStackBlock.getMinRow();
        int maxRow = (int) inStackBlock.getMaxRow();
        int minCol = (int) inStackBlock.getMinColumn();
        int maxCol = (int) inStackBlock.getMaxColumn();

        final BasicAscBlockAxis bayAxis = new BasicAscBlockAxis(
                minRow, maxRow, inStackBlock.getStkblkDefaultRowWidthCm() + inStackBlock.getStkblkDefaultRowSpacingCm());

        final BasicAscBlockAxis cellAxis = new BasicAscBlockAxis(
                minCol, maxCol, inStackBlock.getStkblkDefaultColWidthCm() + inStackBlock.getStkblkDefaultColSpacingCm());
        final BasicAscBlockAxis tierAxis = new BasicAscBlockAxis(
                (int)inStackBlock.getMinTier(), (int)inStackBlock.getMaxTier(), DEFAULT_TIER_SIZE);

        return new BasicAscBlock(inStackBlock.getBlockName(), inTzEnum, bayAxis, cellAxis, tierAxis);
    }

    private static AscBlockProperties getAscBlockProperties() {
        // Field changes for the block and section, plus four integer dimensions passed through to
        // the builder.
        return new AscBlockProperties(
                YardTestUtils.getDefaultAscBlockFieldChanges(),
                YardTestUtils.getDefaultAscSectionFieldChanges(),
                1, 20, 2, 6);
    }

    /**
     * The association COLLOW must match the one updateStackPolygons later passes to
     * updateTzBlockPolygon for this zone. Land side zones get receival, delivery and yard moves.
     */
    private static TzBlockProperties getDefaultLsCantileverTranstainerTzBlockProperties() {
        return new TzBlockProperties(
                YardTestUtils.getDefaultTranstainerTZBlockFieldChanges(),
                YardTestUtils.getDefaultTranstainerTZSectionFieldChanges(),
                1, 20, 1, 1, TZBlockAssociationEnum.COLLOW,
                LS_MOVE_KIND, false);
    }

    /**
     * COLHIGH, also matched in updateStackPolygons. Water side zones get vessel load, vessel
     * discharge and yard moves.
     */
    private static TzBlockProperties getDefaultWsCantileverTranstainerTzBlockProperties() {
        return new TzBlockProperties(
                YardTestUtils.getDefaultTranstainerTZBlockFieldChanges(),
                YardTestUtils.getDefaultTranstainerTZSectionFieldChanges(),
                1, 20, 7, 7, TZBlockAssociationEnum.COLHIGH,
                WS_MOVE_KIND, false);
    }

    /**
     * Shares field changes with getAscBlockProperties and differs only in the four integer
     * dimensions.
     */
    private static AscBlockProperties getEndLoadingAscBlockProperties() {
        return new AscBlockProperties(
                YardTestUtils.getDefaultAscBlockFieldChanges(),
                YardTestUtils.getDefaultAscSectionFieldChanges(),
                2, 20, 1, 6);
    }

    private static TzBlockProperties getDefaultLsWheeledTzBlockProperties() {
        // ROWLOW, matching the land side wheeled placement in updateStackPolygons.
        return new TzBlockProperties(
                YardTestUtils.getDefaultWheeledTZBlockFieldChanges(),
                YardTestUtils.getDefaultWheeledTZSectionFieldChanges(),
                1, 1, 1, 6, TZBlockAssociationEnum.ROWLOW,
                LS_MOVE_KIND, false);
    }

    private static TzBlockProperties getDefaultWsWheeledTzBlockProperties() {
        // ROWHIGH, matching the water side wheeled placement.
        return new TzBlockProperties(
                YardTestUtils.getDefaultWheeledTZBlockFieldChanges(),
                YardTestUtils.getDefaultWheeledTZSectionFieldChanges(),
                21, 21, 1, 6, TZBlockAssociationEnum.ROWHIGH,
                WS_MOVE_KIND, false);
    }

    private static TzBlockProperties getDefaultLsStraddleTzBlockProperties() {
        // Starts from a new set of default straddle field changes and overrides two label fields.
        // The water side method sets the same two values.
        final FieldChanges straddleBlockFc = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
        straddleBlockFc.setFieldChange(YardField.AYBLK_LABEL_U_I_FULL_POSITION, "B2R3.T1");
        straddleBlockFc.setFieldChange(YardField.AYBLK_LABEL_SCHEME_HOST, "B2R3");
        return new TzBlockProperties(
                straddleBlockFc,
                YardTestUtils.getDefaultStraddleTZSectionFieldChanges(),
                1, 5, 1, 1, TZBlockAssociationEnum.ROWLOW,
                LS_MOVE_KIND, false);
    }

    private static TzBlockProperties getDefaultWsStraddleTzBlockProperties() {
        final FieldChanges straddleBlockFc = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
        straddleBlockFc.setFieldChange(YardField.AYBLK_LABEL_U_I_FULL_POSITION, "B2R3.T1");
        straddleBlockFc.setFieldChange(YardField.AYBLK_LABEL_SCHEME_HOST, "B2R3");
        // Differs from the land side straddle properties only in the integer range, the ROWHIGH
        // association and the water side move kinds.
        return new TzBlockProperties(
                straddleBlockFc,
                YardTestUtils.getDefaultStraddleTZSectionFieldChanges(),
                21, 25, 1, 1, TZBlockAssociationEnum.ROWHIGH,
                WS_MOVE_KIND, false);
    }


    /**
     * Moves a transfer zone block beside its ASC block. For ROWLOW, shift x = -(zone bay length) -
     * DEFAULT_BAY_SIZE - half the ASC row width, and shift y = -half the ASC column width. With
     * the ASC widths set in updateStackPolygons (609.6 and 280), that is x = -L - 914.4 and y =
     * -140.
     */
    private static void updateTzBlockPolygon(StackBlock inAscBlock, StackBlock inTzBlock, TZBlockAssociationEnum inTzEnum,
                                             FieldChanges inTzBlockFieldChanges) {
        // The shift is worked out in the ASC block's own coordinate frame; the inverse transform
        // maps it into the coordinates updateStackBlock takes as the zone's origin.
        AscBinModelCoordinateTransform transform = AscSchedulerUtils.createCoordinateTransformForStackBlock(inAscBlock);
        AffineTransformation inverse = transform.getInverse();

        // Both layout views get the same association; only their axis lengths are used below.
        IAscBlock stowageBlock = getAscBlock(inAscBlock, inTzEnum);
        IAscBlock tzBlock = getAscBlock(inTzBlock, inTzEnum);

        final Coordinate tzShift = new Coordinate();

        // Shift along the bay or cell axis depending on the TZ association
        if (TZBlockAssociationEnum.ROWLOW.equals(inTzEnum)) {
            // On the low side the zone ends before the ASC block starts, so its own length sets
            // the offset. On the high side the ASC block's length sets it. Each adds one bay or
            // column of gap.
            tzShift.x = -tzBlock.getBayAxis().getTotalLength() - DEFAULT_BAY_SIZE;
        } else if (TZBlockAssociationEnum.ROWHIGH.equals(inTzEnum)) {
            tzShift.x = stowageBlock.getBayAxis().getTotalLength() + DEFAULT_BAY_SIZE;
        } else if (TZBlockAssociationEnum.COLHIGH.equals(inTzEnum)) {
            tzShift.y = stowageBlock.getCellAxis().getTotalLength() + DEFAULT_COL_SIZE;
        } else if (TZBlockAssociationEnum.COLLOW.equals(inTzEnum)) {
            tzShift.y = -tzBlock.getCellAxis().getTotalLength() - DEFAULT_COL_SIZE;
        }


        tzShift.x -= (inAscBlock.getStkblkDefaultRowWidthCm() * 0.5); // to shift min x of transfer zone block, rather than having default rowWidth as center
        tzShift.y -= (inAscBlock.getStkblkDefaultColWidthCm() * 0.5); // to shift min y of transfer zone block, rather than having default colWidth as center

        final Coordinate tzAnchor = new Coordinate();

        // Maps the local shift into the anchor through the inverse transform.
        inverse.transform(tzShift, tzAnchor);
        // The anchor becomes the zone's origin, and the zone's widths come from the passed field
        // changes.
        getYardManager().updateStackBlock(inTzBlock, inTzBlockFieldChanges, tzAnchor.x, tzAnchor.y);

        LOGGER.debug("updated stack block representing transfer zone of : " + inTzBlock);
    }

    /**
     * Order per block: collect the owned object keys and clear foreign keys in one session, remove
     * bin ancestors in a second, then delete the objects in a third. Allowed move kinds are purged
     * before any of this.
     */
    private void purgeStackBlocksAndDescendents(String... inBlocksNames) {
        purgeMoveKindAllowed();
        HibernateApi hapi = Roastery.getHibernateApi();
        for (String blockName : inBlocksNames) {
            startHibernateAtYard1111();
            StackBlock block = StackBlock.findStackBlock(blockName);
            if (block != null) {
                List<HibernatingObjRef> keysForObjectsToDelete = new ArrayList<HibernatingObjRef>();
                // Keys are gathered in delete order before the foreign keys are cleared, so the
                // deletion loop can follow that order.
                block.addOwnedObjectKeysToListInDeleteOrder(keysForObjectsToDelete, false);
                block.clearFKRefsBeforeDelete();
                endHibernate();

                // Ancestor rows for the block's stacks, sections and the block itself are removed
                // in their own session before the owned objects are deleted.
                purgeBinAncestors(blockName);
                startHibernateAtYard1111();

                // Each object is loaded again by class and key in the new session; objects that
                // are already gone come back null and are skipped.
                for (HibernatingObjRef key : keysForObjectsToDelete) {
                    Serializable objGkey = key.getObjGkey();
                    Class objClass = key.getEntityClass();

                    HibernatingEntity objToDelete = (HibernatingEntity) hapi.get(objClass, objGkey);
                    if (objToDelete != null) {
                        hapi.delete(objToDelete, true);
                    }
                }
                endHibernate();
            }
        }
    }

    /**
     * Does nothing if the block does not exist.
     */
    private void purgeBinAncestors(String inBlockName) {
        startHibernateAtYard1111();
        StackBlock block = StackBlock.findStackBlock(inBlockName);
        if (block == null) {
            return;
        }

        // Ancestor rows are deleted in three batches: the block's stacks, its sections, and
        // finally the block's own key.
        Serializable[] yardStacks = YardStack.findAllYardStacksOwnedByBlock(block.getAbnGkey());
        BinAncestor.batchDeleteAncestorsForBins(Arrays.asList(yardStacks));

        Serializable[] sections = YardSection.findAllSectionGkeys(block.getAbnGkey());
        BinAncestor.batchDeleteAncestorsForBins(Arrays.asList(sections));

        BinAncestor.batchDeleteAncestorsForBins(Arrays.asList(new Serializable[]{block.getAbnGkey()}));
        endHibernate();
    }

    private void purgeStackStatus(String inStackBlockName) {
        // Delegates per-block status removal to YardTestUtils; the caller supplies the open
        // session.
        YardTestUtils.purgeStackStatusForBlock(inStackBlockName);
    }

    /**
     * Move kinds for water side transfer zones; land side zones use the next array.
     */
    private static final WiMoveKindEnum[] WS_MOVE_KIND = {WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove};
    private static final WiMoveKindEnum[] LS_MOVE_KIND = {WiMoveKindEnum.Receival, WiMoveKindEnum.Delivery, WiMoveKindEnum.YardMove};
    private static final String NO_MEN_WORKING_STATUS = "No men working status should be found between fromSlot(%s) and toSlot(%s)";
    private static final String HAS_MEN_WORKING_STATUS = "Expected men working status between fromSlot(%s) and toSlot(%s)";
    /**
     * Centimetre values: used as the ASC row and column widths in updateStackPolygons and as the
     * gap when placing transfer zones.
     */
    private static final Double DEFAULT_BAY_SIZE = 609.6;
    private static final Double DEFAULT_COL_SIZE = 280.0;
    /**
     * Fixed size of each tier in the layout views built by getAscBlock.
     */
    private static final Double DEFAULT_TIER_SIZE = 259.0;
    /**
     * Sentinel matched with equals, case-sensitively, in ascGantryOverMenWorkingStatus; null is a
     * separate case.
     */
    private static final String UNKNOWN = "Unknown";

    /**
     * Shared by all instances in the JVM and set only after the blocks are built and placed.
     */
    private static boolean _intialized = false;
    /**
     * Model passed to changeModelForYard1111 in every setUp.
     */
    private static final String YARD_MODEL = "70490";
    
    /**
     * Side loading ASC block with cantilever transfer zones; initAscBlockAndTz uses the literal
     * "ASC25" for its CHE.
     */
    private static final String SL_ASC_BLOCK_NAME = "25ASC";
    private static final String SL_ASC_CHE_NAME = "ASC25";
    private static final String SL_WS_TTZ_NAME = "25SWS";
    private static final String SL_LS_TTZ_NAME = "25SLS";

    /**
     * End loading ASC block with wheeled transfer zones; EL_ASC_CHE_NAME is used by the tests with
     * a null position or a null to-position.
     */
    private static final String EL_ASC_BLOCK_NAME = "27ASC";
    private static final String EL_ASC_CHE_NAME = "ASC27";
    private static final String EL_WS_WTZ_NAME = "27EWS";
    private static final String EL_LS_WTZ_NAME = "27ELS";

    /**
     * End loading ASC block with straddle transfer zones, which updateStackPolygons rotates.
     */
    private static final String EL_ASC_BLOCK_STZ = "29ASC";
    private static final String EL_ASC_CHE_STZ = "ASC29";
    private static final String EL_WS_STZ_NAME = "29EWS";
    private static final String EL_LS_STZ_NAME = "29ELS";
    
    /**
     * Logs caught constructor exceptions and image write failures.
     */
    private static final Logger LOGGER = Logger.getLogger(HasMenWorkingStatusSaTestSuite.class);
}
