package com.talbero.community.bento;

import com.talbero.community.message.Message;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the host platform's bento node: a named node with typed attributes and child nodes, which it can
 * write to a message body and read back from one. Only what this module calls.
 */
public class BentoNode {

    private static final byte TYPE_STRING = 1;
    private static final byte TYPE_INTEGER = 2;
    private static final byte TYPE_LONG = 3;
    private static final byte TYPE_SHORT = 4;
    private static final byte TYPE_BOOLEAN = 5;
    private static final byte TYPE_INSTANT = 6;
    private static final byte TYPE_NULL = 0;

    private String _name;
    private final List<Attribute> _attributes = new ArrayList<>();
    private final List<BentoNode> _nodes = new ArrayList<>();

    /** Makes a node without a name. */
    public BentoNode() {
    }

    /** @param inName the node's name */
    public BentoNode(@Nullable final String inName) {
        _name = inName;
    }

    /** Reads a node from a message's body, as {@link #writeToStream(Message)} wrote it; fails when the body holds none. */
    public BentoNode(@NotNull final Message inMessage) throws IOException {
        final byte[] bytes = inMessage.getData().toByteArray();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            read(in);
        }
    }

    /** @return the node's name */
    public String getName() {
        return _name;
    }

    /** Adds a text attribute. */
    public void addString(@NotNull final String inName, @Nullable final String inValue) {
        _attributes.add(new Attribute(inName, inValue));
    }

    /** Adds a whole-number attribute. */
    public void addInteger(@NotNull final String inName, final int inValue) {
        _attributes.add(new Attribute(inName, inValue));
    }

    /** Adds a long attribute. */
    public void addLong(@NotNull final String inName, @Nullable final Long inValue) {
        _attributes.add(new Attribute(inName, inValue));
    }

    /** Adds a short attribute. */
    public void addShort(@NotNull final String inName, final short inValue) {
        _attributes.add(new Attribute(inName, inValue));
    }

    /** Adds a yes/no attribute. */
    public void addBoolean(@NotNull final String inName, @Nullable final Boolean inValue) {
        _attributes.add(new Attribute(inName, inValue));
    }

    /** Adds a point-in-time attribute. */
    public void addInstant(@NotNull final String inName, @Nullable final Date inValue) {
        _attributes.add(new Attribute(inName, inValue == null ? null : inValue.toInstant()));
    }

    /** Adds a new child node of the given name and returns it. */
    @NotNull
    public BentoNode addNewChildNode(@NotNull final String inName) {
        final BentoNode child = new BentoNode(inName);
        _nodes.add(child);
        return child;
    }

    /** Adds a child node. */
    public void addChildNode(@NotNull final BentoNode inNode) {
        _nodes.add(inNode);
    }

    /** @return the first attribute of the given name, or null */
    @Nullable
    public Attribute findAttribute(@NotNull final String inName) {
        for (Attribute attribute : _attributes) {
            if (inName.equals(attribute.getName())) {
                return attribute;
            }
        }
        return null;
    }

    /** @return the first child node of the given name, or null */
    @Nullable
    public BentoNode findNode(@NotNull final String inName) {
        for (BentoNode node : _nodes) {
            if (inName.equals(node.getName())) {
                return node;
            }
        }
        return null;
    }

    /** @return the text of the named attribute, or null */
    @Nullable
    public String getString(@NotNull final String inName) {
        final Object value = valueOf(inName);
        return value == null ? null : value.toString();
    }

    /** @return the named attribute as a whole number */
    public int getInteger(@NotNull final String inName) {
        return ((Number) required(inName)).intValue();
    }

    /** @return the named attribute as a long */
    public long getLong(@NotNull final String inName) {
        return ((Number) required(inName)).longValue();
    }

    /** @return the named attribute as a short */
    public short getShort(@NotNull final String inName) {
        return ((Number) required(inName)).shortValue();
    }

    /** @return the named attribute as yes/no, or null */
    @Nullable
    public Boolean getBoolean(@NotNull final String inName) {
        final Object value = valueOf(inName);
        return value == null ? null : value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString());
    }

    /** @return the attributes */
    @NotNull
    public List<Attribute> getAttributes() {
        return _attributes;
    }

    /** @return the number of attributes */
    public int getAttributesCount() {
        return _attributes.size();
    }

    /** @return the child nodes */
    @NotNull
    public List<BentoNode> getNodes() {
        return _nodes;
    }

    /** @return the number of child nodes */
    public int getNodesCount() {
        return _nodes.size();
    }

    /** @return an iterator over the child nodes */
    @NotNull
    public Iterator<BentoNode> getNodesIterator() {
        return _nodes.iterator();
    }

    /** Writes the node, its attributes and its children to a message's body. */
    public void writeToStream(@NotNull final Message inMessage) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            write(out);
        }
        inMessage.getData().write(bytes.toByteArray(), 0, bytes.size());
    }

    /** @return the node as readable text */
    @NotNull
    public String writeToBentoTextString() {
        final StringBuilder text = new StringBuilder();
        appendText(text, 0);
        return text.toString();
    }

    @Override
    public String toString() {
        return writeToBentoTextString();
    }

    private Object valueOf(final String inName) {
        final Attribute attribute = findAttribute(inName);
        return attribute == null ? null : attribute.getValueAsObject();
    }

    private Object required(final String inName) {
        final Object value = valueOf(inName);
        if (value == null) {
            throw new IllegalArgumentException("no value for attribute " + inName + " in node " + _name);
        }
        return value;
    }

    private void appendText(final StringBuilder inOutText, final int inDepth) {
        final String indent = "  ".repeat(inDepth);
        inOutText.append(indent).append('<').append(_name).append('>').append('\n');
        for (Attribute attribute : _attributes) {
            inOutText.append(indent).append("  ").append(attribute.getName()).append('=').append(attribute.getValueAsObject()).append('\n');
        }
        for (BentoNode node : _nodes) {
            node.appendText(inOutText, inDepth + 1);
        }
    }

    private void write(final DataOutputStream inOut) throws IOException {
        inOut.writeBoolean(_name != null);
        if (_name != null) {
            inOut.writeUTF(_name);
        }
        inOut.writeInt(_attributes.size());
        for (Attribute attribute : _attributes) {
            inOut.writeUTF(attribute.getName());
            final Object value = attribute.getValueAsObject();
            if (value == null) {
                inOut.writeByte(TYPE_NULL);
            } else if (value instanceof String) {
                inOut.writeByte(TYPE_STRING);
                inOut.writeUTF((String) value);
            } else if (value instanceof Integer) {
                inOut.writeByte(TYPE_INTEGER);
                inOut.writeInt((Integer) value);
            } else if (value instanceof Long) {
                inOut.writeByte(TYPE_LONG);
                inOut.writeLong((Long) value);
            } else if (value instanceof Short) {
                inOut.writeByte(TYPE_SHORT);
                inOut.writeShort((Short) value);
            } else if (value instanceof Boolean) {
                inOut.writeByte(TYPE_BOOLEAN);
                inOut.writeBoolean((Boolean) value);
            } else {
                inOut.writeByte(TYPE_INSTANT);
                inOut.writeLong(((Instant) value).toEpochMilli());
            }
        }
        inOut.writeInt(_nodes.size());
        for (BentoNode node : _nodes) {
            node.write(inOut);
        }
    }

    private void read(final DataInputStream inIn) throws IOException {
        _name = inIn.readBoolean() ? inIn.readUTF() : null;
        final int attributeCount = inIn.readInt();
        for (int i = 0; i < attributeCount; i++) {
            final String name = inIn.readUTF();
            final byte type = inIn.readByte();
            final Object value;
            switch (type) {
                case TYPE_STRING:
                    value = inIn.readUTF();
                    break;
                case TYPE_INTEGER:
                    value = inIn.readInt();
                    break;
                case TYPE_LONG:
                    value = inIn.readLong();
                    break;
                case TYPE_SHORT:
                    value = inIn.readShort();
                    break;
                case TYPE_BOOLEAN:
                    value = inIn.readBoolean();
                    break;
                case TYPE_INSTANT:
                    value = Instant.ofEpochMilli(inIn.readLong());
                    break;
                default:
                    value = null;
                    break;
            }
            _attributes.add(new Attribute(name, value));
        }
        final int nodeCount = inIn.readInt();
        for (int i = 0; i < nodeCount; i++) {
            final BentoNode node = new BentoNode();
            node.read(inIn);
            _nodes.add(node);
        }
    }

    /** A named attribute of a node. */
    public static class Attribute {
        private final String _name;
        private final Object _value;

        /**
         * @param inName the attribute's name
         * @param inValue the attribute's value
         */
        public Attribute(@NotNull final String inName, @Nullable final Object inValue) {
            _name = inName;
            _value = inValue;
        }

        /** @return the attribute's name */
        public String getName() {
            return _name;
        }

        /** @return the attribute's value */
        public Object getValueAsObject() {
            return _value;
        }
    }
}
