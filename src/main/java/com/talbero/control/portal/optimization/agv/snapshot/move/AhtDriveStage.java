/*
 * Defines drive stages identified by a name that must equal one of the String constants declared
 * in IAhtDriveStage. It holds two shared instances and a list of both. The same name serves as
 * gkey and name key.
 */
package com.talbero.control.portal.optimization.agv.snapshot.move;

import com.talbero.control.portal.optimization.AbstractIndexableObject;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AhtDriveStage
        extends AbstractIndexableObject implements IAhtDriveStage
{
  /**
   * These instances are created during class initialization through the checking constructor. An
   * undeclared name here therefore makes loading the class fail.
   */
  public static final IAhtDriveStage RECEIVE_STAGE = new AhtDriveStage("Fetch");
  public static final IAhtDriveStage DELIVER_STAGE = new AhtDriveStage("Put");
  /**
   * Arrays.asList returns a fixed-size list: elements can be replaced, but add and remove throw.
   */
  public static final List<IAhtDriveStage> ALL_DRIVE_STAGES =
          Arrays.asList(RECEIVE_STAGE, DELIVER_STAGE);
  private final String _name;

  protected static void checkNameAndThrow(@NotNull String inName)
  {
    // Compares the name with every static field on the interface. An access failure stops the
    // scan, and the name is then rejected.
    for (Field f : IAhtDriveStage.class.getDeclaredFields())
    {
      try
      {
        String value = (String) f.get(null);
        if (!inName.equals(value)) continue;
        return;
      }
      catch (IllegalAccessException e)
      {
        break;
      }
    }
    throw new IllegalArgumentException("invalid name for Agv Drive Stage: " + inName);
  }

  public AhtDriveStage(String inName)
  {
    // Validation runs before assignment, so no instance exists with an undeclared name.
    checkNameAndThrow(inName);
    _name = inName;
  }

  @Override
  @NotNull
  public Serializable getGkey()
  {
    return _name;
  }

  @Override
  @NotNull
  public String getNameKey()
  {
    return _name;
  }

  @Override
  public String toString()
  {
    return "AhtDriveStage{" +
            "_index=" + this.getIndex() +
            ", _name='" + _name + '\'' +
            '}';
  }
}
