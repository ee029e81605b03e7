/*
 * Checks the defaults and setters of BasicOccupancyPenaltyCalculator without calling init, since
 * none of the tested getters use the model; null moves and arrivals are passed because the getters
 * ignore them.
 */
package com.talbero.control.portal.optimization.qc.calculator;

import com.talbero.control.portal.optimization.qc.FastQcSchedulerTestCase;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

public class BasicOccupancyPenaltyCalculatorSaTestSuite extends FastQcSchedulerTestCase {

	public void testAdmissionDelayPenalty(){

		BasicOccupancyPenaltyCalculator c = new BasicOccupancyPenaltyCalculator();
		// The protected field is visible here because the test shares the calculator's package.
		assertEquals("unexpected admission delay penalty", 1d, c._admissionDelayPenalty);
		c.setAdmissionDelayPenalty(1.1d);
		assertEquals("unexpected admission delay penalty",1.1d, c._admissionDelayPenalty);
		assertEquals("unexpected admission delay penalty",1.1d, c.getTransportAdmissionDelayPenalty(null));
	}

	public void testAdmissionDelayGraceInterval(){
		BasicOccupancyPenaltyCalculator c = new BasicOccupancyPenaltyCalculator();
		assertEquals("unexpected admission delay grace interval",0, c._admissionDelayGraceInterval);
		c.setAdmissionDelayGraceInterval(12);
		assertEquals("unexpected admission delay grace interval",12, c.getTransportAdmissionGraceInterval(null));
	}

	public void testOccupancyPenalties(){
		BasicOccupancyPenaltyCalculator c = new BasicOccupancyPenaltyCalculator();
		// doubleValue is compared because the unset default is Integer 1 while configured values
		// are stored as Double.
		assertEquals("unexpected occupancy penalty",1d, c.getOccupancyPenalty(QcMoveState.MAIN, null).doubleValue());
		c.setOccupancyPenalty(QcMoveState.MAIN, 8.8d);
		assertEquals("unexpected occupancy penalty",8.8d, c.getOccupancyPenalty(QcMoveState.MAIN, null).doubleValue());
		// TZ has no map entry, so it falls back to the default of 1 even after MAIN was set.
		assertEquals("unexpected occupancy penalty",1d, c.getOccupancyPenalty(QcMoveState.TZ, null).doubleValue());
	}

	public void testOccupancyGraceInterval(){
		BasicOccupancyPenaltyCalculator c = new BasicOccupancyPenaltyCalculator();
		assertEquals("unexpected occupancy grace interval",0, c.getOccupancyGraceInterval(QcMoveState.MAIN, null));
		c.setOccupancyGraceInterval(QcMoveState.MAIN, 11);
		assertEquals("unexpected occupancy grace interval",11, c.getOccupancyGraceInterval(QcMoveState.MAIN, null));
		// Unset states fall back to a grace interval of 0.
		assertEquals("unexpected occupancy grace interval",0, c.getOccupancyGraceInterval(QcMoveState.TZ, null));
	}
}
