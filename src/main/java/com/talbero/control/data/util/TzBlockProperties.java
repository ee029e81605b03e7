/*
 * Extends the block settings with what a transfer zone needs: its association with the block, the
 * allowed move kinds, and whether its first row holds racks. AscBlockBuilder passes these to TZ
 * creation and reads the rack flag only for the landside TZ.
 */
package com.talbero.control.data.util;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TzBlockProperties extends AscBlockProperties {

	public TzBlockProperties(FieldChanges inBlockChanges, FieldChanges inSectionChanges, int inFirstRow, int inLastRow, int inFirstColumn, int inLastColumn, TZBlockAssociationEnum inTZBlockAssociationEnum, WiMoveKindEnum[] inAllowedMoveKinds, boolean inInFirstRowRacks) {
		super(inBlockChanges, inSectionChanges, inFirstRow, inLastRow, inFirstColumn, inLastColumn);
		_tzAssociation = inTZBlockAssociationEnum;
		// Arrays.asList wraps the caller's array rather than copying it. Later changes to that
		// array show through, and a null array throws.
		_moveKindsAllowed = Arrays.asList(inAllowedMoveKinds);
		_firstRowRacks = inInFirstRowRacks;
	}

	public TZBlockAssociationEnum getTzAssociation() {
		return _tzAssociation;
	}

	/**
	 * Returns a read-only view, while the array getter below builds a new array on each call.
	 */
	public List<WiMoveKindEnum> getMoveKindsAllowed() {
		return Collections.unmodifiableList(_moveKindsAllowed);
	}

	public WiMoveKindEnum[] getMoveKindsAllowedArray() {
		return _moveKindsAllowed.toArray(new WiMoveKindEnum[_moveKindsAllowed.size()]);
	}

	public boolean isFirstRowRacks() {
		return _firstRowRacks;
	}

	private TZBlockAssociationEnum _tzAssociation;
	private List<WiMoveKindEnum> _moveKindsAllowed;
	private boolean _firstRowRacks;

}
