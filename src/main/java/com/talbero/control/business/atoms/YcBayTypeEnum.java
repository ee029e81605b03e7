/*
 * Defines six bay type values, SPREADER, RMG, HIGH_ROW, LOW_ROW, HIGH_COL and LOW_COL, as
 * AtomizedEnum constants with resource keys of the form atom.YcBayTypeEnum.<key>.description and
 * .code. All static accessors forward to inherited methods with this class literal, so a value can
 * be fetched by its key string or the whole set read as a map, list or iterator.
 * getMappingClassName supplies the persistence user-type class name.
 */
package com.talbero.control.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class YcBayTypeEnum extends AtomizedEnum {

	protected YcBayTypeEnum(String inKey, String inDescriptionResKey, String inCodeResKey, String inBackgroundColor, String inForegroundColor, String inIconIdPath) {
		super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
	}

	/**
	 * Key, field name and resource key segment match for every constant; colours and icon path are
	 * empty strings.
	 */
	public static final YcBayTypeEnum SPREADER = new YcBayTypeEnum("SPREADER", "atom.YcBayTypeEnum.SPREADER.description", "atom.YcBayTypeEnum.SPREADER.code", "", "", "");
	public static final YcBayTypeEnum RMG = new YcBayTypeEnum("RMG", "atom.YcBayTypeEnum.RMG.description", "atom.YcBayTypeEnum.RMG.code", "", "", "");
	public static final YcBayTypeEnum HIGH_ROW = new YcBayTypeEnum("HIGH_ROW", "atom.YcBayTypeEnum.HIGH_ROW.description", "atom.YcBayTypeEnum.HIGH_ROW.code", "", "", "");
	public static final YcBayTypeEnum LOW_ROW = new YcBayTypeEnum("LOW_ROW", "atom.YcBayTypeEnum.LOW_ROW.description", "atom.YcBayTypeEnum.LOW_ROW.code", "", "", "");
	public static final YcBayTypeEnum HIGH_COL = new YcBayTypeEnum("HIGH_COL", "atom.YcBayTypeEnum.HIGH_COL.description", "atom.YcBayTypeEnum.HIGH_COL.code", "", "", "");
	public static final YcBayTypeEnum LOW_COL = new YcBayTypeEnum("LOW_COL", "atom.YcBayTypeEnum.LOW_COL.description", "atom.YcBayTypeEnum.LOW_COL.code", "", "", "");

	/**
	 * The inherited lookup returns AtomizedEnum, hence the cast; the name passed must be the key
	 * string, such as "HIGH_ROW".
	 */
	public static YcBayTypeEnum getEnum(String inName) { 
		return (YcBayTypeEnum) getEnum(YcBayTypeEnum.class, inName);}

	public static  Map getEnumMap() {
		return getEnumMap(YcBayTypeEnum.class);}

	public static List getEnumList() {
		return getEnumList(YcBayTypeEnum.class);}

	/**
	 * Same call as getEnumList, typed as Collection.
	 */
	public static Collection getList() {
		return getEnumList(YcBayTypeEnum.class);}

	public static Iterator iterator() {
		return iterator(YcBayTypeEnum.class); }

	/**
	 * A string literal, so moving or renaming that class is not caught at compile time.
	 */
	public String getMappingClassName() {
		return "com.talbero.control.persistence.atoms.UserTypeYcBayTypeEnum";
	}
}
