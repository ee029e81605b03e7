/*
 * Builds the rows of the POW Monitor's ASC moves view from the yard's in-memory AscMove cache
 * instead of a database query. getValueObjects opens a persistence transaction and finds the cache
 * for the user's yard. It keeps only cached moves that have a crane gkey, wraps each one as an
 * AscMove value object, and then passes the list to the inherited field calculation. Errors
 * recorded during the transaction are rethrown after it ends, and a missing yard key or cache
 * stops the call with a BizFailure.
 */
package com.talbero.control.portal;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.portal.cache.IAscMoveCache;
import com.talbero.control.ControlField;
import com.talbero.control.business.asc.AscMove;
import com.talbero.framework.metafields.IMetafieldDictionary;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.ValueHolderFilterAndSort;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.MessageCollectorWrapperException;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.yard.portal.cache.IYardCacheProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;

/**
 * Values provider for populating POW Monitor's ASC moves view.
 *
 */
public class PowMonitorAscMovesValuesProvider extends AbstractExtensionBasedValuesProvider {

	/**
	 * Names the field-calculator extension this provider passes to its superclass; the overview
	 * provider passes a different name.
	 */
	public static final String POW_MONITOR_FIELD_CALCULATOR_CODE_EXTENSION =
			"PowMonitorAscMoveFieldCalculator";

	public PowMonitorAscMovesValuesProvider(@NotNull UserContext inUserContext, @NotNull IMetafieldDictionary inMfdDictionary,
	                                        @NotNull MetafieldIdList inMetafieldIdList) {
		super(inUserContext, POW_MONITOR_FIELD_CALCULATOR_CODE_EXTENSION, inMfdDictionary, inMetafieldIdList);
	}

	@Override
	public List<ValueObject> getValueObjects() {
		final List<ValueObject> vaoList = new ArrayList<>();
		final PersistenceTemplate pt = new PersistenceTemplate(_userContext);

		// The list is filled inside the callback and read after invoke returns; the outcome of the
		// transaction comes back as the MessageCollector checked below.
		MessageCollector messageCollector = pt.invoke(new CarinaPersistenceCallback() {
			protected void doInTransaction() {
				DomainQuery dq = QueryUtils.createDomainQuery("AscMove");
				dq.addDqFields(_dbFields);
				dq.addDqPredicate(PredicateFactory.isNotNull(ControlField.ASCMOVE_CRANE_GKEY));
				final CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);

				// Calculated fields are filled in only after the cache rows are added, so the
				// calculation runs over every move that passed the crane filter.
				populateValueObjectsFromCache(ct, vaoList);

				calculateFields(_calculatedFields, vaoList);
				ct.reportInterval("Time taken to populate AscMoves from calculator:", true);
			}
		});

		// A recorded error becomes an exception here, so the list is returned only when the
		// collector reports no error.
		if (messageCollector.hasError()) {
			throw new MessageCollectorWrapperException(messageCollector);
		}

		return vaoList;
	}

	private void populateValueObjectsFromDb(final DomainQuery inDq, final List<ValueObject> inVaoList) {
		List<AscMove> entities = HibernateApi.getInstance().findEntitiesByDomainQuery(inDq);
		entities.forEach(e -> inVaoList.add(e.getValueObject(_dbFields)));
	}

	/**
	 * Example: if the cache holds three moves and one has a null crane gkey, two AscMove value
	 * objects are appended to the caller's list.
	 */
	private void populateValueObjectsFromCache(final CodeTimer inCt, final List<ValueObject> inVaoList) {
		final IAscMoveCache ascMoveCache = getAscMoveCache(_userContext);
		final Collection<ValueHolder> ascMoveValues = ascMoveCache.getCachedEntityMap().values();
		// The reported interval covers only finding the cache and reading its values, before any
		// filtering.
		inCt.reportInterval("Time taken to fetch AscMoves from cache:", true);

		final ValueHolderFilterAndSort filterAndSort = ValueHolderFilterAndSort.create(
				PredicateFactory.isNotNull(ControlField.ASCMOVE_CRANE_GKEY));

		final Collection<ValueHolder> filteredVhs = filterAndSort.perform(ascMoveValues);
		filteredVhs.forEach(e -> inVaoList.add(new ValueObject("AscMove", e)));
	}

	/**
	 * Never returns null: a null yard key and an empty cache lookup each throw a BizFailure that
	 * names the user context.
	 */
	private static IAscMoveCache getAscMoveCache(@NotNull final UserContext inUserContext) {
		final Serializable yardKey = ContextHelper.getYardKey(inUserContext);
		if (yardKey == null) {
			throw BizFailure.create("Could not find the Yard key for user context: " + inUserContext);
		}
		final IYardCacheProvider cacheProvider = (IYardCacheProvider)PortalApplicationContext.getBean("yardCacheProvider");
		final Optional<IAscMoveCache> ascMoveCacheOptional = cacheProvider.getAscMoveCache(yardKey, true);
		if (ascMoveCacheOptional.isPresent()) {
			return ascMoveCacheOptional.get();
		}
		throw BizFailure.create("Could not find the AscMove cache for user context: " + inUserContext);
	}

}
