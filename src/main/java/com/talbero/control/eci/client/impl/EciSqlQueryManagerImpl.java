/*
 * Stores and lists the SQL query overrides of one adapter through the given HibernateApi. Both
 * public methods start from createAdapterQuery, which selects the override entity by adapter name,
 * and createOrUpdate narrows that selection by query name as well. Neither method throws on a
 * runtime failure. The error is logged and added to the caller's message collector as a
 * BizFailure, and the method returns null or an empty list.
 */
package com.talbero.control.eci.client.impl;

import com.talbero.argo.ContextHelper;
import com.talbero.control.ControlField;
import com.talbero.control.eci.client.api.IEciSqlQueryManager;
import com.talbero.control.eci.client.model.EciSqlQueryOverride;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.message.MessageCollector;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stores and loads the SQL query overrides of ECI client adapters through Hibernate. Failures are not
 * thrown but reported in the message collector.
 */
public class EciSqlQueryManagerImpl implements IEciSqlQueryManager {

    /**
     * @param inHibernateApi the persistence API to use
     */
    public EciSqlQueryManagerImpl(@NotNull final HibernateApi inHibernateApi) {
        // This is the only persistence handle, and both methods use it.
        _hibernateApi = inHibernateApi;
    }

    @Nullable
    @Override
    public EciSqlQueryOverride createOrUpdate(@NotNull final UserContext inUserContext, @NotNull final MessageCollector inOutMessageCollector,
                                              @NotNull final String inQueryName, @Nullable final String inQueryContent,
                                              @NotNull final String inAdapterName) {
        try {
            // The adapter name and the query name are expected to select at most one entity,
            // because getUniqueEntityByDomainQuery relies on that pair being unique.
            final DomainQuery domainQuery = createAdapterQuery(inAdapterName)
                    .addDqPredicate(PredicateFactory.eq(ControlField.ESQ_QUERY_NAME, inQueryName));
            EciSqlQueryOverride eciSqlQueryOverride = (EciSqlQueryOverride) _hibernateApi.getUniqueEntityByDomainQuery(domainQuery);
            // On a miss, a new entity is keyed by adapter and query name and takes the facility of
            // the calling thread. Later updates keep the facility that was set when the entity was
            // created.
            if (eciSqlQueryOverride == null) {
                eciSqlQueryOverride = new EciSqlQueryOverride();
                eciSqlQueryOverride.setAdapterName(inAdapterName);
                eciSqlQueryOverride.setQueryName(inQueryName);
                eciSqlQueryOverride.setFacility(ContextHelper.getThreadFacility());
            }
            // A null content leaves any existing text as it is. For example, createOrUpdate(ctx,
            // mc, "q1", null, "a1") saves a new entity without content, or saves an existing one
            // unchanged.
            if (inQueryContent != null) {
                eciSqlQueryOverride.setQueryContent(inQueryContent);
            }
            // The entity is saved on both paths, whether it is new or already existed.
            _hibernateApi.save(eciSqlQueryOverride);
            return eciSqlQueryOverride;
        } catch (RuntimeException e) {
            // Any RuntimeException lands here, including a failed cast of the loaded entity, and
            // the caller learns of it only through the collector.
            LOGGER.error(String.format("could not store query(%s) of adapter(%s)", inQueryName, inAdapterName), e);
            inOutMessageCollector.appendMessage(BizFailure.create(
                    String.format("could not store query(%s) of adapter(%s): %s", inQueryName, inAdapterName, e.getMessage())));
            // A null result means the store failed, and the collector holds the reason.
            return null;
        }
    }

    @NotNull
    @Override
    public List<EciSqlQueryOverride> getAdapterSqlQueryOverrides(@NotNull final UserContext inUserContext,
                                                                 @NotNull final MessageCollector inOutMessageCollector,
                                                                 @NotNull final String inAdapterName) {
        // Each entity found for the adapter is cast to EciSqlQueryOverride and added to this list,
        // which is returned.
        final List<EciSqlQueryOverride> eciSqlQueryOverrides = new ArrayList<>();
        try {
            for (Object entity : _hibernateApi.findEntitiesByDomainQuery(createAdapterQuery(inAdapterName))) {
                eciSqlQueryOverrides.add((EciSqlQueryOverride) entity);
            }
        } catch (RuntimeException e) {
            LOGGER.error(String.format("could not load the queries of adapter(%s)", inAdapterName), e);
            inOutMessageCollector.appendMessage(BizFailure.create(
                    String.format("could not load the queries of adapter(%s): %s", inAdapterName, e.getMessage())));
            // Entities added before the failure are removed, so the caller gets an empty list
            // rather than a partial one, along with an error in the collector.
            eciSqlQueryOverrides.clear();
        }
        return eciSqlQueryOverrides;
    }

    @NotNull
    private static DomainQuery createAdapterQuery(@NotNull final String inAdapterName) {
        // This builds the adapter-name filter used by both lookups.
        return QueryUtils.createDomainQuery(ENTITY_NAME)
                .addDqPredicate(PredicateFactory.eq(ESQ_ADAPTER_NAME, inAdapterName));
    }

    private static final Logger LOGGER = Logger.getLogger(EciSqlQueryManagerImpl.class);

    private static final String ENTITY_NAME = "EciSqlQueryOverride";

    /**
     * The adapter name field of the override entity.
     */
    private static final MetafieldId ESQ_ADAPTER_NAME = MetafieldIdFactory.valueOf("esqAdapterName");

    private final HibernateApi _hibernateApi;
}
