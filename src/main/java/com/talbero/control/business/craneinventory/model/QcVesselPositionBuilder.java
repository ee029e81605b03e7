/*
 * Gives a position on the vessel as text: VESSEL, then the dot delimiter shared with
 * QcPositionBuilder, then the stored position on the vessel, so a stored value X yields VESSEL.X.
 */
package com.talbero.control.business.craneinventory.model;

import com.talbero.framework.util.typedkey.BasePropertyBuilder;
import com.talbero.framework.util.typedkey.TypedKey;

public class QcVesselPositionBuilder extends BasePropertyBuilder<QcPositionBuilder> implements IQcPosition {

    static final TypedKey<String>               POS_ON_VESSEL        = TypedKey.stringKey("POS_ON_VESSEL");

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEciQcPosition() {
        return "VESSEL" + QcPositionBuilder.POS_DELIMITER +this.<String>getValue(POS_ON_VESSEL);
    }

}
