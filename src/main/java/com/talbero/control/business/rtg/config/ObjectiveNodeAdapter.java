/*
 * Writes an objective node as a positional JSON array instead of a JSON object, in the order name,
 * value, type, preference, children, label and description. Children are passed back to the Gson
 * context, so when this adapter is registered for ObjectiveNode the whole tree comes out as nested
 * arrays of the same shape.
 */
package com.talbero.control.business.rtg.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.talbero.control.business.model.ObjectiveNode;

import java.lang.reflect.Type;

public class ObjectiveNodeAdapter implements JsonSerializer<ObjectiveNode> {

    @Override
    public JsonElement serialize(ObjectiveNode inObjectiveNode, Type inTypeOfSrc, JsonSerializationContext inContext) {
        JsonArray node = new JsonArray();
        node.add(new JsonPrimitive(inObjectiveNode.getNodeName()));
        node.add(new JsonPrimitive(inObjectiveNode.getNodeValue()));
        node.add(new JsonPrimitive(inObjectiveNode.getNodeType()));
        node.add(new JsonPrimitive(inObjectiveNode.getNodePreference()));
        // A leaf still gets an empty array, so the label always sits in the sixth slot and the
        // description in the seventh.
        if (inObjectiveNode.getChildren().isEmpty()) {
            node.add(new JsonArray());
        } else {
            JsonArray children = new JsonArray();
            for (ObjectiveNode objectiveNode : inObjectiveNode.getChildren()) {
                children.add(inContext.serialize(objectiveNode, ObjectiveNode.class));
            }
            node.add(children);
        }
        node.add(new JsonPrimitive(inObjectiveNode.getNodeLabel()));
        node.add(new JsonPrimitive(inObjectiveNode.getNodeDescription()));
        return node;
    }
}
