/*
 * Checks that YardCraneTransportOrderGenerator keeps two yard facilities apart, so work assignment
 * values, work instruction values and cancel messages are each built for the yard whose user
 * context is passed in. setUp registers mock ECI properties for two adapters, gives the second
 * adapter a groovy outbound transformer, and installs the result as the property reader. The load
 * test first builds vessel load data in yard 1111 and checks move purpose, status, unit id and
 * origin block "01WS". It then builds yard 1121 data with its own CHE names and block "02WS", adds
 * the groovy extension, and repeats the same checks. The cancel test checks that each yard's
 * context resolves to its own adapter id.
 */
package com.talbero.control.eci.yardcrane.util;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.eci.client.util.EciClientProperties;
import com.talbero.control.esb.multifacility.EciMultiFacilityMessageGeneratorTestBase;
import com.talbero.control.esb.yardcrane.impl.YcPosition;
import com.talbero.control.extension.ControlExtensionTypes;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.extension.business.Extension;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.portal.UserContext;
import com.talbero.inventory.business.api.UnitField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class MultiFacilityYardCraneTransportOrderGeneratorSaTestSuite
		extends EciMultiFacilityMessageGeneratorTestBase {

	private static final String YRD1121_GROOVY_EXTENSION = "DefaultN4ToYcFieldTransformerYard1121";
	private static final String YRD1121_GROOVY_EXTENSION_PATH = "testdata/groovy/yardcrane/" + YRD1121_GROOVY_EXTENSION + ".groovy";

	public MultiFacilityYardCraneTransportOrderGeneratorSaTestSuite(@NotNull String inTestName) {
		super(inTestName, null);
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();

		Map<String, Map<String, Map<String, String>>> adapters = new HashMap<String, Map<String, Map<String, String>>>();
		adapters = generateMockEciPropertiesFileForTwoAdapters();

		// Only adapter 2's entry is rebuilt, with the default inbound transformer name and the
		// yard 1121 groovy extension name, so adapter 1 keeps the base properties.
		Map<String, Map<String, String>> adapterEciProperties = adapters.get(_adapterId2);
		adapterEciProperties.put(EciClientProperties.ECI_ADAPTER_PROPERTIES.getProperty(),
				getAdapterProperties(_defaultScope2, getAdapterType(), _adapterId2,
						"DefaultYcToN4FieldTransformer",
                        YRD1121_GROOVY_EXTENSION));

		// Must run after the map edits, so that later generator calls read the altered adapter
		// properties.
		overrideEciClientPropertyReader(adapters);
	}

	private BasicVesselLoadJobTestData _testDataYrd1121;
	private BasicVesselLoadJobTestData _testDataYrd1111;

	public void testLoadWiWaDataForMultipleYards() throws Exception {
		createTestDataForYard1111();

        // The carry WI is dispatched inside the yard 1111 session to get its work assignment gkey;
        // throwIfError raises any failure before getResult is read.
        long waGkeyYrd1111 = sessionForYard1111().invokeCallable(
                () -> _testDataYrd1111.dispatchCarryWi().getWorkassignmentGkey()
        ).throwIfError().getResult();
		// Reads only the listed work assignment fields for that gkey, in yard 1111's context.
		ValueSource waValues = YardCraneTransportOrderGenerator.getWaValues(getUserContextForYard1111(),
				waGkeyYrd1111, ArgoField.WORKASSIGNMENT_GKEY,
				ControlCompoundField.WA_CHE_KIND_ENUM,
				ArgoField.WORKASSIGNMENT_CHE,
				ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM,
				ArgoField.WORKASSIGNMENT_STATUS_ENUM,
				ArgoField.WORKASSIGNMENT_IDENTIFIER);
		assertEquals(WaMovePurposeEnum.ITV_RECEIVE, (WaMovePurposeEnum)waValues.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM));
		assertEquals(WaStatusEnum.UNKNOWN, (WaStatusEnum)waValues.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM));

		Collection<ValueSource> valueSources = new ArrayList<ValueSource>();
		YardCraneTransportOrderGenerator.loadWiOrDiValuesForWa(getUserContextForYard1111(), valueSources, waValues);
		// The cast to ArrayList holds because the collection was created as one above; element 0
		// is the first WI or DI value source loaded for the work assignment.
		assertEquals(_testDataYrd1111.getUnitId(), (String) ((ArrayList<ValueSource>) valueSources).get(0).getFieldValue(UnitField.WI_UNIT_ID));

        YcPosition position = (YcPosition) ((ArrayList<ValueSource>) valueSources).get(0).getFieldValue(EciBizMetafield.ECI_WI_ORIGIN);

        String blockName = position.getBlock();

        // The default test data is expected to place the origin in block "01WS"; yard 1121
        // overrides this with "02WS" below.
        assertEquals("01WS", blockName);

		createTestDataForYard1121();
		// The extension is created after the yard 1121 data and before any yard 1121 values are
		// read.
		createTestExtensionForYard1121();

		long waGkeyYrd1121 = sessionForYard1121().invokeCallable(
				() -> _testDataYrd1121.dispatchCarryWi().getWorkassignmentGkey()).throwIfError().getResult();
		ValueSource waValuesYrd1121 = YardCraneTransportOrderGenerator.getWaValues(getUserContextForYard1121(),
				waGkeyYrd1121, ArgoField.WORKASSIGNMENT_GKEY,
				ControlCompoundField.WA_CHE_KIND_ENUM,
				ArgoField.WORKASSIGNMENT_CHE,
				ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM,
				ArgoField.WORKASSIGNMENT_STATUS_ENUM,
				ArgoField.WORKASSIGNMENT_IDENTIFIER);
		assertEquals(WaMovePurposeEnum.ITV_RECEIVE, (WaMovePurposeEnum)waValuesYrd1121.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM));
		assertEquals(WaStatusEnum.UNKNOWN, (WaStatusEnum)waValuesYrd1121.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM));

		Collection<ValueSource> valueSourcesYrd1121 = new ArrayList<ValueSource>();
		YardCraneTransportOrderGenerator.loadWiOrDiValuesForWa(getUserContextForYard1121(), valueSourcesYrd1121, waValuesYrd1121);
		assertEquals(_testDataYrd1121.getUnitId(), (String) ((ArrayList<ValueSource>) valueSourcesYrd1121).get(0).getFieldValue(UnitField.WI_UNIT_ID));

        YcPosition ycPositionYrd1121 = (YcPosition) ((ArrayList<ValueSource>) valueSourcesYrd1121).get(0).getFieldValue(EciBizMetafield.ECI_WI_ORIGIN);

        // Matches the block set through setOriginAscBlockTzName, which shows that the lookup used
        // yard 1121's own data.
        assertEquals("02WS", ycPositionYrd1121.getBlock());

    }

	public void testCreateCancelAscOrder() {
		// Both calls pass the same value, 5L, so the different adapter ids can come only from the
		// user contexts.
		final Map<String, Object> eciMessageYrd1111 = YardCraneTransportOrderGenerator.createCanceledAscOrdersMessageMap(getUserContextForYard1111(), 5L);
		String adapterIdYrd1111 = (String) eciMessageYrd1111.get("eciAdapterId");
		assertEquals(_adapterId1, adapterIdYrd1111);

		final Map<String, Object> eciMessageYrd1121 = YardCraneTransportOrderGenerator.createCanceledAscOrdersMessageMap(getUserContextForYard1121(), 5L);
		String adapterIdYrd1121 = (String) eciMessageYrd1121.get("eciAdapterId");
		assertEquals(_adapterId2, adapterIdYrd1121);
	}

	private void createTestDataForYard1111() {
		_testDataYrd1111 = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		sessionForYard1111().invokeRunnable(() -> _testDataYrd1111.reset()).throwIfError();
	}

	private void createTestDataForYard1121() {
		_testDataYrd1121 = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		// Overrides the fetch, carry and put CHE names, the origin block and the ITV slot, so the
		// yard 1121 data differs from the defaults used for yard 1111.
		_testDataYrd1121.setFetchCheName("ASC02");
		_testDataYrd1121.setCarryCheName("AGV02");
		_testDataYrd1121.setPutCheName("QC102");
		_testDataYrd1121.setOriginAscBlockTzName("02WS");
		_testDataYrd1121.setLocSlotItv("AGV02.C.F");
		sessionForYard1121().invokeRunnable(() -> _testDataYrd1121.reset()).throwIfError();
	}

	private void createTestExtensionForYard1121() {
		// Deletes the extension and its triggers by name in this scope first, so
		// findOrCreateExtension builds it from the groovy file path.
		sessionForFacility112().invokeRunnable(() -> {
			UserContext userContext = ContextHelper.getThreadUserContext();
			ExtensionTestUtils.deleteExtensionAndItsTriggers(userContext,
                    YRD1121_GROOVY_EXTENSION,
                    userContext.getScopeCoordinate());
			Extension extension = ControlTestUtils.findOrCreateExtension(YRD1121_GROOVY_EXTENSION,
					ControlExtensionTypes.CTL_FIELD_TRANSFORMER.getTypeId(), YRD1121_GROOVY_EXTENSION_PATH);
			assertNotNull(extension);
		}).throwIfError();
	}

	@Override
	public String getAdapterType() {
		// Also passed into getAdapterProperties in setUp when adapter 2's properties are built.
		return "yardcrane";
	}

	@Override
	public String getInboundFieldTransformer() {
		return "DefaultYcToN4FieldTransformer";
	}

	@Override
	public String getOutboundFieldTransformer() {
		return "DefaultN4ToYcFieldTransformer";
	}

}
