package com.talbero.framework.configuration.setting;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform's reader of application settings: only what this module calls. It finds the
 * settings file (none when there is none) and reads it as a plain XML file of nested components and settings:
 * {@code <settings property="com.talbero">} holding {@code <component name="...">} and
 * {@code <setting name="..." value="..."/>} elements at any depth. The root's {@code property} names its system
 * property; a component's or setting's system property is its parent's, a dot and its name. A setting written
 * without {@code value} has the empty value; one the file does not hold has none (null).
 */
public final class AppSettingsFactory {

    private AppSettingsFactory() {
    }

    /**
     * @return the settings of the file named by the system property, else of the default file on the class path;
     * null when there is no such file
     */
    public static AppSettings lookup(final String inSystemProperty, final String inDefaultFileName) {
        final String fileName = System.getProperty(inSystemProperty);
        try (InputStream in = fileName != null
                ? (new File(fileName).isFile() ? new FileInputStream(fileName) : null)
                : AppSettingsFactory.class.getResourceAsStream(inDefaultFileName)) {
            return in == null ? null : createFromStream(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return the settings read from a stream
     * @throws IllegalArgumentException when the stream is not a settings file
     */
    public static AppSettings createFromStream(final InputStream inStream) {
        final Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inStream).getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new IllegalArgumentException("not a settings file: " + e.getMessage(), e);
        }
        return new Component(root, root.getAttribute("property"));
    }

    /** @return the system property of a child of the given system property */
    private static String childProperty(final String inParentProperty, final String inName) {
        return inParentProperty.isEmpty() ? inName : inParentProperty + "." + inName;
    }

    /** A component of the file: its settings and child components in the file's order. */
    private static final class Component implements AppSettings {

        private final String _systemProperty;
        private final Map<String, AppSetting> _settings = new LinkedHashMap<>();
        private final Map<String, AppSettings> _components = new LinkedHashMap<>();

        private Component(final Element inElement, final String inSystemProperty) {
            _systemProperty = inSystemProperty;
            if (inElement == null) {
                return;
            }
            for (Node node = inElement.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) {
                    final Element child = (Element) node;
                    final String name = child.getAttribute("name");
                    if ("component".equals(child.getTagName())) {
                        _components.put(name, new Component(child, childProperty(_systemProperty, name)));
                    } else if ("setting".equals(child.getTagName())) {
                        _settings.put(name, new Setting(name, child.getAttribute("value"), childProperty(_systemProperty, name)));
                    }
                }
            }
        }

        /** @return the setting of the given name; one without a value when the file sets none */
        @Override
        public AppSetting getSetting(final String inName) {
            final AppSetting setting = _settings.get(inName);
            return setting != null ? setting : new Setting(inName, null, childProperty(_systemProperty, inName));
        }

        /** @return the child component of the given name; an empty one when the file has none */
        @Override
        public AppSettings getComponent(final String inName) {
            final AppSettings component = _components.get(inName);
            return component != null ? component : new Component(null, childProperty(_systemProperty, inName));
        }

        @Override
        public Collection<String> getChildComponentKeys() {
            return new ArrayList<>(_components.keySet());
        }

        @Override
        public List<AppSetting> getSettings() {
            return new ArrayList<>(_settings.values());
        }

        @Override
        public String getSystemProperty() {
            return _systemProperty;
        }
    }

    /** A setting of the file. */
    private static final class Setting implements AppSetting {

        private final String _name;
        private final String _value;
        private final String _systemProperty;

        private Setting(final String inName, final String inValue, final String inSystemProperty) {
            _name = inName;
            _value = inValue;
            _systemProperty = inSystemProperty;
        }

        @Override
        public String getName() {
            return _name;
        }

        @Override
        public String getValue() {
            return _value;
        }

        @Override
        public String getSystemProperty() {
            return _systemProperty;
        }
    }
}
