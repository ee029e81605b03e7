package com.talbero.control.portal.optimization.asc.id;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.AscModelAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.AscModelCompareAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.AscProblemSnapshotAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.AscSnapshotTestUtils;
import com.talbero.framework.hibernate.util.HibernateStatisticsUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Test cases for reading an ASCID snapshot from the database
 */
public class AscidSnapshotReaderSaTestSuite extends BaseAscDataTestCase {

  private static final Logger LOGGER = Logger.getLogger(AscidSnapshotReaderSaTestSuite.class);

  public AscidSnapshotReaderSaTestSuite(String inS) {
    super(inS);
  }

  @Override
  public void setUp() throws Exception {
    super.setUp();
    // INFO level is required for the Hibernate statistics logged by testReadModelStatistics to
    // show up.
    LOGGER.setLevel(Level.INFO);
  }

  /**
   * Basic read test. Read statistics are logged to provide an idea of the number of queries run as well as the time.
   */
  public void testReadModelStatistics() throws Exception {
      final IAscModel model = AscTestUtils.readDefaultImminentDispatchModel();
      final Serializable blockGkeyToRead = writeModelToDatabase(model);

      // Enabled and cleared after the write, so the logged query counts and times cover the read
      // only.
      HibernateStatisticsUtil.enableStatistics(true);
      HibernateStatisticsUtil.clearStatistics();
      try {
          readAscidModelFromDatabase(blockGkeyToRead);
          HibernateStatisticsUtil.logComprehensiveStatistics();
      }
      finally {
          // Turned off in finally so statistics do not carry over into later tests, even when the
          // read throws.
          HibernateStatisticsUtil.enableStatistics(false);
      }
  }

  /**
   * Basic read test.
   * Read multiple ASCID snapshots (one per block) represented by the
   * input test data.
   * This test also runs basic assertions on the snapshots read from the database.
   */
  public void testReadMultipleBlocks() throws Exception {
      final List<Serializable> blockGkeys = loadMultipleAscBlocks();
      for (final Serializable gkey : blockGkeys) {
          // Each block is read as its own snapshot and checked on its own.
          final IAscProblemSnapshot snapshot = readAscidSnapshotFromDatabase(gkey);
          new AscProblemSnapshotAssertions(snapshot).doAssert();
      }

      // Sanity check - if the number of blocks exported from the input test data changes this test case might be affected!!
      final List<String> filepaths = AscTestUtils.getImminentDispatchFilepaths();
      // With one file this test would be the same as the single-block tests.
      assertTrue("for the tests that use multiple blocks, we need more than one block available", AscTestUtils.getImminentDispatchFilepaths().size() > 1);
      // One block gkey must be written for each imminent dispatch file.
      assertEquals("incorrect number of blocks was written", filepaths.size(), blockGkeys.size());
  }

  // -------------------------------------------------------------------------
  // Tests related to block data (jobs) in an ASCID snapshot.
  // -------------------------------------------------------------------------

  /**
   * Model with no moves written to database.
   */
  public void testReadSnapshotNoMoves() throws Exception {
      final IAscModel originalModel = AscTestUtils.readDefaultImminentDispatchModel();
      // Moves are removed before writing so the read path is exercised with an empty block.
      AscSnapshotTestUtils.deleteAllMoves(originalModel);
      assertTrue("there should not be any moves", originalModel.getMoves().isEmpty());

      final Serializable blockGkey = writeModelToDatabase(originalModel);
      final IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
      assertTrue("database model should not contain moves", dbModel.getMoves().isEmpty());

      // validate model read from database
      new AscModelAssertions(dbModel).doAssert();
  }

  // -------------------------------------------------------------------------
  // Tests related to worker data in an ASCID model.
  // -------------------------------------------------------------------------

  /**
   * Test for a model that does not contain any ASC/workers.
   */
  public void testReadSnapshotNoWorkers() throws Exception {
      final IAscModel originalModel = AscTestUtils.readDefaultImminentDispatchModel();
      // Copied first because removeWorker changes the model's worker collection during the loop.
      final List<IAscWorker> workers = new ArrayList<IAscWorker>(originalModel.getWorkers().getCollection());
      for (IAscWorker worker : workers) {
        AscSnapshotTestUtils.removeWorker(worker, originalModel);
      }

      final Serializable blockGkey = writeModelToDatabase(originalModel);
      final IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
      assertTrue("model read from the database should not have any workers", dbModel.getWorkers().isEmpty());

      // validate model read from database
      new AscModelAssertions(dbModel).doAssert();
  }

  // -------------------------------------------------------------------------
  //  Specially crafted tests
  // -------------------------------------------------------------------------

  /**
   * Overall test for reading. A model read from the database should be in the exact same state as the model written
   * to the database.
   *
   * The model for the given block gkey is read several times, and each read model is compared with the written one.
   */
  public void testRepeatedReads() throws Exception {
      final IAscModel model = AscTestUtils.readDefaultImminentDispatchModel();
     final Serializable blockGkey = writeModelToDatabase(model);

      // Five reads of the same block, each compared with the model as written, so a read that
      // changes stored data or depends on an earlier read fails on a later pass.
      for (int i = 0; i < 5; i++) {
          final IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
          new AscModelCompareAssertions(model, dbModel).doAssert();
      }
  }
}
