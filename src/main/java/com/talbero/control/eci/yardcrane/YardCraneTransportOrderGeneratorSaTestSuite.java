/*
 * Checks that an ASC transport order generated for adapter yardcrane1 carries an origin tier of
 * "1" when the unit's last known yard position was built without a tier argument. The test resets
 * BaseTranstainerTestData, moves the ASC WI's unit to a yard slot, and attaches the WI to a work
 * assignment with a job step projection. It then feeds the WA through
 * YardCraneTransportOrderGenerator's static methods in order: WA values first, then WI or DI
 * values, then the order message map. The generated map is matched against a filter of expected
 * fields, and a mismatch is reported through assertCollectedFailure.
 */
package com.talbero.control.eci.yardcrane;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.BaseTranstainerTestData;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.eci.util.StringObjectMapMatcher;
import com.talbero.control.eci.yardcrane.util.YardCraneTransportOrderGenerator;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

public class YardCraneTransportOrderGeneratorSaTestSuite extends BaseAutoJobExecutionTestCase {
	public YardCraneTransportOrderGeneratorSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testCarmgInboundMoveHasOriginTier() throws BizViolation {
		// Skip the test if yardcrane1 is not configured.
		if (EciEmulationTestHelper.isEciAdaptersNotConfiguredWarningLogged("yardcrane1")) {
			return;
		}

		resetTestData();
		startHibernateAtYard1111();
		WorkInstruction ascWi = _data.getAscWi();
		assertNotNull(ascWi);
		long ascWiGkey = ascWi.getWiGkey();

		UnitFacilityVisit ufv = ascWi.getWiUfv();
		assertNotNull(ufv);
		// The third argument is null, so this position carries no tier; the filter at the end
		// still expects the generator to emit "1" for it.
		LocPosition posWithoutTier = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
		                                                            "230101", null,
		                                                            EquipBasicLengthEnum.BASIC20, true);
		ufv.updateLastKnownPositionForCargo(posWithoutTier);
		// The position update is closed out in its own session before the WA is built in a second
		// one.
		endHibernate();

		startHibernateAtYard1111();
		WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(_data.getAscChe(), ascWi);
		assertNotNull(wa);
		long waGkey = wa.getWorkassignmentGkey();
		ascWi.updateWiCheWorkAssignment(wa);

		// The projection gets an end time of now and is flushed, so findProjectedEndTime below has
		// a value to return for this WA.
		JobStepProjection jsp = JobStepProjection.createJobStepProjection(wa, CheJobStepStateEnum.TOROWTOCOLLECTCNTR,
		                                                                  JobExecutionOrderEnum.SINGLE);
		jsp.updateEndTime(new Date(ArgoUtils.timeNowMillis()));
		HibernateApi.getInstance().flush();
		endHibernate();

		// get a fully loaded wa value.
		UserContext eciUserContext = EciConfigurationHelper.getUserContext("yardcrane1");
		// The WA is loaded through the ECI user's context, with no Hibernate session open from
		// this test.
		ValueSource waValues = YardCraneTransportOrderGenerator.getWaValues(eciUserContext, waGkey,
		                                                                    ArgoField.WORKASSIGNMENT_GKEY,
		                                                                    ControlCompoundField.WA_CHE_KIND_ENUM,
			                                                                ArgoField.WORKASSIGNMENT_CHE,
		                                                                    ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM,
		                                                                    ArgoField.WORKASSIGNMENT_STATUS_ENUM);
		LogUtils.forceLogAtInfo(LOGGER, String.format("waValues(%s)", waValues));

		startHibernateWithEciUser();
		IJobStepManager jobStepManager = (IJobStepManager)Roastery.getBean("jobStepManager");
		Date endTime = jobStepManager.findProjectedEndTime(wa);
		// Wrapping in Timestamp makes assertEquals use Timestamp.equals, which is true only for
		// another Timestamp, so the check passes only if the planned completion time is also a
		// Timestamp with the same time.
		endTime = new Timestamp(endTime.getTime());
		endHibernate();

		assertEquals(endTime,
		             waValues.getFieldValue(EciBizMetafield.ECI_ASC_ORDER_PLANNED_COMPLETION_TIME));

		// This list is filled by loadWiOrDiValuesForWa and then passed with waValues to build the
		// message map.
		Collection<ValueSource> wiOrDiValuesCollection = new ArrayList<ValueSource>(16);
		YardCraneTransportOrderGenerator.loadWiOrDiValuesForWa(eciUserContext, wiOrDiValuesCollection, waValues);
		LOGGER.debug(String.format("wiOrDiValuesCollection(%s)", wiOrDiValuesCollection));

		Map<String, Object> ycCraneEciAscOrdersMessageMap =
				YardCraneTransportOrderGenerator.createNewAscOrdersMessageMap(eciUserContext,
				                                                              waValues,
						                                                      wiOrDiValuesCollection,
				                                                              false);
		LogUtils.forceLogAtInfo(LOGGER, String.format("generated(%s)", ycCraneEciAscOrdersMessageMap));

		// Only these two fields are checked, and the WA key is boxed as a Long rather than left as
		// the primitive long.
		final Map<String, Object> expectedEciMessageFilter = new EciMessageMutator("yc_transport_orders")
				.setEciMessageField("YCTRO_WA_REF", Long.valueOf(waGkey))
				.setEciMessageField("YCTRO_ORIG_TIER", "1").getEciMessage();

		// On a mismatch, the failure text holds both the expected filter and the generated map.
		if (!new StringObjectMapMatcher(expectedEciMessageFilter).isMatch(ycCraneEciAscOrdersMessageMap)) {
			assertCollectedFailure(String.format("does not match(%s,%s)", expectedEciMessageFilter,
			                                     ycCraneEciAscOrdersMessageMap));
		}
	}


	/**
	 * assertNull lets test data be set only once per test instance, so a second resetTestData call
	 * in the same instance fails.
	 */
	private void setTestData(@NotNull BaseTranstainerTestData inData) {
		assertNull(_data);
		_data = inData;
	}

	@Override
	protected ICheckListItem[] getCheckListItemValues() {
		return null;  // nothing to check
	}

	@Override
	protected void evaluateEventChecklist(MuleMessage inMessage) {
		 // nothing to check
	}

	private void resetTestData() throws BizViolation {
		startHibernateWithEciUser();
		// The reset runs in a session opened for the ECI user, not in the yard 1111 sessions the
		// test uses.
		BaseTranstainerTestData data = BaseTranstainerTestData.getTestData();
		data.reset();
		setTestData(data);
		endHibernate();
	}

	private static final Logger LOGGER = Logger.getLogger(YardCraneTransportOrderGeneratorSaTestSuite.class);
	private BaseTranstainerTestData _data;
}
