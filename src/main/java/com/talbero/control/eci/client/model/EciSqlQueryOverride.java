/*
 * Wraps the persisted SQL query override record in plain accessors, each delegating to the
 * inherited Esq-prefixed property. Query text is stored as bytes but read and written as a String.
 * Dates are copied on the way in and out, so callers never share the stored Date object.
 */
package com.talbero.control.eci.client.model;

import com.talbero.argo.business.model.Facility;
import com.talbero.control.eci.client.EciSqlQueryOverrideHbr;

import java.io.Serializable;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * The POJO class to abstract EciSqlQueryOverrideHbr.
 *
 */
public class EciSqlQueryOverride extends EciSqlQueryOverrideHbr {
    public Long getGkey() {
        return super.getEsqGkey();
    }

    public String getQueryName() {
        return super.getEsqQueryName();
    }

    public void setQueryName(@NotNull String inQueryName) {
        super.setEsqQueryName(inQueryName);
    }

    public void setQueryContent(@NotNull String inQueryContent) {
        // Encodes with the platform default charset, so non-ASCII text can change if it is read
        // back on a machine with a different default.
        super.setEsqQueryContent(inQueryContent.getBytes());
    }

    public String getQueryContent() {
        // Decodes with the platform default charset, which matches setQueryContent only when both
        // run with the same default. A null stored content throws NullPointerException.
        return new String(super.getEsqQueryContent());
    }

    public Date getCreated() {
        // Returns a copy, so changing it leaves the entity untouched. Throws NullPointerException
        // if no creation date has been set. getChanged follows the same rule.
        return (Date) super.getEsqCreated().clone();
    }

    public void setCreated(@NotNull Date inCreated) {
        super.setEsqCreated((Date) inCreated.clone());
    }

    public String getCreator() {
        return super.getEsqCreator();
    }

    public void setCreator(@NotNull String inCreator) {
        super.setEsqCreator(inCreator);
    }

    public Date getChanged() {
        return (Date) super.getEsqChanged().clone();
    }

    public void setChanged(@NotNull Date inChanged) {
        super.setEsqChanged((Date) inChanged.clone());
    }

    public String getChanger() {
        return super.getEsqChanger();
    }

    public void setChanger(@NotNull String inChanger) {
        super.setEsqChanger(inChanger);
    }

    public String getAdapterName() {
        return super.getEsqAdapterName();
    }

    public void setAdapterName(@NotNull String inAdapterName) {
        super.setEsqAdapterName(inAdapterName);
    }

    @Override
    public Serializable getPrimaryKey() {
        return super.getPrimaryKey();
    }

    public Facility getFacility() {
        return super.getEsqFacility();
    }

    public void setFacility(Facility inFacility) {
        super.setEsqFacility(inFacility);
    }

    @Override
    public String toString() {
        // Example: adapter a1 and query q1 give "Eci Sql Query Override for [Adapter Name: a1
        // Query Name: q1]".
        return "Eci Sql Query Override for [Adapter Name: " + getAdapterName() + " Query Name: " + getQueryName() + "]";
    }
}
