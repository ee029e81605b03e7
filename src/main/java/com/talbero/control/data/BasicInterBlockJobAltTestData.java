/*
 * Reuses the inter-block job setup with a different unit, moving it from block 03ASC to block
 * 04ASC. ASC03 fetches, AGV01 carries and ASC04 puts, with both waterside transfer zones in their
 * ECS formats.
 */
package com.talbero.control.data;

public class BasicInterBlockJobAltTestData extends BasicInterBlockJobTestData {
    public static BasicInterBlockJobAltTestData getTestData() {
        BasicInterBlockJobAltTestData testData = new BasicInterBlockJobAltTestData();
        testData.populateWitDefaultValues();
        return testData;
    }

    @Override
    public void populateWitDefaultValues() {
        // The parent's defaults are applied first so these values replace them, and fields not set
        // here keep the parent's values.
        super.populateWitDefaultValues();
        setUnitId("TEST0000002");
        setFetchCheName("ASC03");
        setPutCheName("ASC04");
        setCarryCheName("AGV01");
        setOriginAscBlockName("03ASC");
        setOriginAscBlockTzName("03WS");
        setOrigin("030161.1");
        setOriginPositionEcsFormat("YARD.03ASC.1.016.1");
        setOriginTzPosition("030421.1");
        setItvPositionAtOriginTzEcsFormat("WSTP.03WS.1");
        setAscPositionAtOriginTzEcsFormat("WSTP.03WS.1.042.1");
        setDestinationAscBlockName("04ASC");
        setDestinationAscBlockTzName("04WS");
        setDestination("040181.1");
        setDestinationPositionEcsFormat("YARD.04ASC.1.018.1");
        setDestinationTzPosition("040421.1");
        setItvPositionAtDestTzEcsFormat("WSTP.04WS.1");
        setAscPositionAtDestinationTzEcsFormat("WSTP.04WS.1.042.1");
    }
}
