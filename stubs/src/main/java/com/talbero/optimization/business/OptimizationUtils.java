package com.talbero.optimization.business;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Stand-in for the optimisation library's utilities: only what this module calls. */
public final class OptimizationUtils {

    private static final MetafieldId RESULTS_PROBLEM_TYPE = MetafieldIdFactory.valueOf("resultsProblemType");
    private static final MetafieldId RESULTS_START_TIME = MetafieldIdFactory.valueOf("resultsStartTime");

    private OptimizationUtils() {
    }

    /** @return the object serialized, gzip-compressed and Base64-encoded */
    public static String serializeToCompressedAndEncodedString(final Serializable inObject) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
            out.writeObject(inObject);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** @return the object that {@link #serializeToCompressedAndEncodedString} turned into the string */
    public static Object deserializeFromCompressedAndEncodedString(final String inString) throws IOException, ClassNotFoundException {
        byte[] bytes = Base64.getDecoder().decode(inString);
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)))) {
            return in.readObject();
        }
    }

    /** Deletes the optimisation results records of the problem type that started before the cutoff. */
    public static void purgeOptimizationResultsRecords(final String inProblemTypeId, final Date inCutoffDate) {
        DomainQuery query = QueryUtils.createDomainQuery("OptimizationResults")
                .addDqPredicate(PredicateFactory.eq(RESULTS_PROBLEM_TYPE, inProblemTypeId))
                .addDqPredicate(PredicateFactory.lt(RESULTS_START_TIME, inCutoffDate));
        HibernateApi.getInstance().deleteByDomainQuery(query);
    }
}
