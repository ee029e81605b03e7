/*
 * Shared test scaffolding for checking how work-assignment events become TLS job order messages.
 * The constructor wires the shared static transformer to the control finder and manager beans.
 * setUp loads the system problem solutions and job step configurations, turns event distribution
 * off and switches yard 1111 to the bin model that each subclass names. A test can plant mock
 * work-assignment values with setEciBizFacade, run the transformer through
 * generateEciOrderMessage, and then unpack and verify the job and its steps with the static assert
 * helpers.
 */
package com.talbero.control.esb.tls.transformers.outbound;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.beans.tls.AddJobOrderRequest;
import com.talbero.control.beans.tls.Job;
import com.talbero.control.beans.tls.JobStep;
import com.talbero.control.beans.tls.JobTypeEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.basetls.TlsMockBizFacade;
import com.talbero.control.esb.tls.TlsEventBusMessageGeneratorTestBase;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class WaEventToJobRequestTransformerTestBase extends TlsEventBusMessageGeneratorTestBase {

	protected WaEventToJobRequestTransformerTestBase(@NotNull final String inTestName) {
		super(inTestName);
		// ORDER_TRANSFORMER is static, so each new test instance rewires the same transformer with
		// beans fetched from Roastery.
		ORDER_TRANSFORMER.setControlFinder((IControlFinder) Roastery.getBean("controlFinder"));
		ORDER_TRANSFORMER.setControlManager((IControlManager) Roastery.getBean("controlManager"));
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		ControlTestUtils.loadSystemProvidedProblemSolutions();
		ControlTestUtils.loadSystemProvidedJobStepConfigurations();
		EventBusTestUtils.setEventDistribution(false);
		// Runs after super.setUp() and uses the abstract getYardModelCode, so each subclass picks
		// the bin model; the UTR suite, for example, gives "WETJU".
		changeModelForYard1111(getYardModelCode());
	}

	/**
	 * Specific yard bin model code. Each test suite derived from this class must have this method impl
	 * @return the bin model code
	 */
	protected abstract String getYardModelCode();
	
	/**
	 * Purges every berth of the thread yard's bin model; the yard's bin model is downcast to
	 * YardBinModel before it is passed to the purge.
	 */
	protected static void resetVesselVisitBerth() {
		Yard yard = ContextHelper.getThreadYard();
		assert yard != null;
		YardBinModel yardBinModel = (YardBinModel) HibernateApi.getInstance().downcast(yard.getYrdBinModel(), YardBinModel.class);
		assertNotNull("Yard bin model is null", yardBinModel);
		ControlTestUtils.purgeAllBerths(yardBinModel);
	}

	/**
	 * A null message fails at the first assert. A passing message is a "tls_request" with an
	 * adapter id, and its payload is an AddJobOrderRequest whose job has an ID, a CHE id and
	 * steps. The job ID must be "WA-" plus the gkey, so gkey 42 must give "WA-42".
	 */
	protected static Job assertsOnRequestAndJob(@Nullable Map<String, Object> inEciMessage,
	                                            @NotNull Serializable inWaGkey, @Nullable String inCheId) {

		assertNotNull("eciMessage Not Null", inEciMessage);
		assertEquals("TLS request type",
				"tls_request", inEciMessage.get("ECIMESSAGETYPE"));
		assertNotNull("TLS adapter id not null", inEciMessage.get("eciAdapterId"));
		Object tlsObject = inEciMessage.get("tls_request_message");
		assertNotNull("tls_request_messagenot null", tlsObject);
		assertTrue("is a AddJobOrderRequest", tlsObject instanceof AddJobOrderRequest);
		AddJobOrderRequest tlsReq = (AddJobOrderRequest) tlsObject;
		Job job = tlsReq.getJob();
		assertNotNull("job not null", job);
		assertNotNull("job.ID not null", job.getID());
		assertNotNull("job.ID.value not null", job.getID().getValue());
		assertNotNull("job.CheID not null", job.getCHEID());
		assertNotNull("job.JobSteps not null", job.getJobSteps());
		assertNotNull("job.JobSteps.Jobstep not null", job.getJobSteps().getJobStep());

		assertEquals("job.ID == WA-gkey", "WA-"+inWaGkey, job.getID().getValue());
		assertEquals("job.CheID", inCheId, job.getCHEID());
		return job;
	}

	protected static JobStep assertsOnJobStep(@NotNull Job inJob, @NotNull JobTypeEnum inJobType, int inDex) {

		// Guards the get below: inDex 1 needs at least two steps, otherwise the assert fails
		// before an index error can occur.
		assertTrue("job.JobSteps", inJob.getJobSteps().getJobStep().size() > inDex);
		JobStep jobStep = inJob.getJobSteps().getJobStep().get(inDex);
		assertNotNull(inJobType + " target exists", jobStep);
		assertEquals("job.type", inJobType, jobStep.getType());
		// Each checked step must also be flagged as allowed to complete.
		assertTrue("allowed to complete", jobStep.isAllowedToComplete());
		return jobStep;
	}

	/**
	 * getEciEmulationTestHelper instantiates this class reflectively, so the class it returns
	 * needs an accessible no-argument constructor.
	 */
	@NotNull
	protected static Class<? extends EciEmulationTestHelper> getEciEmulationTestHelperClass() {
		return EciEmulationTestHelper.class;
	}

	/**
	 * Runs the transformer as the test user at yard 1111 and asserts exactly inExpectedMsgCount
	 * messages. It returns the first message in iteration order, or null when none were produced,
	 * for example when the expected count is 0.
	 */
	@Nullable
	protected Map<String, Object> generateEciOrderMessage(
			@NotNull Serializable inWaGkey, @Nullable Serializable inWaStatus, int inExpectedMsgCount) throws BizViolation {
		Collection<Map<String, Object>> generatedEciMessages =
				TlsControlTestUtils.executeWaEventTransformer(getTestUserContextAtYrd1111(), inWaGkey,  inWaStatus);
		assertEquals(inExpectedMsgCount, generatedEciMessages.size());

		final Map<String, Object> eciOrdersMessage;
		if(!generatedEciMessages.isEmpty())
		{
			eciOrdersMessage = generatedEciMessages.iterator().next();
			assertNotNull(eciOrdersMessage);
		}
		else
		{
			eciOrdersMessage = null;
		}
		return eciOrdersMessage;
	}


	/**
	 * Sets the biz facade with specified CHE and job error details.
	 */
	protected void setEciBizFacade(@NotNull Serializable inWaGkey, @Nullable String inCheShortName, @Nullable String inErrorDetails) {
		// The mock facade answers work-assignment lookups with these three values, and null CHE or
		// error details are stored as null entries. Installing it as the ECI override routes the
		// transformer's data reads to it.
		Map<MetafieldId, Object> waValues = new HashMap<>();
		waValues.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
		waValues.put(ControlCompoundField.WA_CHE_SHORT_NAME, inCheShortName);
		waValues.put(ArgoField.WORKASSIGNMENT_ERROR_DETAILS, inErrorDetails);
		TlsMockBizFacade mockBiz = new TlsMockBizFacade();
		mockBiz.setWaValuesToReturn(waValues);
		EciConfigurationHelper.setEciBizFacadeOverride(mockBiz);
	}


	@NotNull
	protected EciEmulationTestHelper getEciEmulationTestHelper() {
		// Created lazily, once per test instance; reflective creation failures are rethrown
		// wrapped in BizFailure.
		if (_eciEmulationTestHelper == null) {
			try {
				_eciEmulationTestHelper = getEciEmulationTestHelperClass().newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				throw BizFailure.wrap(e);
			}
		}
		return _eciEmulationTestHelper;
	}

	protected final static WaEventToJobRequestTransformer ORDER_TRANSFORMER = new WaEventToJobRequestTransformer();


	private EciEmulationTestHelper _eciEmulationTestHelper;

}
