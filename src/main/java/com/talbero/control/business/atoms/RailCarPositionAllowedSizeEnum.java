/*
 * Defines four allowed-size values for a rail car position, NONE, ONLY_20, ONLY_40 and BOTH_20_40,
 * as AtomizedEnum constants with resource keys of the form
 * atom.RailCarPositionAllowedSizeEnum.<key>.description and .code. All static accessors forward to
 * inherited methods with this class literal, giving lookup by name and the full set as map, list
 * or iterator. getMappingClassName names the persistence user-type class for this enum.
 */
package com.talbero.control.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents the size of containers allowed for a Rail Car position.
 */
public class RailCarPositionAllowedSizeEnum extends AtomizedEnum {

	/**
	 * Protected constructor; each constant passes empty strings for background colour, foreground
	 * colour and icon path.
	 */
	protected RailCarPositionAllowedSizeEnum(String inKey, String inDescriptionResKey, String inCodeResKey, String inBackgroundColor, String inForegroundColor, String inIconIdPath) {
		super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
	}

	/**
	 * Unlike several sibling enums there is no UNKNOWN constant, so NONE is the value that states
	 * no size is allowed.
	 */
	public static final RailCarPositionAllowedSizeEnum NONE = new RailCarPositionAllowedSizeEnum("NONE", "atom.RailCarPositionAllowedSizeEnum.NONE.description", "atom.RailCarPositionAllowedSizeEnum.NONE.code", "", "", "");
	public static final RailCarPositionAllowedSizeEnum ONLY_20 = new RailCarPositionAllowedSizeEnum("ONLY_20", "atom.RailCarPositionAllowedSizeEnum.ONLY_20.description", "atom.RailCarPositionAllowedSizeEnum.ONLY_20.code", "", "", "");
	public static final RailCarPositionAllowedSizeEnum ONLY_40 = new RailCarPositionAllowedSizeEnum("ONLY_40", "atom.RailCarPositionAllowedSizeEnum.ONLY_40.description", "atom.RailCarPositionAllowedSizeEnum.ONLY_40.code", "", "", "");
	/**
	 * Covers both sizes in one value, so code testing for 20-foot support must accept either
	 * ONLY_20 or BOTH_20_40, and likewise for 40.
	 */
	public static final RailCarPositionAllowedSizeEnum BOTH_20_40 = new RailCarPositionAllowedSizeEnum("BOTH_20_40", "atom.RailCarPositionAllowedSizeEnum.BOTH_20_40.description", "atom.RailCarPositionAllowedSizeEnum.BOTH_20_40.code", "", "", "");

	public static RailCarPositionAllowedSizeEnum getEnum(String inName){
	    return (RailCarPositionAllowedSizeEnum) getEnum(RailCarPositionAllowedSizeEnum.class, inName);
	}

	public static  Map getEnumMap(){
	    return getEnumMap(RailCarPositionAllowedSizeEnum.class);
	}

	public static List getEnumList(){
	    return getEnumList(RailCarPositionAllowedSizeEnum.class);
	}

	/**
	 * Same call as getEnumList, exposed as a Collection.
	 */
	public static  Collection getList(){
	    return getEnumList(RailCarPositionAllowedSizeEnum.class);
	}

	public static Iterator iterator(){
	    return iterator(RailCarPositionAllowedSizeEnum.class); }

	/**
	 * A string literal, so a rename of the named class is not checked at compile time.
	 */
	public String getMappingClassName() {
	    return "com.talbero.control.persistence.atoms.UserTypeRailCarPositionAllowedSizeEnum";
	}
}
