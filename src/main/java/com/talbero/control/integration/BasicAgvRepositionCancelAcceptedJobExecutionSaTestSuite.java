/*
 * Runs an AGV reposition job through the ECI emulation and checks that a reset-CHE cancel ends it,
 * either before or after the emulated AGV accepts the order. Each test resets the reposition test
 * data and registers this class as the Mule test component's event callback. It then dispatches a
 * drive instruction and waits on checklist items, which evaluateEventChecklist marks as bus events
 * arrive. Once the cancel is acknowledged, it checks the stored work assignment, drive
 * instruction, CHE and Teams order and command state. _isInProgressMode is set before each run and
 * changes which status event counts as acceptance.
 */
package com.talbero.control.integration;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.data.BasicRepositionTestData;
import com.talbero.control.eci.emulation.EciEmulationScenario;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.rest.resources.ControlRestServices;
import com.talbero.control.util.IPauseProvider;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

public class BasicAgvRepositionCancelAcceptedJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase {

	/**
	 * Upper bound in seconds for every checklist wait, including the one made inside the pause
	 * provider.
	 */
	private static final int MAX_TESTCOMPLETION_TIME_SECS = 300;

	public BasicAgvRepositionCancelAcceptedJobExecutionSaTestSuite( @NotNull String inTestName ) {
		super( inTestName );
	}

	/**
	 * Basic reposition cancel test (AGV_ORDER_CANCEL) before order is accepted
	 */
	public void testAgvRepositionInitialCancelAccepted() throws BizViolation {

		// Without ECI the test returns early and asserts nothing.
		if (!isEciInitialized())
		{
			LOGGER.debug( "skipping" );
			return;
		}

		// In this mode the cancel is published right after JOB_INITIALIZED, and JOB_ACCEPTED is
		// marked from the PENDING_REJECTION event rather than from an ACCEPTED status.
		_isInProgressMode = false;
		assertAgvRepositionCancelAccepted();

	}

	/**
	 * Basic reposition cancel test (AGV_ORDER_CANCEL) after order is accepted
	 */
	public void testAgvRepositionInProgressCancelAccepted() throws BizViolation {

		if (!isEciInitialized())
		{
			LOGGER.debug( "skipping" );
			return;
		}

		EciEmulationScenario eciEmulationScenario = getEciEmulationTestHelper().getEciEmulationContext().getEciEmulationScenario();
		assertNotNull(eciEmulationScenario);
		// The existing provider is kept so the wrapper can chain to it and the finally block can
		// put it back.
		final IPauseProvider oldPauseProvider = eciEmulationScenario.getPauseProvider();
		IPauseProvider pauseProvider = new IPauseProvider() {
			@Override
			public void pause( @NotNull Map<String, Object> inEciResponseMessageMap ) {

				EciMessageAccessor eciMessageAccessor = new EciMessageAccessor( inEciResponseMessageMap );
				Integer commandVersion = eciMessageAccessor.getEciMessageFieldValue( Integer.class,
																					"AGVCOM_COMMANDVERSION" );
				LOGGER.debug( String.format( "In pause for version(%s), map(%s)", commandVersion, inEciResponseMessageMap ) );
				// Only a response with command version 3 blocks here until JOB_ACCEPTED is marked
				// and then sleeps briefly, which holds that emulated response back while the
				// cancel is published.
				if (Integer.valueOf( 3 ).equals( commandVersion )) // only for side affect of pausing.
				{
					LOGGER.debug( "waiting for CheckListItem.JOB_ACCEPTED" );
					waitForCheckListItem( CheckListItem.JOB_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS );
					LOGGER.debug( "wait(CheckListItem.JOB_ACCEPTED) done, sleeping..." );
					sleep( 1 );
					LOGGER.debug( "sleep done..." );
				}
				if (oldPauseProvider != null) {
					LOGGER.debug( "calling oldPauseProvider" );
					oldPauseProvider.pause( inEciResponseMessageMap );
					LOGGER.debug( "returned from oldPauseProvider" );
				}

			}
		};
		LOGGER.debug( "setting new pause provider" );
		eciEmulationScenario.setPauseProvider( pauseProvider );
		// With this flag performScenario waits for JOB_ACCEPTED, which in this mode is marked only
		// by an ACCEPTED status event.
		_isInProgressMode = true;

		try {
			LOGGER.debug( "calling assertAgvRepositionCancelAccepted" );
			assertAgvRepositionCancelAccepted();
			LOGGER.debug( "returned from assertAgvRepositionCancelAccepted" );
		} finally {
			// The previous provider is restored even when an assertion fails.
			eciEmulationScenario.setPauseProvider( oldPauseProvider );
		}

	}

	public void setTestData( @NotNull BasicRepositionTestData inData ) {

		// A second call on the same instance fails here. Each call also clears the standalone
		// flag, resets the checklist and restarts the execution timer.
		assertNull( _data );

		_data = inData;
		_standAlone = false;
		resetCheckList();
		_timer.reportInterval( "Start Execution Timer", true );

	}

	@Override
	protected void evaluateEventChecklist( @NotNull MuleMessage inMessage ) throws BizViolation {

		assertNotNull( inMessage );
		assertTrue( inMessage.getPayload() instanceof IBusEvent );
		IBusEvent busEvent = (IBusEvent)inMessage.getPayload();

		LOGGER.debug( "EventType[" + busEvent.getEventType() + "] " + "CorrelationId[" + inMessage.getCorrelationId() + "] " +
						"Recipients[" + inMessage.getOutboundProperty( "recipients" ) + "]" );

		String primaryEntityName = busEvent.getPrimaryEntityName();
		Object primaryKeyFieldValue = busEvent.getFieldValue( busEvent.getPrimaryKeyField() );

		// work assignment events
		if ("WorkAssignment".equals( primaryEntityName ) &&
			_data.getCheGkey().equals( busEvent.getFieldValue( ArgoField.WORKASSIGNMENT_CHE ) ) &&
			_workAssignmentGkey == null)
		{
			// The first WorkAssignment event naming this test's CHE fixes the tracked gkey. Later
			// assignments for the same CHE are ignored because of the null check.
			_workAssignmentGkey = (Serializable)primaryKeyFieldValue;
		}
		// Status changes of the tracked assignment map onto checklist items. For example, when not
		// in progress mode, one PENDING_REJECTION event marks both JOB_PENDING_CANCELLATION and
		// JOB_ACCEPTED.
		if (_workAssignmentGkey != null && _workAssignmentGkey.equals( primaryKeyFieldValue ))
		{
			WaStatusEnum statusChange = (WaStatusEnum)busEvent.getFieldValue( ArgoField.WORKASSIGNMENT_STATUS_ENUM );
			if (WaStatusEnum.SENDING.equals( statusChange ))
			{
				markCheckListItem( CheckListItem.JOB_INITIALIZED );
			}
			else if (WaStatusEnum.PENDING_REJECTION.equals( statusChange ))
			{
				markCheckListItem( CheckListItem.JOB_PENDING_CANCELLATION );
				if (!_isInProgressMode)
				{
					markCheckListItem( CheckListItem.JOB_ACCEPTED );
				}
			}
			else if ( WaStatusEnum.REJECTED.equals( statusChange ))
			{
				markCheckListItem( CheckListItem.JOB_CANCELED );
			}
			else if (_isInProgressMode && WaStatusEnum.ACCEPTED.equals( statusChange ))
			{
				markCheckListItem( CheckListItem.JOB_ACCEPTED );
			}
		}

		// Completion is an ECS update acknowledgement whose carried ECI event type is the AGV
		// order cancel accepted type.
		if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals( busEvent.getEventType() ) &&
			BusEventTypeEnum.ECI_AGV_ORDER_CANCEL_ACCEPTED.getName().equals(
				busEvent.getFieldValue( EciBizMetafield.ECI_BUS_EVENT_TYPE ) ))
		{
			markCheckListItem( CheckListItem.JOB_COMPLETED_ACK );
		}


	}

	@Override
	protected ICheckListItem[] getCheckListItemValues() {

		return CheckListItem.values();

	}

	private void assertAgvRepositionCancelAccepted() throws BizViolation {

		// Data is reset first, so setTestData clears the checklist before the callback is
		// registered and the drive instruction is dispatched.
		resetTestData();
		setCancelScenario( true );

		MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
		muleComponent.setEventCallback( this );
		muleComponent.setActive( true );

		//create and dispatch a drive instruction on the setup entities
		dispatchDriveInstructionToAgv();
		try {
			executeReposition();
		}
		finally {
			try {
				// A two-second pause runs before the callback is removed and the component is
				// deactivated, whether or not executeReposition threw.
				TimeUnit.MILLISECONDS.sleep( 2000 );
			}
			catch( InterruptedException ignored ) {}
			muleComponent.removeEventCallback( this );
			muleComponent.setActive( false );
		}

	}

	private void dispatchDriveInstructionToAgv() {

		try {
			startHibernateWithEciUser();
			_data.dispatchDi();
		}
		catch (BizViolation bv) {
			// A BizViolation fails the test through failOnException, and the finally block still
			// ends the Hibernate session.
			failOnException( "createTestEntities", bv );
			return;
		}
		finally {
			endHibernate();
		}

	}

	private void executeReposition() throws BizViolation {

		// The checks run only after the cancel acknowledgement has been waited for. They run in
		// order, and the first failing assertion stops the rest.
		performScenario();
		checkWorkAssignment();
		checkDriveInstruction();
		checkChe();
		checkAgvOrder();
		checkAgvCommand();

	}

	private void performScenario() {

		waitForCheckListItem( CheckListItem.JOB_INITIALIZED, MAX_TESTCOMPLETION_TIME_SECS );
		if (_isInProgressMode)
		{
			LOGGER.debug( "waitting for " + CheckListItem.JOB_ACCEPTED + "..." );
			waitForCheckListItem( CheckListItem.JOB_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS );
			LOGGER.debug( "recieved " + CheckListItem.JOB_ACCEPTED + "..." );
		}

		// publish reset che event - this should cause an accepted WI to be canceled...
		publishCancelEvent();
		waitForCheckListItem( CheckListItem.JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS );

		// The callback is detached here before the checklist is reported.
		// assertAgvRepositionCancelAccepted removes it again in its finally block.
		EventBusTestUtils.getTestComponent().removeEventCallback( this );
		_timer.reportTotalInterval( "End Execution Timer" );
		reportAndAssertCheckList();

	}

	private void checkWorkAssignment() {

		try {
			startHibernateWithEciUser();
			WorkAssignment wa = WorkAssignment.hydrate( _workAssignmentGkey );
			// The assignment captured from the events must end REJECTED, which is the status that
			// marked JOB_CANCELED.
			assertEquals( WaStatusEnum.REJECTED, wa.getWorkassignmentStatusEnum() );
		}
		finally {
			endHibernate();
		}

	}

	private void checkDriveInstruction() {

		try {
			// The lookup runs at yard scope through the Hibernate API, and a null result is the
			// expected outcome of the cancel.
			startHibernateAtYard1111();
			DriveInstruction di = (DriveInstruction)_hibernateApi.get(
					DriveInstruction.class, _data.getDiGkey() );
			assertNull( "DriveInstruction should not exist for " + _data.getDiGkey(), di );
		}
		finally {
			endHibernate();
		}

	}

	private void checkChe() {

		try {
			startHibernateWithEciUser();
			Che che = _data.getChe();
			// After the cancel the CHE stays WORKING, while its job-step state is back to IDLE.
			assertEquals( CheStatusEnum.WORKING, che.getCheStatusEnum() );
			assertEquals( CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum() );
		}
		finally {
			endHibernate();
		}

	}

	private void checkAgvOrder() throws BizViolation {

		// The Teams order is expected to be canceled with move kind REPOSITION and the test data's
		// Teams destination position.
		assertTeamsAgvOrderCanceled( _workAssignmentGkey, _data.getCheName(), "REPOSITION", null, null, _data.getTeamsPosDestinationAscTz() );

	}

	private void checkAgvCommand() throws BizViolation {

		assertTeamsAgvCommandCanceled( _workAssignmentGkey, _data.getCheName(), "REPOSITION", null, null, _data.getTeamsPosDestinationAscTz() );

	}

	private void resetTestData() throws BizViolation {

		try {
			startHibernateWithEciUser();
			// The fixture is fetched and reset inside an ECI-user session, then installed through
			// setTestData.
			BasicRepositionTestData data = BasicRepositionTestData.getTestData();
			data.reset();
			setTestData( data );
		}
		finally {
			endHibernate();
		}

	}

	private void publishCancelEvent() {

		LOGGER.debug( "publishing cancel event" );
		ControlRestServices restService = new ControlRestServices();
		// The CHE gkey is passed to the REST service as a string.
		restService.publishResetCheEvent( getEciUserContext(), String.valueOf( _data.getCheGkey() ), false );

	}

	/**
	 * Only JOB_INITIALIZED, JOB_ACCEPTED and JOB_COMPLETED_ACK are waited on directly. The other
	 * two are marked from work-assignment status events.
	 */
	private enum CheckListItem implements ICheckListItem {
		JOB_INITIALIZED,
		JOB_ACCEPTED,
		JOB_PENDING_CANCELLATION,
		JOB_CANCELED,
		JOB_COMPLETED_ACK
	}

	private static final Logger LOGGER = Logger.getLogger( BasicAgvRepositionCancelAcceptedJobExecutionSaTestSuite.class );

	static { // fix this class's log level regardless of log4j setting
		// Pinned at INFO, so the many debug calls in this class produce no output.
		LOGGER.setLevel( Level.INFO );
	}

	/**
	 * Stays null until a matching WorkAssignment event arrives. Both the status tracking and the
	 * final checks use it.
	 */
	private Serializable _workAssignmentGkey;

	private BasicRepositionTestData _data;

	/**
	 * Read from the event callback as well as from the test thread.
	 */
	private boolean _isInProgressMode;

}
