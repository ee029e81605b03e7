/*
 * Persistent claim record attached to a yard bin, optionally scoped to a yard. create saves a new
 * record at once with the current time. The find methods look one up by bin gkey and yard, and
 * findOrCreate combines the two, creating an unclaimed record when none exists. updateClaim
 * changes the claim text and refreshes the timestamp.
 */
package com.talbero.control.business.model;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.ControlField;
import com.talbero.framework.persistence.AuditEvent;
import com.talbero.framework.persistence.Auditable;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.spatial.business.model.AbstractBin;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BinClaim extends BinClaimHbr implements Auditable {


	@NotNull
	public static BinClaim create(@NotNull AbstractBin inBin, @NotNull Yard inYard, @Nullable String inClaim, @Nullable String inClaimOwner) {
		// The record is saved during create itself, so callers get an already persistent entity.
		BinClaim claim = new BinClaim();
		claim.setBclBin(inBin);
		claim.setBclYard(inYard);
		claim.setBclClaim(inClaim);
		claim.setBclClaimOwner(inClaimOwner);
		claim.setBclLastUpdated(ArgoUtils.timeNow());
		HibernateApi.getInstance().save(claim);
		return claim;
	}

	@NotNull
	public static BinClaim findOrCreate(@NotNull AbstractBin inBin) {
		// Scopes the lookup to the yard bound to the current thread.
		return findOrCreate(inBin, ContextHelper.getThreadYard());
	}

	@NotNull
	public static BinClaim findOrCreate(@NotNull AbstractBin inBin, @NotNull Yard inYard) {
		BinClaim result = find(inBin, inYard);
		if (result != null) {
			return result;
		} else {
			// The fallback record starts with no claim and no owner.
			return create(inBin, inYard, null, null);
		}
	}

	@Nullable
	public static BinClaim find(@NotNull AbstractBin inBin) {
		return find(inBin, ContextHelper.getThreadYard());
	}

	@Nullable
	public static BinClaim find(@NotNull AbstractBin inBin, @NotNull Yard inYard) {
		DomainQuery dq = QueryUtils.createDomainQuery("BinClaim")
				.addDqPredicate(PredicateFactory.eq(ControlField.BCL_BIN, inBin.getAbnGkey()));
		// A null yard drops the yard predicate, so the search spans all yards and relies on the
		// bin alone matching at most one claim.
		if (inYard != null) {
			dq.addDqPredicate(PredicateFactory.eq(ControlField.BCL_YARD, inYard.getYrdGkey()));
		}
		return (BinClaim) HibernateApi.getInstance().getUniqueEntityByDomainQuery(dq);
	}

	@Nullable
	public static BinClaim hydrate(@Nullable Serializable inPrimaryKey) {
		// Loads by primary key through Hibernate.
		return (BinClaim) HibernateApi.getInstance().load(BinClaim.class, inPrimaryKey);
	}

	@Override
	public AuditEvent vetAuditEvent(AuditEvent inAuditEvent) {
		// Every audit event is accepted unchanged.
		return inAuditEvent;
	}

	public void updateClaim(@Nullable String inClaim) {
		setBclClaim(inClaim);
		// Any claim change, including clearing it with null, also moves the last-updated time
		// forward.
		setBclLastUpdated(ArgoUtils.timeNow());
	}

	@Override
	public String toString() {
		return "BinClaim[" + getBclGkey() + "]";
	}


	private static final Logger LOGGER = Logger.getLogger(BinClaim.class);
}
