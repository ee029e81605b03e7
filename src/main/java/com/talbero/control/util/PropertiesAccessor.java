package com.talbero.control.util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Encapsulates access to properties for convenience and logic contained by default getProperty implementations.
 * Property bags are consulted in order, the first being the highest priority.
 */
public class PropertiesAccessor {

  /**
   * Utility method to construct a property name from a list of string components.
   *
   * @param   inPropertyNameComponents  constituent components to combine into a property name
   * @return  concatenated property name as a single string
   */
  @NotNull
  public static String getPropertyName(@NotNull String... inPropertyNameComponents) {
    // E.g. ("alpha", "beta") gives "alpha.beta". Components are joined as given, so an empty
    // component leaves a doubled or leading ".".
    return StringUtils.join(inPropertyNameComponents, PROPERTYNAME_JOIN_STRING);
  }

  /**
   * Constructor.
   *
   * @param   inPropertyBags       properties to offer by rank, first being the highest priority
   */
  public PropertiesAccessor(@NotNull Properties... inPropertyBags) {
    // The array is cloned so that later changes to the caller's array do not reorder the bags; the
    // Properties objects themselves are shared.
    _propertyBags = inPropertyBags.clone();
  }

  /**
   * Retrieves the value of the highest-ranked given property coerced to T, or null if no property value is found or
   * none can be coerced to T.
   *
   * @param   inPropertyClass       basetype for all values of propertyProvider, e.g. Integer, String.
   * @param   inPropertyNameComponents  one or more property name components (e.g. "alpha", "beta")
   *                                    where property name is formed by concatenating all name components with '.'.
   * @param   <T>                   return value type
   * @return  coerced value of the first property bag having a coercible value for the property name, else null
   */
  @Nullable
  public <T> T getRawPropertyValue(@NotNull Class<T> inPropertyClass, @NotNull String... inPropertyNameComponents) {
    String propertyFullName = getPropertyName(inPropertyNameComponents);
    for(Properties properties: _propertyBags) {
      // Properties.get reads only the bag's own entries; default properties chained into a bag are
      // not consulted.
      Object propertyValue = properties.get(propertyFullName);
      // A value that cannot be coerced falls through to the next bag. A string that fails to parse
      // as a number instead throws NumberFormatException out of coerceValue.
      T coercedPropertyValue = coerceValue(inPropertyClass, propertyValue);
      if(coercedPropertyValue != null) {
        return coercedPropertyValue;
      }
    }
    return null;
  }

  /**
   * Retrieves the string value of the highest-ranked given property, or null if no property value is found.
   *
   * @param   inPropertyNameComponents  one or more property name components (e.g. "alpha", "beta")
   *                                    where property name is formed by concatenating all name components with '.'.
   * @return  string value of the first property bag having the property name, else null
   * @see     #getRawPropertyValue(Class, String...)
   */
  @Nullable
  public String getRawPropertyValue(@NotNull String... inPropertyNameComponents) {
    return getRawPropertyValue(String.class, inPropertyNameComponents);
  }

  /**
   * Resolves any string property reference expressions in the given string, using this accessor's property bags.
   * @param   inStringToResolve   string to resolve
   * @return  resolved string
   */
  @Nullable
  public String getResolvedString(@Nullable String inStringToResolve) {
    return PROPERTY_REFERENCE_RESOLVER.resolvePropertyReferences(
        inStringToResolve,
        new PropertyGettable<String>() {
          @Override
          public String getProperty(@NotNull String inGettablePropertyName) {
            // Each reference is looked up with the same bag precedence as a direct string lookup.
            return PropertiesAccessor.this.getRawPropertyValue(inGettablePropertyName);
          }
        },
        PROPERTY_REFERENCE_RESOLVER_BRACKETS
        );
  }

  /**
   * Retrieves the resolved string value of the highest-ranked given property, or null if no property value is found.
   *
   * @param   inPropertyNameComponents  one or more property name components (e.g. "alpha", "beta")
   *                                    where property name is formed by concatenating all name components with '.'.
   * @return  resolved value of the first property bag having the property name, else null
   * @see     #getRawPropertyValue(String...)
   */
  @Nullable
  public String getResolvedStringPropertyValue(@NotNull String... inPropertyNameComponents) {
    return getResolvedString(getRawPropertyValue(inPropertyNameComponents));
  }

  /**
   * Tests whether the configured comma-separated string value contains a value.
   *
   * @param   inValue               value to search for within the comma-separated property list
   * @param   inPropertyNameComponents  one or more property name components (e.g. "alpha", "beta")
   *                                    where property name is formed by concatenating all name components with '.'.
   * @return  true if the property value's comma-separated list contains the given value
   * @see     #getResolvedStringPropertyValue(String...). Returns true if searched-for value is in list else false.
   */
  public boolean isInResolvedStringPropertyValueList(@NotNull String inValue,
                                                     @NotNull String... inPropertyNameComponents) {
    // check against the property value comma-separated list
    String resolvedStringValue = getResolvedStringPropertyValue(inPropertyNameComponents);
    if(resolvedStringValue != null) {
      // E.g. the value "a, b ,c" contains "b"; list entries are trimmed, but the searched-for
      // value is not.
      for(String stringValue: resolvedStringValue.split(",")) {
        if(inValue.equals(stringValue.trim())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Retrieves the names of all properties having a given prefix of name components (e.g. "foo.bar").
   *
   * @param   inPropertyNamePrefixComponents  component elements to the prefix of the sub-properties from which we are
   *                                          fetching values
   * @return  the names of all properties whose full names begin with {@code inPropertyNamePrefixComponents}
   */
  @NotNull
  public String[] getSubpropertyNames(@NotNull String... inPropertyNamePrefixComponents) {
    // if the prefix is not empty, have it already end in a "." such that the trailing tokens represent only the
    // subproperty. An empty prefix stays empty and so matches every property.
    String propertyNamePrefix = getPropertyName(inPropertyNamePrefixComponents);
    // Example: prefix ("foo", "bar") becomes "foo.bar.", so "foo.bar.baz" yields "baz" while
    // "foo.barx" is not matched.
    String propertyNamePrefixWithJoin = (propertyNamePrefix.isEmpty() ? "" : (propertyNamePrefix + PROPERTYNAME_JOIN_STRING));
    // length of the prefix to strip from each matching name
    int propertyNamePrefixWithJoinLength = propertyNamePrefixWithJoin.length();

    // linked to keep the names in bag order
    int size = 0;
    for(Properties properties: _propertyBags) {
      // The sum of all bag sizes is an upper bound on the number of distinct names, so the set
      // never needs resizing.
      size += properties.size();
    }
    Set<String> propertyNameSet = new LinkedHashSet<String>(size);

    for(Properties properties: _propertyBags) {
      for(Object propertyKey: properties.keySet()) {
        // can only resolve string keys
        if(!(propertyKey instanceof String)) {
          continue;
        }
        String propertyName = (String)propertyKey;
        if(!propertyName.startsWith(propertyNamePrefixWithJoin)) {
          continue;
        }
        // A name present in several bags is kept once, at its first position.
        propertyNameSet.add(propertyName.substring(propertyNamePrefixWithJoinLength));
      }
    }
    return propertyNameSet.toArray(new String[propertyNameSet.size()]);
  }

  /**
   * Retrieves the name/value pairs for properties having a given prefix of name components (e.g. "foo.bar"), with
   * the prefix stripped from the names.
   *
   * @param   inPropertyNamePrefixComponents  component elements to the prefix of the sub-properties from which we are
   *                                          fetching values
   * @return  the stripped name and value of all properties whose full names begin with
   *          {@code inPropertyNamePrefixComponents}
   */
  @NotNull
  public Properties getRawSubproperties(@NotNull String... inPropertyNamePrefixComponents) {
    Properties properties = new Properties();
    String propertyNamePrefix = getPropertyName(inPropertyNamePrefixComponents);
    // The joined prefix is passed as a single component, which getPropertyName returns unchanged.
    String[] subpropertyNames = getSubpropertyNames(propertyNamePrefix);
    // An empty prefix is handled separately because joining it with a name would give a leading
    // ".", e.g. ".baz", which no bag holds.
    if(propertyNamePrefix.isEmpty()) {
      for(String subpropertyName: subpropertyNames) {
        // Each value comes from the highest-ranked bag that has the name. It cannot be null: the
        // name came from a bag entry, and any non-null value is an instance of Object. Properties
        // would reject a null value.
        properties.put(subpropertyName, getRawPropertyValue(Object.class, subpropertyName));
      }
    }
    else {
      for(String subpropertyName: subpropertyNames) {
        properties.put(subpropertyName, getRawPropertyValue(Object.class, propertyNamePrefix, subpropertyName));
      }
    }
    return properties;
  }

  /**
   * Returns a new properties bag wrapping only the subproperties having a given prefix of name components, with the
   * prefix stripped.
   *
   * @param   inPropertyNamePrefixComponents  component elements to the prefix of the sub-properties from which we are
   *                                          fetching values
   * @return  a property accessor for properties whose full names begin with {@code inPropertyNamePrefixComponents}
   * @see     #getSubpropertyNames(String...)
   */
  public PropertiesAccessor getSubpropertiesAccessor(@NotNull String... inPropertyNamePrefixComponents) {
    // The result holds a single bag copied now; later changes to this accessor's bags are not
    // seen.
    return new PropertiesAccessor(getRawSubproperties(inPropertyNamePrefixComponents));
  }

  /**
   * Returns a new accessor wrapping my property bags, followed by the specified accessor's bags (in order). My
   * property bags take precedence over those of the specified accessor.
   *
   * @param   inPropertiesAccessor  accessor whose bags are appended
   * @return  a property accessor whose bags run from highest to lowest-ranked
   * @see     #getSubpropertiesAccessor(String...)
   */
  public PropertiesAccessor getConcatenatedAccessor(@NotNull PropertiesAccessor inPropertiesAccessor) {
    // array sized to hold the bags of both accessors
    Properties[] myPropertyBags = _propertyBags;
    Properties[] hisPropertyBags = inPropertiesAccessor._propertyBags;
    // copyOf pads the extra slots with null, and arraycopy then fills them. E.g. 2 own bags and 3
    // others give 5, with own bags at 0..1 and others at 2..4.
    Properties[] newPropertyBags = Arrays.copyOf(myPropertyBags, myPropertyBags.length + hisPropertyBags.length);
    System.arraycopy(hisPropertyBags, 0, newPropertyBags, myPropertyBags.length, hisPropertyBags.length);
    return new PropertiesAccessor(newPropertyBags);
  }

  /**
   * Check if any properties in inProperties are changed in new values.
   *
   * @param   inProperties        new properties
   * @param   inPropertyFullNames property full name
   * @return  true if there are any properties changing
   */
  public boolean isPropertyChanged(@NotNull Map inProperties, @NotNull String... inPropertyFullNames) {
    for(String propertyFullName: inPropertyFullNames) {
      // Names absent from inProperties count as unchanged.
      if(inProperties.containsKey(propertyFullName)) {
        // Compared with equals against the current highest-ranked raw value, so the string "5"
        // against Integer 5 counts as a change.
        Object inCurrentPropertyValue = getRawPropertyValue(Object.class, propertyFullName);
        Object inNewPropertyValue = inProperties.get(propertyFullName);
        if(inCurrentPropertyValue == null) {
          if(inNewPropertyValue != null) {
            return true;
          }
        }
        else if(!inCurrentPropertyValue.equals(inNewPropertyValue)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Coerces a value to an instance of an assignment-compatible subclass of a given target class, or returns null
   * if the coercion is not possible.
   * @param   inTargetClass    target class
   * @param   inValue     coerceable value
   * @param   <T>         subclass of target class
   * @return  coerced instance of the target class
   */
  @SuppressWarnings("unchecked")
  @Nullable
  private static <T> T coerceValue(@NotNull Class<T> inTargetClass, @Nullable Object inValue) {
    if(inValue == null) {
      return null;
    }
    // Checked first so that a value already of the target type is returned unchanged, e.g. a Long
    // requested as Number.
    if(inTargetClass.isInstance(inValue)) {
      return (T)inValue;
    }
    if(String.class.equals(inTargetClass)) {
      return (T)(inValue.toString());
    }
    if(inValue instanceof Number) {
      // Narrowing truncates and can wrap, e.g. Long 70000 to Short gives 4464, and Double 2.9 to
      // Integer gives 2.
      if(Short.class.equals(inTargetClass)) {
        return (T)Short.valueOf(((Number)inValue).shortValue());
      }
      if(Integer.class.equals(inTargetClass)) {
        return (T)Integer.valueOf(((Number)inValue).intValue());
      }
      if(Long.class.equals(inTargetClass)) {
        return (T)Long.valueOf(((Number)inValue).longValue());
      }
      if(Double.class.equals(inTargetClass)) {
        return (T)Double.valueOf(((Number)inValue).doubleValue());
      }
    }
    // An unparseable string throws NumberFormatException to the caller rather than returning null.
    // Short has no string branch, so a non-number requested as Short ends as null.
    if(Integer.class.equals(inTargetClass)) {
      return (T)Integer.valueOf(inValue.toString());
    }
    if(Long.class.equals(inTargetClass)) {
      return (T)Long.valueOf(inValue.toString());
    }
    if(Double.class.equals(inTargetClass)) {
      return (T)Double.valueOf(inValue.toString());
    }
    if(BigDecimal.class.equals(inTargetClass)) {
      // Values that are not BigDecimal go through toString, e.g. Double 0.1 gives "0.1".
      return (T)new BigDecimal(inValue.toString());
    }
    if(Boolean.class.equals(inTargetClass)) {
      // Never null here: any text other than "true", ignoring case, gives false.
      return (T)Boolean.valueOf(inValue.toString());
    }
    if(Class.class.equals(inTargetClass)) {
      try {
        return (T)Class.forName(inValue.toString());
      }
      catch (ClassNotFoundException classNotFoundException) {
        // A missing class falls through to the general warning and returns null.
        LOGGER.warn("class not found", classNotFoundException);
      }
    }
    LOGGER.warn(String.format("can't convert '%s' to an instance of '%s'", inValue.toString(), inTargetClass.getName()));
    return null;
  }

  private static final Logger LOGGER = Logger.getLogger(PropertiesAccessor.class);

  /** Character to join/split property names */
  private static final String PROPERTYNAME_JOIN_STRING = ".";

  private static final PropertyReferenceResolver PROPERTY_REFERENCE_RESOLVER = new PropertyReferenceResolver();
  private static final String[] PROPERTY_REFERENCE_RESOLVER_BRACKETS = {"${", "}"};

  // property providers, ordered by precedence (i.e. the first bag has the highest priority)
  @NotNull
  private final Properties[] _propertyBags;
}
