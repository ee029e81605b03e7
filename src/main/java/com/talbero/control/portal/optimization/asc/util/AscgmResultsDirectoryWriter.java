/*
 * Writes a solve's results directory as its parent does, but on success it writes only the input
 * and results model text files.
 */
package com.talbero.control.portal.optimization.asc.util;

import com.talbero.control.portal.optimization.asc.IAscSchedulerSolution;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;

import java.io.File;

public class AscgmResultsDirectoryWriter extends AscidResultsDirectoryWriter {

  public AscgmResultsDirectoryWriter(File inDirectory, IAscSchedulerSolution inSolution) {
    super(inDirectory, inSolution);
  }

  public AscgmResultsDirectoryWriter(File inDirectory, IAscProblemSnapshot inOriginalSnapshot) {
    super(inDirectory, inOriginalSnapshot);
  }

  /**
   * Overrides the parent's success output without calling it, so only these two files are written.
   */
  @Override
  protected void writeResultsForSuccess() throws Exception {
    writeInputModelTextFile();
    writeResultsModelTextFile();
  }
}
