/** Stand-in for the sdedit library's configuration bean (not served by a registry): only what this module calls. */
package net.sf.sdedit.ui.components.configuration;

/**
 * Holds a configuration data object.
 *
 * @param <T> the type of the data object
 */
public class Bean<T> {

    private final T _dataObject;

    /**
     * @param inDataObject the data object held
     */
    public Bean(final T inDataObject) {
        _dataObject = inDataObject;
    }

    /**
     * @return the data object held
     */
    public T getDataObject() {
        return _dataObject;
    }
}
