/*
 * Runs the grand-model scheduler on internal truck move data and checks both how many candidate
 * moves got a tentative move time and the exact time for named containers. Each test builds the
 * config provider itself and passes that same instance to the scheduler. This lets it read the
 * assert component back out of the provider after the run and compare its stored count. During the
 * run, the component's afterProcess counts every candidate with a Date TENTATIVE_MOVE_TIME. It
 * checks the listed containers against a dispatch or put time plus an offset, and then calls the
 * base processing.
 */
package com.talbero.control.portal.optimization.asc.gm;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.business.asc.reader.gm.GrandModelUtrMovesComponent;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Test data for grand model - network scheduler - internal truck moves.
 * 
 * @see /testdata/ascdata/grandmodel
 * 
 */
public class AscgmUtrMovesSaTestSuite extends BaseAscDataTestCase {

    private static final Logger LOGGER                          = Logger.getLogger(AscgmUtrMovesSaTestSuite.class);
    /**
     * Container ids checked for exact times: one inbound move already dispatched, one inbound move
     * with the carry underway, and one outbound move whose truck has a chassis.
     */
    private static final String INBOUND_CTR_UTR_DISPACHED       = "05XY000002";
    private static final String INBOUND_CTR_UTR_CARRY_UNDERWAY  = "05XY000001";
    private static final String OUTBOUND_CTR_HAS_CHASSIS        = "07XY000001";




    public AscgmUtrMovesSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * Test ASCGM inbound moves.
     * 
     * @throws Exception
     *             some exception
     */
    public void testInboundMoves() throws Exception {
        String filepath = "testdata/ascdata/grandmodel/AscgmUtrMovesSaTestSuite.testInboundMoves.xlsx";
        IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        // Kept in a local variable because the same provider must be passed to the run and later
        // queried for the assert component holding the count.
        AscTestConfigurationProvider configProvider = getAscgmConfigProvider();

        AscSchedulerTestResults results = runAscgmScheduler(blockGkey, configProvider);

        results.assertSuccess();
        
        // Retrieves the component instance registered in this provider; its count was filled in by
        // afterProcess during the run.
        GrandModelUtrMovesAssertComponent myComponent = configProvider.getModelReaderComponent(GrandModelUtrMovesAssertComponent.class);
        // The count covers every candidate move carrying a Date TENTATIVE_MOVE_TIME, not only the
        // ids asserted one by one.
        assertEquals("unexpected number of tentative moves", 2, myComponent.getTentativeMoveCount());
    }

    /**
     * Test ASCGM outbound moves.
     * 
     * @throws Exception
     *             some exception
     */
    public void testOutboundMoves() throws Exception {
        String filepath = "testdata/ascdata/grandmodel/AscgmUtrMovesSaTestSuite.testOutboundMoves.xlsx";
        IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        AscTestConfigurationProvider configProvider = getAscgmConfigProvider();

        AscSchedulerTestResults results = runAscgmScheduler(blockGkey, configProvider);

        results.assertSuccess();
        
        GrandModelUtrMovesAssertComponent myComponent = configProvider.getModelReaderComponent(GrandModelUtrMovesAssertComponent.class);
        // The outbound workbook is expected to yield exactly one candidate with a tentative move
        // time.
        assertEquals("unexpected number of tentative moves", 1, myComponent.getTentativeMoveCount());
    }
    
    
    /**
     * Return ASC configuration provider to use for grandmodel testing.
     * @return default config provider with modelReaderComponent replaced.
     */
    @Override
    protected AscTestConfigurationProvider getAscgmConfigProvider() {
        AscTestConfigurationProvider configProvider = super.getAscgmConfigProvider();
        // The replacement is keyed by the base UTR moves component class, so the assert subclass
        // takes that component's place in the reader set-up.
        configProvider.replaceComponent(
            GrandModelUtrMovesComponent.class,
            new GrandModelUtrMovesAssertComponent());
        
        return configProvider;
    }
    
    /**
     * Override GrandModelUtrMovesComponent#afterProcess(IAscModelReaderContext) to assert on our unit tests on planning
     * component.
     * 
     */
    class GrandModelUtrMovesAssertComponent extends GrandModelUtrMovesComponent {
        /**
         * Holds 0 until afterProcess runs, and is overwritten on each call.
         */
        protected int _tentativeMoveCount;

        @Override
        protected void afterProcess(IAscModelReaderContext inContext) {
            // The count is taken over the full _candidateMoves set, while the time checks below
            // iterate getCandidateMovesFromWiQuery, so the two can cover different moves.
            _tentativeMoveCount = Iterables.size(_candidateMoves.filter(new Predicate<ICandidateMove>(){

                @Override
                public boolean apply(ICandidateMove inCandidateMove) {
                    return inCandidateMove.containsOptionalProperty("TENTATIVE_MOVE_TIME",Date.class);
                }}));

            for (ICandidateMove m : getCandidateMovesFromWiQuery()) {
                WorkInstruction wi = m.getWorkInstruction();
                // A work instruction without move history yields null for both times, which the
                // branches below replace with the current clock.
                Date wiDispatchTime = wi.getWiMoveHistory() != null ? wi.getWiMoveHistory().getMvhsTimeCarryCheDispatch() : null;
                Date wiTimePut = wi.getWiMoveHistory() != null ? wi.getWiMoveHistory().getMvhsTimePut() : null;
                 
                if (INBOUND_CTR_UTR_DISPACHED.equals(wi.getPrimaryEqId())) {
                    // The dispatched case is anchored on the carry dispatch time, or on the
                    // current clock if no dispatch time is recorded.
                    Date lastMoveTime = wiDispatchTime != null ? wiDispatchTime : new Date();
                    Date expectedTMTDate = calculateTMTDate(lastMoveTime, getTMTForInboundItvDispatched());
                    Date schedulerTMTDate = (Date) m.getOptionalProperty("TENTATIVE_MOVE_TIME");

                    assertNotNull("Tentative move time should not be null for container " + INBOUND_CTR_UTR_DISPACHED,
                                  schedulerTMTDate);
                    assertEquals("Unexpted Tentative move time for container " + INBOUND_CTR_UTR_DISPACHED,
                                 expectedTMTDate,
                                 schedulerTMTDate);
                } else if (INBOUND_CTR_UTR_CARRY_UNDERWAY.equals(wi.getPrimaryEqId())) {
                    // The carry-underway case is anchored on the put time instead of the dispatch
                    // time.
                    Date lastMoveTime = wiTimePut != null ? wiTimePut : new Date();
                    Date expectedTMTDate = calculateTMTDate(lastMoveTime, getTMTForInboundItvCarryUnderway());
                    Date schedulerTMTDate = (Date) m.getOptionalProperty("TENTATIVE_MOVE_TIME");

                    assertNotNull("Tentative move time should not be null for container " + INBOUND_CTR_UTR_CARRY_UNDERWAY,
                                  schedulerTMTDate);
                    assertEquals("Unexpted Tentative move time for container " + INBOUND_CTR_UTR_CARRY_UNDERWAY,
                                 expectedTMTDate,
                                 schedulerTMTDate);
                }
                
                if (OUTBOUND_CTR_HAS_CHASSIS.equals(wi.getPrimaryEqId())) {
                    // The outbound chassis case is anchored on the dispatch time, like the inbound
                    // dispatched case, but uses its own offset.
                    Date lastMoveTime = wiDispatchTime != null ? wiDispatchTime : new Date();
                    Date expectedTMTDate = calculateTMTDate(lastMoveTime, getTMTForOutboundItvGotChassisForMove());
                    Date schedulerTMTDate = (Date) m.getOptionalProperty("TENTATIVE_MOVE_TIME");

                    assertNotNull("Tentative move time should not be null for container " + OUTBOUND_CTR_HAS_CHASSIS,
                                  schedulerTMTDate);
                    assertEquals("Unexpted Tentative move time for container " + OUTBOUND_CTR_HAS_CHASSIS,
                                 expectedTMTDate,
                                 schedulerTMTDate);
                }
            }

            // Base UTR post-processing runs after the count and every assertion.
            super.afterProcess(inContext);
        }
        
        /**
         * Read by the tests after the scheduler run has finished.
         */
        public int getTentativeMoveCount() {
            return _tentativeMoveCount;
        }
    }
}
