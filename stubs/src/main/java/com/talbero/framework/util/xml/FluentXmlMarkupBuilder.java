package com.talbero.framework.util.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform's builder of XML markup: {@link #begin} opens an element inside the one opened
 * last; {@link #toString} gives the markup with every element closed. The option "indent" sets the spaces per level.
 */
public class FluentXmlMarkupBuilder {
    private final Map<String, String> _options = new LinkedHashMap<>();
    private final List<Element> _roots = new ArrayList<>();
    private final List<Element> _open = new ArrayList<>();

    /** Creates an empty builder. */
    public FluentXmlMarkupBuilder() {
    }

    /** Sets an option. @return this builder */
    public FluentXmlMarkupBuilder withValueOption(final String inName, final String inValue) {
        _options.put(inName, inValue);
        return this;
    }

    /** Opens an element without attributes. @return this builder */
    public FluentXmlMarkupBuilder begin(final String inName) {
        return begin(inName, Collections.emptyMap());
    }

    /** Opens an element with the attributes. @return this builder */
    public FluentXmlMarkupBuilder begin(final String inName, final Map<String, ?> inAttributes) {
        Element element = new Element(inName, inAttributes);
        if (_open.isEmpty()) {
            _roots.add(element);
        } else {
            _open.get(_open.size() - 1)._children.add(element);
        }
        _open.add(element);
        return this;
    }

    @Override
    public String toString() {
        int indent = _options.containsKey("indent") ? Integer.parseInt(_options.get("indent").trim()) : 0;
        StringBuilder sb = new StringBuilder();
        for (Element root : _roots) {
            root.write(sb, 0, indent);
        }
        return sb.toString();
    }

    private static String escape(final String inText) {
        return inText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** One element. */
    private static final class Element {
        private final String _name;
        private final Map<String, ?> _attributes;
        private final List<Element> _children = new ArrayList<>();

        private Element(final String inName, final Map<String, ?> inAttributes) {
            _name = inName;
            _attributes = new LinkedHashMap<>(inAttributes);
        }

        private void write(final StringBuilder inOut, final int inLevel, final int inIndent) {
            String pad = repeat(inLevel * inIndent);
            inOut.append(pad).append('<').append(_name);
            for (Map.Entry<String, ?> attribute : _attributes.entrySet()) {
                inOut.append(' ').append(attribute.getKey()).append("=\"").append(escape(String.valueOf(attribute.getValue()))).append('"');
            }
            if (_children.isEmpty()) {
                inOut.append("/>");
            } else {
                inOut.append('>');
                for (Element child : _children) {
                    if (inIndent > 0) {
                        inOut.append('\n');
                    }
                    child.write(inOut, inLevel + 1, inIndent);
                }
                if (inIndent > 0) {
                    inOut.append('\n');
                }
                inOut.append(pad).append("</").append(_name).append('>');
            }
        }

        private static String repeat(final int inCount) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < inCount; i++) {
                sb.append(' ');
            }
            return sb.toString();
        }
    }
}
