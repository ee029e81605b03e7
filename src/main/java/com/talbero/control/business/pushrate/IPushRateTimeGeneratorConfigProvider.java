package com.talbero.control.business.pushrate;

import com.google.common.collect.Table;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.pushrate.reader.IPushRateTimeGeneratorDataProviderComponent;
import com.talbero.optimization.portal.api.IConfigurationProvider;

import java.util.List;

/**
 * Configuration of the push rate time generator.
 */
public interface IPushRateTimeGeneratorConfigProvider extends IConfigurationProvider {
    /** @return the data provider components */
    List<IPushRateTimeGeneratorDataProviderComponent> getDataProviderComponents();

    /** @return whether to allow the push rate time adjustment */
    boolean allowPushRateTimeAdjustment();

    /** @return the maximum number of load moves to adjust */
    int maxLoadMovesToAdjust();

    /** @return the relative offset of the adjusted moves, in seconds */
    int relativeOffsetForAdjustedMovesInSecs();

    /** @return the post adjustment offset */
    Table<String, WiMoveKindEnum, Integer> getPostAdjustmentOffset();

    /** @return the pow move kind adjustment count */
    Table<String, WiMoveKindEnum, Integer> getPowMoveKindAdjustmentCount();

    /** @return whether to adjust ash backreach availability */
    boolean shouldAdjustAshBackreachAvailability();
}
