/*
 * Holds the details of one unit position update: the unit and CAS references, the user context,
 * the crane name and lift mode, and two positions. The new position and the previous position are
 * each split into location type, location, block, row, column and tier. The constructor stores
 * every argument as given, and each getter returns its stored value unchanged. No setters are
 * declared, so the values set at construction are the ones callers read.
 */
package com.talbero.control.eci.api;

import com.talbero.framework.portal.UserContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UnitPositionUpdatedParms implements IUnitPositionUpdatedParms {

	public UnitPositionUpdatedParms(
			@Nullable String inUnitId,
			@NotNull String inCasUnitReference, @NotNull String inCasTransactionReference,
			@NotNull UserContext inUserContext,
			@NotNull String inCraneName, @Nullable EciCraneLiftMode inCraneLiftMode,
			@NotNull String inLocType, @NotNull String inLocation, @NotNull String inBlock, 
			@NotNull String inRow, @NotNull String inColumn, @NotNull String inTier,
			@Nullable String inPrevLocType, String inPrevLocation, String inPrevBlock,
			String inPrevRow, String inPrevColumn, String inPrevTier) {
		_unitId = inUnitId;
		_casUnitReference = inCasUnitReference;
		_casTransactionRefrence = inCasTransactionReference;
		_userContext = inUserContext;
		_craneName = inCraneName;
		_craneLiftMode = inCraneLiftMode;
		_locType = inLocType;
		_location = inLocation;
		_block = inBlock;
		_row = inRow;
		_column = inColumn;
		_tier = inTier;
		_prevLocType = inPrevLocType;
		_prevLocation = inPrevLocation;
		_prevBlock = inPrevBlock;
		_prevRow = inPrevRow;
		_prevColumn = inPrevColumn;
		_prevTier = inPrevTier;
	}

	@Override
	@Nullable
	public String getUnitId() {
		return _unitId;
	}
	
	@Override
	@NotNull
	public String getCasUnitReference() {
		return _casUnitReference;
	}

	@Override
	@NotNull
	public String getCasTransactionReference() {
		return _casTransactionRefrence;
	}
		
	@Override
	@NotNull
	public UserContext getUserContext() {
		return _userContext;
	}
	
	@Override
	@NotNull
	public String getCraneName() {
		return _craneName;
	}

	@Override
	@Nullable
	public EciCraneLiftMode getContainerLiftMode() {
		return _craneLiftMode;
	}

	@Override
	@NotNull
	public String getUnitUpdatedPositionLocType() {
		return _locType;
	}
	
	@Override
	@NotNull
	public String getUnitUpdatedPositionLocation() {
		return _location;
	}
	
	@Override
	@NotNull
	public String getUnitUpdatedPositionBlock() {
		return _block;
	}
	
	@Override
	@NotNull
	public String getUnitUpdatedPositionRow() {
		return _row;
	}
	
	@Override
	@NotNull
	public String getUnitUpdatedPositionColumn() {
		return _column;
	}
	
	@Override
	@NotNull
	public String getUnitUpdatedPositionTier() {
		return _tier;
	}
	
	@Override
	@Nullable
	public String getUnitPrevPositionLocType() {
		return _prevLocType;
	}
	
	/**
	 * The previous-position getters below carry no nullability annotation and return whatever the
	 * constructor received, including null.
	 */
	@Override
	public String getUnitPrevPositionLocation() {
		return _prevLocation;
	}
	
	@Override
	public String getUnitPrevPositionBlock() {
		return _prevBlock;
	}
	
	@Override
	public String getUnitPrevPositionRow() {
		return _prevRow;
	}
	
	@Override
	public String getUnitPrevPositionColumn() {
		return _prevColumn;
	}
	
	@Override
	public String getUnitPrevPositionTier() {
		return _prevTier;
	}

	/**
	 * Each field is assigned only in the constructor.
	 */
	private String	_unitId;
	private String	_casUnitReference;
	private String	_casTransactionRefrence;
	private UserContext _userContext;
	private String	_craneName;
	private String  _craneEventType;
	private String  _craneTrolleyType;
	private EciCraneLiftMode _craneLiftMode;
	private String _locType;
	private String _location;
	private String _block;
	private String _row;
	private String _column;
	private String _tier;
	private String _prevLocType;
	private String _prevLocation;
	private String _prevBlock;
	private String _prevRow;
	private String _prevColumn;
	private String _prevTier;
}
