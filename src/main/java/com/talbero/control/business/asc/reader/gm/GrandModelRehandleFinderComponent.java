/*
 * Rehandle finder for the grand model whose run step always throws UnsupportedOperationException,
 * so running it fails before any rehandle is looked for; only its logger is its own.
 */
package com.talbero.control.business.asc.reader.gm;

import com.talbero.control.business.asc.reader.AscRehandleFinderComponent;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Logger;

public class GrandModelRehandleFinderComponent extends AscRehandleFinderComponent {

  @Override
  protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
    throw new UnsupportedOperationException();
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  private static final Logger LOGGER = Logger.getLogger(GrandModelRehandleFinderComponent.class);

}
