/*
 * Integration tests that run an AGV reposition job to a recharge or a maintenance destination and
 * check that the ECS order and command completed. Each test first fails unless AutoDB or TEAMS ECI
 * is available, then seeds the data inside a Hibernate session, and only then runs the inherited
 * scenario with Mule, scheduling and dispatching. The overridden hooks give the base class its
 * default data, the completion bus event type and the ECS order and command checks. Both checks
 * derive the expected order type from the destination group name, so they always expect the same
 * type.
 */
package com.talbero.control.integration.autodb;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.data.BaseRepositionTestData;
import com.talbero.control.data.BasicAgvRepositionTestData;
import com.talbero.control.integration.BaseRepositionJobExecutionTestCase;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class BasicAgvRepositionJobExecutionSaTestSuite extends BaseRepositionJobExecutionTestCase {

	public BasicAgvRepositionJobExecutionSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}


	/**
	 * The drive instruction type is set to SERVICING before the reset, so the reset data carries
	 * it into the scenario.
	 */
	public void testAgvRepositionToRecharge() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();
		BasicAgvRepositionTestData data = BasicAgvRepositionTestData.getTestDataForTzaGroupName("RECHARGE","RECH.02WS.1");
		data.setDriveInstructionTypeEnum(DriveInstructionTypeEnum.SERVICING);
		// This must come before the scenario call, because it installs the data the scenario and
		// both ECS checks read through _data.
		resetTestData(data);
		assertScenarioWithMuleAndSchedulingAndDispatching();
	}

	public void testAgvRepositionToMaintenance() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();
		BasicAgvRepositionTestData data = BasicAgvRepositionTestData.getTestDataForTzaGroupName("MAINTENANCE","MAINT.02WS.1");
		data.setDriveInstructionTypeEnum(DriveInstructionTypeEnum.SERVICING);
		resetTestData(data);
		assertScenarioWithMuleAndSchedulingAndDispatching();
	}
	
	/**
	 * The reset and setTestData run in one Hibernate session opened as the ECI user, and the
	 * session is closed afterwards.
	 */
	private void resetTestData(final BasicAgvRepositionTestData inTestData) throws BizViolation {
		startHibernateWithEciUser();
		inTestData.reset();
		setTestData(inTestData);
		endHibernate();
	}
	
	@Override
	protected BaseRepositionTestData getLocalTestData() {
		return BasicAgvRepositionTestData.getTestData();
	}
	
	@Override
	protected void checkEcsOrder() throws BizViolation {
		
		final BasicAgvRepositionTestData data = (BasicAgvRepositionTestData) _data;
		// For example, the recharge test has destination group "RECHARGE", so it expects order
		// type "RECHARGE". The maintenance test expects "MAINTENANCE".
		final String expectedAutoDbAgvOrderType = getAutoDbAgvOrderTypeFromDestinationTzaGroupName(data.getDestinationTzaGroupName());
		getEciAssertionHelper().assertAgvOrderCompleted(
				_data.getWaGkey(),
				_data.getCheName(),
				expectedAutoDbAgvOrderType,
				null,
				null,
				null,
				null,
				null,
				null,
				data.getAutoDbPosDestinationAscTz(),
				null);	
	}

	
	@Override
	protected void checkEcsCommand() throws BizViolation {
		
		final BasicAgvRepositionTestData data = (BasicAgvRepositionTestData) _data;
		final String expectedAutoDbAgvOrderType = getAutoDbAgvOrderTypeFromDestinationTzaGroupName(data.getDestinationTzaGroupName());
		getEciAssertionHelper().assertAgvCommandCompleted(_data.getWaGkey(),
				_data.getCheName(),
				expectedAutoDbAgvOrderType,
				null,
				null,
				data.getAutoDbPosDestinationAscTz());	
	}

	
	/**
	 * Matches the group names exactly. "MAINTENANCE" and "RECHARGE" map to themselves, and any
	 * other name, including null, maps to "REPOSITION".
	 */
	@NotNull
	private static String getAutoDbAgvOrderTypeFromDestinationTzaGroupName(final String inGroupName) {

		if("MAINTENANCE".equals(inGroupName)) return "MAINTENANCE";
		if("RECHARGE".equals(inGroupName)) return "RECHARGE";
		return "REPOSITION";
	}
	
	@Override
	protected BusEventTypeEnum getCheCompletionEventType() {
		return BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED;
	}

	private static final Logger LOGGER = Logger.getLogger(BasicAgvRepositionJobExecutionSaTestSuite.class);
}
