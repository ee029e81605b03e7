/*
 * Tests that the outbound CAS message handler code extension returns crane worklist responses
 * after a work queue is moved from one work shift to another. Setup builds cranes, points of work,
 * shifts and work queues on a working vessel visit and records their gkeys in a map. The test step
 * creates a notice and event, moves a queue to the other shift, runs the handler and collects its
 * responses. The responses are then parsed for their crane-work-lists element. Each stage runs in
 * its own Hibernate session, so entities cross stages by gkey, and the fields _extensionGkey,
 * _eventGkey and _counter carry state between methods.
 */
package com.talbero.control.webservice.qrcas;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.external.util.ArgoExtensionUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.services.ServicesField;
import com.talbero.services.business.atoms.NoticeActionEnum;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.event.EventFieldChange;
import com.talbero.services.business.event.EventManagerPea;
import com.talbero.services.business.event.NoticeManagerPea;
import com.talbero.services.business.event.NoticeRequest;
import com.talbero.services.business.rules.EventType;
import com.talbero.vessel.business.schedule.VesselVisitDetails;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Unit Tests to test CAS Crane WorkList updates when WQ is moved from one crane to another
 */
@SuppressWarnings("unchecked")
public class CasCraneWorklistUpdateOnWqChangeSaTestSuite extends BaseCasWebServiceTestCase
{
	/**
	 * Runs the two-shift scenario on the default discharge-to-apron data. A reset failure is only
	 * logged, so any later failure comes from the assertions in the scenario.
	 */
	public void testCraneWorkListUpdateOnMovingWorkQueueBetweenCranes() throws Exception
	{
		final BasicVesselDschJobTestData vsslDschTestData = BasicVesselDschJobTestData.getVesselDischargeToApronTestData();
		try
		{
			startHibernateAtYard1111();
			vsslDschTestData.reset(true);
		}
		catch(Exception inException)
		{
			LOGGER.error(CarinaUtils.getStackTrace(inException));
		}
		finally
		{
			// The session is closed in finally, even when reset throws, because every later stage
			// opens its own session.
			endHibernate();
		}

		assertAndTestCraneWorkListUpdateOnWqChange(vsslDschTestData);
	}

	/**
	 * Test the crane worklist response for three work queues of one workshift, each holding one discharge WI.
	 * @throws Exception
	 */
	public void testWorkQueueListWhenWQDeactivated() throws Exception
	{
		// One-element arrays are used because a lambda may capture only effectively final locals.
		// The array lets one session runnable write a value that a later runnable reads.
		final PointOfWork[] pow1 = {null};
		final PointOfWork[] pow2 = {null};
		final Long[] pow1Gkey = {null};
		final Che[] qc1 = {null};
		final Che[] qc2 = {null};
		final Che[] qc3 = {null};
		final String[] pow1Name = {""};
		final String[] pow2Name = {""};
		final Long[] qc1Gkey = new Long[1];
		final Long[] qc2Gkey = new Long[1];
		final WorkShift[] shift1 = {null};

		// Each data set is built from a distinct id, and those ids are later searched for in the
		// handler response.
		final BasicVesselDschJobTestData vsslDschTestData1 = BasicVesselDschJobTestData.
				getVesselDischargeToApronTestData("TEST11000004");
		final BasicVesselDschJobTestData vsslDschTestData2 = BasicVesselDschJobTestData.
				getVesselDischargeToApronTestData("TEST11000005");
		final BasicVesselDschJobTestData vsslDschTestData3 = BasicVesselDschJobTestData.
				getVesselDischargeToApronTestData("TEST11000006");

		// The first session only resets the three data sets. The first gets true and the other two
		// get false.
		sessionForYard1111().invokeRunnable(() -> {
			try
			{
				vsslDschTestData1.reset(true);
				vsslDschTestData2.reset(false);
				vsslDschTestData3.reset(false);
			}
			catch(Exception inException)
			{
				LOGGER.error(CarinaUtils.getStackTrace(inException));
			}
		}).throwIfError();

		// The second session builds the scene: a second crane of the same kind, two points of
		// work, one shift owned by pow1 and three queues that share that shift.
		sessionForYard1111().invokeRunnable(() -> {
			qc1[0] = vsslDschTestData1.getFetchChe();
			qc1Gkey[0] = qc1[0].getCheGkey();
			pow1Name[0] = qc1[0].getCheShortName();
			qc2[0] = getNextChe(qc1[0]);

			// Removes every existing point of work first, so the two created here are the only
			// ones present.
			deleteExistingPows();

			pow1[0] = new PointOfWork();
			setupPow(pow1[0], pow1Name[0]);
			pow2[0] = new PointOfWork();
			setupPow(pow2[0], pow2Name[0]);
			// The gkey is read after setupPow has saved the entity.
			pow1Gkey[0] = pow1[0].getPointofworkGkey();

			// The shift starts now and lasts TimeUnit.HOURS.toMillis(8), which is 28,800,000 ms.
			shift1[0] = InventoryTestUtils.findOrCreateWorkShift(getNextName("shift"), PointOfWork.hydrate
							(pow1Gkey[0]), ArgoUtils.timeNow(), TimeUnit.HOURS.toMillis(8));

			// The names are fixed rather than counter-based, so findOrCreate reuses the same three
			// queues across runs.
			final WorkQueue workQueue1 = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYard().getYrdGkey(), "workqueue9");
			final WorkQueue workQueue2 = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYard().getYrdGkey(), "workqueue10");
			WorkQueue workQueue3 = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYard().getYrdGkey(), "workqueue11");

			// Orders 100, 200 and 300 give the queues a distinct ascending order. Each queue is
			// tied to shift1 and placed on its own data set's vessel visit.
			workQueue1.updateWqOrder(100d);
			setupWorkShiftAndWorkQueue(vsslDschTestData1, shift1[0], workQueue1);
			workQueue2.updateWqOrder(200d);
			setupWorkShiftAndWorkQueue(vsslDschTestData2, shift1[0], workQueue2);
			workQueue3.updateWqOrder(300d);
			setupWorkShiftAndWorkQueue(vsslDschTestData3, shift1[0], workQueue3);

			// Each carry work instruction goes to its own queue, so every queue holds exactly one
			// discharge instruction.
			vsslDschTestData1.getCarryWi().updateWiWorkQueue(workQueue1);
			vsslDschTestData2.getCarryWi().updateWiWorkQueue(workQueue2);
			vsslDschTestData3.getCarryWi().updateWiWorkQueue(workQueue3);
		}).throwIfError();

		// The extension key must be stored in _extensionGkey before the notice is created, because
		// the notice request reads that field.
		sessionForYard1111().invokeRunnable(() -> {
			try
			{
				final IExtension extension = getCodeExtensionKey(OUTBOUND_MSG_HANDLER);
				assertNotNull("failed to create code extension " + OUTBOUND_MSG_HANDLER, extension);
				_extensionGkey = extension.getUniqueKey();
				createNoticeWithFindOrCreateEvent(pow1[0].getPointofworkName(), pow2[0].getPointofworkName());
			}
			catch(Exception exception)
			{
				LOGGER.error(CarinaUtils.getStackTrace(exception));
				fail(exception.getMessage());
			}
		}).throwIfError();

		// The last session reloads the event saved by createNoticeWithFindOrCreateEvent, points it
		// at queue 1 and runs the handler.
		sessionForYard1111().invokeRunnable(() -> {
			try
			{
				List<String> response = Collections.emptyList();
				Long evtGkey = (Long) _eventGkey;
				Event event = (Event) HibernateApi.getInstance().load(Event.class, evtGkey);
				// The related entity gkey is taken from the queue that the first carry instruction
				// was assigned to.
				event.setFieldValue(ServicesField.EVNT_RELATED_ENTITY_GKEY, vsslDschTestData1.getCarryWi().getWiWorkQueue().getWqGkey());
				response = executeCodeExtension(event, vsslDschTestData1);

				assertNotNull(response);
				// If the handler returns no responses, get(0) throws. The catch below turns that
				// into a test failure.
				assertNotNull(response.get(0));
				// One response must mention units from both queue 1 and queue 2 and report the
				// discharge move kind.
				assertTrue("TEST11000004 is not in the API response", response.get(0).contains("TEST11000004"));
				assertTrue("Move kind is not shows as DSCH", response.get(0).contains("move-kind=\'DSCH\'"));
				assertTrue("TEST11000005 is not in the API response", response.get(0).contains("TEST11000005"));
			}
			catch(Exception inException)
			{
				LOGGER.error(CarinaUtils.getStackTrace(inException));
				fail(inException.getMessage());
			}
		}).throwIfError();
	}

	/**
	 * Links one queue to a shift and positions it on the vessel of the given data's carrier visit.
	 * Unlike setupWorkShiftAndWorkQueues, it neither refreshes the shift nor saves the queue
	 * itself.
	 */
	private void setupWorkShiftAndWorkQueue(BasicVesselDschJobTestData inVsslDschTestData, WorkShift inShift1, WorkQueue inWorkQueue)
	{
		inWorkQueue.updateWqFirstRelatedShift(inShift1);
		inWorkQueue.updateWqPosLocType(LocTypeEnum.VESSEL);
		inWorkQueue.updateWqPosLocId(inVsslDschTestData.getCvId());
	}

	/**
	 * Test API response when worklist has changed
	 * Setup:
	 *      <ul>
	 *        <li>cv is a working vessel visit that sends crane worklist updates</li>
	 *        <li>2 pows, each with its own workshift</li>
	 *        <li>2 wqs on the vessel visit in each workshift</li>
	 *      </ul>
	 *
	 * Steps:
	 *      <ol>
	 *        <li>Create <code>notice</code> for <code>CRANE_WORK_LIST_UPDATE</code></li>
	 *        <li>Move the first <code>wq</code> to the second workshift</li>
	 *        <li>Run the outbound CAS message handler</li>
	 *      </ol>
	 *
	 * Post Validations:
	 *      <ol>
	 *        <li>Two responses, each worklist contains a crane name. </li>
	 *      </ol>
	 * @param inVsslDschTestData
	 * @throws Exception
	 */
	public void assertAndTestCraneWorkListUpdateOnWqChange(@NotNull BasicVesselDschJobTestData inVsslDschTestData) throws
	                                                                                                               Exception
	{
		// The map carries gkeys between sessions. After setup it holds six entries: "workQueue1"
		// to "workQueue4", plus "pow1" and "pow2".
		final HashMap<String, Serializable> entityGkeyMap = new HashMap<String, Serializable>(16);
		doSetupScenario(inVsslDschTestData, entityGkeyMap);
		LOGGER.info("idMap size: " + entityGkeyMap.size());

		//Perform test scenario and responses when a wq's workshift is updated.
		final List<String> workListUpdates = doTestCraneWorkListUpdateOnWqChange(inVsslDschTestData, entityGkeyMap);

		//Do assertions
		assertCorrectCasCraneWorkListResponseWhenCraneChanged(workListUpdates, entityGkeyMap);
	}

	/**
	 * Pow names are loaded in a separate session. The check then requires exactly two responses,
	 * each with a crane-work-lists element naming either pow.
	 */
	private void assertCorrectCasCraneWorkListResponseWhenCraneChanged(@NotNull final
	                                                                   List<String> inResponses, @NotNull final
	                                                                   Map<String, Serializable>
			                                                                   inIdMap)
	{
		String pow1Name = "";
		String pow2Name = "";

		try
		{
			startHibernateAtYard1111();
			PointOfWork pow = PointOfWork.hydrate((Long) inIdMap.get(_mapKeyForPowGeky + "1"));
			pow1Name = pow.getPointofworkName();
			pow = PointOfWork.hydrate((Long) inIdMap.get(_mapKeyForPowGeky + "2"));
			pow2Name = pow.getPointofworkName();
		}
		catch(Exception ex)
		{
			fail(ex.getMessage());
		}
		finally
		{
			endHibernate();
		}

		// Two responses are expected, one for each point of work's worklist.
		assertEquals("Unexpected number response(s): ", 2, inResponses.size());
		assertTrue(StringUtils.isNotEmpty(pow1Name));
		assertTrue(StringUtils.isNotEmpty(pow2Name));

		final String worklist1 = getCraneWorklistElement(inResponses.get(0));
		final String worklist2 = getCraneWorklistElement(inResponses.get(1));
		LOGGER.info("\nworklist for crane1: " + worklist1);
		LOGGER.info("\nworklist for crane2: " + worklist2);

		// Either name is accepted for each response, so the check does not depend on the order of
		// the responses.
		assertTrue("worklist should contain craneId at minimum", worklist1.contains(pow1Name) || worklist1.contains(pow2Name));
		assertTrue("worklist should contain craneId at minimum", worklist2.contains(pow1Name) || worklist2.contains(pow2Name));
	}

	/**
	 * Returns the trimmed text between the first opening and first closing crane-work-lists tags.
	 * For example, "<x><crane-work-lists> A </crane-work-lists></x>" yields "A". The opening tag
	 * is 18 characters, which is added to its index to skip past it.
	 */
	private String getCraneWorklistElement(@NotNull String inResponse)
	{
		final String begTag = "<crane-work-lists>";
		final String endTag = "</crane-work-lists>";
		int wlBegin = inResponse.indexOf(begTag) + begTag.length();
		int wlEnd = inResponse.indexOf(endTag);

		// The contains checks run before substring, so a missing tag fails the assertion instead
		// of producing a bad index.
		assertTrue(inResponse.contains(begTag));
		assertTrue(inResponse.contains(endTag));

		return inResponse.substring(wlBegin, wlEnd).trim();
	}

	/**
	 * Runs four sessions in order. The first fetches the handler key, the second creates the
	 * notice and event, the third moves queue 1 to shift 2 and the fourth runs the handler. Each
	 * stage depends on state saved by the stage before it.
	 */
	@NotNull
	private List<String> doTestCraneWorkListUpdateOnWqChange(@NotNull final
	                                                         BasicVesselDschJobTestData inVsslDschTestData,
	                                                         @NotNull final Map<String, Serializable> inHolder)
	{
		try
		{
			startHibernateAtYard1111();
			final IExtension extension = getCodeExtensionKey(OUTBOUND_MSG_HANDLER);
			assertNotNull("failed to create code extension " + OUTBOUND_MSG_HANDLER, extension);
			_extensionGkey = extension.getUniqueKey();
		}
		catch(Exception exception)
		{
			LOGGER.error(CarinaUtils.getStackTrace(exception));
			fail(exception.getMessage());
		}
		finally
		{
			endHibernate();
		}

		try
		{
			// The pow gkeys are read from the map that doSetupScenario filled.
			Long pow1Gkey = (Long) inHolder.get(_mapKeyForPowGeky + "1");
			Long pow2Gkey = (Long) inHolder.get(_mapKeyForPowGeky + "2");

			startHibernateAtYard1111();
			PointOfWork pow1 = PointOfWork.hydrate(pow1Gkey);
			PointOfWork pow2 = PointOfWork.hydrate(pow2Gkey);

			String pow1Name = pow1.getPointofworkName();
			String pow2Name = pow2.getPointofworkName();

			// This call needs _extensionGkey from the previous session. It also sets _eventGkey,
			// which the last session reads.
			createNoticeWithEvent(pow1Name, pow2Name);
		}
		catch(Exception exception)
		{
			LOGGER.error(CarinaUtils.getStackTrace(exception));
			fail(exception.getMessage());
		}
		finally
		{
			endHibernate();
		}

		// The gkeys are plain Long values, so they can be read outside any session.
		Long wq1Gkey = (Long) inHolder.get(_mapKeyForWqGkey + "1");
		Long wq2Gkey = (Long) inHolder.get(_mapKeyForWqGkey + "2");
		Long wq3Gkey = (Long) inHolder.get(_mapKeyForWqGkey + "3");
		Long wq4Gkey = (Long) inHolder.get(_mapKeyForWqGkey + "4");

		try
		{
			startHibernateAtYard1111();
			// Each queue is fetched by gkey and asserted non-null before its shift is compared.
			WorkQueue workQueue1 = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wq1Gkey);
			assertNotNull("WorkQueue1 cannot be null. ", workQueue1);
			WorkQueue workQueue2 = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wq2Gkey);
			assertNotNull("WorkQueue2 cannot be null. ", workQueue2);

			//First and second wq share the same workshift
			WorkShift shift1 = assertSameWorkshiftForWqs(workQueue1, workQueue2);

			WorkQueue workQueue3 = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wq3Gkey);
			assertNotNull("WorkQueue3 cannot be null. ", workQueue3);
			WorkQueue workQueue4 = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wq4Gkey);
			assertNotNull("WorkQueue4 cannot be null. ", workQueue4);

			//Third and fourth wq share the same workshift
			WorkShift shift2 = assertSameWorkshiftForWqs(workQueue3, workQueue4);

			LOGGER.info("workshift1 name: " + shift1.getWorkshiftShiftName());
			LOGGER.info("workshift2 name: " + shift2.getWorkshiftShiftName());

			// This is the change under test: queue 1 leaves the shift it shares with queue 2 and
			// joins shift 2, alongside queues 3 and 4. It is made in a separate session from the
			// handler run that follows.
			workQueue1.setFieldValue(MovesField.WQ_FIRST_RELATED_SHIFT, shift2);
		}
		catch(final Exception inException)
		{
			CarinaUtils.getStackTrace(inException);
			fail(inException.getMessage());
		}
		finally
		{
			endHibernate();
		}

		List<String> response = Collections.emptyList();
		try
		{
			startHibernateAtYard1111();
			// The event gkey was stored by createNoticeWithEvent.
			Long evtGkey = (Long) _eventGkey;
			Event event = (Event) HibernateApi.getInstance().load(Event.class, evtGkey);
			// Points the event at the moved queue before the event is handed to the handler.
			event.setFieldValue(ServicesField.EVNT_RELATED_ENTITY_GKEY, wq1Gkey);
			response = executeCodeExtension(event, inVsslDschTestData);
		}
		catch(Exception inException)
		{
			LOGGER.error(CarinaUtils.getStackTrace(inException));
			fail(inException.getMessage());
		}
		finally
		{
			endHibernate();
		}

		return response;
	}


	/**
	 * Resolves the vessel visit details for the data's carrier visit and wraps them, with the
	 * event, in GroovyEventWithResponse. It then runs the handler with that wrapper as its only
	 * parameter and returns the responses the wrapper collected. It must be called inside an open
	 * session.
	 */
	private List<String> executeCodeExtension(@NotNull Event inEvt, @NotNull BasicVesselDschJobTestData inVsslDschTestData) throws
	                                                                                                                        Exception
	{
		String cvId = inVsslDschTestData.getCvId();
		CarrierVisit carrierVisit = CarrierVisit.findOrCreateVesselVisit(ContextHelper.getThreadFacility(), cvId);
		assertNotNull("cv cannot be null ", carrierVisit);
		VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(carrierVisit);

		final GroovyEventWithResponse groovyEvent = new GroovyEventWithResponse(inEvt, vvd);
		Map<String, Object> parameterMap = new HashMap<String, Object>();
		// The wrapper is passed under the key "groovyEvent".
		parameterMap.put("groovyEvent", groovyEvent);

		IExtension codeExtension = getCodeExtensionKey(OUTBOUND_MSG_HANDLER);

		try
		{
			// A handler exception is logged and turned into a test failure, so the method only
			// returns on success.
			ArgoExtensionUtils.invokeGeneralN4CodeExtension(codeExtension, parameterMap);
			LOGGER.info("Code Extension Executed: " + codeExtension.getExtensionName());
		}
		catch(Exception inException)
		{
			LOGGER.error(CarinaUtils.getStackTrace(inException));
			fail(inException.getMessage());
		}

		return groovyEvent.getGroovyResponses();

	}

	/**
	 * Create a notice request that runs the outbound code extension,
	 * triggered by a new event carrying a pow name change.
	 */

	public void createNoticeWithEvent(@NotNull String inPow1Name, @NotNull String inPow2Name)
	{
		// Deletes earlier notices with the test email address, so only the notice created here is
		// left.
		deleteExistingNotice();

		//Create the event to trigger this notice
		final Event event = findOrCreateNewEvent(inPow1Name, inPow2Name);
		_eventGkey = event.getEventGKey();

		final NoticeRequest nr = new NoticeRequest();
		nr.setFieldValue(ServicesField.NOTICE_EVENT_TYPE, event.getEvntEventType());
		nr.setFieldValue(ServicesField.NOTICE_EMAIL_ADDRESS, "notice-test@mail.example");

		// This reads _extensionGkey, so the handler key must be fetched before this method runs.
		nr.setFieldValue(ServicesField.NOTICE_CODE_EXTENSION, _extensionGkey);
		nr.setFieldValue(ServicesField.NOTICE_ACTION, NoticeActionEnum.CODE_EXTENSION);
		// The notice fires the code extension for events of this type applied to vessel entities.
		nr.setFieldValue(ServicesField.NOTICE_APPLIED_TO_CLASS, LogicalEntityEnum.VES);

		HibernateApi.getInstance().save(nr);

		_noticeGkey = nr.getNoticeGkey();
		String.format("Notice request created, gkey: (%s), description: (%s)", _noticeGkey, nr.getNoticeDescription());
		LOGGER.info(nr);
	}


	/**
	 * One event type id is shared by both notice builders and findOrCreateNewEvent, so they all
	 * find the same event type.
	 */
	private static final String EVENT_TYPE_ID = "CRANE_WORK_LIST_UPDATE";

	/**
	 * Works like createNoticeWithEvent but builds its event inline, without any field change. Its
	 * event type is also made active and notifiable, and it sets _eventGkey and _noticeGkey.
	 */
	public void createNoticeWithFindOrCreateEvent(@NotNull String inPow1Name, @NotNull String inPow2Name)
	{
		deleteExistingNotice();

		final String evtDescription = "crane worklist update on wq update";
		// findOrCreate reuses an existing type. The active state and the notifiable flag are set
		// again on every call.
		EventType eventType = EventType.findOrCreateEventType(EVENT_TYPE_ID, evtDescription, LogicalEntityEnum.VES, null);
		eventType.setLifeCycleState(LifeCycleStateEnum.ACTIVE);
		eventType.setFieldValue(ServicesField.EVNTTYPE_IS_NOTIFIABLE, Boolean.TRUE);

		LOGGER.info("eventType description: " + eventType.getDescription());
		LOGGER.info("eventType Id: " + eventType.getId());

		HibernateApi.getInstance().saveOrUpdate(eventType);

		final Event event = new Event();

		event.setFieldValue(ServicesField.EVNT_EVENT_TYPE, eventType);
		event.setFieldValue(ServicesField.EVNT_COMPLEX, ContextHelper.getThreadComplex());
		event.setFieldValue(ServicesField.EVNT_APPLIED_BY, ContextHelper.getThreadUserId());
		event.setFieldValue(ServicesField.EVNT_APPLIED_TO_CLASS, LogicalEntityEnum.VES);
		// The event is applied to a fixed primary key of 1 and natural key "1".
		event.setFieldValue(ServicesField.EVNT_APPLIED_TO_PRIMARY_KEY, 1l);
		event.setFieldValue(ServicesField.EVNT_APPLIED_TO_NATURAL_KEY, "1");

		HibernateApi.getInstance().save(event);

		// The gkey is read after save, and the last session of testWorkQueueListWhenWQDeactivated
		// loads the event by it.
		_eventGkey = event.getEventGKey();
		final NoticeRequest nr = new NoticeRequest();
		nr.setFieldValue(ServicesField.NOTICE_EVENT_TYPE, event.getEvntEventType());
		nr.setFieldValue(ServicesField.NOTICE_EMAIL_ADDRESS, "notice-test@mail.example");

		nr.setFieldValue(ServicesField.NOTICE_CODE_EXTENSION, _extensionGkey);
		nr.setFieldValue(ServicesField.NOTICE_ACTION, NoticeActionEnum.CODE_EXTENSION);
		nr.setFieldValue(ServicesField.NOTICE_APPLIED_TO_CLASS, LogicalEntityEnum.VES);

		HibernateApi.getInstance().save(nr);
		_noticeGkey = nr.getNoticeGkey();
		String.format("Notice request created, gkey: (%s), description: (%s)", _noticeGkey, nr.getNoticeDescription());
		LOGGER.info(nr);

	}

	/**
	 * Finds or creates only the event type. The Event itself is always new, with one recorded
	 * change of ArgoField.POINTOFWORK_NAME from the previous to the next pow name.
	 */
	private Event findOrCreateNewEvent(@NotNull String inPreviousPowName, @NotNull String inNextPowName)
	{
		final String evtDescription = "crane worklist update on wq update";
		EventType eventType = EventType.findOrCreateEventType(EVENT_TYPE_ID, evtDescription, LogicalEntityEnum.VES, null);
		eventType.setLifeCycleState(LifeCycleStateEnum.ACTIVE);
		eventType.setFieldValue(ServicesField.EVNTTYPE_IS_NOTIFIABLE, Boolean.TRUE);

		LOGGER.info("eventType description: " + eventType.getDescription());
		LOGGER.info("eventType Id: " + eventType.getId());
		HibernateApi.getInstance().saveOrUpdate(eventType);

		final Event event = new Event();
		event.setFieldValue(ServicesField.EVNT_EVENT_TYPE, eventType);
		event.setFieldValue(ServicesField.EVNT_COMPLEX, ContextHelper.getThreadComplex());
		event.setFieldValue(ServicesField.EVNT_APPLIED_BY, ContextHelper.getThreadUserId());
		event.setFieldValue(ServicesField.EVNT_APPLIED_TO_CLASS, LogicalEntityEnum.VES);
		event.setFieldValue(ServicesField.EVNT_APPLIED_TO_PRIMARY_KEY, 1l);
		event.setFieldValue(ServicesField.EVNT_APPLIED_TO_NATURAL_KEY, "1");

		final MetafieldId mfId = ArgoField.POINTOFWORK_NAME;
		// persistOneChange saves the event before its change row, and the event is saved again
		// below after its change set is replaced.
		persistOneChange(event, mfId, inPreviousPowName, inNextPowName);

		HibernateApi.getInstance().save(event);

		return event;
	}

	/**
	 * Builds one EventFieldChange holding the metafield id and the old and new values, linked to
	 * the event. The event is saved before the change that references it. The event's change set
	 * is then replaced by a set holding only this change.
	 */
	private void persistOneChange(final Event inEvent,
	                              final MetafieldId inFieldId,
	                              final String inOldValue,
	                              final String inNewValue)
	{
		final EventFieldChange sefc = new EventFieldChange();
		sefc.setFieldValue(ServicesField.EVNTFC_METAFIELD_ID, inFieldId.getFieldId());
		sefc.setFieldValue(ServicesField.EVNTFC_PREV_VAL, inOldValue);
		sefc.setFieldValue(ServicesField.EVNTFC_NEW_VAL, inNewValue);
		sefc.setFieldValue(ServicesField.EVNTFC_EVENT, inEvent);

		HibernateApi.getInstance().save(inEvent);
		HibernateApi.getInstance().save(sefc);

		// A raw Set is used here, and the class-level @SuppressWarnings("unchecked") suppresses
		// the warnings.
		Set set = new HashSet();
		set.add(sefc);
		inEvent.setFieldValue(ServicesField.EVNT_FIELD_CHANGES, set);
	}

	private void deleteExistingNotice()
	{
		// Matches notices by the test email address, the same address both builders write.
		DomainQuery dq = QueryUtils.createDomainQuery(NoticeRequest.class.getName()).addDqPredicate(PredicateFactory.eq(ServicesField.NOTICE_EMAIL_ADDRESS, "notice-test@mail.example"));
		HibernateApi.getInstance().deleteByDomainQuery(dq);
		// The flush pushes the delete to the database before new rows are saved in the same
		// session.
		HibernateApi.getInstance().flush();
	}

	private void deleteExistingPows()
	{
		// The query has no predicate, so it targets every PointOfWork row.
		DomainQuery dq = QueryUtils.createDomainQuery(PointOfWork.class.getName());
		HibernateApi.getInstance().deleteByDomainQuery(dq);
		HibernateApi.getInstance().flush();
	}

	/**
	 * Asserts that both queues have a first related shift with the same gkey, and returns the
	 * first queue's shift.
	 */
	private WorkShift assertSameWorkshiftForWqs(@NotNull WorkQueue inWq1, @NotNull WorkQueue inWq2)
	{
		WorkShift shift1 = inWq1.getWqFirstRelatedShift();
		WorkShift shift2 = inWq2.getWqFirstRelatedShift();

		assertNotNull("shift1 cannot be null ", shift1);
		assertNotNull("shift2 cannot be null ", shift2);
		assertEquals("workqueues should belong to the same workshift", shift1.getWorkshiftGkey(), shift2.getWorkshiftGkey());

		return shift1;
	}

	/**
	 * Runs four sessions. They set up two cranes and the working visit, two points of work, one
	 * shift per point of work, and two queues per shift. The queue and pow gkeys are stored in
	 * inHolder under the map key prefixes plus "1" to "4".
	 */
	public void doSetupScenario(@NotNull final BasicVesselDschJobTestData inVsslDschTestData,
	                            @NotNull final Map<String, Serializable> inHolder)
	{
		Long qc1Gkey = null;
		Long qc2Gkey = null;
		Long cvGkey = null;
		Che qc1 = null;
		Che qc2 = null;
		String pow1Name = "";
		String pow2Name = "";

		try
		{
			startHibernateAtYard1111();
			qc1 = inVsslDschTestData.getFetchChe();
			// getNextChe creates a second crane of the same kind with a counter-based short name.
			qc2 = getNextChe(qc1);

			qc1Gkey = qc1.getCheGkey();
			qc2Gkey = qc2.getCheGkey();
			pow1Name = qc1.getCheShortName();
			pow2Name = qc2.getCheShortName();
			assertNotSame(pow1Name, pow2Name);

			CarrierVisit carrierVisit = CarrierVisit.findOrCreateVesselVisit(ContextHelper.getThreadFacility(), inVsslDschTestData
					.getCvId());
			assertNotNull("carrierVisit cannot be null. ", carrierVisit);
			assertEquals("carrierVisit should be a vessel. ", LocTypeEnum.VESSEL, carrierVisit.getLocType());
			// Marks the visit as sending crane worklist updates and moves it to the WORKING phase.
			carrierVisit.setFieldValue(ArgoField.CV_SEND_CRANE_WORK_LIST_UPDATES, Boolean.TRUE);
			carrierVisit.safelyUpdateVisitPhase(CarrierVisitPhaseEnum.WORKING);
			cvGkey = carrierVisit.getCvGkey();
		}
		catch(Exception exception)
		{
			LOGGER.error(CarinaUtils.getStackTrace(exception));
			fail(exception.getMessage());
		}
		finally
		{
			endHibernate();
		}

		// These checks run after the session closes. Only plain values are checked, so no session
		// is needed.
		assertNotNull("failed to create CarrierVisit: ", cvGkey);
		assertNotNull("failed to retrieve QC ", qc1Gkey);
		assertNotNull("failed to reate addetional QC ", qc2Gkey);
		assertTrue(StringUtils.isNotEmpty(pow1Name));
		assertTrue(StringUtils.isNotEmpty(pow2Name));

		PointOfWork pow1 = null;
		PointOfWork pow2 = null;
		Long pow1Gkey = null;
		Long pow2Gkey = null;

		try
		{
			startHibernateAtYard1111();

			// Clears every existing point of work, so only the two created here exist for the rest
			// of the test.
			deleteExistingPows();

			pow1 = new PointOfWork();
			pow2 = new PointOfWork();
			// setupPow appends the counter to each name. For example, short name "X" with _counter
			// at 7 becomes "X8".
			setupPow(pow1, pow1Name);
			setupPow(pow2, pow2Name);
			pow1Gkey = pow1.getPointofworkGkey();
			pow2Gkey = pow2.getPointofworkGkey();
			LOGGER.info("pointOfWorks created. ");
		}
		catch(Exception exception)
		{
			LOGGER.error(CarinaUtils.getStackTrace(exception));
			fail(exception.getMessage());
		}
		finally
		{
			endHibernate();
		}


		WorkShift shift1 = null;
		WorkShift shift2 = null;

		try
		{
			startHibernateAtYard1111();

			// shift1 is owned by pow1 and shift2 by pow2. Both start now and last eight hours.
			shift1 = InventoryTestUtils.findOrCreateWorkShift(getNextName("shift"), PointOfWork.hydrate(pow1Gkey), ArgoUtils
					.timeNow(), TimeUnit.HOURS.toMillis(8));

			shift2 = InventoryTestUtils.findOrCreateWorkShift(getNextName("shift"), PointOfWork.hydrate(pow2Gkey), ArgoUtils
					.timeNow(), TimeUnit.HOURS.toMillis(8));
			LOGGER.info("workshift created. ");
		}
		catch(Exception ex)
		{
			LOGGER.error(CarinaUtils.getStackTrace(ex));
			fail(ex.getMessage());
		}
		finally
		{
			endHibernate();
		}

		try
		{
			startHibernateAtYard1111();

			inVsslDschTestData.getUfv().getUfvLastKnownPosition().getPosSlot();

			// Queue names carry the counter, so each call gets a new name and findOrCreate creates
			// a fresh queue.
			WorkQueue workQueue1 = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYard().getYrdGkey(), getNextName("workqueue"));
			WorkQueue workQueue2 = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYard().getYrdGkey(), getNextName("workqueue"));
			WorkQueue workQueue3 = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYard().getYrdGkey(), getNextName("workqueue"));
			WorkQueue workQueue4 = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYard().getYrdGkey(), getNextName("workqueue"));


			// Queues 1 and 2 go to shift1 and queues 3 and 4 go to shift2. All are positioned on
			// the data's vessel visit.
			setupWorkShiftAndWorkQueues(inVsslDschTestData, shift1, workQueue1, workQueue2);
			setupWorkShiftAndWorkQueues(inVsslDschTestData, shift2, workQueue3, workQueue4);

			// The owner of each queue, derived from its location, must be the visit whose gkey was
			// recorded above.
			assertCorrectCarrierVisit(workQueue1, cvGkey);
			assertCorrectCarrierVisit(workQueue2, cvGkey);
			assertCorrectCarrierVisit(workQueue3, cvGkey);
			assertCorrectCarrierVisit(workQueue4, cvGkey);

			workQueue1.getUnderwayLoadWorkInstructions();
			// The map keys must match the prefixes and suffixes that
			// doTestCraneWorkListUpdateOnWqChange and the assertions read back.
			inHolder.put(_mapKeyForWqGkey + "1", workQueue1.getWqGkey());
			inHolder.put(_mapKeyForWqGkey + "2", workQueue2.getWqGkey());
			inHolder.put(_mapKeyForWqGkey + "3", workQueue3.getWqGkey());
			inHolder.put(_mapKeyForWqGkey + "4", workQueue4.getWqGkey());
			inHolder.put(_mapKeyForPowGeky + "1", pow1Gkey);
			inHolder.put(_mapKeyForPowGeky + "2", pow2Gkey);

			LOGGER.info("setup completed.");
		}
		catch(Exception inException)
		{
			LOGGER.error(CarinaUtils.getStackTrace(inException));
			fail("failed to setup because: " + inException.getMessage());
		}
		finally
		{
			endHibernate();
		}
	}

	/**
	 * Derives the carrier visit from the queue's location and compares its gkey to the expected
	 * one.
	 */
	private void assertCorrectCarrierVisit(@NotNull WorkQueue inWq, @NotNull Long inCarrierVisitGkey)
	{
		CarrierVisit carrierVisit = inWq.getOwnerFromLocation();
		assertNotNull("workqueue " + inWq.getWqName() + " had a null carrierVisit", carrierVisit);
		Long wqCvGkey = carrierVisit.getCvGkey();
		assertEquals("workqueue has invalid CarrierVisit", wqCvGkey, inCarrierVisitGkey);
	}

	/**
	 * Creates a new Che with the same kind enum and kind code as the given one. The short name
	 * prefix depends on the kind: for example, a QC at _counter 3 gets "QC904".
	 */
	private Che getNextChe(@NotNull Che inChe)
	{
		final CheKindEnum cheKindEnum = inChe.getCheKindEnum();
		final Long cheKind = inChe.getCheKind();
		String cheShortname;
		if(CheKindEnum.QC.equals(cheKindEnum))
		{
			cheShortname = getNextName("QC90");
		}
		else if(CheKindEnum.AGV.equals(cheKindEnum))
		{
			cheShortname = getNextName("AGV90");
		}
		else
		{
			cheShortname = getNextName("CHE90");
		}

		// The Che id comes from getNextArbitraryLong, so it differs from earlier ids within this
		// instance.
		Che newChe = Che.findOrCreateChe(getNextArbitraryLong(), ContextHelper.getThreadYard());
		newChe.updateCheKindEnum(cheKindEnum);
		newChe.setCheKind(cheKind);
		newChe.setCheShortName(cheShortname);

		return newChe;
	}

	/**
	 * Assigns the thread yard, a counter-based pkey and a counter-suffixed name, then saves, which
	 * also gives the pow its gkey.
	 */
	private void setupPow(@NotNull PointOfWork inPow, @NotNull String inCraneId)
	{
		inPow.setPointofworkYard(ContextHelper.getThreadYard());
		inPow.setPointofworkPkey(getNextArbitraryLong());
		inPow.setPointofworkName(getNextName(inCraneId));
		HibernateApi.getInstance().save(inPow);
	}

	/**
	 * Fills in a shift with fresh counter-based gkey and keys, the thread yard, a new name and the
	 * owning pow, then saves or updates it.
	 */
	private void setupPowsWorkShifts(@NotNull WorkShift inWorkShift, @NotNull Long inPowGkey)
	{
		PointOfWork pow = PointOfWork.hydrate(inPowGkey);
		inWorkShift.setWorkshiftGkey(getNextArbitraryLong());
		inWorkShift.setPrimaryKey(getNextArbitraryLong());
		inWorkShift.setWorkshiftPkey(getNextArbitraryLong());
		inWorkShift.setWorkshiftYard(ContextHelper.getThreadYard());
		inWorkShift.setWorkshiftShiftName(getNextName("shift"));
		inWorkShift.updateWorkshiftOwnerPow(pow);

		HibernateApi.getInstance().saveOrUpdate(inWorkShift);
	}

	private void setupWorkShiftAndWorkQueues(@NotNull BasicVesselDschJobTestData inVsslDschTestData, @NotNull WorkShift inWorkShift, @NotNull WorkQueue inWorkQueue1, @NotNull WorkQueue inWorkQueue2)
	{
		// The shift is refreshed before it is linked, so its state is reloaded from the session.
		HibernateApi.getInstance().refresh(inWorkShift);
		inWorkQueue1.updateWqFirstRelatedShift(inWorkShift);
		inWorkQueue1.updateWqPosLocType(LocTypeEnum.VESSEL);
		inWorkQueue1.updateWqPosLocId(inVsslDschTestData.getCvId());

		inWorkQueue2.updateWqFirstRelatedShift(inWorkShift);
		inWorkQueue2.updateWqPosLocType(LocTypeEnum.VESSEL);
		inWorkQueue2.updateWqPosLocId(inVsslDschTestData.getCvId());

		// Both queues are saved after their shift and position are set.
		HibernateApi.getInstance().save(inWorkQueue1);
		HibernateApi.getInstance().save(inWorkQueue2);
	}


	@NotNull
	private EventManagerPea getEventManagerPea()
	{
		// The "eventManager" bean is looked up, and a null result fails the test instead of being
		// returned.
		EventManagerPea emp = (EventManagerPea) Roastery.getBean("eventManager");
		if(emp == null)
		{
			fail("could not get EventManagerPea");
		}
		return emp;
	}

	@NotNull
	private NoticeManagerPea getNoticeManagerPea()
	{
		// The "noticeManager" bean is looked up, and a null result fails the test.
		NoticeManagerPea nmp = (NoticeManagerPea) Roastery.getBean("noticeManager");
		if(nmp == null)
		{
			fail("unable to get NoticeManagerPea");
		}
		return nmp;
	}

	private String getNextName(@NotNull String inPrefix)
	{
		// The shared counter is incremented before use, so the first name produced is the prefix
		// followed by 2.
		_counter++;
		return inPrefix + _counter;
	}

	private Long getNextArbitraryLong()
	{
		// This shares the counter with getNextName, so ids and names never reuse a counter value
		// within one instance.
		_counter++;
		return BASE_ARBITRARY_LONG + _counter;
	}

	/**
	 * This one counter feeds every generated name and id in the suite instance.
	 */
	private int _counter = 1;

	/**
	 * The base is half the clock value at class load. A clock of 1000 ms gives 500, and the first
	 * call to getNextArbitraryLong then returns 502.
	 */
	private static final long BASE_ARBITRARY_LONG = System.currentTimeMillis() / 2l;
	private static final Logger LOGGER = Logger.getLogger(CasCraneWorklistUpdateOnWqChangeSaTestSuite.class);

	/**
	 * Set by both notice builders and cast to Long when the event is reloaded.
	 */
	private Object _eventGkey;
	private Long _noticeGkey;

	/**
	 * The handler is looked up by this extension name in every stage.
	 */
	private static final String OUTBOUND_MSG_HANDLER = "DefaultN4OutboundCasMessageHandler";
	private Serializable _extensionGkey = null;
	private EventType _eventType = null;

	private String _groovyPath;

	/**
	 * These are key prefixes for the gkey map. A number suffix picks the queue or pow.
	 */
	private final String _mapKeyForWqGkey = "workQueue";
	private final String _mapKeyForPowGeky = "pow";

	/**
	 * Loads the system-provided code extensions before any test looks up the handler by name.
	 */
	@Override
	protected void setUp() throws Exception
	{
		super.setUp();
		ControlTestUtils.loadSystemProvidedCodeExtensions();
		LOGGER.setLevel(Level.DEBUG);
	}

	@Override
	protected void tearDown() throws Exception
	{
		super.tearDown();
	}

	// CONSTRUCTION
	public CasCraneWorklistUpdateOnWqChangeSaTestSuite(String inS)
	{
		super(inS);
	}

}
