package com.talbero.control.esb;

import com.talbero.control.configuration.EciConfigurationAccessor;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.api.IEciConfiguration;
import com.talbero.control.util.PropertyGettable;
import com.talbero.framework.esb.server.configuration.DefaultESBConfigContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Narrows the ESB configuration files found on the class path to those this ECI node should load,
 * based on its node type and the DBTYPE of its autodb adapter.
 */
public class EciEsbConfigContext extends DefaultESBConfigContext {
    /**
     * Each pattern must match the whole path, because matches() is used. [^/]* keeps the part
     * after "eci" inside the last path segment. For example, eci-autodb-master.xml also matches
     * the master pattern.
     */
    private static final String ECIESB_MASTERCONFIGFILENAME_PATTERN = ".*eci-?[^/]*-master\\.xml$";
    private static final String ECIESB_WORKERCONFIGFILENAME_PATTERN = ".*eci-?[^/]*-worker\\.xml$";
    private static final String ECIAUTODBESB_ORACLECONFIGFILENAME_PATTERN = ".*eci-autodb-?[^/]*-oracle\\.xml$";
    private static final String ECIAUTODBESB_SQLSERVERCONFIGFILENAME_PATTERN = ".*eci-autodb-?[^/]*-sqlserver\\.xml$";

    public EciEsbConfigContext(@NotNull IEciConfiguration inEciConfiguration) {
        _eciConfiguration = inEciConfiguration;
    }

    /**
     * Constructs a new instance over the ECI configuration in force ({@link EciConfigurationHelper#getEciConfiguration()}).
     */
    public EciEsbConfigContext() {
        this(EciConfigurationHelper.getEciConfiguration());
    }

    /**
     * @see com.talbero.framework.esb.server.configuration.DefaultESBConfigContext#getFilesInClassPath()
     *
     * Filtering is applied to the files in the class-path.
     */
    @Override
    @NotNull
    public List<String> getFilesInClassPath() {
        // Works on a copy, so the superclass list is left untouched and removal through the
        // iterator is cheap.
        List<String> fileList = new LinkedList<String>(super.getFilesInClassPath());
        StringBuilder removalPatternStringBuilder = new StringBuilder(128);

        // filter-out the XML configuration files according to the (generic) ECI Node Type
        IEciConfiguration.EciNodeType eciNodeType = _eciConfiguration.getEciNodeType();
        // A DEV node, or any other type, adds no pattern here, so it keeps both master and worker
        // files.
        if (IEciConfiguration.EciNodeType.MASTER == eciNodeType) {
            removalPatternStringBuilder.append(ECIESB_WORKERCONFIGFILENAME_PATTERN);
        } else if (IEciConfiguration.EciNodeType.WORKER == eciNodeType) {
            removalPatternStringBuilder.append(ECIESB_MASTERCONFIGFILENAME_PATTERN);
        }

        // filter-out the XML configuration files according to the (specific) ECI Adapter Types that are configured and relevant
        // on this node
        for (String eciConfigurationRemovalPattern : getEciConfigurationRemovalPatterns()) {
            // The "|" goes only between alternatives, so the combined pattern never starts with an
            // empty branch.
            if (removalPatternStringBuilder.length() != 0) {
                removalPatternStringBuilder.append("|");
            }
            removalPatternStringBuilder.append(eciConfigurationRemovalPattern);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("removalPattern(%s) for eciNodeType(%s)",
                                       removalPatternStringBuilder, eciNodeType));
        }

        // With no patterns nothing is compiled, and the list comes back unchanged.
        if (removalPatternStringBuilder.length() != 0) {
            // there is something in the removal pattern so we can safely compile it
            Pattern removalPattern = Pattern.compile(removalPatternStringBuilder.toString());
            Iterator<String> fileListIterator = fileList.iterator();
            while (fileListIterator.hasNext()) {
                String fileName = fileListIterator.next();
                if (removalPattern.matcher(fileName).matches()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("removing(%s) from CONTROL ESB files for eciNodeType(%s)",
                                                   fileName, eciNodeType));
                    }
                    // Removing through the iterator avoids a ConcurrentModificationException
                    // during the loop.
                    fileListIterator.remove();
                }
            }
        }

        return fileList;
    }

    /**
     * @return never NULL
     */
    @NotNull
    protected IEciConfiguration getEciConfiguration() {
        return _eciConfiguration;
    }

    /**
     * @return never NULL
     */
    @NotNull
    private String[] getEciConfigurationRemovalPatterns() {
        // Builds the DBTYPE-specific patterns. The result is empty when there is no autodb
        // adapter.
        Collection<String> eciConfigurationRemovalPatternStringList = new ArrayList<String>(16);

        // look up the autodb adapter configured on this node, if any
        String eciAdapterId = new EciConfigurationAccessor(_eciConfiguration).getOptionalUniqueAdapterIdForType(
                "autodb", "teams");
        // Without an autodb adapter, both the Oracle and the SQLServer files are kept.
        if (eciAdapterId != null) {
            // we have a autodb adapter so make sure we only load the configuration file for the relevant DBTYPE
            PropertyGettable<String> autodb1AdapterProperties = _eciConfiguration.adapterProperties(eciAdapterId);
            String autodb1DbType = autodb1AdapterProperties.getProperty("DBTYPE");
            // The match ignores case. A null or unknown DBTYPE fails both checks, so both variants
            // are removed.
            if (!"SQLServer".equalsIgnoreCase(autodb1DbType)) {
                eciConfigurationRemovalPatternStringList.add(ECIAUTODBESB_SQLSERVERCONFIGFILENAME_PATTERN);
            }
            if (!"Oracle".equalsIgnoreCase(autodb1DbType)) {
                eciConfigurationRemovalPatternStringList.add(ECIAUTODBESB_ORACLECONFIGFILENAME_PATTERN);
            }
        }

        return eciConfigurationRemovalPatternStringList.toArray(new String[eciConfigurationRemovalPatternStringList.size()]);
    }

    private final IEciConfiguration _eciConfiguration;
    private static final Category LOGGER = Logger.getLogger(EciEsbConfigContext.class);
}
