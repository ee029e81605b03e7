/*
 * Base class for tests of an ECI event generator across two yards. setUp seeds yard data in a
 * session for yard 1121 and throws any error raised there. It then swaps the ECI client properties
 * for an in-memory configuration of two adapters, built from the subclass's adapter type and field
 * transformers. The adapter ids are the adapter type plus "1" or "2", and each id is tied to one
 * of two default scopes. assertEventGeneration runs the generator on a message and checks the bus
 * events it produces. tearDown hands the property reader nulls and the enabled flag that setUp
 * saved.
 */
package com.talbero.control.esb.multifacility;

import com.talbero.argo.ArgoConfig;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.EciFailure;
import com.talbero.control.eci.client.api.IEciClientHelper;
import com.talbero.control.eci.client.api.IEciClientPropertyReader;
import com.talbero.control.eci.client.impl.EciClientPropertyReaderImpl;
import com.talbero.control.eci.client.util.EciClientProperties;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.EciEventBusMessageGeneratorTestUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.MoveTimeTestUtils;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public abstract class EciMultiFacilityMessageGeneratorTestBase extends BaseControlTestCase {

	protected static final String IGNORE_FIELD_VALUE = "<<ignore-field-value>>";

	protected EciMultiFacilityMessageGeneratorTestBase(@NotNull String inTestName,
	                                                   AbstractEciEventGenerator inAbstractEciEventGenerator){
		super(inTestName);
		_eciEventGenerator = inAbstractEciEventGenerator;
		// The bean is cast to the implementation type because overrideEciClientProperties is
		// called on that type, here and in tearDown.
		_eciClientPropertyReader = (EciClientPropertyReaderImpl)PortalApplicationContext.getBean("eciClientPropertyReader");
	}

	protected void setUp() throws Exception {
		super.setUp();
		sessionForYard1121().invokeRunnable(() -> {
			InventoryTestUtils.createOrUpdateEcParameter("DEKHIS", "1");
			YardTestUtils.getYardBinModelGkey();
			ControlTestUtils.createPermanentYardQueues();
			String setting[]  = (String[]) getSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM);
			// Forces the N4 processing mechanism for every test run on this base.
			setSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM, "N4");
			// This check only runs when JVM assertions are enabled.
			assert (ContextHelper.getThreadUserContext() != null);
			MoveTimeTestUtils.setMoveTimeSourceToEmt(ContextHelper.getThreadUserContext());
		}).throwIfError();

		EciFailure.setDetachedMode(true);

		// With adapter type "X" these are "X1" and "X2". They must be set before getAdapters runs,
		// because the generated property maps and the id map read them.
		_adapterId1 = getAdapterType() + "1";
		_adapterId2 = getAdapterType() + "2";
		// Saved before the override below, which forces the flag to true, so that tearDown can put
		// back the value from before the test.
		_eciServiceEnabled = _eciClientPropertyReader.isEciServiceEnabled();
		overrideEciClientPropertyReader(getAdapters());
	}

	/**
	 * Passes the scope-to-id and scope-to-type maps with the enabled flag set to true. A subclass
	 * can call this again with a different property tree after setUp.
	 */
	protected void overrideEciClientPropertyReader(Map<String, Map<String, Map<String, String>>> inAdapterProperties) {
		((EciClientPropertyReaderImpl)_eciClientPropertyReader).overrideEciClientProperties(inAdapterProperties, getAdapterIds(), getAllAdapterTypes(), true);
	}

	/**
	 * The reader is reset only after super.tearDown has finished, so the test's property override
	 * stays active through the base teardown.
	 */
	protected void tearDown() throws Exception {
		LogUtils.forceLogAtInfo(LOGGER, String.format("END test(%s)", getName()));
		super.tearDown();
		((EciClientPropertyReaderImpl) _eciClientPropertyReader).overrideEciClientProperties(null, null, null, _eciServiceEnabled);
	}

	private Map<String, Map<String, Map<String, String>>> getAdapters() {
		return generateMockEciPropertiesFileForTwoAdapters();
	}

	/**
	 * Both scopes get the same adapter type; only the ids tell the two adapters apart.
	 */
	private Map<String, String> getAllAdapterTypes() {
		Map<String, String> adapterTypes = new HashMap<>();
		adapterTypes.put(_defaultScope1, getAdapterType());
		adapterTypes.put(_defaultScope2, getAdapterType());
		return adapterTypes;
	}

	/**
	 * Scope 1, which ends in YRD1111, maps to the adapter id ending in "1", and scope 2, which
	 * ends in YRD1121, maps to the id ending in "2".
	 */
	private Map<String, String> getAdapterIds() {
		Map<String, String> adapterIds = new HashMap<>();
		adapterIds.put(_defaultScope1, _adapterId1);
		adapterIds.put(_defaultScope2, _adapterId2);
		return adapterIds;
	}

	public abstract String getAdapterType();

	/**
	 * Same map as the static overload, except that the transformer names come from the subclass's
	 * abstract getters.
	 */
	public Map<String, String> getAdapterProperties(String inScope, String inAdapterType, String inAdapterId) {
		Map<String, String> adapterProperties = new HashMap<>();
		adapterProperties.put(EciClientProperties.ECI_ADAPTER_COORDINATE.getProperty(), inScope);
		adapterProperties.put(EciClientProperties.ECI_ACTIVE_ADAPTER_TYPE.getProperty(), inAdapterType);
		adapterProperties.put(EciClientProperties.ECI_ACTIVE_ADAPTER_NAME.getProperty(), inAdapterId);
		adapterProperties.put(EciClientProperties.ECI_ADAPTER_INBOUND_FIELD_TRANSFORMER.getProperty(), getInboundFieldTransformer());
		adapterProperties.put(EciClientProperties.ECI_ADAPTER_OUTBOUND_FIELD_TRANSFORMER.getProperty(), getOutboundFieldTransformer());
		return adapterProperties;
	}

	public static Map<String, String> getAdapterProperties(String inScope, String inAdapterType, String inAdapterId,
														   String inInboundFieldTransformer, String inOutboundFieldTransformer) {
		Map<String, String> adapterProperties = new HashMap<>();
		adapterProperties.put(EciClientProperties.ECI_ADAPTER_COORDINATE.getProperty(), inScope);
		adapterProperties.put(EciClientProperties.ECI_ACTIVE_ADAPTER_TYPE.getProperty(), inAdapterType);
		adapterProperties.put(EciClientProperties.ECI_ACTIVE_ADAPTER_NAME.getProperty(), inAdapterId);
		adapterProperties.put(EciClientProperties.ECI_ADAPTER_INBOUND_FIELD_TRANSFORMER.getProperty(), inInboundFieldTransformer);
		adapterProperties.put(EciClientProperties.ECI_ADAPTER_OUTBOUND_FIELD_TRANSFORMER.getProperty(), inOutboundFieldTransformer);
		return adapterProperties;
	}

	/**
	 * Adapter 1 belongs to scope 1, which is yard YRD1111, so this returns the ECI user context
	 * for that adapter.
	 */
	protected UserContext getUserContextForYard1111(){
		return _eciClientHelper.getEciUserContext(_adapterId1);
	}

	protected UserContext getUserContextForYard1121(){
		return _eciClientHelper.getEciUserContext(_adapterId2);
	}

	public abstract String getInboundFieldTransformer();

	public abstract String getOutboundFieldTransformer();

	/**
	 * The generator fills the list passed to it. The events are then matched against the expected
	 * events, and the list is returned so callers can make further checks such as
	 * assertUserContextEventGeneration.
	 */
	protected List<? extends IBusEvent> assertEventGeneration(@NotNull EciMessageAccessor inEciMessageAccessor, @NotNull IBusEvent... inExpectedBusEvents){
		List<IBusEvent> outBusEvent = new ArrayList<>();
		_eciEventGenerator.generateEciEvents(outBusEvent,inEciMessageAccessor);
		assertNotNull(outBusEvent);
		EciEventBusMessageGeneratorTestUtils.assertGeneratedBusEvents(outBusEvent, inExpectedBusEvents);
		return outBusEvent;
	}

	/**
	 * Only the business coordinates of the two scopes are compared; no other fields of the events
	 * are checked.
	 */
	protected void assertUserContextEventGeneration(IBusEvent inOutBus, IBusEvent inExpectedBusEvent){
		String  outBusScope = inOutBus.getUserContext().getScopeCoordinate().getBusinessCoords();
		String expectedBusScope = inExpectedBusEvent.getUserContext().getScopeCoordinate().getBusinessCoords();
		assertEquals(expectedBusScope, outBusScope);
	}

	/**
	 * Creates a che with a block in the given yard
	 * @param inYard yard for which the che is created
	 * @return the created Che
	 */
	public Che initChe(String inYard) {
		// Any yard name other than "YRD1111" gets the YRD1121 block, transfer zones and che, and a
		// null name throws a NullPointerException. Each call overwrites _fetchCheGkey.
		if (inYard.equals("YRD1111")) {
			Che che = ControlTestUtils.initAscBlockAndChe(YC_TEST_BLOCK_YRD1111, YC_TEST_HICOL_TZ_YRD1111, YC_TEST_LS_TZ_YRD1111, YC_TESTCHE_ASC01_YRD1111);
			assertNotNull(che);
			_fetchCheGkey = che.getCheGkey();
			return che;
		}
		else {
			Che che = ControlTestUtils.initAscBlockAndChe(YC_TEST_BLOCK_YRD1121, YC_TEST_WS_TZ_YRD1121, YC_TEST_LS_TZ_YRD1121, YC_TESTCHE_ASC02_YRD1121);
			assertNotNull(che);
			_fetchCheGkey = che.getCheGkey();
			return che;
		}
	}

	/**
	 * Both adapters use the same local in-VM broker URL.
	 */
	private static Map<String, String> getDefaultJmsProperties() {
		Map<String, String> properties = new HashMap<>();
		properties.put(EciClientProperties.N4_JMS_BROKER_URL.getProperty(), "vm://localhost");
		return properties;
	}

	/**
	 * Fixed database settings; each call builds a new map, so the two adapters do not share one
	 * instance.
	 */
	private static Map<String, String> getDefaultDatabaseProperties() {
		Map<String, String> properties = new HashMap<>();
		properties.put(EciClientProperties.DB_USER_NAME.getProperty(), "username");
		properties.put(EciClientProperties.DB_PASSWORD.getProperty(), "password");
		properties.put(EciClientProperties.DB_TYPE.getProperty(), "SQLServer");
		properties.put(EciClientProperties.DB_URL.getProperty(), "jdbc:jtds:sqlserver://localhost/database");
		properties.put(EciClientProperties.DB_DRIVER_CLASS_NAME.getProperty(), "net.sourceforge.jtds.jdbc.Drive");
		return properties;
	}

	/**
	 * Builds a tree of adapter id, then section name, then property map. Each adapter gets three
	 * sections: adapter settings, database and JMS. It depends on _adapterId1 and _adapterId2
	 * being set, which setUp does before calling it.
	 */
	public Map<String, Map<String, Map<String, String>>> generateMockEciPropertiesFileForTwoAdapters() {

		Map<String, Map<String, Map<String, String>>> adapters = new HashMap<>();
		Map<String, Map<String, String>> properties1 = new HashMap<>();
		Map<String, Map<String, String>> properties2 = new HashMap<>();
		String adapterType = getAdapterType();

		properties1.put(EciClientProperties.ECI_ADAPTER_PROPERTIES.getProperty(), getAdapterProperties(_defaultScope1, adapterType, _adapterId1));
		properties2.put(EciClientProperties.ECI_ADAPTER_PROPERTIES.getProperty(), getAdapterProperties(_defaultScope2, adapterType, _adapterId2));

		properties1.put(EciClientProperties.DB_PROPERTIES.getProperty(), getDefaultDatabaseProperties());
		properties2.put(EciClientProperties.DB_PROPERTIES.getProperty(), getDefaultDatabaseProperties());

		properties1.put(EciClientProperties.JMS_PROPERTIES.getProperty(), getDefaultJmsProperties());
		properties2.put(EciClientProperties.JMS_PROPERTIES.getProperty(), getDefaultJmsProperties());

		adapters.put(_adapterId2, properties2);
		adapters.put(_adapterId1, properties1);

		return adapters;
	}

	protected AbstractEciEventGenerator _eciEventGenerator;
	/**
	 * Read in setUp when the property override is built, so a subclass must change these before
	 * setUp runs for the change to take effect.
	 */
	protected String _defaultScope1 = "OPR1/CPX11/FCY111/YRD1111";
	protected String _defaultScope2 = "OPR1/CPX11/FCY112/YRD1121";
	protected String _adapterId1;
	protected String _adapterId2;

	//YRD1111
	protected static final String YC_TESTCHE_ASC01_YRD1111 = "ASC01";
	//YRD1121
	protected static final String YC_TESTCHE_ASC02_YRD1121 = "ASC02";

	//YRD1111
	protected static final String  YC_TEST_BLOCK_YRD1111 = "04A";
	//YRD1121
	protected static final String YC_TEST_BLOCK_YRD1121 = "05A";

	//YRD1111
	protected static final String YC_TEST_HICOL_TZ_YRD1111= "HCTZ";

	//YRD1121
	protected static final String YC_TEST_WS_TZ_YRD1121 = "01WS";
	//YRD1111
	protected static final String YC_TEST_LS_TZ_YRD1111 = "LSTZ";
	//YRD1121
	protected static final String YC_TEST_LS_TZ_YRD1121 = "01LS";

	/**
	 * Holds the gkey of the che from the most recent initChe call.
	 */
	protected Serializable _fetchCheGkey;
	protected Che _che1;
	protected Che _che2;
	private boolean _eciServiceEnabled;
	/**
	 * Looked up from the application context when each test instance is constructed, and used by
	 * the user-context getters.
	 */
	private IEciClientHelper _eciClientHelper = (IEciClientHelper)PortalApplicationContext.getBean("eciClientHelper");
	private final static Logger LOGGER = Logger.getLogger(EciMultiFacilityMessageGeneratorTestBase.class);
	private IEciClientPropertyReader _eciClientPropertyReader;
}
