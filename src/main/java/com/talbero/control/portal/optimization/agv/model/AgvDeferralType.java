/*
 * Represents an AGV worker type whose name must equal the value of one of the constants declared
 * on IAgvWorkerType. The constructor checks this before storing the name. The stored name then
 * serves as both the key and the name key, and every instance reports the same fixed default
 * performance rate.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.AbstractIndexableObject;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.jetbrains.annotations.NotNull;

public class AgvDeferralType extends AbstractIndexableObject implements IAgvWorkerType {

  /**
   * Reads each field declared on IAgvWorkerType with get(null), which works because interface
   * fields are implicitly static, and returns on the first value equal to inName. If no value
   * matches, or a field cannot be accessed, the scan ends and IllegalArgumentException is thrown.
   */
  protected static void checkNameAndThrow(@NotNull String inName) {
    Field[] fields = IAgvWorkerType.class.getDeclaredFields();
    for (Field field : fields) {
      try {
        String value = (String) field.get(null);
        if (!inName.equals(value))
          continue;
        //passed the test
        return;
      } catch (IllegalAccessException e) {
        break;
      }
    }
    // for loop didn't return so failed the test
    throw new IllegalArgumentException("invalid name for Agv Deferral Type: " + inName);
  }


  /**
   * Ctor
   *
   * @param inName
   */
  public AgvDeferralType(String inName) {
    super();
    checkNameAndThrow(inName);
    _name = inName;
  }

  @NotNull
  @Override
  public Serializable getGkey() {
    return _name;
  }

  @NotNull
  @Override
  public String getNameKey() {
    return _name;
  }

  @Override
  public long getDefaultPerformanceRate() {
    return DEFAULT_DEFERRAL_POOL_PERFORMANCE_RATE_MPH;
  }

  @Override
  public String toString() {
    return "AgvDeferralType{" +
           "_index=" + getIndex() + ", _name='" + _name + '\'' + '}';
  }

  private final String _name;

  private static final long DEFAULT_DEFERRAL_POOL_PERFORMANCE_RATE_MPH = 30;

}
