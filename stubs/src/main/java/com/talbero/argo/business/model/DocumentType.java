/*
 * Holds only a primary key, and findOrCreateDocumentType always throws.
 */
package com.talbero.argo.business.model;

/** Stand-in for the host platform's DocumentType: only what this module calls. */
public class DocumentType extends com.talbero.framework.persistence.HibernatingEntity {

    private java.io.Serializable _primaryKey;

    /** @return the primary key held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _primaryKey;
    }

    /** Host operation findOrCreateDocumentType; not available outside the host platform. */
    public static void findOrCreateDocumentType(final String inArg0, final String inArg1, final com.talbero.argo.business.atoms.DocTypeUsageEnum inDocTypeUsage) {
        throw new UnsupportedOperationException("findOrCreateDocumentType needs the host platform");
    }
}
