/*
 * Carries what reader components share: the model under construction and a registry of helper
 * objects keyed by class. It also carries optional properties inherited from its base class.
 */
package com.talbero.control.portal.optimization.zup.reader;

import com.google.common.collect.ClassToInstanceMap;
import com.google.common.collect.MutableClassToInstanceMap;
import com.talbero.control.portal.optimization.zup.model.IZupModel;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;

public class BasicZupModelReaderContext extends BasicOptionalProperties implements IZupModelReaderContext {

  @Override
  public IZupModel getModel() {
    return _model;
  }

  public void setModel(IZupModel inModel) {
    _model = inModel;
  }

  /**
   * Looks up the instance stored under exactly this class. A missing entry throws
   * IllegalArgumentException instead of returning null, so callers need no null test.
   */
  @Override
  public <T> T getComponent(Class<T> inType) {
    T toReturn = _instanceMap.getInstance(inType);
    if (toReturn == null) {
      throw new IllegalArgumentException("cannot locate component " + inType);
    }
    return toReturn;
  }

  /**
   * Guava's class-to-instance map keeps one value per class, so setting the same type again
   * replaces the earlier value.
   */
  @Override
  public <T> void setComponent(Class<T> inType, T inValue) {
    _instanceMap.putInstance(inType, inValue);
  }

  private IZupModel _model;
  private ClassToInstanceMap<Object> _instanceMap = MutableClassToInstanceMap.create();
}
