/*
 * Checks that WaEventToAutoDbOrdersTransformer turns a work assignment update into exactly one
 * asc_orders ECI message with the expected crane, location, reference and truck fields, for a yard
 * intra-stack move, a gate receival and a gate delivery. Each test builds a one-crane lane model
 * and writes it through the harness. It then gets a work assignment gkey, either by advancing the
 * workflow past HandleAscInitializeOrder or by running the RTG sequencer and dispatcher. Finally
 * it hand-builds a DB_ENTITY_UPDATED bus event for that gkey and compares only the listed fields
 * of the produced map.
 */
package com.talbero.control.esb.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.builder.RtgModelWriter;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.taskhandlers.asc.HandleAscInitializeOrder;
import com.talbero.control.eci.MockEciFixture;
import com.talbero.control.esb.autodb.transformers.WaEventToAutoDbOrdersTransformer;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.road.business.model.TruckTransaction;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.junit.Before;
import org.junit.Test;
import org.testng.AssertJUnit;

public class RtgWaEventToAutoDbOrderTransformerSaTestSuite extends BaseN4Test implements RtgMixin {

	@Override
	@Before
	public void setUp() throws Exception {
		// Event distribution is switched off before each test, and the transformer is fed its
		// event directly through generateEciOrderMessages.
		EventBusTestUtils.setEventDistribution(false);
	}

	 /**
	  * The AUTODB mock ECI fixture is the only fixture this suite asks for.
	  */
	 protected Collection<TestFixture> getFixtures() {
	        return Collections.singleton(MockEciFixture.AUTODB_FIXTURE);
	    }

	@Test
	public void ascOrderForIntraMove() throws BizViolation {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		// One crane covering the entire lane, later fetched as crane(0), is the one expected in
		// ASCORD_CHEID.
		builder.createCrane().coveringEntireLane();
		IRtgMove move = builder.createIntrastackMove()
							   .withMoveKind(WiMoveKindEnum.YardMove)
							   .from(builder.coordinate("A1", 5, 3, 1))
							   .to(builder.coordinate("A1", 7, 1, 1))
							   .dispatchMoveToCrane(builder.crane(0));
		harness().writeModel(builder);
		// The gkey is read from the move's resources after writeModel has run, and the same value
		// drives both order initialization and the bus event.
		Long waGkey = (Long) move.findResource(RtgModelBuilder.CHE_WA_GKEY);

		// Initialization runs before message generation, so the transformer sees the work
		// assignment after the HandleAscInitializeOrder step.
		initializeOrder(waGkey);

		// Only these four keys are compared for the intra-stack case; container, vehicle and
		// reference fields are not asserted.
		Map<String, Object> expectedValues = new HashMap<>();
		expectedValues.put("ECIMESSAGETYPE", "asc_orders");
		expectedValues.put("ASCORD_CHEID", builder.crane(0).getCheName());
		expectedValues.put("ASCORD_ORIGIN", "YARD.A1.C.009.1");
		expectedValues.put("ASCORD_PLANNEDDESTINATION", "YARD.A1.A.013.1");

		Collection<Map<String, Object>> generatedEciMessages = generateEciOrderMessages(waGkey);
		AssertJUnit.assertEquals(1, generatedEciMessages.size());
		assertGeneratedOrderMapMatches(generatedEciMessages.iterator().next(), expectedValues);
	}
	@Test
	public void ascOrderForGateReceivalMove() throws BizViolation {
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneB();
		modelBuilder.createCrane().coveringEntireLane();
		IRtgMove move = modelBuilder.createInboundMove()
									.withMoveKind(WiMoveKindEnum.Receival)
									.to(modelBuilder.coordinate("BB", 1, 1, 1))
									.withTruckArrivedAt(modelBuilder.coordinate("BT", 1, 1, 1));
		harness().writeModel(modelBuilder);

		//Set the container's position on the truck
		TruckTransaction[] truckTransactions = new TruckTransaction[1];
		session().openAndRun(() -> {
			TruckTransaction tt = (TruckTransaction)
					getEntity(TruckTransaction.class, (Serializable) modelBuilder.move(0).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			tt.setPositionOnTruck(1);
			truckTransactions[0] = tt;
		});

		// Sequencing and then dispatching produce the dispatch request whose WI and WA gkeys serve
		// both as expected values and as the event key.
		runRtgSequencer(modelBuilder.getLaneName());
		IDispatchRequest request = runRtgDispatcher().getFirstDispatchRequest();

		Map<String, Object> expectedValues = new HashMap<>();
		expectedValues.put("ECIMESSAGETYPE", "asc_orders");
		expectedValues.put("ASCORD_CHEID", modelBuilder.crane(0).getCheName());
		expectedValues.put("ASCORD_ORIGIN", "CLTP.BT.1.001.1");
		expectedValues.put("ASCORD_PLANNEDDESTINATION", "YARD.BB.A.001.1");
		expectedValues.put("ASCORD_CONTAINERWIREF", request.getWiGkey());
		expectedValues.put("ASCORD_WAREF", request.getWaGkey());
		expectedValues.put("ASCORD_CONTAINERID", move.getContainerId());
		expectedValues.put("ASCORD_ORIGVEHICLEID", move.getTruck().getTruckName());
		// The transaction is reloaded by primary key in a new session rather than reused from the
		// earlier one. Its position is turned into a Short because assertEquals uses equals, and a
		// Short never equals an Integer or Long holding the same number.
		session().openAndRun(() -> {
			truckTransactions[0] = TruckTransaction.hydrate(truckTransactions[0].getPrimaryKey());
			expectedValues.put("ASCORD_ORIGPOSTRUCK", truckTransactions[0].getPositionOnTruck().shortValue());
		});

		Collection<Map<String, Object>> generatedEciMessages = generateEciOrderMessages(request.getWaGkey());
		AssertJUnit.assertEquals(1, generatedEciMessages.size());
		assertGeneratedOrderMapMatches(generatedEciMessages.iterator().next(), expectedValues);
	}

	@Test
	public void ascOrderForGateDeliveryMove() throws BizViolation {
		RtgModelBuilder modelBuilder = RtgModelFactory.newBuilderForLaneB();
		modelBuilder.createCrane().coveringEntireLane();
		IRtgMove move = modelBuilder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery)
			.from(modelBuilder.coordinate("BB", 1, 1, 1))
			.withTruckArrivedAt(modelBuilder.coordinate("BT", 1, 1, 1));
		harness().writeModel(modelBuilder);

		//Set the container's position on the truck
		TruckTransaction[] truckTransactions = new TruckTransaction[1];
		session().openAndRun(() -> {
			TruckTransaction tt = (TruckTransaction)
					getEntity(TruckTransaction.class, (Serializable) modelBuilder.move(0).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			tt.setPositionOnTruck(1);
			truckTransactions[0] = tt;
		});
		runRtgSequencer(modelBuilder.getLaneName());
		IDispatchRequest request = runRtgDispatcher().getFirstDispatchRequest();

		Map<String, Object> expectedValues = new HashMap<>();
		expectedValues.put("ECIMESSAGETYPE", "asc_orders");
		expectedValues.put("ASCORD_CHEID", modelBuilder.crane(0).getCheName());
		expectedValues.put("ASCORD_ORIGIN", "YARD.BB.A.001.1");
		expectedValues.put("ASCORD_PLANNEDDESTINATION", "CLTP.BT.1.001.1");
		expectedValues.put("ASCORD_CONTAINERWIREF", request.getWiGkey());
		expectedValues.put("ASCORD_WAREF", request.getWaGkey());
		expectedValues.put("ASCORD_CONTAINERID", move.getContainerId());
		expectedValues.put("ASCORD_DESTVEHICLEID", move.getTruck().getTruckName());
		session().openAndRun(() -> {
			truckTransactions[0] = TruckTransaction.hydrate(truckTransactions[0].getPrimaryKey());
			expectedValues.put("ASCORD_DESTPOSTRUCK", truckTransactions[0].getPositionOnTruck().shortValue());
		});

		Collection<Map<String, Object>> generatedEciMessages = generateEciOrderMessages(request.getWaGkey());
		AssertJUnit.assertEquals(1, generatedEciMessages.size());
		assertGeneratedOrderMapMatches(generatedEciMessages.iterator().next(), expectedValues);
	}

	/**
	 * Runs the workflow for the given work assignment only until it has stepped past
	 * HandleAscInitializeOrder.
	 */
	private void initializeOrder(Long inWaGkey) {
		WorkflowExecution executor = execute(inWaGkey);
		executor.advancePast(HandleAscInitializeOrder.class);
	}

	/**
	 * Only the expected keys are checked, so extra fields in the actual map are ignored. A missing
	 * key reads as null: for example, an expected ASCORD_CHEID of "X" against a map lacking that
	 * key compares "X" to null and fails.
	 */
	private static void assertGeneratedOrderMapMatches(Map<String, Object> inActual, Map<String, Object> inExpected) {
		for(Map.Entry<String, Object> entry : inExpected.entrySet()) {
			String fieldId = entry.getKey();
			AssertJUnit.assertEquals("Expecting the value for " + fieldId + ", to match ",
						 entry.getValue(),
						 inActual.get(fieldId));
		}
	}

	/**
	 * Wraps the gkey as the single WORKASSIGNMENT_GKEY attribute of a DB_ENTITY_UPDATED event on
	 * "WorkAssignment", issued as the yard user. The transformer appends its messages to the list,
	 * which is returned, possibly empty.
	 */
	protected Collection<Map<String, Object>> generateEciOrderMessages(@NotNull Serializable inWaGkey) throws BizViolation {
		Collection<Map<String, Object>> generatedEciMessages = new LinkedList<>();
		Map<MetafieldId, Serializable> attributes = Collections.singletonMap(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
		IBusEvent busEvent = new BaseBusEvent(harness().getUserForYard(), BusEventTypeEnum.DB_ENTITY_UPDATED.getKey(), "WorkAssignment", ArgoField.WORKASSIGNMENT_GKEY, attributes);
		new WaEventToAutoDbOrdersTransformer().generateEciMessages(busEvent, generatedEciMessages);
		return generatedEciMessages;
	}
}
