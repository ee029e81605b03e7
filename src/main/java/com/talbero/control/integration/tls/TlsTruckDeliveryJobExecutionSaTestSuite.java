/*
 * Runs a truck delivery job through TLS and checks the requests sent for it and the unit's final
 * position. The test data places the container at slot 4 on the truck with its centre 1234 mm from
 * the chassis back. After the base reset, the truck is arrived at its transfer point. The fetch
 * CHE and its work instruction act as the transfer side. A fresh request recorder is created
 * whenever the Mule test component is used. checkEciRequests asserts the job order and container
 * removal request structure, and checkUnitFacilityVisit checks the unit's last known slot.
 */
package com.talbero.control.integration.tls;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.beans.tls.AddJobOrderRequest;
import com.talbero.control.beans.tls.CardinalDirectionEnum;
import com.talbero.control.beans.tls.ChassisPosition;
import com.talbero.control.beans.tls.ChassisRelativePositionEnum;
import com.talbero.control.beans.tls.ChassisTypeEnum;
import com.talbero.control.beans.tls.FixedStack;
import com.talbero.control.beans.tls.JobTypeEnum;
import com.talbero.control.beans.tls.RemoveContainerRequest;
import com.talbero.control.beans.tls.SingleTarget;
import com.talbero.control.beans.tls.SlotPosition;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicTruckDeliveryTestData;
import com.talbero.control.data.ITruckContainerPosition;
import com.talbero.control.data.TruckDeliveryWithTvAndTranTestData;
import com.talbero.control.data.tls.TlsDeliveryWithTvAndTranTestData;
import com.talbero.control.integration.BaseTruckJobExecutionTestCase;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.mule.tck.functional.EventCallback;

public class TlsTruckDeliveryJobExecutionSaTestSuite extends BaseTruckJobExecutionTestCase implements TlsXmlNames
{
    public TlsTruckDeliveryJobExecutionSaTestSuite(@NotNull final String inTestName)
    {
        super(inTestName);
    }

	@Override
	protected void useMuleTestComponent(@NotNull final EventCallback inCallback, boolean inActivate)
	{
    	super.useMuleTestComponent(inCallback, inActivate);
		_tlsRequests = TlsAssertRequests.getNewInstance();
	}

    @Override
    protected BaseSingleCntrMoveTestData getLocalTestData()
    {
        // The anonymous position gives the data builder the fixed truck slot and centre-to-back
        // distance from the constants below.
        TruckDeliveryWithTvAndTranTestData data =
                TlsDeliveryWithTvAndTranTestData.getTestDataForTruckPosition(new ITruckContainerPosition() {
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
                });
        return data;
    }

    @Override
    protected void resetTestData() throws BizViolation
    {
        super.resetTestData();
        // Arriving the truck after the base reset means each run starts with the truck at the
        // transfer point.
        getDeliveryData().arriveTruckAtTp();
    }

    /**
     * Transfer accessors map to the fetch side of the delivery data.
     */
    protected Serializable getTransferWiGkey()
    {
        return getDeliveryData().getFetchWiGkey();
    }

    protected Che getTransferChe()
    {
        return getDeliveryData().getFetchChe();
    }

    protected String getTransferCheName()
    {
        return getDeliveryData().getFetchCheName();
    }

	@Override
	protected void checkEciRequests()
	{
		final BasicTruckDeliveryTestData data = getDeliveryData();

		// The request count must fall within the bounds 2 and 5; only the first two requests are
		// then inspected.
		_tlsRequests.log().assertRequestCount(2, 5);
		// The first request must be a job order for the fetch CHE. save() and restore() bracket
		// the PICK step checks so the GROUND step is looked up from the same job-steps element,
		// and each up() steps back to the parent element.
		_tlsRequests.assertRequestSent(0)
				.assertRootType(AddJobOrderRequest.class)
				.assertJob()
					.assertElement("CHEID")
					.assertValue(data.getFetchCheName())
				.up()
				.assertJobSteps()
				.save()
		
				.assertJobStep(JobTypeEnum.PICK.value(), true)
					.assertTypeInstance("Target", SingleTarget.class)
					.assertTypeInstance("HandlingPosition", SlotPosition.class)
					.assertTypeInstance("Stack", FixedStack.class)
					.assertElement("AreaID").assertValue(data.getOriginAscBlock()).up()
					.assertElement("LaneID").assertValue(data.getOriginPart(1)).up()
					.assertElement("BayID").assertValue(data.getOriginPart(2)).up().up()
					.assertElement("Tier").assertValue(data.getOriginPart(3)).up()
					.assertElement("DoorOrientation").assertValue(CardinalDirectionEnum.NORTH.value()).up()
				.up()
                .assertElement("ContainerID").assertAttribute("Name", data.getUnitId()).up()
				.restore()
		
				.assertJobStep(JobTypeEnum.GROUND.value(), true)
					.assertTypeInstance("Target", SingleTarget.class)
					.assertTypeInstance("HandlingPosition", ChassisPosition.class)
					.assertElement("Lane").assertElement("AreaID").assertValue(data.getOriginAscLsTzName()).up()
					.assertElement("LaneID").assertValue(data.getOriginLsTzPosPart(1)).up().up()
					.assertElement("DoorOrientation").assertValue(CardinalDirectionEnum.NORTH.value()).up()
					.assertElement("Chassis").assertAttribute("RelativePosition", ChassisRelativePositionEnum.FRONT.value())
						.assertElement("Type").assertValue(ChassisTypeEnum.ROAD_TRUCK.value()).up();
		
		// The second request removes the same unit, located on a chassis; the first Type element
		// found anywhere under it must be road truck.
		_tlsRequests.assertRequestSent(1)
                .assertRootType(RemoveContainerRequest.class)
                .assertElement("ContainerInformation")
                    .assertElement("ContainerID")
                        .assertAttribute("Name", data.getUnitId())
                    .up()
                .assertTypeInstance("Location", ChassisPosition.class)
                    .assertElementAnywhere("Type", 0).assertValue(ChassisTypeEnum.ROAD_TRUCK.value());
	}

    @Override
    protected void checkUnitFacilityVisit()
    {
        startHibernateWithEciUser();
        UnitFacilityVisit ufv = getDeliveryData().getUfv();
        LocPosition ufvLastKnownPosition = ufv.getUfvLastKnownPosition();
        // A missing last known position fails the test with the UFV named in the message, instead
        // of throwing a null pointer error.
        if (ufvLastKnownPosition == null)
        {
            fail(String.format("null last known position for UFV(%s)", ufv));
            return;
        }

        // The UFV must end at the origin LS TZ position, the same location the GROUND step
        // targets.
        assertEquals(getDeliveryData().getOriginLsTzPos(), ufvLastKnownPosition.getPosSlot());
        endHibernate();
    }

    private BasicTruckDeliveryTestData getDeliveryData()
    {
        return (BasicTruckDeliveryTestData)_data;
    }

    private TlsAssertRequests _tlsRequests;

    private static final int POSITION_ON_TRUCK = 4;

    private static final long CENTER_TO_CHASSIS_BACK_MM = 1234;
}
