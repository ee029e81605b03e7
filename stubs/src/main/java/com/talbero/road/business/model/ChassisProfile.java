package com.talbero.road.business.model;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.QueryUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;

/** Stand-in for the host platform's chassis profile (the chassis of a truck combination and the TEUs each takes): only what this module calls. */
public class ChassisProfile extends HibernatingEntity {

    private Long _chproGkey;
    private String _chproId;
    private Integer _chproChassis1Teu;
    private Integer _chproChassis2Teu;
    private Integer _chproChassis3Teu;
    private Integer _chproChassis4Teu;
    private Integer _chproChassis5Teu;
    private Boolean _chproChassis1Crane;
    private Boolean _chproChassis2Crane;
    private Double _chproLengthOverall;

    /** @return the stored ChassisProfile entities */
    @NotNull
    public static java.util.List<ChassisProfile> findAllChassisProfiles() {
        java.util.List<ChassisProfile> result = new java.util.ArrayList<>();
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("ChassisProfile"))) {
            result.add((ChassisProfile) found);
        }
        return result;
    }

    /** @return the stored profile with the given id, made with the given chassis TEUs (null for no chassis) when there is none */
    @NotNull
    public static ChassisProfile findOrCreate(@NotNull final String inId, @Nullable final Integer inChassis1Teu, @Nullable final Integer inChassis2Teu,
                                              @Nullable final Integer inChassis3Teu, @Nullable final Integer inChassis4Teu, @Nullable final Integer inChassis5Teu) {
        for (ChassisProfile profile : findAllChassisProfiles()) {
            if (inId.equals(profile.getChproId())) {
                return profile;
            }
        }
        ChassisProfile profile = new ChassisProfile();
        profile.setChproId(inId);
        profile.setChproChassis1Teu(inChassis1Teu);
        profile.setChproChassis2Teu(inChassis2Teu);
        profile.setChproChassis3Teu(inChassis3Teu);
        profile.setChproChassis4Teu(inChassis4Teu);
        profile.setChproChassis5Teu(inChassis5Teu);
        HibernateApi.getInstance().save(profile);
        return profile;
    }

    /** @return the number of chassis: those with a TEU value */
    public int getChassisCount() {
        int count = 0;
        for (Integer teu : teus()) {
            if (teu != null) {
                count++;
            }
        }
        return count;
    }

    /** @return the TEUs of all chassis together */
    public int getTotalTeu() {
        int total = 0;
        for (Integer teu : teus()) {
            if (teu != null) {
                total += teu;
            }
        }
        return total;
    }

    private Integer[] teus() {
        return new Integer[]{_chproChassis1Teu, _chproChassis2Teu, _chproChassis3Teu, _chproChassis4Teu, _chproChassis5Teu};
    }

    @Override
    public Serializable getPrimaryKey() {
        return _chproGkey;
    }

    /** @return the chpro gkey */
    public Long getChproGkey() {
        return _chproGkey;
    }

    /** Sets the chpro gkey. */
    public void setChproGkey(final Long inValue) {
        _chproGkey = inValue;
    }

    /** @return the chpro id */
    public String getChproId() {
        return _chproId;
    }

    /** Sets the chpro id. */
    public void setChproId(final String inValue) {
        _chproId = inValue;
    }

    /** @return the chpro chassis1 teu */
    public Integer getChproChassis1Teu() {
        return _chproChassis1Teu;
    }

    /** Sets the chpro chassis1 teu. */
    public void setChproChassis1Teu(final Integer inValue) {
        _chproChassis1Teu = inValue;
    }

    /** @return the chpro chassis2 teu */
    public Integer getChproChassis2Teu() {
        return _chproChassis2Teu;
    }

    /** Sets the chpro chassis2 teu. */
    public void setChproChassis2Teu(final Integer inValue) {
        _chproChassis2Teu = inValue;
    }

    /** Sets the chpro chassis3 teu. */
    public void setChproChassis3Teu(final Integer inValue) {
        _chproChassis3Teu = inValue;
    }

    /** Sets the chpro chassis4 teu. */
    public void setChproChassis4Teu(final Integer inValue) {
        _chproChassis4Teu = inValue;
    }

    /** Sets the chpro chassis5 teu. */
    public void setChproChassis5Teu(final Integer inValue) {
        _chproChassis5Teu = inValue;
    }

    /** @return the chpro chassis1 crane */
    public Boolean getChproChassis1Crane() {
        return _chproChassis1Crane;
    }

    /** Sets the chpro chassis1 crane. */
    public void setChproChassis1Crane(final Boolean inValue) {
        _chproChassis1Crane = inValue;
    }

    /** @return the chpro chassis2 crane */
    public Boolean getChproChassis2Crane() {
        return _chproChassis2Crane;
    }

    /** Sets the chpro chassis2 crane. */
    public void setChproChassis2Crane(final Boolean inValue) {
        _chproChassis2Crane = inValue;
    }

    /** @return the chpro length overall */
    public Double getChproLengthOverall() {
        return _chproLengthOverall;
    }

    /** Sets the chpro length overall. */
    public void setChproLengthOverall(final Double inValue) {
        _chproLengthOverall = inValue;
    }
}
