/*
 * Tests the base dispatch handler's transfer-point occupancy queries and its ascdrt row-range
 * check against a lane-A model that the RTG harness writes. The first test places outbound moves
 * with trucks at transfer rows 1 to 3 and an auto-truck move at row 4, then probes each row
 * through an anonymous subclass. The second test uses a concrete handler with a nice mock context
 * and changes the tolerance set by createOrUpdateDeckingRowTolerance between asserts. Each test
 * writes its model before opening a session, and every entity lookup runs inside the session
 * lambda.
 */
package com.talbero.control.business.dispatch2;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgInboundCarryCheAtTpHandler;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.builder.RtgModelWriter;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.framework.business.Roastery;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.layout.BasicBinCoordinateProviderSaTestSuite;
import com.talbero.yard.business.layout.IBinCoordinateCache;
import com.talbero.yard.business.layout.IBinCoordinateProvider;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class AbstractDispatchHandlerSaTestSuite extends BaseN4Test implements RtgMixin {
	private static final String OPERATOR = "OPR1";
	private static final String COMPLEX = "CPX11";
	private static final String FACILITY = "FCY111";
	private static final String YARD = "YRD1111";

	@Test
	public void testIsTransferPointEmpty() {
        // The model has to be written before the session opens, because the bin and truck lookups
        // below read the persisted entities.
        setupModelForTrucks();
        session().openAndRun(() -> {
            // Rows 1 and 1 are the same bin: both a VeslLoad move and a Delivery move drop at T1
            // row 1, so the row is probed under each name.
            AbstractBin truckBinForUtr1 = getTzBinForRow(1);
            AbstractBin truckBinForOtr1 = getTzBinForRow(1);
            AbstractBin truckBinForUtr2 = getTzBinForRow(2);
            AbstractBin truckBinForOtr2 = getTzBinForRow(3);
            // The row 4 move uses an auto truck, and the asserts below expect neither a UTR nor an
            // occupying truck visit there, so this bin reads as empty.
            AbstractBin unoccupiedBin = getTzBinForRow(4);

			// An empty process() is enough, because isTransferPointEmpty, findUtrsForRow and
			// findOccupyingTruckVisitDetailsForRow never read the dispatch context, so none is
			// set.
			AbstractDispatchHandler dispatchHandler = new AbstractDispatchHandler() {
				@Override
				public void process() {
				}
			};

			//Inbound and Outbound UTR and OTR are present
			Assert.assertFalse(dispatchHandler.isTransferPointEmpty(truckBinForUtr1));
            // Row 1 must show both a UTR in a collect or drop state and a truck visit whose
            // transaction still has an open work instruction.
            Assert.assertFalse(dispatchHandler.findUtrsForRow(truckBinForUtr1).isEmpty());
            Assert.assertFalse(dispatchHandler.findOccupyingTruckVisitDetailsForRow(truckBinForUtr1).isEmpty());

            Assert.assertFalse(dispatchHandler.isTransferPointEmpty(truckBinForOtr1));
            Assert.assertFalse(dispatchHandler.findUtrsForRow(truckBinForOtr1).isEmpty());
            Assert.assertFalse(dispatchHandler.findOccupyingTruckVisitDetailsForRow(truckBinForOtr1).isEmpty());

            // Only UTR is present
            Assert.assertFalse(dispatchHandler.isTransferPointEmpty(truckBinForUtr2));
            Assert.assertFalse(dispatchHandler.findUtrsForRow(truckBinForUtr2).isEmpty());
			// Row 2 holds only a VeslLoad move, and the asserts expect a UTR but no occupying
			// truck visit there.
			Assert.assertTrue(dispatchHandler.findOccupyingTruckVisitDetailsForRow(truckBinForUtr2).isEmpty());

            // Only OTR is present
            Assert.assertFalse(dispatchHandler.isTransferPointEmpty(truckBinForOtr2));
			// Row 3 holds only a Delivery move, and the asserts expect the reverse of row 2: no
			// UTR, but an occupying truck visit.
			Assert.assertTrue(dispatchHandler.findUtrsForRow(truckBinForOtr2).isEmpty());
   			Assert.assertFalse(dispatchHandler.findOccupyingTruckVisitDetailsForRow(truckBinForOtr2).isEmpty());

			//TP is empty, no active transactions
			Assert.assertTrue(dispatchHandler.isTransferPointEmpty(unoccupiedBin));
			Assert.assertTrue(dispatchHandler.findUtrsForRow(unoccupiedBin).isEmpty());
			Assert.assertTrue(dispatchHandler.findOccupyingTruckVisitDetailsForRow(unoccupiedBin).isEmpty());
		});
	}

	/**
	 * Fetches block A1's coordinate provider from the bin coordinate cache, runs it through
	 * checkInvariants, and returns the persisted bin for stack T1 at the given row, column 1.
	 */
	private AbstractBin getTzBinForRow(int inRow) {
		String stackBlockName = "A1";//FIXME move to model
		IBinCoordinateCache coordinateCache = (IBinCoordinateCache) Roastery.getBean("binCoordinateCache");
		StackBlock stackBlock = StackBlock.findStackBlock(stackBlockName);
		IBinCoordinateProvider originalProvider = coordinateCache.getCoordinatesForBlock(stackBlock);
		IBinCoordinateProvider provider = BasicBinCoordinateProviderSaTestSuite.checkInvariants(originalProvider);

		Long binGkey = provider.stack("T1", inRow, 1).getBinGkey();
		return (AbstractBin) getEntity(AbstractBin.class, binGkey);
	}

	private AbstractBin getTruckBinForMove(IRtgMove inIRtgMove) {
		ITruck truck = inIRtgMove.getTruck();
		if (truck.isRoadTruck()) {
			TruckVisitDetails truckVisitDetails = (TruckVisitDetails) getEntity(TruckVisitDetails.class,
					(Serializable) truck.findResource(RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY));
			return truckVisitDetails.getTvdtlsPosition().getPosBin();
		}
		return null;
	}

	private void setupModelForTrucks() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		// The first two moves both target T1 row 1, one VeslLoad and one Delivery, so that row
		// holds both kinds of truck.
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).from(builder.coordinate("A1", 1, 1, 1))
				.to(builder.coordinate("T1", 1, 1, 1)).assignTo(builder.lastCrane()).withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
        builder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery).from(builder.coordinate("A1", 1, 1, 2))
                .to(builder.coordinate("T1", 1, 1, 1)).assignTo(builder.lastCrane()).withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).from(builder.coordinate("A1", 2, 1, 1))
				.to(builder.coordinate("T1", 2, 1, 1)).assignTo(builder.lastCrane()).withTruckArrivedAt(builder.coordinate("T1", 2, 1, 1));
        builder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery).from(builder.coordinate("A1", 3, 1, 1))
                .to(builder.coordinate("T1", 3, 1, 1)).assignTo(builder.lastCrane()).withTruckArrivedAt(builder.coordinate("T1", 3, 1, 1));
		//fourth move does not have its trucks pre-positioned
		builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad).from(builder.coordinate("A1", 4, 1, 1))
				.to(builder.coordinate("T1", 4, 1, 1)).assignTo(builder.lastCrane()).withTruckArrivedAt(builder.coordinate("T1", 4, 1, 1))
				.useAutoTruck(true);
		// Persists everything the builder describes; the moves, crane and trucks exist only after
		// this call.
		harness().writeModel(builder);
	}

	@Test
	public void testIsPositionWithinAscdrtRange() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		harness().writeModel(builder);
		session().openAndRun(() -> {
			// A nice mock returns defaults for unrecorded calls, so the getDispatchRequest() calls
			// in the handler's debug logging get null and do not fail the test.
			IDispatchContext context = (IDispatchContext) EasyMock.createNiceMock(IDispatchContext.class);
			RtgInboundCarryCheAtTpHandler handler = new RtgInboundCarryCheAtTpHandler();
			handler.setDispatchContext(context);
			EasyMock.replay(context);

			// With tolerance 0, p1 against p1 gives diff 0 and passes, and p1 against p2 gives
			// diff 1 and fails. zz is also row 1, so the assert expects its rejection to come from
			// the T2 block check, not from the row difference.
			ControlTestUtils.createOrUpdateDeckingRowTolerance(0);
			LocPosition p1 = RtgTestUtils.getYardPositionForCoordinate(builder.coordinate("T1", 1, 1, 1), EquipBasicLengthEnum.BASIC20);
			LocPosition p2 = RtgTestUtils.getYardPositionForCoordinate(builder.coordinate("T1", 2, 1, 1), EquipBasicLengthEnum.BASIC20);
			LocPosition p3 = RtgTestUtils.getYardPositionForCoordinate(builder.coordinate("T1", 3, 1, 1), EquipBasicLengthEnum.BASIC20);
			LocPosition zz = RtgTestUtils.getYardPositionForCoordinate(builder.coordinate("T2", 1, 1, 1), EquipBasicLengthEnum.BASIC20);
			Assert.assertTrue(handler.isPositionWithinAscdrtRange(p1, p1));
			Assert.assertFalse(handler.isPositionWithinAscdrtRange(p1, p2));
			Assert.assertFalse(handler.isPositionWithinAscdrtRange(p1, zz));

			// With tolerance 1, p1 against p2 gives diff 1, which is at most 1 and passes, while
			// p1 against p3 gives diff 2, which exceeds 1 and fails.
			ControlTestUtils.createOrUpdateDeckingRowTolerance(1);
			Assert.assertTrue(handler.isPositionWithinAscdrtRange(p1, p2));
			Assert.assertFalse(handler.isPositionWithinAscdrtRange(p1, p3));
		});
	}

	public static final Logger LOGGER = Logger.getLogger(AbstractDispatchHandlerSaTestSuite.class.getName());
}
