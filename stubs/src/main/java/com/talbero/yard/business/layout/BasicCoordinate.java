package com.talbero.yard.business.layout;

import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.util.AffineTransformation;

/** Stand-in for the host platform's plain yard coordinate: only what this module calls. */
public class BasicCoordinate extends BasicBlockRange implements ICoordinate {

    private Long _binGkey;
    private final double _xCoord;
    private final double _yCoord;

    /** Creates the coordinate of the range at the origin of the plane. */
    public BasicCoordinate(final IBlockRange inRange) {
        this(inRange, 0.0d, 0.0d);
    }

    /** Creates the coordinate of the range at the given point. */
    public BasicCoordinate(final IBlockRange inRange, final double inXCoord, final double inYCoord) {
        super(inRange);
        _xCoord = inXCoord;
        _yCoord = inYCoord;
        if (inRange instanceof ICoordinate) {
            _binGkey = ((ICoordinate) inRange).getBinGkey();
        }
    }

    private BasicCoordinate(final String inBlockName, final int inFirstBay, final int inLastBay, final int inFirstCell, final int inLastCell,
                            final int inFirstTier, final int inLastTier, final TZBlockAssociationEnum inTz, final Long inBinGkey,
                            final double inXCoord, final double inYCoord) {
        super(inBlockName, inFirstBay, inLastBay, inFirstCell, inLastCell, inFirstTier, inLastTier, inTz);
        _binGkey = inBinGkey;
        _xCoord = inXCoord;
        _yCoord = inYCoord;
    }

    @Override
    public Long getBinGkey() {
        return _binGkey;
    }

    @Override
    public void setBinGkey(final Long inBinGkey) {
        _binGkey = inBinGkey;
    }

    @Override
    public double getXCoord() {
        return _xCoord;
    }

    @Override
    public double getYCoord() {
        return _yCoord;
    }

    @Override
    public ICoordinate transform(final AffineTransformation inTransformation) {
        Coordinate moved = new Coordinate();
        inTransformation.transform(new Coordinate(_xCoord, _yCoord), moved);
        return new BasicCoordinate(getBlockName(), getFirstBayIndex(), getLastBayIndex(), getFirstCellIndex(), getLastCellIndex(),
                                   getFirstTierIndex(), getLastTierIndex(), getTzAssociation(), _binGkey, moved.x, moved.y);
    }

    @Override
    public ICoordinate withTier(final int inTier) {
        return new BasicCoordinate(getBlockName(), getFirstBayIndex(), getLastBayIndex(), getFirstCellIndex(), getLastCellIndex(),
                                   inTier, inTier, getTzAssociation(), _binGkey, _xCoord, _yCoord);
    }
}
