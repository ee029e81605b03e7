package com.talbero.control.eci;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.api.IEciAdapter;
import com.talbero.control.eci.api.IEciAdapterFactory;
import com.talbero.control.eci.api.IEciConfiguration;
import com.talbero.control.util.ClassUtils;
import com.talbero.control.util.PropertyGettable;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Holds one adapter instance per ID for the lifetime of this factory. A Spring bean takes
 * precedence over building the adapter by reflection.
 */
public class DefaultEciAdapterFactory implements IEciAdapterFactory {

  /**
   * Instantiate an ECI Adapter Factory, which uses the default ECI configuration
   */
  public DefaultEciAdapterFactory() {
    // The configuration is fetched once here and kept for the life of the factory.
    this(EciConfigurationHelper.getEciConfiguration());
  }

  /**
   * Instantiate an ECI Adapter Factory, using ECI configuration <tt>inIEciConfiguration</tt>
   *
   * @param inIEciConfiguration the ECI configuration in use
   */
  public DefaultEciAdapterFactory(@NotNull final IEciConfiguration inIEciConfiguration) {
    _eciConfiguration = inIEciConfiguration;
    // instantiate map with size 0
    _eciAdapterMap = new HashMap<String, IEciAdapter>(0);
  }

  /**
   * Return a not-null {@link IEciAdapter} associated with the supplied {@link String}.
   *
   * @param inEciAdapterId specifies the ECI Adapter ID to get.
   * @return a non-null {@link IEciAdapter} associated with the supplied {@link String}
   * @throws EciFailure
   */
  @NotNull
  public IEciAdapter getEciAdapter(@NotNull final String inEciAdapterId) throws EciFailure {
    return getEciAdapter(IEciAdapter.class, inEciAdapterId);
  }

  /**
   * Return a not-null {@link IEciAdapter} associated with the supplied {@link String}, which is of type T.
   *
   * @param <T> a sub-type of {@link IEciAdapter} that indicates the expected return type. From here on, the term "adapter type" will be used in place of this parameterized type.
   * @param inAdapterBaseClass the adapter type of the adapter instance to obtain
   * @param inEciAdapterId     specifies the ECI Adapter ID to get.
   * @return a non-null {@link IEciAdapter} associated with the supplied {@link String}
   * @throws EciFailure
   */
  @SuppressWarnings("unchecked")
  @Override
  @NotNull
  public synchronized <T extends IEciAdapter> T getEciAdapter(@NotNull final Class<T> inAdapterBaseClass, @NotNull final String inEciAdapterId) throws EciFailure {
    // The method is synchronized, which guards the plain HashMap and ensures at most one instance
    // is created per ID. A cached adapter of the wrong type is an error; no second instance is
    // built.
    final IEciAdapter activeEciAdapter = _eciAdapterMap.get(inEciAdapterId);
    if (activeEciAdapter != null) {

      if (inAdapterBaseClass.isInstance(activeEciAdapter)) {
        return (T) activeEciAdapter;
      }

      throw EciFailure.createFailure(
          ControlPropertyKeys.ECI_CONFIGURATION_ERROR,
          null,
          String.format("requested ECI adapter instance(%s) is of unexpected type(expected:%s, found:%s)", inEciAdapterId, inAdapterBaseClass, activeEciAdapter)
      );
    }

    // For example, ID "qc1" looks up the bean "qc1EciAdapterBean".
    final String beanName = inEciAdapterId + "EciAdapterBean";

    final T newEciAdapter;
    // check if an adapter had been configured in spring
    if (PortalApplicationContext.containsBean(beanName)) {

      final Object springAdapter = PortalApplicationContext.getBean(beanName);
      // This check makes the unchecked cast below hold.
      if (!inAdapterBaseClass.isInstance(springAdapter)) {
        throw EciFailure.createFailure(
            ControlPropertyKeys.ECI_CONFIGURATION_ERROR,
            null,
            String.format("ECI adapter spring bean(%s) of type(%s) does not match configured type(%s)", beanName, springAdapter.getClass(), inAdapterBaseClass)
        );
      }
      newEciAdapter = (T) springAdapter;

      LogUtils.forceLogAtInfo(LOGGER, String.format("using spring-bean(%s) as ECI Adapter(%s)", beanName, inEciAdapterId));
    } else {

      final PropertyGettable<String> adapterPropertyGettable = _eciConfiguration.adapterProperties(inEciAdapterId);
      // The "type" property is mandatory when no Spring bean exists; its absence is logged and
      // thrown.
      final String eciAdapterType = adapterPropertyGettable.getProperty("type");
      if (eciAdapterType == null) {
        final String complaint = String.format(
            "no adapter type could be found for ECI adapter '%s': (check ECI property: '%s')",
            inEciAdapterId,
            EciConfiguration.getEciPropertyFullName(inEciAdapterId, "type"));
        final EciFailure eciFailure = EciFailure.createFailure(ControlPropertyKeys.ECI_CONFIGURATION_ERROR, null, complaint);
        LOGGER.error(complaint, eciFailure);
        throw eciFailure;
      }

      final String actualAdapterClassName = EciAdapterHelper.getClassNameFromType(eciAdapterType);
      // A type with no mapped class name fails immediately instead of falling back to a default
      // adapter.
      if (actualAdapterClassName == null) {
        // the adapter type has no known implementation class, so fail loudly
        throw EciFailure.createFailure(String.format("no support available for adapter type(%s)", eciAdapterType));
      }

      // default adapter
      LogUtils.forceLogAtInfo(
          LOGGER,
          String.format("using reflection to construct ECI Adapter(%s) class(%s) instance", inEciAdapterId, actualAdapterClassName));

      // The constructor arguments are the adapter ID and its PropertyGettable, matching the
      // constructor shape of AbstractEciAdapter.
      newEciAdapter = ClassUtils.newInstanceFromClassName(
          inAdapterBaseClass,
          actualAdapterClassName,
          inEciAdapterId,
          PropertyGettable.class,
          adapterPropertyGettable);


    }
    // Only successful creations are cached; after any failure above, nothing is stored and the
    // next call tries again.
    _eciAdapterMap.put(inEciAdapterId, newEciAdapter);
    return newEciAdapter;
  }

  /**
   * Logger.
   */
  private static final Logger LOGGER = Logger.getLogger(DefaultEciAdapterFactory.class);

  /**
   * The map of active adapters, mapped by adapter ID
   */
@NotNull
private final Map<String, IEciAdapter> _eciAdapterMap;

  /**
   * Reference to the ECI configuration instance
   */
private final IEciConfiguration _eciConfiguration;
}
