/*
 * Builds the whole demand model as one pretty-printed JSON string: the yard key, the layout as an
 * array of lanes with their blocks and results, and the profile's demand sources, each carrying
 * its demand ranges. Gson is set up once with a serializer per model type, and nested values reach
 * the right serializer through the serialization context.
 */
package com.talbero.control.portal.optimization.ycbalancer.model.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandRange;
import com.talbero.control.portal.optimization.ycbalancer.model.IDemandProfile;
import com.talbero.control.portal.optimization.ycbalancer.model.IDemandSource;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockGroup;
import com.talbero.yard.business.layout.IBlockGroupLayout;

public class DemandModelSerializer {

    public static final String YARD_GKEY = "yardGkey";
    public static final String LANES = "lanes";
    public static final String DEMAND_SOURCES = "demandSources";

    public static String serializeFullModel(IYcBalancerModel inModel, Long inYardGkey) {

        // Hierarchy adapters match any implementation of these interfaces, while DemandRange is
        // registered for that exact class. The lane and block serializers share the given model
        // for their demand and result lookups.
        Gson gson = new GsonBuilder()
                .setPrettyPrinting().disableHtmlEscaping()
                .registerTypeHierarchyAdapter(IBlockGroupLayout.class, new LayoutSerializer())
                .registerTypeHierarchyAdapter(IBlockGroup.class, new LaneSerializer(inModel))
                .registerTypeHierarchyAdapter(IBlock.class, new BlockSerializer(inModel))
                .registerTypeHierarchyAdapter(IDemandProfile.class, new DemandProfileSerializerJson())
                .registerTypeHierarchyAdapter(IDemandSource.class, new DemandSourceSerializerJson())
                .registerTypeAdapter(DemandRange.class, new DemandRangeSerializerJson())
                .create();

        JsonElement laneValues = gson.toJsonTree(inModel.getLayout());
        JsonElement demandSources = gson.toJsonTree(inModel.getDemandProfile());

        JsonObject serializedModel = new JsonObject();
        // A null yard key is written as JSON null.
        serializedModel.addProperty(YARD_GKEY, inYardGkey);
        serializedModel.add(LANES, laneValues);
        serializedModel.add(DEMAND_SOURCES, demandSources);

        // The assembled tree is printed by the same Gson, so pretty printing and the lack of HTML
        // escaping apply to the output.
        return gson.toJson(serializedModel);
    }
}
