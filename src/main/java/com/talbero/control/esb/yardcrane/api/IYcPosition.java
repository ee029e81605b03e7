package com.talbero.control.esb.yardcrane.api;

/**
 * A position in the yard crane system: block, bay type, row, column and tier.
 */
public interface IYcPosition {

    /**
     * @return the block
     */
    String getBlock();

    /**
     * @return the bay type
     */
    String getBayType();

    /**
     * @return the row
     */
    String getRow();

    /**
     * @return the column
     */
    String getCol();

    /**
     * @return the tier
     */
    String getTier();
}
