/*
 * Keeps a recent list of database driver names, each with its own bounded list of URLs, and saves
 * or restores both as Properties. driverList holds at most its capacity of drivers, 5 unless load
 * sets another; when addDriver pushes a driver out, pruneDrivers clears that driver's URLs. addUrl
 * and getUrls go on only when driverList.add(driver) returns true. load sets both capacities
 * before adding any entries, and toProperties writes the same keys that load reads.
 */
package com.f1j.swing.spreadsheet;

import com.zenvarix.util.BoundedQueue;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public class RecentDatabases extends Obj {

    private BoundedQueue driverList;
    private Hashtable urlsByDriver;
    /**
     * Capacity given to URL lists created from now on; lists that already exist keep their size.
     */
    private int maxUrlCount;

    public RecentDatabases() {
        try {
            driverList = new BoundedQueue(5);
        } catch (F1Exception e) {
            // allowed size
        }
        maxUrlCount = 3;
        urlsByDriver = new Hashtable();
    }

    public void addDriver(String driver) throws F1Exception {
        driverList.put(driver);
        // Pruning after each put empties the URL list of every driver evicted by it; the emptied
        // list stays in urlsByDriver.
        pruneDrivers();
    }

    public void addUrl(String driver, String url) throws F1Exception {
        if (!driverList.add(driver)) {
            throw new F1Exception((short) 2);
        }
        // A driver's URL list is created on its first URL, with the maxUrlCount in force at that
        // moment.
        BoundedQueue urlList = (BoundedQueue) urlsByDriver.get(driver);
        if (urlList == null) {
            urlList = new BoundedQueue(maxUrlCount);
            urlsByDriver.put(driver, urlList);
        }
        urlList.put(url);
    }

    private void pruneDrivers() {
        if (!driverList.hasEvicted()) {
            return;
        }

        Object[] evicted = driverList.drainEvicted();
        for (int i = 0; i < evicted.length; i++) {
            clearUrls((String) evicted[i]);
        }
    }

    public void clearUrls(String driver) {
        BoundedQueue urlList = (BoundedQueue) urlsByDriver.get(driver);
        // A driver with no URL list is ignored.
        if (urlList != null) {
            urlList.clear();
        }
    }

    public int getDriverMaxCount() {
        return driverList.getCapacity();
    }

    public String[] getDrivers() {
        String[] drivers = null;
        // Returns null, not an empty array, when there are no drivers, so callers must test for
        // null as toProperties does.
        if (!driverList.isEmpty()) {
            drivers = (String[]) driverList.fillArray(
                new String[0]);
        }
        return drivers;
    }

    public String[] getUrls(String driver) throws F1Exception {
        if (!driverList.add(driver)) {
            throw new F1Exception((short) 2);
        }
        String[] urls = null;
        BoundedQueue urlList = (BoundedQueue) urlsByDriver.get(driver);
        if (urlList != null && !urlList.isEmpty()) {
            urls = (String[]) urlList.fillArray(
                new String[0]);
        }
        return urls;
    }

    public void load(InputStream in) throws F1Exception, IOException {
        Properties data = new Properties();
        data.load(in);
        // Both capacities are parsed before entries are added; a missing or non-numeric value
        // makes parseInt throw NumberFormatException.
        driverList.setCapacity(Integer.parseInt(data.getProperty(
            "f1j.datapipes.RecentDatabaseDriverMaxCount")));
        maxUrlCount = Integer.parseInt(data.getProperty(
            "f1j.datapipes.RecentDatabaseURLMaxCount"));
        addDrivers(data.getProperty(
            "f1j.datapipes.RecentDatabaseDrivers"));

        if (!driverList.isEmpty()) {
            String[] currDrivers = (String[]) driverList.fillArray(
                new String[0]);
            for (int i = 0; i < currDrivers.length; i++) {
                String currDriver = currDrivers[i];
                // Numbers are read from maxUrlCount down to 1, so with a count of 3 addUrl
                // receives URL 3, then 2, then 1; numbers with no key are skipped.
                for (int j = maxUrlCount; j > 0; j--) {
                    String urlKey = new StringBuffer("f1j.datapipes.RecentDatabaseURL.")
                        .append(currDriver).append(".").append(String.valueOf(j)).toString();
                    String url = data.getProperty(urlKey);
                    if (url != null) {
                        addUrl(currDriver, url);
                    }
                }
            }
        }
    }

    private void addDrivers(String drivers) throws F1Exception {
        String[] currDrivers = splitList(drivers);
        // Walks the list from last to first, so "a;b;c" calls addDriver with c, then b, then a.
        for (int i = currDrivers.length; i-- > 0;) {
            addDriver(currDrivers[i]);
        }
    }

    public void store(OutputStream out) throws F1Exception, IOException {
        Properties data = toProperties();
        // The properties are written with no header comment.
        data.save(out, null);
    }

    public Properties toProperties() throws F1Exception {
        Properties data = new Properties();
        String[] currDrivers = (String[]) driverList.fillArray(
            new String[0]);

        data.put("f1j.datapipes.RecentDatabaseDrivers",
            joinList(currDrivers));

        data.put("f1j.datapipes.RecentDatabaseDriverMaxCount",
            String.valueOf(getDriverMaxCount()));
        data.put("f1j.datapipes.RecentDatabaseURLMaxCount",
            String.valueOf(this.maxUrlCount));

        if (currDrivers != null) {
            for (int i = 0; i < currDrivers.length; i++) {
                String currDriver = currDrivers[i];
                String[] currUrls = getUrls(currDriver);
                if (currUrls != null) {
                    for (int j = 0; j < currUrls.length; j++) {
                        // Keys number from 1 in array order: for driver d, the second URL is saved
                        // under "f1j.datapipes.RecentDatabaseURL.d.2".
                        String urlKey = new StringBuffer("f1j.datapipes.RecentDatabaseURL.")
                            .append(currDriver).append(".").append(String.valueOf(j + 1)).toString();
                        data.put(urlKey, currUrls[j]);
                    }
                }
            }
        }

        return data;
    }

    private String[] splitList(String list) {
        // StringTokenizer drops empty tokens, so "a;;b" splits into the two names a and b.
        StringTokenizer tokenizer = new StringTokenizer(list, ";");
        int nTokens = tokenizer.countTokens();
        String[] result = new String[nTokens];
        for (int i = 0; i < nTokens; i++) {
            result[i] = tokenizer.nextToken();
        }
        return result;
    }

    private String joinList(String[] list) {
        String result = "";
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                // Joins with semicolons between names only: {"a", "b"} gives "a;b", and null or an
                // empty array gives "".
                result = i == 0
                    ? list[i]
                    : result + list[i];
                if (i < list.length - 1) {
                    result += ";";
                }
            }
        }
        return result;
    }
}
