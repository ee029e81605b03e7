/*
 * Supplies the default push rate settings: the ordered chain of data provider components that fill
 * the model, fixed adjustment values, and empty per-key offset tables. The data provider runs the
 * returned components one after another in list order. The solve strategy hands this provider to
 * each offset calculator it builds. Every method is public and non-final, so a subclass can
 * replace the chain or any single setting and keep the rest.
 */
package com.talbero.control.business.pushrate;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.pushrate.reader.IPushRateTimeGeneratorDataProviderComponent;
import com.talbero.control.business.pushrate.reader.PushRatePostAdjustmentOffsetProviderComponent;
import com.talbero.control.business.pushrate.reader.PushRateTimeAdjustmentProvider;
import com.talbero.control.business.pushrate.reader.PushRateTimeCraneActivityFinder;
import com.talbero.control.business.pushrate.reader.PushRateTimePowFinder;
import com.talbero.control.business.pushrate.reader.PushRateTimePowStartOffsetCalculator;
import com.talbero.control.business.pushrate.reader.PushRateTimeWiFilterComponent;
import com.talbero.control.business.pushrate.reader.PushRateTimeWiProviderComponent;
import com.talbero.control.business.pushrate.reader.PushRateTimeWsDispDisallowedRangeCalculator;
import com.talbero.control.business.pushrate.reader.PushRateTimeWsEffectiveStartTimeCalculator;
import com.talbero.control.business.pushrate.reader.PushRateYardWiSorterComponent;
import com.talbero.external.optimization.AbstractConfigurationProvider;

import java.util.ArrayList;
import java.util.List;

public class BasePushRateTimeGeneratorConfigProvider extends AbstractConfigurationProvider implements IPushRateTimeGeneratorConfigProvider {

    @Override
    public List<IPushRateTimeGeneratorDataProviderComponent> getDataProviderComponents() {
        // A new list and new component instances are built on each call, so no component state
        // carries from one model build to the next, and a caller may change the list without
        // affecting later calls.
        List<IPushRateTimeGeneratorDataProviderComponent> dataProviderComponents = new ArrayList<>();
        // Order matters: the data provider runs these in exactly this sequence against one shared
        // context, so moving an entry changes what the context holds when each later component
        // runs.
        dataProviderComponents.add(new PushRateTimePowFinder());
        dataProviderComponents.add(new PushRateTimeWiProviderComponent());
        dataProviderComponents.add(new PushRateTimeWiFilterComponent());
        dataProviderComponents.add(new PushRateYardWiSorterComponent());
        dataProviderComponents.add(new PushRateTimeWsEffectiveStartTimeCalculator());
        dataProviderComponents.add(new PushRateTimeCraneActivityFinder());
        dataProviderComponents.add(new PushRateTimePowStartOffsetCalculator());
        dataProviderComponents.add(new PushRateTimeAdjustmentProvider());
        dataProviderComponents.add(new PushRateTimeWsDispDisallowedRangeCalculator());
        dataProviderComponents.add(new PushRatePostAdjustmentOffsetProviderComponent());

        return dataProviderComponents;
    }

    @Override
    public boolean allowPushRateTimeAdjustment() {
        return true;
    }

    @Override
    public int maxLoadMovesToAdjust() {
        return 3;
    }

    @Override
    public int relativeOffsetForAdjustedMovesInSecs() {
        return 10;
    }

    @Override
    public Table<String, WiMoveKindEnum, Integer> getPostAdjustmentOffset() {
        // Each call returns a fresh, empty, mutable Guava table; a lookup by any String and move
        // kind gets null, so the default defines no post-adjustment offsets.
        return HashBasedTable.create();
    }

    @Override
    public Table<String, WiMoveKindEnum, Integer> getPowMoveKindAdjustmentCount() {
        // Also empty on each call, so no pair of key and move kind has an adjustment count unless
        // a subclass fills one in.
        return HashBasedTable.create();
    }

    @Override
    public boolean shouldAdjustAshBackreachAvailability() {
        return false;
    }

}
