/*
 * Defines four vehicle type values, OTR, UTR, CHS and UNK, as AtomizedEnum constants whose
 * resource keys follow atom.YcVehicleTypeEnum.<key>.description and .code. The static accessors
 * pass this class literal to the inherited methods for lookup by name and for the full set as map,
 * list or iterator, and getMappingClassName names the persistence user-type class.
 */
package com.talbero.control.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class YcVehicleTypeEnum extends AtomizedEnum {

	protected YcVehicleTypeEnum(String inKey, String inDescriptionResKey, String inCodeResKey, String inBackgroundColor, String inForegroundColor, String inIconIdPath) {
		super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
	}

	/**
	 * Each constant's key also forms its resource key segment; colours and icon path are empty
	 * strings.
	 */
	public static final YcVehicleTypeEnum OTR = new YcVehicleTypeEnum("OTR", "atom.YcVehicleTypeEnum.OTR.description", "atom.YcVehicleTypeEnum.OTR.code", "", "", "");
	public static final YcVehicleTypeEnum UTR = new YcVehicleTypeEnum("UTR", "atom.YcVehicleTypeEnum.UTR.description", "atom.YcVehicleTypeEnum.UTR.code", "", "", "");
	public static final YcVehicleTypeEnum CHS = new YcVehicleTypeEnum("CHS", "atom.YcVehicleTypeEnum.CHS.description", "atom.YcVehicleTypeEnum.CHS.code", "", "", "");
	/**
	 * Declared last, unlike sibling enums that put their unknown value first.
	 */
	public static final YcVehicleTypeEnum UNK = new YcVehicleTypeEnum("UNK", "atom.YcVehicleTypeEnum.UNK.description", "atom.YcVehicleTypeEnum.UNK.code", "", "", "");

	/**
	 * The inherited lookup result is cast to this type; the name must be one of the three-letter
	 * keys, such as "CHS".
	 */
	public static YcVehicleTypeEnum getEnum(String inName) {
		return (YcVehicleTypeEnum) getEnum(YcVehicleTypeEnum.class, inName);}

	public static  Map getEnumMap() {
		return getEnumMap(YcVehicleTypeEnum.class);}

	public static List getEnumList() {
		return getEnumList(YcVehicleTypeEnum.class);}

	public static Collection getList() {
		return getEnumList(YcVehicleTypeEnum.class);}

	public static Iterator iterator() {
		return iterator(YcVehicleTypeEnum.class); }

	public String getMappingClassName() {
		return "com.talbero.control.persistence.atoms.UserTypeYcVehicleTypeEnum";
	}
}
