/*
 * Defines three transfer time history types, OCCUPANCY, ARRIVAL and DEPARTURE, as AtomizedEnum
 * constants with resource keys of the form atom.TransferTimeHistoryTypeEnum.<key>. The static
 * accessors pass this class literal to the inherited lookups to get one value by name or all
 * values as a map, list or iterator, and getMappingClassName names the persistence user-type
 * class.
 */
package com.talbero.control.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TransferTimeHistoryTypeEnum extends AtomizedEnum {

	protected TransferTimeHistoryTypeEnum(String inKey, String inDescriptionResKey, String inCodeResKey, String inBackgroundColor, String inForegroundColor, String inIconIdPath) {
		super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
	}

	/**
	 * Each constant repeats its key in both resource keys; new constants must follow that pattern,
	 * and colours and icon path are left empty.
	 */
	public static final TransferTimeHistoryTypeEnum OCCUPANCY = new TransferTimeHistoryTypeEnum("OCCUPANCY", "atom.TransferTimeHistoryTypeEnum.OCCUPANCY.description", "atom.TransferTimeHistoryTypeEnum.OCCUPANCY.code", "", "", "");
	public static final TransferTimeHistoryTypeEnum ARRIVAL = new TransferTimeHistoryTypeEnum("ARRIVAL", "atom.TransferTimeHistoryTypeEnum.ARRIVAL.description", "atom.TransferTimeHistoryTypeEnum.ARRIVAL.code", "", "", "");
	public static final TransferTimeHistoryTypeEnum DEPARTURE = new TransferTimeHistoryTypeEnum("DEPARTURE", "atom.TransferTimeHistoryTypeEnum.DEPARTURE.description", "atom.TransferTimeHistoryTypeEnum.DEPARTURE.code", "", "", "");

	/**
	 * Casts the inherited AtomizedEnum result to this type; an unmatched name gets whatever the
	 * base lookup returns.
	 */
	public static TransferTimeHistoryTypeEnum getEnum(String inName) {
		return (TransferTimeHistoryTypeEnum) getEnum(TransferTimeHistoryTypeEnum.class, inName);}

	public static  Map getEnumMap() {
		return getEnumMap(TransferTimeHistoryTypeEnum.class);}

	public static List getEnumList() {
		return getEnumList(TransferTimeHistoryTypeEnum.class);}

	public static Collection getList() {
		return getEnumList(TransferTimeHistoryTypeEnum.class);}

	public static Iterator iterator() {
		return iterator(TransferTimeHistoryTypeEnum.class); }

	/**
	 * Returned as a string, so the compiler does not verify the named class.
	 */
	public String getMappingClassName() {
		return "com.talbero.control.persistence.atoms.UserTypeTransferTimeHistoryTypeEnum";
	}
}
