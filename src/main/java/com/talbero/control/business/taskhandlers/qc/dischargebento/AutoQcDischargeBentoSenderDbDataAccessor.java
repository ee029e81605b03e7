/*
 * Serves QC discharge processing data directly from the database. Each finder builds a domain
 * query from the abstract parent, times it with a CodeTimer, runs it through Hibernate and returns
 * ValueHolder rows. The two single-row finders return null for null input or when nothing matches.
 * They differ on multiple matches: the CHE lookup treats them as ambiguous and returns null, while
 * the work-assignment lookup keeps the first row. The provider hands out this accessor when DB
 * access is forced or the yard caches are unavailable.
 */
package com.talbero.control.business.taskhandlers.qc.dischargebento;

import com.talbero.argo.ContextHelper;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.time.CodeTimer;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class AutoQcDischargeBentoSenderDbDataAccessor extends AbstractAutoQcDischargeBentoSenderDataAccessor {
    /**
     * Must match the id the provider passes to the application context when it fetches the DB
     * accessor.
     */
    public static final String BEAN_ID = "autoQcDischargeBentoSenderDbDataAccessor";


    @Override
    @SuppressWarnings("all")
    public List<ValueHolder> findWisForDischargeProcessing() {
        DomainQuery dq = getWiForDischargeProcessingQuery();
        CodeTimer queryTimer = new CodeTimer(LOGGER);
        QueryResult result = HibernateApi.getInstance().findValuesByDomainQuery(dq);
        queryTimer.report("Database : Time to fetch WI(s) for QC discharge processing took :");
        return (List<ValueHolder>) result.getRetrievedResults();
    }

    @Override
    @Nullable
    public ValueHolder findCheByName(@Nullable String inCheShortName) {
        // Returns before any query is built, so a null name never reaches the database.
        if (inCheShortName == null) {
            LOGGER.warn("Cannot find CHE with null CHE short name.");
            return null;
        }
        DomainQuery dq = getCheForShortName(inCheShortName);
        CodeTimer queryTimer = new CodeTimer(LOGGER);
        QueryResult result = HibernateApi.getInstance().findValuesByDomainQuery(dq);
        queryTimer.report("Database : Time to fetch CHE(s) for QC discharge processing took :");
        // An ambiguous short name is treated as not found; for example, a count of 2 logs a
        // warning with the thread yard and yields null rather than an arbitrary match.
        if (result.getTotalResultCount() > 1) {
            LOGGER.warn("More than one CHE(" + result.getTotalResultCount() + ") found with CHE short name: "
                    + inCheShortName + " in yard: " + ContextHelper.getThreadYard() + ", hence returning null");
            return null;
        }
        if (result.getTotalResultCount() == 0) {
            LOGGER.warn("No CHE found with short name: " + inCheShortName + ", in yard: " + ContextHelper.getThreadYard());
            return null;
        }
        // Only reached when the count is exactly one.
        return (ValueHolder) result.getRetrievedResults().get(0);
    }

    @Override
    @SuppressWarnings("all")
    public ValueHolder findFirstActiveWaForChe(@Nullable Long inCheGkey) {
        if (inCheGkey == null) {
            LOGGER.warn("Cannot find active work assignment for CHE with null cheGkey.");
            return null;
        }
        DomainQuery dq = getActiveWasForChe(inCheGkey);
        CodeTimer queryTimer = new CodeTimer(LOGGER);
        QueryResult result = HibernateApi.getInstance().findValuesByDomainQuery(dq);
        queryTimer.report("Database : Time to fetch WA(s) for QC discharge processing took : ");
        // A CHE with no active assignment is an expected state, so it is logged at debug level
        // rather than as a warning.
        if (result.getTotalResultCount() == 0) {
            LOGGER.debug("No active work assignments found for CHE with gkey: " + inCheGkey + " in yard: " + ContextHelper.getThreadYard());
            return null;
        }
        // With several matches, for example 3 rows, this logs the count and the method still
        // returns the first row in retrieval order.
        if (result.getTotalResultCount() > 1) {
            LOGGER.debug("More than one active work assignment(" + result.getTotalResultCount() + ") found for CHE with gkey: " + inCheGkey + " in yard: "
                    + ContextHelper.getThreadYard() + ", hence returning the first retrieved instance.");
        }
        return (ValueHolder) result.getRetrievedResults().get(0);
    }

    private static final Logger LOGGER = Logger.getLogger(AutoQcDischargeBentoSenderDbDataAccessor.class);
}
