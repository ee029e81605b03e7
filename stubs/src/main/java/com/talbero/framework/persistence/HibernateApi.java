package com.talbero.framework.persistence;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.DomainQueryImpl;
import com.talbero.framework.portal.query.PredicateIntf;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.query.common.impl.QueryResultImpl;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.ValueObject;
import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the host platform's persistence API: only what this module calls.
 * Entities live in an in-memory store keyed by class and primary key. Domain queries are answered from the store
 * (their predicates evaluated on each entity's fields); what needs a database (sessions, sub-queries, scalar
 * queries) fails with {@link UnsupportedOperationException}.
 */
public class HibernateApi {

    private static final Logger LOGGER = Logger.getLogger(HibernateApi.class);
    private static final HibernateApi INSTANCE = new HibernateApi();

    private final Map<Class<?>, Map<Serializable, Object>> _store = new LinkedHashMap<>();
    private final AtomicLong _nextKey = new AtomicLong(1L);
    private FlushMode _flushMode = FlushMode.AUTO;
    private boolean _obsoletableDeleteEnabled;

    /** Work run in a persistence session that returns a result. */
    public interface InHibernateSession<T> extends Callable<T> {

        /** @return the result of the work */
        T execute();

        @Override
        default T call() {
            return execute();
        }
    }

    /** Use {@link #getInstance()}. */
    protected HibernateApi() {
    }

    /** @return the persistence API */
    @NotNull
    public static HibernateApi getInstance() {
        return INSTANCE;
    }

    /** @return the entity of the given class (or a subclass) with the given key (a number key also as its text), or null */
    @Nullable
    public synchronized <T> T get(@NotNull final Class<T> inClass, @Nullable final Serializable inKey) {
        if (inKey == null) {
            return null;
        }
        final Serializable key = asKey(inKey);
        for (Map.Entry<Class<?>, Map<Serializable, Object>> entry : _store.entrySet()) {
            if (inClass.isAssignableFrom(entry.getKey())) {
                Object found = entry.getValue().get(inKey);
                if (found == null) {
                    found = entry.getValue().get(key);
                }
                if (found != null) {
                    return inClass.cast(found);
                }
            }
        }
        return null;
    }

    /** @return the key, a text of digits as the number it names (the host's keys are numbers, requests carry text) */
    @Nullable
    public static Serializable asKey(@Nullable final Serializable inKey) {
        return inKey instanceof String && ((String) inKey).trim().matches("-?\\d+") ? Long.valueOf(((String) inKey).trim()) : inKey;
    }

    /** @return the entity of the given class (or a subclass) with the given key; fails when there is none */
    @NotNull
    public <T> T load(@NotNull final Class<T> inClass, @NotNull final Serializable inKey) {
        T found = get(inClass, inKey);
        if (found == null) {
            throw new ObjectNotFoundException(inKey, inClass.getName());
        }
        return found;
    }

    /** Stores a new entity, giving it a key when it has none. @return its key */
    @NotNull
    public synchronized Serializable save(@NotNull final Object inEntity) {
        Serializable key = keyOf(inEntity);
        if (key == null) {
            key = assignKey(inEntity);
        }
        _store.computeIfAbsent(inEntity.getClass(), inClass -> new LinkedHashMap<>()).put(key, inEntity);
        return key;
    }

    /** Stores the entity, new or not. */
    public void saveOrUpdate(@NotNull final Object inEntity) {
        save(inEntity);
    }

    /** Stores the entity (already known or not). */
    public void update(@NotNull final Object inEntity) {
        save(inEntity);
    }

    /** Removes the entity. */
    public synchronized void delete(@NotNull final Object inEntity) {
        Serializable key = keyOf(inEntity);
        Map<Serializable, Object> byKey = _store.get(inEntity.getClass());
        if (key != null && byKey != null) {
            byKey.remove(key);
        }
    }

    /** Removes the entity; the flag (whether to flush at once) has no effect on the in-memory store. */
    public void delete(@NotNull final Object inEntity, final boolean inFlush) {
        delete(inEntity);
    }

    /** Removes the entities of the named entity with the given keys. */
    public synchronized void batchDelete(@NotNull final String inEntityName, @NotNull final Object[] inKeys) {
        for (Map.Entry<Class<?>, Map<Serializable, Object>> entry : _store.entrySet()) {
            if (entry.getKey().getSimpleName().equals(inEntityName)) {
                for (Object key : inKeys) {
                    entry.getValue().remove(key);
                }
            }
        }
    }

    /** Applies the changes to the entities of the named entity with the given keys. */
    public synchronized void batchUpdate(@NotNull final String inEntityName, @NotNull final Serializable[] inKeys,
                                         @NotNull final FieldChanges inChanges) {
        for (Map.Entry<Class<?>, Map<Serializable, Object>> entry : _store.entrySet()) {
            if (entry.getKey().getSimpleName().equals(inEntityName)) {
                for (Serializable key : inKeys) {
                    Object entity = entry.getValue().get(key);
                    if (entity instanceof HibernatingEntity) {
                        ((HibernatingEntity) entity).applyFieldChanges(inChanges);
                    }
                }
            }
        }
    }

    /** Writes pending changes; the in-memory store holds none. */
    public void flush() {
    }

    /** Re-reads the entity; the in-memory store holds the object itself, so there is nothing to re-read. */
    public void refresh(@NotNull final Object inEntity) {
    }

    /** Detaches the entity from the session; the in-memory store has no session. */
    public void evict(@NotNull final Object inEntity) {
    }

    /** @return the object as the given class (a proxy is resolved to the entity itself) */
    public <T> T downcast(@Nullable final Object inObject, @NotNull final Class<T> inClass) {
        return inClass.cast(inObject);
    }

    /** Sets the flush mode. */
    public void setFlushMode(@NotNull final FlushMode inFlushMode) {
        _flushMode = inFlushMode;
    }

    /** Sets whether deleting an obsoletable entity really deletes it. */
    public void setObsoletableDeleteEnabled(final boolean inEnabled) {
        _obsoletableDeleteEnabled = inEnabled;
    }

    /** @return whether deleting an obsoletable entity really deletes it */
    public boolean getObsoletableDeleteEnabled() {
        return _obsoletableDeleteEnabled;
    }

    /** @return the stored entities of the given class (or a subclass) */
    @NotNull
    synchronized <T> List<T> findAllOfClass(@NotNull final Class<T> inClass) {
        List<T> found = new ArrayList<>();
        for (Map.Entry<Class<?>, Map<Serializable, Object>> entry : _store.entrySet()) {
            if (inClass.isAssignableFrom(entry.getKey())) {
                for (Object entity : entry.getValue().values()) {
                    found.add(inClass.cast(entity));
                }
            }
        }
        return found;
    }

    /** Not available: there is no session factory without the host database. */
    public SessionFactory getSessionFactory() {
        throw new UnsupportedOperationException("no Hibernate session factory without the host database");
    }

    /** Not available: there is no session without the host database. */
    public Session getCurrentSession() {
        throw new UnsupportedOperationException("no Hibernate session without the host database");
    }

    /** @return the stored entities the query finds, in its order, at most its maximum number */
    public List findEntitiesByDomainQuery(@NotNull final DomainQuery inQuery) {
        DomainQueryImpl query = (DomainQueryImpl) inQuery;
        List<HibernatingEntity> found = new ArrayList<>();
        for (HibernatingEntity entity : findAllOfClass(HibernatingEntity.class)) {
            if (isOfEntity(entity, query.getEntityId().getEntityName()) && satisfies(entity, query)) {
                found.add(entity);
            }
        }
        Comparator<HibernatingEntity> order = null;
        for (Ordering ordering : query.getOrderings()) {
            MetafieldId field = ordering.getMetafieldId();
            Comparator<HibernatingEntity> byField = Comparator.comparing(inEntity -> (Comparable) inEntity.getFieldValue(field),
                                                                         Comparator.nullsLast(Comparator.naturalOrder()));
            order = order == null ? (ordering.isAscending() ? byField : byField.reversed())
                                  : order.thenComparing(ordering.isAscending() ? byField : byField.reversed());
        }
        if (order != null) {
            found.sort(order);
        }
        return query.getMaxResults() > 0 && found.size() > query.getMaxResults() ? new ArrayList<>(found.subList(0, query.getMaxResults())) : found;
    }

    /** @return the values of the query's fields for the entities it finds */
    public QueryResult findValuesByDomainQuery(@NotNull final DomainQuery inQuery) {
        MetafieldIdList fields = ((DomainQueryImpl) inQuery).getFields();
        List<ValueObject> rows = new ArrayList<>();
        for (Object entity : findEntitiesByDomainQuery(inQuery)) {
            rows.add(((HibernatingEntity) entity).getValueObject(fields));
        }
        return new QueryResultImpl(rows);
    }

    /** @return the primary keys of the entities the query finds */
    public Serializable[] findPrimaryKeysByDomainQuery(@NotNull final DomainQuery inQuery) {
        List entities = findEntitiesByDomainQuery(inQuery);
        Serializable[] keys = new Serializable[entities.size()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = ((Entity) entities.get(i)).getPrimaryKey();
        }
        return keys;
    }

    /** @return the number of entities the query finds */
    public int findCountByDomainQuery(@NotNull final DomainQuery inQuery) {
        return findEntitiesByDomainQuery(inQuery).size();
    }

    /** @return the one entity the query finds, or null; fails when it finds more than one */
    @Nullable
    public Object getUniqueEntityByDomainQuery(@NotNull final DomainQuery inQuery) {
        List entities = findEntitiesByDomainQuery(inQuery);
        if (entities.size() > 1) {
            throw BizFailure.create("more than one " + ((DomainQueryImpl) inQuery).getEntityId() + " found by " + inQuery);
        }
        return entities.isEmpty() ? null : entities.get(0);
    }

    /** @return whether the query finds an entity */
    public boolean existsByDomainQuery(@NotNull final DomainQuery inQuery) {
        return !findEntitiesByDomainQuery(inQuery).isEmpty();
    }

    /** Removes the entities the query finds. */
    public void deleteByDomainQuery(@NotNull final DomainQuery inQuery) {
        for (Object entity : findEntitiesByDomainQuery(inQuery)) {
            delete(entity);
        }
    }

    /** Not available: aggregate (scalar) queries need the host database. */
    public QueryResult attemptScalarQuery(@NotNull final DomainQuery inQuery) {
        throw new UnsupportedOperationException("scalar queries need the host database: " + inQuery);
    }

    private static boolean isOfEntity(final HibernatingEntity inEntity, final String inEntityName) {
        if (inEntity.getEntityName().equals(inEntityName)) {
            return true;
        }
        for (Class c = inEntity.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getSimpleName().equals(inEntityName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean satisfies(final HibernatingEntity inEntity, final DomainQueryImpl inQuery) {
        for (PredicateIntf predicate : inQuery.getPredicates()) {
            if (!predicate.isSatisfiedBy(inEntity)) {
                return false;
            }
        }
        return inQuery.getFilter() == null || inQuery.getFilter().isSatisfiedBy(inEntity);
    }

    @Nullable
    private static Serializable keyOf(final Object inEntity) {
        if (inEntity instanceof Entity) {
            return ((Entity) inEntity).getPrimaryKey();
        }
        throw BizFailure.create("not an entity: " + inEntity.getClass().getName());
    }

    /** Sets a new key into the Long property that the entity's primary key reads. */
    private Serializable assignKey(final Object inEntity) {
        Long key = _nextKey.getAndIncrement();
        try {
            BeanInfo info = Introspector.getBeanInfo(inEntity.getClass());
            for (PropertyDescriptor property : info.getPropertyDescriptors()) {
                if (property.getPropertyType() == Long.class && property.getReadMethod() != null && property.getWriteMethod() != null
                    && property.getReadMethod().invoke(inEntity) == null) {
                    property.getWriteMethod().invoke(inEntity, key);
                    if (key.equals(keyOf(inEntity))) {
                        return key;
                    }
                    property.getWriteMethod().invoke(inEntity, (Object) null);
                }
            }
        } catch (IntrospectionException | ReflectiveOperationException e) {
            LOGGER.error("cannot set a key on " + inEntity.getClass().getName(), e);
        }
        throw BizFailure.create("no key property found on " + inEntity.getClass().getName());
    }
}
