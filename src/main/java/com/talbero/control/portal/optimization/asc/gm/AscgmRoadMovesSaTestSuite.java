/*
 * Runs the grand-model scheduler on road move data loaded from a workbook and checks the tentative
 * move time it gives eight specific containers. Each test writes the workbook model to the
 * database and then rewrites the exchange lanes on the containers' truck visits. This gives one
 * inbound and one outbound container for each mix of location (yard or ingate) and lane state. The
 * test then runs the scheduler on the block key that the write returned. The overridden config
 * provider puts an inner reader component in place of the road moves component. Its afterProcess
 * hook compares each candidate move's TENTATIVE_MOVE_TIME with the truck visit's last time plus a
 * case-specific offset.
 */
package com.talbero.control.portal.optimization.asc.gm;

import com.talbero.argo.business.model.ExchangeArea;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.business.asc.reader.gm.GrandModelRoadMovesComponent;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Test data for grand model - network scheduler - road moves.
 * 
 * @see /testdata/ascdata/grandmodel
 * 
 */
public class AscgmRoadMovesSaTestSuite extends BaseAscDataTestCase {

    private static final Logger     LOGGER                             = Logger.getLogger(AscgmRoadMovesSaTestSuite.class);

    /**
     * Inbound container ids, one for each mix of location and lane state; 05XY000001 is left as
     * written, and the other three have their lanes patched before the run.
     */
    private static final String     INBOUND_CTR_IN_YARD_WITHLANE       = "05XY000001";
    private static final String     INBOUND_CTR_IN_YARD_NOLANE         = "05XY000002";
    private static final String     INBOUND_CTR_AT_INGATE_WITHLANE     = "05XY000003";
    private static final String     INBOUND_CTR_AT_INGATE_NOLANE       = "05XY000004";

    /**
     * Outbound counterparts of the inbound ids; 04XY000005 is left as written, and the other three
     * are patched the same way as their inbound twins.
     */
    private static final String     OUTBOUND_CTR_IN_YARD_WITHLANE      = "04XY000005";
    private static final String     OUTBOUND_CTR_IN_YARD_NOLANE        = "04XY000006";
    private static final String     OUTBOUND_CTR_AT_INGATE_WITHLANE    = "04XY000007";
    private static final String     OUTBOUND_CTR_AT_INGATE_NOLANE      = "04XY000008";




    public AscgmRoadMovesSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * Test ASCGM inbound moves.
     * 
     * @throws Exception
     *             some exception
     */
    public void testInboundMoves() throws Exception {
        String filepath = "testdata/ascdata/grandmodel/AscgmRoadMovesSaTestSuite.testInboundMoves.xlsx";
        IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
        // The returned key identifies the block that the scheduler is run against below.
        Serializable blockGkey = writeModelToDatabase(excelModel);
        // Must come after the write, so that the truck transactions exist to be found, and before
        // the run, so that the scheduler sees the patched lanes; a container whose transaction is
        // not found keeps its lane as loaded.
        adjustTruckTransactionDataForTest();
        
        AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
        
        // The per-container time checks happen inside the assert component's afterProcess during
        // the run; this only checks the overall outcome.
        results.assertSuccess();
    }

    /**
     * Test ASCGM outbound moves.
     * 
     * @throws Exception
     *             some exception
     */
    public void testOutboundMoves() throws Exception {
        String filepath = "testdata/ascdata/grandmodel/AscgmRoadMovesSaTestSuite.testOutboundMoves.xlsx";
        IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        // The same patch step handles both inbound and outbound ids; ids that are not in this
        // workbook find no transaction and are skipped by the null checks.
        adjustTruckTransactionDataForTest();
        
        AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
        
        results.assertSuccess();
    }

    
    /**
     * Opens a session as the test user and looks up the latest active transaction for each
     * container to patch. It then either clears the visit's exchange lane or sets a named lane
     * inside the visit's next exchange area. The session is ended in a finally block, so it closes
     * even if a lookup throws.
     */
    private void adjustTruckTransactionDataForTest()
    {
        startHibernateWithUser(getUserContext());

        try
        {
            // Clear the exchange lane for 05XY000002
            TruckTransaction tran2 = 
                    TruckTransaction.findLatestTruckTransactionByCtrNbr(INBOUND_CTR_IN_YARD_NOLANE, 
                                                                        TruckVisitDetails.ACTIVE_STATUSES, 
                                                                        TruckTransaction.ACTIVE_STATUSES);
            // A missing transaction is skipped without error, so a container absent from the data
            // does not fail the setup.
            if (tran2 != null)
            {
                TruckVisitDetails tv2 = tran2.getTranTruckVisit();
                tv2.setTvdtlsExchangeLane(null);
            }
            
            // Assign exchange lane E50021.3 in the next exchange area for 05XY000003
            TruckTransaction tran3 = 
                TruckTransaction.findLatestTruckTransactionByCtrNbr(INBOUND_CTR_AT_INGATE_WITHLANE, 
                                                                    TruckVisitDetails.ACTIVE_STATUSES, 
                                                                    TruckTransaction.ACTIVE_STATUSES);
            if (tran3 != null)
            {
                TruckVisitDetails tv3 = tran3.getTranTruckVisit();
                // A lane is only assigned when the visit names a next exchange area; with no area
                // id, the visit keeps whatever lane it had.
                String tvExAreaId = tv3.getTvdtlsNextExchangeAreaId();
                if (tvExAreaId != null) {
                    ExchangeArea exchangeArea = ExchangeArea.findOrCreate(tvExAreaId);
                    ExchangeLane exchangeLane = ExchangeLane.findOrCreate("E50021.3", exchangeArea);
                    // Both the area and the lane come from findOrCreate; the lane is only set when
                    // a lane object comes back.
                    if(exchangeLane != null ) {
                    
                        tv3.setTvdtlsExchangeLane(exchangeLane);
                     }
                }
            }
                
                // Clear the exchange lane for 05XY000004
            TruckTransaction tran4 = 
                TruckTransaction.findLatestTruckTransactionByCtrNbr(INBOUND_CTR_AT_INGATE_NOLANE, 
                                                                    TruckVisitDetails.ACTIVE_STATUSES, 
                                                                    TruckTransaction.ACTIVE_STATUSES);
            // Clearing the lane while the container is still at the ingate is what separates this
            // case from 05XY000003.
            if (tran4 != null)
            {
                TruckVisitDetails tv4 = tran4.getTranTruckVisit();
                tv4.setTvdtlsExchangeLane(null);
            }
            
            // Clear the exchange lane for 04XY000006
            TruckTransaction tran6 = 
                TruckTransaction.findLatestTruckTransactionByCtrNbr(OUTBOUND_CTR_IN_YARD_NOLANE, 
                                                                    TruckVisitDetails.ACTIVE_STATUSES, 
                                                                    TruckTransaction.ACTIVE_STATUSES);
            // Same clearing as the inbound yard case, applied to the outbound yard container.
            if (tran6 != null)
            {
                TruckVisitDetails tv6 = tran6.getTranTruckVisit();
                tv6.setTvdtlsExchangeLane(null);
            }
            
            // Assign exchange lane E40021.3 in the next exchange area for 04XY000007
            TruckTransaction tran7 = 
                TruckTransaction.findLatestTruckTransactionByCtrNbr(OUTBOUND_CTR_AT_INGATE_WITHLANE, 
                                                                    TruckVisitDetails.ACTIVE_STATUSES, 
                                                                    TruckTransaction.ACTIVE_STATUSES);
            if (tran7 != null)
            {
                TruckVisitDetails tv7 = tran7.getTranTruckVisit();
                // Mirrors the inbound ingate-with-lane case, using lane E40021.3 in the visit's
                // next exchange area.
                String tvExAreaId = tv7.getTvdtlsNextExchangeAreaId();
                if (tvExAreaId != null) {
                    ExchangeArea exchangeArea = ExchangeArea.findOrCreate(tvExAreaId);
                    ExchangeLane exchangeLane = ExchangeLane.findOrCreate("E40021.3", exchangeArea);
                    if(exchangeLane != null ) {
                    
                        tv7.setTvdtlsExchangeLane(exchangeLane);
                     }
                }
            }
            
            // Clear the exchange lane for 04XY000008
            TruckTransaction tran8 = 
                TruckTransaction.findLatestTruckTransactionByCtrNbr(OUTBOUND_CTR_AT_INGATE_NOLANE, 
                                                                    TruckVisitDetails.ACTIVE_STATUSES, 
                                                                    TruckTransaction.ACTIVE_STATUSES);
            // Outbound ingate case without a lane; it is checked against the exchange-area offset
            // rather than the lane offset.
            if (tran8 != null)
            {
                TruckVisitDetails tv8 = tran8.getTranTruckVisit();
                tv8.setTvdtlsExchangeLane(null);
            }
            
        } 
        finally 
        {
            // Ends the session opened at the top, whether or not the lookups succeeded.
            endHibernate();
        }
        
    }    
    
    /**
     * Return ASC configuration provider to use for grandmodel testing.
     * @return default config provider with modelReaderComponent replaced.
     */
    @Override
    protected AscTestConfigurationProvider getAscgmConfigProvider() {
        // Starts from the base grand-model provider, so only the road moves reader component
        // differs from the default set-up.
        AscTestConfigurationProvider configProvider = super.getAscgmConfigProvider();
        // The replacement is keyed by the base component class, so the assert subclass runs in the
        // slot where the normal road moves component would.
        configProvider.replaceComponent(
            GrandModelRoadMovesComponent.class,
            new GrandModelRoadMovesAssertComponent());
        
        return configProvider;
    }
    
    /**
     * Override GrandModelRoadMovesComponent#afterProcess(IAscModelReaderContext) to assert on our unit tests on planning
     * component.
     * 
     */
    class GrandModelRoadMovesAssertComponent extends GrandModelRoadMovesComponent {

        /**
         * For each candidate move from the work-instruction query, this fetches the truck visit
         * and its last time. For the eight known container ids it asserts that the scheduler's
         * TENTATIVE_MOVE_TIME is present and equals calculateTMTDate(last visit time, offset for
         * that case). Moves for other containers are not checked. The base afterProcess runs only
         * after every check, so an assertion failure stops the base processing.
         */
        @Override
        protected void afterProcess(IAscModelReaderContext inContext) {
            for (ICandidateMove m : getCandidateMovesFromWiQuery()) {
                WorkInstruction wi = m.getWorkInstruction();

                TruckVisitDetails tv = getTvDetails(wi);
                // The expected time for every case is anchored on this last truck visit time; only
                // the offset added to it differs by case.
                Date tvLastTime = getLastTruckVisitTime(tv);

                // Inbound branches: each id maps to its own offset getter, so changing which
                // container is in which case means changing both the id and the getter chosen
                // here.
                if (INBOUND_CTR_IN_YARD_WITHLANE.equals(wi.getPrimaryEqId())) {
                    Date expectedTMTDate = calculateTMTDate(tvLastTime, getTMTForMoveInYardHasExchangeLane());
                    // The property is cast straight to Date, so a value of any other type fails
                    // here with a ClassCastException rather than an assertion message.
                    Date schedulerTMTDate = (Date) m.getOptionalProperty("TENTATIVE_MOVE_TIME");

                    // Checking for null first gives a clear message when the scheduler set no
                    // time, instead of an equality failure against null.
                    assertNotNull("Tentative move time should not be null for container " + INBOUND_CTR_IN_YARD_WITHLANE,
                                  schedulerTMTDate);
                    assertEquals("Unexpted Tentative move time for container " + INBOUND_CTR_IN_YARD_WITHLANE,
                                 expectedTMTDate,
                                 schedulerTMTDate);
                } else if (INBOUND_CTR_IN_YARD_NOLANE.equals(wi.getPrimaryEqId())) {
                    Date expectedTMTDate = calculateTMTDate(tvLastTime, getTMTForMoveInYardNoExchangeLane());
                    Date schedulerTMTDate = (Date) m.getOptionalProperty("TENTATIVE_MOVE_TIME");

                    assertNotNull("Tentative move time should not be null for container " + INBOUND_CTR_IN_YARD_NOLANE,
                                  schedulerTMTDate);
                    assertEquals("Unexpted Tentative move time for container " + INBOUND_CTR_IN_YARD_NOLANE,
                                 expectedTMTDate,
                                 schedulerTMTDate);
                } else if (INBOUND_CTR_AT_INGATE_WITHLANE.equals(wi.getPrimaryEqId())) {
                    // A container at the ingate with a patched lane uses the
                    // assigned-exchange-lane offset.
                    Date expectedTMTDate = calculateTMTDate(tvLastTime, getTMTForMoveAtIngateAssignedExchangeLane());
                    Date schedulerTMTDate = (Date) m.getOptionalProperty("TENTATIVE_MOVE_TIME");

                    assertNotNull("Tentative move time should not be null for container " + INBOUND_CTR_AT_INGATE_WITHLANE,
                                  schedulerTMTDate);
                    assertEquals("Unexpted Tentative move time for container " + INBOUND_CTR_AT_INGATE_WITHLANE,
                                 expectedTMTDate,
                                 schedulerTMTDate);
                }
                else if (INBOUND_CTR_AT_INGATE_NOLANE.equals(wi.getPrimaryEqId())) {
                    // A container at the ingate with its lane cleared uses the
                    // assigned-exchange-area offset instead.
                    Date expectedTMTDate = calculateTMTDate(tvLastTime, getTMTForMoveAtIngateAssignedExchangeArea());
                    Date schedulerTMTDate = (Date) m.getOptionalProperty("TENTATIVE_MOVE_TIME");

                    assertNotNull("Tentative move time should not be null for container " + INBOUND_CTR_AT_INGATE_NOLANE,
                                  schedulerTMTDate);
                    assertEquals("Unexpted Tentative move time for container " + INBOUND_CTR_AT_INGATE_NOLANE,
                                 expectedTMTDate,
                                 schedulerTMTDate);
                }
                
                // A separate if chain for outbound ids; the inbound and outbound ids are all
                // distinct, so at most one branch across both chains matches a move.
                if (OUTBOUND_CTR_IN_YARD_WITHLANE.equals(wi.getPrimaryEqId())) {
                    Date expectedTMTDate = calculateTMTDate(tvLastTime, getTMTForMoveInYardHasExchangeLane());
                    Date schedulerTMTDate = (Date) m.getOptionalProperty("TENTATIVE_MOVE_TIME");

                    assertNotNull("Tentative move time should not be null for container " + OUTBOUND_CTR_IN_YARD_WITHLANE,
                                  schedulerTMTDate);
                    assertEquals("Unexpted Tentative move time for container " + OUTBOUND_CTR_IN_YARD_WITHLANE,
                                 expectedTMTDate,
                                 schedulerTMTDate);
                } else if (OUTBOUND_CTR_IN_YARD_NOLANE.equals(wi.getPrimaryEqId())) {
                    // Outbound yard container with its lane cleared, checked against the same
                    // no-lane yard offset as its inbound twin.
                    Date expectedTMTDate = calculateTMTDate(tvLastTime, getTMTForMoveInYardNoExchangeLane());
                    Date schedulerTMTDate = (Date) m.getOptionalProperty("TENTATIVE_MOVE_TIME");

                    assertNotNull("Tentative move time should not be null for container " + OUTBOUND_CTR_IN_YARD_NOLANE,
                                  schedulerTMTDate);
                    assertEquals("Unexpted Tentative move time for container " + OUTBOUND_CTR_IN_YARD_NOLANE,
                                 expectedTMTDate,
                                 schedulerTMTDate);
                } else if (OUTBOUND_CTR_AT_INGATE_WITHLANE.equals(wi.getPrimaryEqId())) {
                    Date expectedTMTDate = calculateTMTDate(tvLastTime, getTMTForMoveAtIngateAssignedExchangeLane());
                    Date schedulerTMTDate = (Date) m.getOptionalProperty("TENTATIVE_MOVE_TIME");

                    assertNotNull("Tentative move time should not be null for container " + OUTBOUND_CTR_AT_INGATE_WITHLANE,
                                  schedulerTMTDate);
                    assertEquals("Unexpted Tentative move time for container " + OUTBOUND_CTR_AT_INGATE_WITHLANE,
                                 expectedTMTDate,
                                 schedulerTMTDate);
                }
                else if (OUTBOUND_CTR_AT_INGATE_NOLANE.equals(wi.getPrimaryEqId())) {
                    // Outbound ingate container with no lane, checked against the exchange-area
                    // offset, just like the inbound case.
                    Date expectedTMTDate = calculateTMTDate(tvLastTime, getTMTForMoveAtIngateAssignedExchangeArea());
                    Date schedulerTMTDate = (Date) m.getOptionalProperty("TENTATIVE_MOVE_TIME");

                    assertNotNull("Tentative move time should not be null for container " + OUTBOUND_CTR_AT_INGATE_NOLANE,
                                  schedulerTMTDate);
                    assertEquals("Unexpted Tentative move time for container " + OUTBOUND_CTR_AT_INGATE_NOLANE,
                                 expectedTMTDate,
                                 schedulerTMTDate);
                }
            }

            // Delegates to the normal road moves post-processing after the assertions.
            super.afterProcess(inContext);
        }
    }
}
