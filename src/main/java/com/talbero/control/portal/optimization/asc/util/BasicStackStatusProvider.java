/*
 * Caches a status string for each yard stack and an allowed-move-kinds string for each
 * transfer-zone stack, loading both in bulk when constructed. Any key not yet cached falls back to
 * a single-row query. A key that has no row is stored with a marker value so it is not queried
 * again, and the marker becomes null or false before callers see it. From the cached statuses it
 * also keeps the lowest and highest transformed x coordinate of the stacks whose status reports
 * men working, and it answers range questions from that pair alone.
 */
package com.talbero.control.portal.optimization.asc.util;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.asc.reader.AscBinModelCoordinateTransform;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BasicStackStatusProvider implements IStackStatusProvider {

	private final Long _yardGkey;
	private final IAscBlockCache _blockCache;
	private final Map<Serializable, String> _moveKindMap;
	private final Map<Serializable, String> _stackStatusMap;
	/**
	 * Lowest and highest transformed x of any men-working stack; both stay NOT_SET until
	 * setMenWorkingRanges finds one, and they are always set together.
	 */
	private double _minCmMenWorking;
	private double _maxCmMenWorking;
	/**
	 * Sentinel compared with == to tell an unset bound from a real one.
	 */
	private static final double NOT_SET = Double.MIN_VALUE;
    /**
     * Stored in place of a missing row so the lookup is not repeated; the public getters turn it
     * into null or false.
     */
    private static final String NO_RESULTS_FOUND = "NO_RESULTS_FOUND";
	

	public BasicStackStatusProvider(IAscBlockCache inBlockCache) {
		_blockCache = inBlockCache;
		_yardGkey = inBlockCache.getYard().getYrdGkey();
		_moveKindMap = new HashMap<Serializable, String>();
		_stackStatusMap = new HashMap<Serializable, String>();
		_minCmMenWorking = NOT_SET;
		_maxCmMenWorking = NOT_SET;
		// Order matters: setMenWorkingRanges reads each status through getStackStatus, so
		// prefetching first keeps it from running one query per stack.
		preFetchStackStatus();
		preFetchMoveKindAllowed();
		setMenWorkingRanges();
	}


	/**
	 * Seeds every stack key with the missing marker, then uses one IN query to overwrite the keys
	 * that have a StackStatus row in this yard; keys without a row keep the marker.
	 */
	protected void preFetchStackStatus() {
		Collection<YardStack> stacks = _blockCache.getAllYardStacks();
		Serializable [] stackGkeys = new Serializable[ stacks.size() ];
		int i = 0;
		for (YardStack stack : _blockCache.getAllYardStacks()) {
			Serializable gkey = stack.getAbnGkey();
			stackGkeys[i++] =gkey;
			_stackStatusMap.put( gkey, NO_RESULTS_FOUND);
		}
		DomainQuery dq = QueryUtils.createDomainQuery("StackStatus")
		.addDqPredicate(PredicateFactory.in(ArgoField.STACKSTATUS_BIN, stackGkeys))
		.addDqPredicate(PredicateFactory.eq(ArgoField.STACKSTATUS_YARD, _yardGkey));

		List<StackStatus> results = (List<StackStatus>) HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
		
		for (StackStatus s : results) {
			addToCache(s);
		}
	}


	/**
	 * Same bulk pattern as preFetchStackStatus, but only for stacks in transfer-zone blocks; other
	 * bins are loaded one at a time by isMoveKindAllowed on first use.
	 */
	@SuppressWarnings({"unchecked", "unchecked"})
	protected void preFetchMoveKindAllowed() {
		List<YardStack> tzStacks = new ArrayList<YardStack>();
		
		for (StackBlock b : _blockCache.getTransferZoneBlocks()) {
			tzStacks.addAll(_blockCache.getYardStacksInBlock(b));
		}
		Serializable [] stackGkeys = new Serializable[ tzStacks.size() ];
		int i = 0;
		for (YardStack stack : tzStacks) {
			Serializable stackGkey = stack.getAbnGkey();
			stackGkeys[i++] = stackGkey;
			_moveKindMap.put(stackGkey, NO_RESULTS_FOUND);
		}
		
		DomainQuery dq = QueryUtils.createDomainQuery("MoveKindAllowed");
		dq.addDqPredicate(PredicateFactory.eq(ArgoField.MOVEKINDALLOWED_YARD, _yardGkey));
		dq.addDqPredicate(PredicateFactory.in(ArgoField.MOVEKINDALLOWED_BIN, stackGkeys));

		List<MoveKindAllowed> results = (List<MoveKindAllowed>) HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
		
		for (MoveKindAllowed m : results) {
			addToCache(m);
		}

	}

	/**
	 * Keys the entry by the gkey of the entity's own bin rather than by the key the caller looked
	 * up.
	 */
	protected void addToCache(StackStatus inStackStatus) {
		_stackStatusMap.put(inStackStatus.getStackstatusBin().getAbnGkey(), inStackStatus.getStackstatusStatusChars());
	}

	protected void addToCache(MoveKindAllowed inMoveKindAllowed) {
		_moveKindMap.put(inMoveKindAllowed.getMovekindallowedBin().getAbnGkey(), inMoveKindAllowed.getMovekindallowedMoveKinds());
	}

	/**
	 * Fallback for a key the prefetch missed; logs a warning on each call and returns the first
	 * matching row, or null if there is none.
	 */
	protected StackStatus findStackStatusDatabase(Serializable inStackGkey) {
		LOGGER.warn("running single stack status query for: " + inStackGkey);
		
		DomainQuery dq = QueryUtils.createDomainQuery("StackStatus")
		.addDqPredicate(PredicateFactory.eq(ArgoField.STACKSTATUS_BIN, inStackGkey))
		.addDqPredicate(PredicateFactory.eq(ArgoField.STACKSTATUS_YARD, _yardGkey));

		List<StackStatus> results = (List<StackStatus>) HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
		
		if (!results.isEmpty()) {
			return results.get(0);
		} else {
			return null;
		}

	}

	protected MoveKindAllowed findMoveKindAllowedDatabase(AbstractBin inBin) {
		LOGGER.warn("running single move kind allowed query for: " + inBin.getAbnName());

		DomainQuery dq = QueryUtils.createDomainQuery("MoveKindAllowed");
		dq.addDqPredicate(PredicateFactory.eq(ArgoField.MOVEKINDALLOWED_YARD, _yardGkey));
		dq.addDqPredicate(PredicateFactory.eq(ArgoField.MOVEKINDALLOWED_BIN, inBin.getPrimaryKey()));

		List<MoveKindAllowed> results = (List<MoveKindAllowed>) HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
		
		if (!results.isEmpty()) {
			return results.get(0);
		} else {
			return null;
		}
	}

	
	
	
	/**
	 * Widens [min, max] to include the bay coordinate of each stack whose status reports men
	 * working. For example, men working at x 120 and 340 give min 120 and max 340; with no such
	 * stack, both bounds stay NOT_SET.
	 */
	protected void setMenWorkingRanges() {

		for (YardStack stack : _blockCache.getAllYardStacks()) {

			String myStatusString = getStackStatus(stack.getAbnGkey());
			if (StackStatusUtils.isMenWorking(myStatusString)) {
				double wpCm = getBayCoordinate(stack);

				if (_minCmMenWorking == NOT_SET || wpCm < _minCmMenWorking) {
					_minCmMenWorking = wpCm;
				}
				if (_maxCmMenWorking == NOT_SET || wpCm > _maxCmMenWorking) {
					_maxCmMenWorking = wpCm;
				}
			}
		}

	}

	/**
	 * Maps the stack's XY point through the block cache's transform and returns only the x part; a
	 * stack without a point throws IllegalStateException.
	 */
	protected double getBayCoordinate(YardStack inStack) {
		AscBinModelCoordinateTransform t = _blockCache.getCoordinateTransform();
		Point centroid = inStack.getXYPoint();
		if (centroid == null) {
			throw new IllegalStateException("all YardStack entities must have bin polygons: " + inStack);
		}

		Coordinate transformed = new Coordinate();
		t.transform(centroid.getCoordinate(), transformed);
		return transformed.x;
	}
	
	/* (non-Javadoc)
	 * @see com.talbero.control.portal.optimization.asc.util.IStackStatusProvider#getStackStatus(java.io.Serializable)
	 */
	@Override
	public String getStackStatus(Serializable inStackGkey) {
		// A null entry means the key was never looked up; the marker means it was looked up and
		// had no row.
		String statusString =_stackStatusMap.get(inStackGkey);
		
		if (statusString == null) {
			StackStatus s = findStackStatusDatabase(inStackGkey);
			if (s != null) {
				addToCache(s);
				statusString = s.getStackstatusStatusChars();
			} else {
				_stackStatusMap.put(inStackGkey, NO_RESULTS_FOUND);
			}
		}
		
		if (NO_RESULTS_FOUND.equals(statusString)) {
			statusString = null;
		}
		
		return statusString;
	}

	/* (non-Javadoc)
	 * @see com.talbero.control.portal.optimization.asc.util.IStackStatusProvider#isMoveKindAllowed(com.talbero.spatial.business.model.AbstractBin, com.talbero.argo.business.atoms.WiMoveKindEnum)
	 */
	@Override
	public boolean isMoveKindAllowed(AbstractBin inBin, WiMoveKindEnum inMoveKindEnum) {

		Serializable binGkey = inBin.getAbnGkey();
		
		// A bin outside the prefetched transfer zones triggers one query on first use, and the
		// result is cached whether or not a row was found.
		String moveKindString =_moveKindMap.get(binGkey);
		
		if (moveKindString == null) {
			MoveKindAllowed moveKindEntity = findMoveKindAllowedDatabase(inBin);
			if (moveKindEntity != null) {
				addToCache(moveKindEntity);
				moveKindString = moveKindEntity.getMovekindallowedMoveKinds();
				_moveKindMap.put(binGkey, moveKindString);
			} else {
				_moveKindMap.put(binGkey, NO_RESULTS_FOUND);
			}
		}
		
		if (NO_RESULTS_FOUND.equals(moveKindString)) {
			moveKindString = null;
		}
		
		// A bin with no row allows no move kind.
		return moveKindString != null && StackStatusUtils.isMoveKindAllowed(inMoveKindEnum, moveKindString);
	}
	
	/* (non-Javadoc)
	 * @see com.talbero.control.portal.optimization.asc.util.IStackStatusProvider#rangeHasMenWorking(double, double)
	 */
	@Override
	public boolean rangeHasMenWorking(double inOrigCm, double inDestCm) {
		
		// no stack has men working
		if (!hasAnyMenWorking()) {
			return false;
		}
		
		//case 1 -- one menworking coordinate is within the range
		if (inOrigCm >= _minCmMenWorking && inOrigCm  <= _maxCmMenWorking) {
			return true;
		}
		if (inDestCm >= _minCmMenWorking && inDestCm  <= _maxCmMenWorking) {
			return true;
		}
		
		//case 2 -- menworking range is enclosed
		if (inOrigCm < _minCmMenWorking && inDestCm > _minCmMenWorking) {
			return true;
		}
		
		if (inOrigCm > _maxCmMenWorking && inDestCm < _maxCmMenWorking) {
			return true;
		}
		
		return false;

	}
	
	/* (non-Javadoc)
	 * @see com.talbero.control.portal.optimization.asc.util.IStackStatusProvider#hasAnyMenWorking()
	 */
	@Override
	public boolean hasAnyMenWorking() {
		// Both bounds are set together, so either test alone would give the same answer.
		return _minCmMenWorking != NOT_SET || _maxCmMenWorking != NOT_SET;

	}

    private static final Logger LOGGER = Logger.getLogger(BasicStackStatusProvider.class);

}
