package com.talbero.spatial.business.model;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.KeyValuePair;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateIntf;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.spatial.business.atoms.BinNameTypeEnum;
import com.talbero.spatial.util.GeoPoint;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the host platform's bin (a node of the spatial bin model): only what this module calls.
 * A bin's level is its depth in the model (the model itself is level 1) unless a level is stored; descendants are
 * the stored bins whose chain of parents reaches this one.
 */
public abstract class AbstractBin extends AbstractBinHbr {

    /** The mean earth radius in metres. */
    private static final double EARTH_RADIUS_M = 6_371_008.8;

    /** Centimetres in a metre. */
    private static final double CM_PER_METRE = 100.0;

    /** @return whether the bin is an instance of the given bin class */
    public static boolean isBinInstanceOf(@Nullable final AbstractBin inBin, @NotNull final Class<?> inBinClass) {
        return inBin != null && inBinClass.isInstance(inBin);
    }

    /**
     * Deletes the bin with the given key and the bins below it.
     *
     * @param inBinGkey the bin's key
     * @param inFlush whether the deletes are flushed at once
     */
    public static void deleteBinAndOwnedObjects(@NotNull final Serializable inBinGkey, final boolean inFlush) {
        HibernateApi hibernateApi = HibernateApi.getInstance();
        AbstractBin bin = hibernateApi.get(AbstractBin.class, inBinGkey);
        if (bin == null) {
            return;
        }
        for (AbstractBin descendant : bin.findAllDescendants()) {
            hibernateApi.delete(descendant);
        }
        hibernateApi.delete(bin);
        if (inFlush) {
            hibernateApi.flush();
        }
    }

    /**
     * @param inAncestorBinGkeys the keys of the ancestor bins
     * @param inBinField the field of the queried entity that holds its bin
     * @return a predicate that holds where the bin in the field is one of the given bins or lies below one of them
     */
    @NotNull
    public static PredicateIntf buildAncestorBinPredicate(@NotNull final Collection<? extends Serializable> inAncestorBinGkeys,
                                                         @NotNull final MetafieldId inBinField) {
        return new AncestorBinPredicate(inBinField, inAncestorBinGkeys);
    }

    /** Records the ancestors of every bin below the bin with the given key (the ancestors follow the parents; nothing is kept apart). */
    public static void generateBinAncestorsForAllDescendants(@NotNull final Serializable inBinGkey, @Nullable final MessageCollector inMessageCollector) {
        AbstractBin bin = HibernateApi.getInstance().get(AbstractBin.class, inBinGkey);
        if (bin != null) {
            bin.generateBinAncestors();
        }
    }

    /** Records the ancestors of this bin (the ancestors follow the parents; nothing is kept apart). */
    public void generateBinAncestors() {
        // ancestors are worked out from the parent chain whenever they are asked for
    }

    /** @return the level of the bin in its model: the stored one, else its depth (the model is level 1) */
    @Override
    public Long getAbnBinLevel() {
        if (super.getAbnBinLevel() != null) {
            return super.getAbnBinLevel();
        }
        return getAbnParentBin() == null ? 1L : getAbnParentBin().getAbnBinLevel() + 1L;
    }

    /** @return the level of the bin in its model */
    public long getBinLevel() {
        return getAbnBinLevel();
    }

    /** @return this bin or its ancestor at the given level, or null */
    @Nullable
    public AbstractBin findAncestorBinAtLevel(final long inLevel) {
        for (AbstractBin bin = this; bin != null; bin = bin.getAbnParentBin()) {
            if (bin.getBinLevel() == inLevel) {
                return bin;
            }
        }
        return null;
    }

    /** @return whether the given bin is this one or lies above it */
    public boolean isBinOrAncestor(@Nullable final Serializable inBinGkey) {
        for (AbstractBin bin = this; bin != null; bin = bin.getAbnParentBin()) {
            if (bin.getPrimaryKey() != null && bin.getPrimaryKey().equals(inBinGkey)) {
                return true;
            }
        }
        return false;
    }

    /** @return the stored bins below this one */
    @NotNull
    public List<AbstractBin> findAllDescendants() {
        List<AbstractBin> result = new ArrayList<>();
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("AbstractBin"))) {
            AbstractBin bin = (AbstractBin) found;
            if (bin != this && bin.getAbnParentBin() != null && bin.getAbnParentBin().isBinOrAncestor(getPrimaryKey())) {
                result.add(bin);
            }
        }
        return result;
    }

    /** @return the keys of the bins below this one (the context does not narrow them) */
    @NotNull
    public List<Serializable> findAllDescendantBinGkeys(@Nullable final BinContext inBinContext) {
        List<Serializable> result = new ArrayList<>();
        for (AbstractBin bin : findAllDescendants()) {
            result.add(bin.getPrimaryKey());
        }
        return result;
    }

    /** @return the bins below this one of the given type */
    @NotNull
    public List<AbstractBin> findDescendantsOfBinType(@Nullable final BinType inBinType) {
        List<AbstractBin> result = new ArrayList<>();
        for (AbstractBin bin : findAllDescendants()) {
            if (inBinType == null || inBinType.equals(bin.getAbnBinType())) {
                result.add(bin);
            }
        }
        return result;
    }

    /** @return the identities of the bins below this one of the given type */
    @NotNull
    public List<BinIdentity> findDescendantBinIdentitiesOfBinType(@Nullable final BinType inBinType) {
        List<BinIdentity> result = new ArrayList<>();
        for (AbstractBin bin : findDescendantsOfBinType(inBinType)) {
            result.add(new BinIdentity(bin.getAbnGkey(), bin.getAbnName()));
        }
        return result;
    }

    /** @return the bin below this one with the given name and type, or null */
    @Nullable
    public AbstractBin findDescendantBinByNameAndType(@NotNull final String inName, @Nullable final BinContext inBinContext, @Nullable final BinType inBinType) {
        for (AbstractBin bin : findDescendantsOfBinType(inBinType)) {
            if (inName.equals(bin.getAbnName())) {
                return bin;
            }
        }
        return null;
    }

    /** @return the key of the bin below this one with the given name and type, or null */
    @Nullable
    public Long findDescendantBinGkeyByNameAndType(@NotNull final String inName, @Nullable final BinContext inBinContext, @Nullable final BinType inBinType) {
        AbstractBin bin = findDescendantBinByNameAndType(inName, inBinContext, inBinType);
        return bin == null ? null : bin.getAbnGkey();
    }

    /**
     * @param inSlot a slot string: a bin name, perhaps followed by "." and a tier
     * @return the bin below this one that the slot names, or null
     */
    @Nullable
    public AbstractBin findDescendantBinFromInternalSlotString(@Nullable final String inSlot, @Nullable final BinContext inBinContext) {
        if (inSlot == null) {
            return null;
        }
        AbstractBin bin = findDescendantBinByNameAndType(inSlot, inBinContext, null);
        int dot = inSlot.lastIndexOf('.');
        if (bin == null && dot > 0) {
            bin = findDescendantBinByNameAndType(inSlot.substring(0, dot), inBinContext, null);
        }
        return bin;
    }

    /** @return a query of the bins below this one (the context does not narrow them; the flag is kept for callers) */
    @NotNull
    public DomainQuery getAllDescendantBinsDq(@Nullable final BinContext inBinContext, final boolean inIncludeInactive) {
        return QueryUtils.createDomainQuery("AbstractBin").addDqPredicate(isAncestorBinPredicate());
    }

    /** @return a predicate on bins that holds for the bins below this one */
    @NotNull
    public PredicateIntf isAncestorBinPredicate() {
        return new DescendantBinPredicate(getPrimaryKey());
    }

    /** @return the name of the given kind (standard or alternate) */
    @Nullable
    public String getBinName(@Nullable final BinNameTypeEnum inNameType) {
        return BinNameTypeEnum.ALTERNATE.equals(inNameType) && getAbnNameAlt() != null ? getAbnNameAlt() : getAbnName();
    }

    /** @return the bin's internal name of the given kind: the name that slot strings use for it (here, its name of that kind) */
    @Nullable
    public String computeInternalBinName(@Nullable final BinNameTypeEnum inNameType) {
        return getBinName(inNameType);
    }

    /** @return the name of the given kind followed by "." and the tier */
    @NotNull
    public String getBinNameWithTier(@Nullable final BinNameTypeEnum inNameType, @Nullable final String inTier) {
        return inTier == null || inTier.isEmpty() ? String.valueOf(getBinName(inNameType)) : getBinName(inNameType) + "." + inTier;
    }

    /** @return the names of this bin and its ancestors below the model, from the top, joined by ".", then the tier */
    @NotNull
    public String getUiFullPositionWithTier(@Nullable final BinNameTypeEnum inNameType, @Nullable final String inTier) {
        StringBuilder position = new StringBuilder();
        for (AbstractBin bin = this; bin != null && bin.getAbnParentBin() != null; bin = bin.getAbnParentBin()) {
            position.insert(0, position.length() == 0 ? bin.getBinName(inNameType) : bin.getBinName(inNameType) + ".");
        }
        if (inTier != null && !inTier.isEmpty()) {
            position.append('.').append(inTier);
        }
        return position.toString();
    }

    /** @return the name of the given tier */
    public String getTierName(final long inTier) {
        return String.valueOf(inTier);
    }

    /** @return the centre of the bin's outline, or null without one */
    @Nullable
    public Point getXYPoint() {
        return getAbnPolygon() == null ? null : getAbnPolygon().getCentroid();
    }

    /** Sets the bin's outline. */
    public void updateBinPolygon(@Nullable final Geometry inPolygon) {
        setAbnPolygon(inPolygon);
    }

    /** Sets the latitude of the geodetic anchor. */
    public void updateGeodeticAnchorLatitude(@Nullable final Double inValue) {
        setAbnGeodeticAnchorLatitude(inValue);
    }

    /** Sets the longitude of the geodetic anchor. */
    public void updateGeodeticAnchorLongitude(@Nullable final Double inValue) {
        setAbnGeodeticAnchorLongitude(inValue);
    }

    /** Sets the orientation of the geodetic anchor. */
    public void updateGeodeticAnchorOrientation(@Nullable final Double inValue) {
        setAbnGeodeticAnchorOrientation(inValue);
    }

    /** Adds references to the bins below this one, deepest first, and then to this bin (the flag is kept for callers). */
    public void addOwnedObjectKeysToListInDeleteOrder(@NotNull final List<HibernatingObjRef> inKeys, final boolean inIncludeOwnedEntities) {
        List<AbstractBin> descendants = findAllDescendants();
        descendants.sort((inFirst, inSecond) -> Long.compare(inSecond.getBinLevel(), inFirst.getBinLevel()));
        for (AbstractBin bin : descendants) {
            inKeys.add(new HibernatingObjRef(bin.getClass(), bin.getPrimaryKey()));
        }
        inKeys.add(new HibernatingObjRef(getClass(), getPrimaryKey()));
    }

    /** Refreshes the bin's cached names (the names are read directly, so there is nothing to refresh). */
    public void updateCachedBinName() {
        // names are not cached apart from the bin
    }

    /**
     * @param inXYPoint a point of this model in centimetres from the geodetic anchor, x along and y across the anchor's orientation
     * @return the latitude and longitude of the point (a spherical earth, the orientation in degrees clockwise from north), or null
     * without an anchor
     */
    @Nullable
    public GeoPoint getGeoPointFromXYPoint(@Nullable final Point inXYPoint) {
        if (inXYPoint == null || getAbnGeodeticAnchorLatitude() == null || getAbnGeodeticAnchorLongitude() == null) {
            return null;
        }
        double orientation = Math.toRadians(getAbnGeodeticAnchorOrientation() == null ? 0.0 : getAbnGeodeticAnchorOrientation());
        double xMetres = inXYPoint.getX() / CM_PER_METRE;
        double yMetres = inXYPoint.getY() / CM_PER_METRE;
        double eastMetres = xMetres * Math.cos(orientation) + yMetres * Math.sin(orientation);
        double northMetres = -xMetres * Math.sin(orientation) + yMetres * Math.cos(orientation);
        double latitude = getAbnGeodeticAnchorLatitude() + Math.toDegrees(northMetres / EARTH_RADIUS_M);
        double longitude = getAbnGeodeticAnchorLongitude()
                           + Math.toDegrees(eastMetres / (EARTH_RADIUS_M * Math.cos(Math.toRadians(getAbnGeodeticAnchorLatitude()))));
        return new GeoPoint(latitude, longitude);
    }

    /** Drops the references the bin holds before it is deleted (the in-memory store keeps no foreign-key constraints to clear). */
    public void clearFKRefsBeforeDelete() {
        // nothing to clear without a database
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getAbnGkey() + ":" + getAbnName() + "]";
    }

    /** Holds where the bin in a field (a bin or a bin key) is one of the given bins or lies below one of them. */
    private static final class AncestorBinPredicate implements PredicateIntf {

        private final MetafieldId _binField;
        private final Set<Serializable> _ancestorGkeys;

        AncestorBinPredicate(@NotNull final MetafieldId inBinField, @NotNull final Collection<? extends Serializable> inAncestorGkeys) {
            _binField = inBinField;
            _ancestorGkeys = new HashSet<>(inAncestorGkeys);
        }

        @NotNull
        @Override
        public KeyValuePair[] getFieldValues() {
            return new KeyValuePair[]{new KeyValuePair(_binField, _ancestorGkeys)};
        }

        @NotNull
        @Override
        public String toHqlString(@NotNull final String inAlias) {
            return "binAncestorIn(" + inAlias + "." + _binField.getQualifiedId() + ", ?)";
        }

        @Override
        public boolean isSatisfiedBy(@NotNull final ValueSource inValueSource) {
            Object value = inValueSource.getFieldValue(_binField);
            AbstractBin bin = value instanceof AbstractBin ? (AbstractBin) value
                    : value instanceof Serializable ? HibernateApi.getInstance().get(AbstractBin.class, (Serializable) value) : null;
            for (Serializable gkey : _ancestorGkeys) {
                if (bin != null && bin.isBinOrAncestor(gkey)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Holds for the bins that lie below the given bin. */
    private static final class DescendantBinPredicate implements PredicateIntf {

        private final Serializable _ancestorGkey;

        DescendantBinPredicate(@Nullable final Serializable inAncestorGkey) {
            _ancestorGkey = inAncestorGkey;
        }

        @NotNull
        @Override
        public KeyValuePair[] getFieldValues() {
            return new KeyValuePair[0];
        }

        @NotNull
        @Override
        public String toHqlString(@NotNull final String inAlias) {
            return "binDescendantOf(" + inAlias + ", ?)";
        }

        @Override
        public boolean isSatisfiedBy(@NotNull final ValueSource inValueSource) {
            if (!(inValueSource instanceof AbstractBin)) {
                return false;
            }
            AbstractBin parent = ((AbstractBin) inValueSource).getAbnParentBin();
            return parent != null && parent.isBinOrAncestor(_ancestorGkey);
        }
    }
}
