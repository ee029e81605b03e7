/*
 * Defines the lane change plan time frame values UNKNOWN and T0 through T5 as constants of the
 * framework's AtomizedEnum type. Each constant carries its key plus description and code resource
 * keys built as atom.LaneChangePlanTimeFrameEnum.<key>.description and .code. Every static
 * accessor passes this class literal to the matching inherited method, so callers get this type's
 * constants without naming the class. getMappingClassName tells the persistence side which
 * user-type class maps this enum.
 */
package com.talbero.control.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LaneChangePlanTimeFrameEnum extends AtomizedEnum {

	/**
	 * Protected, so only this class, its package or subclasses can create values; the last three
	 * arguments (background colour, foreground colour, icon path) are passed as empty strings by
	 * every constant below.
	 */
	protected LaneChangePlanTimeFrameEnum(String inKey, String inDescriptionResKey, String inCodeResKey, String inBackgroundColor, String inForegroundColor, String inIconIdPath) {
		super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
	}

	/**
	 * A new constant must keep its key equal to the segment used inside its two resource keys, or
	 * its text will come from a different entry than its key suggests.
	 */
	public static final LaneChangePlanTimeFrameEnum UNKNOWN = new LaneChangePlanTimeFrameEnum("UNKNOWN", "atom.LaneChangePlanTimeFrameEnum.UNKNOWN.description", "atom.LaneChangePlanTimeFrameEnum.UNKNOWN.code", "", "", "");
	public static final LaneChangePlanTimeFrameEnum T0 = new LaneChangePlanTimeFrameEnum("T0", "atom.LaneChangePlanTimeFrameEnum.T0.description", "atom.LaneChangePlanTimeFrameEnum.T0.code", "", "", "");
	public static final LaneChangePlanTimeFrameEnum T1 = new LaneChangePlanTimeFrameEnum("T1", "atom.LaneChangePlanTimeFrameEnum.T1.description", "atom.LaneChangePlanTimeFrameEnum.T1.code", "", "", "");
	public static final LaneChangePlanTimeFrameEnum T2 = new LaneChangePlanTimeFrameEnum("T2", "atom.LaneChangePlanTimeFrameEnum.T2.description", "atom.LaneChangePlanTimeFrameEnum.T2.code", "", "", "");
	public static final LaneChangePlanTimeFrameEnum T3 = new LaneChangePlanTimeFrameEnum("T3", "atom.LaneChangePlanTimeFrameEnum.T3.description", "atom.LaneChangePlanTimeFrameEnum.T3.code", "", "", "");
	public static final LaneChangePlanTimeFrameEnum T4 = new LaneChangePlanTimeFrameEnum("T4", "atom.LaneChangePlanTimeFrameEnum.T4.description", "atom.LaneChangePlanTimeFrameEnum.T4.code", "", "", "");
	public static final LaneChangePlanTimeFrameEnum T5 = new LaneChangePlanTimeFrameEnum("T5", "atom.LaneChangePlanTimeFrameEnum.T5.description", "atom.LaneChangePlanTimeFrameEnum.T5.code", "", "", "");

	/**
	 * The inherited lookup returns AtomizedEnum, so the result is cast to this type; whatever the
	 * base lookup yields for an unmatched name is passed on unchanged.
	 */
	public static LaneChangePlanTimeFrameEnum getEnum(String inName) {
		return (LaneChangePlanTimeFrameEnum) getEnum(LaneChangePlanTimeFrameEnum.class, inName);}

	public static  Map getEnumMap() {
		return getEnumMap(LaneChangePlanTimeFrameEnum.class);}

	public static List getEnumList() {
		return getEnumList(LaneChangePlanTimeFrameEnum.class);}

	/**
	 * Same call as getEnumList, returned under the wider Collection type.
	 */
	public static Collection getList() {
		return getEnumList(LaneChangePlanTimeFrameEnum.class);}

	public static Iterator iterator() {
		return iterator(LaneChangePlanTimeFrameEnum.class); }

	/**
	 * The class name is a string literal, so renaming or moving that class is not caught by the
	 * compiler and must be matched here by hand.
	 */
	public String getMappingClassName() {
		return "com.talbero.control.persistence.atoms.UserTypeLaneChangePlanTimeFrameEnum";
	}
}
