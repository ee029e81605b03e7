/*
 * Tree node for an objective hierarchy, where each node holds a name, a numeric value, a type, a
 * label, a description, a preference and ordered children. Trees are built with the constructor,
 * from Gson JSON through fromJson, or from a positional JsonArray through fromJsonArray, which
 * recurses into nested arrays. toJson writes the whole tree back through Gson. Callers see the
 * children only as a read-only view and can add to them only through addChild and setChildren.
 */
package com.talbero.control.business.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObjectiveNode {
    // operation | ObjectiveNode: <name, value, nodetype, children> |
    //    product | ObjectiveNode
    //      unit | ObjectNode
    //      unit | ObjectNode

  public ObjectiveNode(@NotNull String inName, @NotNull Double inValue, @NotNull String inNodeType, String inNodeLabel,
                       @NotNull String inNodeDescription, @Nullable String inPreference, @NotNull List<ObjectiveNode> inChildren) {
    _nodeName = inName;
    _nodeValue = inValue;
    _nodeType = inNodeType;
    _nodeLabel = inNodeLabel;
    _nodeDescription = inNodeDescription;
    // A null preference is stored as an empty string, so getNodePreference does not return null
    // right after construction.
    if (inPreference != null) {
      _nodePreference = inPreference;
    } else {
      _nodePreference = "";
    }
    // Children are copied into a new list, so later changes to the caller's list do not reach this
    // node.
    _children = new ArrayList<>();
    if (!inChildren.isEmpty()) {
      _children.addAll(inChildren);
    }
  }

  public String getNodeName() {
    return _nodeName;
  }

  public void setNodeName(@NotNull String inNodeName) {
    _nodeName = inNodeName;
  }


  public Double getNodeValue() {
    return _nodeValue;
  }

  public void setNodeValue(@NotNull Double inNodeValue) {
    _nodeValue = inNodeValue;
  }

  public String getNodeType() {
    return _nodeType;
  }

  public void setNodeType(@NotNull String inNodeType) {
    _nodeType = inNodeType;
  }

  public String getNodeLabel() {
    return _nodeLabel;
  }

  public String getNodeDescription() {
    return _nodeDescription;
  }

  public String getNodePreference() {
    return _nodePreference;
  }

  public void setNodePreference(String inNodePreference) {
    _nodePreference = inNodePreference;
  }

  public List<ObjectiveNode> getChildren() {
    // Read-only view over the live list: callers cannot modify it through this view, but it shows
    // children added later.
    return Collections.unmodifiableList(_children);
  }

  public void setChildren(@NotNull List<ObjectiveNode> inChildren) {
    // Appends to the existing children rather than replacing them; calling it twice with the same
    // list adds each node twice.
    _children.addAll(inChildren);
  }

  public void addChild(@Nullable ObjectiveNode inObjectiveNode) {
    // A null child is ignored rather than stored.
    if (inObjectiveNode != null) {
      _children.add(inObjectiveNode);
    }
  }

  public String toJson() {
    Gson gson = new GsonBuilder().create();
    // Gson writes instance fields recursively, children included; the static LOGGER is skipped
    // because Gson excludes static fields.
    return gson.toJson(this);
  }

  public static ObjectiveNode fromJson(String inJson) {
    Gson gson = new GsonBuilder().create();
    // Gson fills fields directly without running the constructor, so a missing preference or
    // children entry stays null instead of getting the constructor's defaults.
    return gson.fromJson(inJson, ObjectiveNode.class);
  }

  /**
   * Input in the form of an array instead of JSON
   * @param inArrayRepresentation Input array
   * @return populated ObjectiveNode
   */
  public static ObjectiveNode fromJsonArray(JsonArray inArrayRepresentation) {
    // The expected layout is [name, value, type, preference, children, label, description], and
    // exactly seven entries are required.
    if (inArrayRepresentation.size() != 7) {
      throw new IllegalArgumentException("Incorrect array size for ObjectiveNode representation. Expected 7, got " + inArrayRepresentation);
    }
    String name = inArrayRepresentation.get(0).getAsString();
    Double value = inArrayRepresentation.get(1).getAsDouble();
    String type = inArrayRepresentation.get(2).getAsString();
    // The preference has no null fallback: getAsString on a JSON null throws, unlike the label and
    // description handling below.
    String preference = inArrayRepresentation.get(3).getAsString();
    JsonArray children = inArrayRepresentation.get(4).getAsJsonArray();
    String description = "Unknown Node";
    // temporary value; should be probably be overridable
    String label = name;
    if (inArrayRepresentation.size() > 5) {
      // A JSON null label falls back to the name and a null description to the empty string; for
      // example ["cost", 3.5, "min", "low", [], null, null] gives label "cost" and description "".
      label = !inArrayRepresentation.get(5).isJsonNull() ? inArrayRepresentation.get(5).getAsString() : name;
    }
    if (inArrayRepresentation.size() > 6) {
      description = !inArrayRepresentation.get(6).isJsonNull() ? inArrayRepresentation.get(6).getAsString() : "";
    }
    List<ObjectiveNode> childNodes = new ArrayList<>();
    for (int c = 0; c < children.size(); c++) {
      // Each child must itself be a seven-entry array, and the recursion goes as deep as the input
      // nesting.
      ObjectiveNode childNode = ObjectiveNode.fromJsonArray(children.get(c).getAsJsonArray());
      childNodes.add(childNode);
    }
    return new ObjectiveNode(name, value, type, label, description, preference, childNodes);
  }

  private static final Logger LOGGER = LogManager.getLogger(ObjectiveNode.class);

  private String _nodeName;
  private Double _nodeValue;
  private String _nodeType;
  private String _nodeLabel;
  private String _nodeDescription;
  private String _nodePreference;
  private List<ObjectiveNode> _children;
}
