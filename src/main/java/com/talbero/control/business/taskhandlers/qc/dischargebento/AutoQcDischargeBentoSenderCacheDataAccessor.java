/*
 * Evaluates the inherited WI, CHE and work assignment queries in memory against three injected
 * caches rather than the database. Each finder builds its query, runs it through ICacheBasedFinder
 * over the current values of a cache map with a fresh MessageCollector, logs any collected error
 * at debug level without failing, and reports the elapsed time. The CHE lookup accepts only a
 * single match; the work assignment lookup accepts several and returns the first.
 */
package com.talbero.control.business.taskhandlers.qc.dischargebento;

import com.talbero.argo.ContextHelper;
import com.talbero.framework.portal.cache.ICacheBasedFinder;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.yard.cache.ICheCache;
import com.talbero.yard.cache.IWorkAssignmentCache;
import com.talbero.yard.portal.ILivePositionableCache;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AutoQcDischargeBentoSenderCacheDataAccessor extends AbstractAutoQcDischargeBentoSenderDataAccessor {

	public static final String BEAN_ID = "autoQcDischargeBentoSenderCacheDataAccessor";

	/**
	 * Set once by the constructor; every call reads the current values of the cache maps, so
	 * results reflect cache contents at call time.
	 */
	private final ILivePositionableCache _livePositionableCache;
	private final ICheCache _cheCache;
	private final IWorkAssignmentCache _workAssignmentCache;

	private static final Logger LOGGER = Logger.getLogger(AutoQcDischargeBentoSenderCacheDataAccessor.class);

	public AutoQcDischargeBentoSenderCacheDataAccessor(@NotNull ILivePositionableCache inLivePositionableCache,
													   @NotNull ICheCache inCheCache,
													   @NotNull IWorkAssignmentCache inWorkAssignmentCache) {
		_livePositionableCache = inLivePositionableCache;
		_cheCache = inCheCache;
		_workAssignmentCache = inWorkAssignmentCache;
	}

	@Override
	public List<ValueHolder> findWisForDischargeProcessing() {
		DomainQuery dq = getWiForDischargeProcessingQuery();
		CodeTimer queryTimer = new CodeTimer(LOGGER, Level.DEBUG);
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		// The WI query is matched against the live positionable cache's WI map.
		List<ValueHolder> result = ICacheBasedFinder.findValuesByDomainQuery(ContextHelper.getThreadUserContext(), mc,
				dq, _livePositionableCache.getWiMap().values());
		// Errors collected in mc are only logged, and whatever list the finder produced is still
		// returned.
		if (mc.hasError()) {
			LOGGER.debug("ILivePositionableCache : Query to fetch WI(s) returned with error " + mc.toString());
		}
		queryTimer.report("ILivePositionableCache : Time to fetch WI(s) took :");
		return result;
	}

	@Override
	@Nullable
	public ValueHolder findCheByName(@Nullable String inCheShortName) {
		// A null name cannot match, so the method returns null before building a query.
		if (inCheShortName == null) {
			LOGGER.warn("Cannot find CHE with null CHE short name.");
			return null;
		}
		DomainQuery dq = getCheForShortName(inCheShortName);
		CodeTimer queryTimer = new CodeTimer(LOGGER, Level.DEBUG);
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		List<ValueHolder> result = ICacheBasedFinder.findValuesByDomainQuery(ContextHelper.getThreadUserContext(), mc,
				dq, _cheCache.getCachedEntityMap().values());
		if (mc.hasError()) {
			LOGGER.debug("ICheCache: Query to fetch CHE returned with error " + mc.toString());
		}
		queryTimer.report("ICheCache : Time to fetch CHE took :");
		// More than one match is treated as ambiguous and yields null rather than an arbitrary
		// CHE; for example two active CHEs named QC101 in one yard give null with a warning.
		if (result.size() > 1) {
			LOGGER.warn("ICheCache: More than one CHE(" + result.size() + ") found with short name: " + inCheShortName +
					" in yard: " + ContextHelper.getThreadYard() + ", hence returning null");
			return null;
		}
		// No match also yields null, so callers cannot tell an ambiguous name from a missing one
		// except through the log.
		if (result.isEmpty()) {
			LOGGER.warn("ICheCache: No CHE found with short name: " + inCheShortName + " in yard: " +
					ContextHelper.getThreadYard());
			return null;
		}
		return result.get(0);
	}

	@Override
	@Nullable
	public ValueHolder findFirstActiveWaForChe(@Nullable Long inCheGkey) {
		// A null gkey returns null before any query is built.
		if (inCheGkey == null) {
			LOGGER.warn("Cannot find active work assignment for CHE with null cheGkey.");
			return null;
		}
		DomainQuery dq = getActiveWasForChe(inCheGkey);
		CodeTimer queryTimer = new CodeTimer(LOGGER, Level.DEBUG);
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		List<ValueHolder> result = ICacheBasedFinder.findValuesByDomainQuery(ContextHelper.getThreadUserContext(), mc,
				dq, _workAssignmentCache.getCachedEntityMap().values());
		if (mc.hasError()) {
			LOGGER.debug("IWorkAssignmentCache: Query to fetch WA(s) returned with error " + mc.toString());
		}
		queryTimer.report("IWorkAssignmentCache : Time to fetch WA(s) took :");
		// Unlike a missing CHE, no active work assignment is logged only at debug level before
		// returning null.
		if (result.isEmpty()) {
			LOGGER.debug("IWorkAssignmentCache: No active work assignments found for CHE with gkey:" + inCheGkey +
					" in yard: " + ContextHelper.getThreadYard());
			return null;
		}
		// Several active assignments are allowed; index zero is kept, which follows the
		// gkey-ascending order set in getActiveWasForChe.
		if (result.size() > 1) {
			LOGGER.debug("IWorkAssignmentCache: More than one active work assignment(" + result.size() +
					") found for CHE with gkey: " + inCheGkey +
					" in yard: " + ContextHelper.getThreadYard() + ", hence returning the first retrieved instance.");
		}
		return result.get(0);
	}
}
