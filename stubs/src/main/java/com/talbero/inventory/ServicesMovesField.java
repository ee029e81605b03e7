/*
 * Holds metafield ids for move event fields, each built once from its field name through
 * MetafieldIdFactory.
 */
package com.talbero.inventory;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's metafield ids of its move events: only the ids this module uses. */
public final class ServicesMovesField {

    /** The mveTimeCarryCheDispatch field. */
    public static final MetafieldId MVE_TIME_CARRY_CHE_DISPATCH = MetafieldIdFactory.valueOf("mveTimeCarryCheDispatch");
    /** The mveTimeCarryCheFetchReady field. */
    public static final MetafieldId MVE_TIME_CARRY_CHE_FETCH_READY = MetafieldIdFactory.valueOf("mveTimeCarryCheFetchReady");
    /** The mveTimeCarryChePutReady field. */
    public static final MetafieldId MVE_TIME_CARRY_CHE_PUT_READY = MetafieldIdFactory.valueOf("mveTimeCarryChePutReady");
    /** The mveTimeCarryComplete field. */
    public static final MetafieldId MVE_TIME_CARRY_COMPLETE = MetafieldIdFactory.valueOf("mveTimeCarryComplete");
    /** The mveTimeDischarge field. */
    public static final MetafieldId MVE_TIME_DISCHARGE = MetafieldIdFactory.valueOf("mveTimeDischarge");
    /** The mveTimeDispatch field. */
    public static final MetafieldId MVE_TIME_DISPATCH = MetafieldIdFactory.valueOf("mveTimeDispatch");
    /** The mveTimeFetch field. */
    public static final MetafieldId MVE_TIME_FETCH = MetafieldIdFactory.valueOf("mveTimeFetch");
    /** The mveTimePut field. */
    public static final MetafieldId MVE_TIME_PUT = MetafieldIdFactory.valueOf("mveTimePut");
    /** The mveUfv field. */
    public static final MetafieldId MVE_UFV = MetafieldIdFactory.valueOf("mveUfv");

    private ServicesMovesField() {
    }
}
