package com.talbero.control.business.agv;

import com.vividsolutions.jts.geom.Geometry;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * Stack data for a TZ bin
 */

public class AhtTzStack {

    /**
     * Stores the values as given, with no null checks. The polygon, owning block gkey and owning
     * block name may be null.
     */
    public AhtTzStack(Serializable inGkey,
               String inBinName,
               Serializable inSectionGkey,
               String inSectionName,
               Long inColumnIndex,
               Long inRowIndex,
               Geometry inBinPolygon,
               Serializable inOwningBlockGkey,
               String inOwningBlockName,
               String inBinType) {
        _gkey = inGkey;
        _binName = inBinName;
        _sectionGkey = inSectionGkey;
        _sectionName = inSectionName;
        _columnIndex = inColumnIndex;
        _rowIndex = inRowIndex;
        _binPolygon = inBinPolygon;
        _owningBlockGkey = inOwningBlockGkey;
        _owningBlockName = inOwningBlockName;
        _binType = inBinType;
    }
    /**
     * GKey of the ABN bin
     */
    public Serializable getPrimaryKey() {
        return _gkey;
    }

    /**
     * ABN name
     */
    public String getAbnName() {
        return _binName;
    }

    /**
     * ABN Section gkey it belongs to
     */
    public Serializable getSectionGkey() {
        return _sectionGkey;
    }

    /**
     * ABN Section name
     */
    public String getSectionName() {
        return _sectionName;
    }

    /**
     * index of the column where the bin is in the section
     */
    public Long getColumnIndex() {
        return _columnIndex;
    }

    /**
     * index of the row where the bin is in the section
     */
    public Long getRowIndex() {
        return _rowIndex;
    }

    /**
     * Polygon/Shape representing the bin's location within the yard
     */
    @Nullable
    public Geometry getBinPolygon() {
        return _binPolygon;
    }

    /**
     * Owning block name
     */
    @Nullable
    public String getOwningBlockName() {
        return _owningBlockName;
    }

    /**
     * Owning block gkey
     */
    @Nullable
    public Serializable getOwningBlockGkey() {
        return _owningBlockGkey;
    }

    /**
     * Bin type
     */
    public String getBinType() {
        return _binType;
    }

    /**
     * All fields are final and there are no setters, so a stack's values are fixed once it is
     * constructed.
     */
    private final Serializable _gkey;
    private final String _binName;
    private final Serializable _sectionGkey;
    private final String _sectionName;
    private final Long _columnIndex;
    private final Long _rowIndex;
    private final Geometry _binPolygon;
    private final String _owningBlockName;
    private final Serializable _owningBlockGkey;
    private final String _binType;
}
