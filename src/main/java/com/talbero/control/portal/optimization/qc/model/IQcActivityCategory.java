/*
 * Describes a kind of crane activity with its crane delay type key, which may be null, and its
 * positioning type. It builds activities anchored to an entity of the class named by
 * applicableAnchorEntityClass, and creation can fail with BizViolation.
 */
package com.talbero.control.portal.optimization.qc.model;

import com.talbero.argo.business.atoms.CaPositioningEnum;
import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IQcActivityCategory extends IIndexableObject
{
    @Nullable
    Serializable getCraneDelayTypeGkey();

	@NotNull
	CaPositioningEnum getPositioningType();

    @NotNull
    Class<? extends HibernatingEntity> applicableAnchorEntityClass();

    @NotNull
    IQcActivity createActivity( @NotNull Serializable inAnchorGkey) throws BizViolation;
}
