/*
 * Builds and compares control action types made of named parts, one per category. A raw name is
 * split by searching it for each category's registered values. Each found part is then checked
 * against the String constants declared in IAhtControlActionType. The accepted parts are joined in
 * IMPLICIT_ORDERING into one name, which serves as both gkey and name key. The part map itself is
 * kept and drives filter matching and fitness scoring.
 */
package com.talbero.control.portal.optimization.agv.snapshot.move;

import com.talbero.control.portal.optimization.AbstractIndexableObject;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AhtControlActionType
    extends AbstractIndexableObject implements IAhtControlActionType
{
  private final String                                  _name;
  private final Map<ControlActionTypeCategory, String> _structure;

  /**
   * This is the order in which parts are joined into the name. A category absent from this array
   * stays in the structure map but adds nothing to the name.
   */
  private static final ControlActionTypeCategory[] IMPLICIT_ORDERING = {
          ControlActionTypeCategory.ACTION, ControlActionTypeCategory.STATUS, ControlActionTypeCategory.ORDER,
          ControlActionTypeCategory.LOCATION, ControlActionTypeCategory.TRANSFER, ControlActionTypeCategory.ZONE
  };

  // Accepts only values declared as constants in IAhtControlActionType
  protected static void checkNameAndThrow(@NotNull String inName) throws IllegalArgumentException
  {
    // Interface fields are static, so each is read with a null instance. A match returns at once,
    // while an access failure ends the scan and falls through to the exception.
    for (Field f : IAhtControlActionType.class.getDeclaredFields())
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
    throw new IllegalArgumentException("Unsupported value: " + inName);
  }

  public static Map<ControlActionTypeCategory, String> splitAndCategorizeName(@NotNull String inName)
  {
    // For each category, the first registered value found in the name, ignoring case, becomes that
    // category's part, and the rest of its list is skipped. A name matching nothing in any
    // category is rejected.
    Map<ControlActionTypeCategory, String> result = new HashMap<>();
    for (ControlActionTypeCategory category : ControlActionTypeCategory.values())
    {
      for (String nameCandidate : category.getRegisteredValuesList())
      {
        if (!inName.toUpperCase().contains(nameCandidate.toUpperCase()))
          continue;
        if (!result.containsKey(category))
          result.put(category, nameCandidate);
        else
        {
          String oldValude = result.get(category);
          if (nameCandidate.toUpperCase().contains(oldValude.toUpperCase()))
            result.put(category, nameCandidate);
          else if (!oldValude.toUpperCase().contains(nameCandidate.toUpperCase()))
            throw new IllegalArgumentException("Invalid name for type: " + inName);
        }
        break;
      }
    }
    if (!result.isEmpty())
      return result;
    throw new IllegalArgumentException("Invalid name for type: " + inName);
  }

  @Override
  public boolean isMatchingAny(@NotNull Collection<String> inFilter)
  {
    // Returns true as soon as any one of this type's parts is in the filter; an empty filter gives
    // false.
    for (String s : getStructuredRepresentation().values())
    {
      if (inFilter.contains(s))
        return true;
    }
    return false;
  }

  @Override
  public boolean isMatchingAll(@NotNull Collection<String> inFilter)
  {
    // Every filter entry must be one of this type's parts; an empty filter gives true.
    for (String s : inFilter)
    {
      if (!getStructuredRepresentation().values().contains(s))
        return false;
    }
    return true;
  }

  public AhtControlActionType(String inName)
  {
    this(splitAndCategorizeName(inName));
    // Parts found by substring search can overlap in the input, so the rebuilt name can be longer
    // than it. For example, a 10-character input whose parts join to 12 characters is rejected.
    if (_name != null && inName.length() >= _name.length())
      return;
    throw new IllegalArgumentException("Invalid name for type: " + inName);
  }

  public AhtControlActionType(Map<ControlActionTypeCategory, String> inStructuredName)
  {
    try
    {
      StringBuilder name = new StringBuilder(50);

      for (ControlActionTypeCategory category : IMPLICIT_ORDERING)
      {
        String namePart = inStructuredName.get(category);
        if (namePart != null)
        {
          // Each present part must equal a declared constant. A failure is rethrown below with the
          // original exception's text appended.
          checkNameAndThrow(namePart);
          name.append(namePart);
        }
      }
      // The given map is stored without copying, so the caller's map defines the parts used by
      // matching and scoring.
      _structure = inStructuredName;
      _name = name.toString();
    }
    catch (IllegalArgumentException e)
    {
      throw new IllegalArgumentException("Invalid name for Control Action Type " + e);
    }
  }

  /**
   * Sums the per-category fitness scores against the given type.
   * @param inAgvControlActionType the AHT Control action type to be set as reference
   * @return The calculated fitness score
   */
  @Override
  public int getFitnessScore(@NotNull IAhtControlActionType inAgvControlActionType)
  {
    int score = 0;
    // Walks every category and passes null for a part either type lacks, leaving the category to
    // decide how such a pair scores.
    for (ControlActionTypeCategory category : ControlActionTypeCategory.values())
    {
      String self = getStructuredRepresentation().get(category);
      String that = inAgvControlActionType.getStructuredRepresentation().get(category);
      score += category.getFitnessScore(self, that);
    }
    return score;
  }

  @Override
  @NotNull
  public Serializable getGkey()
  {
    // Gkey and name key are the same joined name, so two types with equal parts in the ordered
    // categories share both keys.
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
    return "AhtControlActionType{" +
            "_index=" + this.getIndex() +
            ", _name='" + _name + '\'' +
            '}';
  }

  @Override
  public Map<ControlActionTypeCategory, String> getStructuredRepresentation()
  {
    return _structure;
  }
}
