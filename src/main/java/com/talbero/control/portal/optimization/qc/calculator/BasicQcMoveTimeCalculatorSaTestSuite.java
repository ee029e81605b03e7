/*
 * Tests BasicQcMoveTimeCalculator: the order in which checkValidTimes reports missing drive times,
 * the getters after the setters, platform transition times per move flow for a hand-set calculator
 * and for the default configuration, and an unconfigured calculator run through the scheduler.
 */
package com.talbero.control.portal.optimization.qc.calculator;

import com.talbero.control.business.qc.QcSchedulerTestUtils;
import com.talbero.control.portal.optimization.qc.FastQcSchedulerTestCase;
import com.talbero.control.portal.optimization.qc.QcModelBuilder;
import com.talbero.control.portal.optimization.qc.config.IQcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.qc.config.QcSchedulerTestConfigurationProvider;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

import java.util.EnumSet;

public class BasicQcMoveTimeCalculatorSaTestSuite  extends FastQcSchedulerTestCase {

	public void testCheckValidTimes() throws Exception {

		// invalid
		BasicQcMoveTimeCalculator c = new BasicQcMoveTimeCalculator();
		// A fresh calculator has every time at 0, so the first precondition fails; setting each
		// field to 1 in turn moves the failure to the next check, in the order the checks are
		// written.
		checkValidTimesShouldHaveThrown(c,"invalid portal laden time");
		c._portalLaden = 1;
		checkValidTimesShouldHaveThrown(c,"invalid portal unladen time");
		c._portalUnladen = 1;
		checkValidTimesShouldHaveThrown(c,"invalid main laden time");
		c._mainLaden = 1;
		checkValidTimesShouldHaveThrown(c,"invalid main unladen time");
		c._mainUnladen= 1;
		c.checkValidTimes(); // valid
		
	}

	private void checkValidTimesShouldHaveThrown(BasicQcMoveTimeCalculator inCalculator, String inMessage)  {
		try{
			inCalculator.checkValidTimes();
			fail("should have thrown");
		} catch(IllegalStateException e){
			// Matches on toString, which includes the message that Preconditions.checkState places
			// in the exception.
			assertTrue("unexpected message", e.toString().contains(inMessage));
		}
	}

	/**
	 * Tests that the default calculator must be configured
	 * @throws Exception
	 */
	public void testUnconfiguredCalculator() throws Exception{

		QcModelBuilder builder = new QcModelBuilder();
		QcSchedulerTestConfigurationProvider configProvider = getConfigProvider();
		// The replacement has every drive time at 0, so if init runs on it, checkValidTimes fails
		// first at the portal laden check.
		configProvider.replaceCalculator(IQcMoveTimeCalculator.NAME_KEY, IQcMoveTimeCalculator.class, new BasicQcMoveTimeCalculator());
		try{
			runSchedulerForModel(builder, configProvider);
		}catch(IllegalStateException e){
			assertTrue(e.toString().contains("invalid portal laden time"));
		}

	}

	public void testSetAllDriveTimes() {
		BasicQcMoveTimeCalculator c = new BasicQcMoveTimeCalculator();
		c.setPortalCraneDriveTimes(10, 20);
		c.setMainCraneDriveTimes(30, 40);
		assertEquals("unexpected laden time", 10, c.getLadenCycleTime(QcMoveState.PORTAL, null));
		assertEquals("unexpected unladen time", 20, c.getUnladenCycleTime(QcMoveState.PORTAL, null));
		// A null move makes MAIN return the ordinary time rather than the direct one; both are 30
		// here anyway, because the first setMainCraneDriveTimes call also fills the zero direct
		// times.
		assertEquals("unexpected laden time", 30, c.getLadenCycleTime(QcMoveState.MAIN, null));
		assertEquals("unexpected unladen time", 40, c.getUnladenCycleTime(QcMoveState.MAIN, null));
	}


	public void testPlatformTransitionTimes(){

		BasicQcMoveTimeCalculator c = new BasicQcMoveTimeCalculator();
		c.setPlatformTransitionTime(11);

		// A transition time is returned only for flows that contain PLATFORM and have more than
		// one trolley; the test expects exactly these two flows to qualify.
		EnumSet<QcMoveFlow> requirePlatformTransition = EnumSet.of(QcMoveFlow.DSCH_THROUGH_PLATFORM, QcMoveFlow.LOAD_THROUGH_PLATFORM);

		// test move flows that require transition
		for(QcMoveFlow f : requirePlatformTransition){
			assertEquals("unexpected platform transition times", 11, c.getPlatformTransitionTime(f));
		}

		// test move flows that don't require transitions
		for(QcMoveFlow f : EnumSet.complementOf(requirePlatformTransition)){
			assertEquals("should not contain transition time: " + f, 0, c.getPlatformTransitionTime(f));
		}
	}


	 public void testPlatformTransitionProductionVersion() throws Exception{

		 IQcSchedulerConfigurationProvider configProvider = QcSchedulerTestUtils.getDefaultConfigProvider();

		 IQcMoveTimeCalculator c = (IQcMoveTimeCalculator) configProvider.getCalculators().getByName(IQcMoveTimeCalculator.NAME_KEY);

		 EnumSet<QcMoveFlow> requirePlatformTransition = EnumSet.of(QcMoveFlow.DSCH_THROUGH_PLATFORM, QcMoveFlow.LOAD_THROUGH_PLATFORM);

		 for(QcMoveFlow f : requirePlatformTransition){
			 // The default configuration must set a positive transition time for these flows,
			 // while every other flow must still report 0.
			 assertTrue("platform transition times must be greater than 0 " + f, c.getPlatformTransitionTime(f) > 0);
		 }

		 for(QcMoveFlow f : EnumSet.complementOf(requirePlatformTransition)){
			 assertEquals("platform transition time should be 0: " + f,0, c.getPlatformTransitionTime(f));
		 }
	}

}
