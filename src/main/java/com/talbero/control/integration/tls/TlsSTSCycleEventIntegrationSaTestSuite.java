/*
 * Integration test that runs the timed STS cycle event flow against the TLS ECI and checks the
 * three XML requests it sends. setUp builds the yard blocks, the ship bin model and a working
 * vessel visit once per JVM. On every run it then purges moves, QC equipment and work queues, and
 * rebuilds three quay cranes with their discharge and load plans. Each crane's plan is built to
 * give a known event: QC102 mixes singles, a twin and a quad, QC103 has both discharge and load
 * work, and QC104 has none. The test turns on the timed flow, polls until three requests arrive,
 * and asserts their contents in order.
 */
package com.talbero.control.integration.tls;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.beans.tls.CompositionTypeEnum;
import com.talbero.control.beans.tls.STSCycleEvent;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.VesselTestUtils;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils.UnitPlanDetails;
import com.talbero.control.eci.emulation.EciTestHelper;
import com.talbero.control.eci.tls.emulation.TlsEmulationOrderResponseFactory;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.esb.tls.transformers.outbound.STSCycleEventTransformer;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.integration.basetls.BaseTlsAssertRequests;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

public class TlsSTSCycleEventIntegrationSaTestSuite extends  BaseAutoJobExecutionTestCase implements TlsXmlNames {
	/**
	 * Static, so the yard, bin-model and visit setup runs once for all instances loaded by this
	 * class loader; it is set only after that setup finishes, so a setup that throws part-way is
	 * tried again on the next setUp.
	 */
	protected static  boolean          _testEnvInitialized;

    protected static final String VESSEL_CLASS_ID = "OMIA";
    protected static final String LINE_ID = "OOCL";
    protected static final String VESSEL_ID = "OOLV";
    /**
     * Resolves to "OOLVV01"; setUp, the plan builders and resetVisitPhase all look up the vessel
     * visit by this id.
     */
    protected static final String CV_ID = VESSEL_ID + "V" + "01";
    protected static final String SHIP_FILE_LOCATION =
            "testdata/OOL.OMIA.OOCL MIAMI.nsd";

    /**
     * Each crane id is paired with its transfer-point id for initQc; QC104 is initialised but
     * never given a plan, which produces the empty third event.
     */
    protected static final String QC_ID = "QC102";
    protected static final String QCTP  = "QC102T";
    protected static final String OTHER_QC_ID = "QC103";
    protected static final String OTHER_QCTP  = "QC103T";
    protected static final String EMPTY_QC_ID = "QC104";
    protected static final String EMPTY_QCTP  = "QC104T";

    //Work Queue names
    private static final String DSCH_WQID_04 = "%s-dsch-%s";

    private static final String LOAD_WQID_EQA = "%s-load-%s";


    private static final String YARD_MODEL_CODE = "16048";


	public TlsSTSCycleEventIntegrationSaTestSuite( @NotNull final String inTestName ) {
		super( inTestName );

        // Raises logging to ALL for the transformer, test and emulation packages so every step of
        // event building shows up in the test log.
        Logger.getLogger(STSCycleEventTransformer.class.getPackage().getName()).setLevel(Level.ALL);
        Logger.getLogger(TlsSTSCycleEventIntegrationSaTestSuite.class.getPackage().getName()).setLevel(Level.ALL);
        Logger.getLogger(TlsEmulationOrderResponseFactory.class.getPackage().getName()).setLevel(Level.ALL);
    }

    public void setUp() throws Exception  {
		
		// Returns before any data is built and before super.setUp, so nothing is prepared when no
		// TLS adapter type is configured; the test method then relies on failIfNoTlsEci.
		if( EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged( "tls" ) ) {
			return;
		}

        // Runs on every setUp, before the one-time block, so the yard model is set even when the
        // environment is already initialised.
        changeModelForYard1111(YARD_MODEL_CODE);

		if( ! _testEnvInitialized ) {

            startHibernateAtYard1111();

            // Create the APRN and EQPC logical blocks.
            YardTestUtils.findOrCreateLogicalBlock("APRN", YardBlockPurposeEnum.APRN);
            YardTestUtils.findOrCreateLogicalBlock("EQPC", YardBlockPurposeEnum.EQPC);

            endHibernate();

            // Called between sessions because it opens and closes its own session for the
            // bin-model check.
            loadShipBinModelForVesselClass(VESSEL_CLASS_ID, SHIP_FILE_LOCATION);
            startHibernateAtYard1111();

            // The visit is created once and reused; each run only resets its phase, in
            // resetVisitPhase below.
            ControlLoadDischargeTestUtils.createTestVesselVisit(CV_ID , VESSEL_CLASS_ID, LINE_ID);

		    endHibernate();

			_testEnvInitialized = true;
        }

        startHibernateAtYard1111();

        // These two steps need the open session, because resetVisitPhase loads and changes the
        // carrier visit through it.
        allowCreationOfCraneInstruction();
        resetVisitPhase();

        // Moves and history are purged before and after QC and work queue removal, so that no rows
        // from earlier runs are left once the crane equipment is gone.
        ControlTestUtils.purgeMovesAndHistory();
        ControlTestUtils.purgeChes(CheKindEnum.QC);
        ControlTestUtils.purgeAllWorkQueues();
        ControlTestUtils.purgeMovesAndHistory();

        endHibernate();

        startHibernateAtYard1111();
        // A4 dispatched POWs, work shifts and work queues are cleared in a separate session, after
        // the first purge has been committed.
        ControlTestUtils.purgeAllA4DispatchedPows();
        ControlTestUtils.purgeAllA4WorkShifts();
        ControlTestUtils.purgeAllA4WorkQueues();
        endHibernate();

        // initTestData opens its own sessions, so it runs after endHibernate; super.setUp comes
        // only once the data exists, and event distribution is enabled last.
        initTestData();
        super.setUp();
        EventBusTestUtils.setEventDistribution(true);
	}

    /**
     * Implementation not needed for this test case
     */
    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        // Returns an empty array, so there are no checklist items to evaluate.
        return new ICheckListItem[0];
    }

    /**
     * Test is directly dependent on sending data to TLS ECI so no need to evaluate these messages.
     * @param inMessage message to parse
     * @throws BizViolation if a business exception occurs
     */
    @Override
    protected void evaluateEventChecklist(MuleMessage inMessage) throws BizViolation {
    }

    public void testSTSCycleEventCreation() throws Exception {

        failIfNoTlsEci();

        // Waits for the CONTROL ESB context before activating the timed request, so the flow is
        // not switched on before the context has started.
        ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.CONTROL);

        TlsAssertRequests tlsRequests = TlsAssertRequests.getNewInstance();

        // Starts the timed flow that builds STSCycleEvents from the current plans and sends them
        // to the TLS emulator, where tlsRequests collects them.
        BaseTlsAssertRequests.activateTimedRequest(true, "processTimedSTSCycleEventFlowFilter");

        // Polls with at most 65 calls to sleep(1), stopping early once three requests are counted;
        // the short-circuit leaves waitFor unchanged on that early exit.
        int waitFor = 65;
        do {
            LOGGER.debug(String.format("Waiting %s secs for 3 STSCycleEvents...", waitFor));
            sleep(1);
        } while (tlsRequests.getRequestCount() < 3 && --waitFor > 0);

        // Fails here if the loop timed out with fewer than three requests. In request 0 for QC102,
        // the 20' units (iso 2200) carry length 6068 and the 40' unit carries 12192. Bays 21 and
        // 25 each hold two 20' singles and bay 22 holds one 40'; the twin and the quad follow as
        // entries 3 and 4.
        tlsRequests.log().assertRequestCount(3);

        // Assert the xml data in requests
        tlsRequests.assertRequestSent(0)
                .assertRootType(STSCycleEvent.class)
                .assertElement("QCID").assertValue(QC_ID).up()
                .assertElement("Discharge", 0)
                    .assertAttribute("CompositionType", CompositionTypeEnum.SINGLE.value())
                    .assertAttribute("ContainerLength", 6068)
                    .assertAttribute("Quantity", 2)
                    .assertAttribute("WorkQueueID", String.format(DSCH_WQID_04, VESSEL_ID, "21B"))
                .up()
                .assertElement("Discharge", 1)
                    .assertAttribute("CompositionType", CompositionTypeEnum.SINGLE.value())
                    .assertAttribute("ContainerLength", 12192)
                    .assertAttribute("Quantity", 1)
                    .assertAttribute("WorkQueueID", String.format(DSCH_WQID_04, VESSEL_ID, "22B"))
                .up()
                .assertElement("Discharge", 2)
                    .assertAttribute("CompositionType", CompositionTypeEnum.SINGLE.value())
                    .assertAttribute("ContainerLength", 6068)
                    .assertAttribute("Quantity", 2)
                    .assertAttribute("WorkQueueID", String.format(DSCH_WQID_04, VESSEL_ID, "25B"))
                .up()
                .assertElement("Discharge", 3)
                    .assertAttribute("CompositionType", CompositionTypeEnum.TWIN.value())
                    .assertAttribute("ContainerLength", 6068)
                    .assertAttribute("Quantity", 2)
                .up()
                .assertElement("Discharge", 4)
                    .assertAttribute("CompositionType", CompositionTypeEnum.QUAD.value())
                    .assertAttribute("ContainerLength", 6068)
                    .assertAttribute("Quantity", 4)
                .up()
                ;

        // QC103 gets its five 20' discharges as a single entry of quantity 5. Its six loads split
        // into five 20' units on work queue EQA and one 40' unit (LOAD103403, index 7 is '4').
        tlsRequests.assertRequestSent(1)
                .assertRootType(STSCycleEvent.class)
                .assertElement("QCID").assertValue(OTHER_QC_ID).up()
                .assertElement("Discharge", 0)
                    .assertAttribute("CompositionType", CompositionTypeEnum.SINGLE.value())
                    .assertAttribute("ContainerLength", 6068)
                    .assertAttribute("Quantity", 5)
                .up()
                .assertElement("Load", 0)
                    .assertAttribute("CompositionType", CompositionTypeEnum.SINGLE.value())
                    .assertAttribute("ContainerLength", 6068)
                    .assertAttribute("Quantity", 5)
                    .assertAttribute("WorkQueueID", String.format(LOAD_WQID_EQA, VESSEL_ID, "EQA"))
                .up()
                .assertElement("Load", 1)
                    .assertAttribute("CompositionType", CompositionTypeEnum.SINGLE.value())
                    .assertAttribute("ContainerLength", 12192)
                    .assertAttribute("Quantity", 1)
                .up()
                ;

        // QC104 has no plans, yet an event is still sent for it, carrying only its QCID with no
        // Discharge or Load elements.
        tlsRequests.assertRequestSent(2)
                .assertRootType(STSCycleEvent.class)
                .assertElement("QCID").assertValue(EMPTY_QC_ID).up()
                .assertNoElement("Discharge", 0)
                .assertNoElement("Load", 0)
                ;
    }

    protected void loadShipBinModelForVesselClass(@NotNull String inVesselClassId, @NotNull String inShipFileLocation) {

        // Loads the model, then checks it in a new session, so a load that leaves the class
        // without a bin model fails setUp.
        VesselTestUtils.loadShipBinModelForVesselClass(inVesselClassId, inShipFileLocation);

        startHibernateAtYard1111();
        VesselTestUtils.assertVesselClassHasBinModel(inVesselClassId);
        endHibernate();
    }

    protected void allowCreationOfCraneInstruction()
    {
        // Sets the EC parameter QCCSCI to "1" through the shared test utility; setUp calls this on
        // every run, inside its open session.
        ArgoTestUtil.createOrUpdateEcParameter("QCCSCI", "1");
    }

    /**
     * Set the visit phase to WORKING to have the CV in the right state for the test
     * @throws com.talbero.framework.util.BizViolation
     */
    protected void resetVisitPhase () throws BizViolation{
        // Looks the visit up by facility, VESSEL type and CV_ID; the assertNotNull fails setUp if
        // the one-time setup never created it.
        CarrierVisit cv = CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL, CV_ID);
        assertNotNull(cv);
        cv.setFieldValue(ArgoField.CV_VISIT_PHASE, CarrierVisitPhaseEnum.WORKING);
   }

    /**
     * Initialise the three QCs, set STOP and RAILPREDECK vessel POW's to A4 dispatch mode and create the discharge and load plans
     * @throws com.talbero.framework.util.BizViolation
     */
    private void initTestData() throws BizViolation {

        startHibernateAtYard1111();
        // All three cranes are created in one session before any POW dispatch mode is changed or
        // any plan is built.
        initQc(QC_ID, QCTP);
        initQc(OTHER_QC_ID, OTHER_QCTP);
        initQc(EMPTY_QC_ID, EMPTY_QCTP);

        endHibernate();

        // To process STSCycleEvents POWs must be in Arbiter mode.
        startHibernateAtYard1111();
        // Set STOP and RAILPREDECK work modes to A4, event still produced for emptyQC
        List<PointOfWork> stopPows = getControlFinder().findActiveVesselPows(PowDispatchModeEnum.STOP);
        // Each active vessel POW in STOP mode is switched to A4 and saved explicitly with update.
        for(PointOfWork pow : stopPows) {
            pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
            _hibernateApi.update(pow);
        }
        // The same switch to A4 is applied to RAILPREDECK POWs, so after this no active vessel POW
        // is left in either mode.
        List<PointOfWork> predeckPows = getControlFinder().findActiveVesselPows(PowDispatchModeEnum.RAILPREDECK);
        for(PointOfWork pow : predeckPows) {
            pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
            _hibernateApi.update(pow);
        }
        endHibernate();

        // Discharge runs before load; both open their own sessions.
        createDischargePlan();
        createLoadPlan();
    }

    private void createDischargePlan() throws BizViolation {
        
        // One sequence counter runs across singles, twin and quad for QC102: singles 1 to 5, twin
        // 6 and 7, quad from 8, ending at 12.
        long seq = 1;
        String iso;
        // Holds "2", the character compared at index 7 of each unit id to choose the ISO type.
        String  two = "2200".substring(0, 1);


        //Create Single QC plan single 20' /& 40' containers in hatches 21, 22,25
        Serializable[] singleWiGkeys= new Serializable[5];
        UnitPlanDetails[] singlePlan = new UnitPlanDetails[5];
        String[] singleUnits = new String[] {"SNGU102201", "SNGU102202",  "SNGU102403", "SNGU102204", "SNGU102205"};
        String[] singlePos = new String[] {"210101", "210102", "220103", "250602", "250102"};
        for (int i = 0; i < singleUnits.length; i++) {
            // For "SNGU102201" the character at index 7 is '2', so iso is "2200"; for "SNGU102403"
            // it is '4', giving "4200", the one 40' unit in this plan.
            iso = singleUnits[i].substring(7,8).equals(two)? "2200" : "4200";
            singlePlan[i] = new UnitPlanDetails(singleUnits[i], iso,singlePos[i],"EQPC", false).setSequence(seq++);
        }

        //Plan the first three singles on QC102
        startHibernateAtYard1111();
        // Only the first three singles, in bays 21, 21 and 22, are planned now; singles 3 and 4
        // are planned after the twin, in the same session.
        for (int i = 0; i < 3; i++) {
            singleWiGkeys[i] = ControlLoadDischargeTestUtils.planUnitDsch(CV_ID, QC_ID, singlePlan[i]);
        }
        endHibernate();

        // Create a Twin QC plan of two 20' containers
        String[] twinUnits = new String[] {"TWIN102201", "TWIN102202"};
        String[] twinPos = new String[] {"210402", "230402"};
        UnitPlanDetails[] twinPlan = new UnitPlanDetails[2];
        for (int i = 0; i < twinUnits.length; i++) {
            // Passes true where the singles pass false, and always uses ISO "2200", since both
            // twin units are 20'.
            twinPlan[i] = new UnitPlanDetails(twinUnits[i], "2200", twinPos[i], "EQPC", true).setSequence(seq++);
           }

         // plan the twin
        startHibernateAtYard1111();
        // The twin pairs the two 20' units at 210402 and 230402 on QC102 with sequences 6 and 7.
        ControlLoadDischargeTestUtils.planTwinDsch(CV_ID, QC_ID, twinPlan[0], twinPlan[1]);

        //Create two single twenties on hatch 25
        singleWiGkeys[3] = ControlLoadDischargeTestUtils.planUnitDsch(CV_ID, QC_ID, singlePlan[3]);
        // Both of these units sit in bay 25, which gives the Discharge entry of quantity 2 on work
        // queue 25B.
        singleWiGkeys[4] = ControlLoadDischargeTestUtils.planUnitDsch(CV_ID, QC_ID, singlePlan[4]);

         endHibernate();

        // Quad QC plan of four 20' containers
        String[] quadUnits  = new String[]{"QUAD102201", "QUAD102202","QUAD102203","QUAD102204"};
        String[] quadPos  = new String[]{"210802","230802","210902","230902"};
        startHibernateAtYard1111();
        // seq is 8 here; the counter is moved forward by four by hand, because planQuadDisch
        // receives the starting value rather than updating seq.
        ControlLoadDischargeTestUtils.planQuadDisch(CV_ID, QC_ID, quadUnits, quadPos, seq);
        seq+= 4;
        endHibernate();
        // Create one container out of sequence to generate a late on this QC

        startHibernateAtYard1111();
        // Sequence 16 jumps past the 12 that seq reached, leaving this unit out of order on QC102;
        // this constructor takes no ISO type.
        UnitPlanDetails toLatePlan = new UnitPlanDetails("SNGU999999", "250302", "EQPC").setSequence(16l);
        ControlLoadDischargeTestUtils.planUnitDsch(CV_ID, QC_ID, toLatePlan);

        endHibernate();


        // Create a simple five single20 discharge plan on another QC
        String[]  otherUnits = new String[] {"SNGU103201", "SNGU103202",  "SNGU103203", "SNGU103204", "SNGU103205"};
        String[] otherPos = new String[] {"310101", "310102", "310103", "310104", "310105"};
        UnitPlanDetails[] otherPlan = new UnitPlanDetails[otherUnits.length];
        Serializable[] otherWiGkeys = new Serializable[otherUnits.length];

        // The sequence restarts at 1 because QC103 has its own plan.
        seq = 1;
        startHibernateAtYard1111();
        for (int i = 0; i < otherUnits.length; i++) {
            // All five ids have '2' at index 7, so every unit is "2200", which yields the single
            // 20' entry of quantity 5.
            iso = otherUnits[i].substring(7,8).equals(two)? "2200" : "4200";
            otherPlan[i] = new UnitPlanDetails(otherUnits[i], iso,otherPos[i],"EQPC", false).setSequence(seq++);
            otherWiGkeys[i] = ControlLoadDischargeTestUtils.planUnitDsch(CV_ID, OTHER_QC_ID, otherPlan[i]);
        }

        endHibernate();
    }

    private void createLoadPlan() throws BizViolation {

        long seq = 1;
        String iso;
        String  two = "2200".substring(0, 1);

        // Create a simple six container load plan on another QC
        String[]  otherUnits = new String[] {"LOAD103201", "LOAD103202",  "LOAD103403", "LOAD103204", "LOAD103205", "LOAD103206"};
        String[] otherPos = new String[] {"310101", "310102", "310103", "310104", "310105", "310106"};
        UnitPlanDetails[] otherPlan = new UnitPlanDetails[otherUnits.length];
        Serializable[] otherWiGkeys = new Serializable[otherUnits.length];


        startHibernateAtYard1111();

        // Load planning takes the PointOfWork found by the QC103 name in yard 1111, not the crane
        // id that planUnitDsch takes.
        PointOfWork pow = PointOfWork.findPointOfWorkByName(OTHER_QC_ID,getYrd1111());
        for (int i = 0; i < otherUnits.length; i++) {
            iso = otherUnits[i].substring(7,8).equals(two)? "2200" : "4200";
            otherPlan[i] = new UnitPlanDetails(otherUnits[i], iso,otherPos[i],"EQPC", false).setSequence(seq++);
            // The returned keys are stored in otherWiGkeys but not read again in this method.
            otherWiGkeys[i] = ControlLoadDischargeTestUtils.planUnitLoad(CV_ID, pow, otherPlan[i]);
        }

        endHibernate();
    }


    /**
     * Returns the crane's primary key; initTestData ignores it and relies on the assertNotNull to
     * fail setup when the crane is not created.
     */
    protected Serializable initQc(@NotNull String inQcId, @NotNull String inQcTp) {

		Che qcChe = ControlTestUtils.initQcChe(inQcId, inQcTp);
		assertNotNull(qcChe);
		return qcChe.getPrimaryKey();
	}

    /**
     * Static, so it is set up when the class loads and is ready for the debug messages in the
     * polling loop.
     */
    private static final Logger LOGGER = Logger.getLogger(TlsSTSCycleEventIntegrationSaTestSuite.class);

}
