package com.talbero.control.util;

import java.util.Properties;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Exposes a Properties object as a property provider whose values must be instances of a base value class.
 * 
 */
public class PropertiesPropertyGettable<T> implements PropertyGettable<T> {

  /**
   * Constructor.
   * 
   * @param inPropertyBaseValueClass type being held as the property base value type. All properties must be instances
   *          of this type.
   */
  public PropertiesPropertyGettable(@NotNull Class<T> inPropertyBaseValueClass) {
    this(inPropertyBaseValueClass, new Properties());
  }

  /**
   * Constructor.
   * 
   * @param inPropertyBaseValueClass type being held as the property base value type. All properties must be instances
   *          of this type.
   * @param inProperties properties to be encapsulated
   */
  public PropertiesPropertyGettable(@NotNull Class<T> inPropertyBaseValueClass, @NotNull Properties inProperties) {
    // The given Properties is kept as is, so changes made through getProperties or through the
    // caller's own reference are seen by getProperty.
    _properties = inProperties;
    _propertyBaseValueClass = inPropertyBaseValueClass;
  }

  /**
   * Retrieves the properties backing.
   * 
   * @return properties backing this implementation.
   */
  @NotNull
  public Properties getProperties() {
    return _properties;
  }

  /**
   * Sets the property provided by this provider with the given property value; a null value removes the property.
   * 
   * @param inPropertyName   property name
   * @param inPropertyValue  property value, possibly null
   */
  public void setProperty(@NotNull String inPropertyName, @Nullable T inPropertyValue) {
    // Properties does not accept null values
    if(inPropertyValue == null) {
      // Removing on null keeps "no value" and "absent" the same for getProperty.
      _properties.remove(inPropertyName);
    }
    else {
      _properties.put(inPropertyName, inPropertyValue);
    }
  }

  /**
   * Retrieves the property associated with the given property name, or null in any of these cases: 1) this provider has
   * no property with the given name, 2) the associated property value is not specified, or 3) the associated property
   * value is not an instanceof of this provider's property base value class.
   * 
   * @param inPropertyName property name to get
   * @return property or null according to the given conditions.
   */
  @SuppressWarnings( {"unchecked"})
  @Override
  @Nullable
  public T getProperty(@NotNull String inPropertyName) {
    // Properties.get ignores chained defaults; only entries put directly are found.
    Object value = _properties.get(inPropertyName);
    if(value == null) {
      return null;
    }
    // setProperty restricts values to T only at compile time. A supplied or shared Properties can
    // hold other types, so the type is checked again here.
    if(!(_propertyBaseValueClass.isInstance(value))) {
      LOGGER.error(String.format(
          "null returned for property(%s) having value of type(%s) incompatible with(%s)",
          inPropertyName,
          value.getClass().getName(),
          _propertyBaseValueClass.getName()));
      // A wrongly typed value is logged and reported as null rather than thrown, so callers cannot
      // tell it apart from a missing one.
      return null;
    }
    return (T)value;
  }

  private static final Category LOGGER = Logger.getLogger(PropertiesPropertyGettable.class);

  private final Properties _properties;

  private final Class<T> _propertyBaseValueClass;
}
