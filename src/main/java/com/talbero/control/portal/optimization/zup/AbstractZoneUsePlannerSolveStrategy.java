/*
 * Base class for zone use planner solve strategies. It gives subclasses the problem solver's data
 * and configuration providers, cast to their zone use planner types, and a helper that opens a
 * resource by path.
 */
package com.talbero.control.portal.optimization.zup;

import com.talbero.control.portal.optimization.zup.config.IZupConfigurationProvider;
import com.talbero.external.optimization.AbstractSolveStrategy;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.io.ResourceUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.core.io.Resource;

public abstract class AbstractZoneUsePlannerSolveStrategy extends AbstractSolveStrategy {

  protected AbstractZoneUsePlannerDataProvider getDataProvider() {
    return (AbstractZoneUsePlannerDataProvider) getProblemSolver().getDataProvider();
  }

  protected IZupConfigurationProvider getConfigProvider() {
    return (IZupConfigurationProvider) getProblemSolver().getConfigurationProvider();
  }
  
  /**
   * Loads the resource through ResourceUtils and throws FileNotFoundException naming the path when
   * nothing is found; the caller owns the returned stream and must close it.
   */
  protected static InputStream getResourceStream(String inFilePath) throws IOException {
    Resource resource = ResourceUtils.loadResource(inFilePath);
    if (resource == null) {
      throw new FileNotFoundException("resource not found at " + inFilePath);
    }
    return resource.getInputStream();
  }
}
