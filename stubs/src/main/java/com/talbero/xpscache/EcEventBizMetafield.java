package com.talbero.xpscache;

/** Stand-in for the host platform's metafield ids of equipment-control events: this module only names the class. */
public final class EcEventBizMetafield {

    private EcEventBizMetafield() {
    }
}
