/*
 * Describes one crane activity: when it may start, when it is due, how long it takes, the category
 * it belongs to, and for each move the states it touches, with the kind of incidence for each
 * state. The crane activity gkey may be null.
 */
package com.talbero.control.portal.optimization.qc.model;

import com.talbero.control.portal.optimization.IIndexableObject;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IQcActivity extends IIndexableObject
{

	@NotNull
	Date getActivityReadyTime();

	@NotNull
	Date getActivityDueTime();

	int getActivityDuration();


	@NotNull
	public IQcActivityCategory getActivityCategory();

	public void setActivityCategory(@NotNull IQcActivityCategory inCategory);


	@NotNull
	// a subset of the move states
	Map<QcMoveState , QcActivityIncedenceType> getIncidenceTypes(@NotNull IQcMove inMove);

	@Nullable
	Serializable getCraneActivityGkey();
}
