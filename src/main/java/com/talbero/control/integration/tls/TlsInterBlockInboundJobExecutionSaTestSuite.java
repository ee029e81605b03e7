/*
 * Tests an inter-block job whose origin is a bomb cart chassis on the inbound side and whose
 * destination is a yard slot on the outbound side. resetTestData creates a chassis in the origin
 * block, attaches it to the test container and puts both at the origin. It also flags the chassis
 * equipment type as a bomb cart. checkEciRequests then checks that exactly two ECI requests went
 * out: one adding the container on the chassis, and one job order that picks from the chassis and
 * grounds at the destination slot. The two test entry points differ only in the decoupled UTR flag
 * they set before running the inherited test.
 */
package com.talbero.control.integration.tls;

import com.talbero.argo.ArgoRefField;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.control.beans.tls.AddContainerRequest;
import com.talbero.control.beans.tls.AddJobOrderRequest;
import com.talbero.control.beans.tls.CardinalDirectionEnum;
import com.talbero.control.beans.tls.ChassisPosition;
import com.talbero.control.beans.tls.ChassisRelativePositionEnum;
import com.talbero.control.beans.tls.ChassisTypeEnum;
import com.talbero.control.beans.tls.FixedStack;
import com.talbero.control.beans.tls.JobTypeEnum;
import com.talbero.control.beans.tls.SingleContainer;
import com.talbero.control.beans.tls.SingleTarget;
import com.talbero.control.beans.tls.SlotPosition;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.data.PositionParts;
import com.talbero.control.data.tls.TlsIntrablockJobTestData;
import com.talbero.control.integration.BaseIntraBlockJobExecutionTestCase;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.tck.functional.EventCallback;

/**
 * A class for testing inter block job that has the origin position on the inbound side, while destination position
 * is on the outbound side. The container is placed on a bomb cart chassis at the origin position.
 *
 */
public class TlsInterBlockInboundJobExecutionSaTestSuite extends BaseIntraBlockJobExecutionTestCase implements TlsXmlNames {

	public TlsInterBlockInboundJobExecutionSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}

	@Override
	protected void useMuleTestComponent(@NotNull EventCallback inCallback, boolean inActivate) {
		super.useMuleTestComponent(inCallback, inActivate);
		// Replaces the request recorder each time the Mule test component is used, so the
		// assertions in checkEciRequests read this recorder rather than an earlier one. The field
		// stays null until this method runs.
		_tlsRequests = TlsAssertRequests.getNewInstance();
	}

	@Override
	public void testIntraBlockJobExecution() throws BizViolation {
		// The flag is set before delegating because resetTestData writes it into the decoupled
		// operations EC parameter.
		_decoupledUtrOperation = true;
		super.testIntraBlockJobExecution();
	}

    /**
     * Same test case as {@link #testIntraBlockJobExecution()}, however with decoupled UTR operation turned off.
     * @throws BizViolation
     */
    public void testUtrCoupledJobExecution() throws BizViolation {
        _decoupledUtrOperation = false;
        super.testIntraBlockJobExecution();
    }

    @Override
	protected void resetTestData() throws BizViolation {
		super.resetTestData();
		// The finally block closes the Hibernate session even when purging, creating or the
		// position assertion throws.
		try {
			startHibernateAtYard1111();

			// Remove the chassis from the system before creating it again
			ControlTestUtils.purgeUnit(CHASSIS_ID);
            // Stores the current decoupled UTR flag, true or false, as the EC parameter for this
            // run.
            ControlTestUtils.createOrUpdateDecoupledOperationsEcParameter(_decoupledUtrOperation);
			// Create a chassis in the origin block, attach it to the container and move both to the origin
			UnitYardVisit chsUyv = ControlTestUtils.createChassisUnitInYard(CHASSIS_ID, getTestData().getOriginPart(0));
			UnitFacilityVisit chsUfv = chsUyv.getUyvUfv();
			UnitFacilityVisit cntrUfv = getTestData().getUfv();
			// Attaches the chassis as the container's carriage before the container is recorded at
			// the origin. The chassis is then corrected to the container's last known position so
			// that both share one location, which the assertion below checks.
			cntrUfv.getUfvUnit().attachCarriage(chsUfv.getUfvUnit().getUnitEquipment());
			getUnitManager().recordUnitYardMove(cntrUfv, getTestData().getOrigin(), null);
			chsUfv.correctPosition(cntrUfv.getUfvLastKnownPosition(), false);

			assertTrue("Container and Chassis should be at the same location, found them at " +
					cntrUfv.getUfvLastKnownPosition() + " and " + chsUfv.getUfvLastKnownPosition() + " respectively",
					chsUfv.getUfvLastKnownPosition().isSamePosition(cntrUfv.getUfvLastKnownPosition()));
			// Marking the chassis equipment type as a bomb cart is what makes the expected
			// requests carry ChassisTypeEnum.BOMBCART as the chassis type.
			EquipType chsType = chsUfv.getUfvUnit().getUnitEquipment().getEqEquipType();
			chsType.setFieldValue(ArgoRefField.EQTYP_IS_CHASSIS_BOMB_CART, true);
		} finally {
			endHibernate();
		}
	}

	@Override
	protected void checkEciRequests() {
		BasicIntraBlockJobTestData data = getTestData();
		// Exactly two requests are expected, in order: index 0 is the AddContainerRequest and
		// index 1 is the AddJobOrderRequest.
		_tlsRequests.log().assertRequestCount(2);
		_tlsRequests.assertRequestSent(0).
				assertRootType(AddContainerRequest.class).
				assertTypeInstance("ContainerInformation", SingleContainer.class).
					assertElement("Container").
						assertElement("Name").assertAttribute("Name", data.getUnitId()).up().
					up().
				assertTypeInstance("Location", ChassisPosition.class).
					// The container sits on the bomb cart chassis
					assertElementAnywhere("Type", 0).assertValue(ChassisTypeEnum.BOMBCART.value()).up().
					assertElement("ID").assertValue(CHASSIS_ID).up();
		// save() and restore() bracket the PICK step, so the GROUND step is asserted from the job
		// steps level and not inside the PICK step's chassis elements.
		_tlsRequests.assertRequestSent(1).
				assertRootType(AddJobOrderRequest.class).
				assertJob().
					assertElement("CHEID").assertValue(data.getFetchCheName()).up().
					assertJobSteps().
						save().
						// pick from the chassis at the origin lane
						assertJobStep(JobTypeEnum.PICK.value(), true).
							assertTypeInstance("Target", SingleTarget.class).
								assertTypeInstance("HandlingPosition", ChassisPosition.class).
									assertElement("Lane").
										assertElement("AreaID").assertValue(data.getOriginPart(0)).up().
										assertElement("LaneID").assertValue(data.getOriginPart(1)).up().
									up().
									assertElement("DoorOrientation").assertValue(CardinalDirectionEnum.NORTH.value()).up().
									// ensure chassis position is set
									assertElement("Chassis").
										assertAttribute("RelativePosition", ChassisRelativePositionEnum.FRONT.value()).
										assertElement("Type").assertValue(ChassisTypeEnum.BOMBCART.value()).up().
										assertElement("ID").assertValue(CHASSIS_ID).up().
						restore().
						// ground at the destination slot
						assertJobStep(JobTypeEnum.GROUND.value(), true).
							assertTypeInstance("Target", SingleTarget.class).
								assertTypeInstance("HandlingPosition", SlotPosition.class).
									assertTypeInstance("Stack", FixedStack.class).
										assertElement("AreaID").assertValue(data.getDestinationPart(0)).up().
										assertElement("LaneID").assertValue(data.getDestinationPart(1)).up().
										assertElement("BayID").assertValue(data.getDestinationPart(2)).up().
									up().
									assertElement("Tier").assertValue(data.getDestinationPart(3)).up().
									assertElement("DoorOrientation").assertValue(CardinalDirectionEnum.NORTH.value()).up().
								up().
							assertElement("ContainerID").
								assertAttribute("Name", data.getUnitId()).up();
	}

	@Override
	protected boolean shouldStartAhtScheduler() {
		// Returning false keeps the AHT scheduler from being started for this suite.
		return false;
	}

	@Override
	protected BasicIntraBlockJobTestData getLocalTestData() {
		BasicIntraBlockJobTestData data = TlsIntrablockJobTestData.getTestData();
		// The origin parts are area L09, lane A, then 01 and A. Part 0 (L09) is the block where
		// the chassis is created and the AreaID expected in the PICK step, and part 1 (A) is the
		// expected LaneID.
		data.setOriginParts(new PositionParts(new String[]{"L09", "A", "01", "A"}));
		return data;
	}

    /**
     * Internal flag for activating/deactivating the decoupled operations EC parameter.
     */
    private boolean _decoupledUtrOperation = true;
	private TlsAssertRequests _tlsRequests;
	private static final Logger LOGGER = Logger.getLogger(TlsInterBlockInboundJobExecutionSaTestSuite.class);
	// Id of the chassis created for the test
	private static final String CHASSIS_ID = "TSTZ0000001";
}
