/*
 * Defines eight transfer type values as singleton instances of an AtomizedEnum subclass:
 * SYNC_HARD, SYNC_SOFT, four ASYNC variants that pair PUT or FETCH with HARD or SOFT, NO_TRANSFER
 * and UNSPECIFIED. Each value passes its key and the resource keys for its description and code to
 * AtomizedEnum, with colors and icon left empty. The static accessors call inherited helpers with
 * this class as the type. getMappingClassName supplies the persistence class name.
 */
package com.talbero.control.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ControlHorizTransferTypeEnum extends AtomizedEnum {

    /**
     * For each constant, the key, the field name and the resource key segment are the same string.
     * The last three arguments are empty strings for the colors and icon path.
     */
    public static final ControlHorizTransferTypeEnum SYNC_HARD = new ControlHorizTransferTypeEnum("SYNC_HARD",
                                 "atom.ControlHorizTransferTypeEnum.SYNC_HARD.description",
                                 "atom.ControlHorizTransferTypeEnum.SYNC_HARD.code",
                                 "", "", "");
    public static final ControlHorizTransferTypeEnum SYNC_SOFT = new ControlHorizTransferTypeEnum("SYNC_SOFT",
                                 "atom.ControlHorizTransferTypeEnum.SYNC_SOFT.description",
                                 "atom.ControlHorizTransferTypeEnum.SYNC_SOFT.code",
                                 "", "", "");
    public static final ControlHorizTransferTypeEnum ASYNC_PUT_HARD = new ControlHorizTransferTypeEnum("ASYNC_PUT_HARD",
                                 "atom.ControlHorizTransferTypeEnum.ASYNC_PUT_HARD.description",
                                 "atom.ControlHorizTransferTypeEnum.ASYNC_PUT_HARD.code",
                                 "", "", "");
    public static final ControlHorizTransferTypeEnum ASYNC_PUT_SOFT = new ControlHorizTransferTypeEnum("ASYNC_PUT_SOFT",
                                 "atom.ControlHorizTransferTypeEnum.ASYNC_PUT_SOFT.description",
                                 "atom.ControlHorizTransferTypeEnum.ASYNC_PUT_SOFT.code",
                                 "", "", "");
    public static final ControlHorizTransferTypeEnum ASYNC_FETCH_HARD = new ControlHorizTransferTypeEnum("ASYNC_FETCH_HARD",
                                 "atom.ControlHorizTransferTypeEnum.ASYNC_FETCH_HARD.description",
                                 "atom.ControlHorizTransferTypeEnum.ASYNC_FETCH_HARD.code",
                                 "", "", "");
    public static final ControlHorizTransferTypeEnum ASYNC_FETCH_SOFT = new ControlHorizTransferTypeEnum("ASYNC_FETCH_SOFT",
                                 "atom.ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT.description",
                                 "atom.ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT.code",
                                 "", "", "");
    /**
     * NO_TRANSFER and UNSPECIFIED are distinct instances with their own keys, so an identity test
     * against one does not match the other.
     */
    public static final ControlHorizTransferTypeEnum NO_TRANSFER = new ControlHorizTransferTypeEnum("NO_TRANSFER",
                                 "atom.ControlHorizTransferTypeEnum.NO_TRANSFER.description",
                                 "atom.ControlHorizTransferTypeEnum.NO_TRANSFER.code",
                                 "", "", "");
    public static final ControlHorizTransferTypeEnum UNSPECIFIED = new ControlHorizTransferTypeEnum("UNSPECIFIED",
                                 "atom.ControlHorizTransferTypeEnum.UNSPECIFIED.description",
                                 "atom.ControlHorizTransferTypeEnum.UNSPECIFIED.code",
                                 "", "", "");


    // getList(), iterator(), getEnumList() and getEnumMap() return the enums of this type in
    // different forms; getEnum(inName) is used to obtain a certain enum for that type.

    public static ControlHorizTransferTypeEnum getEnum(String inName) {
        // The inherited lookup is declared on the base type, hence the cast. The cast holds
        // whenever that lookup returns a value of this class or null.
        return (ControlHorizTransferTypeEnum) getEnum(ControlHorizTransferTypeEnum.class, inName);
    }

    public static Map getEnumMap() {
        // Returns a raw Map, so entries come back untyped.
        return getEnumMap(ControlHorizTransferTypeEnum.class);
    }

    public static List getEnumList() {
        return getEnumList(ControlHorizTransferTypeEnum.class);
    }

    public static Collection getList() {
        // Makes the identical call to getEnumList, declared with the wider Collection type.
        return getEnumList(ControlHorizTransferTypeEnum.class);
    }

    public static Iterator iterator() {
        return iterator(ControlHorizTransferTypeEnum.class);
    }

    /**
     * The constructor is protected, so other packages can add values only through a subclass.
     */
    protected ControlHorizTransferTypeEnum(String inKey,
                                       String inDescriptionResKey,
                                       String inCodeResKey,
                                       String inBackgroundColor,
                                       String inForegroundColor,
                                       String inIconIdPath) {
        // Forwards all six arguments to AtomizedEnum unchanged and in order.
        super(inKey, inDescriptionResKey, inCodeResKey,
              inBackgroundColor,
              inForegroundColor,
              inIconIdPath);
    }

    public String getMappingClassName() {
        // The name is a string, not a class literal, so a rename of the persistence class is not
        // caught when this class compiles.
        return "com.talbero.control.persistence.atoms.UserTypeControlHorizTransferTypeEnum";
    }

}
