/*
 * Defines eleven move type values as AtomizedEnum constants, from Unknown through Uncommanded,
 * each with resource keys of the form atom.YcMoveTypeEnum.<key>.description and .code. Unlike the
 * other atoms here, the keys are mixed-case words joined by underscores, and those exact strings
 * appear in the resource keys. The static methods pass this class literal to the inherited lookups
 * to fetch one value by name or all values as a map, list or iterator, and getMappingClassName
 * names the persistence user-type class.
 */
package com.talbero.control.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class YcMoveTypeEnum extends AtomizedEnum {

	protected YcMoveTypeEnum(String inKey, String inDescriptionResKey, String inCodeResKey, String inBackgroundColor, String inForegroundColor, String inIconIdPath) {
		super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
	}

	/**
	 * The key is "Unknown" in mixed case, so a name lookup has to use that spelling rather than
	 * the UNKNOWN used by other enums in this package.
	 */
	public static final YcMoveTypeEnum Unknown = new YcMoveTypeEnum("Unknown", "atom.YcMoveTypeEnum.Unknown.description", "atom.YcMoveTypeEnum.Unknown.code", "", "", "");
	/**
	 * Keys keep their underscores and capitals, so the resource entries are
	 * atom.YcMoveTypeEnum.Transfer_In.description and atom.YcMoveTypeEnum.Transfer_In.code.
	 */
	public static final YcMoveTypeEnum Transfer_In = new YcMoveTypeEnum("Transfer_In", "atom.YcMoveTypeEnum.Transfer_In.description", "atom.YcMoveTypeEnum.Transfer_In.code", "", "", "");
	public static final YcMoveTypeEnum Transfer_Out = new YcMoveTypeEnum("Transfer_Out", "atom.YcMoveTypeEnum.Transfer_Out.description", "atom.YcMoveTypeEnum.Transfer_Out.code", "", "", "");
	public static final YcMoveTypeEnum Intrastack = new YcMoveTypeEnum("Intrastack", "atom.YcMoveTypeEnum.Intrastack.description", "atom.YcMoveTypeEnum.Intrastack.code", "", "", "");
	/**
	 * The three Split_ values each pair with the unprefixed value of the same name, so code
	 * sorting moves by direction must list both forms, for example Transfer_In and
	 * Split_Transfer_In.
	 */
	public static final YcMoveTypeEnum Split_Transfer_In = new YcMoveTypeEnum("Split_Transfer_In", "atom.YcMoveTypeEnum.Split_Transfer_In.description", "atom.YcMoveTypeEnum.Split_Transfer_In.code", "", "", "");
	public static final YcMoveTypeEnum Split_Transfer_Out = new YcMoveTypeEnum("Split_Transfer_Out", "atom.YcMoveTypeEnum.Split_Transfer_Out.description", "atom.YcMoveTypeEnum.Split_Transfer_Out.code", "", "", "");
	public static final YcMoveTypeEnum Split_Intrastack = new YcMoveTypeEnum("Split_Intrastack", "atom.YcMoveTypeEnum.Split_Intrastack.description", "atom.YcMoveTypeEnum.Split_Intrastack.code", "", "", "");
	public static final YcMoveTypeEnum Rehandle = new YcMoveTypeEnum("Rehandle", "atom.YcMoveTypeEnum.Rehandle.description", "atom.YcMoveTypeEnum.Rehandle.code", "", "", "");
	public static final YcMoveTypeEnum Preposition = new YcMoveTypeEnum("Preposition", "atom.YcMoveTypeEnum.Preposition.description", "atom.YcMoveTypeEnum.Preposition.code", "", "", "");
	public static final YcMoveTypeEnum Housekeeping = new YcMoveTypeEnum("Housekeeping", "atom.YcMoveTypeEnum.Housekeeping.description", "atom.YcMoveTypeEnum.Housekeeping.code", "", "", "");
	public static final YcMoveTypeEnum Uncommanded = new YcMoveTypeEnum("Uncommanded", "atom.YcMoveTypeEnum.Uncommanded.description", "atom.YcMoveTypeEnum.Uncommanded.code", "", "", "");

	/**
	 * Casts the inherited lookup result to this type; the name given must match a mixed-case key
	 * such as "Split_Intrastack".
	 */
	public static YcMoveTypeEnum getEnum(String inName) {
		return (YcMoveTypeEnum) getEnum(YcMoveTypeEnum.class, inName);}

	public static  Map getEnumMap() {
		return getEnumMap(YcMoveTypeEnum.class);}

	public static List getEnumList() {
		return getEnumList(YcMoveTypeEnum.class);}

	/**
	 * Same call as getEnumList, returned as a Collection.
	 */
	public static Collection getList() {
		return getEnumList(YcMoveTypeEnum.class);}

	public static Iterator iterator() {
		return iterator(YcMoveTypeEnum.class); }

	/**
	 * Held as a string, so the compiler does not check that the class exists.
	 */
	public String getMappingClassName() {
		return "com.talbero.control.persistence.atoms.UserTypeYcMoveTypeEnum";
	}
}
