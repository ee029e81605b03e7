package com.talbero.rail.business.entity;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import org.jetbrains.annotations.NotNull;

import java.io.Serializable;

/** Stand-in for the host platform's railcar type: only what this module calls. */
public class RailcarType extends HibernatingEntity {

    private Long _rcartypGkey;
    private String _rcartypId;
    private Long _rcartypPlatformCount;
    private RailcarDetails _rcartypRailcarDetails;
    private Boolean _rcartypTakes20s;
    private Boolean _rcartypTakes40s;

    /**
     * @return a new stored flat car type with the given number of platforms, each taking 20-foot units (lower and upper tier) or
     * 40-foot units as given; the last flag says whether the car has high sides
     */
    @NotNull
    public static RailcarType createFlatCarType(@NotNull final String inId, final long inPlatformCount, final boolean inTakes20s, final boolean inTakes40s,
                                                final boolean inIsHighSide) {
        RailcarDetails details = new RailcarDetails();
        details.setRcdIsHighSide(inIsHighSide);
        HibernateApi.getInstance().save(details);
        RailcarType type = new RailcarType();
        type.setRcartypId(inId);
        type.setRcartypPlatformCount(inPlatformCount);
        type.setRcartypRailcarDetails(details);
        type.setRcartypTakes20s(inTakes20s);
        type.setRcartypTakes40s(inTakes40s);
        HibernateApi.getInstance().save(type);
        return type;
    }


    @Override
    public Serializable getPrimaryKey() {
        return _rcartypGkey;
    }

    /** @return the rcartyp gkey */
    public Long getRcartypGkey() {
        return _rcartypGkey;
    }

    /** Sets the rcartyp gkey. */
    public void setRcartypGkey(final Long inValue) {
        _rcartypGkey = inValue;
    }

    /** @return the rcartyp id */
    public String getRcartypId() {
        return _rcartypId;
    }

    /** Sets the rcartyp id. */
    public void setRcartypId(final String inValue) {
        _rcartypId = inValue;
    }

    /** Sets the rcartyp platform count. */
    public void setRcartypPlatformCount(final Long inValue) {
        _rcartypPlatformCount = inValue;
    }

    /** @return the rcartyp railcar details */
    public RailcarDetails getRcartypRailcarDetails() {
        return _rcartypRailcarDetails;
    }

    /** Sets the rcartyp railcar details. */
    public void setRcartypRailcarDetails(final RailcarDetails inValue) {
        _rcartypRailcarDetails = inValue;
    }

    /** Sets whether the platforms take 20-foot units. */
    public void setRcartypTakes20s(final Boolean inValue) {
        _rcartypTakes20s = inValue;
    }

    /** Sets whether the platforms take 40-foot units. */
    public void setRcartypTakes40s(final Boolean inValue) {
        _rcartypTakes40s = inValue;
    }
}
