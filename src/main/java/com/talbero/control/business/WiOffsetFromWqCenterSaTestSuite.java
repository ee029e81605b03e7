/*
 * Checks the control manager's offset, in centimetres, of a work instruction from the centre of
 * its work queue. Each test berths the test vessel visit with its starboard or port side
 * alongside, plans load or discharge work instructions at given vessel positions, and asserts
 * whether the offset is +305, 0 or -305. The setup builds the berths, vessel visit, crane and bin
 * model once per run, guarded by a static flag. For every test it also deletes berthings, moves
 * and test units. Each planning helper opens and closes its own Hibernate session and returns
 * primary keys. The checks then reload the work instructions in a later session, so a berthing
 * must exist before any check runs.
 */
package com.talbero.control.business;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.vessel.VesselDataLayoutFor3C;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.vessel.business.operation.ShipBinModel;
import com.talbero.vessel.business.operation.ShipBinModelTestUtils;
import com.talbero.vessel.business.operation.VesselClass;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.vessel.business.schedule.VesselVisitDetails;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This test case tests findWiOffsetFromWqCenterInCm() method from ControlManager.
 *
 */
@SuppressWarnings({"UnusedDeclaration"})
public class WiOffsetFromWqCenterSaTestSuite extends BaseMockEciControlTestCase {

    // The name is passed straight to the base test case, which uses it to pick the test method to
    // run.
    public WiOffsetFromWqCenterSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }


    // Plans a single 20', a twin pair of 20's, a tandem pair of 40's and a twin-of-twins set of
    // four 20's, all while berthed starboard. It checks their offsets, then re-berths portside and
    // checks the same work instructions again, expecting every non-zero sign to flip.
    public void testWiOffsetFromWqCenter() throws BizViolation {
        // The berthing has to exist before the checks, because each check reads it back through
        // getLastBerthing.
        berthVesselStarboard();
        // Single 20 load
        Serializable       wiGkey       = planSingleLoad20("250282");
        // Twin 20 load
        Serializable[] wiGkeysTwin = planTwinLoad("250482", "270482");
        // All four positions end in the same four digits, and the two work instructions are linked
        // as tandem only, with no twins.
        Serializable[] wiGkeysTandem      = planTandem("220682", "220882");
        // This is the four-argument overload: work instructions 1 and 2 become one twin pair, 3
        // and 4 another, and the two pairs are linked as tandem.
        Serializable[] wiGkeysQuad      = planTandem("330482", "350482", "330682", "350682");
        // The planning helpers have closed their sessions, so a new session is opened and every
        // entity below is reloaded by key or looked up by id.
        startHibernateAtYard1111();
        CarrierVisit cv = CarrierVisit.findVesselVisit(ContextHelper.getThreadFacility(), CV_ID);
        VesselVisitDetails vvd  = VesselVisitDetails.resolveVvdFromCv(cv);
        assertNotNull(vvd);
        // Only one berthing exists at this point, because setUp deleted every VesselVisitBerthing
        // before the test.
        VesselVisitBerthing visitBerthing = vvd.getLastBerthing();

        // Single 20 offset verification at starboard
        WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
        // 305 cm is ten feet (304.8 cm) rounded, so a single 20' in bay 25 sits ten feet to one
        // side of the queue centre when berthed starboard.
        assertLongEquals("Wrong offset", OFFSET_TEN_FT_POSITIVE_VALUE, _controlManager.findWiOffsetFromWqCenterInCm(wi, visitBerthing));

        // Twin 20 offset verification at starboard
        WorkInstruction wiTwin1 = WorkInstruction.hydrate(wiGkeysTwin[0]);
        WorkInstruction wiTwin2 = WorkInstruction.hydrate(wiGkeysTwin[1]);

        // The two halves of a twin get opposite signs of equal size: the first position is on the
        // positive side and its partner on the negative side.
        assertLongEquals("Wrong offset", OFFSET_TEN_FT_POSITIVE_VALUE, _controlManager.findWiOffsetFromWqCenterInCm(wiTwin1, visitBerthing));
        assertLongEquals("Wrong offset", OFFSET_TEN_FT_NEGATIVE_VALUE, _controlManager.findWiOffsetFromWqCenterInCm(wiTwin2, visitBerthing));

        // Tandem 40 offset verification at starboard
        WorkInstruction wiTandem1 = WorkInstruction.hydrate(wiGkeysTandem[0]);
        WorkInstruction wiTandem2 = WorkInstruction.hydrate(wiGkeysTandem[1]);

        // Both 40's of a tandem pair are expected at the centre, so the tandem link by itself
        // moves neither of them off zero.
        assertLongEquals("Wrong offset", CENTER, _controlManager.findWiOffsetFromWqCenterInCm(wiTandem1, visitBerthing));
        assertLongEquals("Wrong offset", CENTER, _controlManager.findWiOffsetFromWqCenterInCm(wiTandem2, visitBerthing));

        // Quad 20 offset
        WorkInstruction wiQuad1 = WorkInstruction.hydrate(wiGkeysQuad[0]);
        WorkInstruction wiQuad2 = WorkInstruction.hydrate(wiGkeysQuad[1]);
        WorkInstruction wiQuad3 = WorkInstruction.hydrate(wiGkeysQuad[2]);
        WorkInstruction wiQuad4 = WorkInstruction.hydrate(wiGkeysQuad[3]);
        // The expected pattern alternates +, -, +, - in the order the work instructions were
        // planned. Each twin pair therefore splits around the centre in the same way as the plain
        // twin above.
        assertLongEquals("Wrong offset", OFFSET_TEN_FT_POSITIVE_VALUE, _controlManager.findWiOffsetFromWqCenterInCm(wiQuad1, visitBerthing));
        assertLongEquals("Wrong offset", OFFSET_TEN_FT_NEGATIVE_VALUE, _controlManager.findWiOffsetFromWqCenterInCm(wiQuad2, visitBerthing));
        assertLongEquals("Wrong offset", OFFSET_TEN_FT_POSITIVE_VALUE, _controlManager.findWiOffsetFromWqCenterInCm(wiQuad3, visitBerthing));
        assertLongEquals("Wrong offset", OFFSET_TEN_FT_NEGATIVE_VALUE, _controlManager.findWiOffsetFromWqCenterInCm(wiQuad4, visitBerthing));
        // The session is closed before re-berthing, because berthVessel opens its own session.
        endHibernate();

        // Now move to portside

        berthVesselPortSide();

        startHibernateAtYard1111();
        Facility thisFacility = ContextHelper.getThreadFacility();
        assertNotNull(thisFacility);
        CarrierVisit cv2 = CarrierVisit.findVesselVisit(thisFacility, CV_ID);
        VesselVisitDetails vvd2  = VesselVisitDetails.resolveVvdFromCv(cv2);
        assertNotNull(vvd2);
        // getLastBerthing now has to return the portside berthing just created, not the starboard
        // one from earlier in this test.
        VesselVisitBerthing visitBerthing2 = vvd2.getLastBerthing();

        // Single 20 offset verification at portside
        WorkInstruction wi2 = WorkInstruction.hydrate(wiGkey);
        // With the port side alongside, the same single 20' flips from +305 to -305.
        assertLongEquals("Wrong offset", OFFSET_TEN_FT_NEGATIVE_VALUE, _controlManager.findWiOffsetFromWqCenterInCm(wi2, visitBerthing2));

        // Twin 20 offset verification at portside
        WorkInstruction wiTwin12 = WorkInstruction.hydrate(wiGkeysTwin[0]);
        WorkInstruction wiTwin22 = WorkInstruction.hydrate(wiGkeysTwin[1]);

        // Both twin halves swap sign compared with starboard, while their sizes stay the same.
        assertLongEquals("Wrong offset", OFFSET_TEN_FT_NEGATIVE_VALUE, _controlManager.findWiOffsetFromWqCenterInCm(wiTwin12, visitBerthing2));
        assertLongEquals("Wrong offset", OFFSET_TEN_FT_POSITIVE_VALUE, _controlManager.findWiOffsetFromWqCenterInCm(wiTwin22, visitBerthing2));

        WorkInstruction wiTandem12 = WorkInstruction.hydrate(wiGkeysTandem[0]);
        WorkInstruction wiTandem22 = WorkInstruction.hydrate(wiGkeysTandem[1]);

        // Tandem 40's stay centred whichever side is alongside.
        assertLongEquals("Wrong offset", CENTER, _controlManager.findWiOffsetFromWqCenterInCm(wiTandem12, visitBerthing2));
        assertLongEquals("Wrong offset", CENTER, _controlManager.findWiOffsetFromWqCenterInCm(wiTandem22, visitBerthing2));

        WorkInstruction wiQuad12 = WorkInstruction.hydrate(wiGkeysQuad[0]);
        WorkInstruction wiQuad22 = WorkInstruction.hydrate(wiGkeysQuad[1]);
        WorkInstruction wiQuad32 = WorkInstruction.hydrate(wiGkeysQuad[2]);
        WorkInstruction wiQuad42 = WorkInstruction.hydrate(wiGkeysQuad[3]);
        // This is the starboard pattern reversed: -, +, -, +.
        assertLongEquals("Wrong offset", OFFSET_TEN_FT_NEGATIVE_VALUE, _controlManager.findWiOffsetFromWqCenterInCm(wiQuad12, visitBerthing2));
        assertLongEquals("Wrong offset", OFFSET_TEN_FT_POSITIVE_VALUE, _controlManager.findWiOffsetFromWqCenterInCm(wiQuad22, visitBerthing2));
        assertLongEquals("Wrong offset", OFFSET_TEN_FT_NEGATIVE_VALUE, _controlManager.findWiOffsetFromWqCenterInCm(wiQuad32, visitBerthing2));
        assertLongEquals("Wrong offset", OFFSET_TEN_FT_POSITIVE_VALUE, _controlManager.findWiOffsetFromWqCenterInCm(wiQuad42, visitBerthing2));
        endHibernate();
    }

    // Uses three adjacent positions (bay 25, bay 26 and bay 27), with a 20', a 40' and a 20'. It
    // shows that the odd bays on either side of an even 40' bay fall on opposite sides of the
    // centre.
    public void testWiOffsetFromWqCenterForEvenAndOddAdjacentBaysForLoad() throws BizViolation {
        // There is only a starboard berthing in this test, so its key is read once and reused by
        // every check.
        berthVesselStarboard();
        String[]        vesselPositions = { "250282", "260282", "270282" };
        startHibernateAtYard1111();
        CarrierVisit cv = CarrierVisit.findVesselVisit(ContextHelper.getThreadFacility(), CV_ID);
        VesselVisitDetails vvd  = VesselVisitDetails.resolveVvdFromCv(cv);
        assertNotNull("vvd is null", vvd);
        VesselVisitBerthing visitBerthing = vvd.getLastBerthing();
        // Only the key is kept, and the berthing is reloaded inside each later session through
        // _hibernateApi.load, so no entity is carried past endHibernate.
        Long vvbGkey = visitBerthing.getBrthgGkey();
        // The session is closed before planning, because each planning helper opens and closes its
        // own session.
        endHibernate();

        // 20' in bay 25, 10 ft positive offset from center
        Serializable wiGkeyFor20Foot1  = planSingleLoad20(vesselPositions[0]);

        startHibernateAtYard1111();
        // Each work instruction is reloaded by its key in the same session as the berthing before
        // the offset is asked for.
        assertLongEquals("Wrong offset", OFFSET_TEN_FT_POSITIVE_VALUE, _controlManager.findWiOffsetFromWqCenterInCm(WorkInstruction.hydrate(wiGkeyFor20Foot1), (VesselVisitBerthing) _hibernateApi.load(VesselVisitBerthing.class, vvbGkey)));
        endHibernate();

        // 40' in bay 26, centered
        Serializable wiGkeyFor40Foot  = planSingleLoad40(vesselPositions[1]);

        startHibernateAtYard1111();
        // A 40' in the even bay spans both neighbouring 20' bays, so it is expected at the centre
        // (0).
        assertLongEquals("Wrong offset", CENTER, _controlManager.findWiOffsetFromWqCenterInCm(WorkInstruction.hydrate(wiGkeyFor40Foot), (VesselVisitBerthing) _hibernateApi.load(VesselVisitBerthing.class, vvbGkey)));
        endHibernate();

        // 20' in bay 27, 10 ft negative offset from center
        Serializable wiGkeyFor20Foot2  = planSingleLoad20(vesselPositions[2]);

        startHibernateAtYard1111();
        // Bay 27 mirrors bay 25: it is the same ten-foot distance, on the negative side.
        assertLongEquals("Wrong offset", OFFSET_TEN_FT_NEGATIVE_VALUE, _controlManager.findWiOffsetFromWqCenterInCm(WorkInstruction.hydrate(wiGkeyFor20Foot2), (VesselVisitBerthing) _hibernateApi.load(VesselVisitBerthing.class, vvbGkey)));
        endHibernate();
    }

    // Repeats the adjacent-bay case with discharge work instructions instead of loads. The
    // expected values are the same, so for these positions the move kind does not change the
    // offset.
    public void testWiOffsetFromWqCenterForEvenAndOddAdjacentBaysForDsch() throws BizViolation {
        berthVesselStarboard();
        String[]        vesselPositions = { "250282", "260282", "270282" };
        startHibernateAtYard1111();
        CarrierVisit cv = CarrierVisit.findVesselVisit(ContextHelper.getThreadFacility(), CV_ID);
        VesselVisitDetails vvd  = VesselVisitDetails.resolveVvdFromCv(cv);
        assertNotNull("vvd is null", vvd);
        VesselVisitBerthing visitBerthing = vvd.getLastBerthing();
        // The berthing key is kept for reloading, just as in the load variant.
        Long vvbGkey = visitBerthing.getBrthgGkey();
        endHibernate();

        // 20' in bay 25, 10 ft positive offset from center
        Serializable wiGkeyFor20Foot1  = planSingleDisc20(vesselPositions[0]);

        startHibernateAtYard1111();
        assertLongEquals("Wrong offset", OFFSET_TEN_FT_POSITIVE_VALUE, _controlManager.findWiOffsetFromWqCenterInCm(WorkInstruction.hydrate(wiGkeyFor20Foot1), (VesselVisitBerthing) _hibernateApi.load(VesselVisitBerthing.class, vvbGkey)));
        endHibernate();

        // 40' in bay 26, centered
        Serializable wiGkeyFor40Foot  = planSingleDisc40(vesselPositions[1]);

        startHibernateAtYard1111();
        // A discharge 40' in bay 26 is expected at the centre, just as the load 40' is.
        assertLongEquals("Wrong offset", CENTER, _controlManager.findWiOffsetFromWqCenterInCm(WorkInstruction.hydrate(wiGkeyFor40Foot), (VesselVisitBerthing) _hibernateApi.load(VesselVisitBerthing.class, vvbGkey)));
        endHibernate();

        // 20' in bay 27, 10 ft negative offset from center
        Serializable wiGkeyFor20Foot2  = planSingleDisc20(vesselPositions[2]);

        startHibernateAtYard1111();
        assertLongEquals("Wrong offset", OFFSET_TEN_FT_NEGATIVE_VALUE, _controlManager.findWiOffsetFromWqCenterInCm(WorkInstruction.hydrate(wiGkeyFor20Foot2), (VesselVisitBerthing) _hibernateApi.load(VesselVisitBerthing.class, vvbGkey)));
        endHibernate();
    }


    // Runs before every test. The parts guarded by _testEnvInitialized happen only once per run,
    // and the purges happen every time.
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // The yard model is switched before any session opens, so that every later session works
        // against this model.
        changeModelForYard1111(YARD_MODEL_CODE);
        startHibernateAtYard1111();
        // Removes every VesselVisitBerthing left by an earlier test, so that getLastBerthing in
        // the next test only sees berthings that test creates.
        purgeVVB();
        endHibernate();


        // All this setup is done only once
        if (!_testEnvInitialized) {
            // Everything from here to the flag assignment runs only on the first setUp. The
            // results are kept in static fields, such as _cheId, for the tests that follow.
            OptimizationTestUtils.loadSystemProvidedCodeExtensions();
            AutomationTestUtils.disableWorkFlows();
            // Turn up logging for code extensions so can monitor their output
            final Logger theExtensionLogger = Logger.getLogger(AbstractExtensionCallback.class.getName());
            theExtensionLogger.setLevel(Level.DEBUG);
            ControlTestUtils.setCodeExtensionLogLevelMoreVerbose();
            // Create all vessel berths and do all berth mapping
            startHibernateAtYard1111();
            // Berths and bollards have to exist before the vessel visit is created and before
            // berthVessel names bollards on berth "DS1".
            VesselDataLayoutFor3C.create3cBerthsWithBollards();
            createTestVesselVisit();
            // The quay crane's CHE id is stored statically, because the planning helpers find the
            // point of work through it in every test.
            final Che qc3 = ControlTestUtils.initQcChe(QC_ID, QCTP);
            assertNotNull(qc3);
            _cheId = qc3.getCheId();
            endHibernate();
            // Create bin model with class link
            Long theShipBinModelGkey = ShipBinModelTestUtils.generateBinModelAndAssociateWithVesselClass(VESSEL_CLASS_ID, SHIP_FILE_LOCATION);
            assertNotNull(theShipBinModelGkey);
            startHibernateAtYard1111();
            final VesselClass theVesselClass = VesselClass.findVesselClassById(VESSEL_CLASS_ID);
            assertNotNull(theVesselClass);

            ShipBinModel theShipBinModel = (ShipBinModel) HibernateApi.getInstance().load(ShipBinModel.class, theShipBinModelGkey);
            theVesselClass.updateBinModel(theShipBinModel);
            // Fails setup at once if the vessel class did not take the bin model, rather than
            // letting a later offset check fail.
            assertNotNull(theVesselClass.getVesclassBinModel());
            endHibernate();
            _testEnvInitialized = true;
        } else {
            // On later runs only the berths are rebuilt, while the vessel visit, crane and bin
            // model from the first run are reused.
            startHibernateAtYard1111();
            // Berths are recreated on every run
            VesselDataLayoutFor3C.create3cBerthsWithBollards();
            endHibernate();
        }

        // For every test remove all units and all moves
        startHibernateAtYard1111();
        // Moves and history are purged before the units, and both are cleared for every test, so
        // that unit ids can be reused without clashing.
        ControlTestUtils.purgeMovesAndHistory();
        purgeUnits();
        endHibernate();

    }

    @Override
    protected void tearDown() throws Exception {
        // Lowers the code-extension logging after each test, the counterpart of the call in the
        // one-time setup that raised it.
        super.tearDown();
        ControlTestUtils.setCodeExtensionLogLevelLessVerbose();
    }

    // The longs are boxed to Long so that assertEquals compares objects, and a failure message
    // shows both numbers.
    private static void assertLongEquals(@NotNull String inMessage, long inExpectedValue, long inActualValue) {
        assertEquals(inMessage, Long.valueOf(inExpectedValue), Long.valueOf(inActualValue));
    }

    // --------------------------------------------------------------------------
    // Helper code
    // --------------------------------------------------------------------------

    private static void createTestVesselVisit() {
        // Builds one vessel visit whose visit id, vessel id and names all use CV_ID, and whose
        // carrier id is CV_ID plus "_R".
        String lloydsId  = "AB" + new BaseArgoTestCase.LloydsIdProvider().getNextLloydsId();
        String carrierId = CV_ID + "_R";
        BaseArgoTestCase.VoyageIdProvider voyageIdProvider = new BaseArgoTestCase.VoyageIdProvider();
        String ibVoy = String.valueOf(voyageIdProvider.getNextVoyageId());
        // Voyage ids over six characters are cut to a letter plus their first five characters. For
        // example, "1234567" becomes "I12345", so the result is always six characters at most.
        if (ibVoy.length() > 6) {ibVoy = "I"+ibVoy.substring(0,5);}
        String obVoy = String.valueOf(voyageIdProvider.getNextVoyageId());
        if (obVoy.length() > 6) {obVoy = "O"+obVoy.substring(0,5);}


        // The last argument is passed as null, and the same id is given for several parameters.
        CarrierVisit cv = getVvFinder().createTestVesselVisit(ContextHelper.getThreadFacility(), VESSEL_CLASS_ID, CV_ID, LINE_ID, CV_ID, CV_ID, CV_ID, lloydsId, carrierId, ibVoy, obVoy, null);
        // The returned visit is turned into deepsea vessel visit details, and berthVessel and the
        // tests read these later through resolveVvdFromCv.
        ControlTestUtils.resolveVesselVisitDetailsAsDeepseaOfLength(cv, 25019L);
    }

    // Plans one 20' load (equipment type "2200") as a non-twin in its own session and returns only
    // the key.
    private Serializable planSingleLoad20(String inPos1) throws BizViolation{
        startHibernateAtYard1111();
        WorkInstruction wi = planUnitLoad(TEST_CTR_20[0],"2200", inPos1);
        endHibernate();
        return wi.getPrimaryKey();
    }

    // Plans one 40' load with equipment type "4200". It uses the same unit id as planTandem's
    // first 40', and this works because planUnitLoad purges the unit first.
    private Serializable planSingleLoad40(String inPos1) throws BizViolation{
        startHibernateAtYard1111();
        WorkInstruction wi = planUnitLoad(TEST_CTR_40[0],"4200",inPos1);
        endHibernate();
        return wi.getPrimaryKey();
    }

    // Both work instructions are created with inPlanAsTwin set to true, and are then paired by
    // twinUpPlans while still in the same session.
    private Serializable[] planTwinLoad(String inPos1, String inPos2) throws BizViolation {
        startHibernateAtYard1111();
        Serializable[] wiGkeys = new Serializable[2];
        WorkInstruction wi1 = planUnitLoad(TEST_CTR_20[1],"2200",inPos1,true);
        WorkInstruction wi2 = planUnitLoad(TEST_CTR_20[2],"2200",inPos2, true);
        // Pairing happens after both work instructions exist, because each one has to be
        // referenced by the other.
        ControlTestUtils.twinUpPlans(wi1, wi2);
        wiGkeys[0] = wi1.getPrimaryKey();
        wiGkeys[1] = wi2.getPrimaryKey();
        endHibernate();
        return wiGkeys;
    }

    // Plans a 20' discharge that is not a twin. Its work instruction targets a yard slot taken
    // from the test data, not the vessel position.
    private Serializable planSingleDisc20(String inPos1) throws BizViolation {
        startHibernateAtYard1111();
        WorkInstruction wi = planUnitDisch(CV_ID,TEST_CTR_20[0],"2200",inPos1, false);
        endHibernate();
        return wi.getPrimaryKey();
    }

    private Serializable planSingleDisc40(String inPos1) throws BizViolation {
        startHibernateAtYard1111();
        WorkInstruction wi = planUnitDisch(CV_ID,TEST_CTR_40[0],"4200",inPos1, false);
        endHibernate();
        return wi.getPrimaryKey();
    }

    // Plans two 40' loads and links them as tandem with no twins, so null is passed for both twin
    // slots.
    private Serializable[] planTandem(String inPos1, String inPos2) throws BizViolation {
        startHibernateAtYard1111();
        Serializable[] wiGkeys = new Serializable[2];
        WorkInstruction wi1 = planUnitLoad(TEST_CTR_40[0],"4200",inPos1,true);
        WorkInstruction wi2 = planUnitLoad(TEST_CTR_40[1],"4200",inPos2, true);
        tandemPlans(wi1, null, wi2, null);
        wiGkeys[0] = wi1.getPrimaryKey();
        wiGkeys[1] = wi2.getPrimaryKey();
        endHibernate();
        return wiGkeys;
    }

    // Four 20' loads: the first two are twinned with each other, and so are the last two, and the
    // two pairs are then linked as tandem.
    private Serializable[] planTandem(String inCtr20WiPos1, String inCtr20WiPos2, String inCtr20WiPos3, String inCtr20WiPos4) throws BizViolation {
        startHibernateAtYard1111();
        Serializable[] wiGkeys = new Serializable[4];
        WorkInstruction wi1 = planUnitLoad(TEST_CTR_20[3],"2200", inCtr20WiPos1,true);
        WorkInstruction wi2 = planUnitLoad(TEST_CTR_20[4],"2200", inCtr20WiPos2,true);
        WorkInstruction wi3 = planUnitLoad(TEST_CTR_20[5],"2200", inCtr20WiPos3,true);
        WorkInstruction wi4 = planUnitLoad(TEST_CTR_20[6],"2200", inCtr20WiPos4,true);
        // Argument order matters: wi1 and wi2 form the leading twin pair, and wi3 and wi4 the
        // trailing one.
        tandemPlans(wi1, wi2, wi3, wi4);
        wiGkeys[0] = wi1.getPrimaryKey();
        wiGkeys[1] = wi2.getPrimaryKey();
        wiGkeys[2] = wi3.getPrimaryKey();
        wiGkeys[3] = wi4.getPrimaryKey();
        endHibernate();
        return wiGkeys;
    }

    // This is the non-twin form of planUnitLoad.
    private WorkInstruction planUnitLoad(String inUnitId, String inEquipTypeId, String inDestination) throws BizViolation {
        return planUnitLoad(inUnitId, inEquipTypeId, inDestination, false);
    }

    private WorkInstruction planUnitLoad(String inUnitId, String inEquipTypeId, String inDestination, Boolean inPlanAsTwin) throws BizViolation {
        // Purging first lets the same unit id be planned again within a test or across helpers
        // without creating a duplicate unit.
        ControlTestUtils.purgeUnit(inUnitId);
        final UnitYardVisit uyv = ControlTestUtils.createUnitInYard(inUnitId, inEquipTypeId, null);
        // The point of work is found through the crane's CHE id, which is stored during the
        // one-time setup. So the setup has to run before any planning.
        final PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(_cheId, ContextHelper.getThreadYard());
        CarrierVisit cv = CarrierVisit.findVesselVisit(ContextHelper.getThreadFacility(), CV_ID);
        // The destination string becomes a vessel slot on this visit, with the door facing aft.
        LocPosition vesselPosition = LocPosition.createVesselPosition(cv, inDestination, DoorDirectionEnum.AFT.getKey(), true);
        // A new work queue is created for each work instruction, and the twin flag is passed on to
        // it.
        final WorkQueue loadWq = ControlTestUtils.createWorkQueueForVesselVisit(cv, vesselPosition, pow, inPlanAsTwin, 2591L ,true);
        // The work instruction is created as a planned vessel load, with the vessel position as
        // its destination.
        WorkInstruction wi = InventoryTestUtils.createWorkInstruction(uyv, loadWq, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PLANNED, vesselPosition);
        assertNotNull(wi);
        return wi;
    }

    // Builds an inbound unit on the vessel visit, with the generic truck visit as its outbound
    // carrier. It plans a discharge from inDestination on the vessel to a yard slot.
    @NotNull
    private WorkInstruction planUnitDisch(@NotNull String inCvId, @NotNull String inUnitId, @NotNull String inEqLengt,
                                          @Nullable String inDestination, boolean inPlanAsTwin) throws BizViolation {

        // The unit is purged first, for the same reason as in planUnitLoad: unit ids are reused
        // across tests.
        ControlTestUtils.purgeUnit(inUnitId);
        final CarrierVisit cv = CarrierVisit.findVesselVisit(
                Preconditions.checkNotNull(ContextHelper.getThreadFacility()), inCvId);
        // checkNotNull throws a NullPointerException if there is no thread complex, so this fails
        // here rather than deeper inside getGenericTruckVisit.
        final CarrierVisit tvv = CarrierVisit.getGenericTruckVisit(
                Preconditions.checkNotNull(ContextHelper.getThreadComplex()));
        final UnitFacilityVisit ufv = InventoryTestUtils.makeUfv(
                inUnitId, inEqLengt, UfvTransitStateEnum.S20_INBOUND, cv, tvv, inDestination);
        assertNotNull(ufv);
        // The yard visit is read for the thread yard, which is the same yard used to find the
        // point of work.
        final Yard yard = Preconditions.checkNotNull(ContextHelper.getThreadYard());
        final UnitYardVisit uyv = ufv.getUyvForYard(yard);
        assertNotNull(uyv);

        final PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(_cheId, yard);

        // The work queue is anchored on the vessel slot, and the offset is measured from that
        // queue's centre.
        final LocPosition vesselPosition = LocPosition.createVesselPosition(
                cv, inDestination, DoorDirectionEnum.AFT.getKey(), true);

        final BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
        testData.initYardAndChes();

        // The yard target takes its slot from the test data's destination and its length from the
        // unit's basic length.
        final LocPosition cntrPos = LocPosition.createYardPosition(uyv.getUyvYard(), testData.getDestination(), null, uyv.getUyvUfv().getBasicLength(), true);
        final WorkQueue loadWq = ControlTestUtils.createWorkQueueForVesselVisit(cv, vesselPosition, pow, inPlanAsTwin, 0L, true);
        // The work instruction's position is the yard slot, not the vessel slot. So a discharge
        // relates to the vessel only through its work queue and its unit.
        return InventoryTestUtils.createWorkInstruction(uyv, loadWq, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.PLANNED, cntrPos);
    }

    // Reloads each work instruction by key, then sets twin links (NEXT on the first of a pair,
    // PREV on the second) and tandem flags that chain the leading pair to the trailing one. A twin
    // partner that is null is skipped.
    private void tandemPlans(@NotNull WorkInstruction inWorkInstruction, @Nullable WorkInstruction inTwinWi,
                             @NotNull WorkInstruction inTandemWi,        @Nullable WorkInstruction inTandemTwinWi) {
        startHibernateAtYard1111();
        // Every argument is replaced with a copy hydrated in this method's own session before it
        // is changed.
        inWorkInstruction = WorkInstruction.hydrate(inWorkInstruction.getPrimaryKey());
        if (inTwinWi != null) {
            inTwinWi = WorkInstruction.hydrate(inTwinWi.getPrimaryKey());
            // Twin links are only set when a partner exists, so planTandem's 40's keep their twin
            // state unchanged.
            inWorkInstruction.updateWiTwinWith(TwinWithEnum.NEXT);
            inTwinWi.updateWiTwinWith(TwinWithEnum.PREV);
        }
        inTandemWi = WorkInstruction.hydrate(inTandemWi.getPrimaryKey());
        if (inTandemTwinWi != null) {
            inTandemTwinWi = WorkInstruction.hydrate(inTandemTwinWi.getPrimaryKey());
            inTandemWi.updateWiTwinWith(TwinWithEnum.NEXT);
            inTandemTwinWi.updateWiTwinWith(TwinWithEnum.PREV);
        }
        // The leading work instruction is always marked tandem-with-next, and its twin, if there
        // is one, is marked both previous and next.
        inWorkInstruction.updateWiIsTandemWithNext(true);
        if (inTwinWi != null) {
            inTwinWi.updateWiIsTandemWithPrevious(true);
            inTwinWi.updateWiIsTandemWithNext(true);
        }
        // The trailing work instruction is always marked tandem-with-previous. It is also marked
        // tandem-with-next only when it has a twin partner.
        inTandemWi.updateWiIsTandemWithPrevious(true);
        if (inTandemTwinWi != null) {
            inTandemWi.updateWiIsTandemWithNext(true);
            inTandemTwinWi.updateWiIsTandemWithPrevious(true);
        }
        endHibernate();
    }

    // Berths portside on "DS1", with BM004 as the fore bollard and BM019 as the aft bollard.
    private void berthVesselPortSide() {
        berthVessel(
                "DS1",
                FORE_BOLLARD_NAME_PORTSIDE, FORE_BOLLARD_OFFSET_PORTSIDE,
                AFT_BOLLARD_NAME_PORTSIDE,  AFT_BOLLARD_OFFSET_PORTSIDE,
                BerthSideTypeEnum.PORTSIDE
        );
    }

    // Berths starboard on the same berth with the bollards swapped, so the vessel faces the other
    // way along the quay.
    private void berthVesselStarboard() {
        berthVessel(
                "DS1",
                FORE_BOLLARD_NAME_STARBOARD, FORE_BOLLARD_OFFSET_STARBOARD,
                AFT_BOLLARD_NAME_STARBOARD,  AFT_BOLLARD_OFFSET_STARBOARD,
                BerthSideTypeEnum.STARBOARD
        );
    }

    // Adds a new berthing to the test vessel visit's details in its own session. Repeated calls
    // add further berthings, and the tests read the newest one through getLastBerthing.
    private void berthVessel(String inBerthName, String inForeBollardName, Long inForeBollardOffset, String inAftBollardName, Long inAftBollardOffset, BerthSideTypeEnum inBerthSideTypeEnum) {
        startHibernateAtYard1111();
        CarrierVisit cv = CarrierVisit.findVesselVisit(ContextHelper.getThreadFacility(), CV_ID);
        VesselVisitDetails vvd  = VesselVisitDetails.resolveVvdFromCv(cv);
        ControlTestUtils.createVesselVisitBerthing(vvd, inBerthName, inForeBollardName, inForeBollardOffset, inAftBollardName, inAftBollardOffset, inBerthSideTypeEnum);
        endHibernate();
    }

    // Deletes every VesselVisitBerthing with one domain query. It has to run inside an open
    // session, and setUp wraps it in one.
    private void purgeVVB() {
        DomainQuery vvbDq = QueryUtils.createDomainQuery("VesselVisitBerthing");
        HibernateApi.getInstance().deleteByDomainQuery(vvbDq);
        // Flushing sends the delete to the database before endHibernate runs and before any later
        // berthing is created.
        HibernateApi.getInstance().flush();
    }

    // Purges every unit id used by this class. The helpers also purge each unit before reusing it.
    private void purgeUnits() {
        for (int i = 0; i < TEST_CTR_20.length; i++) {
            ControlTestUtils.purgeUnit(TEST_CTR_20[i]);
        }
        for (int i = 0; i < TEST_CTR_40.length; i++ ) {
            ControlTestUtils.purgeUnit(TEST_CTR_40[i]);
        }
    }

    // --------------------------------------------------------------------------
    // Constants to setup yard model, vessel, and support data
    // --------------------------------------------------------------------------

    private static final String   YARD_MODEL_CODE          = "51448";
    // This is the vessel visit id used by every lookup in this class. createTestVesselVisit also
    // uses it as the vessel id and the names.
    private static final String CV_ID = "OFVV01";
    private static final String VESSEL_CLASS_ID = "C10";
    private static final String LINE_ID = "APL";


    // Each bollard keeps the same offset on both sides (BM004 at -25 and BM019 at 53). Only the
    // fore and aft roles swap between portside and starboard.
    private static final String   FORE_BOLLARD_NAME_PORTSIDE    = "BM004";
    private static final Long FORE_BOLLARD_OFFSET_PORTSIDE  = -25L;
    private static final String   AFT_BOLLARD_NAME_PORTSIDE  = "BM019";

    private static final Long AFT_BOLLARD_OFFSET_PORTSIDE    = 53L;

    private static final String   FORE_BOLLARD_NAME_STARBOARD   = "BM019";
    private static final Long FORE_BOLLARD_OFFSET_STARBOARD = 53L;
    private static final String   AFT_BOLLARD_NAME_STARBOARD = "BM004";
    private static final Long AFT_BOLLARD_OFFSET_STARBOARD   = -25L;

    // Seven 20' ids: index 0 is for single plans, 1-2 for the twin pair, and 3-6 for the
    // four-work-instruction tandem.
    private static final String[] TEST_CTR_20 = {"TEST0000001", "TEST0000002", "TEST0000003",
        "TEST0000004", "TEST0000005", "TEST0000006", "TEST0000007"};
    // Two 40' ids. Index 0 is shared by the single 40' plans and the first tandem 40'.
    private static final String[] TEST_CTR_40 = {"TEST0000008", "TEST0000009"};

    private static final String QC_ID = "QC102";
    private static final String QCTP = "QC102T";
    private static final String SHIP_FILE_LOCATION = "testdata/APL.C10.Adams.nsd";

    // Ten feet in centimetres (304.8) rounded to a whole number, and used with either sign.
    private static final long OFFSET_TEN_FT_POSITIVE_VALUE = 305L;
    private static final long CENTER = 0L;
    private static final long OFFSET_TEN_FT_NEGATIVE_VALUE = -305L;

    // These fields are static so that the crane id and the once-only flag persist from the first
    // setUp to the later test instances in the same run.
    private static Long _cheId;
    private static boolean _testEnvInitialized;

    // The control manager bean is looked up from Roastery when each test instance is created, and
    // it is the object whose offset calculation is tested.
    private final IControlManager _controlManager = (IControlManager)Roastery.getBean("controlManager");


}
