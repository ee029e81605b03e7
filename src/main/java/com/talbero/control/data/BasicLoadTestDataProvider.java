/*
 * Provides load-job test data from a vessel, vessel twin or rail XML source, passing null for the
 * parent's other source slots. Its helpers change persisted state of the moves already loaded:
 * delaying an estimated move time, placing an AGV, capping PMs per point of work, and assigning
 * AGV pools. delayVesselLoadMove, moveAgvTo and setMaxPmForAllPows each open a Hibernate session
 * at the yard and end it in a finally block, so they need no open session from the caller.
 * assignAgvPoolToPow opens no session of its own.
 */
package com.talbero.control.data;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

/**
 * Contains test data for load io.
 *
 */
public class BasicLoadTestDataProvider extends
		ContainerMoveTestDataProvider {

	private Serializable _agvPoolGkey;

	/**
	 * The three paths fill three of the parent's eight source slots; any of them may be null.
	 */
	public BasicLoadTestDataProvider(@Nullable String inVesselLoadDataXmlFilePath,
										@Nullable String inRailLoadDataXmlFilePath,
										@Nullable String inVesselLoadTwinDataXmlFilePath) {
		super(inVesselLoadDataXmlFilePath,
				null,
				null,
				inRailLoadDataXmlFilePath,
				null,
				inVesselLoadTwinDataXmlFilePath,
				null,
				null);
	}

	/**
	 * For example, inDelay 30 sets the carry WI's estimated move time to 30 seconds from now, and
	 * a negative value moves it earlier. If no vessel load move has the unit id, get() throws
	 * NoSuchElementException.
	 */
	public void delayVesselLoadMove(String inUnitId, int inDelay) {
		_baseArgoTestCase.startHibernateAtYard1111();
		try {
			Calendar calendar = Calendar.getInstance();
			BasicVesselLoadJobTestData moveTestData = (BasicVesselLoadJobTestData) getVesselLoadMoveList().stream()
					.filter(move -> move.getUnitId().equals(inUnitId))
					.findFirst().get();
			calendar.add(Calendar.SECOND, inDelay);
			WorkInstruction carryWi = moveTestData.getCarryWi();
			carryWi.setEstimatedMoveTime(calendar.getTime());
		} finally {
			_baseArgoTestCase.endHibernate();
		}
	}

	/**
	 * Assigns AGV pool to POWs and jobs.
	 */
	public void assignAgvPoolToPow(ChePool inAgvPool) {
		// Single and twin moves each get their ITV pool through their own helper, and then the
		// YARD point of work is found or created with the given pool.
		for (BaseSingleCntrMoveTestData moveTestData : getAllMoveList()) {
			AgvTestUtils.assignItvPoolForPow(moveTestData);
		}
		for (BaseTwinCntrMoveTestData moveTestData : getAllTwinMoveList()) {
			AgvTestUtils.assignItvPoolForTwinMoves(moveTestData);
		}

		ControlTestUtils.findOrCreatePow("YARD", inAgvPool);
	}

	/**
	 * Moves AgV to a given location.
	 */
	public void moveAgvTo(String inCheShortName, String inLocationName) {
		_baseArgoTestCase.startHibernateAtYard1111();
		try {
			// The test fails here if no CHE with this short name exists in the thread's yard.
			Che agv = Che.findCheByShortName(inCheShortName, ContextHelper.getThreadYard());
			Assert.assertNotNull(agv);

			// Resolves the location name as a yard position in the thread's yard, using a 20-ft
			// basic length.
			LocPosition locPosiion = LocPosition.resolvePosition(ContextHelper.getThreadFacility(),
					LocTypeEnum.YARD,
					ContextHelper.getThreadYard().getYrdId(),
					inLocationName, null,
					EquipBasicLengthEnum.BASIC20);
			Assert.assertNotNull(locPosiion);
			agv.setCheLastKnownLocPos(locPosiion);
		} finally {
			_baseArgoTestCase.endHibernate();
		}
	}

	public void setMaxPmForAllPows(long inMaxPm) {
		_baseArgoTestCase.startHibernateAtYard1111();

		try {
			// Each point of work is reached through the carry WI's work queue and shift, and moves
			// with no point of work are skipped.
			getAllMoveList().stream()
					.map(move -> move.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift())
					.filter(Objects::nonNull)
					.forEach(pow -> pow.setPointofworkMaximumPms(inMaxPm));

			getAllTwinMoveList().stream()
					.forEach(move -> {
						// Both WIs of a twin are handled separately; if they share a point of work
						// it just gets the same value twice.
						PointOfWork pow1 = move.getCarryWi1().getWiWorkQueue().getWqPowViaWorkShift();
						PointOfWork pow2 = move.getCarryWi2().getWiWorkQueue().getWqPowViaWorkShift();
						if (pow1 != null) {
							pow1.setPointofworkMaximumPms(inMaxPm);
						}
						if (pow2 != null) {
							pow2.setPointofworkMaximumPms(inMaxPm);
						}
					});
		} finally {
			_baseArgoTestCase.endHibernate();
		}

	}

	/**
	 * Each factory fills exactly one source and passes null for the other two.
	 */
	public static BasicLoadTestDataProvider getVesselLoadDataProvider(@NotNull String inVesselLoadDataXmlFilePath) {
		return new BasicLoadTestDataProvider(inVesselLoadDataXmlFilePath, null, null);
	}

	public static BasicLoadTestDataProvider getVesselTwinLoadDataProvider(@NotNull String inVesselTwinLoadDataXmlFilePath) {
		return new BasicLoadTestDataProvider(null, null, inVesselTwinLoadDataXmlFilePath);
	}

	public static BasicLoadTestDataProvider getRailLoadDataProvider(@NotNull String inRailLoadDataXmlFilePath) {
		return new BasicLoadTestDataProvider(null, inRailLoadDataXmlFilePath, null);
	}
}
