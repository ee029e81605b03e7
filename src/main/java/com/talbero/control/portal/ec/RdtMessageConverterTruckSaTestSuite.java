/*
 * Checks that a converter turns XML truck messages into EC objects whose getters return the
 * expected values. Each test builds a MessageCollectorFake and passes an inline XML string to the
 * converter that setUp stores in the static field. It then compares each getter result with a
 * literal through assertFieldValue. Three tests use messages without a work element and call
 * getEcChe; four use messages with one job and call getEcTargetPackage, then inspect the first
 * target job and its from and to positions. JUnit 3 runs setUp before each test method, so every
 * test starts with a newly built converter.
 */
package com.talbero.control.portal.ec;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFake;

import junit.framework.TestCase;

/*
 * This Test Suite tests the conversion of TRUCK payloads into EC objects.
 */

public class RdtMessageConverterTruckSaTestSuite extends TestCase
{
	/**
	 * Static, so one reference is shared by every instance of the suite, but setUp overwrites it
	 * before each test, so no converter state carries from one test into the next.
	 */
	private static IRdtMessageConverter _converter;
	
	/**
	 * Public no-argument constructor that JUnit 3 reflection can use to build each test instance.
	 */
	public RdtMessageConverterTruckSaTestSuite()
	{
		super();
	}
	
	@Override
	protected void setUp() throws Exception
	{
		// The base setUp runs first so TestCase's own preparation comes before the converter is
		// created.
		super.setUp();

		// Built anew for each test; the tests reach the converter only through the
		// IRdtMessageConverter interface.
		_converter = new RdtMessageConverter();
		
	}

	/**
	 * Status 'Working' payload without a work element. The assertions read only the CHID,
	 * equipType, pool name and displayMsg parts; the pow list and the other che attributes are
	 * present but not checked.
	 */
	public void testUnavailableTruckPayload()
	{
	    MessageCollector msgCollector = new MessageCollectorFake();
		final String respMsg = "<message formId='FORM_TRUCK_IDLE' ack='Y' MSID='31'><che CHID='T81' equipType='TRUCK' MTEU='2' DSTA='IDLE' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' location='C21' refID='Y.OAK:???...' userID='1111'><pool name='POOLC'><list count='4' type='pow'><pow name='C21' mode='OptimizeTrucks' /><pow name='C22' mode='OptimizeTrucks' /><pow name='CR8' mode='OptimizeTrucks' /><pow name='Housekeeping' mode='Manual' /></list></pool><displayMsg msgID='0'>No Error</displayMsg></che></message>";


		IEcChe ecTruck = _converter.getEcChe(msgCollector, respMsg);
		assertNotNull("Expect Not Null EcChe object", ecTruck);
		assertFieldValue("cheId", ecTruck.getCheId(), "T81");
		// The payload says equipType='TRUCK', yet the converter must report CheKindEnum.ITV, so
		// the test pins that mapping.
		assertFieldValue("equipType", ecTruck.getEquipmentType(), CheKindEnum.ITV);
		assertFieldValue("Pool", ecTruck.getPool(), "POOLC");
		// The expected value is written as 0L so that it boxes to a Long; assertFieldValue
		// compares with equals, and Long.valueOf(0).equals(Integer.valueOf(0)) is false, so the
		// literal's boxed type must match what the getter returns.
		assertFieldValue("displayMsgId", ecTruck.getDisplayMessageId(), 0L);
		// The message element carries the text 'No Error' with msgID 0, but the converter is
		// expected to return an empty description for it.
		assertFieldValue("displayMsg", ecTruck.getDisplayMessageDescription(), "");
	}

	/**
	 * Differs from the idle payloads in having status='Unavail' and no CHASSIS or location
	 * attributes, yet the expectations are identical, so none of these affects the checked fields.
	 */
	public void testTrailerSelectionTruckPayload()
	{
	    MessageCollector msgCollector = new MessageCollectorFake();
		final String respMsg = "<message formId='FORM_TRUCK_TRAILER_SELECTION' ack='Y' MSID='2'><che CHID='T81' equipType='TRUCK' MTEU='2' DSTA='IDLE' OPMD='TRUCK' status='Unavail' locale='en_US' refID='Y.OAK:???...' userID='1111'><pool name='POOLC'><list count='4' type='pow'><pow name='C21' mode='OptimizeTrucks' /><pow name='C22' mode='OptimizeTrucks' /><pow name='CR8' mode='OptimizeTrucks' /><pow name='Housekeeping' mode='Manual' /></list></pool><displayMsg msgID='0'>No Error</displayMsg></che></message>";

		IEcChe ecTruck = _converter.getEcChe(msgCollector, respMsg);
		assertNotNull("Expect Not Null EcChe object", ecTruck);
		assertFieldValue("cheId", ecTruck.getCheId(), "T81");
		assertFieldValue("equipType", ecTruck.getEquipmentType(), CheKindEnum.ITV);
		assertFieldValue("Pool", ecTruck.getPool(), "POOLC");
		assertFieldValue("displayMsgId", ecTruck.getDisplayMessageId(), 0L);
		assertFieldValue("displayMsg", ecTruck.getDisplayMessageDescription(), "");
	}

	public void testTruckIdlePayload()
	{
	    MessageCollector msgCollector = new MessageCollectorFake();
		// Uses pool POOLD and leaves out refID and location; the POOLD expectation below shows the
		// pool name is read from the payload rather than fixed.
		final String respMsg = "<message formId='FORM_TRUCK_IDLE' ack='Y' MSID='5'><che CHID='T81' equipType='TRUCK' MTEU='2' DSTA='IDLE' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1111'><pool name='POOLD'><list count='4' type='pow'><pow name='C21' mode='OptimizeTrucks' /><pow name='C22' mode='OptimizeTrucks' /><pow name='CR8' mode='OptimizeTrucks' /><pow name='Housekeeping' mode='Manual' /></list></pool><displayMsg msgID='0'>No Error</displayMsg></che></message>";


		IEcChe ecTruck = _converter.getEcChe(msgCollector, respMsg);
		assertNotNull("Expect Not Null EcChe object", ecTruck);
		assertFieldValue("cheId", ecTruck.getCheId(), "T81");
		assertFieldValue("equipType", ecTruck.getEquipmentType(), CheKindEnum.ITV);
		assertFieldValue("Pool", ecTruck.getPool(), "POOLD");
		assertFieldValue("displayMsgId", ecTruck.getDisplayMessageId(), 0L);
		assertFieldValue("displayMsg", ecTruck.getDisplayMessageDescription(), "");
	}

	/**
	 * First payload with a work element holding one LOAD job plus container and two position
	 * children, so it is read through getEcTargetPackage instead of getEcChe.
	 */
	public void testTruckEmptyToOriginPayload()
	{
	    MessageCollector msgCollector = new MessageCollectorFake();
		final String respMsg = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='22'><che CHID='T81' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' location='5BL' refID='Y.OAK:5BL...' userID='1111' ManuallyDispatched='Y'><pool name='POOLC'><list count='4' type='pow'><pow name='C21' mode='OptimizeTrucks' /><pow name='C22' mode='OptimizeTrucks' /><pow name='CR8' mode='OptimizeTrucks' /><pow name='Housekeeping' mode='Manual' /></list></pool><work count='1' moveStage='PLANNED' planningIntent='SINGLE'><job MVKD='LOAD' pow='C21' age='1844629' priority='N' moveStage='PLANNED'><container EQID='TSTU1101014' LNTH='20' QWGT='1900' MNRS='' QCAT='E' EQTP='2200' HGHT='2591' LOPR='APL' TRKC='' ACRR='TRUCK' DCRR='APLCHO001' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='1295' ISGP='GP' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' /><position PPOS='8G80905.1' refID='Y.OAK:8G.809.05.1' AREA='8G809' AREA_TYPE='YardRow' type='from' DOOR='U'/><position PPOS='C21-0' refID='V.APLCHO001:A.57.05.82' AREA='C21' AREA_TYPE='Vessel' type='to' DOOR='A' VBAY='57A' /></job></work><displayMsg msgID='0'>No Error</displayMsg></che></message>";


		// The package repeats the che-level getters (cheId, equipment type, pool, display message)
		// and adds the target and rehandle job lists.
		IEcTargetPackage jobPackage = _converter.getEcTargetPackage(msgCollector, respMsg);
		assertNotNull("Job Package should not be null", jobPackage);
		assertFieldValue("cheId", jobPackage.getCheId(), "T81");
		assertFieldValue("equipType", jobPackage.getEquipmentType(), CheKindEnum.ITV);
		assertFieldValue("Pool", jobPackage.getPool(), "POOLC");
		assertFieldValue("displayMsgId", jobPackage.getDisplayMessageId(), 0L);
		assertFieldValue("displayMsg", jobPackage.getDisplayMessageDescription(), "");
		// The single job in work must end up in the target list, leaving the rehandle list empty.
		assertEquals(jobPackage.getRehandleJobs().size(), 0);

		// get(0) runs before the not-null check, so an empty target list makes the test error out
		// here rather than fail with the assertion message.
		IEcTargetJob targetJob = jobPackage.getTargetJobs().get(0);
		assertNotNull("Target job should not be null", jobPackage.getTargetJobs().get(0));
		assertFieldValue("MoveKind", targetJob.getMoveKind(), "LOAD");
		assertFieldValue("rehandleCount", targetJob.getRehandleCount(), 0);
		// Equipment type and length come from the container's EQTP and LNTH attributes and are
		// compared as the strings "2200" and "20", not as numbers.
		assertFieldValue("EquipmentType", targetJob.getEquipmentType(), "2200");
		assertFieldValue("EquipmentLength", targetJob.getEquipmentLength(), "20");
		// The equipment id comes from the container's EQID attribute.
		assertFieldValue("EquipmentId", targetJob.getEquipmentId(), "TSTU1101014");

		IEcJobPosition fromPosition = targetJob.getFromPosition();
		assertNotNull("From Position of the job should not be null", fromPosition);
		// The position with type='from' supplies this object: PPOS becomes positionId, AREA_TYPE
		// becomes positionQualifier, refID becomes positionRefId.
		assertFieldValue("positionId", fromPosition.getPositionId(), "8G80905.1");
		// This position element has no TKPS attribute, and the converter is expected to give an
		// empty string rather than null.
		assertFieldValue("locSlotOnCarriage", fromPosition.getLocSlotOnCarriage(), "");
		assertFieldValue("positionQualifier", fromPosition.getPositionQualifier(), "YardRow");
		assertFieldValue("positionRefId", fromPosition.getPositionRefId(), "Y.OAK:8G.809.05.1");

		IEcJobPosition toPosition = targetJob.getToPosition();
		assertNotNull("To Position of the job should not be null", toPosition);
		// The position with type='to' is mapped the same way: PPOS 'C21-0', AREA_TYPE 'Vessel',
		// refID 'V.APLCHO001:A.57.05.82'.
		assertFieldValue("positionId", toPosition.getPositionId(), "C21-0");
		assertFieldValue("locSlotOnCarriage", toPosition.getLocSlotOnCarriage(), "");
		assertFieldValue("positionQualifier", toPosition.getPositionQualifier(), "Vessel");
		assertFieldValue("positionRefId", toPosition.getPositionRefId(), "V.APLCHO001:A.57.05.82");
	}

	/**
	 * Same work element as the empty-to-origin test. Only formId, ack and the che location and
	 * refID differ, and the expectations are identical, so the form id does not change how the job
	 * is extracted.
	 */
	public void testTruckEmptyAtOriginPayload()
	{
	    MessageCollector msgCollector = new MessageCollectorFake();
		final String respMsg = "<message formId='FORM_TRUCK_EMPTY_AT_ORIGIN' ack='N' MSID='22'><che CHID='T81' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' location='8G809' refID='Y.OAK:8G.809..' userID='1111' ManuallyDispatched='Y'><pool name='POOLC'><list count='4' type='pow'><pow name='C21' mode='OptimizeTrucks' /><pow name='C22' mode='OptimizeTrucks' /><pow name='CR8' mode='OptimizeTrucks' /><pow name='Housekeeping' mode='Manual' /></list></pool><work count='1' moveStage='PLANNED' planningIntent='SINGLE'><job MVKD='LOAD' pow='C21' age='1844629' priority='N' moveStage='PLANNED'><container EQID='TSTU1101014' LNTH='20' QWGT='1900' MNRS='' QCAT='E' EQTP='2200' HGHT='2591' LOPR='APL' TRKC='' ACRR='TRUCK' DCRR='APLCHO001' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='1295' ISGP='GP' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' /><position PPOS='8G80905.1' refID='Y.OAK:8G.809.05.1' AREA='8G809' AREA_TYPE='YardRow' type='from' DOOR='U'/><position PPOS='C21-0' refID='V.APLCHO001:A.57.05.82' AREA='C21' AREA_TYPE='Vessel' type='to' DOOR='A' VBAY='57A' /></job></work><displayMsg msgID='0'>No Error</displayMsg></che></message>";


		IEcTargetPackage jobPackage = _converter.getEcTargetPackage(msgCollector, respMsg);
		assertNotNull("Job Package should not be null", jobPackage);
		assertFieldValue("cheId", jobPackage.getCheId(), "T81");
		assertFieldValue("equipType", jobPackage.getEquipmentType(), CheKindEnum.ITV);
		assertFieldValue("Pool", jobPackage.getPool(), "POOLC");
		assertFieldValue("displayMsgId", jobPackage.getDisplayMessageId(), 0L);
		assertFieldValue("displayMsg", jobPackage.getDisplayMessageDescription(), "");
		assertEquals(jobPackage.getRehandleJobs().size(), 0);

		IEcTargetJob targetJob = jobPackage.getTargetJobs().get(0);
		assertNotNull("Target job should not be null", jobPackage.getTargetJobs().get(0));
		assertFieldValue("MoveKind", targetJob.getMoveKind(), "LOAD");
		assertFieldValue("rehandleCount", targetJob.getRehandleCount(), 0);
		assertFieldValue("EquipmentType", targetJob.getEquipmentType(), "2200");
		assertFieldValue("EquipmentLength", targetJob.getEquipmentLength(), "20");
		assertFieldValue("EquipmentId", targetJob.getEquipmentId(), "TSTU1101014");

		IEcJobPosition fromPosition = targetJob.getFromPosition();
		assertNotNull("From Position of the job should not be null", fromPosition);
		assertFieldValue("positionId", fromPosition.getPositionId(), "8G80905.1");
		assertFieldValue("locSlotOnCarriage", fromPosition.getLocSlotOnCarriage(), "");
		assertFieldValue("positionQualifier", fromPosition.getPositionQualifier(), "YardRow");
		assertFieldValue("positionRefId", fromPosition.getPositionRefId(), "Y.OAK:8G.809.05.1");

		IEcJobPosition toPosition = targetJob.getToPosition();
		assertNotNull("To Position of the job should not be null", toPosition);
		assertFieldValue("positionId", toPosition.getPositionId(), "C21-0");
		assertFieldValue("locSlotOnCarriage", toPosition.getLocSlotOnCarriage(), "");
		assertFieldValue("positionQualifier", toPosition.getPositionQualifier(), "Vessel");
		assertFieldValue("positionRefId", toPosition.getPositionRefId(), "V.APLCHO001:A.57.05.82");
	}

	/**
	 * Here the from position is the truck itself (PPOS 'T81', AREA_TYPE 'ITV'), and both positions
	 * carry TKPS='1'.
	 */
	public void testTruckLadenToDestinationPayload()
	{
	    MessageCollector msgCollector = new MessageCollectorFake();
		final String respMsg = "<message formId='FORM_TRUCK_LADEN_TO_DEST' ack='N' MSID='22'><che CHID='T81' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' location='8G809' refID='Y.OAK:8G.809..' userID='1111' ManuallyDispatched='Y'><pool name='POOLC'><list count='4' type='pow'><pow name='C21' mode='OptimizeTrucks' /><pow name='C22' mode='OptimizeTrucks' /><pow name='CR8' mode='OptimizeTrucks' /><pow name='Housekeeping' mode='Manual' /></list></pool><work count='1' moveStage='PLANNED' planningIntent='SINGLE'><job MVKD='LOAD' pow='C21' age='1844629' priority='N' moveStage='PLANNED'><container EQID='TSTU1101014' LNTH='20' QWGT='1900' MNRS='' QCAT='E' EQTP='2200' HGHT='2591' LOPR='APL' TRKC='' ACRR='TRUCK' DCRR='APLCHO001' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='1295' ISGP='GP' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' /><position PPOS='T81' refID='E.OAK:T81...' AREA='T81' AREA_TYPE='ITV' type='from' DOOR='U' TKPS='1'/><position PPOS='C21-0' refID='V.APLCHO001:A.57.05.82' AREA='C21' AREA_TYPE='Vessel' type='to' DOOR='A' VBAY='57A' TKPS='1'/></job></work><displayMsg msgID='0'>No Error</displayMsg></che></message>";


		IEcTargetPackage jobPackage = _converter.getEcTargetPackage(msgCollector, respMsg);
		assertNotNull("Job Package should not be null", jobPackage);
		assertFieldValue("cheId", jobPackage.getCheId(), "T81");
		assertFieldValue("equipType", jobPackage.getEquipmentType(), CheKindEnum.ITV);
		assertFieldValue("Pool", jobPackage.getPool(), "POOLC");
		assertFieldValue("displayMsgId", jobPackage.getDisplayMessageId(), 0L);
		assertFieldValue("displayMsg", jobPackage.getDisplayMessageDescription(), "");
		assertEquals(jobPackage.getRehandleJobs().size(), 0);

		IEcTargetJob targetJob = jobPackage.getTargetJobs().get(0);
		assertNotNull("Target job should not be null", jobPackage.getTargetJobs().get(0));
		assertFieldValue("MoveKind", targetJob.getMoveKind(), "LOAD");
		assertFieldValue("rehandleCount", targetJob.getRehandleCount(), 0);
		assertFieldValue("EquipmentType", targetJob.getEquipmentType(), "2200");
		assertFieldValue("EquipmentLength", targetJob.getEquipmentLength(), "20");
		assertFieldValue("EquipmentId", targetJob.getEquipmentId(), "TSTU1101014");

		IEcJobPosition fromPosition = targetJob.getFromPosition();
		assertNotNull("From Position of the job should not be null", fromPosition);
		assertFieldValue("positionId", fromPosition.getPositionId(), "T81");
		// TKPS='1' on the from position is expected to come back as the string "1" from
		// getLocSlotOnCarriage, unlike the empty string returned when the attribute is absent.
		assertFieldValue("locSlotOnCarriage", fromPosition.getLocSlotOnCarriage(), "1");
		assertFieldValue("positionQualifier", fromPosition.getPositionQualifier(), "ITV");
		assertFieldValue("positionRefId", fromPosition.getPositionRefId(), "E.OAK:T81...");

		IEcJobPosition toPosition = targetJob.getToPosition();
		assertNotNull("To Position of the job should not be null", toPosition);
		assertFieldValue("positionId", toPosition.getPositionId(), "C21-0");
		// The to position has its own TKPS='1', so the slot is read per position and not copied
		// from the from position.
		assertFieldValue("locSlotOnCarriage", toPosition.getLocSlotOnCarriage(), "1");
		assertFieldValue("positionQualifier", toPosition.getPositionQualifier(), "Vessel");
		assertFieldValue("positionRefId", toPosition.getPositionRefId(), "V.APLCHO001:A.57.05.82");
	}

	/**
	 * Same as the laden-to-destination payload except for formId and moveStage 'CARRY_UNDERWAY' on
	 * both work and job. The matching expectations show the stage does not affect any field
	 * checked here.
	 */
	public void testTruckLadenAtDestinationPayload()
	{
	    MessageCollector msgCollector = new MessageCollectorFake();
		final String respMsg = "<message formId='FORM_TRUCK_LADEN_AT_DEST' ack='N' MSID='22'><che CHID='T81' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' location='8G809' refID='Y.OAK:8G.809..' userID='1111' ManuallyDispatched='Y'><pool name='POOLC'><list count='4' type='pow'><pow name='C21' mode='OptimizeTrucks' /><pow name='C22' mode='OptimizeTrucks' /><pow name='CR8' mode='OptimizeTrucks' /><pow name='Housekeeping' mode='Manual' /></list></pool><work count='1' moveStage='CARRY_UNDERWAY' planningIntent='SINGLE'><job MVKD='LOAD' pow='C21' age='1844629' priority='N' moveStage='CARRY_UNDERWAY'><container EQID='TSTU1101014' LNTH='20' QWGT='1900' MNRS='' QCAT='E' EQTP='2200' HGHT='2591' LOPR='APL' TRKC='' ACRR='TRUCK' DCRR='APLCHO001' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='1295' ISGP='GP' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' /><position PPOS='T81' refID='E.OAK:T81...' AREA='T81' AREA_TYPE='ITV' type='from' DOOR='U' TKPS='1'/><position PPOS='C21-0' refID='V.APLCHO001:A.57.05.82' AREA='C21' AREA_TYPE='Vessel' type='to' DOOR='A' VBAY='57A' TKPS='1'/></job></work><displayMsg msgID='0'>No Error</displayMsg></che></message>";


		IEcTargetPackage jobPackage = _converter.getEcTargetPackage(msgCollector, respMsg);
		assertNotNull("Job Package should not be null", jobPackage);
		assertFieldValue("cheId", jobPackage.getCheId(), "T81");
		assertFieldValue("equipType", jobPackage.getEquipmentType(), CheKindEnum.ITV);
		assertFieldValue("Pool", jobPackage.getPool(), "POOLC");
		assertFieldValue("displayMsgId", jobPackage.getDisplayMessageId(), 0L);
		assertFieldValue("displayMsg", jobPackage.getDisplayMessageDescription(), "");
		assertEquals(jobPackage.getRehandleJobs().size(), 0);

		IEcTargetJob targetJob = jobPackage.getTargetJobs().get(0);
		assertNotNull("Target job should not be null", jobPackage.getTargetJobs().get(0));
		assertFieldValue("MoveKind", targetJob.getMoveKind(), "LOAD");
		assertFieldValue("rehandleCount", targetJob.getRehandleCount(), 0);
		assertFieldValue("EquipmentType", targetJob.getEquipmentType(), "2200");
		assertFieldValue("EquipmentLength", targetJob.getEquipmentLength(), "20");
		assertFieldValue("EquipmentId", targetJob.getEquipmentId(), "TSTU1101014");

		IEcJobPosition fromPosition = targetJob.getFromPosition();
		assertNotNull("From Position of the job should not be null", fromPosition);
		assertFieldValue("positionId", fromPosition.getPositionId(), "T81");
		assertFieldValue("locSlotOnCarriage", fromPosition.getLocSlotOnCarriage(), "1");
		assertFieldValue("positionQualifier", fromPosition.getPositionQualifier(), "ITV");
		assertFieldValue("positionRefId", fromPosition.getPositionRefId(), "E.OAK:T81...");

		IEcJobPosition toPosition = targetJob.getToPosition();
		assertNotNull("To Position of the job should not be null", toPosition);
		assertFieldValue("positionId", toPosition.getPositionId(), "C21-0");
		assertFieldValue("locSlotOnCarriage", toPosition.getLocSlotOnCarriage(), "1");
		assertFieldValue("positionQualifier", toPosition.getPositionQualifier(), "Vessel");
		assertFieldValue("positionRefId", toPosition.getPositionRefId(), "V.APLCHO001:A.57.05.82");
	}

	/**
	 * Compares an actual value with an expected one and fails with a message naming the field but
	 * not the values. A null expected value requires a null actual value. Otherwise
	 * expected.equals(actual) decides, so the boxed types must match and a null actual fails
	 * cleanly instead of throwing.
	 */
	private void assertFieldValue(String inField, Object inValue, Object inValCompare)
	{
		// Checking the expected value for null first means equals is only ever called on a
		// non-null expected object and never on the value under test.
		if(inValCompare == null)
			assertTrue("Field '" + inField + "' value is invalid", inValue == null);
		else
			assertTrue("Field '" + inField + "' value is invalid" , inValCompare.equals(inValue));
	}
}
