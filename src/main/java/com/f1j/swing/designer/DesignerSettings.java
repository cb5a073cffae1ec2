/*
 * Holds the designer's user preferences in memory and moves them to and from a properties file in
 * a directory under the user's home. The constructor fixes the home and settings directory, then
 * setDefaults fills every setting. load overwrites them from f1j.properties, or hand-parses a file
 * named properties when that is missing, while save always writes f1j.properties. The recent-file
 * list is kept newest first, capped by recentFileMaxCount and stored as one ;-joined value. Bounds
 * are stored as x;y;width;height and clamped to the screen when read, and three flags live as
 * statics on View rather than in this object.
 */
package com.f1j.swing.designer;

import com.grid.mvc.View;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Locale;
import com.zenvarix.util.Obj;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.UIManager;

public class DesignerSettings extends Obj
{
    private static final String KEY_REFRESH_ALL_MODE = "RefreshAllMode";
    private static final String KEY_UTF8 = "UTF8";
    private static final String KEY_BIG_ENDIAN = "BigEndian";
    private static final String KEY_DEFAULT_FILE_LOCATION = "DefaultFileLocation";
    private static final String KEY_RECENT_FILES = "RecentFiles";
    private static final String KEY_RECENT_FILE_MAX_COUNT = "RecentFileMaxCount";
    private static final String KEY_LANGUAGE = "Language";
    private static final String KEY_HELP_BOUNDS = "HelpBounds";
    private static final String KEY_SHOW_ON_SCREEN = "ShowOnScreen";
    private static final String KEY_SHOW_WIZARD = "ShowWizard";
    private static final String KEY_SHOW_TIPS = "ShowTips";
    private static final String KEY_DESIGNER_BOUNDS = "DesignerBounds";
    private static final String KEY_LOOK_AND_FEEL = "LookAndFeel";
    private static final String KEY_TOOLBAR_DRAWING = "ToolbarDrawing";
    private static final String KEY_TOOLBAR_FORMAT = "ToolbarFormat";
    private static final String KEY_TOOLBAR_STANDARD = "ToolbarStandard";
    private static final String KEY_CHILD_MAX = "ChildMax";
    private static final String KEY_UNDO_LIMIT = "UndoLimit";
    /**
     * Separator for every stored list: recent files and the four bounds numbers.
     */
    private static final String RECENT_FILES_SEPARATOR = ";";

    private boolean bigEndian;
    private int refreshAllMode;
    private boolean utf8;
    private String defaultFileLocation;
    private int recentFileMaxCount;
    private String[] recentFiles;
    private String lookAndFeel;
    private Rectangle designerBounds;
    private Rectangle helpBounds;
    private int language;

    /**
     * Both stay null when the system properties can't be read. In that case load and save do
     * nothing and default file locations are kept as given.
     */
    private String userHome;
    private String settingsDir;

    private int undoLimit;
    private boolean childMax;
    private boolean toolbarStandard;
    private boolean toolbarFormat;
    private boolean toolbarDrawing;




    /**
     * The settings directory is user.home plus the platform separator plus .f1j, and a failure
     * reading the properties is ignored. setDefaults has to run after this because
     * resolveFileLocation checks userHome.
     */
    DesignerSettings(boolean useUserHomeDir)
    {
        if (useUserHomeDir)
        {
            try
            {
                this.userHome = System.getProperty("user.home");
                this.settingsDir = userHome + System.getProperty("file.separator") + ".f1j";
            }
            catch (Throwable t)
            {
            }
        }

        setDefaults();
    }



    /**
     * Puts an existing file at the front of the list, dropping the oldest, last entry when the
     * list is already at recentFileMaxCount. For example, with max 4, [a,b,c,d] plus e becomes
     * [e,a,b,c]. Nothing is added when the max is 0 or the file does not exist, and duplicates are
     * not checked here.
     */
    private void addRecentFile(String path)
    {
        if (recentFileMaxCount > 0)
        {
            File file = new File(path);

            if (file.exists())
            {
                boolean maximumReached = recentFiles.length == recentFileMaxCount;
                String[] newList = new String [recentFiles.length + (maximumReached ? 0 : 1)];

                newList[0] = path;
                System.arraycopy(recentFiles, 0, newList, 1,
                    recentFiles.length - (maximumReached ? 1 : 0));
                recentFiles = newList;
            }
        }
    }



    /**
     * Clamps size first, then position using the clamped size, so the rectangle ends fully on
     * screen. With a 1024x768 screen, (900, -5, 300, 200) becomes (724, 0, 300, 200).
     */
    private void clampToScreen(Rectangle bounds)
    {
        Dimension screenSize = getScreenSize();
        int clamped = bounds.width;

        clamped = clamped < 0 ? 0 : clamped > screenSize.width ? screenSize.width : clamped;
        bounds.width = clamped;

        clamped = bounds.height;
        clamped = clamped < 0 ? 0 : clamped > screenSize.height ? screenSize.height : clamped;
        bounds.height = clamped;

        clamped = bounds.x;
        clamped = clamped < 0 ? 0 : clamped > screenSize.width - bounds.width ?
            screenSize.width - bounds.width : clamped;
        bounds.x = clamped;

        clamped = bounds.y;
        clamped = clamped < 0 ? 0 : clamped > screenSize.height - bounds.height ?
            screenSize.height - bounds.height : clamped;
        bounds.y = clamped;
    }



    /**
     * When the home directory is known, a path that does not exist is replaced by the home
     * directory; otherwise the path is stored as given.
     */
    private void resolveFileLocation(String path)
    {
        if (this.userHome != null && this.settingsDir != null)
        {
            File file = new File(path);

            path = file.exists() ? path : userHome;
        }

        this.defaultFileLocation = path;
    }



    /**
     * Falls back to 640x480 when the toolkit call throws, as it can with no display.
     */
    private Dimension getScreenSize()
    {
        try
        {
            return Toolkit.getDefaultToolkit().getScreenSize();
        }
        catch (Throwable t)
        {
        }

        return new Dimension(640, 480);
    }



    String getDefaultFileLocation()
    {
        return defaultFileLocation;
    }



    Rectangle getDesignerBounds()
    {
        return designerBounds;
    }



    Rectangle getHelpBounds()
    {
        return helpBounds;
    }



    /**
     * Matching ignores case, so paths differing only in letter case count as the same entry.
     */
    private int indexOfRecentFile(String path)
    {
        for (int i = 0; i < recentFiles.length; i++)
        {
            if (recentFiles[i].equalsIgnoreCase(path))
                return i;
        }

        return -1;
    }



    int getLanguage()
    {
        return language;
    }



    String getLookAndFeel()
    {
        return lookAndFeel;
    }



    int getRecentFileCount()
    {
        return recentFiles.length;
    }



    int getRecentFileMaxCount()
    {
        return recentFileMaxCount;
    }



    /**
     * Returns a copy so callers can't change the stored list.
     */
    String[] getRecentFiles()
    {
        String[] copy = new String [recentFiles.length];

        for (int i = 0; i < copy.length; i++)
            copy[i] = recentFiles[i];

        return copy;
    }



    int getRefreshAllMode()
    {
        return refreshAllMode;
    }



    int getUndoLimit()
    {
        return undoLimit;
    }



    /**
     * Finds the first occurrence of key, the first = after it and the next newline, then splits
     * the text between them on ;. For example, UndoLimit=3 followed by a newline gives [3]. Throws
     * when any of the three is missing, which stops load.
     */
    private String[] readSettingValues(String key, String text) throws Throwable
    {
        int k = text.indexOf(key);
        int e = text.indexOf("=", k);
        int s = text.indexOf("\n", e);

        if (k != -1 && e != -1 && s != -1)
            return splitList(text.substring(e + 1, s));
        else
            throw new Throwable();
    }



    boolean isBigEndian()
    {
        return bigEndian;
    }



    boolean isChildMax()
    {
        return childMax;
    }



    boolean isToolbarDrawing()
    {
        return toolbarDrawing;
    }



    boolean isToolbarFormat()
    {
        return toolbarFormat;
    }



    boolean isToolbarStandard()
    {
        return toolbarStandard;
    }



    boolean isUtf8()
    {
        return utf8;
    }



    /**
     * Adds the stored entries from last to first; since each add prepends, the list ends in the
     * stored order, so a;b;c yields [a,b,c].
     */
    private void loadRecentFiles(String text) throws Throwable
    {
        String[] recentFiles = readSettingValues(KEY_RECENT_FILES, text);

        for (int i = recentFiles.length; i-- > 0; )
            addRecentFile(recentFiles[i]);
    }



    private int[] parseIntArray(String text)
    {
        String[] list = splitList(text);
        int[] numbers = new int [list.length];

        for (int i = 0; i < list.length; i++)
            numbers[i] = Integer.valueOf(list[i]).intValue();

        return numbers;
    }



    /**
     * Reads f1j.properties from the settings directory, or the file named properties when the
     * first is absent; if neither exists, every field keeps its current value. Any failure stops
     * reading silently: fields read before it keep their new values and the rest keep their
     * current ones.
     */
    void load()
    {
        FileInputStream inp = null;

        try
        {
            if (this.userHome != null && this.settingsDir != null)
            {
                boolean fallback = false;

                try
                {
                    inp = new FileInputStream(new File(settingsDir, "f1j.properties"));
                }
                catch (FileNotFoundException e)
                {
                    fallback = true;

                    inp = new FileInputStream(new File(settingsDir, "properties"));
                }

                if (fallback)
                {
                    // Parse the alternate settings file by hand.
                    byte[] buf = new byte [8192];

                    inp.read(buf);

                    String text = new String(buf);

                    this.undoLimit = Integer.valueOf(
                        readSettingValues(KEY_UNDO_LIMIT, text)[0]).intValue();

                    this.childMax = Boolean.valueOf(
                        readSettingValues(KEY_CHILD_MAX, text)[0]).booleanValue();

                    this.toolbarStandard = Boolean.valueOf(
                        readSettingValues(KEY_TOOLBAR_STANDARD, text)[0]).booleanValue();

                    this.toolbarFormat = Boolean.valueOf(
                        readSettingValues(KEY_TOOLBAR_FORMAT, text)[0]).booleanValue();

                    this.toolbarDrawing = Boolean.valueOf(
                        readSettingValues(KEY_TOOLBAR_DRAWING, text)[0]).booleanValue();

                    this.lookAndFeel = readSettingValues(KEY_LOOK_AND_FEEL, text)[0];

                    // Bounds are written into the Rectangles the fields already hold, so an object
                    // returned earlier by getDesignerBounds or getHelpBounds sees the new values.
                    readBounds(KEY_DESIGNER_BOUNDS, text, this.designerBounds);

                    readBounds(KEY_HELP_BOUNDS, text, this.helpBounds);

                    View.m_bShowChartTips = Boolean.valueOf(
                        readSettingValues(KEY_SHOW_TIPS, text)[0]).booleanValue();

                    View.m_bShowWizard = Boolean.valueOf(
                        readSettingValues(KEY_SHOW_WIZARD, text)[0]).booleanValue();

                    View.m_bOnScreenPainting = Boolean.valueOf(
                        readSettingValues(KEY_SHOW_ON_SCREEN, text)[0]).booleanValue();

                    this.language = Integer.valueOf(
                        readSettingValues(KEY_LANGUAGE, text)[0]).intValue();

                    // The max count must be set before the recent files are loaded, since
                    // addRecentFile caps the list with it.
                    this.recentFileMaxCount = Integer.valueOf(
                        readSettingValues(KEY_RECENT_FILE_MAX_COUNT, text)[0]).intValue();

                    loadRecentFiles(text);

                    resolveFileLocation(
                        readSettingValues(KEY_DEFAULT_FILE_LOCATION, text)[0]);

                    this.utf8 = Boolean.valueOf(
                        readSettingValues(KEY_UTF8, text)[0]).booleanValue();

                    // refreshAllMode is not read on this path and keeps its current value.
                    this.bigEndian = Boolean.valueOf(
                        readSettingValues(KEY_BIG_ENDIAN, text)[0]).booleanValue();
                }
                else
                {
                    Properties file = new Properties();

                    file.load(inp);
                    // A missing numeric key makes parseInt throw and ends loading. A missing
                    // boolean key reads as false, since Boolean.valueOf returns true only for the
                    // text true in any letter case.
                    this.undoLimit = Integer.parseInt(file.getProperty(KEY_UNDO_LIMIT));

                    this.childMax = Boolean.valueOf(
                        file.getProperty(KEY_CHILD_MAX)).booleanValue();

                    this.toolbarStandard = Boolean.valueOf(
                        file.getProperty(KEY_TOOLBAR_STANDARD)).booleanValue();

                    this.toolbarFormat = Boolean.valueOf(
                        file.getProperty(KEY_TOOLBAR_FORMAT)).booleanValue();

                    this.toolbarDrawing = Boolean.valueOf(
                        file.getProperty(KEY_TOOLBAR_DRAWING)).booleanValue();

                    this.lookAndFeel = file.getProperty(KEY_LOOK_AND_FEEL);
                    // Each bounds value must hold at least four ;-separated integers: x, y, width
                    // and height.
                    applyBounds(file.getProperty(KEY_DESIGNER_BOUNDS), this.designerBounds);
                    applyBounds(file.getProperty(KEY_HELP_BOUNDS), this.helpBounds);

                    View.m_bShowChartTips = Boolean.valueOf(
                        file.getProperty(KEY_SHOW_TIPS)).booleanValue();

                    View.m_bShowWizard = Boolean.valueOf(
                        file.getProperty(KEY_SHOW_WIZARD)).booleanValue();

                    View.m_bOnScreenPainting = Boolean.valueOf(
                        file.getProperty(KEY_SHOW_ON_SCREEN)).booleanValue();

                    this.language = Integer.parseInt(file.getProperty(KEY_LANGUAGE));
                    this.recentFileMaxCount = Integer.parseInt(
                        file.getProperty(KEY_RECENT_FILE_MAX_COUNT));

                    addRecentFiles(file.getProperty(KEY_RECENT_FILES));

                    resolveFileLocation(file.getProperty(KEY_DEFAULT_FILE_LOCATION));

                    this.utf8 = Boolean.valueOf(
                        file.getProperty(KEY_UTF8)).booleanValue();

                    this.bigEndian = Boolean.valueOf(
                        file.getProperty(KEY_BIG_ENDIAN)).booleanValue();

                    this.refreshAllMode = Integer.valueOf(
                        file.getProperty(KEY_REFRESH_ALL_MODE)).intValue();
                }
            }
        }
        catch (Throwable t)
        {
        }
        finally
        {
            try
            {
                if (inp != null)
                    inp.close();
            }
            catch (Throwable t)
            {
            }
        }
    }



    /**
     * Parses x;y;width;height into the given Rectangle and clamps it to the screen. Fewer than
     * four numbers throw and stop load.
     */
    private void applyBounds(String list, Rectangle bounds)
    {
        int[] numbers = parseIntArray(list);
        bounds.setBounds(numbers[0], numbers[1], numbers[2], numbers[3]);
        clampToScreen(bounds);
    }



    /**
     * Hand-parsed counterpart of applyBounds for the alternate file.
     */
    private void readBounds(String key, String text, Rectangle bounds) throws Throwable
    {
        int[] r = readIntValues(key, text);

        bounds.setBounds(r[0], r[1], r[2], r[3]);
        clampToScreen(bounds);
    }



    private int[] readIntValues(String key, String text) throws Throwable
    {
        String[] values = readSettingValues(key, text);
        int[] args = new int [values.length];

        for (int i = 0; i < values.length; i++)
            args[i] = Integer.valueOf(values[i]).intValue();

        return args;
    }



    private void addRecentFiles(String text)
    {
        String[] recentFiles = splitList(text);

        for (int i = recentFiles.length; i-- > 0; )
            addRecentFile(recentFiles[i]);
    }



    /**
     * Expects path to be in the list, which updateRecentFile checks first. It copies every other
     * entry, in order, into an array one shorter.
     */
    private void removeRecentFile(String path)
    {
        String[] newList = new String [recentFiles.length - 1];
        int k = indexOfRecentFile(path);

        for (int i = 0, j = 0; i < recentFiles.length; i++)
        {
            if (i != k)
                newList[j++] = recentFiles[i];
        }

        recentFiles = newList;
    }



    void setBigEndian(boolean e)
    {
        this.bigEndian = e;
    }



    void setChildMax(boolean c)
    {
        this.childMax = c;
    }



    void setDefaultFileLocation(String defaultFileLocation)
    {
        this.defaultFileLocation = defaultFileLocation;
    }



    /**
     * Bounds derive from the screen size. On a 1000x800 screen, size is 650, so the designer gets
     * (100, 80, 650, 487) because its height is 75% of the smaller of 650 and 800, and help gets
     * (200, 160, 600, 480).
     */
    private void setDefaults()
    {
        this.undoLimit = 3;
        this.childMax = true;
        this.toolbarStandard = true;
        this.toolbarFormat = true;
        this.toolbarDrawing = true;
        this.lookAndFeel = "javax.swing.plaf.metal.MetalLookAndFeel";

        Dimension screenSize = getScreenSize();
        int width = screenSize.width;
        int height = screenSize.height;
        int size = width * 65 / 100;
        this.designerBounds = new Rectangle(width * 10 / 100, height * 10 / 100, size,
            (size < height ? size : height) * 75 / 100);
        this.helpBounds = new Rectangle(width * 20 / 100, height * 20 / 100, width * 60 / 100,
            height * 60 / 100);
        View.m_bShowChartTips = false;
        View.m_bShowWizard = true;
        View.m_bOnScreenPainting = false;
        this.language = Locale.s_localeInfoFactory.getDefault();
        this.recentFileMaxCount = 4;
        // Starts empty, and load then prepends entries.
        this.recentFiles = new String [0];
        resolveFileLocation("");
        this.utf8 = false;
        this.bigEndian = true;
        this.refreshAllMode = 2;
    }



    void setHelpBounds(Rectangle helpBounds)
    {
        this.helpBounds = helpBounds;
    }



    void setLanguage(int language)
    {
        this.language = language;
    }



    /**
     * Accepts 0 to 9 and otherwise throws F1Exception with code 2. Lowering the max truncates the
     * list to the newest entries, so max 4 with [a,b,c,d] set to 2 keeps [a,b]; raising it leaves
     * the list as is.
     */
    void setRecentFileMaxCount(int maxCount) throws F1Exception
    {
        if (maxCount < 0 || maxCount > 9)
            throw new F1Exception((short) 2);

        if (maxCount < this.recentFileMaxCount)
        {
            String[] newList = new String [Math.min(maxCount, recentFiles.length)];

            System.arraycopy(recentFiles, 0, newList, 0, newList.length);
            recentFiles = newList;
        }

        this.recentFileMaxCount = maxCount;
    }



    void setRefreshAllMode(int refreshAllMode)
    {
        this.refreshAllMode = refreshAllMode;
    }



    void setToolbarDrawing(boolean toolbarDrawing)
    {
        this.toolbarDrawing = toolbarDrawing;
    }



    void setToolbarFormat(boolean toolbarFormat)
    {
        this.toolbarFormat = toolbarFormat;
    }



    void setToolbarStandard(boolean toolbarStandard)
    {
        this.toolbarStandard = toolbarStandard;
    }



    void setUtf8(boolean utf8)
    {
        this.utf8 = utf8;
    }



    void setUndoLimit(int undoLimitIn)
    {
        this.undoLimit = undoLimitIn;
    }



    /**
     * Splits on ; with StringTokenizer, which yields no empty entries, so a;;b gives [a,b].
     */
    private String[] splitList(String list)
    {
        StringTokenizer tokens = new StringTokenizer(list, RECENT_FILES_SEPARATOR);
        String[] list2 = new String [tokens.countTokens()];

        for (int i = 0; i < list2.length; i++)
            list2[i] = tokens.nextToken();

        return list2;
    }



    /**
     * Inverse of splitList: [a,b,c] becomes a;b;c, and a null list gives the same result as an
     * empty array.
     */
    private String joinList(String[] list)
    {
        String text = "";

        if (list != null)
        {
            for (int i = 0; i < list.length; i++)
            {
                text = i == 0 ? list[i] : text + list[i];

                if (i < list.length - 1)
                    text += RECENT_FILES_SEPARATOR;
            }
        }

        return text;
    }



    /**
     * With recent set and the file present, an unlisted path is prepended and a listed one is
     * moved to the front. Otherwise a listed path is removed, which also drops files that no
     * longer exist.
     */
    void updateRecentFile(String path, boolean recent)
    {
        File file = new File(path);
        boolean existInList = indexOfRecentFile(path) != -1;

        if (recent && file.exists())
        {
            if (!existInList)
                addRecentFile(path);
            else
            {
                removeRecentFile(path);
                addRecentFile(path);
            }
        }
        else if (existInList)
            removeRecentFile(path);
    }



    /**
     * Writes every setting to f1j.properties in the settings directory, creating the directory
     * first if it is missing. Nothing happens when the home directory is unknown, and any failure
     * is ignored. Because load tries this file first, the alternate properties file is not read
     * again once a save succeeds.
     */
    void save()
    {
        FileOutputStream out = null;

        try
        {
            if (this.userHome != null && this.settingsDir != null)
            {
                Properties file = new Properties();

                file.put(KEY_UNDO_LIMIT, String.valueOf(undoLimit));
                file.put(KEY_CHILD_MAX, String.valueOf(this.childMax));
                file.put(KEY_TOOLBAR_STANDARD, String.valueOf(this.toolbarStandard));
                file.put(KEY_TOOLBAR_FORMAT, String.valueOf(this.toolbarFormat));
                file.put(KEY_TOOLBAR_DRAWING, String.valueOf(this.toolbarDrawing));
                // The look and feel saved is the one currently installed in UIManager, not the
                // lookAndFeel field.
                file.put(KEY_LOOK_AND_FEEL, UIManager.getLookAndFeel().getClass().getName());
                putBounds(file, KEY_DESIGNER_BOUNDS, this.designerBounds);
                putBounds(file, KEY_HELP_BOUNDS, this.helpBounds);
                file.put(KEY_SHOW_TIPS, String.valueOf(View.m_bShowChartTips));

                file.put(KEY_SHOW_WIZARD, String.valueOf(View.m_bShowWizard));

                file.put(KEY_SHOW_ON_SCREEN, String.valueOf(View.m_bOnScreenPainting));

                file.put(KEY_LANGUAGE, String.valueOf(this.language));
                file.put(KEY_RECENT_FILE_MAX_COUNT, String.valueOf(this.recentFileMaxCount));
                file.put(KEY_RECENT_FILES, joinList(recentFiles));

                file.put(KEY_DEFAULT_FILE_LOCATION, this.defaultFileLocation);

                file.put(KEY_UTF8, String.valueOf(this.utf8));
                file.put(KEY_BIG_ENDIAN, String.valueOf(this.bigEndian));
                file.put(KEY_REFRESH_ALL_MODE, String.valueOf(this.refreshAllMode));

                File dir = new File(this.settingsDir);

                if (!dir.exists())
                    dir.mkdir();

                out = new FileOutputStream(new File(this.settingsDir, "f1j.properties"));
                file.save(out, (String)null);
            }
        }
        catch (Throwable t)
        {
        }
        finally
        {
            try
            {
                if (out != null)
                    out.close();
            }
            catch (Throwable t)
            {
            }
        }
    }



    /**
     * Stored as x;y;width;height, the order in which applyBounds and readBounds read it back.
     */
    private void putBounds(Properties file, String key, Rectangle r)
    {
        putIntValues(file, key, new int []
        {
            r.x, r.y, r.width, r.height
        });
    }



    private void putIntValues(Properties file, String key, int[] values)
    {
        String[] list = new String [values.length];

        for (int i = 0; i < values.length; i++)
            list[i] = String.valueOf(values[i]);

        file.put(key, joinList(list));
    }
}
