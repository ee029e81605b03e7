package com.talbero.control.integration.yardcrane;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicTruckReceivalTestData;
import com.talbero.control.data.ITruckContainerPosition;
import com.talbero.control.data.TruckReceivalWithTvAndTranTestData;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Test the YT workflow for a truck receival with the yard crane ASCs. Tests that all ASC workflows complete correctly, and that all ECS events are
 * received.
 */
public class YcTruckReceivalJobExecutionSaTestSuite extends YcSchedulerIntegrationTestCase
{
	public YcTruckReceivalJobExecutionSaTestSuite( @NotNull final String inTestName )
	{
		super( inTestName );
	}

	@Override
	public void setUp() throws Exception
	{
		super.setUp();

		//Since we are most likely going to require the JMS Polling threads for this test case, explicitly start them here in case the initial startup of the
		//application did not start them.
		ControlTestUtils.restartJmsPollingThreads();
	}

	/**
	 * Returns a list of ASC block gkeys to schedule the test for.
	 *
	 * @return list containing the gkey of the destination ASC block.
	 * @see #getAhtPoolToSchedule()
	 */
	@SuppressWarnings( {"unchecked"} )
	@Override
	protected List<Serializable> getAscBlocksToSchedule()
	{
		// Reads _data, so this must run only after resetTestData() has assigned it; before that
		// _data is null. The finally block closes the session even when the block lookup throws.
		startHibernateWithEciUser();
		try
		{
			StackBlock ascBlock = YardTestUtils.findStackBlock( _data.getDestinationAscBlock() );
			// Only the destination block is scheduled, because a receival puts into that block.
			// The cast makes Arrays.asList build a List of Serializable.
			return Arrays.asList( (Serializable)ascBlock.getAbnGkey() );
		}
		finally
		{
			endHibernate();
		}
	}

	/**
	 * Returns either the chassis-pool gkey, or {@code null} if no chassis pool should be configured. If a non-Null value is returned, this test case will
	 * run the scheduler with AHT testing extensions enabled.
	 *
	 * @return the chassiss pool gkey, or {@code null} if no chassis pool is to be scheduled.
	 * @see #getAscBlocksToSchedule()
	 */
	@Override
	protected Serializable getAhtPoolToSchedule()
	{
		// Null means no chassis pool, so the scheduler runs without the AHT testing extensions.
		return null;
	}

	/**
	 * Returns {@code true} if use of the production optimization extensions is allowed. Usually returns {@code true}, but is overridden to return {@code
	 * false}
	 * to use testing versions of the optimization extensions.
	 *
	 * @return {@code true} if optimization extensions to be used; otherwise {@code false} if testing extensions to be used.
	 */
	@Override
	protected boolean allowUseOfOtimizationExtensions()
	{
		return true;
	}

	/**
	 * Tests that the scenario for a container receival from truck to yard sends an ECS-update after completion.
	 *
	 * @throws BizViolation
	 */
	public void testTruckReceival() throws BizViolation
	{
		failIfNoYcEci();
		// Test data must exist before dispatch starts, because getAscBlocksToSchedule() reads
		// _data.
		resetTestData();
		MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
		// The callback is attached and activated before the ASC auto-dispatch job starts, so the
		// early work-assignment events are not missed.
		muleComponent.setEventCallback( this );
		muleComponent.setActive( true );
		QuartzJobDetail ascScheduleJob = startAscAutoDispatch();
		try
		{
			executeTransferFromTruck();
		} finally
		{
			// Runs even when an assertion fails, so neither the Quartz job nor the callback
			// outlives this test.
			deleteQuartzJobIfScheduled( ascScheduleJob );
			muleComponent.removeEventCallback( this );
			muleComponent.setActive( false );
		}
	}


	/**
	 * Return the values of the CheckListItem enum
	 *
	 * @return values of the enum
	 */
	@NotNull
	@Override
	protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues()
	{
		return CheckListItem.values();
	}

	/**
	 * Notification of events from the MuleTestComponent. Mark the checklist for various events that are sent to out bound recipients
	 *
	 * @param inMessage message from testcomponent
	 */
	@Override
	protected void evaluateEventChecklist( @NotNull final MuleMessage inMessage ) throws BizViolation
	{
		BaseBusEvent inEvent = (BaseBusEvent)inMessage.getPayload();
		LOGGER.debug( "EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() + "] Recipients[" +
				inMessage.getOutboundProperty( "recipients" ) + "]" );
		if ( isEventForTestUnit( inEvent, _data.getUyvGkey() ) )
		{
			// An event with status UNKNOWN is taken as the dispatch of the work assignment. Its
			// primary key is kept because every later check hydrates this gkey. If no such event
			// arrives, _putWaGkey stays null.
			if ( WaStatusEnum.UNKNOWN.equals( inEvent.getFieldValue( ArgoField.WORKASSIGNMENT_STATUS_ENUM ) ) )
			{
				_putWaGkey = (Serializable)inEvent.getFieldValue( inEvent.getPrimaryKeyField() );
				markCheckListItem( CheckListItem.JOB_DISPATCHED_TO_ASC, _data.getUnitId() );
			}
			markCheckListWaStatusChange( inEvent, _data.getUnitId(), CheckListItem.JOB_INITIALIZED, CheckListItem.JOB_SENT,
					CheckListItem.JOB_ACCEPTED, CheckListItem.JOB_COMPLETED );
			// The put WI gkey is null-checked before equals. Only the put work instruction
			// reaching CARRY_UNDERWAY counts as the lift.
			if ( _data.getPutWiGkey() != null
					&& WiMoveStageEnum.CARRY_UNDERWAY.equals( inEvent.getFieldValue( MovesField.WI_MOVE_STAGE ) ) )
			{
				if ( _data.getPutWiGkey().equals( inEvent.getFieldValue( inEvent.getPrimaryKeyField() ) ) )
				{
					markCheckListItem( CheckListItem.JOB_LIFTED, _data.getUnitId() );
				}
			}
			// Only an acknowledgement whose wrapped event type is ASC order completed marks the
			// final item that performScenario() waits for.
			if ( BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals( inEvent.getEventType() ) )
			{
				if ( BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(
						inEvent.getFieldValue( EciBizMetafield.ECI_BUS_EVENT_TYPE ) ) )
				{
					markCheckListItem( CheckListItem.JOB_COMPLETED_ACK, _data.getUnitId() );
				}
			}
		}
	}


	/**
	 * Perform the receive from truck events.
	 *
	 * @throws BizViolation
	 */
	protected void executeTransferFromTruck() throws BizViolation
	{

		//Wait for the carry movement at most 60 seconds, then assert
		performScenario();

		//When the test is completed, make assertions etc.
		checkWorkAssignments();
		// These checks read _putWaGkey, which only the event callback sets during
		// performScenario(), so they must stay after it. Each check opens and closes its own
		// session.
		checkWorkInstructions();
		checkUnitFacilityVisit();
		checkChes();

		checkEcEvents();
		checkAscTransportOrders();
		checkAscCommandQueue();
	}

	/**
	 * Waits for various events to be published about work assignments, and group results together
	 */
	private void performScenario()
	{
		// Blocks for up to MAX_TESTCOMPLETION_TIME_SECS, which is 60 seconds, waiting for the
		// completion acknowledgement.
		waitForCheckListItem( CheckListItem.JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS );
		// Detaching here stops later events from marking the checklist while it is reported and
		// asserted.
		EventBusTestUtils.getTestComponent().removeEventCallback( this );
		_timer.reportTotalInterval( "End Execution Timer" );
		reportAndAssertCheckList( _data.getUnitId() );
	}

	/**
	 * Removes containers before test, and then creates the data that the test case will operate on.
	 *
	 * @throws BizViolation
	 */
	protected void resetTestData() throws BizViolation
	{
		startHibernateWithEciUser();
		// The anonymous position places the container at truck position 5, 1235 mm (1.235 m) from
		// its centre to the chassis back. These values differ from the delivery suite's 4 and
		// 1234.
		_data = TruckReceivalWithTvAndTranTestData.getTestDataForTruckPosition( new ITruckContainerPosition()
		{
			@Override
			public int getPositionOnTruck()
			{
				return POSITION_ON_TRUCK;
			}

			@Override
			public long getCtrCenterToChassisBackMm()
			{
				return CENTER_TO_CHASSIS_BACK_MM;
			}
		} );
		_data.reset();
		resetCheckList();
		endHibernate();
		// Called after endHibernate(), outside the session opened above.
		_data.arriveTruckAtTp();
	}


	/**
	 * Assert the work-assignments that should have been created for the unit have been completed normally.
	 */
	private void checkWorkAssignments()
	{
		startHibernateWithEciUser();
		// Hydrates the gkey captured in evaluateEventChecklist(), not one held in _data.
		WorkAssignment wa = WorkAssignment.hydrate( _putWaGkey );
		assertEquals( WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum() );
		endHibernate();
	}

	/**
	 * Assert the work-instructions that should have been created for the unit have been completed normally.
	 */
	private void checkWorkInstructions()
	{
		startHibernateWithEciUser();
		WorkInstruction wi = WorkInstruction.hydrate( _data.getPutWiGkey() );
		assertEquals( WiMoveStageEnum.COMPLETE, wi.getWiMoveStage() );
		endHibernate();
		assertWiMvhsCheIdFields();
	}

	private void assertWiMvhsCheIdFields()
	{
		startHibernateWithEciUser();
		WorkInstruction putWi = WorkInstruction.hydrate( _data.getPutWiGkey() );
		assertMoveHistoryCheId( putWi, _data.getFetchCheName(), _data.getCarryCheName(), _data.getPutCheName() );
		endHibernate();
	}


	/**
	 * Assert the allocated ASC that will do the carry move is now IDLE.
	 */
	private void checkChes()
	{
		startHibernateWithEciUser();
		// For a receival, the put CHE is the one required to be IDLE.
		Che che = _data.getPutChe();
		assertEquals( CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum() );
		endHibernate();
	}

	/**
	 * <p>
	 * Checks the EC events. There should only be one eventpair, ie start/complete pair.
	 * </p><p>
	 * Since there may be multiple ECS-events for the same store-transaction, make sense of the events before asserting on them. This method will only look
	 * for and assert on a single such pair of events.
	 * </p>
	 */
	private void checkEcEvents()
	{
		startHibernateWithEciUser();
		checkAscContainerMoveEvents( _data.getPutCheName(), _putWaGkey, _data.getUnitId() );
		reportUncheckedEcEvents( _data.getUnitId() );
		endHibernate();
	}

	/**
	 * Assert that the unit has been left in the correct position on the yard map.
	 */
	private void checkUnitFacilityVisit()
	{
		startHibernateWithEciUser();
		UnitFacilityVisit ufv = _data.getUfv();
		LocPosition lastYardPosition = ufv.getLastYardPosition();
		if ( lastYardPosition == null )
		{
			// fail() throws, so the return below is not reached.
			fail( String.format( "null last yard position for UFV(%s)", ufv ) );
			return;
		}
		// A received unit must end in its destination yard slot, so the last yard position is
		// compared, not the last known position.
		assertEquals( _data.getDestination(), lastYardPosition.getPosSlot() );
		// Besides the slot, the unit must be off the chassis and in transit state S40_YARD.
		assertNull( "Unit should be detached from the chassis equipment ", ufv.getUfvUnit().getUnitCarriageUnit() );
		assertEquals( "Unit facility visit's transit state should be ", UfvTransitStateEnum.S40_YARD, _data.getUfv().getUfvTransitState() );
		endHibernate();
	}

	/**
	 * Check that the ASC TransportOrders for work placed on the queue are correct.
	 *
	 * @throws BizViolation if anything breaks
	 */
	private void checkAscTransportOrders() throws BizViolation
	{
		// For a receival the order runs from the destination ASC LsTz position to the destination
		// position in ECS format. This is the reverse of the delivery suite's pair.
		getEciAssertionHelper().assertAscOrderCompleted( _putWaGkey, _data.getCarryCheName(), _data.getUnitId(), _data.getAutoDbPosDestinationAscLsTz(),
				_data.getDestinationPositionEcsFormat(), null );
	}

	/**
	 * Check that the ASC commands for work placed on the queue are correct.
	 *
	 * @throws BizViolation if anything breaks
	 */
	private void checkAscCommandQueue() throws BizViolation
	{
		getEciAssertionHelper().assertAscCommandCompleted( _putWaGkey, _data.getCarryCheName(), _data.getUnitId(), _data.getAutoDbPosDestinationAscLsTz(),
				_data.getDestinationPositionEcsFormat() );
	}

	/**
	 * Enum defining check list for event of this test case
	 */
	private enum CheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem
	{
		JOB_DISPATCHED_TO_ASC,
		JOB_INITIALIZED,
		JOB_SENT,
		JOB_ACCEPTED,
		JOB_LIFTED,
		JOB_COMPLETED,
		JOB_COMPLETED_ACK
	}

	private static final Logger LOGGER = Logger.getLogger( YcTruckReceivalJobExecutionSaTestSuite.class );

	/**
	 * Each suite uses its own yard model code; the delivery suite uses "63009_01".
	 */
	private static final String YARD_MODEL_CODE = "63009_02";

	/**
	 * The test data to operate on. This is refreshed by resetTestData().
	 */
	protected BasicTruckReceivalTestData _data;

	/**
	 * The work-assignment gkey to put the UYV.
	 */
	private Serializable _putWaGkey;

	/**
	 * The position of the container on the current truck, aka the truck deck.
	 */
	protected static final int POSITION_ON_TRUCK = 5;

	/**
	 * The distance from center of container to back chassis, in millimeters.
	 */
	protected static final long CENTER_TO_CHASSIS_BACK_MM = 1235;

	/**
	 * Maximum time to wait for this test case to run to completion
	 */
	protected static final int MAX_TESTCOMPLETION_TIME_SECS = 60;

	@Override
	protected String getYardModelCode()
	{
		return YARD_MODEL_CODE;
	}

}
