/*
 * Integration test that feeds a drive-time matrix event into the "driveTimeStatusProcessor" bean
 * and then checks the drive times that the "pbEnabledEciDriveDataProvider" bean returns between
 * yard and QC waypoints. setUp switches the yard model on every run, and only while the static
 * test data is still null it builds vessel twin-load job data with both destination QC transfer
 * points set to QC01T and sets the ground status of the origin ASC block to true. testDriveTimes
 * processes the event in one Hibernate session and queries the provider in a fresh one.
 */
package com.talbero.control.esb.tls;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.data.tls.TlsVesselTwinLoadJobTestData;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.eventbus.api.IEventBusProcessor;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TlsDriveTimesBasicSaTestSuite extends TlsEventBusMessageGeneratorTestBase {
	public TlsDriveTimesBasicSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Runs before every test, whereas the data creation below runs only the first time because
		// _data is static.
		changeModelForYard1111(YARD_MODEL_CODE);
		if (_data == null) {
			startHibernateAtYard1111();
			_data = TlsVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
			_data.setDest1QcTp("QC01T");
			_data.setDest2QcTp("QC01T");
			_data.reset();
			StackBlock origin1AscBlock = StackBlock.findStackBlock(_data.getOrigin1AscBlockTzName());
			assertNotNull(origin1AscBlock);
			ControlTestUtils.updateTzBlockGroundStatus(origin1AscBlock, true);
			endHibernate();
		}
	}

	public void testDriveTimes() throws BizViolation {
		startHibernateAtYard1111();

		IEventBusProcessor dtmProcessor = (IEventBusProcessor) PortalApplicationContext
				.getBean("driveTimeStatusProcessor");
		dtmProcessor.process(createDriveTimeEvent(), null, ContextHelper.getThreadMessageCollector());
		// Processing and the lookups below run in separate Hibernate sessions.
		endHibernate();

		startHibernateAtYard1111();
		IDriveDataProvider dtp = (IDriveDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");

		IAhtWaypoint waypoint0 = dtp.getWaypoint("W09A03");

		IAhtWaypoint waypoint1 = AgvModelHelper.getQcWaypoint(_data
						.getPutChe1(),
				QueueServerClass.getAsynchronousTransferType());
		IAhtWaypoint waypoint2 = dtp.getWaypoint(_data.getOrigin1AscBlockTzName());

		assertNotNull(waypoint1);
		assertNotNull(waypoint2);
		assertNotNull(waypoint0);

		double value;
		// The same 10.0 WS to QC value is asserted for W09A03 to QC, origin zone to QC, and QC
		// back to origin zone, although the event only supplies the WS to QC direction.
		value = dtp.getDriveData(waypoint0, waypoint1, CheJobStepStateEnum.REPOSITIONING, null, null);
		// Exact double equality is used, so any rounding in the provider would fail these checks.
		assertTrue("Drive times are not equal, expected: "
				+ getWsToQcDriveTime() + ", actual: " + value, getWsToQcDriveTime().doubleValue() == value);

		value = dtp.getDriveData(waypoint2, waypoint1, CheJobStepStateEnum.REPOSITIONING, null, null);
		assertTrue("Drive times are not equal, expected: " +
						getWsToQcDriveTime() + ", actual: " + value,
				getWsToQcDriveTime().doubleValue() == value);

		value = dtp.getDriveData(waypoint1, waypoint2, CheJobStepStateEnum.REPOSITIONING, null, null);
		assertTrue("Drive times are not equal, expected: " +
						getWsToQcDriveTime() + ", actual: " + value,
				getWsToQcDriveTime().doubleValue() == value);

		IAhtWaypoint waypoint3 = dtp.getWaypoint("W09B03");
		assertNotNull(waypoint3);

		// The W09B03 pairs are asserted against fixed constants, 1.0e8 towards the QC and 0.0 from
		// the origin zone, rather than against the matrix helper.
		value = dtp.getDriveData(waypoint3, waypoint1, CheJobStepStateEnum.REPOSITIONING, null, null);
		assertTrue("Drive times are not equal, expected: " + Double.valueOf(1.0e8)
				+ ", actual: " + value, 1.0e8 == value);

		value = dtp.getDriveData(waypoint2, waypoint3, CheJobStepStateEnum.REPOSITIONING, null, null);
		assertTrue("Drive times are not equal, expected: " + Double.valueOf(0.0) +
				", actual: " + value, 0.0 == value);

		endHibernate();
	}

	@NotNull
	private IBusEvent createDriveTimeEvent() {
		// Three rows are sent: zero-time WS to WS and QC to QC entries plus the 10.0 WS to QC
		// entry, each keyed by the transfer-point names built by the getters below.
		List<Map<MetafieldId, Object>> listOfAttributes = new ArrayList<Map<MetafieldId, Object>>();
		// WS to WS
		listOfAttributes.add(createDriveTime(0.0d, getEciWsTpName(), getEciWsTpName()));
		// QC to QC
		listOfAttributes.add(createDriveTime(0.0d, getEciQcTpName(), getEciQcTpName()));
		// WS to QC
		listOfAttributes.add(createDriveTime(getWsToQcDriveTime(), getEciWsTpName(), getEciQcTpName()));

		Map<MetafieldId, Serializable> attrMap = new HashMap<MetafieldId, Serializable>(2);
		attrMap.put(EciBizMetafield.ECI_DRIVE_TIME_STATUS_TIME, ArgoUtils.timeNow());
		attrMap.put(EciBizMetafield.ECI_DRIVE_TIME_MATRIX, (Serializable) listOfAttributes);
		// The event carries the current thread's yard key next to the timestamp and the matrix.
		attrMap.put(ArgoField.YRD_GKEY, ContextHelper.getThreadYardKey());

		// The event is raised for the ECI_DRIVE_TIME_UPDATED type under entity name "Yard",
		// identified by ArgoField.YRD_ID.
		return new BaseBusEvent(ContextHelper.getThreadUserContext(), BusEventTypeEnum.ECI_DRIVE_TIME_UPDATED.getKey(),
				"Yard", ArgoField.YRD_ID, attrMap);
	}

	@NotNull
	private static Map<MetafieldId, Object> createDriveTime(Double inDriveTime, @Nullable String inEciPos1, @Nullable String inEciPos2) {
		Map<MetafieldId, Object> vao = new HashMap<MetafieldId, Object>();
		// Either transfer-point id may be null; both are stored as given.
		vao.put(EciBizMetafield.ECI_DRIVE_TIME_STATUS_FROM_TP_ID, inEciPos1);
		vao.put(EciBizMetafield.ECI_DRIVE_TIME_STATUS_TO_TP_ID, inEciPos2);
		vao.put(EciBizMetafield.ECI_DRIVE_TIME_STATUS_TIME, inDriveTime);
		return vao;
	}

	private String getEciWsTpName() {
		// For example an origin block transfer zone named "B1" yields "YARD.B1.A", and the QC name
		// below is "QCTP." followed by the first put CHE name.
		return "YARD." + _data.getOrigin1AscBlockTzName() + ".A";
	}

	private String getEciQcTpName() {
		return "QCTP." + _data.getPutChe1Name();
	}

	private Double getWsToQcDriveTime() {
		return 10.0d;
	}

	/**
	 * Static so that data built in the first setUp is reused by every later test instance of this
	 * class.
	 */
	private static TlsVesselTwinLoadJobTestData _data = null;
	private static final String YARD_MODEL_CODE = "811041";
}
