/*
 * Sets up and checks double-banking tests, in which the work instructions of two work queues are
 * interleaved and then reverted through the control REST service. setUp purges earlier moves and
 * carrier visits CV01 and CV02, then loads discharge test data and load test data from two XML
 * files and keeps the first set of each in _data1 and _data2. It then starts a RestTester and
 * caches the operator, complex, facility and yard ids of yard 1111. The param-map builders combine
 * those cached ids with queue and work-instruction keys, and doRequestInterleaveOperations posts
 * the map to the interleave or revert endpoint. The query helpers read a queue's incomplete vessel
 * discharge and load work instructions, which the assert helpers use to check the queue's contents
 * before and after each request.
 */
package com.talbero.control.eci.autodb.doublebanking;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.VesselDischargeTestDataProvider;
import com.talbero.control.data.VesselLoadTestDataProvider;
import com.talbero.control.rest.beans.ServiceMessage;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.test.RestTester;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.rest.RESTUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.representation.Form;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AutoDbDoubleBankingBaseTestCase extends BaseMockEciControlTestCase {

	public AutoDbDoubleBankingBaseTestCase(@NotNull String inStr) {
		super(inStr);
	}

	/**
	 * Fills the POST parameters for the interleave endpoint: the ids cached by setUp, both queues'
	 * gkey/pkey pairs, the work instruction where interleaving starts, and the two ratios as boxed
	 * ints.
	 */
	protected void setParamMapForInterleavingWqs(@NotNull Map<String,Object> inParamMap,@NotNull Long inPrimaryWqGkey,
													@NotNull Long inPrimaryWqPkey, @NotNull Long inSecondaryWqGkey,
													@NotNull Long inSecondaryWqPkey, @NotNull Long inStartWiGkey,
													@NotNull Long inStartWiPkey, int inRatio1, int inRatio2) {
		// Clearing matters because callers reuse one map; without it, keys from an earlier call
		// would be posted again.
		inParamMap.clear();
		inParamMap.put("operatorId", _operatorId);
		inParamMap.put("complexId", _complexId);
		inParamMap.put("facilityId", _facilityId);
		inParamMap.put("yardId", _yardId);
		inParamMap.put("queue1GKey", inPrimaryWqGkey);
		inParamMap.put("queue1PKey", inPrimaryWqPkey);
		inParamMap.put("queue2GKey", inSecondaryWqGkey);
		inParamMap.put("queue2PKey", inSecondaryWqPkey);
		inParamMap.put("startWIGKey", inStartWiGkey);
		inParamMap.put("startWIPKey", inStartWiPkey);
		inParamMap.put("queue1Ratio", inRatio1);
		inParamMap.put("queue2Ratio", inRatio2);
	}

	/**
	 * Builds the smaller revert request: only the primary queue and the start work instruction are
	 * sent, so clearing first also drops the queue2 and ratio keys left by an interleave call.
	 */
	protected void setParamMapForRevertInterleavedWqs(@NotNull Map<String,Object> inParamMap,
														@NotNull WorkQueue inPrimaryBargeWQ,
														@NotNull WorkInstruction inStartWI) {
		inParamMap.clear();
		inParamMap.put("operatorId", _operatorId);
		inParamMap.put("complexId", _complexId);
		inParamMap.put("facilityId", _facilityId);
		inParamMap.put("yardId", _yardId);
		inParamMap.put("queue1GKey", inPrimaryBargeWQ.getWqGkey());
		inParamMap.put("queue1PKey", inPrimaryBargeWQ.getWqPkey());
		inParamMap.put("startWIGKey", inStartWI.getWiGkey());
		inParamMap.put("startWIPKey", inStartWI.getWiPkey());
	}

	/**
	 * Walks the queue's incomplete work instructions in sequence order and, for a 1:1 ratio,
	 * counts units whose primary equipment id contains PRIMARY_UNIT_PREFIX against all other
	 * units.
	 */
	protected void assertNonEmptyWorkQueueWiSequence(@NotNull WorkQueue inWorkQueue, @NotNull Map<String,String> inPrimaryWqUnits, int inRatio1,
													 @NotNull Map<String,String> inSeconderyMapUnits, int inRatio2) {
		try {
			startHibernateAtYard1111();
			List<WorkInstruction> wiList = getIncompleteWorkInstructions(inWorkQueue);
			int primaryUnitsEncountered = 0;
			int secondaryUnitEncountered = 0;
			int itrationCount = 0;
			for (WorkInstruction wi : wiList) {
				String unitId = wi.getWiUfv().getPrimaryEqId();
				assertNotNull("unitId cannot be null ", unitId);
				LOGGER.info("ID:   " + unitId);
				if (inRatio1 == 1 && inRatio2 == 1) {
					if (unitId.contains(PRIMARY_UNIT_PREFIX)) {
						primaryUnitsEncountered ++;
					} else {
						secondaryUnitEncountered ++;
				}
					itrationCount ++;
					// After every second work instruction the two counts must match: P,S,P,S gives
					// 1=1 then 2=2 and passes, while P,P,S,S gives 2 against 0 after the second
					// and fails.
					if (itrationCount % 2 == 0 ) {
						assertEquals("invalid wi sequence ", primaryUnitsEncountered, secondaryUnitEncountered);
					}
					continue;
				} else {
					// Any other ratio logs this once per work instruction and checks nothing.
					LOGGER.error("At this time only 1:1 ratio is supported");
				}
			}
	 } catch (Exception ex) {
			LOGGER.error(CarinaUtils.getStackTrace(ex));
			fail(ex.getMessage());
	 } finally {
			endHibernate();
	 }
	}

	/**
	 * Posts the map as form data to the interleave endpoint when inIsInterleave is true, else to
	 * the revert endpoint, sending header x-user-id admin and asking for XML. It then unmarshals
	 * the reply into a ServiceMessage.
	 */
	protected void doRequestInterleaveOperations(@NotNull Map<String,Object> inParamMap, boolean inIsInterleave) {
		String theMethodPath;
		if (inIsInterleave) {
			theMethodPath = "controlRestServices/queue/interleaveQueue";
		} else {
			theMethodPath = "controlRestServices/queue/revertInterleavedWorkQueue";
		}
		WebResource webr = _tester.resource().path(theMethodPath);
		assertNotNull("webr cannot be null ", webr);
		Form form = RESTUtils.preparePostData(inParamMap);
		try {
			String xmlResponse = webr.accept(MediaType.APPLICATION_XML_TYPE)
					.header("x-user-id", "admin")
					.post(String.class, form);
			LOGGER.info("response: " + xmlResponse);
			// JAXBContext.newInstance with a package name needs that package to hold an
			// ObjectFactory or jaxb.index for the rest beans.
			JAXBContext jaxbContext = JAXBContext.newInstance(REST_BEAN_PACKAGE);
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			ServiceMessage respMsg = (ServiceMessage) unmarshaller.unmarshal(new StringReader(xmlResponse));
			assertNotNull("response cannot be null ", respMsg);
			// A successful call answers with key MESSAGE and value NONE; any other value is put
			// into the failure text.
			assertEquals("response is missing error key", "MESSAGE", respMsg.getKey());
			assertEquals("Response message contained an unexpected error message " + respMsg.getValue(),
					"NONE", respMsg.getValue());
		} catch (Exception inException) {
			LOGGER.error(CarinaUtils.getStackTrace(inException));
			fail(inException.getMessage());
		}
	}

	/**
	 * Returns the queue's vessel-discharge work instructions that are not COMPLETE, in no set
	 * order; the caller must have a Hibernate session open.
	 */
	@NotNull
	protected List<WorkInstruction> getIncompleteDischargeWorkInstructions(@NotNull WorkQueue inWorkQueue) {
		List<WorkInstruction> retValue = null;
		DomainQuery domainQuery = QueryUtils.createDomainQuery("WorkInstruction")
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inWorkQueue.getWqGkey()))
				.addDqPredicate(PredicateFactory.ne(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE))
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslDisch));
		try {
			retValue = HibernateApi.getInstance().findEntitiesByDomainQuery(domainQuery);
		} catch (Exception exception) {
			LOGGER.error(CarinaUtils.getStackTrace(exception));
		}
		if (retValue == null) {
			return Collections.emptyList();
		}
		return retValue;
	}

	/**
	 * Load-move counterpart of the discharge query, but exceptions propagate and the result is
	 * returned without a null check.
	 */
	protected List<WorkInstruction> getIncompleteLoadWorkInstructions(@NotNull WorkQueue inWorkQueue) {
		DomainQuery domainQuery = QueryUtils.createDomainQuery("WorkInstruction")
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inWorkQueue.getWqGkey()))
				.addDqPredicate(PredicateFactory.ne(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE))
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslLoad));
		return HibernateApi.getInstance().findEntitiesByDomainQuery(domainQuery);
	}

	/**
	 * Returns both discharge and load work instructions of the queue that are not COMPLETE,
	 * ordered by ascending WI_SEQUENCE. The sequence check and the choice of the start work
	 * instruction both rely on that order. It needs an open session and returns an empty list
	 * instead of null.
	 */
	@NotNull
	protected List<WorkInstruction> getIncompleteWorkInstructions(@NotNull WorkQueue inWorkQueue) {
		List<WorkInstruction> retValue = null;
		List<WiMoveKindEnum> moveKinds = new ArrayList();
		moveKinds.add(WiMoveKindEnum.VeslDisch);
		moveKinds.add(WiMoveKindEnum.VeslLoad);
		DomainQuery domainQuery = QueryUtils.createDomainQuery("WorkInstruction")
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inWorkQueue.getWqGkey()))
				.addDqPredicate(PredicateFactory.ne(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE))
				.addDqPredicate(PredicateFactory.in(MovesField.WI_MOVE_KIND, moveKinds))
				.addDqOrdering(Ordering.asc(MovesField.WI_SEQUENCE));
		retValue = HibernateApi.getInstance().findEntitiesByDomainQuery(domainQuery);
		if (retValue == null) {
			return Collections.emptyList();
		}
		return retValue;
	}

	/**
	 * Opens its own session and expects no incomplete discharge or load work in the queue;
	 * exceptions from the session or query are logged, not failed.
	 */
	protected void assertEmptyWorkQueue(@NotNull WorkQueue inWorkQueue) {
		try {
			startHibernateAtYard1111();
			List<WorkInstruction> list = getIncompleteWorkInstructions(inWorkQueue);
			assertTrue(list.isEmpty());
		} catch (Exception inException) {
			LOGGER.error(CarinaUtils.getStackTrace(inException));
		} finally {
			endHibernate();
		}
	}

	/**
	 * Opens its own session and expects at least one incomplete discharge or load work instruction
	 * in the queue.
	 */
	protected void assertNonEmptyWorkQueue(@NotNull WorkQueue inWorkQueue) {
		startHibernateAtYard1111();
		List<WorkInstruction> list = getIncompleteWorkInstructions(inWorkQueue);
		assertFalse(list.isEmpty());
		endHibernate();
	}

	private static final Logger LOGGER = Logger.getLogger(AutoDbDoubleBankingBaseTestCase.class);

	/**
	 * First discharge data set from TEST_DB_DATA1_XML; its carry work instruction supplies the
	 * primary queue.
	 */
	protected BasicVesselDschOnAgvJobTestData _data1;
	/**
	 * First load data set from TEST_DB_DATA2_XML; its carry work instruction supplies the
	 * secondary queue.
	 */
	protected BasicVesselLoadJobTestData _data2;
	/**
	 * The four ids below are read from yard 1111 in setUp and sent with every interleave or revert
	 * request.
	 */
	private String _operatorId;
	private String _complexId;
	private String _facilityId;
	private String _yardId;
	private RestTester _tester;

	private static final String TEST_DB_DATA1_XML 								= "testdata/steadystate/DoubleBankingData1.xml";
	private static final String TEST_DB_DATA2_XML 								= "testdata/steadystate/DoubleBankingData2.xml";
	private static final String REST_BEAN_PACKAGE 								= "com.talbero.control.rest.beans";
	private static final String CONTROL_REST_PACKAGE 							= "com.talbero.control.rest.resources";
	/**
	 * Substring that marks a unit as belonging to the primary queue in the 1:1 sequence check.
	 */
	protected static final String PRIMARY_UNIT_PREFIX 							= "TESTUNITPB";

	/**
	 * Runs these steps in order: purge leftover data, build test data in one session, start the
	 * REST tester, then read the yard hierarchy ids in a fresh session.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		LOGGER.setLevel(Level.DEBUG);
		startHibernateAtYard1111();
		// Purges moves first, then the two carrier visits and their active units, so that data
		// left by earlier runs does not mix into the queues.
		ControlTestUtils.purgeMovesAndHistory();
		ControlTestUtils.purgeCarrierVisitAndActiveUnits("CV01");
		ControlTestUtils.purgeCarrierVisitAndActiveUnits("CV02");

		final List<BasicVesselDschOnAgvJobTestData> dschDataList = new ArrayList();
		dschDataList.addAll(VesselDischargeTestDataProvider.getTestData(TEST_DB_DATA1_XML));
		// Checked before get(0) so that an empty data file gives a clear assertion failure and not
		// an IndexOutOfBoundsException.
		assertFalse(dschDataList.isEmpty());
		for (BasicVesselDschOnAgvJobTestData dschData2 : dschDataList) {
			dschData2.initYardAndChes();
			dschData2.initUnits();
		}
		_data1 = dschDataList.get(0);
		assertNotNull(_data1);

		final List<BasicVesselLoadJobTestData> loadDataList = new ArrayList();
		loadDataList.addAll(VesselLoadTestDataProvider.getTestData(TEST_DB_DATA2_XML));
		assertFalse(loadDataList.isEmpty());
		for (BasicVesselLoadJobTestData loadData2 : loadDataList) {
			loadData2.initYardAndChes();
			loadData2.initUnits();
		}
		_data2 = loadDataList.get(0);
		assertNotNull(_data2);
		endHibernate();
		_tester = new RestTester(new String[]{CONTROL_REST_PACKAGE});
		_tester.setUp();
		// The operator id comes from the yard's complex, following yard to facility to complex to
		// operator.
		try {
			startHibernateAtYard1111();
			Yard yard = getYrd1111();
			Facility fcy = yard.getYrdFacility();
			Complex cpx = fcy.getFcyComplex();
			_yardId = yard.getYrdId();
			_facilityId = fcy.getFcyId();
			_complexId = cpx.getCpxId();
			_operatorId = cpx.getCpxOperator().getOprId();
		} catch (Exception exception) {
			LOGGER.error(CarinaUtils.getStackTrace(exception));
			fail(exception.getMessage());
		} finally {
			endHibernate();
			}
	}
}
