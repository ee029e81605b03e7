/*
 * Describes one ASC block for AscBlockBuilder or TestDataCreator. It holds the block name plus
 * optional names for the waterside, landside and cantilever TZs, the waterside TZ group and the
 * CHE. A null name means that part is skipped. Constructors fill common combinations, and chained
 * setters fill the rest. Equality uses only the block name, so sets and maps hold one entry per
 * block name.
 */
package com.talbero.control.data.util;

public class AscBlockData {

	public AscBlockData(String inAscBlockName, String inWsTzName, String inLsTzName, String inCheName) {
		_ascBlockName = inAscBlockName;
		_wsTzName = inWsTzName;
		_lsTzName = inLsTzName;
		_cheName = inCheName;
	}

	/**
	 * The fourth argument becomes the waterside cantilever TZ name. The landside cantilever TZ can
	 * only be set with its setter.
	 */
	public AscBlockData(String inAscBlockName, String inWsTzName, String inLsTzName, String inClTzName, String inCheName) {
		_ascBlockName = inAscBlockName;
		_wsTzName = inWsTzName;
		_lsTzName = inLsTzName;
		_wsCantileverTzName = inClTzName;
		_cheName = inCheName;
	}

	public AscBlockData(String inAscBlockName, String inWsTzName, String inWsTzaGroupName, String inLsTzName, String inClTzName, String inCheName) {
		_ascBlockName = inAscBlockName;
		_wsTzName = inWsTzName;
		_wsTzaGroupName = inWsTzaGroupName;
		_lsTzName = inLsTzName;
		_wsCantileverTzName = inClTzName;
		_cheName = inCheName;
	}

	/**
	 * Only the block name is set. Every optional name starts as null until a setter fills it.
	 */
	public AscBlockData(String inAscBlockName) {
		_ascBlockName = inAscBlockName;
	}

	/**
	 * Sets the waterside name and its group together, so passing a null group clears any group set
	 * earlier.
	 */
	public AscBlockData setWsTzName(String inWsTzName, String inWsTzaGroupName) {
		_wsTzName = inWsTzName;
		_wsTzaGroupName = inWsTzaGroupName;
		return this;
	}

	public AscBlockData setLsTzName(String inLsTzName) {
		_lsTzName = inLsTzName;
		return this;
	}

	public AscBlockData setWsCantileverTzName(String inWsCantileverTzName) {
		_wsCantileverTzName = inWsCantileverTzName;
		return this;
	}

	public AscBlockData setLsCantileverTzName(String inLsCantileverTzName) {
		_lsCantileverTzName = inLsCantileverTzName;
		return this;
	}

	public AscBlockData setCheName(String inCheName) {
		_cheName = inCheName;
		return this;
	}

	public String getAscBlockName() {
		return _ascBlockName;
	}

	public String getWsTzName() {
		return _wsTzName;
	}

	public String getWsTzaGroupName() {
		return _wsTzaGroupName;
	}

	public String getLsTzName() {
		return _lsTzName;
	}

	public String getCheName() {
		return _cheName;
	}

	public String getWsCantileverTzName() {
		return _wsCantileverTzName;
	}

	public String getLsCantileverTzName() {
		return _lsCantileverTzName;
	}

	/**
	 * Only the block name is compared, so it must be non-null for equals and hashCode to work. For
	 * example, two objects named "B1" with different CHE names are equal.
	 */
	@Override
	public boolean equals(Object inObj) {
		boolean lResult = false;
		if (inObj == null || !(inObj instanceof AscBlockData))
			return lResult;

		if (this == inObj) {
			lResult = true;
		}
		else {
			lResult = _ascBlockName.equals(((AscBlockData)inObj).getAscBlockName());
		}
		return lResult;
	}

	@Override
	public int hashCode() {
		return _ascBlockName.hashCode();
	}

	private String _ascBlockName;
	private String _wsTzName;
	private String _wsTzaGroupName;
	private String _lsTzName;
	private String _lsCantileverTzName;
	private String _wsCantileverTzName;
	private String _cheName;

}
