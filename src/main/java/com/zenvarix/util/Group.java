/*
 * Group keeps its members in the inherited ObjArray storage, plus the locale settings chosen when
 * it is built: basic and extended locale info, a string comparator, a weight table and the
 * localized true/false strings. It also provides a reentrant lock keyed by an owner object (by
 * default the current thread), built on this object's monitor with wait/notify. Two free lists
 * recycle FormatParser instances, and a per-group Hashtable holds lazily created per-class
 * objects. Named groups are linked into one static list guarded by m_classLock; setName moves a
 * member between groups and carries the lock depth across with unwindLock and rewindLock.
 */
package com.zenvarix.util;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

/**
 * Group maintains a list of item objects as a group.
 */
public class Group extends ObjArray implements ParseConstants, Serializable {

    /**
     * Stays null until useThreadPool runs, which then points it at the single static g_threadPool.
     */
    private ThreadPool m_threadPool;

    private String name;
    /**
     * Links named groups into the static list headed by first; it is read and written only under
     * m_classLock.
     */
    private Group next;
    private int m_lcidFormat;
    private int m_lcidUI;
    private short m_eCodePage;
    private String m_strAppName;
    private String m_strUserName;
    /**
     * Number of threads currently blocked in getLock's wait; releaseLock reads it to decide
     * whether to notify, and checkForInterrupt reads it to report contention.
     */
    private int sleepingCount;

    /**
     * Reentrancy depth for lockOwner: each getLock by the same owner adds one, and the lock is
     * free again only when releaseLock brings it back to zero.
     */
    private int lockCount;

    /**
     * Any object can own the lock, not only a thread; null means the lock is free.
     */
    private Object lockOwner;
    private static final Object m_classLock = new Object();
    private static Group first;
    private BasicLocaleInfo m_bli;
    private ExtendedLocaleInfo m_eli;
    private LocaleObjCache m_localeObjCache = new LocaleObjCache(16);
    private WeightTable m_wt;
    StringComparator m_stringComparator;
    private Hashtable tls;
    /**
     * Heads of two singly linked parser free lists: firstSPMyChars takes parsers whose ownsChars
     * is set and that are handed out for strings, and firstSP takes all the others.
     */
    private FormatParser firstSP;
    private FormatParser firstSPMyChars;
    private static ThreadPool g_threadPool;
    public boolean m_bMetric;
    public CharSymbol m_ctDecimalSeparator;
    public LocalizedText m_stTrue;
    public LocalizedText m_stFalse;
    DoubleFormatter formatD2D = new DoubleFormatter();
    DateTime formatDateTime = new DateTime();
    private DoubleFormatter d2d = new DoubleFormatter();
    /**
     * Filled in the constructor with four DigitBuffers, each bound to this group.
     */
    DigitBuffer [] formatDigits = new DigitBuffer[4];

    Date tmpDate = new Date();
    CellValue tmpValue = new CellValue();
    BaseFormat s2ncb = new BaseFormat();
    public DateTime tmpDateTime = new DateTime();

    public Group() {
        this(0, 0);
    }

    public Group(int uiLcid) {
        this(uiLcid, 0);
    }

    /**
     * A zero id for either locale means the factory default. The factory must be installed first
     * because every later lookup goes through Locale.s_localeInfoFactory. The weight table must
     * exist before m_stFalse and m_stTrue, since both are built from it.
     */
    public Group(int uiLcid, int formatLcid) {
        Locale.setDefaultLocaleInfoFactory();
        for (int i = 0; i < 4; ++i) {
            formatDigits[i] = new DigitBuffer(this);
        }
        m_lcidFormat = (formatLcid == 0) ? Locale.s_localeInfoFactory.getDefault() : formatLcid;
        m_lcidUI = (uiLcid == 0) ? Locale.s_localeInfoFactory.getDefault() : uiLcid;
        // An unavailable UI locale is replaced by a fixed id, so every lookup below that uses the
        // UI locale gets a supported value.
        if (!Locale.isAvailableUILocale(m_lcidUI)) {
            m_lcidUI = 1415342;
        }
        final int m_lcidFormat2 = m_lcidFormat;
        final int m_lcidUI2 = m_lcidUI;
        this.m_bli = Locale.s_localeInfoFactory.getBasicLocaleInfo(this, m_lcidFormat2, m_lcidUI2);
        final int m_lcidFormat3 = m_lcidFormat;
        final int m_lcidUI3 = m_lcidUI;
        this.m_eli = Locale.s_localeInfoFactory.getExtendedLocaleInfo(this, m_lcidFormat3, m_lcidUI3);
        this.m_eCodePage = Locale.getCodePage(m_lcidUI);
        this.m_bMetric = this.m_bli.m_bMetric;
        final RscBase resources = com.zenvarix.util.pvt.Resources.getResources(this, (this == null) ? 0 : m_lcidUI);
        this.m_ctDecimalSeparator = this.m_bli.m_ctDecimalSeparator;
        final int m_lcidFormat4 = m_lcidFormat;
        final int m_lcidUI4 = m_lcidUI;
        this.m_stringComparator = Locale.s_localeInfoFactory.getStringComparator(this, m_lcidFormat4, m_lcidUI4);
        this.m_wt = WeightTable.forLocale(this, (this == null) ? 0 : m_lcidUI);
        this.m_stFalse = resources.getWeightedString(this.m_wt, 39);
        this.m_stTrue = resources.getWeightedString(this.m_wt, 38);
    }

    /**
     * The Java locale's language and country are turned into an id with sublanguage 0 and passed
     * as the UI locale; the format locale then takes the factory default.
     */
    public Group(final java.util.Locale locale) {
        this(Locale.makeLocaleID(locale.getLanguage(), locale.getCountry(), (short) 0));
    }

    public Group(final java.util.Locale locale, final java.util.Locale locale2) {
        this(Locale.makeLocaleID(locale.getLanguage(), locale.getCountry(), (short) 0), Locale.makeLocaleID(locale2.getLanguage(), locale2.getCountry(), (short) 0));
    }

    public static final boolean _checkLongWait() {
        return false;
    }

    public static final boolean _isTrace() {
        return false;
    }

    /**
     * The member is appended first and then told which group now holds it.
     */
    public synchronized void add(final GroupMember member) {
        super.add((Obj) member);
        member.setGroup(this);
    }

    public final void addLocaleObj(final LocaleObj localeObj) {
        this.m_localeObjCache.add(localeObj);
    }

    /**
     * Pushes onto the head of the static list, so the newest named group is found first by
     * setName's search.
     */
    private static void addToList(final Group next) {
        synchronized (Group.m_classLock) {
            next.next = Group.first;
            Group.first = next;
        }
    }

    public void append(final double value, final int precision, final BaseFormat baseFormat, final CharSymbol charSymbol) {
        this.d2d.format(value, precision, baseFormat, charSymbol);
    }

    public void append(final double value, final BaseFormat baseFormat, final CharSymbol charSymbol) {
        this.d2d.format(value, baseFormat, charSymbol);
    }

    /**
     * Throws as soon as any thread is waiting in getLock, so a lock holder that polls this can
     * stop its work and let the waiter in.
     */
    public void checkForInterrupt() throws InterruptedException {
        if (this.sleepingCount > 0) {
            throw new InterruptedException();
        }
    }

    private void checkLock() {
    }

    /**
     * Drops both parser free lists, so the next getStringParser calls build new parsers.
     */
    public void gc() {
        this.firstSP = null;
        this.firstSPMyChars = null;
    }

    public String getApplicationName() {
        // The name is loaded once from resource string 166 and cached; setApplicationName replaces
        // the cached value.
        if (this.m_strAppName == null) {
            this.m_strAppName = Resources.getResources(this, (this == null) ? 0 : this.m_lcidUI).getString(166);
        }
        return this.m_strAppName;
    }

    public final BasicLocaleInfo getBasicLocaleInfo() {
        return this.m_bli;
    }

    /**
     * Uses one id for both format and UI and asks the factory each time; the group's own m_bli is
     * not changed.
     */
    public final BasicLocaleInfo getBasicLocaleInfo(final int lcid) {
        return Locale.s_localeInfoFactory.getBasicLocaleInfo(this, lcid, lcid);
    }

    public final BasicLocaleInfo getBasicLocaleInfo(final int formatLcid, final int uiLcid) {
        return Locale.s_localeInfoFactory.getBasicLocaleInfo(this, formatLcid, uiLcid);
    }

    public final short getCodePage() {
        return this.m_eCodePage;
    }

    public final ExtendedLocaleInfo getExtendedLocaleInfo() {
        return this.m_eli;
    }

    public final ExtendedLocaleInfo getExtendedLocaleInfo(final int lcid) {
        return Locale.s_localeInfoFactory.getExtendedLocaleInfo(this, lcid, lcid);
    }

    public final ExtendedLocaleInfo getExtendedLocaleInfo(final int formatLcid, final int uiLcid) {
        return Locale.s_localeInfoFactory.getExtendedLocaleInfo(this, formatLcid, uiLcid);
    }

    public final int getFormatLocale() {
        return this.m_lcidFormat;
    }

    public final java.util.Locale getJavaFormatLocale() {
        // Only the first two characters of the language name are kept, so a language string
        // shorter than two characters makes substring throw.
        return new java.util.Locale(Locale.getLanguage(this.m_lcidFormat).substring(0, 2), Locale.getCountry(this.m_lcidFormat));
    }

    public final java.util.Locale getJavaUILocale() {
        return new java.util.Locale(Locale.getLanguage(this.m_lcidUI).substring(0, 2), Locale.getCountry(this.m_lcidUI));
    }

    public final LocaleObj getLocaleObj(final int objType, final int formatLcid, final int uiLcid) {
        return this.m_localeObjCache.get(objType, formatLcid, uiLcid);
    }

    public void getLock() {
        this.getLock(Thread.currentThread());
    }

    /**
     * When the owner already holds the lock, the count grows without taking the monitor. Otherwise
     * the thread loops under the monitor until lockOwner is null, then claims it at depth 1. An
     * InterruptedException only ends the current wait, and the loop checks again. Example: owner A
     * locks twice (depth 2), so owner B waits until A has released twice.
     */
    public void getLock(final Object lockOwner) {
        if (lockOwner == this.lockOwner) {
            ++this.lockCount;
            return;
        }
        while (true) {
            synchronized (this) {
                if (this.lockOwner == null) {
                    this.lockOwner = lockOwner;
                    this.lockCount = 1;
                    return;
                }
                try {
                    ++this.sleepingCount;
                    long n = 0L;
                    // wait gives up the monitor so releaseLock can enter and notify; sleepingCount
                    // is lowered in finally whether the wait returns or is interrupted.
                    this.wait();
                }
                catch (InterruptedException ex) {}
                finally {
                    --this.sleepingCount;
                }
            }
        }
    }

    public String getName() {
        return this.name;
    }

    public final StringComparator getStringComparator() {
        return this.m_stringComparator;
    }

    public FormatParser getStringParser() {
        // Pops the head of the free list and clears its next link, so the parser handed out is not
        // still chained to the pool.
        if (this.firstSP != null) {
            final FormatParser firstSP = this.firstSP;
            this.firstSP = firstSP.next;
            firstSP.next = null;
            return firstSP;
        }
        return new FormatParser(this);
    }

    public FormatParser getStringParser(final BaseFormat source) {
        final FormatParser stringParser = this.getStringParser();
        stringParser.load(source);
        return stringParser;
    }

    public FormatParser getStringParser(final FormatParser formatParser) {
        final FormatParser stringParser = this.getStringParser();
        stringParser.setSource(formatParser);
        return stringParser;
    }

    public FormatParser getStringParser(final FormatParser formatParser, final int offset, final int length) {
        final FormatParser stringParser = this.getStringParser();
        stringParser.setSource(formatParser, offset, length);
        return stringParser;
    }

    /**
     * String input uses its own pool, the one release fills with parsers whose ownsChars is set.
     */
    public FormatParser getStringParser(final String s) {
        FormatParser firstSPMyChars;
        if (this.firstSPMyChars != null) {
            firstSPMyChars = this.firstSPMyChars;
            this.firstSPMyChars = firstSPMyChars.next;
            firstSPMyChars.next = null;
        }
        else {
            firstSPMyChars = new FormatParser(this);
        }
        firstSPMyChars.setString(s);
        return firstSPMyChars;
    }

    public FormatParser getStringParser(final char[] array, final int offset, final int end) {
        final FormatParser stringParser = this.getStringParser();
        stringParser.setSource(array, offset, end);
        return stringParser;
    }

    /**
     * Keeps one instance per named class for each group, keyed by the Class object and built with
     * the no-argument constructor on first request. Any failure, such as an unknown class or a
     * failed construction, becomes an Error whose message is the class, or the name if the class
     * never loaded.
     */
    public Object getTLS(final String s) {
        Class forName = null;
        Object o = null;
        try {
            forName = Class.forName(s);
            if (this.tls == null) {
                this.tls = new Hashtable();
            }
            o = this.tls.get(forName);
            if (o == null) {
                this.tls.put(forName, o = forName.newInstance());
            }
            return o;
        }
        catch (Throwable t) {
            throw new Error(forName != null ? forName.toString() : s);
        }
    }

    public ThreadPool getThreadPool() {
        return this.m_threadPool;
    }

    public final int getUILocale() {
        return this.m_lcidUI;
    }

    /**
     * Read once from the user.name system property; an absent property is cached as an empty
     * string.
     */
    public String getUserName() {
        if (this.m_strUserName == null) {
            this.m_strUserName = System.getProperty("user.name");
            if (this.m_strUserName == null) {
                this.m_strUserName = "";
            }
        }
        return this.m_strUserName;
    }

    public final WeightTable getWeightTable() {
        return this.m_wt;
    }

    public boolean hasLock() {
        return this.lockOwner == Thread.currentThread();
    }

    public boolean hasLock(final Object owner) {
        return this.lockOwner == owner;
    }

    public void init(final double value, final int precision, final BaseFormat baseFormat, final CharSymbol charSymbol) {
        baseFormat.clear();
        this.d2d.format(value, precision, baseFormat, charSymbol);
    }

    public void init(final double value, final BaseFormat baseFormat, final CharSymbol charSymbol) {
        baseFormat.clear();
        this.d2d.format(value, baseFormat, charSymbol);
    }

    /**
     * A released parser goes back to the pool that matches ownsChars; one that does not own its
     * chars loses its reference to them first, so the pool keeps no caller array alive. The caller
     * must not use the parser after this.
     */
    public void release(final FormatParser formatParser) {
        if (formatParser.ownsChars) {
            formatParser.next = this.firstSPMyChars;
            this.firstSPMyChars = formatParser;
        }
        else {
            formatParser.chars = null;
            formatParser.next = this.firstSP;
            this.firstSP = formatParser;
        }
    }

    public void releaseLock() {
        this.releaseLock(Thread.currentThread());
    }

    /**
     * The count is lowered outside the monitor. Once it reaches zero, the owner is cleared and one
     * waiting thread, if any, is woken.
     */
    public void releaseLock(final Object owner) {
        --this.lockCount;
        if (this.lockCount == 0) {
            synchronized (this) {
                this.lockOwner = null;
                if (this.sleepingCount != 0) {
                    this.notify();
                }
            }
        }
    }

    /**
     * When the last member leaves a named group, the group is unlinked from the static list, so
     * setName can no longer find it by name.
     */
    public synchronized void remove(final GroupMember member) {
        member.setGroup(null);
        super.remove((Obj) member);
        if (this.count == 0 && this.name != null) {
            removeFromList(this);
        }
    }

    /**
     * Expects the group to be in the list: the loop walks from first to the group's predecessor
     * and bypasses it.
     */
    private static void removeFromList(final Group group) {
        synchronized (Group.m_classLock) {
            if (Group.first != group) {
                Group first;
                for (first = Group.first; first.next != group; first = first.next) {}
                first.next = group.next;
            }
            else {
                Group.first = group.next;
            }
            group.next = null;
        }
    }

    /**
     * The first acquisition sets the depth to 1 and the addition brings it to count. For example,
     * count 3 gives 1 + 2 = 3. A count of zero or less leaves the lock untouched.
     */
    public void rewindLock(final int count) {
        if (count > 0) {
            this.getLock(Thread.currentThread());
            this.lockCount += count - 1;
        }
    }

    public void rewindLock(final Object owner, final int count) {
        if (count > 0) {
            this.getLock(owner);
            this.lockCount += count - 1;
        }
    }

    public void setApplicationName(final String m_strAppName) {
        this.m_strAppName = m_strAppName;
    }

    public final void setCodePage(final short m_eCodePage) {
        this.m_eCodePage = m_eCodePage;
    }

    /**
     * An empty name is treated as null. With a name, an existing group of that name is used. If
     * none exists, this group is renamed when the member is its only one (and listed if it had no
     * name), and otherwise a new listed group is made. With null, a named group holding only this
     * member loses its name and leaves the list, and a shared one hands the member to a new
     * unnamed group. The lock owner is captured first so the move can keep it.
     */
    public Group setName(final String name, final GroupMember member) throws F1Exception {
        Group group = this;
        final Object lockOwner = this.lockOwner;
        String groupName = name;
        if (name != null && name.length() == 0) {
            groupName = null;
        }
        if (groupName != null) {
            synchronized (Group.m_classLock) {
                for (group = Group.first; group != null; group = group.next) {
                    if (group.name.equals(groupName)) {
                        break;
                    }
                }
                if (group == null) {
                    if (this.count == 1) {
                        group = this;
                        if (this.name == null) {
                            addToList(this);
                        }
                        this.name = groupName;
                    }
                    else {
                        group = new Group();
                        addToList(group);
                        group.name = groupName;
                    }
                }
            }
        }
        else if (this.name != null) {
            synchronized (Group.m_classLock) {
                if (this.count == 1) {
                    this.name = null;
                    removeFromList(this);
                }
                else {
                    group = new Group();
                }
            }
        }
        // Moves the member while keeping the lock depth. Example: this held at depth 2. The
        // target's getLock gives depth 1, unwindLock returns 2 and frees this group, rewindLock
        // raises the target to 3, and the final release leaves 2. If this was not held, unwind
        // returns 0 and the release frees the target.
        if (group != this) {
            group.getLock(lockOwner);
            try {
                this.remove(member);
                group.rewindLock(lockOwner, this.unwindLock());
                group.add(member);
            }
            finally {
                group.releaseLock();
            }
        }
        return group;
    }

    public void setUserName(final String m_strUserName) {
        this.m_strUserName = m_strUserName;
    }

    public int unwindLock() {
        return this.unwindLock(Thread.currentThread());
    }

    /**
     * When the owner holds the lock, the depth is recorded and the count forced to 1, so a single
     * release frees the lock at once. The returned depth, or 0 if not held, is what rewindLock
     * needs to restore it.
     */
    public int unwindLock(final Object owner) {
        int lockCount = 0;
        if (this.hasLock(owner)) {
            lockCount = this.lockCount;
            this.lockCount = 1;
            this.releaseLock(owner);
        }
        return lockCount;
    }

    /**
     * The shared pool is created lazily, checked again under m_classLock so that concurrent
     * callers create only one; every group that calls this then uses the same pool.
     */
    public void useThreadPool() {
        if (this.m_threadPool == null) {
            if (Group.g_threadPool == null) {
                synchronized (Group.m_classLock) {
                    if (Group.g_threadPool == null) {
                        Group.g_threadPool = new ThreadPool(1, 64);
                    }
                }
            }
            this.m_threadPool = Group.g_threadPool;
        }
    }

    /**
     * Fully releases the lock so waiting threads can run, then takes it back for the same owner at
     * the same depth. If the lock was not held, unwindLock returns 0 and nothing is taken back.
     */
    public void yield() {
        final Object lockOwner = this.lockOwner;
        final int unwindLock = this.unwindLock();
        Thread.yield();
        this.rewindLock(lockOwner, unwindLock);
    }
}
