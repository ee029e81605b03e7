/*
 * Tests how ControlBizFacadeImpl.refineWis refines the yard positions of a twin pair of
 * vessel-discharge work instructions. setUp builds the twin test data once and keeps it in static
 * fields; on later runs it only purges moves and resets the units. prepareAndCallRefineTestTwin
 * then runs a twin discharge bento message through a test handler, and each test changes the
 * definite-move flag, a position or the test XPS reply before calling refineTestTwin.
 * refineTestTwin records the starting positions and door directions, calls refineWis expecting
 * true or false, then reloads both WIs in a fresh session to check their to-positions and door
 * directions. Each database step runs in its own sessionForYard1111 block, so values are passed
 * out through arrays or AtomicReferences.
 */
package com.talbero.control.business;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.bento.IEcBentoHelper;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.TestXpsTpcServer;
import com.talbero.community.bento.BentoNode;
import com.talbero.community.message.Message;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.bento.BentoTestUtils;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.tls.TlsVesselTwinDschJobTestData;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.bento.TestVesselDischargeMessageHandler;
import com.talbero.inventory.business.bento.VesselDischargeMessageHandler;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.yard.business.ArgoYardUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.easymock.EasyMock;

public class ControlBizFacadeXdRefineTwinsSaTestSuite extends BaseControlTestCase {

	public ControlBizFacadeXdRefineTwinsSaTestSuite(String inS) {
		super(inS);
	}

	/**- In this case WIs are going to the new position on refine. **/
	public void testXDRefineTestTwinValidNewPos() throws BizViolation {

		LOGGER.info("Case 10: testXDRefineTestTwinNewPos");
		// Queues the positions the test XPS server replies with, one per WI. Both differ from the
		// planned A09A01.A and A09A03.A destinations, so a successful refine moves each WI.
		TestXpsTpcServer.setReplyPositionForNextRequest("A09B01.A", "A09B03.A");

		final WorkInstruction[] wiToRefine = prepareAndCallRefineTestTwin();

		// Both WIs are marked not definite before the refine. With that and a new reply position,
		// refineWis is expected to return true and each to-position to contain the replied name.
		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction wi1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiToRefine[0].getWiGkey());
			wi1.updateIsDefiniteMove(false);

			WorkInstruction wi2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiToRefine[1].getWiGkey());
			wi2.updateIsDefiniteMove(false);

		}).throwIfError();

		refineTestTwin(wiToRefine[0] , wiToRefine[1] , true , "A09B01.A", "A09B03.A");

	}

	/**- In this case WIs which are not refined are going to same position. **/
	public void testXDRefineTestTwinDefinitePos()throws BizViolation{

		LOGGER.info("Case 11: testXDRefineTestTwinDefinitePos");	
		WorkInstruction[]  wiToRefine = prepareAndCallRefineTestTwin();
		// No reply is set and both WIs keep their definite flag, so refineWis is expected to
		// return false and the planned destinations A09A01.A and A09A03.A to stay.
		refineTestTwin(wiToRefine[0] , wiToRefine[1] , false , "A09A01.A", "A09A03.A");
	}

	/**- In this case WIs which are not refined are going to same position. **/
	public void testXDRefineTestTwinDefinitePos1() throws BizViolation {

		LOGGER.info("Case 12: testXDRefineTestTwinDefinitePos1");

		WorkInstruction[] wiToRefine=prepareAndCallRefineTestTwin();

		// Only the second WI becomes non-definite. With the first still definite, the twin refine
		// is expected to return false and both WIs stay on their planned destinations.
		sessionForYard1111().invokeRunnable(() -> {

			WorkInstruction wi1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiToRefine[1].getWiGkey());
			wi1.updateIsDefiniteMove(false);

		}).throwIfError();

		refineTestTwin(wiToRefine[0] , wiToRefine[1] , false , "A09A01.A", "A09A03.A");

	}

	/**- In this case WIs which are not refined are going to same position. **/
	public void testXDRefineTestTwinDefinitePos2() throws BizViolation {

		LOGGER.info("Case 13: testXDRefineTestTwinDefinitePos1");

		final WorkInstruction[] wiToRefine=prepareAndCallRefineTestTwin();

		// Mirror of the previous case: only the first WI is made non-definite. The expected
		// outcome is again false, with unchanged destinations.
		sessionForYard1111().invokeRunnable(() -> {

			WorkInstruction wi2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiToRefine[0].getWiGkey());
			wi2.updateIsDefiniteMove(false);

		}).throwIfError();

		refineTestTwin(wiToRefine[0] , wiToRefine[1] , false , "A09A01.A", "A09A03.A");
	}


	/**- In this case the WI without a returned position keeps its position on refine. **/
	public void testXDRefineTestTwinInvalidPos1()throws BizViolation{

		LOGGER.info("Case 14: testXDRefineTestTwinInvalidPos1");
		// An empty reply for the first WI and a new position for its twin. The refine still
		// returns true; the first WI stays on A09A01.A while the twin moves to A09B03.A.
		TestXpsTpcServer.setReplyPositionForNextRequest("", "A09B03.A");

		WorkInstruction[]  wiToRefine = prepareAndCallRefineTestTwin();

		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction wi1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiToRefine[0].getWiGkey());
			wi1.updateIsDefiniteMove(false);

			WorkInstruction wi2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiToRefine[1].getWiGkey());
			wi2.updateIsDefiniteMove(false);
		}).throwIfError();


		refineTestTwin(wiToRefine[0] , wiToRefine[1] , true , "A09A01.A", "A09B03.A");
	}

	/**- In this case the WI without a returned position keeps its position on refine. **/
	public void testXDRefineTestTwinInvalidPos2()throws BizViolation{

		LOGGER.info("Case 15: testXDRefineTestTwinInvalidPos2");
		// Mirror of the previous case. The first WI gets A09B01.A and the twin's empty reply
		// leaves it on A09A03.A.
		TestXpsTpcServer.setReplyPositionForNextRequest("A09B01.A", "");

		WorkInstruction[]  wiToRefine = prepareAndCallRefineTestTwin();

		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction wi1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiToRefine[0].getWiGkey());
			wi1.updateIsDefiniteMove(false);

			WorkInstruction wi2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiToRefine[1].getWiGkey());
			wi2.updateIsDefiniteMove(false);
		}).throwIfError();

		refineTestTwin(wiToRefine[0] , wiToRefine[1] , true , "A09B01.A", "A09A03.A");

	}

	/**- In this case WIs are going to same position. (logical) **/
	public void testXDRefineTestTwinLogicalPos1()throws BizViolation{

		LOGGER.info("Case 16: testXDRefineTestTwinLogicalPos1");

		WorkInstruction[]  wiToRefine = prepareAndCallRefineTestTwin();

		sessionForYard1111().invokeRunnable(() -> {
			final WorkInstruction wi1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiToRefine[0].getWiGkey());
			wi1.updateIsDefiniteMove(false);
			// Puts the first WI on the logical EQPC block position. The check below then expects
			// its to-position name to contain EQPC, refineWis to return false and its door
			// direction to stay, because EQPC positions fall into the else branch of the door
			// rule.
			wi1.updateWiPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));

			WorkInstruction wi2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiToRefine[1].getWiGkey());
			wi2.updateIsDefiniteMove(false);
		}).throwIfError();


		refineTestTwin(wiToRefine[0] , wiToRefine[1] , false , "EQPC", "A09A03.A");

	}

	/**- In this case WIs are going to same position. (logical) **/
	public void testXDRefineTestTwinLogicalPos2()throws BizViolation{

		LOGGER.info("Case 17: testXDRefineTestTwinLogicalPos2");

		WorkInstruction[]  wiToRefine = prepareAndCallRefineTestTwin();

		sessionForYard1111().invokeRunnable(() -> {
			final WorkInstruction wi1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiToRefine[0].getWiGkey());
			wi1.updateIsDefiniteMove(false);

			WorkInstruction wi2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiToRefine[1].getWiGkey());
			wi2.updateIsDefiniteMove(false);
			// Same as the previous case with the roles swapped: the twin sits on EQPC and the
			// first WI keeps A09A01.A.
			wi2.updateWiPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
		}).throwIfError();

		refineTestTwin(wiToRefine[0] , wiToRefine[1] , false , "A09A01.A", "EQPC");

	}

	/**- In this case WIs are going to same position. **/
	public void testXDRefineTestTwinSamePos()throws BizViolation{

		LOGGER.info("Case 18: testXDRefineTestTwinSamePos");

		// The reply repeats the current destinations. Although both WIs are non-definite nothing
		// moves, so refineWis is expected to return false.
		TestXpsTpcServer.setReplyPositionForNextRequest("A09A01.A", "A09A03.A");

		WorkInstruction[]  wiToRefine = prepareAndCallRefineTestTwin();

		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction wi1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiToRefine[0].getWiGkey());
			wi1.updateIsDefiniteMove(false);

			WorkInstruction wi2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiToRefine[1].getWiGkey());
			wi2.updateIsDefiniteMove(false);
		}).throwIfError();

		refineTestTwin(wiToRefine[0] , wiToRefine[1] , false , "A09A01.A", "A09A03.A");

	}

	/**
	 * Returns the first and second carry WI of the twin job, at index 0 and 1, after a discharge
	 * message has been processed for them. Callers rely on that order when picking which WI to
	 * change.
	 */
	private WorkInstruction[] prepareAndCallRefineTestTwin() {
		final LocPosition[] originalPlannedPosition = new LocPosition[2];
		final WorkInstruction[] wiSet = new WorkInstruction[2];

		sessionForYard1111().invokeRunnable(() -> {

			originalPlannedPosition[0] = TEST_DATA[0].getCarryWi1().getWiToPosition();
			originalPlannedPosition[1] = TEST_DATA[0].getCarryWi2().getWiToPosition();

			wiSet[0] = TEST_DATA[0].getCarryWi1();
			wiSet[1] = TEST_DATA[0].getCarryWi2();

		}).throwIfError();


		final BentoNode[] testNode = new BentoNode[1];

		sessionForYard1111().invokeRunnable(() -> {
			// Builds a twin discharge-to-block bento for the shared test data, using the two given
			// bin names.
			testNode[0] = BentoTestUtils.createTestBentoForTwinDischargeToBlock(TEST_DATA[0], "B30153.1", "B30353.1");

			LogUtils.forceLogAtDebug(LOGGER, "Testing parse with bento message: " + testNode[0]);
		}).throwIfError();

		assertNotNull("Test bento node is null!", testNode[0]);

		final BentoNode[] testResponseNode  = {new BentoNode()};

		sessionForYard1111().invokeRunnable(() -> {
			TEST_DATA[0].getUfv1();

			// Runs the wrapped message through the test discharge handler. The response bento must
			// report result 0, so a handler failure stops the test here, before any refine is
			// tried.
			final VesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
			Message msg = getBentoHelper().wrapBentoInMessage(testNode[0], 1);
			msg = dischargeMessageHandler.processMessage(msg, ContextHelper.getThreadYard());

			testResponseNode[0] = getBentoHelper().extractBentoFromMessage(msg);

			int result = testResponseNode[0].getInteger("result");
			assertEquals("Unexpected result on processing bento node " + testNode, 0, result);

		}).throwIfError();

		return wiSet;
	}

	/**
	 * Calls refineWis on the pair and checks the outcome. inExpectingSuccess selects assertTrue or
	 * assertFalse on the returned Boolean. inPosToVerify and inTwinPosToVerify are substrings that
	 * each reloaded WI's to-position name must contain, e.g. A09B01.A matches any name that
	 * includes that bin.
	 */
	private void refineTestTwin(final WorkInstruction inWI1 , final WorkInstruction inWI2 , final boolean inExpectingSuccess ,
								final String inPosToVerify , final String inTwinPosToVerify) {

		// Partial mock: only getControlDispatcher is replaced, while the other methods of
		// ControlBizFacadeImpl, refineWis among them, run their real code.
		final ControlBizFacadeImpl bizFacade = EasyMock.createMockBuilder(ControlBizFacadeImpl.class).addMockedMethods(
				"getControlDispatcher").createMock();
		// Starting positions and door directions are captured in the first session and read in the
		// second, so they are held in AtomicReferences rather than plain locals the lambdas could
		// not reassign.
		final AtomicReference<LocPosition> initPos1 = new AtomicReference<LocPosition>();
		final AtomicReference<LocPosition> initPos2 = new AtomicReference<LocPosition>();

		final AtomicReference<DoorDirectionEnum> initDoorDir1 = new AtomicReference<DoorDirectionEnum>();
		final AtomicReference<DoorDirectionEnum> initDoorDir2 = new AtomicReference<DoorDirectionEnum>();
		sessionForYard1111().invokeRunnable(() -> {
			final MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
			final UserContext threadUserContext = Preconditions.checkNotNull(ContextHelper.getThreadUserContext());
			if (inWI1 != null) {

				WorkInstruction wi1 = inWI1;
				initPos1.set(wi1.getWiPosition());
				initDoorDir1.set(wi1.getWiDoorDirection());
				// The twin key stays null when no second WI is given, so refineWis is then called
				// with only the first WI's key.
				Long wi2GKey = null;
				if (inWI2 != null) {
					WorkInstruction wi2 = inWI2;
					initPos2.set(wi2.getWiPosition());
					initDoorDir2.set(wi2.getWiDoorDirection());
					wi2GKey = inWI2.getWiGkey();
				}
				if (inExpectingSuccess) {
					assertTrue(bizFacade.refineWis(threadUserContext, messageCollector, inWI1.getWiGkey(), wi2GKey).booleanValue());
				} else {
					assertFalse(bizFacade.refineWis(threadUserContext, messageCollector, inWI1.getWiGkey(), wi2GKey).booleanValue());
				}


			}
			// These checks run after the refine block. If the first WI is null no refine happens
			// and this assertion fails the test.
			assertNotNull("Refine WI !null check ", inWI1);
			assertNotNull("Refine WI !null check ", inWI2);

		}).throwIfError();


		// A fresh session reloads both WIs by gkey, so the checks see the state refineWis stored
		// rather than the objects passed in.
		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWI1.getWiGkey());
			WorkInstruction wiTwin = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWI2.getWiGkey());

			assertNotNull("Refine WI Position Object Check ", wi.getWiToPosition().getPosBin());
			assertNotNull("Refine WI Twin Position Object Check ", wiTwin.getWiToPosition().getPosBin());

			LOGGER.warn("Container to Position is :  " + wi.getWiToPosition().getPosName() + " : " + wiTwin.getWiToPosition().getPosName());
			// Uses contains rather than equals, so an expected value like EQPC or A09A03.A matches
			// a longer full position name.
			assertTrue(wi.getWiToPosition().getPosName().contains(inPosToVerify));
			assertTrue(wiTwin.getWiToPosition().getPosName().contains(inTwinPosToVerify));

			// a WI moved to a new non-logical position gets the north door direction, otherwise it keeps its own
			if (!(wi.getWiPosition().isSamePosition(initPos1.get())) &&
					!(wi.getWiPosition().isEQPC()))
				assertEquals(DoorDirectionEnum.NORTH, wi.getWiDoorDirection());
			else {
				assertEquals(initDoorDir1.get(), wi.getWiDoorDirection());
			}

			// Same door-direction rule for the twin, compared against its own starting position
			// and door direction.
			if (!(wiTwin.getWiPosition().isSamePosition(initPos2.get())) &&
					!(wiTwin.getWiPosition().isEQPC()))
				assertEquals(DoorDirectionEnum.NORTH, wiTwin.getWiDoorDirection());
			else {
				assertEquals(initDoorDir2.get(), wiTwin.getWiDoorDirection());
			}

		}).throwIfError();

	}


	/**
	 * Looks up the bento helper bean by name each time it is needed.
	 */
	private IEcBentoHelper getBentoHelper() {
		return (IEcBentoHelper) Roastery.getBean("ecBentoHelper");
	}

	@SuppressWarnings("unchecked")
	private String getTestQcTpPosition(final BasicVesselDschJobTestData inTestData) {

		final String[] dischargePosition = {""};

		sessionForYard1111().invokeRunnable(() -> {

			final ArgoYardUtils argoYardUtils = (ArgoYardUtils) Roastery.getBean("argoYardUtils");
			final Serializable qcTZBlockGkey = argoYardUtils.getQcTransferZoneBlockGkey(inTestData.getFetchCheName());
			StackBlock qcTZ = StackBlock.hydrate(qcTZBlockGkey);
			final List<AbstractBin> qcTPs = qcTZ.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));

			dischargePosition[0] = qcTZ.getAbnName();		//fall back to the TZ if we can't find the TPs

			if (qcTPs != null && !qcTPs.isEmpty()) {
				final AbstractBin tpStack = qcTPs.get(0);
				// Checks that the chosen bin is a stack before its name is used as a destination.
				assertTrue("Test destination " + tpStack + " is not a stack!", AbstractBin.isBinInstanceOf(tpStack, AbstractStack.class));
				dischargePosition[0] = tpStack.getAbnName();
			}

		}).throwIfError();

		return dischargePosition[0];

	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();

		changeModelForYard1111("CTLBZ");

		sessionForYard1111().invokeRunnable(() -> {
			if (!_dataAlreadyPopulated) {
				TEST_DATA[0] = TlsVesselTwinDschJobTestData.getVesselTwinDschJobTestData();
				TEST_DATA[0].setUnit1Id("XDREF100011");
				TEST_DATA[0].setUnit2Id("XDREF100022");
				TEST_DATA[0].setDestination1("A09A01.A");
				TEST_DATA[0].setDestination2("A09A03.A");
				TEST_DATA[0].reset();
				_dataAlreadyPopulated = true;
			} else {
				purgeMovesAndHistory();
				TEST_DATA[0].initUnits();
			}
		}).throwIfError();

	}

	/**
	 * Static, so the flag outlives the separate test-case instances JUnit creates. It is set only
	 * after the data build in setUp has completed without error.
	 */
	private static Boolean _dataAlreadyPopulated = false;
	/**
	 * Single shared slot holding the twin job data that every test and helper reads.
	 */
	private static final BasicVesselTwinDschJobTestData[] TEST_DATA = new BasicVesselTwinDschJobTestData[1];

	private static final String YARD_MODEL_NAME = "CTLBZ";
	private static final Logger LOGGER = LogManager.getLogger(ControlBizFacadeXdRefineTwinsSaTestSuite.class);
}
