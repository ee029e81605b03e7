/*
 * Checks end to end that all moves for one unit are dropped when two of its work instructions
 * share a move number. Three moves for the same unit are read from a spreadsheet and written to
 * the database. Their work instructions then get move numbers 1, 2 and 1, and the model read back
 * from the database must hold no moves.
 */
package com.talbero.control.business.asc.reader;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;

import org.junit.Test;

public class AscWorkInstructionQueryComponentSaTestSuite extends BaseAscDataTestCase {
  public AscWorkInstructionQueryComponentSaTestSuite(String inS) {
    super(inS);
  }

  @Test
  public void testDeleteAllMovesForUyvWithDuplicateWiMoveNumbers() throws Exception {
    String filepath = "testdata/ascdata/id/singleTestCases/AscWorkInstructionQueryComponentSaTestSuite.testDeleteAllMovesForUyvWithDuplicateWiMoveNumbers.xlsx";

    // READ IN THE EXCEL MODEL AND WRITE IT TO THE DATABASE
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    String unitName = "M6XY000001";

    assertEquals(3, excelModel.getMoves().size());

    IAscMove m1 = excelModel.getMoves().getByIndex(1);
    IAscMove m2 = excelModel.getMoves().getByIndex(2);
    IAscMove m3 = excelModel.getMoves().getByIndex(3);

    assertEquals(unitName, m1.getUnit().getNameKey());
    assertEquals(unitName, m2.getUnit().getNameKey());
    assertEquals(unitName, m3.getUnit().getNameKey());

    // The updates run inside a yard session, and each work instruction is looked up by the gkey
    // held in its move's NEW_WORK_INSTRUCTION_GKEY_PROPERTY.
    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction wi1 = WorkInstruction.hydrate((Serializable) m1.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));
      WorkInstruction wi2 = WorkInstruction.hydrate((Serializable) m2.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));
      WorkInstruction wi3 = WorkInstruction.hydrate((Serializable) m3.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));

      // Grouped under one unit visit, numbers 1, 2 and 1 give two distinct values for three moves,
      // so deleteAllMovesForUyvWithDuplicateWiMoveNumbers marks all three deleted, the move
      // numbered 2 as well.
      wi1.updateWiMoveNumber(1d);
      wi2.updateWiMoveNumber(2d);
      wi3.updateWiMoveNumber(1d);
    });

    IAscModel dataProviderResults = readAscidModelFromDatabase(blockGkey);

    assertTrue("all moves excluded from the schedule", dataProviderResults.getMoves().isEmpty());
  }
}
