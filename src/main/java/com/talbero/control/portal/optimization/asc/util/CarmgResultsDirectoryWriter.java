/*
 * Changes the results directory writer for a different collision check. The success sequence
 * writes only the input and results model text files and the collisions image, leaving out
 * objectives and warnings. The failure sequence and the other writers are inherited unchanged.
 */
package com.talbero.control.portal.optimization.asc.util;

import com.talbero.control.portal.optimization.asc.IAscSchedulerSolution;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * Same as AscidResultsDirectoryWriter, but just dumbed down appropriately.
 */
public class CarmgResultsDirectoryWriter extends AscidResultsDirectoryWriter {

  public CarmgResultsDirectoryWriter(File inDirectory, IAscSchedulerSolution inSolution) {
    super(inDirectory, inSolution);
  }

  public CarmgResultsDirectoryWriter(File inDirectory, IAscProblemSnapshot inOriginalSnapshot) {
    super(inDirectory, inOriginalSnapshot);
  }

  @Override
  protected void writeResultsForSuccess() throws Exception {
    writeInputModelTextFile();
    writeResultsModelTextFile();
    writeCollisionPng();
  }

  /**
   * Same steps as the parent's image writer, but it uses CarmgCollisionFinder, so the picture
   * shows each worker's time-versus-bay step segments instead of polygons.
   */
  @Override
  protected void writeCollisionPng() throws IOException {
    if (_resultsModel == null) {
      LOGGER.info("cannot create collision png, results model was not provided");
      return;
    }

    final File outputFile = new File(_directory, "collisions.png");
    LOGGER.info("writing collisions image to: "+outputFile);
    final CarmgCollisionFinder finder = new CarmgCollisionFinder(_resultsModel);
    final int collisionCount = finder.findCollisions();
    if (collisionCount > 0) {
      LOGGER.warn("collision count: "+collisionCount);
    }
    final GeometryPainter p = new GeometryPainter();
    p.setSize(1200, 400);
    p.addGeometries(finder.getAllLines());
    final BufferedImage bi = p.paintToBufferedImage();

    ImageIO.write(bi, "png", outputFile);
  }


  /**
   * Separate logger, so these messages are logged under this class rather than the parent.
   */
  private static final Logger LOGGER = Logger.getLogger(CarmgResultsDirectoryWriter.class);
}
