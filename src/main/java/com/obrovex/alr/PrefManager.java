/*
 * Keeps the reader's settings in memory as a map from resource string ids to PrefOne values. It
 * loads them from the default SharedPreferences, writes them back, and turns them into backup
 * files and back. The static block at the end registers every key with its default when the class
 * loads. read_all then lays stored values over those defaults, normalizes the catalog paths,
 * creates the working folders under <catalog>AlReader/ and caches packed bit fields such as
 * main_flag, screen_flag, taps_modes, usesCover, animator and the styles array. The typed set
 * methods raise needWrite, which write_all checks before it commits. Backups are UTF-16 records of
 * the form <check><name>=<value>, followed in profile backups by raw font and image bytes;
 * makeRealRestore parses that layout and passes each value to setRealRestoreValue.
 */
package com.obrovex.alr;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.Time;

import com.obrovex.alreader.R;
import com.obrovex.formats.AlSymbols;
import com.obrovex.util.APIWrap;
import com.obrovex.util.AlHyph;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Every member is static, so all callers share one arr_value registry and the fields derived from
 * it. Values derived by read_all (eink, main_flag, screen_flag, styles and the rest) keep their
 * initial values until read_all has run at least once, and they do not follow later set* calls
 * until read_all runs again.
 */
public class PrefManager {
    /**
     * Length of styles. getStyle returns 0 for any index outside 0..MAX_STYLE-1 instead of
     * throwing, so a bad index quietly reads as an empty style word.
     */
    public final static int MAX_STYLE = 16;
    /**
     * Indices into styles, in the order read_all fills them. Slots 0..10 and 12..14 take the
     * keystyle_* key of the matching name (12 is keystyle_notes), and slots 11 and 15 take the two
     * first-letter styles.
     */
    public final static int STYLE_TITLE = 0;
    public final static int STYLE_STITLE = 1;
    public final static int STYLE_ANNOTATION = 2;
    public final static int STYLE_EPIGRAPH = 3;
    public final static int STYLE_AUTHOR = 4;
    public final static int STYLE_CITE = 5;
    public final static int STYLE_PRE = 6;
    public final static int STYLE_POEM = 7;
    public final static int STYLE_BOLD = 8;
    public final static int STYLE_ITALIC = 9;
    public final static int STYLE_BOLDITALIC = 10;
    public final static int STYLE_FLETTER0 = 11;
    /**
     * Placed in the last slot, 15, so the values are not in declaration order. read_all fills slot
     * 15 from keystyle_fletter1 in the custom branch and from a fixed word in the built-in branch.
     */
    public final static int STYLE_FLETTER1 = 15;
    public final static int STYLE_FOOTNOTES = 12;
    public final static int STYLE_CODE = 13;
    public final static int STYLE_CSTYLE = 14;

    public final static int HEADER_FILE = 0;
    public final static int HEADER_TITLE = 1;
    public final static int HEADER_AUTHOR = 2;
    public final static int HEADER_CHAPTER = 3;
    public final static int HEADER_CHAPTERPAGE = 4;
    public final static int HEADER_TITLEAUTHOR = 5;
    public final static int HEADER_SUMM = 6;
    public final static int HEADER_SUMM2 = 7;
    public final static int HEADER_EMPTY = 8;

    /**
     * Modes for makeRealBackup, makeRealRestore and setRealRestoreValue. BACKUP_ALL names each
     * record by its resource key string. PROFILE and STYLE name records by PrefOne's ext name and
     * keep only entries whose getTypeExt has the current profile bit or 0x1000.
     */
    public final static int BACKUP_ALL = 0;
    public final static int BACKUP_PROFILE = 1;
    public final static int BACKUP_STYLE = 2;

    /**
     * Values returned by getTapMode. Each is a two-bit field, so a mode above 3 cannot be stored.
     */
    public final static int TAP_MODE_ACTION = 0;
    public final static int TAP_MODE_DICTIONARY = 1;
    public final static int TAP_MODE_SELECTION = 2;
    public final static int TAP_MODE_NONE = 3;

    /**
     * Copy of keymain_eink, made by read_all. It stays false until the first read_all, so
     * isNeedWhiteTheme depends only on AlApp until then.
     */
    private static boolean eink;
    /**
     * Raised by every successful set* call and tested by write_all. No method of this class sets
     * it back to false.
     */
    private static boolean needWrite = false;
    /**
     * read_all returns at once while this is false. It starts true and this class never assigns it
     * again.
     */
    public static boolean needRead = true;

    /** Icons of the file list in place of the resources: up, dir, book, unknown, zip; none set. */
    public static Bitmap[] fileIcon = new Bitmap[5];

    /**
     * Low two bits of keyoptuser_custom3 as found in SharedPreferences when the class loaded.
     * read_all does not refresh it.
     */
    public static int isDisableActionBar0;
    public static boolean isDisableSlideMenu;

    static {
        // This block runs before arr_value exists, because static initializers run in source order
        // and arr_value is declared further down. That is why scanDisableActionBar reads the
        // stored integer directly from SharedPreferences instead of calling getInt. Example: a
        // stored 7 makes isDisableSlideMenu true and isDisableActionBar0 3. A key never saved
        // reads as 0 and leaves both off, whatever the registered default says.
        isDisableActionBar0 = scanDisableActionBar();
        isDisableSlideMenu = (isDisableActionBar0 & 4) != 0;
        isDisableActionBar0 = isDisableActionBar0 & 3;
    }

    /**
     * Set by read_all when either of bits 16-17 of keyoptuser_custom is set. The default custom
     * word is 0x4018000 plus 0x1C0 (plus 23 on some builds). Shifted right by 16 this gives 0x401,
     * and & 3 gives 1, so the flag defaults to true.
     */
    public static boolean font_height_asc;

    /**
     * Bits 12-15 of keyoptuser_custom, copied by read_all. getTapMode splits this value into two
     * 2-bit modes.
     */
    private static int taps_modes;

    /**
     * Cover mode 0..3 taken from bits 9-10 of keyoptuser_custom2 and capped by heap size in
     * read_all. It is 0 until read_all runs.
     */
    private static int usesCover;
    /**
     * keyscreen_anim as read_all left it, after the 0x40-to-0x80/0x90 migration done there.
     */
    private static int animator;

    /**
     * One packed style word per STYLE_* index. read_all assigns all 16 slots in both of its
     * branches, so no slot keeps a value from an earlier mode.
     */
    private static long styles[] = new long[MAX_STYLE];
    /**
     * Set by read_all from bit 0x800 of keyoptuser_image. The registered default lacks that bit,
     * so after the first read_all it is false unless the user has set it.
     */
    public static boolean styleSumm = true;

    /**
     * Registry of every setting, keyed by its R.string id. The resource string for that id is the
     * SharedPreferences key and the record name in BACKUP_ALL files. For an id missing from the
     * map, the getters return false, null or 0 and the setters return false.
     */
    private static HashMap<Integer, PrefOne> arr_value = new HashMap<Integer, PrefOne>();

    /**
     * need_first picks bits 0-1 of taps_modes; otherwise bits 2-3 are used. With the default
     * taps_modes of 8 (binary 1000), the first mode is 0 (TAP_MODE_ACTION) and the second is 2
     * (TAP_MODE_SELECTION).
     */
    public static int getTapMode(boolean need_first) {
        return need_first?(taps_modes & 0x3):(taps_modes >> 2)&0x3;
    }

    /**
     * The range check comes first, so negative or too large indices give 0 instead of an
     * ArrayIndexOutOfBoundsException.
     */
    public final static long getStyle(int nstyle) {
        return nstyle >= 0 && nstyle < MAX_STYLE ? styles[nstyle] : 0;
    }

    /**
     * Returns the cover mode already capped for small heaps in read_all, so callers need not
     * repeat the heap test.
     */
    public final static int isCoverShow() {
        return usesCover;
    }

    /**
     * keymain_eink_quality is a type-3 key. It is kept in SharedPreferences as the string "7" by
     * default and parsed to an int by read_all.
     */
    public final static int getEINKMax() {
        return getInt(R.string.keymain_eink_quality);
    }

    public final static int getAnimator() {
        return animator;
    }

    /**
     * keyopuser_backlight packs eight byte-sized values into one long, and value selects the byte.
     * Value 0 gives bits 0-7, and value 2 shifts by 16 and gives bits 16-23. Java uses only the
     * low six bits of a long shift count, so value 8 shifts by 0 and returns byte 0 again, and
     * value -1 shifts by 56 and returns byte 7.
     */
    public final static int getRealBright(int value) {
        long l = getLong(R.string.keyopuser_backlight);

        return (int)((l >> ((int)((long)8 * value))) & 0xff) ;
    }

    /**
     * keymain_aflag as of the last read_all, and 0 before it. It is read through getMainFlag,
     * getKeepBacklight0 and getCountProfiles.
     */
    private static int main_flag = 0;
    /**
     * keyscreen_properties as of the last read_all. It is tested only by getScreenFlag.
     */
    private static int screen_flag = 0;

    /**
     * Fields inside main_flag. Single bits are tested with getMainFlag; the MASK/SHIFT pairs are
     * cut out by getKeepBacklight0 (bits 8-15) and getCountProfiles (bits 16-17).
     */
    public static final int MAIN_FLAG_START_FULLSCREEN = 0x1;
    public static final int MAIN_FLAG_BUTTONBACKLIGHT = 0x4;
    public static final int MAIN_FLAG_KEEPBACKLIGHT_MASK  = 0xff00;
    public static final int MAIN_FLAG_KEEPBACKLIGHT_SHIFT  = 8;
    public static final int MAIN_FLAG_COUNTPROFILE_MASK  = 0x30000;
    public static final int MAIN_FLAG_COUNTPROFILE_SHIFT  = 16;

    /**
     * getScreenFlag returns false for exactly this value whatever screen_flag holds, so the bit
     * can sit in the stored word without being reported.
     */
    public static final int DONTREMOVE_ANDROID_STATUS   = 0x1 << 14; //16384
    public static final int SCREEN_JUSTIFY = 0x1 << 16; //65536
    public static final int SCREEN_VJUSTIFY = 0x1 << 17; //131072
    public static final int SCREEN_BATTPROGRESS = 0x1 << 18; //262144
    public static final int SCREEN_CONTENTPROGRESS= 0x1 << 19; //524288
    public static final int SCREEN_HALFPROGRESS= 0x1 << 20; //1048576
    public static final int SCREEN_SECTIONNEW=0x1 << 21; //2097152
    public static final int SCREEN_NOTESONPAGE=0x1 << 22; //4194304
    public static final int SCREEN_PUNCTUATION=0x1 << 23; //8388608
    public static final int SCREEN_HIDEPERCENT=0x1 << 24; //16777216
    public static final int SCREEN_SWAPSTATUS=0x1 << 25; //33554432

    /**
     * Two parallel groups: bits in the low byte (1..32) and bits in the second byte (256..8192).
     * Each second-byte flag is its low-byte partner shifted left by 8; for example,
     * VISIBLE_STATUS_TIMEW is 4 and VISIBLE_STATUS_TIMEF is 1024.
     */
    public static final int VISIBLE_STATUS_PAGEW=0x1;
    public static final int VISIBLE_STATUS_PERCENTW=0x2;
    public static final int VISIBLE_STATUS_TIMEW=0x4;
    public static final int VISIBLE_STATUS_BATTERYW=0x8;
    public static final int VISIBLE_STATUS_CHAPTERW=16;
    public static final int VISIBLE_STATUS_LINEW=32;
    public static final int VISIBLE_STATUS_PAGEF=256;
    public static final int VISIBLE_STATUS_PERCENTF=512;
    public static final int VISIBLE_STATUS_TIMEF=1024;
    public static final int VISIBLE_STATUS_BATTERYF=2048;
    public static final int VISIBLE_STATUS_CHAPTERF=4096;
    public static final int VISIBLE_STATUS_LINEF=8192;

    /**
     * True when any bit of f is set in main_flag, so a mask with several bits works as an OR test
     * rather than requiring all of them.
     */
    public static final boolean getMainFlag(int f) {return (main_flag & f) != 0;}

    /**
     * Example: the default keymain_aflag of 512 (0x200) gives (0x200 & 0xff00) >> 8 = 2.
     */
    public final static int getKeepBacklight0() {
        return (main_flag & MAIN_FLAG_KEEPBACKLIGHT_MASK) >> MAIN_FLAG_KEEPBACKLIGHT_SHIFT;
    }

    /**
     * Two-bit field at bits 16-17: 1 means 3 profiles and 2 means 4, while both 0 and 3 fall
     * through to 2. The default keymain_aflag of 512 has both bits clear, so two profiles.
     */
    public final static int getCountProfiles() {
        switch ((main_flag & MAIN_FLAG_COUNTPROFILE_MASK) >> MAIN_FLAG_COUNTPROFILE_SHIFT) {
            case 1:
                return 3;
            case 2:
                return 4;
            default:
                return 2;
        }
    }

    public final static boolean isEink0() {
        return eink;
    }

    /**
     * Bits 24-25 of keyoptuser_custom as a value 0..3. read_all treats 0 as "use the built-in
     * style words". The default custom word has these bits clear ((0x4018000 & 0x3000000) = 0), so
     * keystyle_* values reach styles only once this field is non-zero.
     */
    public final static int isSimple() {
        return (getInt(R.string.keyoptuser_custom)& 0x3000000) >> 24;
    }

    /**
     * eink is loaded by read_all, so before the first read_all the result depends on
     * AlApp.isNeedWhite1 alone.
     */
    public final static boolean isNeedWhiteTheme() {
        return AlApp.isNeedWhite1 || isEink0() ;
    }

    /**
     * Private, so the class is never instantiated; everything is reached through static members.
     */
    private PrefManager() {
    }

    /**
     * Device builds (isDevice0() != 0) always get six buttons' width. Other builds get six on
     * screens of 7 inches or more and five below that. Example: button_size 48 on a 6-inch phone
     * gives 240.
     */
    public static final int getAutoNormalWidthGrid() {
        if (AlApp.isDevice0() != 0) return AlApp.ourInstance.button_size*6;

        if (AlApp.main_diagonal >= 7) {
            return AlApp.ourInstance.button_size*6;
        } else {
            return AlApp.ourInstance.button_size*5;
        }
    }

    /**
     * Same split as the normal grid with 8 or 9 buttons. Device builds get 8 here. Example:
     * button_size 48 on a 7-inch tablet gives 432.
     */
    public static final int getAutoWideWidthGrid() {
        if (AlApp.isDevice0() != 0) return AlApp.ourInstance.button_size*8;

        if (AlApp.main_diagonal >= 7) {
            return AlApp.ourInstance.button_size*9;
        } else {
            return AlApp.ourInstance.button_size*8;
        }
    }

    /**
     * Default body text size used in the keyfont_param0_* words. It is a fixed size per device
     * code; code 8 chooses by the longer screen side, and other codes use 20 times the display
     * density, so density 2.0 gives 40. The result is shifted into bits 8-15, so a value of 256 or
     * more would reach the bits above.
     */
    private static int getDefTextSize() {
        switch (AlApp.isDevice0()) {
            case 1:
            case 2:
            case 4:
            case 6:
                return 29;
            case 3:
                return 33;
            case 7:
            case 10:
                return 34;
            case 8:
                // Uses the longer side, so the result does not depend on orientation: below 1080
                // pixels gives 33, otherwise 45.
                return Math.max(AlApp.main_metrics.widthPixels, AlApp.main_metrics.heightPixels) < 1080 ? 33 : 45;
            default:
                return (int)(AlApp.main_metrics.density * 20);
        }
    }

    /**
     * Device codes 3 and 8 get a fixed serif face. Every other code takes the first of two named
     * faces that AlFont.ifExist reports, else the generic Sans-Serif. ifExist is asked again after
     * AlFont.readExternal in read_all, so the result can differ between class load and read_all.
     */
    private static String getDefTextName(boolean needbold) {
        switch (AlApp.isDevice0()) {
            case 3:
            case 8:
                return "Noto Serif";
            default:
                return AlFont.ifExist("GE Inspira") ? "GE Inspira" :
                        AlFont.ifExist("Samsung Sans") ? "Samsung Sans" :
                                "Sans-Serif";
        }
    }

    /**
     * Title font default: the fixed serif face for device codes 3 and 8, generic Sans-Serif
     * otherwise. Unlike getDefTextName, it does not ask AlFont.
     */
    private static String getDefTitleName() {
        switch (AlApp.isDevice0()) {
            case 3:
            case 8:
                return "Noto Serif";
            default:
                return "Sans-Serif";
        }
    }

    /**
     * Status font size, shifted into bits 8-15 of keyfont_param3_*. Fixed per device code, or 17
     * times density otherwise; for example, 34 at density 2.0.
     */
    private static int getDefStatusSize() {
        switch (AlApp.isDevice0()) {
            case 1:
            case 2:
            case 4:
            case 6:
                return 22;
            case 3:
                return 24;
            case 7:
            case 10:
                return 28;
            case 8:
                return Math.max(AlApp.main_metrics.widthPixels, AlApp.main_metrics.heightPixels) < 1080 ? 24 : 36;
            default:
                return (int)(AlApp.main_metrics.density * 17);
        }
    }

    /**
     * Value placed at bit 16 and above of the keyfont_param3_* words: 70 for device code 0, 90 for
     * codes 7 and 10, and 60 for the rest.
     */
    private static int getDefStatusWide() {
        switch (AlApp.isDevice0()) {
            case 0:
                return 70;
            case 7:
            case 10:
                return 90;
            default:
                return 60;
        }
    }

    /**
     * second reads bit 0x400000 of keyoptuser_custom2. Otherwise the method returns the value
     * AlApp already holds in isInverse1.
     */
    public static boolean isThemeInverse(boolean second) {
        if (second) {
            return (getInt(R.string.keyoptuser_custom2) & 0x400000) != 0;
        } else return AlApp.isInverse1;
    }

    /**
     * Needs Android 4.0 (ICE_CREAM_SANDWICH) or later and the 0x4 bit of keyoptuser_custom3 clear
     * as captured at class load. A later change to that key does not reach isDisableSlideMenu in
     * this class.
     */
    public final static boolean useSlideMenu() {
        return AlApp.IS_API >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !isDisableSlideMenu;
    }

    public final static boolean isCardUI() {
        return AlApp.IS_API >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ;
    }

    /**
     * Below Android 4.0 this returns null, so callers must handle a missing divider. White or
     * e-ink themes get the e-ink card; otherwise isInverse1 chooses between the white and black
     * cards.
     */
    public final static Drawable getCardDevider() {
        if (isCardUI()) {
            if (isNeedWhiteTheme()) return AlApp.main_resource.getDrawable(R.drawable.card_eink);
            return AlApp.main_resource.getDrawable(AlApp.isInverse1 ? R.drawable.card_white : R.drawable.card_black);
        }
        return null;
    }

    /**
     * Any exception while reading preferences or resources is printed and yields 0, the same
     * result as a value that was never saved.
     */
    private static int scanDisableActionBar() {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AlApp.main_context);
            Resources aResources = AlApp.main_resource;

            return sharedPref.getInt(aResources.getString(R.string.keyoptuser_custom3),0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Other values are tested against screen_flag. It stays 0 until read_all, so every flag reads
     * false before then. A mask with several bits returns true if any one of them is set.
     */
    public static boolean getScreenFlag(int a) {
        if (a == DONTREMOVE_ANDROID_STATUS)
            return false;

        if ( (a & screen_flag)  != 0) return true;
        return false;
    }

    /**
     * Type-0 entries only. A missing key or a different type changes nothing and returns false. On
     * success, needWrite is raised so the next write_all stores all values.
     */
    public static boolean setBool(int k, boolean v) {
        PrefOne pp = arr_value.get(k);
        if (pp != null && pp.getType() == 0) {
            pp.setBool(v);
            needWrite = true;
            return true;
        }
        return false;
    }

    /**
     * Type-1 entries only, with the same return value and needWrite rules as setBool.
     */
    public static boolean setString(int k, String v) {
        PrefOne pp = arr_value.get(k);
        if (pp != null && pp.getType() == 1) {
            pp.setString(v);
            needWrite = true;
            return true;
        }
        return false;
    }

    /**
     * read_all has already normalized this path to begin and end with '/'.
     */
    public static String getLibraryScanPath() {
        return getString(R.string.keymain_cataloglib);
    }
    /**
     * keymain_catalog ends with '/' after read_all, so this gives a path such as
     * "/sdcard/AlReader" with no trailing slash; callers add "/..." themselves.
     */
    public static String getLibraryDBPath() {
        return getString(R.string.keymain_catalog) + "AlReader";
    }

    /**
     * Ensures the OPDS download folder ends with '/': an empty value becomes "/", and "/books"
     * becomes "/books/". The registered default is built from keymain_catalog in the static block.
     */
    public static String getDownloadPath() {
        String rc = getString(R.string.keymain_catalogopds);

        if (rc.length() <= 0 || rc.charAt(rc.length()-1) != '/') rc += '/';

        return rc;
    }

    /**
     * Fixed file name inside the tmp folder that read_all creates under AlReader.
     */
    public static String getNetLibCoverName() {
        return getString(R.string.keymain_catalog) + "AlReader/tmp/netcover.000";
    }

    /**
     * Accepts both int kinds. Type 2 is kept as an int in SharedPreferences; type 3 is kept as its
     * decimal string by write_all and parsed back by read_all.
     */
    public static boolean setInt(int k, int v) {
        PrefOne pp = arr_value.get(k);
        if (pp != null && (pp.getType() == 2 || pp.getType() == 3) ) {
            pp.setInt(v);
            needWrite = true;
            return true;
        }
        return false;
    }

    /**
     * Type-4 entries only. keymain_id and keyopuser_backlight are set this way.
     */
    public static boolean setLong(int k, long v) {
        PrefOne pp = arr_value.get(k);
        if (pp != null && pp.getType() == 4) {
            pp.setLong(v);
            needWrite = true;
            return true;
        }
        return false;
    }


    /**
     * Returns false for a missing key or a non-boolean entry, so a wrong key id reads as false
     * instead of failing.
     */
    public static boolean getBool(int k) {
        PrefOne pp = arr_value.get(k);
        if (pp != null && pp.getType() == 0) return pp.getBool();

        return false;
    }

    /**
     * Returns null for a missing key or a non-string entry. Every string key registered here has a
     * non-null default.
     */
    public static String getString(int k) {
        PrefOne pp = arr_value.get(k);
        if (pp != null && pp.getType() == 1) return pp.getString();

        return null;
    }

    /**
     * Returns 0 for a missing key or another type. Type-3 values are already parsed ints at this
     * point.
     */
    public static int getInt(int k) {
        PrefOne pp = arr_value.get(k);
        if (pp != null && (pp.getType() == 2 || pp.getType() == 3) ) return pp.getInt();

        return 0;
    }

    /**
     * Same lookup as getInt, but the translation happens only on the way out: the stored 41 or 64
     * stays in the registry and is written back unchanged.
     */
    public static int getReplaceCommandInt(int k) {
        PrefOne pp = arr_value.get(k);
        if (pp != null && (pp.getType() == 2 || pp.getType() == 3)) {
            int v = pp.getInt();
            // obsolete commands are mapped to their replacements
            if (v == 41) return 3;
            if (v == 64) return 61;
            return v;
        }

        return 0;
    }


    /**
     * Returns 0 for a missing key or a non-long entry. read_all uses that 0 to detect that
     * keymain_id has not been generated yet.
     */
    public static long getLong(int k) {
        PrefOne pp = arr_value.get(k);
        if (pp != null && pp.getType() == 4) return pp.getLong();

        return 0;
    }

    /**
     * Builds <catalog>AlReader/<s>.skin and calls AlApp's copyFromAsert2Card1 with that folder,
     * the skin name and "mozaic.png" only when mkdir reports that it created the folder. An
     * existing folder, or a missing AlReader parent, makes mkdir return false, so nothing is
     * overwritten and the method returns false.
     */
    private static boolean copyOneTextures(String s) {
        StringBuilder mozaik = new StringBuilder();
        boolean rc;

        mozaik.setLength(0);
        mozaik.append(getString(R.string.keymain_catalog))
                .append("AlReader").append('/')
                .append(s).append(".skin");

        File f = new File(mozaik.toString());

        rc = f.mkdir();
        if (rc) {
            rc = AlApp.getOurInstance().copyFromAsert2Card1(mozaik.toString(), s, "mozaic.png", false);
        }

        return rc;
    }

    /**
     * White-theme and device builds copy nothing and report success, so keyneedinstall can still
     * advance to 2. Otherwise all eleven skins are attempted in turn, and the return value is the
     * result of the last call, for Wood_Light.
     */
    private static boolean copyAllTextures() {
        boolean ok = false;

        if (isNeedWhiteTheme() || AlApp.isDevice0() != 0) {
            ok = true;
            return ok;
        }

        try {
            copyOneTextures("Granite_Light");
            copyOneTextures("Leather_Dark");
            copyOneTextures("Leather2_Dark");
            copyOneTextures("Marble_Light");
            copyOneTextures("OldPaper_Light");
            copyOneTextures("Paper_Dark");
            copyOneTextures("Pargeting_Light");
            copyOneTextures("Sand_Light");
            copyOneTextures("Wood");
            copyOneTextures("Wood_Dark");

            ok = copyOneTextures("Wood_Light");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ok;
    }

    /**
     * A white or e-ink theme forces white (0xffffff). Otherwise bit 0x800000 of keyoptuser_custom2
     * chooses between the user's keycolor_menuback and AlApp.colorMainBack.
     */
    public static int getMenuBackColor() {
        if (isNeedWhiteTheme()) return 0xffffff;

        if ((getInt(R.string.keyoptuser_custom2) & 0x800000) != 0) {
            return getInt(R.string.keycolor_menuback);
        } else {
            return AlApp.colorMainBack;
        }

    }

    /**
     * Same switch as getMenuBackColor, with black forced for white or e-ink themes and
     * keycolor_menutext as the user's choice.
     */
    public static int getMenuTextColor() {
        if (isNeedWhiteTheme()) return 0x000000;

        if ((getInt(R.string.keyoptuser_custom2) & 0x800000) != 0) {
            return getInt(R.string.keycolor_menutext);
        } else {
            return AlApp.colorMainText;
        }
    }

    /**
     * Uses a different bit, 0x8000000 of keyoptuser_custom, with the opposite sense: when it is
     * clear, APIWrap's icon color is used. The default custom word 0x4018000 leaves it clear.
     */
    public static int getMenuIconColor() {
        if (isNeedWhiteTheme()) return 0x000000;

        if ((getInt(R.string.keyoptuser_custom) & 0x8000000) == 0) {
            return APIWrap.getIconColor();
        }
        return getInt(R.string.keycolor_menuicon);
    }

    /**
     * Overlays stored values on the defaults, then derives paths, folders and every cached field;
     * the getters that read those fields depend on this having run. With first set, it loads
     * keymain_catalog and keyoptuser_custom3 ahead of the rest, runs AlFont.readExternal, and
     * swaps in fresh body-font defaults before the full load. A stored font name therefore still
     * overrides the new default.
     */
    public static void read_all(boolean first) {
        if (!needRead) return;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AlApp.main_context);
        Resources aResources = AlApp.main_resource;

        if (first) {
            int nhd = 0;

            // HashMap order is arbitrary, so the loop counts the two keys it needs and stops once
            // both are seen. Both are always registered in the static block, so nhd reaches 2.
            for (Map.Entry<Integer, PrefOne> pp : arr_value.entrySet()) {
                int k = pp.getKey();
                PrefOne p = pp.getValue();

                if (k == R.string.keymain_catalog) {
                    p.setString(sharedPref.getString(aResources.getString(k),p.getString()));

                    nhd++;
                }
                if (k == R.string.keyoptuser_custom3) {
                    p.setInt(sharedPref.getInt(aResources.getString(k),p.getInt()));

                    nhd++;
                }
                if (nhd == 2) break;
            }

            if (nhd == 2) {
                AlFont.readExternal();

                // getDefTextName asks AlFont.ifExist, whose answer can change after readExternal.
                // The defaults chosen at class load are replaced here for the four profiles, and
                // the loop below then applies any stored name.
                arr_value.get(R.string.keyfont_name0_0).replaceDefString(getDefTextName(true));
                arr_value.get(R.string.keyfont_name0_1).replaceDefString(getDefTextName(false));
                arr_value.get(R.string.keyfont_name0_2).replaceDefString(getDefTextName(true));
                arr_value.get(R.string.keyfont_name0_3).replaceDefString(getDefTextName(false));
            }
        }

        // Each stored value is read with the current value as fallback, so keys never saved keep
        // their registered defaults. Type 3 arrives as a string and goes through Integer.parseInt;
        // a stored string that is not a number throws out of read_all.
        for (Map.Entry<Integer, PrefOne> pp : arr_value.entrySet()) {
            int k = pp.getKey();
            PrefOne p = pp.getValue();
            switch (p.getType()) {
                case 0:
                    p.setBool(sharedPref.getBoolean(aResources.getString(k),p.getBool()));
                    break;
                case 2:
                    p.setInt(sharedPref.getInt(aResources.getString(k), p.getInt()));
                    break;
                case 3:
                    String s = Integer.toString(p.getInt());
                    p.setInt(Integer.parseInt(sharedPref.getString(aResources.getString(k), s)));
                    break;
                case 4:
                    p.setLong(sharedPref.getLong(aResources.getString(k), p.getLong()));
                    break;
                case 1:
                    p.setString(sharedPref.getString(aResources.getString(k), p.getString()));
                    break;
            }

        }

        // Generated only while no id is stored. "35" plus the last digit of the lengths of
        // thirteen Build strings makes a 15-digit decimal; if every length ended in 7, it would be
        // "35" followed by thirteen 7s. That number shifted left by 3 stays far below 2^63, is
        // XORed with the current millisecond time, and is saved. keymain_id is registered with
        // 32772 (0x8004), and entries whose getTypeExt has 0x8000 are skipped by setDefaultAll,
        // makeRealBackup and setRealRestoreValue.
        if (PrefManager.getLong(R.string.keymain_id) == 0) {
            String s = "35";
            s = s + Build.BOARD.length() % 10;
            s = s + Build.BRAND.length() % 10;
            s = s + Build.CPU_ABI.length() % 10;
            s = s + Build.DEVICE.length() % 10;
            s = s + Build.DISPLAY.length() % 10;
            s = s + Build.HOST.length() % 10;
            s = s + Build.ID.length() % 10;
            s = s + Build.MANUFACTURER.length() % 10;
            s = s + Build.MODEL.length() % 10;
            s = s + Build.PRODUCT.length() % 10;
            s = s + Build.TAGS.length() % 10;
            s = s + Build.TYPE.length() % 10;
            s = s + Build.USER.length() % 10;

            long aLong = System.currentTimeMillis();
            PrefManager.setLong(R.string.keymain_id, aLong ^ (Long.parseLong(s, 10) << 3));

        }

        // Rebuilds hyphenation from keyscreen_hyph as just loaded. That key's default comes from
        // the usehyphennum resource string.
        AlHyph.reinit_hyph(getInt(R.string.keyscreen_hyph));

        // Normalizes the main catalog to an absolute path with a trailing slash. A blank value
        // falls back to AlApp.ExtStorage + "/", a trailing '/' or '\' is kept, a missing one is
        // added, and a leading '/' is added when absent. Example: " sdcard " becomes "/sdcard/".
        // Later paths are built as catalog + "AlReader...", which relies on this shape.
        String s = getString(R.string.keymain_catalog);

        if (s == null || s.trim().length() < 1) s = AlApp.ExtStorage + "/";
        s = s.trim();

        if ((s.charAt(s.length()-1) != '/') && (s.charAt(s.length()-1) != '\\'))
            s += '/';

        if (s.charAt(0) != '/') s = "/" + s;
        setString(R.string.keymain_catalog, s);


        // Same shape for the library scan path. Here emptiness is tested before trimming, so a
        // value of only spaces trims to "". The extra length check then turns it into "/" before
        // charAt(0) is reached.
        s = getString(R.string.keymain_cataloglib);
        if (s == null || s.length() < 1) s = AlApp.ExtStorage + "/";

        s = s.trim();
        if (s.length() < 1 ||
                (s.charAt(s.length()-1) != '/') && (s.charAt(s.length()-1) != '\\'))
            s += '/';

        if (s.charAt(0) != '/') s = "/" + s;
        setString(R.string.keymain_cataloglib, s);

        // mkdir creates one level only, so AlReader is made before its subfolders and sync before
        // sync/cites. mkdir results are not checked, and an existing folder is simply left in
        // place. Any exception is printed, and loading continues.
        try {
            File f = new File(getString(R.string.keymain_catalog) + "AlReader");
            f.mkdir();

            // .nomedia is the marker file Android's media scanner looks for to skip a folder, so
            // images kept under AlReader stay out of media galleries.
            f = new File (getString(R.string.keymain_catalog) + "AlReader/.nomedia");
            if (!f.exists()) {
                try {
                    f.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The OPDS folder can lie anywhere, so it is created separately, and only when its
            // parent already exists.
            f = new File (getString(R.string.keymain_catalogopds));
            f.mkdir();
            f = new File (getString(R.string.keymain_catalog) + "AlReader/tmp/");
            f.mkdir();
            f = new File (getString(R.string.keymain_catalog) + "AlReader/sync/");
            f.mkdir();
            f = new File (getString(R.string.keymain_catalog) + "AlReader/sync/cites/");
            f.mkdir();
            f = new File (getString(R.string.keymain_catalog) + "AlReader/backup/");
            f.mkdir();
            f = new File (getString(R.string.keymain_catalog) + "AlReader/editors/");
            f.mkdir();
            f = new File(getString(R.string.keymain_cataloglib));
            f.mkdir();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Install stage: 0 becomes 1 at once, and textures are copied while the stage is below 2.
        // A successful copy moves it to 2 so later loads skip the copy.
        if (PrefManager.getInt(R.string.keyneedinstall) == 0) {
            PrefManager.setInt(R.string.keyneedinstall,1);
        }
        if (PrefManager.getInt(R.string.keyneedinstall) < 2) {
            if (copyAllTextures()) {
                PrefManager.setInt(R.string.keyneedinstall,2);
            }
        }
        PrefManager.getInt(R.string.keyneedinstall);

        eink = getBool(R.string.keymain_eink);
        // Cover mode from bits 9-10 of keyoptuser_custom2, capped by AlApp.heapSize unless a white
        // or e-ink theme is in force. A heap of 16 or less gives 0, 24 or less caps it at 1, and
        // below 32 caps it at 2; for example, a stored 3 with heapSize 24 becomes 1. The default
        // custom2 includes 1024 except when IS_API < 14 on device code 0, so it yields (1024 >> 9)
        // & 3 = 2.
        usesCover = (getInt(R.string.keyoptuser_custom2) >> 9) & 0x3;
        if (!isNeedWhiteTheme()) {
            if (AlApp.heapSize <= 16) usesCover = 0;
            if (AlApp.heapSize <= 24 && usesCover > 1) usesCover = 1;
            if (AlApp.heapSize < 32 && usesCover > 2) usesCover = 2;
        }

        // Cached once here. Later setInt calls on these keys do not reach the getters until
        // read_all runs again.
        main_flag = getInt(R.string.keymain_aflag);
        screen_flag = getInt(R.string.keyscreen_properties);

        // A 0x40 nibble in bits 4-7 is replaced by 0x80 on Android 4.0 or later, or by 0x90 below,
        // and the new value is stored. The default with USE_OPENGL is (4 << 4) + 66048 + 1 =
        // 0x10241, which becomes 0x10281 on Android 4.0 or later at the first load.
        animator = getInt(R.string.keyscreen_anim);

        if ((animator & 0xf0) == 0x40) {
            animator &= ~0xf0;
            animator |= (AlApp.IS_API >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? 0x80 : 0x90;

            PrefManager.setInt(R.string.keyscreen_anim, animator);
        }

        // When isSimple() is 0, the styles come from fixed words and the keystyle_* keys are not
        // read. Only slots 0 and 11 depend on the device code. Any other mode copies all sixteen
        // keystyle_* values.
        if (isSimple() == 0) {
            if (AlApp.isDevice0() == 0) {
                styles[0] = 1411925681373184L;
                styles[11] = 1126040575410176L;
            } else {
                styles[0] = 286025774530560L;
                styles[11] = 140660178944L;
            }
            styles[1] = 286042685964288L;
            styles[2] = 281502089740290L;
            styles[3] = 562977334886400L;
            styles[4] = 562977066450944L;
            styles[5] = 285891814752258L;
            styles[6] = 6177161216L;
            styles[7] = 2203319271426L;
            styles[8] = 60L;
            styles[9] = 60L;
            styles[10] = 60L;
            styles[12] = 500417167360L;
            styles[13] = 56L;
            styles[14] = 137438953532L;
            styles[15] = 140660178944L;
        } else {
            styles[0] = getLong(R.string.keystyle_title);
            styles[1] = getLong(R.string.keystyle_stitle);
            styles[2] = getLong(R.string.keystyle_annotation);
            styles[3] = getLong(R.string.keystyle_epigraph);
            styles[4] = getLong(R.string.keystyle_author);
            styles[5] = getLong(R.string.keystyle_cite);
            styles[6] = getLong(R.string.keystyle_pre);
            styles[7] = getLong(R.string.keystyle_poem);
            styles[8] = getLong(R.string.keystyle_bold);
            styles[9] = getLong(R.string.keystyle_italic);
            styles[10] = getLong(R.string.keystyle_italicbold);
            styles[11] = getLong(R.string.keystyle_fletter0);
            styles[12] = getLong(R.string.keystyle_notes);
            styles[13] = getLong(R.string.keystyle_code);
            styles[14] = getLong(R.string.keystyle_cstyle);
            styles[15] = getLong(R.string.keystyle_fletter1);
        }

        // The default keyoptuser_image is sDPI << 28 | img | 0x205004. The constant has 0x1000 set
        // and 0x800 clear, and img adds only 0x40-0x200 and 0x2000. So styleSumm defaults to
        // false, and isHardware0 defaults to true on Android 3.0 or later.
        styleSumm = (getInt(R.string.keyoptuser_image) & 0x800) != 0;
        font_height_asc = ((getInt(R.string.keyoptuser_custom) >> 16) & 3) != 0;
        APIWrap.isHardware0 = AlApp.IS_API >= Build.VERSION_CODES.HONEYCOMB && (getInt(R.string.keyoptuser_image) & 0x1000) != 0;
        taps_modes = (getInt(R.string.keyoptuser_custom) >> 12) & 0xf;
    }

    /**
     * Resets only keymain_catalog to its registered default. Nothing is stored here, and the next
     * read_all normalizes the path again.
     */
    public static void setMainCatalogPref() {
        PrefOne p = PrefManager.arr_value.get(R.string.keymain_catalog);
        if (p != null) p.setDefault();
    }

    /**
     * Restores defaults for every entry whose getTypeExt lacks 0x8000, then calls write_all.
     * PrefOne.setDefault does not touch needWrite, so write_all stores only if some setter has
     * already raised it.
     */
    public static void setDefaultAll() {
        for (Map.Entry<Integer, PrefOne> pp : arr_value.entrySet()) {
            PrefOne p = pp.getValue();

            if ((p.getTypeExt() & 0x8000) != 0) continue;
            p.setDefault();
        }
        write_all();
    }

    /**
     * Maps keyprofile_number 1, 2 and 3 to bit 32, 64 and 128, and anything else to 16. Only
     * entries carrying that bit and lacking 0x8000 are reset. Example: profile 2 resets entries
     * with 64 set and leaves the other three profiles and the shared settings alone.
     */
    public static void setDefaultProfile() {
        int type;
        switch (getInt(R.string.keyprofile_number)) {
            case 1:
                type = 32;
                break;
            case 2:
                type = 64;
                break;
            case 3:
                type = 128;
                break;
            default:
                type = 16;
        }

        for (Map.Entry<Integer, PrefOne> pp : arr_value.entrySet()) {
            PrefOne p = pp.getValue();

            if (((p.getTypeExt() & type) != type) || ((p.getTypeExt() & 0x8000) != 0)) continue;
            p.setDefault();
        }
        write_all();
    }

    /**
     * Resets entries carrying 0x1000, the same set that makeRealBackup writes in BACKUP_STYLE
     * mode. styles is not recomputed here; that happens only in read_all.
     */
    public static void setDefaultStyle() {
        for (Map.Entry<Integer, PrefOne> pp : arr_value.entrySet()) {
            PrefOne p = pp.getValue();

            if (((p.getTypeExt() & 0x1000) != 0x1000) ||
                    ((p.getTypeExt() & 0x8000) != 0))
                continue;
            p.setDefault();
        }
        write_all();
    }

    /**
     * Writes every registered value under its resource key in the form read_all expects, with type
     * 3 as a decimal string, and commits synchronously. It does nothing until a set* call has
     * raised needWrite. Because this class never lowers that flag, every later call rewrites all
     * keys.
     */
    public static void write_all() {
        if (!needWrite) return;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AlApp.main_context);
        Resources aResources = AlApp.main_resource;
        SharedPreferences.Editor editor = sharedPref.edit();

        for (Map.Entry<Integer, PrefOne> pp : arr_value.entrySet()) {
            int k = pp.getKey();
            PrefOne p = pp.getValue();
            switch (p.getType()) {
                case 0:
                    editor.putBoolean(aResources.getString(k), p.getBool());
                    break;
                case 2:
                    editor.putInt(aResources.getString(k), p.getInt());
                    break;
                case 4:
                    editor.putLong(aResources.getString(k), p.getLong());
                    break;
                case 3:
                    editor.putString(aResources.getString(k), Integer.toString(p.getInt()));
                    break;
                case 1:
                    editor.putString(aResources.getString(k), p.getString());
                    break;
            }
        }

        editor.commit();
    }

    /**
     * Reserved record names in backup files. STOREFONT and STOREIMAGE introduce raw file bytes;
     * INDPI carries the screen density of the device that wrote a profile backup.
     */
    static private final String TAGFONT = "STOREFONT";
    static private final String TAGIMAGE = "STOREIMAGE";
    static private final String TAGDPI = "INDPI";

    /**
     * Writes one backup file. Each setting becomes <check><name>=<value>\r\n, where check is value
     * length XOR name length in decimal. A profile backup starts with an INDPI record and appends
     * font and skin files as raw bytes. Each piece is encoded separately with Java's "UTF-16"
     * charset, which writes a big-endian byte-order mark on every call. Returns false on any
     * exception or failed file copy, and the public callers then delete the file.
     */
    private static boolean makeRealBackup(File f, int nmode) {
        try {
            FileOutputStream file = new FileOutputStream(f);

            String data = "";
            int type;

            // Profile bit for the current profile: 1, 2 and 3 map to 32, 64 and 128, anything else
            // to 16. This is the same mapping setDefaultProfile and setRealRestoreValue use.
            switch (getInt(R.string.keyprofile_number)) {
                case 1:
                    type = 32;
                    break;
                case 2:
                    type = 64;
                    break;
                case 3:
                    type = 128;
                    break;
                default:
                    type = 16;
            }

            if (nmode == BACKUP_PROFILE) {
                // Example: densityDpi 480 gives "480"; 3 XOR 5 (the length of "INDPI") is 6,
                // giving the record "6INDPI=480\r\n".
                data = Integer.toString(AlApp.main_metrics.densityDpi);
                data = String.format("%d%s=%s\r\n", data.length() ^ TAGDPI.length(), TAGDPI, data);
                file.write(data.getBytes("UTF-16") );
            }

            for (Map.Entry<Integer, PrefOne> pp : arr_value.entrySet()) {
                int k = pp.getKey();
                PrefOne p = pp.getValue();

                if (((p.getTypeExt() & 0x8000) != 0)) continue;

                String name;

                // In PROFILE and STYLE mode the record name is PrefOne's ext name. The four
                // profile copies of a setting share that name, so a profile saved in one slot can
                // be restored into another, and entries without an ext name are left out.
                // BACKUP_ALL uses the resource key string and writes every entry that lacks
                // 0x8000.
                if (nmode == BACKUP_PROFILE) {
                    if ((p.getTypeExt() & type) != type) continue;
                    name = p.getExtName();
                    if (name == null) continue;
                } else if (nmode == BACKUP_STYLE) {
                    if ((p.getTypeExt() & 0x1000) == 0) {
                        continue;
                    }
                    name = p.getExtName();
                    if (name == null) continue;
                } else {
                    name = AlApp.main_resource.getString(k);
                }

                switch (p.getType()) {
                    case 0:
                        if (p.getBool()) {
                            data = "true";
                        } else data = "false";
                        break;
                    case 3:
                    case 2:
                        data = Integer.toString(p.getInt());
                        break;
                    case 4:
                        data = Long.toString(p.getLong());
                        break;
                    case 1:
                        data = p.getString();
                        break;
                }
                // Example: name "FNT_PAR0" (8 chars) with value "6563840" (7 chars) gives 8 XOR 7
                // = 15 and the record "15FNT_PAR0=6563840\r\n". makeRealRestore recomputes this
                // number and drops records that do not match.
                data = String.format("%d%s=%s\r\n", data.length() ^ name.length(), name, data);
                file.write(data.getBytes("UTF-16") );
            }
            // Collects up to seven font names from ProfileManager.getFontName(0..6), comparing
            // them without regard to case. n keeps the first spelling of each name, packed from
            // index 0 and null after the last one. When slot i is processed at most i slots are
            // filled, so j stops at or before i and stays in range.
            if (nmode == BACKUP_PROFILE) {
                String[] n = {null, null, null, null, null, null, null};

                for (int i = 0; i < 7; i++) {
                    int j = 0;
                    while (j < 7 && n[j] != null && !ProfileManager.getFontName(i).equalsIgnoreCase(n[j])) j++;

                    if (n[j] == null) {
                        n[j] = ProfileManager.getFontName(i);
                    }
                }

                ArrayList<File> ff = new ArrayList<File>();

                // A font is stored only if its file lies under keymain_catalog. Each of its four
                // aFile slots is checked on its own, and null slots are skipped.
                for (int i = 0; i < 7; i++) {
                    if (n[i] == null) break;
                    FontInfo p = AlFont.getFontNum(n[i]);
                    if (p == null) continue;
                    for (int j = 0; j < 4; j++) {
                        if (p.aFile[j] == null) continue;
                        String ss = p.aFile[j].getAbsolutePath();
                        if (!ss.startsWith(getString(R.string.keymain_catalog))) continue;
                        ff.add(p.aFile[j]);
                    }
                }

                for (int i = 0; i< ff.size(); i++) {
                    File ii = ff.get(i);

                    if (ii != null && ii.isFile() && ii.canRead() && ii.exists()) {
                        data = String.format("%d%s=/%s;", (int)ii.length(), TAGFONT, ii.getName());

                        file.write(data.getBytes("UTF-16") );
                        if (!backupStoreImage(file, ii)) return false;
                    }

                }

                // Skin images are stored only when ProfileManager.useBackgroundType0() has a bit
                // in 0xFF00. Their folder is <catalog>AlReader/ plus the skin name saved for the
                // current profile.
                if ((ProfileManager.useBackgroundType0() & 0xFF00) != 0) {
                    String ssss = "";
                    switch (PrefManager.getInt(R.string.keyprofile_number)) {
                        case 1:
                            ssss = getString(R.string.keymain_catalog) + "AlReader/" + getString(R.string.keyprofile_skin1);
                            break;
                        case 2:
                            ssss = getString(R.string.keymain_catalog) + "AlReader/" + getString(R.string.keyprofile_skin2);
                            break;
                        case 3:
                            ssss = getString(R.string.keymain_catalog) + "AlReader/" + getString(R.string.keyprofile_skin3);
                            break;
                        default:
                            ssss = getString(R.string.keymain_catalog) + "AlReader/" + getString(R.string.keyprofile_skin0);
                            break;
                    }

                    // Record names start with '/', so on restore the skin folder plus the name
                    // forms the target path.
                    File ii = new File(ssss + "/textback1p.png");
                    if (ii.exists()) {
                        data = String.format("%d%s=%s;", (int)ii.length(), TAGIMAGE, "/textback1p.png");
                        file.write(data.getBytes("UTF-16") );
                        if (!backupStoreImage(file, ii)) return false;
                    }
                    ii = new File(ssss + "/textback2p.png");
                    if (ii.exists()) {
                        data = String.format("%d%s=%s;", (int)ii.length(), TAGIMAGE, "/textback2p.png");
                        file.write(data.getBytes("UTF-16") );
                        if (!backupStoreImage(file, ii)) return false;
                    }

                    // textback.png is stored only when textback.jpg does not exist.
                    ii = new File(ssss + "/textback.jpg");
                    if (ii.exists()) {
                        data = String.format("%d%s=%s;", (int)ii.length(), TAGIMAGE, "/textback.jpg");
                        file.write(data.getBytes("UTF-16") );
                        if (!backupStoreImage(file, ii)) return false;
                    } else {
                        ii = new File(ssss + "/textback.png");
                        if (ii.exists()) {
                            data = String.format("%d%s=%s;", (int)ii.length(), TAGIMAGE, "/textback.png");
                            file.write(data.getBytes("UTF-16") );
                            if (!backupStoreImage(file, ii)) return false;
                        }
                    }

                    // fff records whether a tile image was stored. The first of mozaic.bmp,
                    // mozaic.jpg and mozaic.png found wins. Only if none exists are all2page.9.png
                    // and all.9.png tried, and only if those are also absent are the text2page,
                    // text, header and status nine-patches stored.
                    ii = new File(ssss + "/mozaic.bmp");
                    boolean fff = false;
                    if (ii.exists()) {
                        fff = true;
                        data = String.format("%d%s=%s;", (int) ii.length(), TAGIMAGE, "/mozaic.bmp");
                        file.write(data.getBytes("UTF-16"));
                        if (!backupStoreImage(file, ii)) return false;
                    }
                    if (!fff) {
                        ii = new File(ssss + "/mozaic.jpg");
                        if (ii.exists()) {
                            fff = true;
                            data = String.format("%d%s=%s;", (int) ii.length(), TAGIMAGE, "/mozaic.jpg");
                            file.write(data.getBytes("UTF-16"));
                            if (!backupStoreImage(file, ii)) return false;
                        }
                    }
                    if (!fff) {
                        ii = new File(ssss + "/mozaic.png");
                        if (ii.exists()) {
                            fff = true;
                            data = String.format("%d%s=%s;", (int) ii.length(), TAGIMAGE, "/mozaic.png");
                            file.write(data.getBytes("UTF-16"));
                            if (!backupStoreImage(file, ii)) return false;
                        }
                    }
                    if (!fff) {
                        ii = new File(ssss + "/all2page.9.png");
                        if (ii.exists()) {
                            fff = true;
                            data = String.format("%d%s=%s;", (int) ii.length(), TAGIMAGE, "/all2page.9.png");
                            file.write(data.getBytes("UTF-16"));
                            if (!backupStoreImage(file, ii)) return false;
                        }
                        ii = new File(ssss + "/all.9.png");
                        if (ii.exists()) {
                            fff = true;
                            data = String.format("%d%s=%s;", (int) ii.length(), TAGIMAGE, "/all.9.png");
                            file.write(data.getBytes("UTF-16"));
                            if (!backupStoreImage(file, ii)) return false;
                        }
                    }
                    if (!fff) {
                        ii = new File(ssss + "/text2page.9.png");
                        if (ii.exists()) {
                            data = String.format("%d%s=%s;", (int) ii.length(), TAGIMAGE, "/text2page.9.png");
                            file.write(data.getBytes("UTF-16"));
                            if (!backupStoreImage(file, ii)) return false;
                        }
                        ii = new File(ssss + "/text.9.png");
                        if (ii.exists()) {
                            data = String.format("%d%s=%s;", (int) ii.length(), TAGIMAGE, "/text.9.png");
                            file.write(data.getBytes("UTF-16"));
                            if (!backupStoreImage(file, ii)) return false;
                        }
                        ii = new File(ssss + "/header.9.png");
                        if (ii.exists()) {
                            data = String.format("%d%s=%s;", (int) ii.length(), TAGIMAGE, "/header.9.png");
                            file.write(data.getBytes("UTF-16"));
                            if (!backupStoreImage(file, ii)) return false;
                        }
                        ii = new File(ssss + "/status.9.png");
                        if (ii.exists()) {
                            data = String.format("%d%s=%s;", (int) ii.length(), TAGIMAGE, "/status.9.png");
                            file.write(data.getBytes("UTF-16"));
                            if (!backupStoreImage(file, ii)) return false;
                        }
                    }
                }

            }
            data = "*";

            file.write(data.getBytes("UTF-16"));


            file.flush();
            file.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Appends the raw bytes of fff to the open backup stream in 4096-byte chunks. Returns false if
     * the file cannot be opened or read. Once the file is open, the input stream is closed in the
     * finally block on both paths.
     */
    private static final boolean backupStoreImage(FileOutputStream file, File fff) {
        FileInputStream f_in = null;
        try {
            f_in = new FileInputStream(fff);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        byte[] buf = new byte[4096];
        int len;
        try {
            // The zero pad written after an odd-length file lands at an odd offset, which the
            // restore loop skips before reading the next character.
            while ((len = f_in.read(buf)) != -1) {
                file.write(buf, 0, len);
            }
            // keep the UTF-16 stream aligned to two bytes
            if (((int)fff.length()&0x1) != 0) file.write(0);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                f_in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * A blank name falls back to one per profile: 0 "day", 1 "night", 2 "3", 3 "4". The file goes
     * to <catalog>AlReader/backup/ as <name>_<year><month><day>_<hour><minute><second>.alrprofile,
     * with every field after the year padded to two digits; Time.month counts from 0, hence the +
     * 1. A failed write deletes the partial file.
     */
    public static boolean makeBackupProfile(String sname) {
        Time t = new Time(Time.getCurrentTimezone());
        t.setToNow();

        if (sname == null || sname.trim().length() <= 0) {
            switch (PrefManager.getInt(R.string.keyprofile_number)) {
                case 1:
                    sname = "night";
                    break;
                case 2:
                    sname = "3";
                    break;
                case 3:
                    sname = "4";
                    break;
                default:
                    sname = "day";
                    break;
            }
        }

        File f = new File(PrefManager.getString(R.string.keymain_catalog) + "AlReader/backup/",
                String.format("%s_%02d%02d%02d_%02d%02d%02d.alrprofile",
                     sname,
                        t.year, t.month + 1, t.monthDay,
                        t.hour, t.minute, t.second
                ));

        if (makeRealBackup(f, BACKUP_PROFILE)) {
            return true;
        } else {
            f.delete();
            return false;
        }
    }

    /**
     * Same naming as makeBackupProfile with the .alrstyle extension, but with no fallback name:
     * String.format prints a null sname as "null".
     */
    public static boolean makeBackupStyle(String sname) {
        Time t = new Time(Time.getCurrentTimezone());
        t.setToNow();

        File f = new File(PrefManager.getString(R.string.keymain_catalog) + "AlReader/backup/",
                String.format("%s_%02d%02d%02d_%02d%02d%02d.alrstyle",
                        sname,
                        t.year, t.month + 1, t.monthDay,
                        t.hour, t.minute, t.second
                ));

        if (makeRealBackup(f, BACKUP_STYLE)) {
            return true;
        } else {
            f.delete();
            return false;
        }
    }

    /**
     * last selects the fixed name last-config.alrbackup, which is replaced on each such backup.
     * Otherwise a null sname becomes "", so the file name starts with "_". Any exception thrown
     * while writing or deleting ends in false.
     */
    public static boolean makeBackup(boolean last, String sname) {
        Time t = new Time(Time.getCurrentTimezone());
        t.setToNow();

        File f = new File(PrefManager.getString(R.string.keymain_catalog) + "AlReader/backup/",
                (last?"last-config.alrbackup":String.format("%s_%02d%02d%02d_%02d%02d%02d.alrbackup", sname == null?"":sname,
                        t.year, t.month + 1, t.monthDay,
                        t.hour, t.minute, t.second
                )));
        try {
            if (makeRealBackup(f, BACKUP_ALL)) {
                return true;
            } else {
                f.delete();
                return false;
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Applies one restored record. Every entry whose record name equals s, ignoring case, receives
     * iValue through setRestoreValue. The record name is the key string in BACKUP_ALL mode, and
     * the ext name of style entries or of entries with the current profile's bit otherwise.
     * Entries with 0x8000 or 0x2000 never change. Because the profile bit is the active one, a
     * profile backup always lands in the current profile, and a name that matches nothing changes
     * nothing.
     */
    private static final void setRealRestoreValue(String s, String iValue, int nmode) {
        int type;
        switch (PrefManager.getInt(R.string.keyprofile_number)) {
            case 1:
                type = 32;
                break;
            case 2:
                type = 64;
                break;
            case 3:
                type = 128;
                break;
            default:
                type = 16;
        }

        Iterator<Map.Entry<Integer, PrefOne>> ppp = arr_value.entrySet().iterator();
        while (ppp.hasNext()) {
            Map.Entry<Integer, PrefOne> pp = ppp.next();

            int k = pp.getKey();
            PrefOne p = pp.getValue();

            if (((p.getTypeExt() & 0x8000) != 0) ||
                    ((p.getTypeExt() & 0x2000) != 0) ) continue;

            String name = null;

            if (nmode == BACKUP_ALL) {
                name = AlApp.main_resource.getString(k);
            } else if (nmode == BACKUP_STYLE) {
                if ((p.getTypeExt() & 0x1000) == 0) {
                    continue;
                }
                name = p.getExtName();
            } else if (nmode == BACKUP_PROFILE) {
                if ((p.getTypeExt() & type) != type) continue;
                name = p.getExtName();
            }
            if (name == null) continue;

            if (s != null && name.equalsIgnoreCase(s)) {
                p.setRestoreValue(iValue);
            }

        }

    }



    /**
     * Compares canonical paths, so "." and ".." segments and symbolic links are resolved before
     * the prefix test. The separator added to the base keeps "/a/bc" from matching the base
     * "/a/b", and a path equal to the base also fails. Any IOException counts as outside.
     */
    private static boolean isInsideFolder(File base, File f) {
        try {
            String b = base.getCanonicalPath();
            if (!b.endsWith(File.separator)) b += File.separator;
            return f.getCanonicalPath().startsWith(b);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Parses a backup file as UTF-16 characters driven by ss. ss_seq gathers the check digits,
     * ss_name gathers the record name up to '=', and the name then selects ss_value, ss_image or
     * ss_font. Values end at the first control character and go to setRealRestoreValue only when
     * their check matches. Image and font records switch to byte mode for their stated length.
     * After the file, a profile restore rescales font sizes for this screen and write_all runs.
     * Returns false if the file cannot be opened or a record breaks parsing.
     */
    private static final boolean makeRealRestore(String fname, int nmode) {
        final int ss_seq = 0;
        final int ss_name = 1;
        final int ss_value = 2;
        final int ss_image = 11;
        final int ss_font = 12;

        // Both raw states are 128 or above, higher than every text state, so one comparison sends
        // bytes to the raw branch. SSFLUSH writes the bytes; SSFLUSHRAW only skips them.
        final int SSFLUSHRAW = 128;
        final int SSFLUSH = 129;

        int ss = ss_seq;
        int len_flush = 0;

        try {
            // A missing file throws FileNotFoundException here, which the outer catch turns into
            // false.
            InputStream f_in = new FileInputStream(fname);
            StringBuilder tmpSname = new StringBuilder();
            StringBuilder tmpSeq = new StringBuilder();
            StringBuilder tmpVal = new StringBuilder();

            byte[] buf = new byte[4096];
            int len;
            // Starts false, so the first two bytes are read little-endian. The big-endian mark FE
            // FF written by makeRealBackup then reads as 0xFFFE and sets bom to true. After that,
            // each later FE FF mark, one per written piece, reads as 0xFEFF and is dropped.
            boolean bom = false;
            char ch;
            FileOutputStream file = null;
            // Set only by an ADD2 record. While it is null, every image and font payload is
            // skipped instead of written.
            String skin_name = null;
            String font_dir = null;
            String new_dpi = null;


            tmpSeq.setLength(0);

            try {
                while ((len = f_in.read(buf)) != -1) {
                    int i = 0;
                    while (i < len) {
                        // Characters always start at even offsets. An odd i appears only after raw
                        // data of odd length, and the byte skipped there is the zero pad that
                        // backupStoreImage wrote.
                        if ((i & 0x1) != 0) {
                            i++;
                            continue;
                        }
                        // raw payload of a stored font or image
                        if (ss >= SSFLUSHRAW) {
                            // Consumes up to len_flush bytes from this buffer. A payload longer
                            // than the buffer carries over to the next read with len_flush
                            // reduced. When the count reaches zero, the output file, if any, is
                            // closed and parsing returns to ss_seq.
                            int min = Math.min(len - i, len_flush);
                            if (ss == SSFLUSH) {
                                file.write(buf, i, min);
                            }
                            i += min;
                            len_flush -= min;
                            if (len_flush <= 0) {
                                if (file != null) {
                                    file.close();
                                }
                                ss = ss_seq;
                                file = null;
                            }
                            continue;
                        }

                        if (bom) {
                            ch = (char)(((buf[i] & 0xff) << 8) | (buf[i + 1] & 0xff));
                        } else {
                            ch = (char)((buf[i] & 0xff) | ((buf[i + 1] & 0xff) << 8));
                        }

                        i += 2;

                        if (ch == 0xfeff) continue;
                        if (ch == 0xfffe) {
                            bom = !bom;
                            continue;
                        }

                        switch (ss) {
                            case ss_seq:
                                // Control characters, such as the '\n' left after each value, are
                                // ignored here. Any other character that AlSymbols.isLetter
                                // rejects, normally a digit, is appended to the check string until
                                // a letter starts the name.
                                if (ch < 0x20) continue;
                                if (AlSymbols.isLetter(ch)) {
                                    ss = ss_name;
                                    tmpSname.setLength(0);
                                    tmpSname.append(ch);
                                    continue;
                                }
                                tmpSeq.append(ch);
                                break;

                            case ss_name:
                                // The names TAGIMAGE and TAGFONT switch to the binary records.
                                // Every other name, INDPI included, is read as an ordinary value.
                                if (ch == '=') {
                                    tmpVal.setLength(0);
                                    if (tmpSname.toString().equalsIgnoreCase(TAGIMAGE)) {
                                        ss = ss_image;
                                    } else if (tmpSname.toString().equalsIgnoreCase(TAGFONT)) {
                                        ss = ss_font;
                                    } else {
                                        ss = ss_value;
                                    }
                                    continue;
                                }
                                tmpSname.append(ch);
                                break;

                            case ss_value:
                                // A value ends at the first character below 0x20, normally the
                                // '\r' of "\r\n", so values cannot contain control characters.
                                if (ch >= 0x20) {
                                    tmpVal.append(ch);
                                    break;
                                }
                                // INDPI skips the check and is kept only for the density step
                                // after the loop. Other records are applied only when name length
                                // XOR value length, printed in decimal, equals the collected
                                // digits. For example, "15FNT_PAR0=6563840" passes with 8 XOR 7 =
                                // 15, while a record whose value has lost a character is silently
                                // dropped.
                                if (tmpSname.toString().equalsIgnoreCase(TAGDPI)) {
                                    new_dpi = tmpVal.toString();
                                } else if (Integer.toString(tmpSname.length() ^ tmpVal.length()).equalsIgnoreCase(tmpSeq.toString())) {
                                    // ADD2 is the ext name of the keyprofile_skin* entries, and
                                    // its value names the folder that later image records are
                                    // written into. This works because makeRealBackup writes every
                                    // setting before any file data.
                                    if ("ADD2".equalsIgnoreCase(tmpSname.toString()) && tmpVal.toString().trim().length() > 0) {
                                        skin_name = tmpVal.toString();
                                    }
                                    setRealRestoreValue(tmpSname.toString(), tmpVal.toString(), nmode);
                                }
                                tmpSeq.setLength(0);
                                ss = ss_seq;
                                break;

                            case ss_image:
                                if (ch != ';') {
                                    tmpVal.append(ch);
                                    break;
                                }
                                // The digits before the tag give the payload length in bytes.
                                // Integer.parseInt throws on an empty or non-numeric string, which
                                // ends the restore with false. A negative length drops the record
                                // without consuming any data.
                                len_flush = Integer.parseInt(tmpSeq.toString());
                                tmpSeq.setLength(0);
                                if (len_flush < 0) {
                                    ss = ss_seq;
                                    break;
                                }
                                // By default the payload is skipped. It is written only in a
                                // profile restore that already has a skin name, when the skin
                                // folder lies inside <catalog>AlReader and the image path lies
                                // inside that folder. The folder is created only after the first
                                // of those checks.
                                ss = SSFLUSHRAW;
                                if (nmode == BACKUP_PROFILE && skin_name != null) {
                                    String ssss = getString(R.string.keymain_catalog) + "AlReader/" + skin_name;

                                    File ff = new File(ssss);
                                    if (isInsideFolder(new File(getString(R.string.keymain_catalog) + "AlReader"), ff)) {
                                        if (!ff.exists()) ff.mkdir();

                                        File fimg = new File(ssss + tmpVal.toString());
                                        if (ff.exists() && ff.isDirectory() && isInsideFolder(ff, fimg)) {
                                            try {
                                                file = new FileOutputStream(fimg);
                                                ss = SSFLUSH;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                break;

                            case ss_font:
                                if (ch != ';') {
                                    tmpVal.append(ch);
                                    break;
                                }
                                // Same length rules as images. Fonts are written only in a profile
                                // restore after an ADD2 record, into AlFont.getExtFontPath(). An
                                // existing file is never replaced, and the target must stay inside
                                // that folder; otherwise the bytes are skipped.
                                len_flush = Integer.parseInt(tmpSeq.toString());
                                tmpSeq.setLength(0);
                                if (len_flush < 0) {
                                    ss = ss_seq;
                                    break;
                                }
                                ss = SSFLUSHRAW;
                                if (nmode == BACKUP_PROFILE && skin_name != null) {
                                    // The font folder is looked up once per restore and reused for
                                    // every later font record.
                                    if (font_dir == null) font_dir = AlFont.getExtFontPath();

                                    File ff = new File(font_dir);
                                    if (!ff.exists()) ff.mkdir();

                                    if (ff.exists() && ff.isDirectory() && ff.canWrite()) {
                                        File fdir = ff;
                                        ff = new File(font_dir + tmpVal.toString());
                                        if (!ff.exists() && !ff.isDirectory() && isInsideFolder(fdir, ff)) {
                                            try {
                                                file = new FileOutputStream(font_dir + tmpVal.toString());
                                                ss = SSFLUSH;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                break;
                        }
                    }
                }
            } finally {
                try {
                    f_in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // scale the text and status font sizes to the local screen density
            if (nmode == BACKUP_PROFILE && new_dpi != null && new_dpi.length() == 3) {
                // Runs only for an INDPI value of exactly three characters between 101 and 649
                // that differs from this screen. local_dpi holds the density read from the file,
                // and k is this screen's density divided by it. Bits 8-15 of the current profile's
                // keyfont_param0 and keyfont_param3 words, where the static block puts
                // getDefTextSize and getDefStatusSize, are scaled by k. Example: 320 in the file
                // and 480 here turn 40 into 60. Exceptions in this step are ignored.
                try {
                    int local_dpi = Integer.parseInt(new_dpi);

                    if (local_dpi > 100 && local_dpi < 650 && local_dpi != AlApp.main_metrics.densityDpi) {
                        float k = (float)AlApp.main_metrics.densityDpi / local_dpi;
                        int fc = 0;
                        switch (getInt(R.string.keyprofile_number)) {
                            case 1:
                                fc = getInt(R.string.keyfont_param0_1);
                                break;
                            case 2:
                                fc = getInt(R.string.keyfont_param0_2);
                                break;
                            case 3:
                                fc = getInt(R.string.keyfont_param0_3);
                                break;
                            default:
                                fc = getInt(R.string.keyfont_param0_0);
                                break;
                        }
                        // The scaled size is cut to 8 bits, so results above 255 wrap: 200 scaled
                        // by 1.5 gives 300, which & 255 turns into 44.
                        int ttt = fc & 0xFF00;
                        ttt = (int)((ttt >> 8) * k) & 255;
                        ttt <<= 8;
                        fc &= ~0xff00;
                        fc |= ttt;

                        switch (getInt(R.string.keyprofile_number)) {
                            case 1:
                                setInt(R.string.keyfont_param0_1, fc);
                                break;
                            case 2:
                                setInt(R.string.keyfont_param0_2, fc);
                                break;
                            case 3:
                                setInt(R.string.keyfont_param0_3, fc);
                                break;
                            default:
                                setInt(R.string.keyfont_param0_0, fc);
                                break;
                        }

                        switch (getInt(R.string.keyprofile_number)) {
                            case 1:
                                fc = getInt(R.string.keyfont_param3_1);
                                break;
                            case 2:
                                fc = getInt(R.string.keyfont_param3_2);
                                break;
                            case 3:
                                fc = getInt(R.string.keyfont_param3_3);
                                break;
                            default:
                                fc = getInt(R.string.keyfont_param3_0);
                                break;
                        }
                        ttt = fc & 0xFF00;
                        ttt = (int)((ttt >> 8) * k) & 255;
                        ttt <<= 8;
                        fc &= ~0xff00;
                        fc |= ttt;

                        switch (getInt(R.string.keyprofile_number)) {
                            case 1:
                                setInt(R.string.keyfont_param3_1, fc);
                                break;
                            case 2:
                                setInt(R.string.keyfont_param3_2, fc);
                                break;
                            case 3:
                                setInt(R.string.keyfont_param3_3, fc);
                                break;
                            default:
                                setInt(R.string.keyfont_param3_0, fc);
                                break;
                        }

                    }
                } catch (Exception e) {

                }

            }

            // Runs even when no record matched. Whether it stores anything follows the needWrite
            // rule described at write_all.
            write_all();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * sname is the backup file name without folder or extension. Its records go into whichever
     * profile is current.
     */
    public static boolean makeRestoreProfile(String sname) {
        String s = PrefManager.getString(R.string.keymain_catalog) + "AlReader/backup/" + sname + ".alrprofile";
        return makeRealRestore(s, PrefManager.BACKUP_PROFILE);
    }

    /**
     * The name "#Simple Text", in any case, writes a built-in style set directly instead of
     * reading a file; the code and cstyle styles keep their values. setLong raises needWrite, so
     * write_all stores them. styles is refreshed only by read_all, and only while isSimple() is
     * not 0.
     */
    public static boolean makeRestoreStyle(String sname) {
        if (sname != null && sname.equalsIgnoreCase("#Simple Text")) {
            setLong(R.string.keystyle_title, 15300820992L);
            setLong(R.string.keystyle_stitle, 15032385536L);
            setLong(R.string.keystyle_annotation, 281502357127168L);
            setLong(R.string.keystyle_epigraph, 27380416512L);
            setLong(R.string.keystyle_author, 1610612736L);
            setLong(R.string.keystyle_cite, 285890236645376L);
            setLong(R.string.keystyle_pre, 285873023221760L);
            setLong(R.string.keystyle_poem, 2203318222850L);
            setLong(R.string.keystyle_bold, 0L);
            setLong(R.string.keystyle_italic, 0L);
            setLong(R.string.keystyle_italicbold, 0L);
            setLong(R.string.keystyle_fletter0, 2415919105L);
            setLong(R.string.keystyle_fletter1, 2415919104L);
            setLong(R.string.keystyle_notes, 501219328000L);

            write_all();
            return true;
        }
        String s = PrefManager.getString(R.string.keymain_catalog) + "AlReader/backup/" + sname + ".alrstyle";
        return makeRealRestore(s, PrefManager.BACKUP_STYLE);
    }

    /**
     * Full restore by key string. Any setting whose getTypeExt lacks both 0x8000 and 0x2000 can
     * change, including those of profiles other than the current one.
     */
    public static boolean makeRestore(String sname) {
        String s = PrefManager.getString(R.string.keymain_catalog) + "AlReader/backup/" + sname + ".alrbackup";

        boolean rc = makeRealRestore(s, PrefManager.BACKUP_ALL);

        return rc;
    }

    /**
     * Has no body. Calling it, like any static method, runs the class's static initialization on
     * first use.
     */
    public static void emptycall() {
    }

    static {
        // Registers every setting with its type and default; this runs at class load, after all
        // field initializers above. Each first argument, read in hex, splits into a low part equal
        // to one of the type codes the getters test (0 boolean, 1 string, 2 int, 3 int kept as a
        // string, 4 long) and higher bits equal to the getTypeExt masks used elsewhere. For
        // example, 32769 is 0x8000 + 1, 4100 is 0x1000 + 4 and 18 is 16 + 2.
        arr_value.put(R.string.keymain_aflag, PrefOne.getPrefOne(2, 512));
        arr_value.put(R.string.keymain_onyx, PrefOne.getPrefOne(2, 0));
        arr_value.put(R.string.keymain_permission, PrefOne.getPrefOne(2, 0));
        arr_value.put(R.string.keymain_ttstune, PrefOne.getPrefOne(2, AlApp.IS_API >= 23 ? 0 : 1));
        arr_value.put(R.string.keymain_id, PrefOne.getPrefOne(32772, 0));
        arr_value.put(R.string.keyoptuser_cpzip, PrefOne.getPrefOne(3, -1));
        if (AlApp.isDevice0() != 3 && AlApp.isDevice0() != 8) {
            arr_value.put(R.string.keymain_dict, PrefOne.getPrefOne(3, "2"));
        } else {
            arr_value.put(R.string.keymain_dict, PrefOne.getPrefOne(3, "9"));
        }
        arr_value.put(R.string.keymain_find, PrefOne.getPrefOne(1, ""));
        arr_value.put(R.string.keymain_as, PrefOne.getPrefOne(2, 18000));
        arr_value.put(R.string.keymain_tts, PrefOne.getPrefOne(2, 100));
        // 66048 is 0x10200. With USE_OPENGL the 0x40 nibble is added, which read_all then
        // migrates.
        arr_value.put(R.string.keyscreen_anim,
                PrefOne.getPrefOne(2, ((AlApp.USE_OPENGL ? 4 : 0) << 4) + 66048 + 1));
        arr_value.put(R.string.keyscreen_parlevel, PrefOne.getPrefOne(2, 1818911744));
        // 12530 is 0x30F2. It sets the 0x2000 bit that setRealRestoreValue skips, as well as
        // 0x1000 and all four profile bits tested by the backup filters, so the install stage is
        // written under VERSION but never read back.
        arr_value.put(R.string.keyneedinstall, PrefOne.getPrefOne(12530, "0", "VERSION"));

        // Device codes 2, 4 and 6, and 7 and 10 get fixed storage roots, and all others use
        // AlApp.ExtStorage. read_all later adds the leading and trailing slashes.
        if (AlApp.isDevice0() == 2) {
            arr_value.put(R.string.keymain_catalog, PrefOne.getPrefOne(32769, "/media/"));
        } else if (AlApp.isDevice0() == 4 || AlApp.isDevice0() == 6) {
            arr_value.put(R.string.keymain_catalog, PrefOne.getPrefOne(32769, "/mnt/storage/"));
        } else if (AlApp.isDevice0() == 7 || AlApp.isDevice0() == 10) {
            arr_value.put(R.string.keymain_catalog, PrefOne.getPrefOne(32769, "/mnt/sdcard/"));
        } else {
            arr_value.put(R.string.keymain_catalog, PrefOne.getPrefOne(32769, AlApp.ExtStorage));
        }

        if (AlApp.isDevice0() == 2) {
            arr_value.put(R.string.keymain_cataloglib, PrefOne.getPrefOne(32769, "/media"));
        } else if (AlApp.isDevice0() == 4 || AlApp.isDevice0() == 6 || AlApp.isDevice0() == 7 || AlApp.isDevice0() == 10) {
            arr_value.put(R.string.keymain_cataloglib, PrefOne.getPrefOne(32769, "/mnt/"));
        } else {
            arr_value.put(R.string.keymain_cataloglib, PrefOne.getPrefOne(32769, AlApp.ExtStorage));
        }

        // Built from the keymain_catalog entry registered just above, so this line must stay after
        // it. Unlike keymain_catalog, this default is not normalized by read_all.
        arr_value.put(R.string.keymain_catalogopds,
                PrefOne.getPrefOne(32769, getString(R.string.keymain_catalog) + "/Download/"));
        arr_value.put(R.string.keyandrstatuscolor, PrefOne.getPrefOne(32769, "0"));
        arr_value.put(R.string.keylocal, PrefOne.getPrefOne(32769, "auto"));

        // The default comes from the cpdef integer resource; if that lookup throws, 1251 is used
        // instead.
        try {
            arr_value.put(R.string.keylastcp, PrefOne.getPrefOne(2, AlApp.main_resource.getInteger(R.integer.cpdef)));
        } catch (Exception e) {
            arr_value.put(R.string.keylastcp, PrefOne.getPrefOne(2, 1251));
        }

        // The default is a single entry built as U+E400, U+E402, the feed address, U+E401 and the
        // catalog title, all characters from the Unicode private use area.
        arr_value.put(R.string.keynetlib, PrefOne.getPrefOne(1,
                String.format("%c%c%s%c%s", '\ue400', '\ue402',
                        "http://m.gutenberg.org/ebooks.opds/", '\ue401', "Project Gutenberg")));
        arr_value.put(R.string.keynetlibfind, PrefOne.getPrefOne(1, ""));
        // E-ink mode defaults to true for every device code except 0.
        arr_value.put(R.string.keymain_eink, PrefOne.getPrefOne(0, AlApp.isDevice0() == 0 ? "false" : "true"));
        arr_value.put(R.string.keyslidebacklight, PrefOne.getPrefOne(0, "true"));
        arr_value.put(R.string.keymain_eink_quality, PrefOne.getPrefOne(3, "7"));
        arr_value.put(R.string.keymain_rotate, PrefOne.getPrefOne(3, "0"));
        arr_value.put(R.string.keymain_pagesize, PrefOne.getPrefOne(3, "10"));
        arr_value.put(R.string.keytts_timer, PrefOne.getPrefOne(2, 360000));
        if (AlApp.isDevice0() == 0) {
            arr_value.put(R.string.keyscreen_properties, PrefOne.getPrefOne(2, 15671359));
        } else {
            arr_value.put(R.string.keyscreen_properties, PrefOne.getPrefOne(2, 15675199));
        }

        arr_value.put(R.string.keyviewf_header, PrefOne.getPrefOne(0, "false"));
        arr_value.put(R.string.keyviewf_status, PrefOne.getPrefOne(0, "true"));
        arr_value.put(R.string.keyviewf_button, PrefOne.getPrefOne(0, "false"));
        arr_value.put(R.string.keyvieww_header, PrefOne.getPrefOne(0, "true"));
        arr_value.put(R.string.keyvieww_status, PrefOne.getPrefOne(0, "true"));
        arr_value.put(R.string.keyvieww_button, PrefOne.getPrefOne(0, "false"));
        arr_value.put(R.string.keyscreen_hyph,
                PrefOne.getPrefOne(3, AlApp.main_resource.getString(R.string.usehyphennum)));
        // 32770 is 0x8000 + 2. The active profile index is never reset by setDefault* and never
        // restored; defaults, backups and restores derive their profile bit from it.
        arr_value.put(R.string.keyprofile_number, PrefOne.getPrefOne(32770, "0"));
        arr_value.put(R.string.keyscreen_headerinfo, PrefOne.getPrefOne(3, AlApp.main_fine > 0 ? "7" : "4"));
        arr_value.put(R.string.keyscreen_statusinfo, PrefOne.getPrefOne(3, "5"));
        arr_value.put(R.string.keyscreen_paragraph, PrefOne.getPrefOne(2, 1751671828));
        arr_value.put(R.string.keyformat_tune, PrefOne.getPrefOne(2, 0));
        arr_value.put(R.string.keycolor_menuicon, PrefOne.getPrefOne(2, "0x00e0c7"));
        arr_value.put(R.string.keycolor_menuback, PrefOne.getPrefOne(2, "0x000000"));
        arr_value.put(R.string.keycolor_menutext, PrefOne.getPrefOne(2, "0xffffff"));

        // Lowercased language code of the current locale, or "xx" if it cannot be read.
        String ss = "xx";
        try {
            ss = AlApp.main_context.getResources().getConfiguration().locale.getLanguage().toLowerCase();
        } catch (Exception e) {}

        // Profile 0 entries use 17 and 18 (16 plus string or int type). The blocks below repeat
        // the same ext names with 33/34, 65/66 and 129/130 for profiles 1-3. Each param word holds
        // a size in bits 8-15; for example, a getDefTextSize of 40 gives (40 << 8) | 0x640000 =
        // 0x642800.
        arr_value.put(R.string.keyfont_name0_0, PrefOne.getPrefOne(17, getDefTextName(true), "FNT_NAME0"));
        ss.contentEquals("ru");
        arr_value.put(R.string.keyfont_param0_0, PrefOne.getPrefOne(18, (getDefTextSize() << 8) | 0x640000, "FNT_PAR0"));
        arr_value.put(R.string.keyfont_name1_0, PrefOne.getPrefOne(17, getDefTitleName(), "FNT_NAME1"));
        arr_value.put(R.string.keyfont_param1_0, PrefOne.getPrefOne(18, 6553600, "FNT_PAR1"));
        arr_value.put(R.string.keyfont_name2_0, PrefOne.getPrefOne(17, "Monospace", "FNT_NAME2"));
        arr_value.put(R.string.keyfont_param2_0, PrefOne.getPrefOne(18, 6553600, "FNT_PAR2"));
        arr_value.put(R.string.keyfont_name3_0, PrefOne.getPrefOne(17, "Sans-Serif", "FNT_NAME3"));
        // Status font word: the getDefStatusSize value in bits 8-15, getDefStatusWide from bit 16,
        // and 0x44 in the low byte. For example, 34 and 70 give 0x462244.
        arr_value.put(R.string.keyfont_param3_0,
                PrefOne.getPrefOne(18, getDefStatusSize() << 8 | 0x44 | getDefStatusWide() << 16, "FNT_PAR3"));
        arr_value.put(R.string.keyfont_name4_0, PrefOne.getPrefOne(17, "Sans-Serif", "FNT_NAME4"));
        arr_value.put(R.string.keyfont_param4_0, PrefOne.getPrefOne(18, 6553601, "FNT_PAR4"));
        arr_value.put(R.string.keyfont_name5_0, PrefOne.getPrefOne(17, "Sans-Serif", "FNT_NAME5"));
        arr_value.put(R.string.keyfont_param5_0, PrefOne.getPrefOne(18, 6553600, "FNT_PAR5"));
        arr_value.put(R.string.keyfont_name6_0, PrefOne.getPrefOne(17, "Sans-Serif", "FNT_NAME6"));
        arr_value.put(R.string.keyfont_param6_0, PrefOne.getPrefOne(18, 6553600, "FNT_PAR6"));

        arr_value.put(R.string.keyfont_name0_1, PrefOne.getPrefOne(33, getDefTextName(false), "FNT_NAME0"));
        // Profiles 1 and 3 start one size step larger, with getDefTextSize() + 1.
        arr_value.put(R.string.keyfont_param0_1, PrefOne.getPrefOne(34, ((getDefTextSize() + 1) << 8) | 0x640000, "FNT_PAR0"));
        arr_value.put(R.string.keyfont_name1_1, PrefOne.getPrefOne(33, getDefTitleName(), "FNT_NAME1"));
        arr_value.put(R.string.keyfont_param1_1, PrefOne.getPrefOne(34, 6553600, "FNT_PAR1"));
        arr_value.put(R.string.keyfont_name2_1, PrefOne.getPrefOne(33, "Monospace", "FNT_NAME2"));
        arr_value.put(R.string.keyfont_param2_1, PrefOne.getPrefOne(34, 6553600, "FNT_PAR2"));
        arr_value.put(R.string.keyfont_name3_1, PrefOne.getPrefOne(33, "Sans-Serif", "FNT_NAME3"));
        arr_value.put(R.string.keyfont_param3_1,
                PrefOne.getPrefOne(34, getDefStatusSize() << 8 | 0x44 | getDefStatusWide() << 16, "FNT_PAR3"));
        arr_value.put(R.string.keyfont_name4_1, PrefOne.getPrefOne(33, "Sans-Serif", "FNT_NAME4"));
        arr_value.put(R.string.keyfont_param4_1, PrefOne.getPrefOne(34, 6553600, "FNT_PAR4"));
        arr_value.put(R.string.keyfont_name5_1, PrefOne.getPrefOne(33, "Sans-Serif", "FNT_NAME5"));
        arr_value.put(R.string.keyfont_param5_1, PrefOne.getPrefOne(34, 6553600, "FNT_PAR5"));
        arr_value.put(R.string.keyfont_name6_1, PrefOne.getPrefOne(33, "Sans-Serif", "FNT_NAME6"));
        arr_value.put(R.string.keyfont_param6_1, PrefOne.getPrefOne(34, 6553600, "FNT_PAR6"));

        arr_value.put(R.string.keyfont_name0_2, PrefOne.getPrefOne(65, getDefTextName(true), "FNT_NAME0"));
        arr_value.put(R.string.keyfont_param0_2, PrefOne.getPrefOne(66, (getDefTextSize() << 8) | 0x640000, "FNT_PAR0"));
        arr_value.put(R.string.keyfont_name1_2, PrefOne.getPrefOne(65, getDefTitleName(), "FNT_NAME1"));
        arr_value.put(R.string.keyfont_param1_2, PrefOne.getPrefOne(66, 6553600, "FNT_PAR1"));
        arr_value.put(R.string.keyfont_name2_2, PrefOne.getPrefOne(65, "Monospace", "FNT_NAME2"));
        arr_value.put(R.string.keyfont_param2_2, PrefOne.getPrefOne(66, 6553600, "FNT_PAR2"));
        arr_value.put(R.string.keyfont_name3_2, PrefOne.getPrefOne(65, "Serif", "FNT_NAME3"));
        arr_value.put(R.string.keyfont_param3_2,
                PrefOne.getPrefOne(66, getDefStatusSize() << 8 | 0x44 | getDefStatusWide() << 16, "FNT_PAR3"));
        arr_value.put(R.string.keyfont_name4_2, PrefOne.getPrefOne(65, "Serif", "FNT_NAME4"));
        arr_value.put(R.string.keyfont_param4_2, PrefOne.getPrefOne(66, 6553601, "FNT_PAR4"));
        arr_value.put(R.string.keyfont_name5_2, PrefOne.getPrefOne(65, "Serif", "FNT_NAME5"));
        arr_value.put(R.string.keyfont_param5_2, PrefOne.getPrefOne(66, 6553600, "FNT_PAR5"));
        arr_value.put(R.string.keyfont_name6_2, PrefOne.getPrefOne(65, "Serif", "FNT_NAME6"));
        arr_value.put(R.string.keyfont_param6_2, PrefOne.getPrefOne(66, 6553600, "FNT_PAR6"));

        arr_value.put(R.string.keyfont_name0_3, PrefOne.getPrefOne(129, getDefTextName(false), "FNT_NAME0"));
        // Profile 3 also sets bit 0 of its body-font word, unlike the other three profiles.
        arr_value.put(R.string.keyfont_param0_3, PrefOne.getPrefOne(130, ((getDefTextSize() + 1) << 8) | 1 | 0x640000, "FNT_PAR0"));
        arr_value.put(R.string.keyfont_name1_3, PrefOne.getPrefOne(129, getDefTitleName(), "FNT_NAME1"));
        arr_value.put(R.string.keyfont_param1_3, PrefOne.getPrefOne(130, 6553600, "FNT_PAR1"));
        arr_value.put(R.string.keyfont_name2_3, PrefOne.getPrefOne(129, "Monospace", "FNT_NAME2"));
        arr_value.put(R.string.keyfont_param2_3, PrefOne.getPrefOne(130, 6553600, "FNT_PAR2"));
        arr_value.put(R.string.keyfont_name3_3, PrefOne.getPrefOne(129, "Serif", "FNT_NAME3"));
        arr_value.put(R.string.keyfont_param3_3,
                PrefOne.getPrefOne(130, getDefStatusSize() << 8 | 0x44 | getDefStatusWide() << 16, "FNT_PAR3"));
        arr_value.put(R.string.keyfont_name4_3, PrefOne.getPrefOne(129, "Serif", "FNT_NAME4"));
        arr_value.put(R.string.keyfont_param4_3, PrefOne.getPrefOne(130, 6553601, "FNT_PAR4"));
        arr_value.put(R.string.keyfont_name5_3, PrefOne.getPrefOne(129, "Serif", "FNT_NAME5"));
        arr_value.put(R.string.keyfont_param5_3, PrefOne.getPrefOne(130, 6553600, "FNT_PAR5"));
        arr_value.put(R.string.keyfont_name6_3, PrefOne.getPrefOne(129, "Serif", "FNT_NAME6"));
        arr_value.put(R.string.keyfont_param6_3, PrefOne.getPrefOne(130, 6553600, "FNT_PAR6"));

        // The ext names ADD0..ADDF are shared by the four profile blocks. ADD2, the
        // keyprofile_skin* entry, is the record makeRealRestore watches to learn the skin folder.
        arr_value.put(R.string.keyprofile_twocolumn0, PrefOne.getPrefOne(19, AlApp.main_fine > 0 ? "2" : "0", "ADD0"));
        arr_value.put(R.string.keyprofile_picturemode0, PrefOne.getPrefOne(19, "4", "ADD1"));
        arr_value.put(R.string.keyprofile_skin0, PrefOne.getPrefOne(17, "None", "ADD2"));
        arr_value.put(R.string.keyprofile_clock0, PrefOne.getPrefOne(16, "false", "ADD3"));
        arr_value.put(R.string.keyprofilemarg_top0, PrefOne.getPrefOne(19, "-3", "ADD4"));
        arr_value.put(R.string.keyprofilemarg_left0, PrefOne.getPrefOne(19, "-4", "ADD5"));
        arr_value.put(R.string.keyprofilemarg_right0, PrefOne.getPrefOne(19, "-4", "ADD6"));
        arr_value.put(R.string.keyprofilemarg_bottom0, PrefOne.getPrefOne(19, "-3", "ADD7"));
        arr_value.put(R.string.keyfont_antial_0, PrefOne.getPrefOne(16, "true", "ADD9"));
        if (AlApp.isDevice0() == 0) {
            arr_value.put(R.string.keyprofile_firstletter_0, PrefOne.getPrefOne(19, "0", "ADDA"));
        } else {
            arr_value.put(R.string.keyprofile_firstletter_0, PrefOne.getPrefOne(19, "0", "ADDA"));
        }
        arr_value.put(R.string.keyprofile_transpimage_0, PrefOne.getPrefOne(16, "true", "ADDB"));
        arr_value.put(R.string.keyprofile_brightness00, PrefOne.getPrefOne(18, 5, "ADDE"));
        arr_value.put(R.string.keyprofile_interl_0, PrefOne.getPrefOne(18, 512, "ADDF"));

        arr_value.put(R.string.keyprofile_twocolumn1, PrefOne.getPrefOne(35, AlApp.main_fine > 0 ? "2" : "0", "ADD0"));
        arr_value.put(R.string.keyprofile_picturemode1, PrefOne.getPrefOne(35, "5", "ADD1"));
        arr_value.put(R.string.keyprofile_skin1, PrefOne.getPrefOne(33, "None", "ADD2"));
        arr_value.put(R.string.keyprofile_clock1, PrefOne.getPrefOne(32, "false", "ADD3"));
        arr_value.put(R.string.keyprofilemarg_top1, PrefOne.getPrefOne(35, "-3", "ADD4"));
        arr_value.put(R.string.keyprofilemarg_left1, PrefOne.getPrefOne(35, "-4", "ADD5"));
        arr_value.put(R.string.keyprofilemarg_right1, PrefOne.getPrefOne(35, "-4", "ADD6"));
        arr_value.put(R.string.keyprofilemarg_bottom1, PrefOne.getPrefOne(35, "-3", "ADD7"));
        arr_value.put(R.string.keyfont_antial_1, PrefOne.getPrefOne(32, "true", "ADD9"));
        arr_value.put(R.string.keyprofile_firstletter_1, PrefOne.getPrefOne(35, "0", "ADDA"));
        arr_value.put(R.string.keyprofile_transpimage_1, PrefOne.getPrefOne(32, "false", "ADDB"));
        arr_value.put(R.string.keyprofile_brightness10, PrefOne.getPrefOne(34, 5, "ADDE"));
        arr_value.put(R.string.keyprofile_interl_1, PrefOne.getPrefOne(34, 512, "ADDF"));

        arr_value.put(R.string.keyprofile_twocolumn2, PrefOne.getPrefOne(67, AlApp.main_fine > 0 ? "2" : "0", "ADD0"));
        arr_value.put(R.string.keyprofile_picturemode2, PrefOne.getPrefOne(67, "6", "ADD1"));
        arr_value.put(R.string.keyprofile_skin2, PrefOne.getPrefOne(65, "None", "ADD2"));
        arr_value.put(R.string.keyprofile_clock2, PrefOne.getPrefOne(64, "true", "ADD3"));
        arr_value.put(R.string.keyprofilemarg_top2, PrefOne.getPrefOne(67, "32", "ADD4"));
        arr_value.put(R.string.keyprofilemarg_left2, PrefOne.getPrefOne(67, "32", "ADD5"));
        arr_value.put(R.string.keyprofilemarg_right2, PrefOne.getPrefOne(67, "32", "ADD6"));
        arr_value.put(R.string.keyprofilemarg_bottom2, PrefOne.getPrefOne(67, "32", "ADD7"));
        arr_value.put(R.string.keyfont_antial_2, PrefOne.getPrefOne(64, "true", "ADD9"));
        arr_value.put(R.string.keyprofile_firstletter_2, PrefOne.getPrefOne(67, "1", "ADDA"));
        arr_value.put(R.string.keyprofile_transpimage_2, PrefOne.getPrefOne(64, "true", "ADDB"));
        arr_value.put(R.string.keyprofile_brightness20, PrefOne.getPrefOne(66, 5, "ADDE"));
        arr_value.put(R.string.keyprofile_interl_2, PrefOne.getPrefOne(66, 512, "ADDF"));

        arr_value.put(R.string.keyprofile_twocolumn3, PrefOne.getPrefOne(131, AlApp.main_fine > 0 ? "2" : "0", "ADD0"));
        arr_value.put(R.string.keyprofile_picturemode3, PrefOne.getPrefOne(131, "7", "ADD1"));
        arr_value.put(R.string.keyprofile_skin3, PrefOne.getPrefOne(129, "None", "ADD2"));
        arr_value.put(R.string.keyprofile_clock3, PrefOne.getPrefOne(128, "false", "ADD3"));
        arr_value.put(R.string.keyprofilemarg_top3, PrefOne.getPrefOne(131, "32", "ADD4"));
        arr_value.put(R.string.keyprofilemarg_left3, PrefOne.getPrefOne(131, "32", "ADD5"));
        arr_value.put(R.string.keyprofilemarg_right3, PrefOne.getPrefOne(131, "32", "ADD6"));
        arr_value.put(R.string.keyprofilemarg_bottom3, PrefOne.getPrefOne(131, "32", "ADD7"));
        arr_value.put(R.string.keyfont_antial_3, PrefOne.getPrefOne(128, "true", "ADD9"));
        arr_value.put(R.string.keyprofile_firstletter_3, PrefOne.getPrefOne(131, "5", "ADDA"));
        arr_value.put(R.string.keyprofile_transpimage_3, PrefOne.getPrefOne(128, "false", "ADDB"));
        arr_value.put(R.string.keyprofile_brightness30, PrefOne.getPrefOne(130, 5, "ADDE"));
        arr_value.put(R.string.keyprofile_interl_3, PrefOne.getPrefOne(130, 512, "ADDF"));

        // Each profile has 23 colors, CLR0..CLRH. Profiles 0 and 2 start from the same values, as
        // do profiles 1 and 3, except for CLR8 and CLRP.
        arr_value.put(R.string.keycolor_00_0, PrefOne.getPrefOne(18, "0x000000", "CLR0"));
        arr_value.put(R.string.keycolor_01_0, PrefOne.getPrefOne(18, "0xf7f7f7", "CLR1"));
        arr_value.put(R.string.keycolor_02_0, PrefOne.getPrefOne(18, "0x008020", "CLR2"));
        arr_value.put(R.string.keycolor_03_0, PrefOne.getPrefOne(18, "0x0000a0", "CLR3"));
        arr_value.put(R.string.keycolor_04_0, PrefOne.getPrefOne(18, "0x70a000", "CLR4"));
        arr_value.put(R.string.keycolor_05_0, PrefOne.getPrefOne(18, "0x008080", "CLR5"));
        arr_value.put(R.string.keycolor_06_0, PrefOne.getPrefOne(18, "0x40b0ff", "CLR6"));
        arr_value.put(R.string.keycolor_07_0, PrefOne.getPrefOne(18, "0x503050", "CLR7"));
        arr_value.put(R.string.keycolor_08_0, PrefOne.getPrefOne(18, "0x5788ff", "CLR8"));
        arr_value.put(R.string.keycolor_09_0, PrefOne.getPrefOne(18, "0x00ff00", "CLR9"));
        arr_value.put(R.string.keycolor_0a_0, PrefOne.getPrefOne(18, "0x00ffff", "CLRA"));
        arr_value.put(R.string.keycolor_0b_0, PrefOne.getPrefOne(18, "0x808080", "CLRB"));
        arr_value.put(R.string.keycolor_0c_0, PrefOne.getPrefOne(18, "0xff8080", "CLRC"));
        arr_value.put(R.string.keycolor_0d_0, PrefOne.getPrefOne(18, "0xd0f0d0", "CLRD"));
        arr_value.put(R.string.keycolor_0e_0, PrefOne.getPrefOne(18, "0xa070a0", "CLRE"));
        arr_value.put(R.string.keycolor_0f_0, PrefOne.getPrefOne(18, "0xc04040", "CLRF"));
        arr_value.put(R.string.keycolor_10_0, PrefOne.getPrefOne(18, "0xc04040", "CLRU"));
        arr_value.put(R.string.keycolor_11_0, PrefOne.getPrefOne(18, "0xc04040", "CLRI"));
        arr_value.put(R.string.keycolor_12_0, PrefOne.getPrefOne(18, "0xc04040", "CLRO"));
        arr_value.put(R.string.keycolor_13_0, PrefOne.getPrefOne(18, "0x000020", "CLRP"));
        arr_value.put(R.string.keycolor_14_0, PrefOne.getPrefOne(18, "0x202020", "CLRS"));
        arr_value.put(R.string.keycolor_15_0, PrefOne.getPrefOne(18, "0x000000", "CLRG"));
        arr_value.put(R.string.keycolor_16_0, PrefOne.getPrefOne(18, "0x0099cc", "CLRH"));

        arr_value.put(R.string.keycolor_00_1, PrefOne.getPrefOne(34, "0xf0fff0", "CLR0"));
        arr_value.put(R.string.keycolor_01_1, PrefOne.getPrefOne(34, "0x000000", "CLR1"));
        arr_value.put(R.string.keycolor_02_1, PrefOne.getPrefOne(34, "0xe090ff", "CLR2"));
        arr_value.put(R.string.keycolor_03_1, PrefOne.getPrefOne(34, "0x40d0ff", "CLR3"));
        arr_value.put(R.string.keycolor_04_1, PrefOne.getPrefOne(34, "0xe0e080", "CLR4"));
        arr_value.put(R.string.keycolor_05_1, PrefOne.getPrefOne(34, "0x80ff80", "CLR5"));
        arr_value.put(R.string.keycolor_06_1, PrefOne.getPrefOne(34, "0xf0a090", "CLR6"));
        arr_value.put(R.string.keycolor_07_1, PrefOne.getPrefOne(34, "0xd0d0d0", "CLR7"));
        arr_value.put(R.string.keycolor_08_1, PrefOne.getPrefOne(34, "0x00e0c7", "CLR8"));
        arr_value.put(R.string.keycolor_09_1, PrefOne.getPrefOne(34, "0x00ff00", "CLR9"));
        arr_value.put(R.string.keycolor_0a_1, PrefOne.getPrefOne(34, "0x00ffff", "CLRA"));
        arr_value.put(R.string.keycolor_0b_1, PrefOne.getPrefOne(34, "0x808080", "CLRB"));
        arr_value.put(R.string.keycolor_0c_1, PrefOne.getPrefOne(34, "0xff8080", "CLRC"));
        arr_value.put(R.string.keycolor_0d_1, PrefOne.getPrefOne(34, "0x808080", "CLRD"));
        arr_value.put(R.string.keycolor_0e_1, PrefOne.getPrefOne(34, "0xffc0e0", "CLRE"));
        arr_value.put(R.string.keycolor_0f_1, PrefOne.getPrefOne(34, "0xd0ffc5", "CLRF"));
        arr_value.put(R.string.keycolor_10_1, PrefOne.getPrefOne(34, "0xd0ffc5", "CLRU"));
        arr_value.put(R.string.keycolor_11_1, PrefOne.getPrefOne(34, "0xd0ffc5", "CLRI"));
        arr_value.put(R.string.keycolor_12_1, PrefOne.getPrefOne(34, "0xd0ffc5", "CLRO"));
        arr_value.put(R.string.keycolor_13_1, PrefOne.getPrefOne(34, "0xf0ffd0", "CLRP"));
        arr_value.put(R.string.keycolor_14_1, PrefOne.getPrefOne(34, "0xd0d0d0", "CLRS"));
        arr_value.put(R.string.keycolor_15_1, PrefOne.getPrefOne(34, "0x000000", "CLRG"));
        arr_value.put(R.string.keycolor_16_1, PrefOne.getPrefOne(34, "0x0099cc", "CLRH"));

        arr_value.put(R.string.keycolor_00_2, PrefOne.getPrefOne(66, "0x000000", "CLR0"));
        arr_value.put(R.string.keycolor_01_2, PrefOne.getPrefOne(66, "0xf7f7f7", "CLR1"));
        arr_value.put(R.string.keycolor_02_2, PrefOne.getPrefOne(66, "0x008020", "CLR2"));
        arr_value.put(R.string.keycolor_03_2, PrefOne.getPrefOne(66, "0x0000a0", "CLR3"));
        arr_value.put(R.string.keycolor_04_2, PrefOne.getPrefOne(66, "0x70a000", "CLR4"));
        arr_value.put(R.string.keycolor_05_2, PrefOne.getPrefOne(66, "0x008080", "CLR5"));
        arr_value.put(R.string.keycolor_06_2, PrefOne.getPrefOne(66, "0x40b0ff", "CLR6"));
        arr_value.put(R.string.keycolor_07_2, PrefOne.getPrefOne(66, "0x503050", "CLR7"));
        arr_value.put(R.string.keycolor_08_2, PrefOne.getPrefOne(66, "0xb050b0", "CLR8"));
        arr_value.put(R.string.keycolor_09_2, PrefOne.getPrefOne(66, "0x00ff00", "CLR9"));
        arr_value.put(R.string.keycolor_0a_2, PrefOne.getPrefOne(66, "0x00ffff", "CLRA"));
        arr_value.put(R.string.keycolor_0b_2, PrefOne.getPrefOne(66, "0x808080", "CLRB"));
        arr_value.put(R.string.keycolor_0c_2, PrefOne.getPrefOne(66, "0xff8080", "CLRC"));
        arr_value.put(R.string.keycolor_0d_2, PrefOne.getPrefOne(66, "0xd0f0d0", "CLRD"));
        arr_value.put(R.string.keycolor_0e_2, PrefOne.getPrefOne(66, "0xa070a0", "CLRE"));
        arr_value.put(R.string.keycolor_0f_2, PrefOne.getPrefOne(66, "0xc04040", "CLRF"));
        arr_value.put(R.string.keycolor_10_2, PrefOne.getPrefOne(66, "0xc04040", "CLRU"));
        arr_value.put(R.string.keycolor_11_2, PrefOne.getPrefOne(66, "0xc04040", "CLRI"));
        arr_value.put(R.string.keycolor_12_2, PrefOne.getPrefOne(66, "0xc04040", "CLRO"));
        arr_value.put(R.string.keycolor_13_2, PrefOne.getPrefOne(66, "0x000080", "CLRP"));
        arr_value.put(R.string.keycolor_14_2, PrefOne.getPrefOne(66, "0x202020", "CLRS"));
        arr_value.put(R.string.keycolor_15_2, PrefOne.getPrefOne(66, "0x000000", "CLRG"));
        arr_value.put(R.string.keycolor_16_2, PrefOne.getPrefOne(66, "0x0099cc", "CLRH"));

        arr_value.put(R.string.keycolor_00_3, PrefOne.getPrefOne(130, "0xf0fff0", "CLR0"));
        arr_value.put(R.string.keycolor_01_3, PrefOne.getPrefOne(130, "0x000000", "CLR1"));
        arr_value.put(R.string.keycolor_02_3, PrefOne.getPrefOne(130, "0xe090ff", "CLR2"));
        arr_value.put(R.string.keycolor_03_3, PrefOne.getPrefOne(130, "0x40d0ff", "CLR3"));
        arr_value.put(R.string.keycolor_04_3, PrefOne.getPrefOne(130, "0xe0e080", "CLR4"));
        arr_value.put(R.string.keycolor_05_3, PrefOne.getPrefOne(130, "0x80ff80", "CLR5"));
        arr_value.put(R.string.keycolor_06_3, PrefOne.getPrefOne(130, "0xf0a090", "CLR6"));
        arr_value.put(R.string.keycolor_07_3, PrefOne.getPrefOne(130, "0xd0d0d0", "CLR7"));
        arr_value.put(R.string.keycolor_08_3, PrefOne.getPrefOne(130, "0xb0ffb0", "CLR8"));
        arr_value.put(R.string.keycolor_09_3, PrefOne.getPrefOne(130, "0x00ff00", "CLR9"));
        arr_value.put(R.string.keycolor_0a_3, PrefOne.getPrefOne(130, "0x00ffff", "CLRA"));
        arr_value.put(R.string.keycolor_0b_3, PrefOne.getPrefOne(130, "0x808080", "CLRB"));
        arr_value.put(R.string.keycolor_0c_3, PrefOne.getPrefOne(130, "0xff8080", "CLRC"));
        arr_value.put(R.string.keycolor_0d_3, PrefOne.getPrefOne(130, "0x808080", "CLRD"));
        arr_value.put(R.string.keycolor_0e_3, PrefOne.getPrefOne(130, "0xffc0e0", "CLRE"));
        arr_value.put(R.string.keycolor_0f_3, PrefOne.getPrefOne(130, "0xd0ffc5", "CLRF"));
        arr_value.put(R.string.keycolor_10_3, PrefOne.getPrefOne(130, "0xd0ffc5", "CLRU"));
        arr_value.put(R.string.keycolor_11_3, PrefOne.getPrefOne(130, "0xd0ffc5", "CLRI"));
        arr_value.put(R.string.keycolor_12_3, PrefOne.getPrefOne(130, "0xd0ffc5", "CLRO"));
        arr_value.put(R.string.keycolor_13_3, PrefOne.getPrefOne(130, "0xf0ff80", "CLRP"));
        arr_value.put(R.string.keycolor_14_3, PrefOne.getPrefOne(130, "0xd0d0d0", "CLRS"));
        arr_value.put(R.string.keycolor_15_3, PrefOne.getPrefOne(130, "0x000000", "CLRG"));
        arr_value.put(R.string.keycolor_16_3, PrefOne.getPrefOne(130, "0x0099cc", "CLRH"));

        // Style words use 4100 (0x1000 + 4), so they are longs covered by setDefaultStyle and by
        // style backups. The title and first-letter defaults depend on the device code. read_all
        // copies them into styles only while isSimple() is not 0.
        if (AlApp.isDevice0() == 7 || AlApp.isDevice0() == 10) {
            arr_value.put(R.string.keystyle_title, PrefOne.getPrefOne(4100, 1411925698150400L, "STL_TITLE"));
            arr_value.put(R.string.keystyle_fletter0, PrefOne.getPrefOne(4100, 2251940280926208L, "STL_FLETTER"));
            arr_value.put(R.string.keystyle_fletter1, PrefOne.getPrefOne(4100, 140458852352L, "STL_FLETTER1"));
        } else if (AlApp.isDevice0() == 0) {
            arr_value.put(R.string.keystyle_title, PrefOne.getPrefOne(4100, 1411925698150400L, "STL_TITLE"));
            arr_value.put(R.string.keystyle_fletter0, PrefOne.getPrefOne(4100, 1126040323751936L, "STL_FLETTER"));
            arr_value.put(R.string.keystyle_fletter1, PrefOne.getPrefOne(4100, 140408520704L, "STL_FLETTER1"));
        } else {
            arr_value.put(R.string.keystyle_title, PrefOne.getPrefOne(4100, 286025782919168L, "STL_TITLE"));
            arr_value.put(R.string.keystyle_fletter0, PrefOne.getPrefOne(4100, 140408520704L, "STL_FLETTER"));
            arr_value.put(R.string.keystyle_fletter1, PrefOne.getPrefOne(4100, 140408520704L, "STL_FLETTER1"));
        }

        arr_value.put(R.string.keystyle_stitle, PrefOne.getPrefOne(4100, 286042702741504L, "STL_SUBTITLE"));
        arr_value.put(R.string.keystyle_annotation, PrefOne.getPrefOne(4100, 281502360272898L, "STL_ANNOTATION"));
        arr_value.put(R.string.keystyle_epigraph, PrefOne.getPrefOne(4100, 562977336983552L, "STL_EPIGRAPH"));
        arr_value.put(R.string.keystyle_author, PrefOne.getPrefOne(4100, 562977336983552L, "STL_AUTHOR"));
        arr_value.put(R.string.keystyle_cite, PrefOne.getPrefOne(4100, 287264595771392L, "STL_CITE"));
        arr_value.put(R.string.keystyle_pre, PrefOne.getPrefOne(4100, 1380600250368L, "STL_PRE"));
        arr_value.put(R.string.keystyle_poem, PrefOne.getPrefOne(4100, 2203321368578L, "STL_POEM"));
        arr_value.put(R.string.keystyle_notes, PrefOne.getPrefOne(4100, 20186136576L, "STL_NOTES"));
        arr_value.put(R.string.keystyle_italic, PrefOne.getPrefOne(4100, 12L, "STL_ITALIC"));
        arr_value.put(R.string.keystyle_bold, PrefOne.getPrefOne(4100, 12L, "STL_BOLD"));
        arr_value.put(R.string.keystyle_italicbold, PrefOne.getPrefOne(4100, 12L, "STL_ITALICBOLD"));
        arr_value.put(R.string.keystyle_code, PrefOne.getPrefOne(4100, 1374423089208L, "STL_CODE"));
        arr_value.put(R.string.keystyle_cstyle, PrefOne.getPrefOne(4100, 44L, "STL_CSTYLE"));

        // Nine panel buttons. The set depends on whether this is a device build and on whether
        // APIWrap reports action bar mode. Non-device builds fill slots 7 and 8 only when the
        // diagonal exceeds 7 inches.
        if (AlApp.isDevice0() != 0 && APIWrap.getActionBarMode()) {
            arr_value.put(R.string.btnpnl1, PrefOne.getPrefOne(3, 6));
            arr_value.put(R.string.btnpnl2, PrefOne.getPrefOne(3, 3));
            arr_value.put(R.string.btnpnl3, PrefOne.getPrefOne(3, 15));
            arr_value.put(R.string.btnpnl4, PrefOne.getPrefOne(3, 14));
            arr_value.put(R.string.btnpnl5, PrefOne.getPrefOne(3, 4));
            arr_value.put(R.string.btnpnl6, PrefOne.getPrefOne(3, 61));
            arr_value.put(R.string.btnpnl7, PrefOne.getPrefOne(3, 60));
            arr_value.put(R.string.btnpnl8, PrefOne.getPrefOne(3, 0));
            arr_value.put(R.string.btnpnl9, PrefOne.getPrefOne(3, 0));
        } else if (AlApp.isDevice0() != 0) {
            arr_value.put(R.string.btnpnl1, PrefOne.getPrefOne(3, 1));
            arr_value.put(R.string.btnpnl2, PrefOne.getPrefOne(3, 6));
            arr_value.put(R.string.btnpnl3, PrefOne.getPrefOne(3, 15));
            arr_value.put(R.string.btnpnl4, PrefOne.getPrefOne(3, 14));
            arr_value.put(R.string.btnpnl5, PrefOne.getPrefOne(3, 4));
            arr_value.put(R.string.btnpnl6, PrefOne.getPrefOne(3, 61));
            arr_value.put(R.string.btnpnl7, PrefOne.getPrefOne(3, 3));
            arr_value.put(R.string.btnpnl8, PrefOne.getPrefOne(3, 23));
            arr_value.put(R.string.btnpnl9, PrefOne.getPrefOne(3, 0));
        } else if (APIWrap.getActionBarMode()) {
            arr_value.put(R.string.btnpnl1, PrefOne.getPrefOne(3, 54));
            arr_value.put(R.string.btnpnl2, PrefOne.getPrefOne(3, 6));
            arr_value.put(R.string.btnpnl3, PrefOne.getPrefOne(3, 3));
            arr_value.put(R.string.btnpnl4, PrefOne.getPrefOne(3, 61));
            arr_value.put(R.string.btnpnl5, PrefOne.getPrefOne(3, 63));
            arr_value.put(R.string.btnpnl6, PrefOne.getPrefOne(3, 60));
            if (AlApp.main_diagonal > 7.0) {
                arr_value.put(R.string.btnpnl7, PrefOne.getPrefOne(3, 14));
                arr_value.put(R.string.btnpnl8, PrefOne.getPrefOne(3, 15));
            } else {
                arr_value.put(R.string.btnpnl7, PrefOne.getPrefOne(3, 0));
                arr_value.put(R.string.btnpnl8, PrefOne.getPrefOne(3, 0));
            }
            arr_value.put(R.string.btnpnl9, PrefOne.getPrefOne(3, 0));
        } else {
            arr_value.put(R.string.btnpnl1, PrefOne.getPrefOne(3, 1));
            arr_value.put(R.string.btnpnl2, PrefOne.getPrefOne(3, 5));
            arr_value.put(R.string.btnpnl3, PrefOne.getPrefOne(3, 71));
            arr_value.put(R.string.btnpnl4, PrefOne.getPrefOne(3, 3));
            arr_value.put(R.string.btnpnl5, PrefOne.getPrefOne(3, 6));
            arr_value.put(R.string.btnpnl6, PrefOne.getPrefOne(3, 61));
            if (AlApp.main_diagonal > 7.0) {
                arr_value.put(R.string.btnpnl7, PrefOne.getPrefOne(3, 46));
                arr_value.put(R.string.btnpnl8, PrefOne.getPrefOne(3, 54));
            } else {
                arr_value.put(R.string.btnpnl7, PrefOne.getPrefOne(3, 0));
                arr_value.put(R.string.btnpnl8, PrefOne.getPrefOne(3, 0));
            }
            arr_value.put(R.string.btnpnl9, PrefOne.getPrefOne(3, 0));
        }

        // Short taps for nine zones. Device codes 7 and 10 assign the same three values, 19, 7 and
        // 17, to different zones; long taps are the same for all builds.
        if (AlApp.isDevice0() != 7 && AlApp.isDevice0() != 10) {
            arr_value.put(R.string.keytaps_short1, PrefOne.getPrefOne(3, 19));
            arr_value.put(R.string.keytaps_short2, PrefOne.getPrefOne(3, 19));
            arr_value.put(R.string.keytaps_short3, PrefOne.getPrefOne(3, 19));
            arr_value.put(R.string.keytaps_short4, PrefOne.getPrefOne(3, 7));
            arr_value.put(R.string.keytaps_short5, PrefOne.getPrefOne(3, 7));
            arr_value.put(R.string.keytaps_short6, PrefOne.getPrefOne(3, 7));
            arr_value.put(R.string.keytaps_short7, PrefOne.getPrefOne(3, 17));
            arr_value.put(R.string.keytaps_short8, PrefOne.getPrefOne(3, 17));
            arr_value.put(R.string.keytaps_short9, PrefOne.getPrefOne(3, 17));
        } else {
            arr_value.put(R.string.keytaps_short1, PrefOne.getPrefOne(3, 19));
            arr_value.put(R.string.keytaps_short2, PrefOne.getPrefOne(3, 19));
            arr_value.put(R.string.keytaps_short3, PrefOne.getPrefOne(3, 19));
            arr_value.put(R.string.keytaps_short4, PrefOne.getPrefOne(3, 19));
            arr_value.put(R.string.keytaps_short5, PrefOne.getPrefOne(3, 7));
            arr_value.put(R.string.keytaps_short6, PrefOne.getPrefOne(3, 17));
            arr_value.put(R.string.keytaps_short7, PrefOne.getPrefOne(3, 17));
            arr_value.put(R.string.keytaps_short8, PrefOne.getPrefOne(3, 17));
            arr_value.put(R.string.keytaps_short9, PrefOne.getPrefOne(3, 17));
        }
        arr_value.put(R.string.keytaps_long1, PrefOne.getPrefOne(3, 20));
        arr_value.put(R.string.keytaps_long2, PrefOne.getPrefOne(3, 38));
        arr_value.put(R.string.keytaps_long3, PrefOne.getPrefOne(3, 14));
        arr_value.put(R.string.keytaps_long4, PrefOne.getPrefOne(3, 23));
        arr_value.put(R.string.keytaps_long5, PrefOne.getPrefOne(3, 23));
        arr_value.put(R.string.keytaps_long6, PrefOne.getPrefOne(3, 23));
        arr_value.put(R.string.keytaps_long7, PrefOne.getPrefOne(3, 21));
        arr_value.put(R.string.keytaps_long8, PrefOne.getPrefOne(3, 46));
        arr_value.put(R.string.keytaps_long9, PrefOne.getPrefOne(3, 15));

        arr_value.put(R.string.keytap_status, PrefOne.getPrefOne(3, 31));
        arr_value.put(R.string.keytap_header, PrefOne.getPrefOne(3, 0));
        arr_value.put(R.string.keykey_backmenu, PrefOne.getPrefOne(3, 0));
        // Several key defaults depend on AlApp.is_touch or on the device code, so the same key can
        // start with different commands on different builds.
        arr_value.put(R.string.keykey_center, PrefOne.getPrefOne(3, !AlApp.is_touch ? 71 : 7));
        arr_value.put(R.string.keykey_up,
                PrefOne.getPrefOne(3, AlApp.isDevice0() != 0 && AlApp.isDevice0() != 1 ? 14 : 19));
        arr_value.put(R.string.keykey_down,
                PrefOne.getPrefOne(3, AlApp.isDevice0() != 0 && AlApp.isDevice0() != 1 ? 15 : 17));
        arr_value.put(R.string.keykey_left,
                PrefOne.getPrefOne(3, AlApp.isDevice0() != 3 && AlApp.isDevice0() != 8 ? 18 : 21));
        arr_value.put(R.string.keykey_right,
                PrefOne.getPrefOne(3, AlApp.isDevice0() != 3 && AlApp.isDevice0() != 8 ? 16 : 20));
        arr_value.put(R.string.keykey_volplus, PrefOne.getPrefOne(3, 19));
        arr_value.put(R.string.keykey_volminus, PrefOne.getPrefOne(3, 17));
        arr_value.put(R.string.keykey_camera, PrefOne.getPrefOne(3, 0));
        arr_value.put(R.string.keykey_focus, PrefOne.getPrefOne(3, 0));
        arr_value.put(R.string.keykey_find, PrefOne.getPrefOne(3, 3));
        arr_value.put(R.string.keykey_back, PrefOne.getPrefOne(3, 0));
        arr_value.put(R.string.keykey_enter, PrefOne.getPrefOne(3, 7));
        arr_value.put(R.string.keykey_space, PrefOne.getPrefOne(3, 17));
        arr_value.put(R.string.keykey_0, PrefOne.getPrefOne(3, 0));
        arr_value.put(R.string.keykey_1, PrefOne.getPrefOne(3, 0));
        arr_value.put(R.string.keykey_2, PrefOne.getPrefOne(3, 0));
        arr_value.put(R.string.keykey_3, PrefOne.getPrefOne(3, 5));
        arr_value.put(R.string.keykey_4, PrefOne.getPrefOne(3, 14));
        arr_value.put(R.string.keykey_5, PrefOne.getPrefOne(3, 15));
        arr_value.put(R.string.keykey_6, PrefOne.getPrefOne(3, 20));
        arr_value.put(R.string.keykey_7, PrefOne.getPrefOne(3, 21));
        arr_value.put(R.string.keykey_8, PrefOne.getPrefOne(3, 0));
        arr_value.put(R.string.keykey_9, PrefOne.getPrefOne(3, 0));

        if (AlApp.isDevice0() != 7 && AlApp.isDevice0() != 10) {
            arr_value.put(R.string.keykey_shiftyup, PrefOne.getPrefOne(3, 16));
            arr_value.put(R.string.keykey_shiftydn, PrefOne.getPrefOne(3, 18));
            arr_value.put(R.string.keykey_shiftxup, PrefOne.getPrefOne(3, 19));
            arr_value.put(R.string.keykey_shiftxdn, PrefOne.getPrefOne(3, 17));
            arr_value.put(R.string.keykey_shiftright, PrefOne.getPrefOne(3, 34));
            arr_value.put(R.string.keykey_shiftleft, PrefOne.getPrefOne(3, AlApp.isDevice0() != 0 ? 35 : 34));
            arr_value.put(R.string.keykey_multi_shiftyup, PrefOne.getPrefOne(3, 54));
            arr_value.put(R.string.keykey_multi_shiftydn, PrefOne.getPrefOne(3, 5));
            arr_value.put(R.string.keykey_multi_shiftxup, PrefOne.getPrefOne(3, 27));
            arr_value.put(R.string.keykey_multi_shiftxdn, PrefOne.getPrefOne(3, 26));
        } else {
            arr_value.put(R.string.keykey_shiftyup, PrefOne.getPrefOne(3, 17));
            arr_value.put(R.string.keykey_shiftydn, PrefOne.getPrefOne(3, 19));
            arr_value.put(R.string.keykey_shiftxup, PrefOne.getPrefOne(3, 19));
            arr_value.put(R.string.keykey_shiftxdn, PrefOne.getPrefOne(3, 17));
            arr_value.put(R.string.keykey_shiftright, PrefOne.getPrefOne(3, 34));
            arr_value.put(R.string.keykey_shiftleft, PrefOne.getPrefOne(3, 35));
            arr_value.put(R.string.keykey_multi_shiftyup, PrefOne.getPrefOne(3, 39));
            arr_value.put(R.string.keykey_multi_shiftydn, PrefOne.getPrefOne(3, 6));
            arr_value.put(R.string.keykey_multi_shiftxup, PrefOne.getPrefOne(3, 25));
            arr_value.put(R.string.keykey_multi_shiftxdn, PrefOne.getPrefOne(3, 24));
        }

        arr_value.put(R.string.keyslideaction_b1, PrefOne.getPrefOne(3, AlApp.isDevice0() != 0 ? 31 : 5));
        arr_value.put(R.string.keyslideaction_b2, PrefOne.getPrefOne(3, 6));
        arr_value.put(R.string.keyslideaction_b3, PrefOne.getPrefOne(3, 3));
        arr_value.put(R.string.keyslideaction_b4, PrefOne.getPrefOne(3, 61));
        arr_value.put(R.string.keyslideaction_b5, PrefOne.getPrefOne(3, 54));
        arr_value.put(R.string.keyslideaction_b6, PrefOne.getPrefOne(3, 91));

        // The condition holds only for device code 3, which gets "7"; every other code, including
        // 8, gets "0".
        if (AlApp.isDevice0() == 3 && AlApp.isDevice0() != 8) {
            arr_value.put(R.string.keyoptuser_dialog_size0, PrefOne.getPrefOne(3, "7"));
            arr_value.put(R.string.keyoptuser_dialog_size1, PrefOne.getPrefOne(3, "7"));
        } else {
            arr_value.put(R.string.keyoptuser_dialog_size0, PrefOne.getPrefOne(3, "0"));
            arr_value.put(R.string.keyoptuser_dialog_size1, PrefOne.getPrefOne(3, "0"));
        }
        arr_value.put(R.string.keyoptuser_dialog_width, PrefOne.getPrefOne(3, "70"));

        // The default flags of a new Paint become bits of keyoptuser_image: dither 0x40, subpixel
        // 0x80, linear 0x100 and device kerning 0x200, with anti-alias 0x2000 only on Android 4.0
        // or later.
        Paint dp = new Paint();

        int res = dp.getFlags();

        int sDPI = 0;

        // Density class stored from bit 28: above 480 dpi gives 4, above 320 gives 2, otherwise 0.
        // For example, 480 dpi stores 2 << 28 = 0x20000000.
        if (AlApp.main_metrics.densityDpi > 480) {
            sDPI = 4;
        } else if (AlApp.main_metrics.densityDpi > 320) {
            sDPI = 2;
        } else {
            sDPI = 0;
        }

        int img = 0;
        if ((res & Paint.DITHER_FLAG)!= 0) img |= 0x40;
        if ((res & Paint.SUBPIXEL_TEXT_FLAG)!= 0) img |= 0x80;
        if ((res & Paint.LINEAR_TEXT_FLAG)!= 0) img |= 0x100;
        if ((res & Paint.DEV_KERN_TEXT_FLAG)!= 0) img |= 0x200;
        if (AlApp.IS_API >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && (res & Paint.ANTI_ALIAS_FLAG)!= 0) {
            img |= 0x2000;
        }

        arr_value.put(R.string.keyoptuser_image, PrefOne.getPrefOne(2, sDPI << 28 | (img | 0x205004)));

        // 67207168 is 0x4018000. With 448 (0x1C0) and the optional 23, it gives taps_modes 8,
        // font_height_asc true, isSimple() 0 and the menu-icon bit clear, as traced at those
        // readers.
        arr_value.put(R.string.keyoptuser_custom, PrefOne.getPrefOne(2,
                (AlApp.main_resource.getBoolean(R.bool.needfirstletter) ? 23 : 0) + 67207168 + 448));

        // A sum of separate bits. (IS_API >= 19 ? 2 : 0) << 18 sets bit 19, and 1024 is the
        // cover-mode value that read_all reads as 2.
        arr_value.put(R.string.keyoptuser_custom2, PrefOne.getPrefOne(2,
                (AlApp.main_resource.getBoolean(R.bool.cirillicsort) ? 8 : 0)
                        + (AlApp.main_resource.getBoolean(R.bool.ignoreenarticle) ? 16 : 0) + 64
                        + (AlApp.IS_API >= 14 ? 2048 : 0) + 12288 + 16384
                        + ((AlApp.IS_API >= 19 ? 2 : 0) << 18)
                        + (AlApp.IS_API < 14 && AlApp.isDevice0() == 0 ? 0 : 1024)));

        // The low bits hold 1, plus 2 when APIWrap.detectSoftPanel0 is false. 4, the slide-menu
        // bit, is added on device builds. The class-load scan sees these bits only after they have
        // been stored in SharedPreferences.
        arr_value.put(R.string.keyoptuser_custom3, PrefOne.getPrefOne(2,
                (APIWrap.detectSoftPanel0 ? 0 : 2) + 1 + (AlApp.isDevice0() != 0 ? 4 : 0)));

        arr_value.put(R.string.keysync_syncnet, PrefOne.getPrefOne(32769, ""));
        arr_value.put(R.string.keyoptuser_gamma, PrefOne.getPrefOne(2, 25700));
        // Eight packed bytes, read one at a time by getRealBright.
        arr_value.put(R.string.keyopuser_backlight, PrefOne.getPrefOne(4, 2024106409067227946L));
        arr_value.put(R.string.keytestlong, PrefOne.getPrefOne(4, 137438953472L));

        // screen_flag stays 0 until read_all copies keyscreen_properties into it, so getScreenFlag
        // answers false for every flag until then.
        screen_flag = 0;
    }

}
