package com.talbero.control.portal.optimization.zup.model.worker;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.portal.optimization.IIndexableObject;

/**
 * A group of resources of one equipment kind.
 */
public interface IZupResourceGroup extends IIndexableObject
{

	/**
	 * Returns the CHE kind enum.
	 */
	CheKindEnum getCheKindEnum();

	/**
	 * Returns whether the group is one of QCs.
	 */
	boolean isQc();

	/**
	 * Returns whether the group is one of AGVs.
	 */
	boolean isAgv();

	/**
	 * Returns whether the group is one of ASCs.
	 */
	boolean isAsc();

}
