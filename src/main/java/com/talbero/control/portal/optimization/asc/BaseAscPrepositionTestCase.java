/*
 * Base test case for preposition scenarios. It turns on preposition in the parent's configuration
 * and provides helpers that count preposition moves, check that count in both the model and the
 * database, measure the bay distance of a move, and set a unit's appointment time through a
 * Hibernate session.
 */
package com.talbero.control.portal.optimization.asc;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class BaseAscPrepositionTestCase extends BaseAscDataTestCase {

	public BaseAscPrepositionTestCase(String inS) {
		super(inS);
	}

	@Override
	protected AscTestConfigurationProvider getAscidConfigProvider() {
		AscTestConfigurationProvider configuration = super.getAscidConfigProvider();
		configuration.setPrepositionEnabled(true);
		return configuration;
	}

	protected static int countPrepositions(IAscModel inModel) {
		return countMoves(inModel, WaMovePurposeEnum.PREPOSITION);
	}

	/**
	 * The same expected count must hold both in the results model and among the preposition moves
	 * stored for the block.
	 */
	protected void assertPrepositionCount(int inExpected, IAscModel inModel, Serializable inBlockGkey) {
		assertEquals("unexpected number of prepositions", inExpected, countPrepositions(inModel));
		assertAscMoveCountInDatabase(inExpected, WaMovePurposeEnum.PREPOSITION, inBlockGkey);
	}

	/**
	 * The absolute value makes direction irrelevant: a start bay of 7 and an end bay of 3 give 4,
	 * as does 3 to 7.
	 */
	protected static int getBayDiff(IAscMove inMove) {
		return Math.abs(inMove.getStartWaypoint().getCoordinates().getBayIndex() -
				inMove.getEndWaypoint().getCoordinates().getBayIndex());
	}

	/**
	 * Example: timeFromNow(2, TimeUnit.HOURS) adds 7,200,000 ms to the current clock.
	 */
	protected Date timeFromNow(long inDuration, TimeUnit inTimeUnit) {
		return new Date(System.currentTimeMillis() + inTimeUnit.toMillis(inDuration));
	}

	protected void makeAppointment(IAscUnit inUnit, final Date inDeliverTime) {
		setDeliveryTime(inUnit, inDeliverTime);
	}

	/**
	 * A session is opened as the ASC user and is always ended in finally, even if the lookup or
	 * the update throws. The unit must carry NEW_UFV_GKEY_PROPERTY.
	 */
	protected void setDeliveryTime(IAscUnit inUnit, Date inDeliverTime) {
		startHibernateWithAscUser();
		try {
			Serializable ufvGkey = (Serializable) inUnit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
			UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
			ufv.updateAppointmentTime(inDeliverTime);
		} finally {
			endHibernate();
		}
	}
}
