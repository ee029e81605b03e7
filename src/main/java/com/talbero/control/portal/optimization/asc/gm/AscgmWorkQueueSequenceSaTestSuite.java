/*
 * Checks work queue assignments and precedence for the grand model with work queue sequence
 * enforcement switched on. The test writes the workbook model and then opens a session to resolve
 * each move's new work instruction and its work queue. It asserts which units share a queue. It
 * then runs the scheduler and confirms that the precedence tree from the original snapshot links
 * two moves in the same queue. The session is closed before the scheduler runs, and the queue
 * checks must pass before the scheduler is reached.
 */
package com.talbero.control.portal.optimization.asc.gm;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.calculators.IMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Test data for grand model considering work queue sequences. 
 * Work queue sequence enforcement is turned on in the configuration provider below.
 * 
 * @see /testdata/ascdata/grandmodel
 * 
 */
public class AscgmWorkQueueSequenceSaTestSuite extends BaseAscDataTestCase {

    private static final Logger     LOGGER                             = Logger.getLogger(AscgmWorkQueueSequenceSaTestSuite.class);

    public AscgmWorkQueueSequenceSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();

        // Raises this logger to INFO so that the per-unit work queue lines logged in the test are
        // written.
        LOGGER.setLevel(Level.INFO);
    }
    
    
    @Override
    protected AscTestConfigurationProvider getAscgmConfigProvider() {
        AscTestConfigurationProvider config = super.getAscgmConfigProvider();
        // Turns on work queue sequence enforcement, which is what should produce the precedence
        // relation asserted at the end.
        config.setWorkQueueSequenceEnforced(true);
        return config;
    }


    /**
     * This test case focuses on asserting that work queue assignments 
     * are exhibiting expected behavior.
     * 
     * @throws Exception
     *             some exception
     */
    public void testWorkQueueDataSetup() throws Exception {
        String filepath = "testdata/ascdata/grandmodel/AscgmWorkQueueSequenceSaTestSuite.testWorkQueueDataSetup.xlsx";
        IAscModel excelModel = AscTestUtils.readGrandModel(filepath);

        // The write is expected to tag each move in excelModel with
        // NEW_WORK_INSTRUCTION_GKEY_PROPERTY, which is read back below.
        Serializable blockGkey = writeModelToDatabase(excelModel);
        
        // at this point, workQueue data should have been materialized
        // we assert that 01XY000001 and 01XY000007 have the same assignment
        // but, 01XY000001 and 01XY000004 have different assignments.
        //
        // In addition, we assert that a precedence relation
        // exists between 01XY000001 and 01XY000007.
        assertNotNull(excelModel.findFirstMoveForUnit("01XY000001").getOptionalProperty("QC_NAME"));
        // Each of these units must have a QC_NAME after the write, or it has no quay crane to
        // group its work queue under.
        assertNotNull(excelModel.findFirstMoveForUnit("01XY000002").getOptionalProperty("QC_NAME"));
        assertNotNull(excelModel.findFirstMoveForUnit("01XY000003").getOptionalProperty("QC_NAME"));
        
        startHibernateWithAscUser();
        try {
            
            // Keyed by unit id; a unit with several moves keeps the queue of the last move seen.
            Map<String,WorkQueue> workQueueMap = new HashMap<String, WorkQueue>();
        
            for(IAscMove move:excelModel.getMoves()) {
                
                String unitId = move.getUnit().getUnitId();
                Serializable wiGkey = (Serializable)move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
                assertNotNull("a work instruction should be created for " + move, wiGkey);
                WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
                // A work instruction without a work queue would make the name lookup in the log
                // line throw a NullPointerException.
                WorkQueue wq = wi.getWiWorkQueue();
                workQueueMap.put(unitId, wq);
                
                LOGGER.info(unitId + " work queue: " + wq + " name=" + wq.getWqName());
                
            }
            
            // assertSame compares object identity, so both work instructions must resolve to the
            // same WorkQueue instance inside this session.
            assertSame("expected same work queue", workQueueMap.get("01XY000001"), workQueueMap.get("01XY000007"));
            assertNotSame("work queues should be different", workQueueMap.get("01XY000001"), workQueueMap.get("01XY000004"));
            
        } finally {
            endHibernate();
        }
        
        
        // Runs after the session has ended, on the block written above.
        AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
        assertTrue("grand model should find at least one move", results.isSchedulingRequired());
        
        results.assertSuccess();
        
        IAscModel resultsModel = results.getResultsModel();
        // The precedence tree comes from the original snapshot's calculators, while the moves are
        // looked up in the results model.
        IMovePrecedenceTree pTree = (IMovePrecedenceTree)results.getOriginalSnapshot().getCalculators().getByName(IMovePrecedenceTree.NAME_KEY);
        
        IAscMove move000001 = resultsModel.findFirstMoveForUnit("01XY000001");
        IAscMove move000007 = resultsModel.findFirstMoveForUnit("01XY000007");
        assertNotNull("cannot locate move 01XY000001", move000001);
        assertNotNull("cannot locate move 01XY000007", move000007);
        
        // 01XY000001 and 01XY000007 share a work queue, so with enforcement on a precedence
        // relation between them is expected.
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000001, move000007));
        
    }
}
