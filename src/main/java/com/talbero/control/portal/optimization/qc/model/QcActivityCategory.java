package com.talbero.control.portal.optimization.qc.model;

import com.google.common.base.Function;
import com.talbero.argo.business.atoms.CaPositioningEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.portal.optimization.AbstractIndexableObject;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.util.BizViolation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * QC activity category. For each category separate config is kept.
 */
public class QcActivityCategory extends AbstractIndexableObject implements IQcActivityCategory {

    private final String _name; // name of this category

    private final Serializable _craneDelayTypeGkey; // crane delay type gkey

    private final CaPositioningEnum _caPositioningEnum; // positioning type

    private final Class<? extends HibernatingEntity> _anchorEntityClass; // anchor entity

    /**
     * Transient, so it is not serialized and is null after deserialization. createActivity on a
     * deserialized instance therefore always ends in a BizViolation.
     */
    private transient Function<Serializable, IQcActivity> _activityFactoryMethod; // can configure activity for each category

    /**
     * Constructor.
     *
     * @param inName Name.
     * @param inCaPositioningEnum Positioning type.
     * @param inAnchorEntityClass Anchor entity.
     * @param inActivityFactoryMethod Activity factory method for category.
     * @param inCraneDelayTypeGkey Crane delay type gkey.
     */
    public QcActivityCategory(@NotNull String inName,
                              @NotNull CaPositioningEnum inCaPositioningEnum,
                              @NotNull Class<? extends HibernatingEntity> inAnchorEntityClass,
                              @NotNull Function<Serializable, IQcActivity> inActivityFactoryMethod,
                              @Nullable Serializable inCraneDelayTypeGkey) {
        _name = checkNotNull(inName);
        // Only the delay type gkey may be null. Every other argument is checked and throws
        // NullPointerException when null.
        _craneDelayTypeGkey = inCraneDelayTypeGkey;
        _anchorEntityClass = checkNotNull(inAnchorEntityClass);
        _caPositioningEnum = checkNotNull(inCaPositioningEnum);
        _activityFactoryMethod = checkNotNull(inActivityFactoryMethod);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public Serializable getGkey() {
        // The name also serves as the gkey, so two categories with the same name have the same
        // key.
        return _name;
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public String getNameKey() {
        return _name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public IQcActivity createActivity(@NotNull Serializable inAnchorEntityGkey) throws BizViolation {
        // Every failure ends in the same BizViolation. A factory exception, including the one from
        // a null factory after deserialization, is wrapped here. A null result falls through to
        // the throw below.
        try {
            IQcActivity activity = _activityFactoryMethod.apply(checkNotNull(inAnchorEntityGkey));
            if (activity != null) {
                // The back-reference is set before returning, so the activity always knows its
                // category.
                activity.setActivityCategory(this);
                return activity;
            }
        } catch (Exception e) {
            throw new BizViolation(ControlPropertyKeys.QC_SCHEDULER_INVALID_CRANE_ACTIVITY_ANCHOR, e, null, null,
                    new Object[]{inAnchorEntityGkey, _name});
        }

        throw BizViolation.create(ControlPropertyKeys.QC_SCHEDULER_INVALID_CRANE_ACTIVITY_ANCHOR, null,
                inAnchorEntityGkey, _name);
    }

    /**
     * For deserialization; the factory method is transient and is not restored.
     */
    private void readObject(ObjectInputStream inInputStream) throws IOException, ClassNotFoundException {
        inInputStream.defaultReadObject();
        _activityFactoryMethod = null;
    }

    /**
     * Returns assigned delay type gkey. If not set returns {@code null}.
     */
    @Nullable
    @Override
    public Serializable getCraneDelayTypeGkey() {
        return _craneDelayTypeGkey;
    }

    @NotNull
    @Override
    public CaPositioningEnum getPositioningType() {
        return _caPositioningEnum;
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public Class<? extends HibernatingEntity> applicableAnchorEntityClass() {
        return _anchorEntityClass;
    }

    @Override
    public String toString() {
        // Leaves out the anchor class and the factory.
        return "QcActivityCategory{" +
                "_name=" + _name +
                ", _caPositionType=" + _caPositioningEnum +
                ", _craneDelayTypeGkey=" + _craneDelayTypeGkey +
                '}';
    }
}
