package com.talbero.argo;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's metafield ids of its user entities: only the ids this module uses. */
public final class UserArgoField {

    /** The argouserComplex field. */
    public static final MetafieldId ARGOUSER_COMPLEX = MetafieldIdFactory.valueOf("argouserComplex");
    /** The argouserFacility field. */
    public static final MetafieldId ARGOUSER_FACILITY = MetafieldIdFactory.valueOf("argouserFacility");
    /** The argouserMyListChoice field. */
    public static final MetafieldId ARGOUSER_MY_LIST_CHOICE = MetafieldIdFactory.valueOf("argouserMyListChoice");
    /** The argouserOperator field. */
    public static final MetafieldId ARGOUSER_OPERATOR = MetafieldIdFactory.valueOf("argouserOperator");
    /** The argouserYard field. */
    public static final MetafieldId ARGOUSER_YARD = MetafieldIdFactory.valueOf("argouserYard");

    private UserArgoField() {
    }
}
