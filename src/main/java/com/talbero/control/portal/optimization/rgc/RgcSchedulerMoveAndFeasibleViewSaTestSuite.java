package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCompositeMoveData;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.RgcProblemSnapshot;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.move.RgcMove;
import com.vividsolutions.jts.geom.LineString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;

/**
 * This class performs unit tests on the RgcSchedulerMoveMatrix class and other supporting
 * classes used in the construction of RgcSchedulerMoveMatrix
 */
public class RgcSchedulerMoveAndFeasibleViewSaTestSuite extends BasicRgcSchedulerNoDbSaTestCase {
    public RgcSchedulerMoveAndFeasibleViewSaTestSuite(@NotNull String inTestName){
        super(inTestName);
        // LOGGER is static, so raising it to DEBUG here applies to every test in this class. This
        // is what makes the "... as expected" trace lines below appear.
        LOGGER.setLevel(Level.DEBUG);
    }



  /**
   * Run a set of tests on the RgcSchedulerMoveMatrix class.
   * Test Constructor , putMove(), containsMove() , getCompositeMove() ,
   * getCompositeMovesInCell(),  getCompositeMovesInRow(), getCompositeMovesInCol
   * getAllCompositeMoves ,   getNumCompositeMoves()
   */
  public void testMoveMatrix() throws Exception{

       LOGGER.debug(" Running testMoveMatrix() to verify class methods...");

       // Construct a RgcSchedulerMoveMap for testing.
       IRgcSchedulerMoveMatrix moveMatrix = createMockMoveMatrix();

        // verify that the correct amount of moves were added to moveMatrix.
       LOGGER.debug(" Verifying the move matrix was constructed correctly ...");

       // This count must match the 18 addMockMoveToMatrix calls in createMockMoveMatrix.
       assertEquals("Incorrect number of composite moves in moveMatrix ",
                   ORIGINAL_NUMBER_OF_MOVES , moveMatrix.getNumCompositeMoves() );

       LOGGER.debug("Number of composite moves in moveMatrix = " + moveMatrix.getNumCompositeMoves()  +
                    " ... as expected");

       // The 6 priority moves are (1,1) LOADBOTTOM, both moves at (2,1) and all three at (3,1).
       assertEquals("Incorrect number of priority moves in moveMatrix ",
                   6 , moveMatrix.getNumPriorityMoves() );

       LOGGER.debug("Number of priority moves in moveMatrix = " + moveMatrix.getNumPriorityMoves()  +
                           " ... as expected");

       // 19 = 18 composites + 1, because the twin at (1,0,DISCHARGEBOTTOM) registers two Rgc moves
       // against the same composite.
       assertEquals("Incorrect number of  Rgc moves in movemap ",
               (ORIGINAL_NUMBER_OF_MOVES + 1)  , moveMatrix.getNumRgcMoves() );

       LOGGER.debug("Number of Rgc moves in moveMatrix = " + moveMatrix.getNumRgcMoves()  +
               " ... as expected");

       LOGGER.debug(" Verifying moves in individual cells...");
       // No move is ever placed in row 0, so every lookup there comes back null.
       assertNull("Composite move at (0, 0, DischargeBottom) was not null",
                  moveMatrix.getCompositeMove(0, 0, RgcMoveType.DISCHARGEBOTTOM) );
       LOGGER.debug("Composite move at (0, 0, DischargeBottom) was null ... as expected");


       assertNotNull("Composite move at (1, 0, LoadBottom) was null",
                       moveMatrix.getCompositeMove(1, 1, RgcMoveType.LOADBOTTOM) );
       LOGGER.debug("Composite move at (1,1, LoadBottom) was  not null ... as expected");

       Map<RgcMoveType , RgcCompositeMoveData>  cellMap = moveMatrix.getCompositeMovesInCell(3,1) ;
       assertEquals("Cell at (3,1) had incorrect number of moves. ", 3 , cellMap.size() );
       // (3,1) holds DISCHARGEBOTTOM, LOADBOTTOM and LOADTOP only. An absent type reads as null
       // from the cell map.
       assertNull("Cell at (3,1) had a DischargeTop move ", cellMap.get(RgcMoveType.DISCHARGETOP) );
       LOGGER.debug(" Cell at (3, 1) has 3 moves - Only DISCHARGETOP is missing ... as expected");


       LOGGER.debug(" Verifying number of moves in rows ...");
       // Row 2 holds two moves in each of (2,0), (2,1) and (2,2), so 6 in all.
       assertEquals("Movematrix returned incorrect numbers of moves in row 2", 6 ,
                            moveMatrix.getCompositeMovesInRow(2).size() );
       LOGGER.debug("Row 2 has " + moveMatrix.getCompositeMovesInRow(2).size()
                                               + "  ... as expected");

       assertEquals("MoveMatrix returned incorrect number of moves in row 0 ", 0 ,
               moveMatrix.getCompositeMovesInRow(0).size() );
       LOGGER.debug("Row 0 has " + moveMatrix.getCompositeMovesInRow(0).size()
               + "  ... as expected");


       LOGGER.debug(" Verifying number of moves in columns...");
       // Column 0 collects 1 + 2 + 3 + 4 = 10 moves from rows 1 to 4.
       assertEquals("Movematrix returned incorrect number of moves in column 0 ", 10 ,
               moveMatrix.getCompositeMovesInCol(0).size() );
       LOGGER.debug("Column 0 has " + moveMatrix.getCompositeMovesInCol(0).size()
               + "  ... as expected");


       // Columns only reach index 2 in the mock matrix, so column 3 is empty.
       assertEquals("Movematrix returned incorrect number of moves in Column 3 ", 0 ,
               moveMatrix.getCompositeMovesInCol(3).size() );
       LOGGER.debug("Column 3 has " + moveMatrix.getCompositeMovesInCol(3).size()
               + "  ... as expected");

       LOGGER.debug(" Verifying total number of moves ...");
       assertEquals("Movematrix returned incorrect number of all moves ", 18 ,
               moveMatrix.getAllCompositeMoves().size() );
       LOGGER.debug("moveMatrix returns " + moveMatrix.getAllCompositeMoves().size()
               + " using getAllCompositeMoves()  ... as expected");


       LOGGER.debug(" Verifying contains(), lookup() and isEmpty() ...");
       assertTrue("Movematrix does not contain move at (2,2,DISCHARGEBOTTOM)",
                       moveMatrix.containsMove(2, 2, RgcMoveType.DISCHARGEBOTTOM ) );
       LOGGER.debug("Move Matrix contains a move at (2,2,DISCHARGEBOTTOM) ... as expected");

       // (2,2,DISCHARGEBOTTOM) is a single move, so getFirstMove is the one Rgc move that
       // addMockMoveToMatrix registered in the composite move map. lookupCompositeMove finds it
       // through that map.
       IRgcMove rgcMove = moveMatrix.getCompositeMove(2,2,RgcMoveType.DISCHARGEBOTTOM).getFirstMove();
       assertNotNull("Composite move for Rgc Move at (2,2,DISCHARGEBOTTOM) was unexepctedly null "  ,
               moveMatrix.lookupCompositeMove( rgcMove) ) ;
       LOGGER.debug("Rgc Move at (2,2,DISCHARGEBOTTOM) is in moveMap ... as expected");


       assertFalse("Movematrix was unexpectedly empty", moveMatrix.isEmpty() ) ;
       LOGGER.debug("Move Matrix isEmpty() returns false ... as expected");

       // A freshly constructed matrix is the empty case for isEmpty().
       IRgcSchedulerMoveMatrix newMatrix = new RgcSchedulerMoveMatrix();
       assertTrue("Move matrix was unexepectedly not empty", newMatrix.isEmpty() ) ;
       LOGGER.debug("On an Empty Matrix,  isEmpty() returns true ... as expected");
    }


    /**
     * Run a test on the method to register schedulable moves in the schedule map.
     * Moves on Track 0 are marked as priority moves. This test
     * creates a movemap , assigns moves to it , and then calls setSchedulableMoves() two
     * times.  The first call with false (all moves) and the second
     * with true (priority moves only).
     */
    public void testSchedulableMoves() throws Exception{
        LOGGER.debug( "Running testSchedulableMoves() to verify RgcScedulerMoveMatrix.setSchedulableMoves() ...");
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        final int numTracks = 4;
        final int numRgcs = 1;
        final int numRows = 5;
        final double rowSpacing = 100.0;

        // Set up the solve parameters so that the move matrix can be built.
        RgcSchedulerSolveContext solveContext = createSolveContext( model );

        // Get  default properties
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(
                RgcTestUtils.getDefaultRgcSchedulerConfigProvider() );

        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName() ) );

        // Set bounding box width to be 10 cm
        configOverride.setBoundingBoxWidthInCm( 10.0 );
        configOverride.setUseDualCyclesForHighPriorityMoves( Boolean.TRUE);
        solveContext.setConfigProviderOverride(configOverride);


        // This int matrix will be used as a roadMap for placing move into correct slot in the schedule map.
        int moveArray[][] = {{1, 1 , 1 , 1} ,
                             {1, 1 , 1 , 1} ,
                             {1, 1 , 1 , 1} ,
                             {1 , 1, 1, 1} ,
                             {1 , 1 , 1 , 1}
                              };

        // Create Setup conditions on initial model.
        LOGGER.info("Testing Rgc Scheduler with 1 RGC and 7 high priority moves on Track 0...");
        initializeTestDataWithMoveTypeFromMatrix(model, numTracks , numRgcs , numRows , configOverride ,
                rowSpacing, moveArray );

        setPriorityByTrackIndex( model ,  0) ;
        // Real RgcCompositeMoveData objects are used here rather than the mocks from
        // addMockMoveToMatrix. Those mocks stub no isActive(), and EasyMock rejects any unstubbed
        // call, so they could not serve the activity checks below.
        IRgcSchedulerMoveMatrix moveMatrix = new RgcSchedulerMoveMatrix();
        LineString anchorLine = model.getAnchorLineString();
        // 20 = 4 tracks x 5 rows, with every moveArray entry set to 1.
        assertEquals("Unexpected number of moves created", 20 , model.getRgcMoves().size() ) ;

        LOGGER.debug( " MoveMatrix has " +  model.getRgcMoves().size() + " moves ... as expectd");


        int row = 0;
        int col = 0;

        // Process all moves in moveArray. Create a composite move for the rgcMove and add it to move matrix.
        for ( IRgcMove rgcMove : model.getRgcMoves() ){
            RgcCompositeMoveData compositeMove = new RgcCompositeMoveData(rgcMove, row , col, anchorLine );

            // Set initialWork == 1 since there are no twin moves.
            compositeMove.setInitialWork(1);
            moveMatrix.putMove(compositeMove);
            // Rows cycle 0..3 and cols cycle 0..4. Since 4 and 5 share no factor, the 20 moves
            // land on 20 distinct (row, col) pairs: (0,0), (1,1), (2,2), (3,3), (0,4), (1,0), and
            // so on.
            row = (row + 1)  % 4;
            col = (col + 1)  % numRows;
        }

        LOGGER.debug("Verifying setSchedulableMoves() sets active moves...");

        // The order matters. Activating all moves first means the later true call must also
        // deactivate the non-priority moves, which the loop below checks.
        int nActive = moveMatrix.setSchedulableMoves(false);
        assertEquals("When activating all moves - unexpected number of active moves created" , 20 , nActive) ;
        LOGGER.debug("When activating all moves " + nActive + " active moves created ... as expected");
        nActive = moveMatrix.setSchedulableMoves(true);
        // The assertion expects 5 priority moves, the same as numRows, all from
        // setPriorityByTrackIndex on track 0.
        assertEquals("When activating priority moves - unexpected number of active moves created" , 5 ,nActive) ;
        LOGGER.debug("When activating priority moves " + nActive + " active moves created ... as expected");

        for (RgcCompositeMoveData compMove : moveMatrix.getAllCompositeMoves() ){
            if (compMove.isPriority() ) {
                assertTrue("Priority move: " + compMove.toString() + " was not set to Active",
                        compMove.isActive() );
                LOGGER.debug("Priority move: " + compMove.toString() + " was set to Active ... as expected");
            }

            else{
                assertFalse("Non Priority move: " + compMove.toString() + " was set to Active",
                        compMove.isActive() );
            }

        }

    }

    /**
     * Verify that a RgcSchedulerFeasibleMoveView object is constructed correctly and that
     * methods work as expected.  In particular , test that feasible view has correct feasible
     * move at a (row, col).  Then test  goToNextFeasibleMove for a cell ( row, col)
     * and then verify that the move at a that cell has been updated and
     * verify that getFeasibleMovesForRow is updated to reflect the fact
     * only the next feasible move can be used.
     */
   public void testFeasibleMoveView(){
       LOGGER.debug(" Running testFeasibleMoveView() to verify RgcSchedulerFeasibleViewMove methods ...");
       // Construct a RgcSchedulerMoveMap for testing.
       IRgcSchedulerMoveMatrix moveMatrix = createMockMoveMatrix();

       // The view is built over the 18-move mock matrix, and the queries below run only after
       // initializeFeasibleView().
       IRgcSchedulerFeasibleMoveView feasibleMoveView = new RgcSchedulerFeasibleMoveView( moveMatrix);
       feasibleMoveView.initializeFeasibleView();

       LOGGER.debug("Verifying initial Feasible view ...");

       // Each cell exposes one move at a time. These expectations pin the order as DISCHARGETOP,
       // DISCHARGEBOTTOM, LOADBOTTOM, LOADTOP. (2,0) and (3,0) show DISCHARGETOP ahead of their
       // DISCHARGEBOTTOM, and (3,1), which has no DISCHARGETOP, starts at DISCHARGEBOTTOM.
       assertEquals("Composite move at (1,0) had unexpected moveType",
               RgcMoveType.DISCHARGEBOTTOM ,
               feasibleMoveView.getFeasibleMove(1, 0).getMoveType() );
       LOGGER.debug(" Composite move at (1,0) was a DISCHARGEBOTTOM .. as expected");

       assertEquals("Composite move at (1,1) had unexpected moveType",
               RgcMoveType.LOADBOTTOM ,
               feasibleMoveView.getFeasibleMove(1, 1).getMoveType() );
       LOGGER.debug(" Composite move at (1,1) was a LOADBOTTOM .. as expected");


       assertEquals("Composite move at (2,0) had unexpected moveType",
               RgcMoveType.DISCHARGETOP ,
               feasibleMoveView.getFeasibleMove(2, 0).getMoveType() );
       LOGGER.debug(" Composite move at (2,0) was a DISCHARGETOP .. as expected");

       assertEquals("Composite move at (2,1) had unexpected moveType",
               RgcMoveType.LOADBOTTOM ,
               feasibleMoveView.getFeasibleMove(2, 1).getMoveType() );
       LOGGER.debug(" Composite move at (2,1) was a LOADBOTTOM .. as expected");

       assertEquals("Composite move at (2,2) had unexpected moveType",
               RgcMoveType.DISCHARGEBOTTOM ,
               feasibleMoveView.getFeasibleMove(2, 2).getMoveType() );
       LOGGER.debug("Composite move at (2,2) was a DISCHARGEBOTTOM .. as expected");

       assertEquals(" Composite move at (3,0) had unexpected moveType",
               RgcMoveType.DISCHARGETOP ,
               feasibleMoveView.getFeasibleMove(3, 0).getMoveType() );
       LOGGER.debug(" Composite move at (3.0) was a DISCHARGEBTOP .. as expected");

       assertEquals("Composite move at (3,1) had unexpected moveType",
               RgcMoveType.DISCHARGEBOTTOM ,
               feasibleMoveView.getFeasibleMove(3, 1).getMoveType() );
       LOGGER.debug(" Composite move at (3,1) was a DISCHARGEBOTTOM .. as expected");


       assertEquals("Composite move at (4,0) had unexpected moveType",
               RgcMoveType.DISCHARGETOP ,
               feasibleMoveView.getFeasibleMove(4, 0).getMoveType() );
       LOGGER.debug(" Composite move at (4,0) was a DISCHARGETOP .. as expected");

       // A row counts one feasible move per non-empty cell, not per move. That gives row 1 = 2
       // cells, row 2 = 3, row 3 = 2 and row 4 = 1, although row 4's single cell holds four moves.
       assertEquals(" Row 0 has unexpected number of moves",  0 , feasibleMoveView.getFeasibleMovesForRow(0).size() );
       LOGGER.debug(" Row 0 has " + feasibleMoveView.getFeasibleMovesForRow(0).size() +
               " moves ... as expected");

       assertEquals(" Row 1 has unexpected number of moves",  2 , feasibleMoveView.getFeasibleMovesForRow(1).size() );
       LOGGER.debug(" Row 1 has " + feasibleMoveView.getFeasibleMovesForRow(1).size() +
               " moves ... as expected");

       assertEquals(" Row 2 has unexpected number of moves",  3 , feasibleMoveView.getFeasibleMovesForRow(2).size() );
       LOGGER.debug(" Row 2 has " + feasibleMoveView.getFeasibleMovesForRow(2).size() +
               " moves ... as expected");

       assertEquals(" Row 3 has unexpected number of moves",  2 , feasibleMoveView.getFeasibleMovesForRow(3).size() );
       LOGGER.debug(" Row 3 has " + feasibleMoveView.getFeasibleMovesForRow(3).size() +
               " moves ... as expected");

       assertEquals(" Row 4 has unexpected number of moves",  1 , feasibleMoveView.getFeasibleMovesForRow(4).size() );
       LOGGER.debug(" Row 4 has " + feasibleMoveView.getFeasibleMovesForRow(4).size() +
               " moves ... as expected");


       // Verify updates
       LOGGER.debug("Verifying updates ...");
       // Advancing (3,1) skips past DISCHARGEBOTTOM to the next type present, LOADBOTTOM.
       feasibleMoveView.goToNextFeasibleMove(3,1);
       assertEquals(" After goToNextFeasibleMove composite move at (3,1) had unexpected moveType",
               RgcMoveType.LOADBOTTOM ,
               feasibleMoveView.getFeasibleMove(3, 1).getMoveType() );
       LOGGER.debug(" After update , next move at (3,1) is " + feasibleMoveView.getFeasibleMove(3, 1).getMoveType() +
                         " ... as expected");
       // (1,0) holds only DISCHARGEBOTTOM, so advancing exhausts the cell. It then yields null,
       // and row 1 drops from 2 to 1.
       feasibleMoveView.goToNextFeasibleMove(1,0);
       assertNull("After goToNextFeasibleMove composite move at (1,0) was not null",
                       feasibleMoveView.getFeasibleMove(1, 0) );
       assertEquals(" Row 1 has unexpected number of moves",  1 , feasibleMoveView.getFeasibleMovesForRow(1).size() );
       LOGGER.debug(" After update , next move at (1,0) is null  ... as expected");
       // Exhausting (1,1) as well leaves row 1 with no feasible moves.
       feasibleMoveView.goToNextFeasibleMove(1,1);
       assertNull("After goToNextFeasibleMove composite move at (1,0) was not null",
               feasibleMoveView.getFeasibleMove(1, 1) );
       assertEquals("Row 1 has unexpected number of moves",  0 , feasibleMoveView.getFeasibleMovesForRow(1).size() );
       LOGGER.debug( " After updating (1,1) next move is null and row 1 has no moves ... as expected");

       // (4,0) is walked through all four types in order: DISCHARGETOP, DISCHARGEBOTTOM,
       // LOADBOTTOM, LOADTOP.
       feasibleMoveView.goToNextFeasibleMove(4, 0);
       assertEquals(" After goToNextFeasibleMove composite move at (4,0) had unexpected moveType",
               RgcMoveType.DISCHARGEBOTTOM,
               feasibleMoveView.getFeasibleMove(4, 0).getMoveType() );
       feasibleMoveView.goToNextFeasibleMove(4, 0);
       assertEquals(" After goToNextFeasibleMove composite move at (4,0) had unexpected moveType",
                      RgcMoveType.LOADBOTTOM,
                      feasibleMoveView.getFeasibleMove(4, 0).getMoveType() );

       feasibleMoveView.goToNextFeasibleMove(4, 0);
       assertEquals(" After goToNextFeasibleMove composite move at (4,0) had unexpected moveType",
               RgcMoveType.LOADTOP,
               feasibleMoveView.getFeasibleMove(4, 0).getMoveType() );
       // Row 4 still counts 1 because its only cell still offers LOADTOP.
       assertEquals(" Row 4 has unexpected number of moves",  1 , feasibleMoveView.getFeasibleMovesForRow(4).size()) ;
       LOGGER.debug(" After updating 3 moves for (4,0) next move is "
               + RgcMoveType.LOADTOP  + " and row 4 has "
               + feasibleMoveView.getFeasibleMovesForRow(4).size() + " ... as expected");
    }


    /**
     * Construct a matrix of  non-empty moves that are further processed in the constructor of
     * FeasibleView.   Contains 18 moves .
     * Has several blocks that are not empty.
     * One move is a twin and the rest are single.
     * 6 moves are high priority.
     * @return the mock move matrix
     */
    protected IRgcSchedulerMoveMatrix createMockMoveMatrix(){
        // The expected counts in testMoveMatrix and testFeasibleMoveView all derive from these 18
        // placements. Adding, removing or retyping one changes several assertions at once.
        IRgcSchedulerMoveMatrix moveMatrix = new RgcSchedulerMoveMatrix();

        // This is the only twin move, and it is why getNumRgcMoves() is one more than the
        // composite count.
        addMockMoveToMatrix(1, 0, RgcMoveType.DISCHARGEBOTTOM , true ,  false , moveMatrix);
        addMockMoveToMatrix(1, 1, RgcMoveType.LOADBOTTOM , false , true ,moveMatrix);
        addMockMoveToMatrix(2 ,0 , RgcMoveType.DISCHARGEBOTTOM , false , false , moveMatrix);
        addMockMoveToMatrix(2, 0, RgcMoveType.DISCHARGETOP, false , false , moveMatrix);
        addMockMoveToMatrix(2, 1, RgcMoveType.LOADBOTTOM , false , true , moveMatrix);
        addMockMoveToMatrix(2, 1, RgcMoveType.LOADTOP, false , true , moveMatrix) ;
        addMockMoveToMatrix(2, 2, RgcMoveType.DISCHARGEBOTTOM , false , false , moveMatrix);
        addMockMoveToMatrix(2, 2, RgcMoveType.LOADBOTTOM , false , false , moveMatrix);
        addMockMoveToMatrix(3 , 0, RgcMoveType.DISCHARGEBOTTOM , false ,false , moveMatrix) ;
        addMockMoveToMatrix(3, 0, RgcMoveType.DISCHARGETOP, false, false , moveMatrix) ;
        addMockMoveToMatrix(3, 0, RgcMoveType.LOADBOTTOM , false , false , moveMatrix);
        addMockMoveToMatrix(3, 1, RgcMoveType.DISCHARGEBOTTOM , false , true , moveMatrix);
        addMockMoveToMatrix(3, 1, RgcMoveType.LOADBOTTOM,  false , true , moveMatrix);
        addMockMoveToMatrix(3, 1, RgcMoveType.LOADTOP, false , true , moveMatrix);
        addMockMoveToMatrix(4,0, RgcMoveType.DISCHARGEBOTTOM , false , false , moveMatrix) ;
        addMockMoveToMatrix(4,0, RgcMoveType.DISCHARGETOP, false , false , moveMatrix) ;
        addMockMoveToMatrix(4,0, RgcMoveType.LOADBOTTOM, false ,false , moveMatrix);
        addMockMoveToMatrix(4,0, RgcMoveType.LOADTOP , false , false , moveMatrix) ;
        return moveMatrix;
    }



    /**
     * Create a Mock Composite move and set the properties indicated by the inparameters.
     * Also create  a Mock RgcMove object ( or a twin if required)  and associate it with
     * the composite move.   Add new move to moveMatrix and also add first and second move
     * to composite move map.  This is done so as to create a realistic environment.
     * @param inRow:  Row index
     * @param inCol:  Col index
     * @param inMoveType: MoveType
     * @param inIsTwin :  When true , create a twin  rgcMove and add it to composite move
     * @param inIsPriority: Mark the move as a priority move.
     * @param inMoveMatrix: When new move is created add it to inMoveMatrix and moveMap
     */
    protected void addMockMoveToMatrix(int  inRow  ,
                                       int inCol ,
                                       RgcMoveType inMoveType ,
                                       boolean inIsTwin ,
                                       boolean inIsPriority ,
                                       IRgcSchedulerMoveMatrix inMoveMatrix){

          IRgcMove rgcMove1 = createMockRgcMove(inIsTwin, inIsPriority) ;
          // For a single move the second move aliases the first, so getSecondMove() never returns
          // null.
          IRgcMove rgcMove2 =  inIsTwin ? createMockRgcMove(true, inIsPriority) : rgcMove1;
          List<IRgcMove> rgcMoves = new ArrayList<>();
          rgcMoves.add(rgcMove1) ;
          // The moves list holds one entry for a single move and two for a twin.
          if (inIsTwin)
              rgcMoves.add(rgcMove2) ;

          // This is a default (not nice) EasyMock mock, so any call on it other than those stubbed
          // below fails the test.
          RgcCompositeMoveData moveCol = (RgcCompositeMoveData)
                  EasyMock.createMock(RgcCompositeMoveData.class);
          // anyTimes() lets the matrix and feasible view call each getter repeatedly, or not at
          // all, without failing verification.
          EasyMock.expect( moveCol.getRowIndex() ).andReturn(inRow).anyTimes();
          EasyMock.expect( moveCol.getColIdx() ).andReturn(inCol).anyTimes();

          EasyMock.expect(moveCol.getMoveType()).andReturn(inMoveType).anyTimes();

          EasyMock.expect(moveCol.getFirstMove()).andReturn(rgcMove1).anyTimes();
          EasyMock.expect(moveCol.getSecondMove()).andReturn(rgcMove2).anyTimes();
          EasyMock.expect(moveCol.isPriority()).andReturn( inIsPriority).anyTimes();
          EasyMock.expect( moveCol.getMoves()).andReturn( rgcMoves).anyTimes();
          // Work is 2 for a twin and 1 for a single move. This matches the setInitialWork(1) used
          // for single moves in testSchedulableMoves.
          EasyMock.expect( moveCol.getInitialWork() ).andReturn(inIsTwin? 2 : 1).anyTimes();
          EasyMock.expect( moveCol.getAvailableWork()).andReturn(inIsTwin? 2 : 1 ).anyTimes();
          EasyMock.expect( moveCol.hasBeenScheduled() ).andReturn(false).anyTimes();

          // replay must come before putMove. Until then the mock is still recording, and the
          // matrix's getter calls would not return the values stubbed above.
          EasyMock.replay(moveCol);
          inMoveMatrix.putMove( moveCol);

          // Add the move to the moveMap as well.
          inMoveMatrix.addMoveToCompositeMoveMap(rgcMove1 , moveCol);
          // A twin maps both of its Rgc moves to the same composite, so either half can be looked
          // up.
          if (inIsTwin)
              inMoveMatrix.addMoveToCompositeMoveMap(rgcMove2 , moveCol);

    }


    /**
     * create and Return a mock IRgcMove object .  Set the isTwin and isPriority parameter
     * as indicated.
     * @param  inIsTwin : When true rgc move is a twin move.
     * @param inIsPriority : When true, set rgc move to be a high priority move.
     * @return the mock rgc move
     */
    protected IRgcMove createMockRgcMove( boolean inIsTwin, boolean inIsPriority){
        // The RgcMove class is mocked and cast to IRgcMove. Only isTwinMove() and isPriority() are
        // stubbed, so any other call on it fails.
        IRgcMove rgcMove = (IRgcMove) EasyMock.createMock(RgcMove.class);
        EasyMock.expect(rgcMove.isTwinMove()).andReturn(inIsTwin).anyTimes();
        EasyMock.expect(rgcMove.isPriority()).andReturn( inIsPriority ).anyTimes();
        EasyMock.replay(rgcMove );
        return rgcMove;
    }

    /**
     * This must equal the number of addMockMoveToMatrix calls in createMockMoveMatrix. It is not
     * final, so reassigning it would shift the expectations in testMoveMatrix.
     */
    private static  int ORIGINAL_NUMBER_OF_MOVES = 18 ;

    private static final Logger LOGGER = Logger.getLogger(RgcSchedulerMoveAndFeasibleViewSaTestSuite.class);
}
