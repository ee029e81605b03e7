/*
 * Builds the rows of a shared table from the battery occupancy data held by the
 * "batteryTpOccupancyManager" bean for the current user context. Each map entry becomes one new
 * "BatteryTpOccupancy" value object. The entry key is stored as the lane id, and the available and
 * reason fields are copied from the entry's value. The inArgs map is not read.
 */
package com.talbero.control.presentation.model;

import com.talbero.control.ControlBizMetafield;
import com.talbero.control.business.model.BatteryTpOccupancyManager;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.presentation.view.AbstractSharedUiTableManager;
import com.talbero.framework.util.ValueObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class BatteryTpOccupancySharedUiManager extends AbstractSharedUiTableManager {

    @Nullable
    @Override
    public List<ValueObject> createCustomModel(@Nullable Map inArgs) {
        List<ValueObject> valueObjects = new ArrayList<>();
        // Looked up by bean name on every call, and cast, so a bean of another type under that
        // name fails here.
        BatteryTpOccupancyManager occupancyManager = (BatteryTpOccupancyManager) Roastery.getBean("batteryTpOccupancyManager");
        Map<String, ValueObject> occupancyData = occupancyManager.getOccupancyData(getRequestContext().getUserContext());
        // Row order follows the map's iteration order; an empty map gives an empty list, not null.
        for (Map.Entry<String, ValueObject> entry : occupancyData.entrySet()) {
            // A fresh object is built rather than reusing the entry's value, so each row carries
            // just these three fields.
            ValueObject valueObject = new ValueObject("BatteryTpOccupancy");
            valueObject.setFieldValue(ControlBizMetafield.BATTERY_LANE_ID, entry.getKey());
            valueObject.setFieldValue(ControlBizMetafield.BATTERY_LANE_AVAILABLE, entry.getValue().getFieldValue(ControlBizMetafield.BATTERY_LANE_AVAILABLE));
            valueObject.setFieldValue(ControlBizMetafield.BATTERY_LANE_REASON, entry.getValue().getFieldValue(ControlBizMetafield.BATTERY_LANE_REASON));
            valueObjects.add(valueObject);
        }

        return valueObjects;
    }
}
