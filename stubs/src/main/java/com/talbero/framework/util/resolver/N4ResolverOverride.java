package com.talbero.framework.util.resolver;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.context.BeanFactoryKeyEnum;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host platform's resolver whose beans and persistence api can be replaced; the rest asks the host. */
public class N4ResolverOverride implements N4Resolver {
    private final Map<BeanFactoryKeyEnum, Map<String, Object>> _beans = new EnumMap<>(BeanFactoryKeyEnum.class);
    private HibernateApi _hibernateApi;

    /** Creates a resolver without replacements. */
    public N4ResolverOverride() {
    }

    /** Replaces the named bean of the given factory. */
    public void overrideBean(final BeanFactoryKeyEnum inFactory, final String inBeanName, final Object inBean) {
        _beans.computeIfAbsent(inFactory, k -> new HashMap<>()).put(inBeanName, inBean);
    }

    /** Replaces the persistence api. */
    public void overrideHibernateApi(final HibernateApi inHibernateApi) {
        _hibernateApi = inHibernateApi;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getRoasteryBean(final String inBeanName) {
        Map<String, Object> beans = _beans.get(BeanFactoryKeyEnum.ROASTERY);
        return beans != null && beans.containsKey(inBeanName) ? (T) beans.get(inBeanName) : N4Resolver.super.getRoasteryBean(inBeanName);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getPortalBean(final String inBeanName) {
        Map<String, Object> beans = _beans.get(BeanFactoryKeyEnum.PORTAL);
        return beans != null && beans.containsKey(inBeanName) ? (T) beans.get(inBeanName) : N4Resolver.super.getPortalBean(inBeanName);
    }

    @Override
    public HibernateApi getHibernateApi() {
        return _hibernateApi != null ? _hibernateApi : N4Resolver.super.getHibernateApi();
    }
}
