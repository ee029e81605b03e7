/*
 * Indexes beans by the type names they declare support for, then invokes them by type.
 * populateRegistry gets every bean name of the configured class from the portal bean factory,
 * fetches each bean, and files its name under each string from getSupportedTypes. invokeBeans
 * looks up names per requested type, fetches each bean again, and passes it to the consumer.
 * populateRegistry must run first, or invokeBeans finds nothing to invoke.
 */
package com.talbero.control.eci;

import com.talbero.control.eci.api.IEciBeansRegistry;
import com.talbero.control.eci.api.IEciSupportableTypes;
import com.talbero.framework.portal.context.PortalApplicationContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.ListableBeanFactory;

/**
 * This class looks up all beans of a given type registered in the portal application context and maps their names
 * by the types each bean supports.
 */
public class EciBeanRegistry<T> implements IEciBeansRegistry<T> {

  private static final Logger LOGGER = Logger.getLogger(EciBeanRegistry.class);

  private final Map<String, List<String>> _beanNamesByType = new HashMap<>();
  /**
   * The bean factory is fetched during construction, so the portal application context must
   * already be available when a registry is created.
   */
  private final ListableBeanFactory _listableBeanFactory = PortalApplicationContext.getBeanFactory();

  private Class _beanType;

  public EciBeanRegistry(final Class inBeanType) {
    this._beanType = inBeanType;
  }

  @Override
  public void populateRegistry() {
    final String[] beansNameForAllTypes = _listableBeanFactory.getBeanNamesForType(_beanType);
    for (String beanName : beansNameForAllTypes) {
      // Every bean of _beanType must also implement IEciSupportableTypes, or this cast throws
      // ClassCastException.
      IEciSupportableTypes beans = (IEciSupportableTypes) PortalApplicationContext.getBean(beanName);
      List<String> supportedTypes = beans.getSupportedTypes();
      for (String supportedType : supportedTypes) {
        // The map is never cleared, so a second populateRegistry call, or a bean listing the same
        // type twice, adds the name again, and the bean is then invoked once per listing.
        if (_beanNamesByType.containsKey(supportedType)) {
          final List<String> beanNames = _beanNamesByType.get(supportedType);
          beanNames.add(beanName);
          _beanNamesByType.put(supportedType, beanNames);
        }
        else {
          List<String> beanList = new ArrayList<>();
          beanList.add(beanName);
          _beanNamesByType.put(supportedType, beanList);
        }
      }
    }
    LOGGER.debug("beans according to required types are " + _beanNamesByType);
  }

  @Override
  public void invokeBeans(List<String> inTypes, Consumer<T> inInvoker) {
    for (String type : inTypes) {
      final List<String> beanNames = _beanNamesByType.get(type);
      // Requested types with no registered beans are skipped silently.
      if (beanNames == null) {
        continue;
      }
      for (String bean : beanNames) {
        // The cast to T is unchecked and erased at runtime. A bean registered under several
        // requested types is fetched and passed to the consumer once per such type.
        final T beanInstance = (T) PortalApplicationContext.getBean(bean);
        inInvoker.accept(beanInstance);
      }
    }
  }
}
