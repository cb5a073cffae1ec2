/*
 * Reads a Properties configuration and applies it to a workbook: spreadsheet parameters become
 * defined names, and data sources, their queries and the data ranges bound to them are created or
 * reset, then the chosen queries are refreshed. Keys are dot-separated paths such as
 * "datasource.<source>.dataquery.<query>.datarange.<range>.<setting>" and
 * "ssparam.<name>.<setting>". applyDataConfig first scans every key to group query and range names
 * under their source, then sets the defined names, then for each source runs loadSource, loadQuery
 * per query and loadDataRange per range, and finally refreshes queries. Queries and ranges look up
 * their source in the workbook's collection, so the source must be loaded first. loadProperties
 * and replacePlaceholder prepare the Properties before they are applied.
 */
package com.f1j.data;

import com.f1j.data.handler.DelimitedText;
import com.f1j.data.handler.Handler;
import com.f1j.data.handler.PositionalText;
import com.f1j.data.handler.Text;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DatabaseQueryParamCollection;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.source.File;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.Source;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.spreadsheet.SheetImpl;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.F1Exception;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Has only static members; each public method takes all its inputs as arguments, and the only
 * shared state is the cached java.sql.Types class.
 */
public final class DataConfigLoader {

    /**
     * One data range found while scanning keys: its name, the query it sits under (null when the
     * key has no dataquery segment) and the source it sits under.
     */
    private static final class RangeEntry {
        public String dataRangeName;
        public String queryName;
        public String sourceName;

        RangeEntry(String dataRangeName, String queryName, String sourceName) {
            this.dataRangeName = dataRangeName;
            this.queryName = queryName;
            this.sourceName = sourceName;
        }
    }

    /**
     * Collects, for one source, the query names and the RangeEntry objects seen while scanning
     * keys; both are kept free of case-insensitive duplicates by the scan in applyDataConfig.
     */
    private static final class SourceEntry {
        public Vector dataRanges;
        public Vector queryNames;

        private SourceEntry() {
            dataRanges = new Vector();
            queryNames = new Vector();
        }
    }

    /**
     * Consumes the enumeration and reports whether any RangeEntry matches on range and source name
     * ignoring case, with query names either both null or equal ignoring case. For example an
     * entry ("Sales", null, "DB") matches ("sales", null, "db") but not ("sales", "q1", "db").
     */
    private static final boolean containsDataRange(Enumeration enumeration, String dataRangeName, String queryName, String sourceName) {
        do {
            if (!enumeration.hasMoreElements())
                return false;
            RangeEntry entry = (RangeEntry) enumeration.nextElement();
            if (!entry.dataRangeName.equalsIgnoreCase(dataRangeName))
                continue;
            if (!entry.sourceName.equalsIgnoreCase(sourceName))
                continue;
            if (queryName == null && entry.queryName == null)
                return true;
            if (entry.queryName != null && queryName != null && entry.queryName.equalsIgnoreCase(queryName))
                return true;
        } while (true);
    }

    /**
     * Linear scan that consumes the enumeration; every element must be a String or the cast throws
     * ClassCastException.
     */
    private static final boolean containsIgnoreCase(Enumeration enumeration, String s) {
        do {
            if (!enumeration.hasMoreElements())
                return false;
            String element = (String) enumeration.nextElement();
            if (element.equalsIgnoreCase(s))
                return true;
        } while (true);
    }

    /**
     * Exceptions from the refresh step and F1Exceptions from setting defined names are swallowed;
     * other exceptions from loading sources, queries or ranges, such as NumberFormatException on a
     * malformed number setting, propagate and stop the whole apply. When skipQueryRefresh is true,
     * queries flagged refresh-on-open are left alone, but any query attached to a range whose
     * refresh setting is true is still refreshed.
     */
    public static final void applyDataConfig(Properties properties, BookImpl ss, boolean skipQueryRefresh) throws Exception {
        Vector dataRangeRefreshVector = new Vector();
        Vector paramNames = new Vector();
        Hashtable datasources = new Hashtable();
        DataSourceCollection sourcecollection = ss.getDataSourceCollection();
        Enumeration enumeration = properties.propertyNames();
        do {
            if (!enumeration.hasMoreElements())
                break;
            String key = (String) enumeration.nextElement();
            // A key may yield several segments; "datasource.DB.dataquery.Q.datarange.R.location"
            // gives DB, Q and R, while "datasource.DB.driver" gives only DB.
            String dataSourceName = extractKeySegment(key, "datasource");
            String dataQueryName = extractKeySegment(key, "dataquery");
            String dataRangeName = extractKeySegment(key, "datarange");
            String paramName = extractKeySegment(key, "ssparam");
            // Every key with a source segment is handled here and the continue skips the ssparam
            // check, so ssparam names are collected only from keys without a datasource segment.
            if (dataSourceName != null) {
                SourceEntry sourceEntry = null;
                // Source names are matched ignoring case, so "DB" and "db" share one entry, stored
                // under the first spelling the enumeration yields.
                if (containsIgnoreCase(datasources.keys(), dataSourceName))
                    sourceEntry = (SourceEntry) getIgnoreCase(datasources, dataSourceName);
                else {
                    sourceEntry = new SourceEntry();
                    datasources.put(dataSourceName, sourceEntry);
                }
                if (dataQueryName != null && !containsIgnoreCase(sourceEntry.queryNames.elements(), dataQueryName))
                    sourceEntry.queryNames.addElement(dataQueryName);
                // A range is identified by range, query and source together, so the same range
                // name under two different queries is recorded twice.
                if (dataRangeName != null && !containsDataRange(sourceEntry.dataRanges.elements(), dataRangeName,
                        dataQueryName, dataSourceName))
                    sourceEntry.dataRanges.addElement(new RangeEntry(dataRangeName, dataQueryName, dataSourceName));
                continue;
            }
            // extractKeySegment needs a dot after the name, so a parameter is found only through a
            // sub-key such as "ssparam.Region.type", not from "ssparam.Region" alone.
            if (paramName != null && !containsIgnoreCase(paramNames.elements(), paramName))
                paramNames.addElement(paramName);
        } while (true);
        Enumeration<String> paramNameEnumeration = paramNames.elements();
        for (; paramNameEnumeration.hasMoreElements(); ) {
            String paramName = paramNameEnumeration.nextElement();
            String paramPrefix = (new StringBuffer("ssparam.")).append(paramName).append(".").toString();
            // For "ssparam.Region=West" the value is "West"; with no such key the defined name
            // gets an empty string.
            String paramValue = properties.getProperty((new StringBuffer("ssparam.")).append(paramName).toString(), "");
            String paramType = properties.getProperty((new StringBuffer(String.valueOf(paramPrefix))).append("type").toString());
            String stripValue = properties.getProperty((new StringBuffer(String.valueOf(paramPrefix))).append("strip").toString());
            // A missing or unrecognised type gives 1, the fallback in parseParamType.
            short formatID = parseParamType(paramType);
            // Strip defaults to true when the strip key is absent; any value other than "true" in
            // any case turns it off.
            boolean stripSpaces = stripValue != null ? stripValue.equalsIgnoreCase("true") : true;
            try {
                DefinedName existingName = null;
                // This lookup compares name text exactly, with case.
                for (int k = 0; k < ss.getDefinedNameCount(); k++) {
                    DefinedName definedName = ss.getDefinedNameAt(k);
                    if (definedName.getNameText().equals(paramName)) {
                        existingName = definedName;
                        break;
                    }
                }

                // Settings missing from the properties keep the values of an existing name
                boolean useStripValue = existingName != null && stripValue == null ? false : true;
                boolean useFormatID = existingName != null && paramType == null ? false : true;
                // existingName is dereferenced only when a use flag is false, which happens only
                // when existingName is non-null, so no null is read here. The strip flag, or the
                // existing name's isTransient value, goes in the sixth argument.
                ss.setDefinedName(paramName, paramValue, 0, 0, true, useStripValue ? stripSpaces : existingName.isTransient(), useFormatID ? formatID : existingName.getValueType());
            } catch (F1Exception e) {
            }
        }

        // Second phase, in Hashtable key order, which Hashtable does not define; each source is
        // loaded before its queries and ranges because both look the source up in the collection.
        enumeration = datasources.keys();
        do {
            if (!enumeration.hasMoreElements())
                break;
            String dataSourceName = (String) enumeration.nextElement();
            // loadSource may return without creating anything; loadQuery then returns at once and
            // loadDataRange returns false for that source.
            loadSource(dataSourceName, properties, sourcecollection);
            SourceEntry sourceEntry = (SourceEntry) datasources.get(dataSourceName);
            Enumeration queryEnumeration = sourceEntry.queryNames.elements();
            while (queryEnumeration.hasMoreElements()) {
                String dataQueryName = (String) queryEnumeration.nextElement();
                loadQuery(dataQueryName, dataSourceName, properties, sourcecollection);
            }
            Enumeration rangeEnumeration = sourceEntry.dataRanges.elements();
            while (rangeEnumeration.hasMoreElements()) {
                RangeEntry rangeEntry = (RangeEntry) rangeEnumeration.nextElement();
                // True only when the range was created and its "refresh" setting is "true".
                if (loadDataRange(rangeEntry.dataRangeName, rangeEntry.queryName, rangeEntry.sourceName, properties, sourcecollection, ss)) {
                    Source rangeSource = sourcecollection.find(rangeEntry.sourceName);
                    // A range with no query is bound to the query named after its source, the same
                    // fallback loadDataRange uses, so this lookup finds the query that range was
                    // attached to.
                    DataQuery rangeQuery = rangeSource.getDataQueryCollection().find(rangeEntry.queryName != null ? rangeEntry.queryName : rangeSource.getName());
                    // Vector.contains keeps each query once, so a query behind several refreshing
                    // ranges is refreshed only once in the final phase.
                    if (!dataRangeRefreshVector.contains(rangeQuery))
                        dataRangeRefreshVector.addElement(rangeQuery);
                }
            }
        } while (true);
        // Final phase walks every source in the collection, including sources already in the
        // workbook that the properties never mention.
        Source sources[] = sourcecollection.get();
        if (sources != null) {
            for (int i = 0; i < sources.length; i++) {
                DataQueryCollection dataquerycollection = sources[i].getDataQueryCollection();
                DataQuery queries[] = dataquerycollection.get();
                if (queries != null) {
                    for (int j = 0; j < queries.length; j++) {
                        DataQuery query = queries[j];
                        // A query is refreshed when a range demanded it, or when it is flagged
                        // refresh-on-open and refreshes are not skipped. With skipQueryRefresh
                        // true, a refresh-on-open query with no demanding range is skipped.
                        if ((!query.isEnableRefreshOnFileOpen() || skipQueryRefresh) && !dataRangeRefreshVector.contains(query))
                            continue;
                        try {
                            // A failed refresh is ignored so the remaining queries are still
                            // refreshed.
                            dataquerycollection.refresh(query);
                        } catch (Exception exception) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the value of the first key equal to s ignoring case, or null when there is none;
     * every key must be a String.
     */
    private static final Object getIgnoreCase(Hashtable hashtable, String s) {
        Enumeration enumeration = hashtable.keys();
        do {
            if (!enumeration.hasMoreElements())
                return null;
            String key = (String) enumeration.nextElement();
            if (key.equalsIgnoreCase(s))
                return hashtable.get(key);
        } while (true);
    }

    // Returns the dot-separated part of the key that follows the given segment name
    private static final String extractKeySegment(String key, String segmentName) {
        String segment = null;
        // The segment name is found anywhere in the key ignoring case, and the text between the
        // next two dots is returned. For "datasource.DB.dataquery.Q.query" and "dataquery": i=14,
        // j=23, k=25, giving "Q". When no dot follows the segment's value, as in "ssparam.Region",
        // the result is null.
        int i = key.toLowerCase().indexOf(segmentName.toLowerCase());
        if (i != -1) {
            int j = key.indexOf('.', i);
            if (j != -1) {
                int k = key.indexOf('.', j + 1);
                if (k != -1)
                    segment = key.substring(j + 1, k);
            }
        }
        return segment;
    }

    /**
     * s is tried as a URL first; if building the URL, opening it or loading from it throws, it is
     * read as a file path instead.
     */
    public static final Properties loadProperties(String s) throws IOException {
        Properties properties = new Properties();
        InputStream inputstream = null;
        boolean loadFromFile = false;
        try {
            URL url = new URL(s);
            inputstream = url.openStream();
            properties.load(inputstream);
        } catch (Exception exception) {
            loadFromFile = true;
        }
        if (loadFromFile) {
            // Drops any entries loaded before the URL attempt failed, so only the file's contents
            // remain.
            properties.clear();
            // A missing or unreadable file throws here and the IOException reaches the caller.
            inputstream = new FileInputStream(s);
            properties.load(inputstream);
        }
        if (inputstream != null)
            inputstream.close();
        return properties;
    }

    /**
     * In every value, replaces the first occurrence of "{placeholderName}", matched ignoring case,
     * with value. With placeholderName "Region" and value "West", "r='{REGION}'" becomes
     * "r='West'"; a second occurrence in the same value is left as it is.
     */
    public static final void replacePlaceholder(Properties properties, String value, String placeholderName) {
        String placeholder = (new StringBuffer("{")).append(placeholderName).append("}").toString();
        String lowerPlaceholder = placeholder.toLowerCase();
        for (Enumeration enumeration = properties.propertyNames(); enumeration.hasMoreElements(); ) {
            String key = (String) enumeration.nextElement();
            String text = properties.getProperty(key);
            BaseFormat baseformat = new BaseFormat(text);
            String lowerText = baseformat.toString().toLowerCase();
            // The position is found in the lowercased text and used as the offset into the
            // BaseFormat copy of the original text.
            int i = lowerText.indexOf(lowerPlaceholder);
            if (i != -1) {
                baseformat.replaceText(i, lowerPlaceholder.length(), new BaseFormat(value));
                properties.put(key, baseformat.toString());
            }
        }

    }

    /**
     * Returns the entries whose keys start with prefix, with the prefix cut off;
     * "datasource.DB.connectionproperty.ssl" under "datasource.DB.connectionproperty." becomes
     * "ssl". The prefix match is case-sensitive, and null is returned instead of an empty set.
     */
    private static final Properties subProperties(Properties properties, String prefix) {
        Properties properties1 = new Properties();
        for (Enumeration enumeration = properties.propertyNames(); enumeration.hasMoreElements(); ) {
            String key = (String) enumeration.nextElement();
            if (key.startsWith(prefix))
                properties1.put(key.substring(prefix.length()), properties.getProperty(key));
        }

        return properties1.isEmpty() ? null : properties1;
    }

    /**
     * Names are matched ignoring case; any unrecognised name gives 0, the same value as ANSI.
     */
    private static final short parseCodePage(String s) {
        int i = 0;
        if (s.equalsIgnoreCase("ANSI"))
            i = 0;
        else if (s.equalsIgnoreCase("UTF8"))
            i = -535;
        else if (s.equalsIgnoreCase("UTF16BE"))
            i = 1201;
        else if (s.equalsIgnoreCase("UTF16LE"))
            i = 1200;
        return (short) i;
    }

    /**
     * Names are matched ignoring case; an unrecognised name gives 2, the same value as "preserve".
     * loadDataRange treats 4, from "xslt", specially.
     */
    private static final short parseFormatMode(String s) {
        int i = 2;
        if (s.equalsIgnoreCase("xslt"))
            i = 4;
        else if (s.equalsIgnoreCase("clear"))
            i = 1;
        else if (s.equalsIgnoreCase("preserve"))
            i = 2;
        else if (s.equalsIgnoreCase("replicate"))
            i = 3;
        else if (s.equalsIgnoreCase("xml"))
            i = 5;
        return (short) i;
    }

    /**
     * Names are matched ignoring case; an unrecognised name gives 1, the same value as
     * "insertdelete".
     */
    private static final short parseInsertMode(String s) {
        int i = 1;
        if (s.equalsIgnoreCase("insertdelete"))
            i = 1;
        else if (s.equalsIgnoreCase("insertclear"))
            i = 2;
        else if (s.equalsIgnoreCase("overwriteclear"))
            i = 3;
        return (short) i;
    }

    // Looks up the matching eParam constant by name
    private static final short parseParamType(String s) {
        short i = 1;
        if (s != null && s.length() > 0)
            try {
                Class constantsClass = Class.forName("com.f1j.spreadsheet.Constants");
                // The type is capitalised and prefixed, so "text" or "TEXT" is looked up as the
                // public static field eParamText. Any failure, such as a missing class or field,
                // leaves the result at 1.
                String capitalized = (new StringBuffer(String.valueOf(s.substring(0, 1).toUpperCase()))).append(s.substring(1).toLowerCase()).toString();
                Field field = constantsClass.getField((new StringBuffer("eParam")).append(capitalized).toString());
                i = field.getShort(null);
            } catch (Throwable throwable) {
            }
        return i;
    }

    /**
     * Returns null for a null or blank string. Delimiters default to ",;:". StringTokenizer skips
     * empty runs between delimiters, so only whitespace-only tokens are empty after trimming, and
     * one of them discards the whole list: "a; b" gives {"a","b"}, "a, ,b" gives null.
     */
    private static final String[] parseStringList(String s, String delimiters) {
        if (s == null)
            return null;
        s = s.trim();
        if (s.length() == 0)
            return null;
        if (delimiters == null)
            delimiters = ",;:";
        Vector vector = new Vector();
        for (StringTokenizer stringtokenizer = new StringTokenizer(s, delimiters); stringtokenizer.hasMoreTokens(); ) {
            try {
                String token = stringtokenizer.nextToken().trim();
                if (token.length() == 0)
                    throw new Exception();
                vector.addElement(token);
            } catch (Throwable throwable) {
                vector.removeAllElements();
                break;
            }
        }

        String values[] = null;
        if (!vector.isEmpty()) {
            values = new String[vector.size()];
            for (int i = 0; i < vector.size(); i++)
                values[i] = (String) vector.elementAt(i);

        }
        return values;
    }

    /**
     * Same rules as parseStringList, and any token that is not a valid int also discards the whole
     * list, so "10,20,x" gives null and "10, 20" gives {10,20}.
     */
    private static final int[] parseIntList(String s, String delimiters) {
        if (s == null)
            return null;
        s = s.trim();
        if (s.length() == 0)
            return null;
        if (delimiters == null)
            delimiters = ",;:";
        Vector vector = new Vector();
        for (StringTokenizer stringtokenizer = new StringTokenizer(s, delimiters); stringtokenizer.hasMoreTokens(); ) {
            try {
                String token = stringtokenizer.nextToken().trim();
                if (token.length() == 0)
                    throw new Exception();
                vector.addElement(new Integer(token));
            } catch (Throwable throwable) {
                vector.removeAllElements();
                break;
            }
        }

        int values[] = null;
        if (!vector.isEmpty()) {
            values = new int[vector.size()];
            for (int i = 0; i < vector.size(); i++)
                values[i] = ((Integer) vector.elementAt(i)).intValue();

        }
        return values;
    }

    /**
     * Maps each comma-separated name by its first letter, ignoring case: G to 0, T to 1, N to 2, S
     * to 9. "General,Text" gives {0,1}. Any other letter sets the array to null, which also ends
     * the loop, so "General,Date" gives null. parseStringList never returns empty tokens, so
     * charAt(0) always has a character.
     */
    private static final int[] parseColumnTypes(String s, String delimiters) {
        String typeNames[] = parseStringList(s, delimiters);
        int types[] = null;
        if (typeNames != null) {
            types = new int[typeNames.length];
            for (int i = 0; i < typeNames.length && types != null; i++)
                switch (typeNames[i].toUpperCase().charAt(0)) {
                    case 71: // 'G'
                        types[i] = 0;
                        break;

                    case 78: // 'N'
                        types[i] = 2;
                        break;

                    case 84: // 'T'
                        types[i] = 1;
                        break;

                    case 83: // 'S'
                        types[i] = 9;
                        break;

                    default:
                        types = null;
                        break;
                }

        }
        return types;
    }

    // Returns 0xbadfffff when the name is not a java.sql.Types constant
    private static final int parseSqlType(String s) {
        String typeName = s.toUpperCase();
        int sqlType = 0xbadfffff;
        // CURSOR is not looked up in java.sql.Types; it maps straight to -10.
        if (typeName.equals("CURSOR"))
            sqlType = -10;
        else
            try {
                // The Types class is loaded once and cached in sqlTypesClass. The name is looked
                // up as an upper-case field, so "varchar" reads Types.VARCHAR; an unknown name
                // keeps the sentinel.
                Class typesClass = sqlTypesClass != null ? sqlTypesClass : (sqlTypesClass = classForName("java.sql.Types"));
                Field field = typesClass.getDeclaredField(typeName);
                sqlType = field.getInt(null);
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
            }
        return sqlType;
    }

    /**
     * Handler codes 0, 2 and 3 always pass, and 1 or any unknown code always fails. Code 4 passes
     * only when the prefix's "columnpositions" value parses to at least one integer under
     * parseIntList's rules.
     */
    private static final boolean isQueryConfigValid(Properties properties, String prefix, short handlerType) {
        boolean valid = false;
        switch (handlerType) {
            case 0:
            case 2:
            case 3:
                valid = true;
                break;

            case 1:
            default:
                valid = false;
                break;

            case 4:
                String positionsKey = (new StringBuffer(String.valueOf(prefix))).append("columnpositions").toString();
                String positions = properties.getProperty(positionsKey);
                valid = parseIntList(positions, ",") != null;
                break;
        }
        return valid;
    }

    /**
     * Configures one query from keys under "datasource.<source>.dataquery.<query>.". Only JDBC
     * sources get queries; for a missing or non-JDBC source nothing happens. fetchsize and
     * refreshindex are parsed before any validity check, so a malformed number throws
     * NumberFormatException even when the query would be rejected.
     */
    private static final void loadQuery(String dataQueryName, String dataSourceName, Properties properties, DataSourceCollection sourcecollection) throws Exception {
        String prefix = (new StringBuffer("datasource.")).append(dataSourceName).append(".dataquery.").append(dataQueryName).append(".").toString();
        Source datasource = sourcecollection.find(dataSourceName);
        if (datasource == null || !(datasource instanceof JDBC))
            return;
        String queryText = properties.getProperty((new StringBuffer(String.valueOf(prefix))).append("query").toString());
        boolean storedProcedure = properties.getProperty((new StringBuffer(String.valueOf(prefix))).append("storedprocedure").toString(), "false").equalsIgnoreCase("true");
        String resultType = properties.getProperty((new StringBuffer(String.valueOf(prefix))).append("result").toString(), "JDBC");
        short fetchSize = Short.parseShort(properties.getProperty((new StringBuffer(String.valueOf(prefix))).append("fetchsize").toString(), "0"));
        int refreshIndex = Integer.parseInt(properties.getProperty((new StringBuffer(String.valueOf(prefix))).append("refreshindex").toString(), "-1"));
        boolean refreshOnOpen = properties.getProperty((new StringBuffer(String.valueOf(prefix))).append("refreshonopen").toString(), "false").equalsIgnoreCase("true");
        String codePageName = properties.getProperty((new StringBuffer(String.valueOf(prefix))).append("codepage").toString(), "ANSI");
        short codePage = parseCodePage(codePageName);
        String queryPrefix = "datasource." + dataSourceName + ".dataquery." + dataQueryName + ".";
        Properties xmlOptions = subProperties(properties, (new StringBuffer(String.valueOf(queryPrefix))).append("intrxmlopt.").toString());
        JdbcQuery databasequery = (JdbcQuery) datasource.getDataQueryCollection().find(dataQueryName);
        int handlerType = -1;
        if (resultType != null)
            if (resultType.equalsIgnoreCase("JDBC"))
                handlerType = 0;
            else if (resultType.equalsIgnoreCase("XML"))
                handlerType = 3;
            else if (resultType.equalsIgnoreCase("TEXT")) {
                String positionsKey = (new StringBuffer(String.valueOf(prefix))).append("columnpositions").toString();
                String positions = properties.getProperty(positionsKey);
                // TEXT results use code 4 when "columnpositions" is present and code 2 otherwise;
                // an unrecognised result type leaves -1 and the query is skipped.
                handlerType = positions == null ? 2 : 4;
            }
        boolean valid = false;
        if (queryText != null && handlerType != -1)
            valid = isQueryConfigValid(properties, prefix, (short) handlerType);
        // Without query text, a known result type and valid handler settings, an existing query is
        // left unchanged and no new one is created.
        if (!valid)
            return;
        // An existing query of this name is reused after reset(); otherwise the collection's
        // factory creates it. Either way the object is cast to JdbcQuery.
        if (databasequery != null)
            databasequery.reset();
        else
            databasequery = (JdbcQuery) datasource.getDataQueryCollection().factory(dataQueryName);
        databasequery.setQuery(queryText, storedProcedure);
        databasequery.setFetchSize(fetchSize);
        databasequery.setRefreshIndex(refreshIndex);
        databasequery.setDataHandlerType(handlerType);
        databasequery.setEnableRefreshOnFileOpen(refreshOnOpen);
        if (xmlOptions != null) {
            Enumeration enumeration = xmlOptions.propertyNames();
            while (enumeration.hasMoreElements()) {
                String optionName = (String) enumeration.nextElement();
                String optionValue = xmlOptions.getProperty(optionName);
                // Every "intrxmlopt." sub-key is passed on as an option name with its value,
                // unchanged.
                databasequery.setIntermediateXmlOption(optionName, optionValue);
            }
        }
        // The handler is read after setDataHandlerType, so it reflects the code chosen above.
        // configureHandler then applies text settings from this query's prefix.
        Handler datahandler = databasequery.getDataHandler();
        datahandler.setCodePage(codePage);
        configureHandler(datahandler, properties, prefix);
        Vector vector = new Vector();
        // Parameter segment names are collected from every key in the properties. Settings are
        // then read only under this query's prefix, so a name with no index or type there is
        // skipped below.
        Enumeration keys = properties.propertyNames();
        while (keys.hasMoreElements()) {
            String segment = extractKeySegment((String) keys.nextElement(), "parameter");
            if (segment != null && !containsIgnoreCase(vector.elements(), segment))
                vector.addElement(segment);
        }
        if (!vector.isEmpty()) {
            DatabaseQueryParamCollection databasequeryparamcollection = databasequery.getParameterCollection();
            for (int k = 0; k < vector.size(); k++) {
                String paramKey = (String) vector.elementAt(k);
                String paramPrefix = (new StringBuffer(String.valueOf(prefix))).append("parameter.").append(paramKey).append(".").toString();
                // A numeric key is the parameter index itself; otherwise it is the parameter name
                boolean keyIsIndex = Character.isDigit(paramKey.charAt(0));
                // For "...parameter.1.type=VARCHAR" and "...parameter.1.value=West", the index is
                // 1 and the parameter is unnamed. For "...parameter.region.index=2" plus a type
                // key, the parameter is named "region" with index 2.
                String value = properties.getProperty((new StringBuffer(String.valueOf(paramPrefix))).append("value").toString());
                String indexText = keyIsIndex ? paramKey : properties.getProperty((new StringBuffer(String.valueOf(paramPrefix))).append("index").toString());
                String paramName = keyIsIndex ? null : paramKey;
                String typeName = properties.getProperty((new StringBuffer(String.valueOf(paramPrefix))).append("type").toString());
                boolean outParam = properties.getProperty((new StringBuffer(String.valueOf(paramPrefix))).append("outparam").toString(), "false").equalsIgnoreCase("true");
                int paramIndex = -1;
                int sqlType = 0xbadfffff;
                boolean addParam = false;
                // Both index and type are required. A key that starts with a digit but is not a
                // whole number, such as "1a", makes parseInt throw here, and the exception
                // propagates.
                if (indexText != null && typeName != null) {
                    paramIndex = Integer.parseInt(indexText);
                    sqlType = parseSqlType(typeName);
                    // The parameter is dropped when the type name is unknown, which leaves the
                    // sentinel, or when the index is negative.
                    addParam = sqlType != 0xbadfffff && paramIndex >= 0;
                    // Output parameters are kept only for stored-procedure queries, as set by the
                    // storedprocedure key through setQuery above.
                    if (addParam && outParam)
                        addParam = databasequery.isQueryStoredProcedure();
                }
                if (!addParam)
                    continue;
                if (!outParam)
                    databasequeryparamcollection.addInputParameter(paramIndex, sqlType, value, paramName);
                else
                    databasequeryparamcollection.setOutputParameterInfo(paramIndex, sqlType, paramName);
            }

        }
    }

    /**
     * Creates one data range from keys under
     * "datasource.<source>[.dataquery.<query>].datarange.<range>." and returns its refresh
     * setting. It returns false without creating anything when the source or query is missing,
     * when the location cannot be resolved, or when xslt mode has no XSLT file or document.
     * Without a query segment, the range binds to the query named after its source.
     */
    private static final boolean loadDataRange(String dataRangeName, String dataQueryName, String dataSourceName, Properties properties, DataSourceCollection sourcecollection, BookImpl ss) throws Exception {
        String prefix = (new StringBuffer("datasource.")).append(dataSourceName).append(dataQueryName == null ? "" : (new StringBuffer(".dataquery.")).append(dataQueryName).toString()).append(".datarange.").append(dataRangeName).append(".").toString();
        if (dataQueryName == null)
            dataQueryName = dataSourceName;
        Source datasource = sourcecollection.find(dataSourceName);
        if (datasource == null)
            return false;
        DataQuery dataquery = datasource.getDataQueryCollection().find(dataQueryName);
        if (dataquery == null)
            return false;
        SheetImpl sheet = null;
        String location = properties.getProperty((new StringBuffer(String.valueOf(prefix))).append("location").toString());
        short formatMode = parseFormatMode(properties.getProperty((new StringBuffer(String.valueOf(prefix))).append("formatmode").toString(), "preserve"));
        short insertMode = parseInsertMode(properties.getProperty((new StringBuffer(String.valueOf(prefix))).append("insertmode").toString(), "insertdelete"));
        String xsltFile = properties.getProperty((new StringBuffer(String.valueOf(prefix))).append("xslt.file").toString());
        String xsltDocument = properties.getProperty((new StringBuffer(String.valueOf(prefix))).append("xslt.document").toString());
        String xsltLogFile = properties.getProperty((new StringBuffer(String.valueOf(prefix))).append("xslt.logfile").toString());
        boolean refresh = properties.getProperty((new StringBuffer(String.valueOf(prefix))).append("refresh").toString(), "false").equalsIgnoreCase("true");
        boolean fillDown = properties.getProperty((new StringBuffer(String.valueOf(prefix))).append("filldown").toString(), "false").equalsIgnoreCase("true");
        boolean fieldNames = properties.getProperty((new StringBuffer(String.valueOf(prefix))).append("fieldnames").toString(), "false").equalsIgnoreCase("true");
        boolean rowNumbers = properties.getProperty((new StringBuffer(String.valueOf(prefix))).append("rownumbers").toString(), "false").equalsIgnoreCase("true");
        boolean adjustColWidth = properties.getProperty((new StringBuffer(String.valueOf(prefix))).append("columnwidth").toString(), "true").equalsIgnoreCase("true");
        int row = -1;
        int col = -1;
        boolean located = false;
        if (location != null)
            try {
                // The location is evaluated as a reference relative to the first sheet, so
                // "Sheet2!B3" gives that sheet and its top-left row and column. An F1Exception
                // leaves row at -1 and makes the method return false; other exceptions propagate.
                CellRange cellrange = ss.getCalcEngine().evaluate(location, (SheetImpl) ss.getSheet(0), 0, 0, true, ss.getGroup().getBasicLocaleInfo());
                sheet = cellrange.getSheet();
                row = cellrange.getRow1();
                col = cellrange.getCol1();
            } catch (F1Exception e) {
            }
        if (row != -1 && col != -1) {
            located = true;
            // Format mode 4 comes from "xslt", which needs either "xslt.file" or "xslt.document"
            // to be set.
            if (formatMode == 4 && xsltFile == null && xsltDocument == null)
                located = false;
        }
        if (!located)
            return false;
        // If the query already feeds a range of this name on a different sheet, the new range gets
        // a sheet-specific name. For range "R", query "Q" and sheet number 2, the name becomes
        // "R__query_Q_sheet2".
        DataRange ranges[] = dataquery.getDataRanges();
        if (ranges != null) {
            for (int k = 0; k < ranges.length; k++) {
                DataRange datarange = ranges[k];
                // The same range name on another sheet gets a sheet-specific name
                if (datarange.getName().equalsIgnoreCase(dataRangeName) && datarange.getSheet() != sheet) {
                    dataRangeName = (new StringBuffer(String.valueOf(dataRangeName))).append("__query_").append(dataquery.getName()).append("_sheet").append(sheet.getSheetNumber()).toString();
                    break;
                }
            }

        }
        // A range with the same name on the target sheet is deleted and created again at the new
        // cell, so applying the same configuration again replaces the range instead of updating
        // it.
        DataRangeCollection datarangecollection = sheet.getDataRangeCollection();
        DataRange oldRange = datarangecollection.find(dataRangeName);
        if (oldRange != null)
            datarangecollection.delete(oldRange);
        DataRange range = datarangecollection.factory(dataRangeName, row, col);
        range.setCellFormattingMode(formatMode);
        range.setInsertMode(insertMode);
        range.setAdjustColWidth(adjustColWidth);
        range.setFillDownFormulasAdjacentToRange(fillDown);
        range.setIncludeFieldNames(fieldNames);
        range.setIncludeRowNumbers(rowNumbers);
        XSLTDocument xsltdocument = null;
        // "xslt.file" takes precedence over "xslt.document". The log path is set only when the
        // range returned an XSLT document object.
        if (xsltFile != null) {
            xsltdocument = range.getXSLTDocument();
            if (xsltdocument != null)
                xsltdocument.setDocumentPath(xsltFile);
        } else if (xsltDocument != null) {
            xsltdocument = range.getXSLTDocument();
            if (xsltdocument != null)
                xsltdocument.setDocument(xsltDocument);
        }
        if (xsltLogFile != null && xsltdocument != null)
            xsltdocument.setLogFilePath(xsltLogFile);
        // The query is bound last, after all of the range settings have been applied.
        datarangecollection.setDataQuery(range, dataquery);
        return refresh;
    }

    /**
     * Configures one source from keys under "datasource.<source>.". A "file" key makes it a file
     * source (type 2); otherwise it is a JDBC source (type 0). If a source of that name exists
     * with a different type code, it is left unchanged. Invalid settings also leave everything
     * unchanged: a file needs filetype "XML" or "TEXT", matched with case, and JDBC needs driver
     * and database, or jndi.name.
     */
    private static final void loadSource(String dataSourceName, Properties properties, DataSourceCollection sourcecollection) throws Exception {
        String prefix = (new StringBuffer("datasource.")).append(dataSourceName).append(".").toString();
        String driver = properties.getProperty((new StringBuffer(String.valueOf(prefix))).append("driver").toString());
        String database = properties.getProperty((new StringBuffer(String.valueOf(prefix))).append("database").toString());
        String user = properties.getProperty((new StringBuffer(String.valueOf(prefix))).append("user").toString());
        String password = properties.getProperty((new StringBuffer(String.valueOf(prefix))).append("password").toString());
        String jndiName = properties.getProperty((new StringBuffer(String.valueOf(prefix))).append("jndi.name").toString());
        String filePath = properties.getProperty((new StringBuffer(String.valueOf(prefix))).append("file").toString());
        String fileType = properties.getProperty((new StringBuffer(String.valueOf(prefix))).append("filetype").toString());
        String codePageName = properties.getProperty((new StringBuffer(String.valueOf(prefix))).append("codepage").toString(), "ANSI");
        short codePage = parseCodePage(codePageName);
        // Parsed before any validity check, so a malformed refreshindex throws
        // NumberFormatException out to the caller.
        int refreshIndex = Integer.parseInt(properties.getProperty((new StringBuffer(String.valueOf(prefix))).append("refreshindex").toString(), "-1"));
        boolean refreshOnOpen = properties.getProperty((new StringBuffer(String.valueOf(prefix))).append("refreshonopen").toString(), "false").equalsIgnoreCase("true");
        boolean removeBeforeSave = properties.getProperty((new StringBuffer(String.valueOf(prefix))).append("removebeforesave").toString(), "false").equalsIgnoreCase("true");
        Properties xmlOptions = subProperties(properties, (new StringBuffer(String.valueOf(prefix))).append("intrxmlopt.").toString());
        int sourceType = filePath == null ? 0 : 2;
        Source datasource = sourcecollection.find(dataSourceName);
        if (datasource != null && sourceType != DataSourceCollectionImpl.typeCodeOf(datasource))
            return;
        int handlerType = -1;
        if (fileType != null)
            if (fileType.equals("XML"))
                handlerType = 3;
            else if (fileType.equals("TEXT")) {
                String positionsKey = (new StringBuffer(String.valueOf(prefix))).append("columnpositions").toString();
                String positions = properties.getProperty(positionsKey);
                handlerType = positions == null ? 2 : 4;
            }
        boolean valid = false;
        if (sourceType == 2 && filePath != null && handlerType != -1)
            valid = isQueryConfigValid(properties, prefix, (short) handlerType);
        else if (sourceType == 0 && (driver != null && database != null || jndiName != null))
            valid = true;
        if (!valid)
            return;
        // An existing source of the right type is reused after its reset method; otherwise the
        // collection's factory creates it.
        if (datasource != null) {
            switch (sourceType) {
                case 2:
                    ((File) datasource).reset();
                    break;

                case 0:
                default:
                    ((JDBC) datasource).resetConnection();
                    break;
            }
        } else
            datasource = sourcecollection.factory(dataSourceName, sourceType);
        datasource.setRefreshIndex(refreshIndex);
        datasource.setEnableSourceRemovalBeforeSave(removeBeforeSave);
        if (xmlOptions != null) {
            Enumeration enumeration = xmlOptions.propertyNames();
            while (enumeration.hasMoreElements()) {
                String optionName = (String) enumeration.nextElement();
                String optionValue = xmlOptions.getProperty(optionName);
                datasource.setIntermediateXmlOption(optionName, optionValue);
            }
        }
        switch (sourceType) {
            case 0:
                JDBC databasesource = (JDBC) datasource;
                // With a JNDI name, driver and database are set to empty strings and user and
                // password are applied.
                if (jndiName != null) {
                    databasesource.setJndiName(jndiName);
                    databasesource.setDriverName("");
                    databasesource.setDatabase("");
                    databasesource.setUserName(user);
                    databasesource.setPassword(password);
                } else {
                    databasesource.setJndiName("");
                    databasesource.setDriverName(driver);
                    databasesource.setDatabase(database);
                    // For a direct connection, any "connectionproperty." sub-keys are applied, and
                    // then the user and password keys are not applied at all.
                    Properties connectionProperties = subProperties(properties, (new StringBuffer(String.valueOf(prefix))).append("connectionproperty.").toString());
                    if (connectionProperties != null)
                        databasesource.setAdvancedConnectionProperties(connectionProperties);
                    else {
                        databasesource.setUserName(user);
                        databasesource.setPassword(password);
                    }
                }
                break;

            case 2:
                // Code page and refresh-on-open are applied only for file sources here; for JDBC
                // they are read above but not used. The handler code must be set before
                // getDataHandler is configured.
                File file = (File) datasource;
                file.setFilePath(filePath);
                datasource.setDataHandler(handlerType);
                datasource.setCodePage(codePage);
                datasource.setEnableRefreshOnFileOpen(refreshOnOpen);
                configureHandler(datasource.getDataHandler(), properties, prefix);
                break;
        }
    }

    /**
     * s is the key prefix of a source or query. Every setting is read whatever the handler, but
     * only Text handlers receive them. A "startrow" that is not a number throws
     * NumberFormatException. An empty "textqualifier" value makes charAt(0) throw; when the key is
     * absent the qualifier is '\0'.
     */
    private static final void configureHandler(Handler datahandler, Properties properties, String s) throws Exception {
        String positionsKey = (new StringBuffer(String.valueOf(s))).append("columnpositions").toString();
        String positions = properties.getProperty(positionsKey);
        String delimiterKey = (new StringBuffer(String.valueOf(s))).append("characterdelimiter").toString();
        String delimiters = properties.getProperty(delimiterKey);
        int startRow = Integer.parseInt(properties.getProperty((new StringBuffer(String.valueOf(s))).append("startrow").toString(), "0"));
        String qualifierKey = (new StringBuffer(String.valueOf(s))).append("textqualifier").toString();
        String qualifier = properties.getProperty(qualifierKey);
        char c = qualifier == null ? '\0' : qualifier.charAt(0);
        String columnNamesKey = (new StringBuffer(String.valueOf(s))).append("columnnames").toString();
        String columnNamesValue = properties.getProperty(columnNamesKey);
        String columnNameDelimitersKey = (new StringBuffer(String.valueOf(s))).append("columnnames.delimiters").toString();
        String columnNameDelimiters = properties.getProperty(columnNameDelimitersKey);
        // Column names are split on "columnnames.delimiters", or on ",;:" when that key is absent,
        // while column types are always split on commas.
        String columnNames[] = parseStringList(columnNamesValue, columnNameDelimiters);
        String columnTypesKey = (new StringBuffer(String.valueOf(s))).append("columntypes").toString();
        String columnTypesValue = properties.getProperty(columnTypesKey);
        int columnTypes[] = parseColumnTypes(columnTypesValue, ",");
        String consecutiveKey = (new StringBuffer(String.valueOf(s))).append("treatconsecutivedelimitersasone").toString();
        String consecutiveValue = properties.getProperty(consecutiveKey, "false");
        boolean consecutiveAsOne = consecutiveValue.equalsIgnoreCase("true");
        // Column types and names are applied by list position from 0, so the first listed name
        // goes to column 0. A list discarded by its parser, being null, sets nothing.
        if (datahandler instanceof Text) {
            Text text = (Text) datahandler;
            text.setStartRow(startRow);
            if (columnTypes != null)
                for (int j = 0; j < columnTypes.length; j++)
                    text.setColumnDataFormat(j, columnTypes[j]);

            if (columnNames != null)
                for (int k = 0; k < columnNames.length; k++)
                    text.setColumnName(k, columnNames[k]);

            // A positional handler gets its column positions, which may be null if
            // "columnpositions" does not parse. A delimited handler gets the delimiters, the
            // consecutive-delimiter flag and the qualifier.
            if (datahandler instanceof PositionalText) {
                PositionalText positionaltext = (PositionalText) datahandler;
                int dataPositions[] = parseIntList(positions, ",");
                positionaltext.setDataPositions(dataPositions);
            } else if (datahandler instanceof DelimitedText) {
                DelimitedText delimitedtext = (DelimitedText) datahandler;
                delimitedtext.setDelimiters(delimiters);
                delimitedtext.setTreatConsecutiveDelimitersAsOne(consecutiveAsOne);
                delimitedtext.setTextQualifier(c);
            }
        }
    }

    /**
     * Cache for the java.sql.Types class, filled on first use by parseSqlType.
     */
    static Class sqlTypesClass;

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, an Error that the
     * NoSuchFieldException and IllegalAccessException catches in parseSqlType do not catch.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
