/*
 * Writes diagnostic files for one scheduler run into a single output directory. One constructor
 * takes a finished solution and marks the run as a success, keeping its original model, original
 * snapshot and results model. The other takes only the original snapshot and its model and marks
 * the run as a failure. Both create the directory up front. writeResults then picks the success or
 * failure sequence and calls the individual writers in order; each writer logs and returns when a
 * field it needs is null, and otherwise creates or overwrites one file with a fixed name.
 */
package com.talbero.control.portal.optimization.asc.util;

import com.talbero.control.portal.optimization.asc.IAscSchedulerSolution;
import com.talbero.control.portal.optimization.asc.id.AscidResultsAssertions;
import com.talbero.control.portal.optimization.asc.id.objective.AscidObjectiveFactory;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.objective.MultiCriteriaObjective;
import com.talbero.control.portal.optimization.objective.MultiCriteriaObjectiveScore;
import com.talbero.control.portal.optimization.objective.ObjectiveWriter;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.Collection;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class AscidResultsDirectoryWriter {

  /**
   * Success path: all three inputs come from the solution, so every writer in the success sequence
   * has its data.
   */
  public AscidResultsDirectoryWriter(File inDirectory, IAscSchedulerSolution inSolution) {
    _success = true;
    _directory = inDirectory;
    _originalModel = inSolution.getOriginalModel();
    _originalSnapshot = inSolution.getOriginalSnapshot();
    _resultsModel = inSolution.getResultsModel();
    initCommon();

  }

  /**
   * Failure path: there is no results model, so _resultsModel stays null and every writer that
   * needs it logs and skips.
   */
  public AscidResultsDirectoryWriter(File inDirectory, IAscProblemSnapshot inOriginalSnapshot) {
    _success = false;
    _directory = inDirectory;
    _originalModel = inOriginalSnapshot.getModel();
    _originalSnapshot = inOriginalSnapshot;
    _resultsModel = null;
    initCommon();
  }

  /**
   * Runs from both constructors. If the directory is missing and mkdirs fails, only an error is
   * logged; construction still completes, and the later file writes are the ones that fail.
   */
  protected final void initCommon() {
    if ((!_directory.exists()) && (!_directory.mkdirs())) {
      LOGGER.error("cannot locate output directory: " + _directory);
    }
  }

  /**
   * Single entry point. Any Throwable from the chosen sequence is logged with the directory and
   * swallowed, so a failing write never reaches the caller, and the writers after it are not run.
   */
  public final void writeResults() {
    try {
      if (_success) {
        writeResultsForSuccess();
      } else {
        writeResultsForFailure();
      }
    } catch (Throwable t) {
      LOGGER.error("error occurred while writing results to directory: " + _directory, t);
    }
  }

  /**
   * An exception stops the rest of the sequence: for example, a failure while evaluating
   * objectives leaves inputModel.txt and resultsModel.txt written but no warnings or image.
   */
  protected void writeResultsForSuccess() throws Exception {
    writeInputModelTextFile();
    writeResultsModelTextFile();
    writeObjectives();
    writeWarnings();
    writeCollisionPng();
  }

  protected void writeResultsForFailure() throws Exception {
    writeInputModelTextFile();
  }

  protected void writeObjectives() throws IOException {
    if (_originalSnapshot == null) {
      LOGGER.info("cannot write objectives, original snapshot is not provided");
      return;
    }

    if (_resultsModel == null) {
      LOGGER.info("cannot write objectives, results model is not provided");
      return;
    }
    final MultiCriteriaObjective objective = AscidObjectiveFactory.createObjectiveOne(_originalSnapshot);
    final MultiCriteriaObjectiveScore score = objective.evaluate(_resultsModel);

    // The file name comes from the objective's own name, so a differently named objective writes
    // to a different .txt file.
    final File f = new File(_directory, objective.getName() + ".txt");
    // Closing the PrintStream at the end of the block flushes the buffered output to the file.
    try (
      final FileOutputStream fos = new FileOutputStream(f);
      final BufferedOutputStream bos = new BufferedOutputStream(fos);
      final PrintStream ps = new PrintStream(bos);
    ) {
      final ObjectiveWriter objectiveWriter = new ObjectiveWriter();
      objectiveWriter.writeObjectiveScore(score, ps);
    }
  }

  /**
   * Paints every polygon from the collision finder onto a fixed 1200 by 400 image and saves it as
   * collisions.png. The collision count is only logged, as a warning when above zero, and never
   * stops the image from being written.
   */
  protected void writeCollisionPng() throws IOException {
    if (_resultsModel == null) {
      LOGGER.info("cannot create collision png, results model was not provided");
      return;
    }

    final File outputFile = new File(_directory, "collisions.png");
    LOGGER.info("writing collisions image to: " + outputFile);
    final AscidCollisionFinder finder = new AscidCollisionFinder(_resultsModel);
    final int collisionCount = finder.findCollisions();
    if (collisionCount > 0) {
      LOGGER.warn("collision count: " + collisionCount);
    }
    final GeometryPainter p = new GeometryPainter();
    p.setSize(1200, 400);
    p.addGeometries(finder.getAllPolygons());
    final BufferedImage bi = p.paintToBufferedImage();

    ImageIO.write(bi, "png", outputFile);
  }

  /**
   * Needs only the original model, so it is the one writer shared by the success and failure
   * sequences.
   */
  protected void writeInputModelTextFile() throws IOException {
    if (_originalModel == null) {
      LOGGER.info("cannot create input model text file, original model was not provided");
      return;
    }
    final File f = new File(_directory, "inputModel.txt");
    LOGGER.info("writing original model to text file: " + f);
    try (
      final FileOutputStream fos = new FileOutputStream(f);
      final BufferedOutputStream bos = new BufferedOutputStream(fos);
      final PrintStream ps = new PrintStream(bos);
      ) {
      final AscModelPrintStreamWriter w = new AscModelPrintStreamWriter(_originalModel);
      w.writeTo(ps);
    }
  }

  protected void writeResultsModelTextFile() throws IOException {
    if (_resultsModel == null) {
      LOGGER.info("cannot create results model text file, results model was not provided");
      return;
    }
    final File f = new File(_directory, "resultsModel.txt");
    LOGGER.info("writing results model to text file: " + f);
    try (
            final FileOutputStream fos = new FileOutputStream(f);
            final BufferedOutputStream bos = new BufferedOutputStream(fos);
            final PrintStream ps = new PrintStream(bos);
    ) {
      final AscModelPrintStreamWriter w = new AscModelPrintStreamWriter(_resultsModel);
      w.writeTo(ps);
    }
  }

  /**
   * Uses standard Java serialization, so the snapshot's object graph must be Serializable or
   * writeObject throws NotSerializableException.
   */
  protected void writeSerializedSnapshot() throws IOException {
    if (_originalSnapshot == null) {
      LOGGER.info("cannot create serialized snapshot, the original snapshot was not provided");
      return;
    }
    final File f = new File(_directory, "snapshot.ser");
    LOGGER.info("writing serialized snapshot to: " + f);

    try (
      final FileOutputStream fos = new FileOutputStream(f);
      final BufferedOutputStream bos = new BufferedOutputStream(fos);
      final ObjectOutput oos = new ObjectOutputStream(bos);
    ) {
      oos.writeObject(_originalSnapshot);
    }
  }


  /**
   * Runs the optional result assertions on the results model with the original snapshot's
   * calculators. Each collected Throwable's message is logged as a warning and written to
   * warnings.txt on its own tab-indented line. With no assertions no file is written, so a
   * warnings.txt left in the same directory by an earlier run stays as it was.
   */
  protected void writeWarnings() throws IOException {
    if (_resultsModel == null) {
      LOGGER.info("cannot write warnings, results model is not available");
      return;
    }

    if (_originalSnapshot == null) {
      LOGGER.info("cannot write warnings, original snapshot is not available");
      return;
    }

    final AscidResultsAssertions resultsAssertions = new AscidResultsAssertions(_resultsModel, _originalSnapshot.getCalculators());
    resultsAssertions.doOptionalAsserts();
    final Collection<Throwable> assertions = resultsAssertions.getAssertions();
    if (assertions.isEmpty()) {
      // nothing to do
      return;
    }

    for (final Throwable t : assertions) {
      LOGGER.warn(t.getMessage());
    }

    final File localWarningFile = new File(_directory, "warnings.txt");
    LOGGER.info("writing warnings to: " + localWarningFile);
    try (
      final FileOutputStream fos = new FileOutputStream(localWarningFile);
      final BufferedOutputStream bos = new BufferedOutputStream(fos);
      final PrintStream ps = new PrintStream(bos)) {
      for (final Throwable t : assertions) {
         ps.println("\t" + t.getMessage());
      }
    }
  }

  private static final Logger LOGGER = Logger.getLogger(AscidResultsDirectoryWriter.class);

  /**
   * Set by the constructor: true when a solution was given, false when only the snapshot was.
   */
  protected final boolean _success;
  protected final File _directory;
  protected final IAscModel _originalModel;
  protected final IAscProblemSnapshot _originalSnapshot;
  /**
   * Null whenever the failure constructor was used.
   */
  protected final IAscModel _resultsModel;

}
