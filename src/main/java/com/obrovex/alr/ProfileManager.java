/*
 * Holds the active reading profile's display settings in static fields: colours, margins, per-role
 * font attributes, interline spacing, brightness, gamma, page layout and background skin images.
 * Every setting lives in PrefManager under one of four key variants, one per profile number 0 to
 * 3. reloadProfile is the hub. It picks the current profile's keys and, when switching, can first
 * copy margins, fonts, interline and backlight from the profile being left. It then unpacks the
 * bit-packed integers into the arrays, loads drawables through reload_skin and getCustomSkin, and
 * finally calls AlApp.ourInstance.changeProfile. The setters and inc/dec/toggle methods change the
 * in-memory value and write the same bits back into the current profile's packed preference, so a
 * later reload reproduces it; until reinit0 or a profile change has run reloadProfile, the arrays
 * hold Java defaults.
 */
package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.Log;

import com.obrovex.alreader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProfileManager {

	/**
	 * Overwritten from the profile's clock flag on every reload and handed out unchanged by
	 * useClockUnderText.
	 */
	private static boolean clock_under_text = true;
	
	/**
	 * Index of the active profile. Every switch here handles only 0 to 3, so any other value makes
	 * the setters update memory but persist nothing. It also makes reloadProfile skip all loading,
	 * leaving skinNumber at 0 and the skin at SKIN_NONE.
	 */
	private static int profile = 0;
	
	/**
	 * Indices into colors. MAX_COLOR is the array bound, not a colour: slots 23 to 32 exist, but
	 * reloadProfile never loads them and setColor keeps them in memory only, because its
	 * per-profile switches have no key for them.
	 */
	public static final int
				COLOR_TEXT = 0,	
				COLOR_BG = 1,
				COLOR_TITLE = 2,
				COLOR_LINK = 3,
				COLOR_BOLD = 4,
				COLOR_ITALIC = 5,
				COLOR_BOLDITALIC = 6,
				COLOR_STATUSTEXT = 7,
				COLOR_PROGRESSLINE = 8,
				COLOR_MARK = 9,
				COLOR_SELECT = 10,
				COLOR_ASLINE = 11,
				COLOR_PROGRESSBATTERY = 12,
				COLOR_CLOCK = 13,
				COLOR_CUSTOM1 = 14,
				COLOR_CUSTOM2 = 15,
				COLOR_CUSTOM3 = 16,
				COLOR_CUSTOM4 = 17,
				COLOR_CUSTOM5 = 18,
				COLOR_SHADOW = 19,		
				COLOR_CODE = 20,
				COLOR_CUSTOM6 = 21,
				COLOR_CUSTOM7 = 22,
				MAX_COLOR = 32;
	
	/**
	 * ARGB colours for the active profile, filled by reloadProfile. getColor and setColor both
	 * reject indices outside 0 to MAX_COLOR, returning 0 or doing nothing instead of throwing.
	 */
	private static int[] colors = new int[MAX_COLOR + 1];
	
	public static final int
			MARG_LEFT = 0,
			MARG_TOP = 1,
			MARG_RIGHT = 2,
			MARG_BOTTOM = 3;
	
	/**
	 * Sized for seven entries although only slots 0 to 3 (MARG_LEFT to MARG_BOTTOM) are ever
	 * written or read; getMarg refuses any index above MARG_BOTTOM.
	 */
	private static int[] marg = new int[MARG_BOTTOM + 4];
	
	/**
	 * Font role indices shared by every per-font array below. Roles 0 and 3 carry absolute sizes
	 * in their packed words, while roles 1, 2, 4, 5 and 6 carry a signed offset added to role 0's
	 * size, as decoded at the end of reloadProfile.
	 */
	public static final int
			FONT_TEXT = 0,
			FONT_TITLE = 1,
			FONT_CODE = 2,
			FONT_STATUS = 3,
			FONT_FLET = 4,
			FONT_CUSTOM1 = 5,
			FONT_CUSTOM2 = 6;
	
	/**
	 * Seven roles, so each per-font array has slots 0 to 6 and each getter treats 7 or more as out
	 * of range.
	 */
	private static final int MAX_FONT = (FONT_CUSTOM2 + 1);
	
	/**
	 * Point sizes after reloadProfile has resolved the relative roles; never below 5 for the
	 * relative roles, because of the clamps there and in decFont.
	 */
	private static int[] fontsize = new int[MAX_FONT];
	private static String[] fontname = new String[MAX_FONT];
	/**
	 * Three-bit weight 0 to 7 taken from bits 24 to 26 of the packed font word; incWeight and
	 * decWeight keep role 0 inside that range.
	 */
	private static int[] fontweigth = new int[MAX_FONT];
	/**
	 * Width as a percentage, from bits 16 to 23 of the packed word; incWidth and decWidth move
	 * role 0 along a fixed table from 50 to 150.
	 */
	private static int[] fontwidth = new int[MAX_FONT];
	// indexes 8..10 hold the interline settings of the profile
	private static int[] fontinter = new int[MAX_FONT + 4];
	/**
	 * Letter-spacing factor; only role 0 is decoded from its packed word, every other role is
	 * fixed at 1.0.
	 */
	private static float[] fontspace = new float[MAX_FONT];
	private static boolean[] fontbold = new boolean[MAX_FONT];
	private static boolean[] fontitalic = new boolean[MAX_FONT];
	
	/**
	 * Ascending backlight levels offered to the user. Entries below 100 are shown as a negative
	 * percentage, so 70 becomes "-30 %"; entries above 100 are shown as a positive one, so 115
	 * becomes "15 %"; 100 itself is absent. Bit 0x200000 of keyoptuser_custom2 hides the sub-100
	 * entries, and getMinSlideBacklight sets the lowest above-100 entry offered.
	 */
	private static final int[]
			validBacklight = {
					  30, 40, 50, 60, 70, 75, 80, 85, 90, 95
					, 101, 102, 103, 104, 105, 107, 110, 113, 115, 120, 125
					, 130, 135, 140, 145, 150, 155, 160, 165, 170, 175, 180, 185, 190, 195, 200
			};
	
	/**
	 * Raw per-profile value; reloadProfile derives classicFirstLetter from its bit 2, and
	 * isMarkFirstLetter returns it unchanged.
	 */
	private static int first_letter;
	/**
	 * Stored per profile as 0, 1 or 2. reloadProfile replaces 2 with 1 in landscape and 0
	 * otherwise, so after a reload it holds only 0 or 1, and reload_skin chooses its two-page
	 * image files from it.
	 */
	private static int two_pages;
	
	public static boolean classicFirstLetter = false;
	
	/**
	 * Background modes accepted from a profile's picture-mode preference; any other stored number,
	 * including 1 and 2, is turned into SKIN_NONE by reloadProfile.
	 */
	public static final int SKIN_NONE =  0;
	public static final int SKIN_CUSTOM = 3;
	public static final int SKIN_DEFAULT_MOZAIC_WHITE = 4;
	public static final int SKIN_DEFAULT_MOZAIC_BLACK = 5;
	public static final int SKIN_DEFAULT_9PNG_WHITE = 6;
	public static final int SKIN_DEFAULT_9PNG_BLACK = 7;
	
	/**
	 * Bits 256 and 512 lie above every skin_flag0 value (0 to 7), so useBackgroundType0 can OR the
	 * two flags together and callers can still tell them apart.
	 */
	public static final int SKIN_CUSTOM_ONE = 256;
	public static final int SKIN_CUSTOM_SELF = 512;

	/**
	 * Per-profile flag loaded on each reload and exposed through isTransparentImage.
	 */
	private static boolean is_transpimage = true;
	
	/**
	 * Validated background mode of the current profile, one of the SKIN_ values 0 or 3 to 7; it
	 * selects which drawables reload_skin loads and which of them the getters return.
	 */
	private static int skin_flag0 = 0;
	/**
	 * Assigned only in the SKIN_CUSTOM branch of reload_skin: SKIN_CUSTOM_ONE when a mosaic or
	 * single all-in-one image was found, SKIN_CUSTOM_SELF when the skin is assembled from separate
	 * back, text, header and status images. Other modes leave the last value in place.
	 */
	private static int skin_flag1 = SKIN_CUSTOM_ONE;

	/**
	 * Drawables built by reload_skin. Each reload sets all four to null first, so any that the
	 * current mode does not load stay null.
	 */
	private static Drawable pict_background_main0 = null;
	private static Drawable pict_background_header = null;
	private static Drawable pict_background_status = null;
	private static Drawable pict_background_back = null;
	
	/**
	 * Packed value: the low three bits hold a stepped level that getPaintValueString shows as 1 to
	 * 8, and bits 8 to 15 hold a slide level from validBacklight. It is -1 until the first reload.
	 */
	private static int 
			brightness = -1;
	
	/**
	 * "None" when the profile has no skin key; otherwise the catalog path plus "AlReader/" plus
	 * the skin name, to which the IMAGE_CUSTOM_ file names are appended.
	 */
	private static String skinName = "None";
	
	/**
	 * Current profile's gamma. All four profiles share the keyoptuser_gamma integer, one byte
	 * each: profile 0 in bits 0 to 7 up to profile 3 in bits 24 to 31.
	 */
	private static int 
			gamma = 0;
	
	/**
	 * Scratch buffer handed to BitmapFactory as inTempStorage; the same array is reused by every
	 * getCustomSkin call.
	 */
	private static byte[] tttmp = new byte[16384];
	
	/**
	 * File names inside a custom skin directory. reload_skin probes them in a fixed order: mosaic
	 * tiles first, then one whole-page nine-patch, then separate back, text, header and status
	 * images.
	 */
	public static final String IMAGE_CUSTOM_PNGONE = "/all.9.png";
	public static final String IMAGE_CUSTOM_PNGONE2PAGES = "/all2page.9.png";
	public static final String IMAGE_CUSTOM_PNGHEADER = "/header.9.png";
	public static final String IMAGE_CUSTOM_PNGSTATUS = "/status.9.png";
	public static final String IMAGE_CUSTOM_PNGTEXT = "/text.9.png";
	public static final String IMAGE_CUSTOM_PNGTEXT2PAGES = "/text2page.9.png";
	public static final String IMAGE_CUSTOM_PNGBACK1 = "/textback.jpg";
	public static final String IMAGE_CUSTOM_PNGBACK2 = "/textback.png";
	public static final String IMAGE_CUSTOM_PNGBACK3 = "/textback1p.png";
	public static final String IMAGE_CUSTOM_PNGBACK4 = "/textback2p.png";
	
	public static final String IMAGE_CUSTOM_MOZAIC1 = "/mozaic.bmp";
	public static final String IMAGE_CUSTOM_MOZAIC2 = "/mozaic.jpg";
	public static final String IMAGE_CUSTOM_MOZAIC3 = "/mozaic.png";
	
	/**
	 * Bit flags for getCustomSkin: bit 0 asks for horizontal repeat and bit 4 for vertical repeat,
	 * so TILE_XY_REPEAT is 17 and TILE_NONE keeps the image untiled.
	 */
	private static final int TILE_NONE = 0;
	private static final int TILE_X_REPEAT = 1;
	private static final int TILE_Y_REPEAT = 16;
	private static final int TILE_XY_REPEAT = (TILE_X_REPEAT | TILE_Y_REPEAT);

	/**
	 * Per-profile antialias flag returned by isClearType.
	 */
	private static boolean use_cleartype = true;

	
	/**
	 * Font-union modes read from bits 5 and 6 of keyoptuser_custom when switching profiles. FACE
	 * copies font names; SIZE copies names and the size byte of each font word; ALL copies names,
	 * whole font words and the interline word.
	 */
	private static final int
		UNIONFONT_NONE = 0,
		UNIONFONT_FACE = 1,
		UNIONFONT_SIZE = 2,
		UNIONFONT_ALL = 3;
	
	/**
	 * Preset margin sizes accepted by toggleMargins; any other number makes it return false
	 * without changing anything.
	 */
	public static final int
		MARGIN_SMALL = 1,
		MARGIN_NORMAL = 2,
		MARGIN_BIG = 3;			
	
	
	/**
	 * Identifiers of the adjustable values whose label and current text come from
	 * getPaintValueName and getPaintValueString.
	 */
	public static final int
    	PAINTVALUE_BACKLIGHT = 1,
    	PAINTVALUE_FONT = 2,
    	PAINTVALUE_AS = 3,
    	PAINTVALUE_WEIGHT = 4,
    	PAINTVALUE_GAMMA = 5,
    	PAINTVALUE_INTERLEAVE = 6,
    	PAINTVALUE_PROFILE = 7,
    	PAINTVALUE_WIDTH = 8,
    	PAINTVALUE_NETSYNC = 9,
    	PAINTVALUE_TTSSPEED = 10,
    	PAINTVALUE_NEXTFONT = 11;
	
	/**
	 * Private constructor: everything here is static state, so no instances are made.
	 */
	private ProfileManager() {
	}

	/**
	 * When true, brightness is shown and stepped as a slide percentage from validBacklight;
	 * otherwise as a stepped level from its low three bits.
	 */
	public static final boolean isBrightnessSlide() {
		return PrefManager.getBool(R.string.keyslidebacklight);
	}

	/**
	 * Bits 18 to 20 of keyoptuser_custom2 pick the lowest above-100 slide level. For example, a
	 * field value of 3 gives 105 (a "5 %" entry), and 0, 6 or 7 fall through to 115.
	 */
	public static final int getMinSlideBacklight() {
		switch ((PrefManager.getInt(R.string.keyoptuser_custom2) >> 18) & 7) {
		case 1:
			return 101;
		case 2:
			return 103;
		case 3:
			return 105;
		case 4:
			return 107;
		case 5:
			return 110;
		}
		return 115;
	}

	/**
	 * Builds the display labels for the slide backlight list. It applies the same filter and the
	 * same descending order as getSlideEntryValues, so label i and value i always describe the
	 * same level.
	 */
	public static final CharSequence[] getSlideEntries(String ignore) {
		List<CharSequence> res = new ArrayList<CharSequence>();

		// Sub-100 levels are offered only while bit 0x200000 of keyoptuser_custom2 is clear.
		final boolean full = (PrefManager.getInt(R.string.keyoptuser_custom2) & 0x200000) == 0;

		// Walks from the top of validBacklight down, so the list starts at 200 ("100 %"). With
		// full set and a minimum of 115 it runs 200 to 115 and then 95 ("-5 %") to 30 ("-70 %"),
		// skipping 101 to 113.
		for (int i = validBacklight.length - 1; i >= 0; i--) {
			// An entry passes if it is a sub-100 level while full is set, or if it reaches the
			// slide minimum. 100 is not in the table, so the two label formats below never meet
			// that value.
			if ((validBacklight[i] < 100 && full) || (validBacklight[i] >= getMinSlideBacklight())) {
				if (validBacklight[i] > 100)
					res.add(Integer.toString(validBacklight[i] - 100) + " %");
				else
					res.add("-" + Integer.toString(100 - validBacklight[i]) + " %");
			}
		}
		// Converts to an array sized exactly to the entries kept; the list may come out empty only
		// if nothing passes, which the 200 entry prevents because every minimum is at most 115.
		return (CharSequence[]) res.toArray(new CharSequence[res.size()]);
	}	
	
	/**
	 * Same filter and order as getSlideEntries, but returns the raw level numbers as strings, e.g.
	 * "115" beside the label "15 %".
	 */
	public static final CharSequence[] getSlideEntryValues(String ignore) {
		List<CharSequence> res = new ArrayList<CharSequence>();

		final boolean full = (PrefManager.getInt(R.string.keyoptuser_custom2) & 0x200000) == 0;

		for (int i = validBacklight.length - 1; i >= 0; i--) {
			if ((validBacklight[i] < 100 && full) || (validBacklight[i] >= getMinSlideBacklight())) {
				res.add(Integer.toString(validBacklight[i]));
			}
		}
		return (CharSequence[]) res.toArray(new CharSequence[res.size()]);
	}	
	
	/**
	 * Returns the smallest allowed level strictly above bl. For example, bl 95 with full false and
	 * a minimum of 105 gives 105; with full true and bl 90 it gives 95.
	 */
	public static final int getValidNextBackLight(int bl, boolean full) {
		// Fallback when no allowed level exceeds bl: the top entry, 200, so stepping up from 200
		// stays at 200.
		int res = validBacklight[validBacklight.length - 1];

		int ti = 0;
		
		for (ti = 0; ti < validBacklight.length; ti++) {
			if (validBacklight[ti] > bl && ((validBacklight[ti] < 100 && full) || validBacklight[ti] >= getMinSlideBacklight())) {
				res = validBacklight[ti];
				break;
			}
		}
		return res;
	}
	/**
	 * Returns the largest allowed level strictly below bl. For example, bl 105 with full false and
	 * a minimum of 101 gives 104.
	 */
	public static final int getValidPrevBackLight(int bl, boolean full) {
		// Fallback when nothing lower is allowed: 30 in full mode, otherwise the slide minimum. So
		// bl 101 with full false and minimum 101 returns 101 again, signalling the bottom.
		int res = full ?  validBacklight[0]: getMinSlideBacklight();

		for (int ti = validBacklight.length - 1; ti >= 0; ti--) {
			if (validBacklight[ti] < bl && ((validBacklight[ti] < 100 && full) || (validBacklight[ti] >= getMinSlideBacklight()))){
				res = validBacklight[ti];
				break;
			}
		}
		return res;
	}
	
	/**
	 * Localised label for a PAINTVALUE_ id; unknown ids return null.
	 */
	public static final String getPaintValueName(final int id) {
		switch (id) {
			case ProfileManager.PAINTVALUE_BACKLIGHT:
				return AlApp.main_resource.getString(R.string.paintvalue_backlight);
			case ProfileManager.PAINTVALUE_FONT:
				return AlApp.main_resource.getString(R.string.paintvalue_font);
			case ProfileManager.PAINTVALUE_AS:
				return AlApp.main_resource.getString(R.string.paintvalue_as);
			case ProfileManager.PAINTVALUE_WEIGHT:
				return AlApp.main_resource.getString(R.string.paintvalue_weight);
			case ProfileManager.PAINTVALUE_GAMMA:
				return AlApp.main_resource.getString(R.string.paintvalue_gamma);
			case ProfileManager.PAINTVALUE_INTERLEAVE:
				return AlApp.main_resource.getString(R.string.paintvakue_interline);
			case ProfileManager.PAINTVALUE_PROFILE:
				return AlApp.main_resource.getString(R.string.paintvalue_profile);
			case ProfileManager.PAINTVALUE_WIDTH:
				return AlApp.main_resource.getString(R.string.paintvalue_width);
			case ProfileManager.PAINTVALUE_NETSYNC:
				return AlApp.main_resource.getString(R.string.paintvalue_syncnetname);
			case ProfileManager.PAINTVALUE_TTSSPEED:
				return AlApp.main_resource.getString(R.string.paintvalue_ttsspped);
			case ProfileManager.PAINTVALUE_NEXTFONT:
				// For the next-font entry the label is the current text font's name itself rather
				// than a resource string.
				return ProfileManager.getFontName(0);
		}
		return null;
	} 

	/**
	 * Current value of a PAINTVALUE_ id formatted for display; getPaintValueName supplies the
	 * matching label, and unknown ids return null.
	 */
	public static final String getPaintValueString(final int id) {
		switch (id) {
			case ProfileManager.PAINTVALUE_BACKLIGHT:
				if (ProfileManager.isBrightnessSlide()) {
					// Takes the slide level from bits 8 to 15 and subtracts 100; for brightness
					// 0x7300 the level is 115 and the text is "15%".
					return String.format("%d%%", ((ProfileManager.getBrigthness() & 0xff00) >> 8) - 100);	
				} else {
					// Stepped mode shows the low three bits plus one, so 0 to 7 appears as 1 to 8.
					return Integer.toString((ProfileManager.getBrigthness() & 7) + 1);
				}
			case ProfileManager.PAINTVALUE_FONT:
				return Integer.toString(ProfileManager.getFontSize(0));
			case ProfileManager.PAINTVALUE_AS:
				// The low 24 bits of keymain_as hold thousandths; 2500 is shown as "2.5".
				return  String.format("%.1f",(PrefManager.getInt(R.string.keymain_as) & 0xffffff) / 1000.0f);
			case ProfileManager.PAINTVALUE_WEIGHT:
				return Integer.toString(ProfileManager.getFontWeight(0));
			case ProfileManager.PAINTVALUE_PROFILE:
				// Profiles are numbered from 1 for display, so profile 0 shows "1".
				return  Integer.toString(ProfileManager.getProfileNumber() + 1);
			case ProfileManager.PAINTVALUE_WIDTH:
				// Width is stored as a percentage, so 105 is shown as "1.05".
				return String.format("%.2f",ProfileManager.getFontWidth(0) / 100.0f);		
			case ProfileManager.PAINTVALUE_GAMMA:
				// Gamma is stored in hundredths, so 120 is shown as "1.2".
				return String.format("%.1f", ProfileManager.getGamma() / 100.0f);
			case ProfileManager.PAINTVALUE_INTERLEAVE:
				// Each interline step counts as five percent; a stored 13 reads back from
				// getFontInter as -3 and is shown as "-15%".
				return String.format("%d%%",ProfileManager.getFontInter(8) * 5);
			case ProfileManager.PAINTVALUE_NETSYNC:
				// Shows "+" only when the low two bits of keyoptuser_custom2 equal 2.
				return (PrefManager.getInt(R.string.keyoptuser_custom2) & 3) == 2?"+":"-";
			case ProfileManager.PAINTVALUE_TTSSPEED:
				// The low 16 bits of keymain_tts are already a percentage.
				return String.format("%d%%",(PrefManager.getInt(R.string.keymain_tts) & 0xffff));
			case ProfileManager.PAINTVALUE_NEXTFONT:
				return "";
			default:
				break;
		}
		return null;
	} 
	
	/**
	 * Returns 0 or 1 after a reload, because reloadProfile resolves the stored automatic value 2
	 * to the current orientation.
	 */
	public static final int isTwoColumn() {
		return two_pages;
	}

	public static final int getGamma() {
		return gamma;
	}
	
	public static final int getBrigthness() {
		return brightness;
	}

	/**
	 * Updates memory and the current profile's brightness key; for a profile outside 0 to 3 only
	 * memory changes.
	 */
	public static final void setBrigthness(int brigthness0) {
		brightness = brigthness0;
		
		switch (profile) {
		case 0:
			PrefManager.setInt(R.string.keyprofile_brightness00, brigthness0);
			break;
		case 1:
			PrefManager.setInt(R.string.keyprofile_brightness10, brigthness0);
		break;
		case 2:
			PrefManager.setInt(R.string.keyprofile_brightness20, brigthness0);
		break;
		case 3:
			PrefManager.setInt(R.string.keyprofile_brightness30, brigthness0);
		break;
		}		
	}

	/**
	 * Raw value as loaded; reloadProfile has already copied its bit 2 into classicFirstLetter.
	 */
	public static final int isMarkFirstLetter() {
		return first_letter;
	}
	
	public static final boolean isClearType() {
		return use_cleartype;
	}

	public static final boolean isTransparentImage() {
		return is_transpimage;
	}
	
	/**
	 * AND mask for getColor's transparent variant, set from bits 15 and up of the interline word:
	 * 0xffffffff keeps alpha, while 0xe5, 0xcc and 0xb3 in the top byte lower an opaque colour's
	 * alpha to those values.
	 */
	private static int text_transparent = 0xffffffff;
	
	/**
	 * Returns the colour, or 0 for an index outside 0 to MAX_COLOR. With transp set, the alpha is
	 * reduced by text_transparent, e.g. opaque 0xff202020 under mask 0xccffffff becomes
	 * 0xcc202020.
	 */
	public static final int getColor(final int type, final boolean transp) {
		
		if (type < 0 || type >= (MAX_COLOR + 1)) return 0;
		
		if (transp)
			return colors[type] & text_transparent;
			
		return colors[type];
	}
	
	/**
	 * Stores the full ARGB value in memory but persists only its low 24 bits. reloadProfile turns
	 * those bits back into an opaque colour, or alpha 0x60 for mark and select, so an alpha passed
	 * here lasts only until the next reload.
	 */
	public static final void setColor(final int type, final int color) {
		if (type < 0 || type >= (MAX_COLOR + 1)) return;
		
		colors[type] = color;
		// Keeps the RGB part only; the matching read in reloadProfile subtracts 0x1000000, which
		// maps 0x336699 to 0xff336699.
		final int dummy0 = (color & 0xffffff);
		
		// Picks the key set of the active profile, then the key of the colour slot; slots without
		// a key (23 to 32) and profiles outside 0 to 3 are not written.
		switch (profile) {
		case 0:
			switch (type) {
			case COLOR_TEXT:
				PrefManager.setInt(R.string.keycolor_00_0, dummy0);
			break;
			case COLOR_BG:
				PrefManager.setInt(R.string.keycolor_01_0, dummy0);
			break;
			case COLOR_TITLE:
				PrefManager.setInt(R.string.keycolor_02_0, dummy0);
			break;
			case COLOR_LINK:
				PrefManager.setInt(R.string.keycolor_03_0, dummy0);
			break;
			case COLOR_BOLD:
				PrefManager.setInt(R.string.keycolor_04_0, dummy0);
			break;		
			case COLOR_ITALIC:
				PrefManager.setInt(R.string.keycolor_05_0, dummy0);
			break;	
			case COLOR_BOLDITALIC:
				PrefManager.setInt(R.string.keycolor_06_0, dummy0);
			break;
			case COLOR_STATUSTEXT:
				PrefManager.setInt(R.string.keycolor_07_0, dummy0);
			break;
			case COLOR_PROGRESSLINE:
				PrefManager.setInt(R.string.keycolor_08_0, dummy0);
			break;
			case COLOR_MARK:
				PrefManager.setInt(R.string.keycolor_09_0, dummy0);
			break;
			case COLOR_SELECT:
				PrefManager.setInt(R.string.keycolor_0a_0, dummy0);
			break;
			case COLOR_ASLINE:
				PrefManager.setInt(R.string.keycolor_0b_0, dummy0);
			break;
			case COLOR_PROGRESSBATTERY:
				PrefManager.setInt(R.string.keycolor_0c_0, dummy0);
			break;
			case COLOR_CLOCK:
				PrefManager.setInt(R.string.keycolor_0d_0, dummy0);
			break;
			case COLOR_CUSTOM1:
				PrefManager.setInt(R.string.keycolor_0e_0, dummy0);
			break;
			case COLOR_CUSTOM2:
				PrefManager.setInt(R.string.keycolor_0f_0, dummy0);
			break;
			case COLOR_CUSTOM3:
				PrefManager.setInt(R.string.keycolor_10_0, dummy0);
			break;
			case COLOR_CUSTOM4:
				PrefManager.setInt(R.string.keycolor_11_0, dummy0);
			break;
			case COLOR_CUSTOM5:
				PrefManager.setInt(R.string.keycolor_12_0, dummy0);
				break;
			case COLOR_SHADOW:
				PrefManager.setInt(R.string.keycolor_13_0, dummy0);
				break;
			case COLOR_CODE:
				PrefManager.setInt(R.string.keycolor_14_0, dummy0);
				break;
			case COLOR_CUSTOM6:
				PrefManager.setInt(R.string.keycolor_15_0, dummy0);
				break;
			case COLOR_CUSTOM7:
				PrefManager.setInt(R.string.keycolor_16_0, dummy0);
				break;
			}
		break;
		case 1:
			switch (type) {
			case COLOR_TEXT:
				PrefManager.setInt(R.string.keycolor_00_1, dummy0);
			break;
			case COLOR_BG:
				PrefManager.setInt(R.string.keycolor_01_1, dummy0);
			break;
			case COLOR_TITLE:
				PrefManager.setInt(R.string.keycolor_02_1, dummy0);
			break;
			case COLOR_LINK:
				PrefManager.setInt(R.string.keycolor_03_1, dummy0);
			break;
			case COLOR_BOLD:
				PrefManager.setInt(R.string.keycolor_04_1, dummy0);
			break;		
			case COLOR_ITALIC:
				PrefManager.setInt(R.string.keycolor_05_1, dummy0);
			break;	
			case COLOR_BOLDITALIC:
				PrefManager.setInt(R.string.keycolor_06_1, dummy0);
			break;
			case COLOR_STATUSTEXT:
				PrefManager.setInt(R.string.keycolor_07_1, dummy0);
			break;
			case COLOR_PROGRESSLINE:
				PrefManager.setInt(R.string.keycolor_08_1, dummy0);
			break;
			case COLOR_MARK:
				PrefManager.setInt(R.string.keycolor_09_1, dummy0);
			break;
			case COLOR_SELECT:
				PrefManager.setInt(R.string.keycolor_0a_1, dummy0);
			break;
			case COLOR_ASLINE:
				PrefManager.setInt(R.string.keycolor_0b_1, dummy0);
			break;
			case COLOR_PROGRESSBATTERY:
				PrefManager.setInt(R.string.keycolor_0c_1, dummy0);
			break;
			case COLOR_CLOCK:
				PrefManager.setInt(R.string.keycolor_0d_1, dummy0);
			break;
			case COLOR_CUSTOM1:
				PrefManager.setInt(R.string.keycolor_0e_1, dummy0);
			break;
			case COLOR_CUSTOM2:
				PrefManager.setInt(R.string.keycolor_0f_1, dummy0);
			break;
			case COLOR_CUSTOM3:
				PrefManager.setInt(R.string.keycolor_10_1, dummy0);
			break;
			case COLOR_CUSTOM4:
				PrefManager.setInt(R.string.keycolor_11_1, dummy0);
			break;
			case COLOR_CUSTOM5:
				PrefManager.setInt(R.string.keycolor_12_1, dummy0);
			break;
			case COLOR_SHADOW:
				PrefManager.setInt(R.string.keycolor_13_1, dummy0);
			break;
			case COLOR_CODE:
				PrefManager.setInt(R.string.keycolor_14_1, dummy0);
				break;
			case COLOR_CUSTOM6:
				PrefManager.setInt(R.string.keycolor_15_1, dummy0);
				break;
			case COLOR_CUSTOM7:
				PrefManager.setInt(R.string.keycolor_16_1, dummy0);
				break;
		}		
		break;
		case 2:
			switch (type) {
			case COLOR_TEXT:
				PrefManager.setInt(R.string.keycolor_00_2, dummy0);
			break;
			case COLOR_BG:
				PrefManager.setInt(R.string.keycolor_01_2, dummy0);
			break;
			case COLOR_TITLE:
				PrefManager.setInt(R.string.keycolor_02_2, dummy0);
			break;
			case COLOR_LINK:
				PrefManager.setInt(R.string.keycolor_03_2, dummy0);
			break;
			case COLOR_BOLD:
				PrefManager.setInt(R.string.keycolor_04_2, dummy0);
			break;		
			case COLOR_ITALIC:
				PrefManager.setInt(R.string.keycolor_05_2, dummy0);
			break;	
			case COLOR_BOLDITALIC:
				PrefManager.setInt(R.string.keycolor_06_2, dummy0);
			break;
			case COLOR_STATUSTEXT:
				PrefManager.setInt(R.string.keycolor_07_2, dummy0);
			break;
			case COLOR_PROGRESSLINE:
				PrefManager.setInt(R.string.keycolor_08_2, dummy0);
			break;
			case COLOR_MARK:
				PrefManager.setInt(R.string.keycolor_09_2, dummy0);
			break;
			case COLOR_SELECT:
				PrefManager.setInt(R.string.keycolor_0a_2, dummy0);
			break;
			case COLOR_ASLINE:
				PrefManager.setInt(R.string.keycolor_0b_2, dummy0);
			break;
			case COLOR_PROGRESSBATTERY:
				PrefManager.setInt(R.string.keycolor_0c_2, dummy0);
			break;
			case COLOR_CLOCK:
				PrefManager.setInt(R.string.keycolor_0d_2, dummy0);
			break;
			case COLOR_CUSTOM1:
				PrefManager.setInt(R.string.keycolor_0e_2, dummy0);
			break;
			case COLOR_CUSTOM2:
				PrefManager.setInt(R.string.keycolor_0f_2, dummy0);
			break;
			case COLOR_CUSTOM3:
				PrefManager.setInt(R.string.keycolor_10_2, dummy0);
			break;
			case COLOR_CUSTOM4:
				PrefManager.setInt(R.string.keycolor_11_2, dummy0);
			break;
			case COLOR_CUSTOM5:
				PrefManager.setInt(R.string.keycolor_12_2, dummy0);
			break;
			case COLOR_SHADOW:
				PrefManager.setInt(R.string.keycolor_13_2, dummy0);
			break;
			case COLOR_CODE:
				PrefManager.setInt(R.string.keycolor_14_2, dummy0);
				break;
			case COLOR_CUSTOM6:
				PrefManager.setInt(R.string.keycolor_15_2, dummy0);
				break;
			case COLOR_CUSTOM7:
				PrefManager.setInt(R.string.keycolor_16_2, dummy0);
				break;

		}		
	break;
		case 3:
			switch (type) {
			case COLOR_TEXT:
				PrefManager.setInt(R.string.keycolor_00_3, dummy0);
			break;
			case COLOR_BG:
				PrefManager.setInt(R.string.keycolor_01_3, dummy0);
			break;
			case COLOR_TITLE:
				PrefManager.setInt(R.string.keycolor_02_3, dummy0);
			break;
			case COLOR_LINK:
				PrefManager.setInt(R.string.keycolor_03_3, dummy0);
			break;
			case COLOR_BOLD:
				PrefManager.setInt(R.string.keycolor_04_3, dummy0);
			break;		
			case COLOR_ITALIC:
				PrefManager.setInt(R.string.keycolor_05_3, dummy0);
			break;	
			case COLOR_BOLDITALIC:
				PrefManager.setInt(R.string.keycolor_06_3, dummy0);
			break;
			case COLOR_STATUSTEXT:
				PrefManager.setInt(R.string.keycolor_07_3, dummy0);
			break;
			case COLOR_PROGRESSLINE:
				PrefManager.setInt(R.string.keycolor_08_3, dummy0);
			break;
			case COLOR_MARK:
				PrefManager.setInt(R.string.keycolor_09_3, dummy0);
			break;
			case COLOR_SELECT:
				PrefManager.setInt(R.string.keycolor_0a_3, dummy0);
			break;
			case COLOR_ASLINE:
				PrefManager.setInt(R.string.keycolor_0b_3, dummy0);
			break;
			case COLOR_PROGRESSBATTERY:
				PrefManager.setInt(R.string.keycolor_0c_3, dummy0);
			break;
			case COLOR_CLOCK:
				PrefManager.setInt(R.string.keycolor_0d_3, dummy0);
			break;
			case COLOR_CUSTOM1:
				PrefManager.setInt(R.string.keycolor_0e_3, dummy0);
			break;
			case COLOR_CUSTOM2:
				PrefManager.setInt(R.string.keycolor_0f_3, dummy0);
			break;
			case COLOR_CUSTOM3:
				PrefManager.setInt(R.string.keycolor_10_3, dummy0);
			break;
			case COLOR_CUSTOM4:
				PrefManager.setInt(R.string.keycolor_11_3, dummy0);
			break;
			case COLOR_CUSTOM5:
				PrefManager.setInt(R.string.keycolor_12_3, dummy0);
			break;
			case COLOR_SHADOW:
				PrefManager.setInt(R.string.keycolor_13_3, dummy0);
			break;
			case COLOR_CODE:
				PrefManager.setInt(R.string.keycolor_14_3, dummy0);
				break;
			case COLOR_CUSTOM6:
				PrefManager.setInt(R.string.keycolor_15_3, dummy0);
				break;
			case COLOR_CUSTOM7:
				PrefManager.setInt(R.string.keycolor_16_3, dummy0);
				break;
		}		
	break;
	}
}	
	/**
	 * Returns one of the four margins as last loaded or set, or 0 for an index outside MARG_LEFT
	 * to MARG_BOTTOM.
	 */
	public static final int getMarg(final int type) {
		if (type < 0 || type > MARG_BOTTOM) return 0;
		
		return marg[type];
	}

	/**
	 * The out-of-range default 5 matches the smallest size that reloadProfile and decFont allow.
	 */
	public static final int getFontSize(final int type) {
		if (type < 0 || type >= MAX_FONT) return 5;
		
		return fontsize[type];
	}

	/**
	 * Decodes the five-bit interline codes into signed steps. Generic slots map 0 to 10 to
	 * themselves, 11 to 21 to -1 to -11 (so 13 gives -3), and anything else to 0. Slot 10 uses its
	 * own scale first, returning 16 - v above 16 (20 gives -4) and 17 - v for 1 to 16 (3 gives
	 * 14).
	 */
	public static final int getFontInter(final int type) {
		// Slot 10 skips the general bounds check because it is known to be valid; only its stored
		// 0 falls through to the generic decoding, which returns 0.
		if (type == 10) {
			if (fontinter[type] > 16) return 16 - fontinter[type]; 
			if (fontinter[type] > 0) return 17 - fontinter[type]; 
		}
		else if (type < 0 || type > (MAX_FONT + 3)) return 0;

		// Codes 11 and up stand for negative steps; this is the encoding that getII and getDI step
		// through, running from 19 (-9) via 11 (-1) and 0 up to 6.
		if (fontinter[type] > 10 && fontinter[type] <= 21) return (fontinter[type] - 10) * -1; 
		// Codes outside both ranges, such as 7 to 10 being untouched but 22 to 31, read as no
		// extra spacing.
		if (fontinter[type] < 0 || fontinter[type] > 10) return 0;
		
		return fontinter[type];
	}
	
	/**
	 * Returns a three-bit weight 0 to 7, or 0 for a role outside 0 to 6.
	 */
	public static final int getFontWeight(final int type) {
		if (type < 0 || type >= MAX_FONT) return 0;
		
		return fontweigth[type];
	}

	/**
	 * Only role 0 can differ from 1.0, since reloadProfile fixes the others; out-of-range roles
	 * give 0.
	 */
	public static final float getFontSpace(final int type) {
		if (type < 0 || type >= MAX_FONT) return 0;
		
		return fontspace[type];
	}
	
	/**
	 * May return null when the profile's name key is absent, besides returning null for a role
	 * outside 0 to 6.
	 */
	public static final String getFontName(final int type) {
		if (type < 0 || type >= MAX_FONT) return null;
		
		return fontname[type];
	}

	/**
	 * Ignores null or empty names and roles outside 0 to 6. Otherwise it updates memory and then
	 * the current profile's name key, so the next reload reads back the same name.
	 */
	public static final void setFontName(final int type, final String fn) {
		if (fn == null || fn.length() <= 0 || type < 0 || type >= MAX_FONT) return;
		
		// Each case writes the slot equal to its own index, so this switch amounts to
		// fontname[type] = fn for the range already checked above.
		switch (type) {
		case 0:
			fontname[0] = fn;
		break;
		case 1:
			fontname[1] = fn;
		break;
		case 2:
			fontname[2] = fn;
		break;
		case 3:
			fontname[3] = fn;
		break;
		case 4:
			fontname[4] = fn;
		break;
		case 5:
			fontname[5] = fn;
		break;
		case 6:
			fontname[6] = fn;
		break;
		}		
		
		// The key depends on both profile and role; a profile outside 0 to 3 gets the in-memory
		// change only.
		switch (profile) {
		case 0:
			switch (type) {
			case 0:
				PrefManager.setString(R.string.keyfont_name0_0, fn);
			break;
			case 1:
				PrefManager.setString(R.string.keyfont_name1_0, fn);
			break;
			case 2:
				PrefManager.setString(R.string.keyfont_name2_0, fn);
			break;
			case 3:
				PrefManager.setString(R.string.keyfont_name3_0, fn);
			break;
			case 4:
				PrefManager.setString(R.string.keyfont_name4_0, fn);
			break;
			case 5:
				PrefManager.setString(R.string.keyfont_name5_0, fn);
			break;
			case 6:
				PrefManager.setString(R.string.keyfont_name6_0, fn);
			break;
			}
		break;
		case 1:
			switch (type) {
			case 0:
				PrefManager.setString(R.string.keyfont_name0_1, fn);
			break;
			case 1:
				PrefManager.setString(R.string.keyfont_name1_1, fn);
			break;
			case 2:
				PrefManager.setString(R.string.keyfont_name2_1, fn);
			break;
			case 3:
				PrefManager.setString(R.string.keyfont_name3_1, fn);
			break;
			case 4:
				PrefManager.setString(R.string.keyfont_name4_1, fn);
			break;
			case 5:
				PrefManager.setString(R.string.keyfont_name5_1, fn);
			break;
			case 6:
				PrefManager.setString(R.string.keyfont_name6_1, fn);
			break;
			}		
		break;
		case 2:
			switch (type) {
			case 0:
				PrefManager.setString(R.string.keyfont_name0_2, fn);
			break;
			case 1:
				PrefManager.setString(R.string.keyfont_name1_2, fn);
			break;
			case 2:
				PrefManager.setString(R.string.keyfont_name2_2, fn);
			break;
			case 3:
				PrefManager.setString(R.string.keyfont_name3_2, fn);
			break;
			case 4:
				PrefManager.setString(R.string.keyfont_name4_2, fn);
			break;
			case 5:
				PrefManager.setString(R.string.keyfont_name5_2, fn);
			break;
			case 6:
				PrefManager.setString(R.string.keyfont_name6_2, fn);
			break;
			}
		break;
		case 3:
			switch (type) {
			case 0:
				PrefManager.setString(R.string.keyfont_name0_3, fn);
			break;
			case 1:
				PrefManager.setString(R.string.keyfont_name1_3, fn);
			break;
			case 2:
				PrefManager.setString(R.string.keyfont_name2_3, fn);
			break;
			case 3:
				PrefManager.setString(R.string.keyfont_name3_3, fn);
			break;
			case 4:
				PrefManager.setString(R.string.keyfont_name4_3, fn);
			break;
			case 5:
				PrefManager.setString(R.string.keyfont_name5_3, fn);
			break;
			case 6:
				PrefManager.setString(R.string.keyfont_name6_3, fn);
			break;
			}
		break;
		}
	}
	
	/**
	 * The out-of-range default 100 is the same neutral width that incWidth and decWidth fall back
	 * to for an unknown value.
	 */
	public static final int getFontWidth(final int type) {
		if (type < 0 || type >= MAX_FONT) return 100;
	
		return fontwidth[type];
	}
	
	public static final boolean getFontBold(final int type) {
		if (type < 0 || type >= MAX_FONT) return false;
		
		return fontbold[type];
	}
	
	public static final boolean getFontItalic(final int type) {
		if (type < 0 || type >= MAX_FONT) return false;
		
		return fontitalic[type];
	}
	
	/**
	 * Combines the mode with the custom-skin layout bit. For example, a custom skin built from
	 * separate images gives 3 | 512 = 515; a non-custom mode still carries whatever skin_flag1 was
	 * last set to.
	 */
	public static final int useBackgroundType0() {
		return (skin_flag0 | skin_flag1);
	}
	
	public static final boolean useClockUnderText() {
		return clock_under_text;
	}
	
    /**
     * Returns the main page drawable for every mode except SKIN_NONE; it is null when reload_skin
     * found or loaded nothing, or skipped loading.
     */
    public static final Drawable getBackgroundPicture() {
    	if (skin_flag0 != SKIN_NONE)
    		return pict_background_main0;
    	else 
    		return null;
    }

    /**
     * For a custom skin a missing header falls back to the status image, so one bar image can
     * serve both; the default nine-patch modes return their own header, and mosaic modes and
     * SKIN_NONE return null.
     */
    public static final Drawable getBackgroundHeaderPicture() {
    	switch (skin_flag0) {
    	case SKIN_CUSTOM:
    		// Both are null when the custom skin was a mosaic or single all-in-one image, so this
    		// then returns null.
    		if (pict_background_header == null && pict_background_status != null) {
    			return pict_background_status;
    		}
    		else 
				return pict_background_header;
    	case SKIN_DEFAULT_9PNG_BLACK:
    	case SKIN_DEFAULT_9PNG_WHITE:
    		return pict_background_header;
    	case SKIN_DEFAULT_MOZAIC_BLACK:
    	case SKIN_DEFAULT_MOZAIC_WHITE:
    		return null;
    	}
    	return null;
    }

    /**
     * A back layer exists only for the nine-patch defaults and custom skins; in the custom mode it
     * is loaded only on the separate-images path.
     */
    public static final Drawable getBackgroundBackPicture() {
    	switch (skin_flag0) {
    	case SKIN_DEFAULT_9PNG_BLACK:
    	case SKIN_DEFAULT_9PNG_WHITE:
    	case SKIN_CUSTOM:
    		return pict_background_back;
    	}
    	return null;
    }
    
    
    /**
     * Mirror of getBackgroundHeaderPicture: a missing custom status image falls back to the header
     * image.
     */
    public static final Drawable getBackgroundStatusPicture() {
    	switch (skin_flag0) {
    	case SKIN_CUSTOM:
    		if (pict_background_status == null && pict_background_header != null) {
    			return pict_background_header;
    		}
    		else 
				return pict_background_status;
    	case SKIN_DEFAULT_9PNG_BLACK:
    	case SKIN_DEFAULT_9PNG_WHITE:
    		return pict_background_status;
    	case SKIN_DEFAULT_MOZAIC_BLACK:
    	case SKIN_DEFAULT_MOZAIC_WHITE:
    		return null;
    	}
    	return null;
    }
    
	public static int getProfileNumber() {
		return profile;
	}
	
	/**
	 * Initial load: restores the saved profile number and reloads it with syncFrom -1, so nothing
	 * is copied between profiles.
	 */
	public static void reinit0() {
		profile = PrefManager.getInt(R.string.keyprofile_number);
		// Guards against a saved number from a larger profile count; for example, saved 3 with two
		// profiles becomes profile 0 and is saved back as 0.
		if (profile >= PrefManager.getCountProfiles()) {
			profile = 0;
			PrefManager.setInt(R.string.keyprofile_number, 0);
		}
		reloadProfile(-1);
 	}
	
	/**
	 * Rebuilds the background drawables for skin_flag0, skinName and two_pages, so reloadProfile
	 * has to set those three before calling it.
	 */
	private static void  reload_skin() {
		File dummy;
		// Dropping every old drawable before loading means each mode leaves the images it does not
		// use as null, and the getters rely on that.
		pict_background_main0 = null;
		pict_background_back = null;
		pict_background_header = null;
		pict_background_status = null;

		// Requests collection of the released bitmaps before large new ones are decoded.
		System.gc();

		            // On these devices the method returns with all four drawables null, so every
		            // background getter yields null whatever mode is selected.
		            if (PrefManager.isEink0() || AlApp.isDevice0() != 0) {
            	return;
            }
			
            // SKIN_NONE matches no case and keeps everything null.
            switch (skin_flag0) {
    		case SKIN_CUSTOM:
    			
    			// Assumes the single-image layout; it is switched to SKIN_CUSTOM_SELF further down
    			// only if no mosaic or all-in-one image exists.
    			skin_flag1 = SKIN_CUSTOM_ONE;

    			// Mosaic tiles win over everything else: the first of the bmp, jpg or png mosaic
    			// files found is tiled in both directions as the whole background.
    			if ((dummy = new File(skinName + IMAGE_CUSTOM_MOZAIC1)).exists()) {
    				pict_background_main0 = getCustomSkin(dummy.getPath(), TILE_XY_REPEAT); 
        		}
    			else if ((dummy = new File(skinName + IMAGE_CUSTOM_MOZAIC2)).exists()) {
    				pict_background_main0 = getCustomSkin(dummy.getPath(), TILE_XY_REPEAT); 
        		}
    			else if ((dummy = new File(skinName + IMAGE_CUSTOM_MOZAIC3)).exists()) {
    				pict_background_main0 = getCustomSkin(dummy.getPath(), TILE_XY_REPEAT); 
        		}
    			else {
    	    			// In two-page mode a dedicated two-page nine-patch is preferred, with the
    	    			// single-page one as fallback; both are drawn untiled.
    	    			if ((two_pages == 1) && (dummy = new File(skinName + IMAGE_CUSTOM_PNGONE2PAGES)).exists()) {
    				pict_background_main0 = getCustomSkin(dummy.getPath(), TILE_NONE); 
	    			} else if ((dummy = new File(skinName + IMAGE_CUSTOM_PNGONE)).exists()) {
	    				pict_background_main0 = getCustomSkin(dummy.getPath(), TILE_NONE); 
	        		} 
	    			else {

	    				// No all-in-one image exists, so the skin is assembled from separate back,
	    				// text, header and status files, each optional.
	    				skin_flag1 = SKIN_CUSTOM_SELF;

						// Page-count-specific back images are drawn untiled.
						if (two_pages == 1) {
							if ((dummy = new File(skinName + IMAGE_CUSTOM_PNGBACK4)).exists())
    		    				pict_background_back = getCustomSkin(dummy.getPath(), TILE_NONE);
						}
						else {
							if ((dummy = new File(skinName + IMAGE_CUSTOM_PNGBACK3)).exists()) 
	    		    				pict_background_back = getCustomSkin(dummy.getPath(), TILE_NONE);
						}
						
						
	    	    			// Falls back to the generic back image, jpg before png, tiled in both
	    	    			// directions.
	    	    			if (pict_background_back == null) {
		    		    			if ((dummy = new File(skinName + IMAGE_CUSTOM_PNGBACK1)).exists()) 
	    		    				pict_background_back = getCustomSkin(dummy.getPath(), TILE_XY_REPEAT);
		    		    			else if ((dummy = new File(skinName + IMAGE_CUSTOM_PNGBACK2)).exists())
		    		    				pict_background_back = getCustomSkin(dummy.getPath(), TILE_XY_REPEAT);
	    	    			}

	 	    			 
    		    			  // The two-page text frame is tried first in two-page mode; the
    		    			  // single-page one fills in whenever nothing was loaded yet.
    		    			  if (two_pages == 1 && (dummy = new File(skinName + IMAGE_CUSTOM_PNGTEXT2PAGES)).exists()) {
    	    				pict_background_main0 = getCustomSkin(dummy.getPath(), TILE_NONE); 
    		    			  }
				
    	    			if (pict_background_main0 == null && ((dummy = new File(skinName + IMAGE_CUSTOM_PNGTEXT)).exists())) {
    	    				pict_background_main0 = getCustomSkin(dummy.getPath(), TILE_NONE); 
    	    			}

    					
    					// Header and status bars repeat horizontally only, so they stretch across
    					// the width without tiling down.
    					if ((dummy = new File(skinName + IMAGE_CUSTOM_PNGHEADER)).exists()) {
    	    				pict_background_header = getCustomSkin(dummy.getPath(), TILE_X_REPEAT); 
    	     			}

    					if ((dummy = new File(skinName + IMAGE_CUSTOM_PNGSTATUS)).exists()) {
    	    				pict_background_status = getCustomSkin(dummy.getPath(), TILE_X_REPEAT); 
    	    			}
	    			}	    				
   			 }

    			break;
    		// The built-in nine-patch skins come in white and black variants; skin_flag0 picks the
    		// colour and two_pages picks the one- or two-page frame.
    		case SKIN_DEFAULT_9PNG_BLACK:
    		case SKIN_DEFAULT_9PNG_WHITE:
    			// Four resources are possible: def_nine0 or def_nine1 for one page, def_nine0_2 or
    			// def_nine1_2 for two pages, the 0 ones for white.
    			pict_background_main0 = AlApp.main_resource.getDrawable((two_pages==1)?((skin_flag0==SKIN_DEFAULT_9PNG_WHITE)?R.drawable.def_nine0_2:R.drawable.def_nine1_2):((skin_flag0==SKIN_DEFAULT_9PNG_WHITE)?R.drawable.def_nine0:R.drawable.def_nine1));
				// Leaves the drawable with empty bounds, so whoever draws it must set real bounds
				// first.
				if (pict_background_main0 != null) pict_background_main0.setBounds(0,0,0,0);
				
				pict_background_back = AlApp.main_resource.getDrawable((skin_flag0==SKIN_DEFAULT_9PNG_WHITE)?R.drawable.def_back0:R.drawable.def_back1);
				// The cast requires def_back0 and def_back1 to load as plain bitmaps; the back is
				// tiled both ways.
				if (pict_background_back != null) ((BitmapDrawable)pict_background_back).setTileModeXY( Shader.TileMode.REPEAT, Shader.TileMode.REPEAT );
				
				
				// Header and status use the same resource but come from separate getDrawable
				// calls, so each can be given its own bounds.
				pict_background_header = (skin_flag0==SKIN_DEFAULT_9PNG_WHITE)?AlApp.main_resource.getDrawable(R.drawable.def_stat0):AlApp.main_resource.getDrawable(R.drawable.def_stat1);
				pict_background_status = (skin_flag0==SKIN_DEFAULT_9PNG_WHITE)?AlApp.main_resource.getDrawable(R.drawable.def_stat0):AlApp.main_resource.getDrawable(R.drawable.def_stat1);
				
				
				if (pict_background_status != null) pict_background_status.setBounds(0,0,0,0);
				if (pict_background_header != null) pict_background_header.setBounds(0,0,0,0);
			
				 
    			break;
    		case SKIN_DEFAULT_MOZAIC_BLACK:
    		case SKIN_DEFAULT_MOZAIC_WHITE:
    			// The built-in mosaic modes load only the main drawable, tiled both ways; header,
    			// status and back stay null.
    			pict_background_main0 = AlApp.main_resource.getDrawable((skin_flag0==SKIN_DEFAULT_MOZAIC_WHITE)?R.drawable.def_text0:R.drawable.def_text1);
				if (pict_background_main0 != null) ((BitmapDrawable)pict_background_main0).setTileModeXY( Shader.TileMode.REPEAT, Shader.TileMode.REPEAT );
 		
    			break;
    		}
            
            // Second collection pass after loading, to reclaim decoding garbage.
            System.gc();
	}

	/**
	 * Decodes an image file into a drawable. A bitmap carrying a nine-patch chunk becomes a
	 * NinePatchDrawable; any other bitmap becomes a BitmapDrawable tiled as the tile flags say. It
	 * returns null when decoding fails or throws.
	 */
	private static Drawable getCustomSkin(final String fn, final int tile)  {
		Drawable result = null;
    	
    	Rect dummyRect = new Rect();
        // Zero padding for the nine-patch drawable.
        dummyRect.left = dummyRect.top = dummyRect.right = dummyRect.bottom = 0;
        
        BitmapFactory.Options opt = new BitmapFactory.Options();
        
        // Bit 0 of keyoptuser_image selects full 32-bit decoding; otherwise bitmaps decode as
        // RGB_565.
        opt.inPreferredConfig = ((PrefManager.getInt(R.string.keyoptuser_image) & 1) != 0)?Bitmap.Config.ARGB_8888:Bitmap.Config.RGB_565;
    	// Shares the static scratch buffer, so concurrent calls would share the same storage.
    	opt.inTempStorage = tttmp;
    	opt.inDither = false;
    	opt.inPurgeable = true;
    	opt.inInputShareable = true;
        	
        Bitmap dummyB = null;
          
        try {
	        	// decodeFile returns null for an unreadable or unsupported file, which leaves
	        	// result null.
	        	if ((dummyB = BitmapFactory.decodeFile(fn,opt)) != null) {
	        		   byte[] alchunks = dummyB.getNinePatchChunk();
	                	
	        		   // Only a bitmap whose nine-patch chunk is present is treated as
	        		   // stretchable; the file name suffix plays no part.
	        		   if (alchunks != null) {
	                   		result = new NinePatchDrawable(AlApp.main_resource, dummyB, alchunks, dummyRect, null);
	                   		result.setBounds(0,0,0,0);
	                   	}
	                   	
	                   	// Non-nine-patch images take this path, including the jpg and bmp files
	                   	// that reload_skin probes.
	                   	if (result == null) {
	                		result  = new BitmapDrawable(AlApp.main_resource, dummyB);
	                		// Each axis is chosen separately: TILE_X_REPEAT gives horizontal
	                		// repeat with vertical clamp, and 17 repeats both ways; tile 0 leaves
	                		// the default untiled drawing.
	                		if (tile != 0)
	                			((BitmapDrawable)result).setTileModeXY(
	                				((tile & TILE_X_REPEAT) != 0?Shader.TileMode.REPEAT:Shader.TileMode.CLAMP),		
	                				((tile & TILE_Y_REPEAT) != 0?Shader.TileMode.REPEAT:Shader.TileMode.CLAMP)
	                			);
	                		result.setBounds(0,0,0,0);
	                	}
	        	   }
			} catch (Exception e) {
				// Any decoding exception is only logged with the file path, and the caller
				// receives null and treats the image as missing.
				Log.e("error load skin image", fn);
			}
        
        return result;
	}
	
	
	
	/**
	 * True when the current profile's stored column setting is 2, the automatic mode that
	 * reloadTwoPage follows on rotation.
	 */
	public static boolean getAutoTwoPageMode() {
		switch (profile) {
		case 0:
			return(PrefManager.getInt(R.string.keyprofile_twocolumn0) == 2);
		case 1:
			return(PrefManager.getInt(R.string.keyprofile_twocolumn1) == 2);
		case 2:
			return(PrefManager.getInt(R.string.keyprofile_twocolumn2) == 2);
		case 3:
			return(PrefManager.getInt(R.string.keyprofile_twocolumn3) == 2);
		}
		return false;
	}	
	
	/**
	 * Loads every setting of the current profile into the static fields. It may first copy
	 * settings from profile syncFrom, or from no profile when syncFrom is -1. Finally it rebuilds
	 * the skin and notifies AlApp.ourInstance. Order matters: copies are written to the new
	 * profile's keys before those keys are read, and two_pages and skin_flag0 are final before
	 * reload_skin runs.
	 */
	private static void reloadProfile(int syncFrom) {
		
		boolean syncMarg = false;
		boolean syncFontName = false;
		boolean syncFontSize = false;
		boolean syncFont = false;
		boolean syncInterline = false;
		boolean syncBacklight = false;
		
		// Copy flags are evaluated only on a profile switch. Bit 7 of keyoptuser_custom shares
		// backlight and bit 8 shares margins; bits 5 and 6 give the font-union mode below.
		if (syncFrom != -1) {
			syncBacklight = (PrefManager.getInt(R.string.keyoptuser_custom) & (1 << 7)) != 0; 
			syncMarg = (PrefManager.getInt(R.string.keyoptuser_custom) & (1 << 8)) != 0; 
			
			int n_font = (PrefManager.getInt(R.string.keyoptuser_custom) >> 5) & 3;

			// The modes are cumulative in what they copy, except that SIZE copies only the size
			// byte of each font word while ALL copies the whole word and the interline word.
			switch (n_font) {
			case UNIONFONT_NONE:
				break;
			case UNIONFONT_FACE:
				syncFontName = true;
				break;
			case UNIONFONT_SIZE:
				syncFontName = true;
				syncFontSize = true;
				break;
			case UNIONFONT_ALL:
				syncFontName = true;
				syncFont = true;
				syncInterline = true;
				break;
			}
		}
		
		// Packed font words of roles 0 to 6, read inside the profile switch and decoded once after
		// it.
		int par0 = 0; 
		int par1 = 0;
		int par2 = 0;
		int par3 = 0;
		int par4 = 0;
		int par5 = 0;
		int par6 = 0;
		
		// Stays 0 when profile is outside 0 to 3, which the check after the switch turns into
		// SKIN_NONE.
		int skinNumber = 0;
		
		
		// The four cases are identical except for the key suffix, the other profiles offered as
		// copy sources, and which byte of keyoptuser_gamma holds gamma.
		switch (profile) {
		case 0:
			// Stored colours are 24-bit RGB; subtracting 0x1000000 makes them opaque ARGB. For
			// example, stored 0x000000 becomes 0xff000000 and 0xffffff becomes 0xffffffff.
			colors[COLOR_TEXT] = PrefManager.getInt(R.string.keycolor_00_0) - 0x1000000;
			colors[COLOR_BG] = PrefManager.getInt(R.string.keycolor_01_0) - 0x1000000;
			colors[COLOR_TITLE] = PrefManager.getInt(R.string.keycolor_02_0) - 0x1000000;
			colors[COLOR_LINK] = PrefManager.getInt(R.string.keycolor_03_0) - 0x1000000;
			colors[COLOR_BOLD] = PrefManager.getInt(R.string.keycolor_04_0) - 0x1000000;		
			colors[COLOR_ITALIC] = PrefManager.getInt(R.string.keycolor_05_0) - 0x1000000;	
			colors[COLOR_BOLDITALIC] = PrefManager.getInt(R.string.keycolor_06_0) - 0x1000000;
			colors[COLOR_STATUSTEXT] = PrefManager.getInt(R.string.keycolor_07_0) - 0x1000000;
			colors[COLOR_PROGRESSLINE] = PrefManager.getInt(R.string.keycolor_08_0) - 0x1000000;
			// Mark and select get alpha 0x60 instead of opaque, e.g. stored 0xffff00 becomes
			// 0x60ffff00, so the text stays visible beneath them.
			colors[COLOR_MARK] = PrefManager.getInt(R.string.keycolor_09_0) + 0x60000000;
			colors[COLOR_SELECT] = PrefManager.getInt(R.string.keycolor_0a_0) + 0x60000000;
			colors[COLOR_ASLINE] = PrefManager.getInt(R.string.keycolor_0b_0) - 0x1000000;
			colors[COLOR_PROGRESSBATTERY] = PrefManager.getInt(R.string.keycolor_0c_0) - 0x1000000;
			colors[COLOR_CLOCK] = PrefManager.getInt(R.string.keycolor_0d_0) - 0x1000000;
			colors[COLOR_CUSTOM1] = PrefManager.getInt(R.string.keycolor_0e_0) - 0x1000000;
			colors[COLOR_CUSTOM2] = PrefManager.getInt(R.string.keycolor_0f_0) - 0x1000000;
			colors[COLOR_CUSTOM3] = PrefManager.getInt(R.string.keycolor_10_0) - 0x1000000;
			colors[COLOR_CUSTOM4] = PrefManager.getInt(R.string.keycolor_11_0) - 0x1000000;
			colors[COLOR_CUSTOM5] = PrefManager.getInt(R.string.keycolor_12_0) - 0x1000000;
			colors[COLOR_SHADOW] = PrefManager.getInt(R.string.keycolor_13_0) - 0x1000000;
			colors[COLOR_CODE] = PrefManager.getInt(R.string.keycolor_14_0) - 0x1000000;
			colors[COLOR_CUSTOM6] = PrefManager.getInt(R.string.keycolor_15_0) - 0x1000000;
			colors[COLOR_CUSTOM7] = PrefManager.getInt(R.string.keycolor_16_0) - 0x1000000;
			
			// Copies all four margins from the source profile before reading them. In this case
			// any source other than 1 or 2 is read from profile 3, which is valid because the
			// guard excludes profile 0 itself.
			if (syncMarg && syncFrom != profile) {
				PrefManager.setInt(R.string.keyprofilemarg_top0,
						PrefManager.getInt((syncFrom == 1)?
								R.string.keyprofilemarg_top1:(syncFrom == 2)?
										R.string.keyprofilemarg_top2:R.string.keyprofilemarg_top3));
				
				PrefManager.setInt(R.string.keyprofilemarg_left0,
						PrefManager.getInt((syncFrom == 1)?
								R.string.keyprofilemarg_left1:(syncFrom == 2)?
										R.string.keyprofilemarg_left2:R.string.keyprofilemarg_left3));
				
				PrefManager.setInt(R.string.keyprofilemarg_right0,
						PrefManager.getInt((syncFrom == 1)?
								R.string.keyprofilemarg_right1:(syncFrom == 2)?
										R.string.keyprofilemarg_right2:R.string.keyprofilemarg_right3));
				
				PrefManager.setInt(R.string.keyprofilemarg_bottom0,
						PrefManager.getInt((syncFrom == 1)?
								R.string.keyprofilemarg_bottom1:(syncFrom == 2)?
										R.string.keyprofilemarg_bottom2:R.string.keyprofilemarg_bottom3));
			}
			
			marg[MARG_TOP] = PrefManager.getInt(R.string.keyprofilemarg_top0);
			marg[MARG_LEFT] = PrefManager.getInt(R.string.keyprofilemarg_left0);
			marg[MARG_RIGHT] = PrefManager.getInt(R.string.keyprofilemarg_right0);
			marg[MARG_BOTTOM] = PrefManager.getInt(R.string.keyprofilemarg_bottom0);			
			
			// Writes the names still held in fontname, which at this point belong to the profile
			// being left. Doing the read below first would copy the new profile's own names onto
			// itself.
			if (syncFontName  && syncFrom != profile) {
				PrefManager.setString(R.string.keyfont_name0_0,  fontname[0]);
				PrefManager.setString(R.string.keyfont_name1_0,  fontname[1]);
				PrefManager.setString(R.string.keyfont_name2_0,  fontname[2]);
				PrefManager.setString(R.string.keyfont_name3_0,  fontname[3]);
				PrefManager.setString(R.string.keyfont_name4_0,  fontname[4]);
				PrefManager.setString(R.string.keyfont_name5_0,  fontname[5]);
				PrefManager.setString(R.string.keyfont_name6_0,  fontname[6]);
			}

			// Reads the names back from this profile's keys, so fontname always reflects what is
			// stored, copied or not.
			fontname[0] = PrefManager.getString(R.string.keyfont_name0_0);
			fontname[1] = PrefManager.getString(R.string.keyfont_name1_0);
			fontname[2] = PrefManager.getString(R.string.keyfont_name2_0);
			fontname[3] = PrefManager.getString(R.string.keyfont_name3_0);
			fontname[4] = PrefManager.getString(R.string.keyfont_name4_0);
			fontname[5] = PrefManager.getString(R.string.keyfont_name5_0);
			fontname[6] = PrefManager.getString(R.string.keyfont_name6_0);
			
			// Full font sync overwrites each packed word of the target with the source's, carrying
			// size, width, weight, style and spacing across.
			if (syncFont == true && syncFrom != profile) {
				PrefManager.setInt(R.string.keyfont_param0_0,
						PrefManager.getInt((syncFrom == 1)?
								R.string.keyfont_param0_1:(syncFrom == 2)?
										R.string.keyfont_param0_2:R.string.keyfont_param0_3));
				PrefManager.setInt(R.string.keyfont_param1_0,
						PrefManager.getInt((syncFrom == 1)?
								R.string.keyfont_param1_1:(syncFrom == 2)?
										R.string.keyfont_param1_2:R.string.keyfont_param1_3));
				PrefManager.setInt(R.string.keyfont_param2_0,
						PrefManager.getInt((syncFrom == 1)?
								R.string.keyfont_param2_1:(syncFrom == 2)?
										R.string.keyfont_param2_2:R.string.keyfont_param2_3));
				PrefManager.setInt(R.string.keyfont_param3_0,
						PrefManager.getInt((syncFrom == 1)?
								R.string.keyfont_param3_1:(syncFrom == 2)?
										R.string.keyfont_param3_2:R.string.keyfont_param3_3));
				PrefManager.setInt(R.string.keyfont_param4_0,
						PrefManager.getInt((syncFrom == 1)?
								R.string.keyfont_param4_1:(syncFrom == 2)?
										R.string.keyfont_param4_2:R.string.keyfont_param4_3));
				PrefManager.setInt(R.string.keyfont_param5_0,
						PrefManager.getInt((syncFrom == 1)?
								R.string.keyfont_param5_1:(syncFrom == 2)?
										R.string.keyfont_param5_2:R.string.keyfont_param5_3));
				PrefManager.setInt(R.string.keyfont_param6_0,
						PrefManager.getInt((syncFrom == 1)?
								R.string.keyfont_param6_1:(syncFrom == 2)?
										R.string.keyfont_param6_2:R.string.keyfont_param6_3));
			} else if (syncFontSize == true && syncFrom != profile) {
				// Size-only sync keeps the target's word except bits 8 to 15, which come from the
				// source. For example, target 0x00641401 and source 0x00641801 give 0x00641801, so
				// only the size byte changes, from 20 to 24.
				PrefManager.setInt(R.string.keyfont_param0_0,
					PrefManager.getInt(R.string.keyfont_param0_0) &
						~0xff00 | (PrefManager.getInt((syncFrom == 1)?
								R.string.keyfont_param0_1:(syncFrom == 2)?
										R.string.keyfont_param0_2:R.string.keyfont_param0_3) & 0xff00));
				PrefManager.setInt(R.string.keyfont_param1_0,
						PrefManager.getInt(R.string.keyfont_param1_0) &
							~0xff00 | (PrefManager.getInt((syncFrom == 1)?
												R.string.keyfont_param1_1:(syncFrom == 2)?
														R.string.keyfont_param1_2:R.string.keyfont_param1_3) & 0xff00));
				PrefManager.setInt(R.string.keyfont_param2_0,
						PrefManager.getInt(R.string.keyfont_param2_0) &
							~0xff00 | (PrefManager.getInt((syncFrom == 1)?
										R.string.keyfont_param2_1:(syncFrom == 2)?
												R.string.keyfont_param2_2:R.string.keyfont_param2_3) & 0xff00));
				PrefManager.setInt(R.string.keyfont_param3_0,
						PrefManager.getInt(R.string.keyfont_param3_0) &
							~0xff00 | (PrefManager.getInt((syncFrom == 1)?
										R.string.keyfont_param3_1:(syncFrom == 2)?
												R.string.keyfont_param3_2:R.string.keyfont_param3_3) & 0xff00));
				PrefManager.setInt(R.string.keyfont_param4_0,
						PrefManager.getInt(R.string.keyfont_param4_0) &
							~0xff00 | (PrefManager.getInt((syncFrom == 1)?
										R.string.keyfont_param4_1:(syncFrom == 2)?
												R.string.keyfont_param4_2:R.string.keyfont_param4_3) & 0xff00));
				PrefManager.setInt(R.string.keyfont_param5_0,
						PrefManager.getInt(R.string.keyfont_param5_0) &
							~0xff00 | (PrefManager.getInt((syncFrom == 1)?
										R.string.keyfont_param5_1:(syncFrom == 2)?
												R.string.keyfont_param5_2:R.string.keyfont_param5_3) & 0xff00));
				PrefManager.setInt(R.string.keyfont_param6_0,
						PrefManager.getInt(R.string.keyfont_param6_0) &
							~0xff00 | (PrefManager.getInt((syncFrom == 1)?
										R.string.keyfont_param6_1:(syncFrom == 2)?
												R.string.keyfont_param6_2:R.string.keyfont_param6_3) & 0xff00));
			}
			// The words are only decoded after the switch, so all four profiles share that
			// decoding code.
			par0 = PrefManager.getInt(R.string.keyfont_param0_0);
			par1 = PrefManager.getInt(R.string.keyfont_param1_0);
			par2 = PrefManager.getInt(R.string.keyfont_param2_0);
			par3 = PrefManager.getInt(R.string.keyfont_param3_0);
			par4 = PrefManager.getInt(R.string.keyfont_param4_0);
			par5 = PrefManager.getInt(R.string.keyfont_param5_0);
			par6 = PrefManager.getInt(R.string.keyfont_param6_0);

			// The whole interline word travels with full font sync, including its transparency
			// bits and the other two five-bit fields.
			if (syncInterline == true && syncFrom != profile) {
				PrefManager.setInt(R.string.keyprofile_interl_0
						, PrefManager.getInt((syncFrom == 1)?
								R.string.keyprofile_interl_1:(syncFrom == 2)?
										R.string.keyprofile_interl_2:R.string.keyprofile_interl_3));
			}
			// The interline word packs three five-bit codes into fontinter slots 8, 9 and 10, with
			// transparency above bit 15. For example, 0x8023 gives slot 8 = 3, slot 9 = 1, slot 10
			// = 0 and level 1, that is mask 0xe5ffffff.
			int dmmy = PrefManager.getInt(R.string.keyprofile_interl_0);
			fontinter[8] = dmmy & 0x1f;
			fontinter[9] = (dmmy >> 5) & 0x1f;
			fontinter[10] = (dmmy >> 10) & 0x1f;
			text_transparent = 0xffffffff;
			// Values of 1 to 3 lower the text alpha in steps; 0 or any higher value keeps it
			// opaque.
			switch (dmmy >> 15) {
			case 1:
				text_transparent = 0xe5ffffff;
				break;
			case 2:
				text_transparent = 0xccffffff;
				break;
			case 3:
				text_transparent = 0xb3ffffff;
				break;
			}
			// Only the five listed modes are kept; any other stored number becomes SKIN_NONE.
			skinNumber = PrefManager.getInt(R.string.keyprofile_picturemode0);
			if (skinNumber == SKIN_CUSTOM || skinNumber == SKIN_DEFAULT_MOZAIC_WHITE || skinNumber == SKIN_DEFAULT_MOZAIC_BLACK 
				|| skinNumber == SKIN_DEFAULT_9PNG_WHITE || skinNumber == SKIN_DEFAULT_9PNG_BLACK)
				skin_flag0 = skinNumber;
			else 
				skin_flag0 = SKIN_NONE;
			
			// A missing skin key gives the placeholder name; otherwise the path is built under the
			// catalog's AlReader directory for reload_skin to probe.
			String dummy = PrefManager.getString(R.string.keyprofile_skin0);
			if (dummy == null)
				skinName = "None";
			else 
				skinName = PrefManager.getString(R.string.keymain_catalog) + "AlReader/" + dummy;
				
			clock_under_text = PrefManager.getBool(R.string.keyprofile_clock0);
			// May still be 2 (automatic) here; it is resolved against the screen orientation after
			// the switch.
			two_pages = PrefManager.getInt(R.string.keyprofile_twocolumn0);
			
			use_cleartype = PrefManager.getBool(R.string.keyfont_antial_0);
			first_letter =  PrefManager.getInt(R.string.keyprofile_firstletter_0);
			is_transpimage = PrefManager.getBool(R.string.keyprofile_transpimage_0);
			
			// Backlight is copied only when bit 7 was set; the copied value is then read back like
			// an unsynced one.
			if (syncBacklight && syncFrom != profile) {
				PrefManager.setInt(R.string.keyprofile_brightness00,
						PrefManager.getInt((syncFrom == 1)?
								R.string.keyprofile_brightness10:(syncFrom == 2)?
										R.string.keyprofile_brightness20:R.string.keyprofile_brightness30));
			}	
			brightness = PrefManager.getInt(R.string.keyprofile_brightness00);
			// Profile 0's gamma is the lowest byte of keyoptuser_gamma; incGamma and decGamma
			// write the same byte.
			gamma = PrefManager.getInt(R.string.keyoptuser_gamma) & 0xff;
			break;
		case 1:
			colors[COLOR_TEXT] = PrefManager.getInt(R.string.keycolor_00_1) - 0x1000000;
			colors[COLOR_BG] = PrefManager.getInt(R.string.keycolor_01_1) - 0x1000000;
			colors[COLOR_TITLE] = PrefManager.getInt(R.string.keycolor_02_1) - 0x1000000;
			colors[COLOR_LINK] = PrefManager.getInt(R.string.keycolor_03_1) - 0x1000000;
			colors[COLOR_BOLD] = PrefManager.getInt(R.string.keycolor_04_1) - 0x1000000;		
			colors[COLOR_ITALIC] = PrefManager.getInt(R.string.keycolor_05_1) - 0x1000000;	
			colors[COLOR_BOLDITALIC] = PrefManager.getInt(R.string.keycolor_06_1) - 0x1000000;
			colors[COLOR_STATUSTEXT] = PrefManager.getInt(R.string.keycolor_07_1) - 0x1000000;
			colors[COLOR_PROGRESSLINE] = PrefManager.getInt(R.string.keycolor_08_1) - 0x1000000;
			colors[COLOR_MARK] = PrefManager.getInt(R.string.keycolor_09_1) + 0x60000000;
			colors[COLOR_SELECT] = PrefManager.getInt(R.string.keycolor_0a_1) + 0x60000000;
			colors[COLOR_ASLINE] = PrefManager.getInt(R.string.keycolor_0b_1) - 0x1000000;
			colors[COLOR_PROGRESSBATTERY] = PrefManager.getInt(R.string.keycolor_0c_1) - 0x1000000;
			colors[COLOR_CLOCK] = PrefManager.getInt(R.string.keycolor_0d_1) - 0x1000000;
			colors[COLOR_CUSTOM1] = PrefManager.getInt(R.string.keycolor_0e_1) - 0x1000000;
			colors[COLOR_CUSTOM2] = PrefManager.getInt(R.string.keycolor_0f_1) - 0x1000000;
			colors[COLOR_CUSTOM3] = PrefManager.getInt(R.string.keycolor_10_1) - 0x1000000;
			colors[COLOR_CUSTOM4] = PrefManager.getInt(R.string.keycolor_11_1) - 0x1000000;
			colors[COLOR_CUSTOM5] = PrefManager.getInt(R.string.keycolor_12_1) - 0x1000000;
			colors[COLOR_SHADOW] = PrefManager.getInt(R.string.keycolor_13_1) - 0x1000000;
			colors[COLOR_CODE] = PrefManager.getInt(R.string.keycolor_14_1) - 0x1000000;
			colors[COLOR_CUSTOM6] = PrefManager.getInt(R.string.keycolor_15_1) - 0x1000000;
			colors[COLOR_CUSTOM7] = PrefManager.getInt(R.string.keycolor_16_1) - 0x1000000;

			
			if (syncMarg == true && syncFrom != profile) {
				PrefManager.setInt(R.string.keyprofilemarg_top1,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyprofilemarg_top0:(syncFrom == 2)?
										R.string.keyprofilemarg_top2:R.string.keyprofilemarg_top3));
				
				PrefManager.setInt(R.string.keyprofilemarg_left1,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyprofilemarg_left0:(syncFrom == 2)?
										R.string.keyprofilemarg_left2:R.string.keyprofilemarg_left3));
				
				PrefManager.setInt(R.string.keyprofilemarg_right1,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyprofilemarg_right0:(syncFrom == 2)?
										R.string.keyprofilemarg_right2:R.string.keyprofilemarg_right3));
				
				PrefManager.setInt(R.string.keyprofilemarg_bottom1,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyprofilemarg_bottom0:(syncFrom == 2)?
										R.string.keyprofilemarg_bottom2:R.string.keyprofilemarg_bottom3));
			}

			marg[MARG_TOP] = PrefManager.getInt(R.string.keyprofilemarg_top1);
			marg[MARG_LEFT] = PrefManager.getInt(R.string.keyprofilemarg_left1);
			marg[MARG_RIGHT] = PrefManager.getInt(R.string.keyprofilemarg_right1);
			marg[MARG_BOTTOM] = PrefManager.getInt(R.string.keyprofilemarg_bottom1);
			
			if (syncFontName  && syncFrom != profile) {
				PrefManager.setString(R.string.keyfont_name0_1,  fontname[0]);
				PrefManager.setString(R.string.keyfont_name1_1,  fontname[1]);
				PrefManager.setString(R.string.keyfont_name2_1,  fontname[2]);
				PrefManager.setString(R.string.keyfont_name3_1,  fontname[3]);
				PrefManager.setString(R.string.keyfont_name4_1,  fontname[4]);
				PrefManager.setString(R.string.keyfont_name5_1,  fontname[5]);
				PrefManager.setString(R.string.keyfont_name6_1,  fontname[6]);
			}
			
			fontname[0] = PrefManager.getString(R.string.keyfont_name0_1);
			fontname[1] = PrefManager.getString(R.string.keyfont_name1_1);
			fontname[2] = PrefManager.getString(R.string.keyfont_name2_1);
			fontname[3] = PrefManager.getString(R.string.keyfont_name3_1);
			fontname[4] = PrefManager.getString(R.string.keyfont_name4_1);
			fontname[5] = PrefManager.getString(R.string.keyfont_name5_1);
			fontname[6] = PrefManager.getString(R.string.keyfont_name6_1);
			
			if (syncFont == true && syncFrom != profile) {
				PrefManager.setInt(R.string.keyfont_param0_1,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyfont_param0_0:(syncFrom == 2)?
										R.string.keyfont_param0_2:R.string.keyfont_param0_3));
				PrefManager.setInt(R.string.keyfont_param1_1,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyfont_param1_0:(syncFrom == 2)?
										R.string.keyfont_param1_2:R.string.keyfont_param1_3));
				PrefManager.setInt(R.string.keyfont_param2_1,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyfont_param2_0:(syncFrom == 2)?
										R.string.keyfont_param2_2:R.string.keyfont_param2_3));
				PrefManager.setInt(R.string.keyfont_param3_1,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyfont_param3_0:(syncFrom == 2)?
										R.string.keyfont_param3_2:R.string.keyfont_param3_3));
				PrefManager.setInt(R.string.keyfont_param4_1,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyfont_param4_0:(syncFrom == 2)?
										R.string.keyfont_param4_2:R.string.keyfont_param4_3));
				PrefManager.setInt(R.string.keyfont_param5_1,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyfont_param5_0:(syncFrom == 2)?
										R.string.keyfont_param5_2:R.string.keyfont_param5_3));
				PrefManager.setInt(R.string.keyfont_param6_1,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyfont_param6_0:(syncFrom == 2)?
										R.string.keyfont_param6_2:R.string.keyfont_param6_3));
			} else if (syncFontSize == true && syncFrom != profile) {
				PrefManager.setInt(R.string.keyfont_param0_1,
					PrefManager.getInt(R.string.keyfont_param0_1) &
						~0xff00 | (PrefManager.getInt((syncFrom == 0)?
									R.string.keyfont_param0_0:(syncFrom == 2)?
											R.string.keyfont_param0_2:R.string.keyfont_param0_3) & 0xff00));
				PrefManager.setInt(R.string.keyfont_param1_1,
					PrefManager.getInt(R.string.keyfont_param1_1) &
						~0xff00 | (PrefManager.getInt((syncFrom == 0)?
									R.string.keyfont_param1_0:(syncFrom == 2)?
											R.string.keyfont_param1_2:R.string.keyfont_param1_3) & 0xff00));
				PrefManager.setInt(R.string.keyfont_param2_1,
					PrefManager.getInt(R.string.keyfont_param2_1) &
						~0xff00 | (PrefManager.getInt((syncFrom == 0)?
									R.string.keyfont_param2_0:(syncFrom == 2)?
											R.string.keyfont_param2_2:R.string.keyfont_param2_3) & 0xff00));
				PrefManager.setInt(R.string.keyfont_param3_1,
					PrefManager.getInt(R.string.keyfont_param3_1) &
						~0xff00 | (PrefManager.getInt((syncFrom == 0)?
									R.string.keyfont_param3_0:(syncFrom == 2)?
											R.string.keyfont_param3_2:R.string.keyfont_param3_3) & 0xff00));
				PrefManager.setInt(R.string.keyfont_param4_1,
					PrefManager.getInt(R.string.keyfont_param4_1) &
						~0xff00 | (PrefManager.getInt((syncFrom == 0)?
									R.string.keyfont_param4_0:(syncFrom == 2)?
											R.string.keyfont_param4_2:R.string.keyfont_param4_3) & 0xff00));
				PrefManager.setInt(R.string.keyfont_param5_1,
					PrefManager.getInt(R.string.keyfont_param5_1) &
						~0xff00 | (PrefManager.getInt((syncFrom == 0)?
									R.string.keyfont_param5_0:(syncFrom == 2)?
											R.string.keyfont_param5_2:R.string.keyfont_param5_3) & 0xff00));
				PrefManager.setInt(R.string.keyfont_param6_1,
					PrefManager.getInt(R.string.keyfont_param6_1) &
						~0xff00 | (PrefManager.getInt((syncFrom == 0)?
									R.string.keyfont_param6_0:(syncFrom == 2)?
											R.string.keyfont_param6_2:R.string.keyfont_param6_3) & 0xff00));
			
			}
			par0 = PrefManager.getInt(R.string.keyfont_param0_1);
			par1 = PrefManager.getInt(R.string.keyfont_param1_1);
			par2 = PrefManager.getInt(R.string.keyfont_param2_1);
			par3 = PrefManager.getInt(R.string.keyfont_param3_1);
			par4 = PrefManager.getInt(R.string.keyfont_param4_1);
			par5 = PrefManager.getInt(R.string.keyfont_param5_1);
			par6 = PrefManager.getInt(R.string.keyfont_param6_1);
			
			if (syncInterline == true && syncFrom != profile) {
				PrefManager.setInt(R.string.keyprofile_interl_1
						, PrefManager.getInt((syncFrom == 0)?
								R.string.keyprofile_interl_0:(syncFrom == 2)?
										R.string.keyprofile_interl_2:R.string.keyprofile_interl_3));
			}
			
			dmmy = PrefManager.getInt(R.string.keyprofile_interl_1);
			fontinter[8] = dmmy & 0x1f;
			fontinter[9] = (dmmy >> 5) & 0x1f;
			fontinter[10] = (dmmy >> 10) & 0x1f;
			
			text_transparent = 0xffffffff;
			switch (dmmy >> 15) {
			case 1:
				text_transparent = 0xe5ffffff;
				break;
			case 2:
				text_transparent = 0xccffffff;
				break;
			case 3:
				text_transparent = 0xb3ffffff;
				break;
			}
			skinNumber = PrefManager.getInt(R.string.keyprofile_picturemode1);
			if (skinNumber == SKIN_CUSTOM || skinNumber == SKIN_DEFAULT_MOZAIC_WHITE || skinNumber == SKIN_DEFAULT_MOZAIC_BLACK 
					|| skinNumber == SKIN_DEFAULT_9PNG_WHITE || skinNumber == SKIN_DEFAULT_9PNG_BLACK)
				skin_flag0 = skinNumber;
				else 
					skin_flag0 = SKIN_NONE;
			
			dummy = PrefManager.getString(R.string.keyprofile_skin1);
			if (dummy == null)
				skinName = "None";
			else 
				skinName = PrefManager.getString(R.string.keymain_catalog) + "AlReader/" + dummy;
				
			clock_under_text = PrefManager.getBool(R.string.keyprofile_clock1);
			two_pages = PrefManager.getInt(R.string.keyprofile_twocolumn1);
			
			use_cleartype = PrefManager.getBool(R.string.keyfont_antial_1);
			first_letter =  PrefManager.getInt(R.string.keyprofile_firstletter_1);
		is_transpimage = PrefManager.getBool(R.string.keyprofile_transpimage_1);
			
			if (syncBacklight && syncFrom != profile) {
				PrefManager.setInt(R.string.keyprofile_brightness10,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyprofile_brightness00:(syncFrom == 2)?
										R.string.keyprofile_brightness20:R.string.keyprofile_brightness30));
			}	
			brightness = PrefManager.getInt(R.string.keyprofile_brightness10);
			// Profile 1's gamma lives in bits 8 to 15 of the shared word.
			gamma = (PrefManager.getInt(R.string.keyoptuser_gamma) >> 8) & 0xff;
			break;
		case 2:
			colors[COLOR_TEXT] = PrefManager.getInt(R.string.keycolor_00_2) - 0x1000000;
			colors[COLOR_BG] = PrefManager.getInt(R.string.keycolor_01_2) - 0x1000000;
			colors[COLOR_TITLE] = PrefManager.getInt(R.string.keycolor_02_2) - 0x1000000;
			colors[COLOR_LINK] = PrefManager.getInt(R.string.keycolor_03_2) - 0x1000000;
			colors[COLOR_BOLD] = PrefManager.getInt(R.string.keycolor_04_2) - 0x1000000;		
			colors[COLOR_ITALIC] = PrefManager.getInt(R.string.keycolor_05_2) - 0x1000000;	
			colors[COLOR_BOLDITALIC] = PrefManager.getInt(R.string.keycolor_06_2) - 0x1000000;
			colors[COLOR_STATUSTEXT] = PrefManager.getInt(R.string.keycolor_07_2) - 0x1000000;
			colors[COLOR_PROGRESSLINE] = PrefManager.getInt(R.string.keycolor_08_2) - 0x1000000;
			colors[COLOR_MARK] = PrefManager.getInt(R.string.keycolor_09_2) + 0x60000000;
			colors[COLOR_SELECT] = PrefManager.getInt(R.string.keycolor_0a_2) + 0x60000000;
			colors[COLOR_ASLINE] =  PrefManager.getInt(R.string.keycolor_0b_2) - 0x1000000;
			colors[COLOR_PROGRESSBATTERY] = PrefManager.getInt(R.string.keycolor_0c_2) - 0x1000000;
			colors[COLOR_CLOCK] = PrefManager.getInt(R.string.keycolor_0d_2) - 0x1000000;
			colors[COLOR_CUSTOM1] = PrefManager.getInt(R.string.keycolor_0e_2) - 0x1000000;
			colors[COLOR_CUSTOM2] = PrefManager.getInt(R.string.keycolor_0f_2) - 0x1000000;
			colors[COLOR_CUSTOM3] = PrefManager.getInt(R.string.keycolor_10_2) - 0x1000000;
			colors[COLOR_CUSTOM4] = PrefManager.getInt(R.string.keycolor_11_2) - 0x1000000;
			colors[COLOR_CUSTOM5] = PrefManager.getInt(R.string.keycolor_12_2) - 0x1000000;
			colors[COLOR_SHADOW] = PrefManager.getInt(R.string.keycolor_13_2) - 0x1000000;
			colors[COLOR_CODE] = PrefManager.getInt(R.string.keycolor_14_2) - 0x1000000;
			colors[COLOR_CUSTOM6] = PrefManager.getInt(R.string.keycolor_15_2) - 0x1000000;
			colors[COLOR_CUSTOM7] = PrefManager.getInt(R.string.keycolor_16_2) - 0x1000000;
			
			if (syncMarg == true && syncFrom != profile) {
				PrefManager.setInt(R.string.keyprofilemarg_top2,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyprofilemarg_top0:(syncFrom == 1)?
										R.string.keyprofilemarg_top1:R.string.keyprofilemarg_top3));
				
				PrefManager.setInt(R.string.keyprofilemarg_left2,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyprofilemarg_left0:(syncFrom == 1)?
										R.string.keyprofilemarg_left1:R.string.keyprofilemarg_left3));
				
				PrefManager.setInt(R.string.keyprofilemarg_right2,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyprofilemarg_right0:(syncFrom == 1)?
										R.string.keyprofilemarg_right1:R.string.keyprofilemarg_right3));
				
				PrefManager.setInt(R.string.keyprofilemarg_bottom2,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyprofilemarg_bottom0:(syncFrom == 1)?
										R.string.keyprofilemarg_bottom1:R.string.keyprofilemarg_bottom3));
			}

			marg[MARG_TOP] = PrefManager.getInt(R.string.keyprofilemarg_top2);
			marg[MARG_LEFT] = PrefManager.getInt(R.string.keyprofilemarg_left2);
			marg[MARG_RIGHT] = PrefManager.getInt(R.string.keyprofilemarg_right2);
			marg[MARG_BOTTOM] = PrefManager.getInt(R.string.keyprofilemarg_bottom2);			

			if (syncFontName  && syncFrom != profile) {
				PrefManager.setString(R.string.keyfont_name0_2,  fontname[0]);
				PrefManager.setString(R.string.keyfont_name1_2,  fontname[1]);
				PrefManager.setString(R.string.keyfont_name2_2,  fontname[2]);
				PrefManager.setString(R.string.keyfont_name3_2,  fontname[3]);
				PrefManager.setString(R.string.keyfont_name4_2,  fontname[4]);
				PrefManager.setString(R.string.keyfont_name5_2,  fontname[5]);
				PrefManager.setString(R.string.keyfont_name6_2,  fontname[6]);
			}
			
			fontname[0] = PrefManager.getString(R.string.keyfont_name0_2);
			fontname[1] = PrefManager.getString(R.string.keyfont_name1_2);
			fontname[2] = PrefManager.getString(R.string.keyfont_name2_2);
			fontname[3] = PrefManager.getString(R.string.keyfont_name3_2);
			fontname[4] = PrefManager.getString(R.string.keyfont_name4_2);
			fontname[5] = PrefManager.getString(R.string.keyfont_name5_2);
			fontname[6] = PrefManager.getString(R.string.keyfont_name6_2);
			
			if (syncFont == true && syncFrom != profile) {
				PrefManager.setInt(R.string.keyfont_param0_2,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyfont_param0_0:(syncFrom == 1)?
										R.string.keyfont_param0_1:R.string.keyfont_param0_3));
				PrefManager.setInt(R.string.keyfont_param1_2,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyfont_param1_0:(syncFrom == 1)?
										R.string.keyfont_param1_1:R.string.keyfont_param1_3));
				PrefManager.setInt(R.string.keyfont_param2_2,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyfont_param2_0:(syncFrom == 1)?
										R.string.keyfont_param2_1:R.string.keyfont_param2_3));
				PrefManager.setInt(R.string.keyfont_param3_2,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyfont_param3_0:(syncFrom == 1)?
										R.string.keyfont_param3_1:R.string.keyfont_param3_3));
				PrefManager.setInt(R.string.keyfont_param4_2,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyfont_param4_0:(syncFrom == 1)?
										R.string.keyfont_param4_1:R.string.keyfont_param4_3));
				PrefManager.setInt(R.string.keyfont_param5_2,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyfont_param5_0:(syncFrom == 1)?
										R.string.keyfont_param5_1:R.string.keyfont_param5_3));
				PrefManager.setInt(R.string.keyfont_param6_2,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyfont_param6_0:(syncFrom == 1)?
										R.string.keyfont_param6_1:R.string.keyfont_param6_3));
			} else if (syncFontSize == true && syncFrom != profile) {
				PrefManager.setInt(R.string.keyfont_param0_2,
					PrefManager.getInt(R.string.keyfont_param0_2) &
						~0xff00 | (PrefManager.getInt((syncFrom == 0)?
									R.string.keyfont_param0_0:(syncFrom == 1)?
											R.string.keyfont_param0_1:R.string.keyfont_param0_3) & 0xff00));
				PrefManager.setInt(R.string.keyfont_param1_2,
					PrefManager.getInt(R.string.keyfont_param1_2) &
						~0xff00 | (PrefManager.getInt((syncFrom == 0)?
									R.string.keyfont_param1_0:(syncFrom == 1)?
											R.string.keyfont_param1_1:R.string.keyfont_param1_3) & 0xff00));
				PrefManager.setInt(R.string.keyfont_param2_2,
					PrefManager.getInt(R.string.keyfont_param2_2) &
						~0xff00 | (PrefManager.getInt((syncFrom == 0)?
									R.string.keyfont_param2_0:(syncFrom == 1)?
											R.string.keyfont_param2_1:R.string.keyfont_param2_3) & 0xff00));
				PrefManager.setInt(R.string.keyfont_param3_2,
					PrefManager.getInt(R.string.keyfont_param3_2) &
						~0xff00 | (PrefManager.getInt((syncFrom == 0)?
									R.string.keyfont_param3_0:(syncFrom == 1)?
											R.string.keyfont_param3_1:R.string.keyfont_param3_3) & 0xff00));
				PrefManager.setInt(R.string.keyfont_param4_2,
					PrefManager.getInt(R.string.keyfont_param4_2) &
						~0xff00 | (PrefManager.getInt((syncFrom == 0)?
									R.string.keyfont_param4_0:(syncFrom == 1)?
											R.string.keyfont_param4_1:R.string.keyfont_param4_3) & 0xff00));
				PrefManager.setInt(R.string.keyfont_param5_2,
					PrefManager.getInt(R.string.keyfont_param5_2) &
						~0xff00 | (PrefManager.getInt((syncFrom == 0)?
									R.string.keyfont_param5_0:(syncFrom == 1)?
											R.string.keyfont_param5_1:R.string.keyfont_param5_3) & 0xff00));
				PrefManager.setInt(R.string.keyfont_param6_2,
					PrefManager.getInt(R.string.keyfont_param6_2) &
						~0xff00 | (PrefManager.getInt((syncFrom == 0)?
									R.string.keyfont_param6_0:(syncFrom == 1)?
											R.string.keyfont_param6_1:R.string.keyfont_param6_3) & 0xff00));
			
			}
			par0 = PrefManager.getInt(R.string.keyfont_param0_2);
			par1 = PrefManager.getInt(R.string.keyfont_param1_2);
			par2 = PrefManager.getInt(R.string.keyfont_param2_2);
			par3 = PrefManager.getInt(R.string.keyfont_param3_2);
			par4 = PrefManager.getInt(R.string.keyfont_param4_2);
			par5 = PrefManager.getInt(R.string.keyfont_param5_2);
			par6 = PrefManager.getInt(R.string.keyfont_param6_2);

			if (syncInterline == true && syncFrom != profile) {
				PrefManager.setInt(R.string.keyprofile_interl_2
						, PrefManager.getInt((syncFrom == 0)?
								R.string.keyprofile_interl_0:(syncFrom == 1)?
										R.string.keyprofile_interl_1:R.string.keyprofile_interl_3));
			}
		
			dmmy = PrefManager.getInt(R.string.keyprofile_interl_2);
			fontinter[8] = dmmy & 0x1f;
			fontinter[9] = (dmmy >> 5) & 0x1f;
			fontinter[10] = (dmmy >> 10) & 0x1f;

			text_transparent = 0xffffffff;
			switch (dmmy >> 15) {
			case 1:
				text_transparent = 0xe5ffffff;
				break;
			case 2:
				text_transparent = 0xccffffff;
				break;
			case 3:
				text_transparent = 0xb3ffffff;
				break;
			}
			skinNumber = PrefManager.getInt(R.string.keyprofile_picturemode2);
			if (skinNumber == SKIN_CUSTOM || skinNumber == SKIN_DEFAULT_MOZAIC_WHITE || skinNumber == SKIN_DEFAULT_MOZAIC_BLACK 
					|| skinNumber == SKIN_DEFAULT_9PNG_WHITE || skinNumber == SKIN_DEFAULT_9PNG_BLACK)
				skin_flag0 = skinNumber;
				else 
					skin_flag0 = SKIN_NONE;
			
				dummy = PrefManager.getString(R.string.keyprofile_skin2);
				if (dummy == null)
					skinName = "None";
				else 
					skinName = PrefManager.getString(R.string.keymain_catalog) + "AlReader/" + dummy;
				
			clock_under_text = PrefManager.getBool(R.string.keyprofile_clock2);
			two_pages = PrefManager.getInt(R.string.keyprofile_twocolumn2);
			
			use_cleartype = PrefManager.getBool(R.string.keyfont_antial_2);
			first_letter =  PrefManager.getInt(R.string.keyprofile_firstletter_2);			
		is_transpimage = PrefManager.getBool(R.string.keyprofile_transpimage_2);
			
			if (syncBacklight && syncFrom != profile) {
				PrefManager.setInt(R.string.keyprofile_brightness20,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyprofile_brightness00:(syncFrom == 1)?
										R.string.keyprofile_brightness10:R.string.keyprofile_brightness30));
			}	
			brightness = PrefManager.getInt(R.string.keyprofile_brightness20);
			// Profile 2's gamma lives in bits 16 to 23 of the shared word.
			gamma = (PrefManager.getInt(R.string.keyoptuser_gamma) >> 16) & 0xff;
			break;
		case 3:
			colors[COLOR_TEXT] = PrefManager.getInt(R.string.keycolor_00_3) - 0x1000000;
			colors[COLOR_BG] = PrefManager.getInt(R.string.keycolor_01_3) - 0x1000000;
			colors[COLOR_TITLE] = PrefManager.getInt(R.string.keycolor_02_3) - 0x1000000;
			colors[COLOR_LINK] = PrefManager.getInt(R.string.keycolor_03_3) - 0x1000000;
			colors[COLOR_BOLD] = PrefManager.getInt(R.string.keycolor_04_3) - 0x1000000;		
			colors[COLOR_ITALIC] = PrefManager.getInt(R.string.keycolor_05_3) - 0x1000000;	
			colors[COLOR_BOLDITALIC] = PrefManager.getInt(R.string.keycolor_06_3) - 0x1000000;
			colors[COLOR_STATUSTEXT] = PrefManager.getInt(R.string.keycolor_07_3) - 0x1000000;
			colors[COLOR_PROGRESSLINE] = PrefManager.getInt(R.string.keycolor_08_3) - 0x1000000;
			colors[COLOR_MARK] = PrefManager.getInt(R.string.keycolor_09_3) + 0x60000000;
			colors[COLOR_SELECT] = PrefManager.getInt(R.string.keycolor_0a_3) + 0x60000000;
			colors[COLOR_ASLINE] = PrefManager.getInt(R.string.keycolor_0b_3) - 0x1000000;
			colors[COLOR_PROGRESSBATTERY] = PrefManager.getInt(R.string.keycolor_0c_3) - 0x1000000;
			colors[COLOR_CLOCK] = PrefManager.getInt(R.string.keycolor_0d_3) - 0x1000000;
			colors[COLOR_CUSTOM1] = PrefManager.getInt(R.string.keycolor_0e_3) - 0x1000000;
			colors[COLOR_CUSTOM2] = PrefManager.getInt(R.string.keycolor_0f_3) - 0x1000000;
			colors[COLOR_CUSTOM3] = PrefManager.getInt(R.string.keycolor_10_3) - 0x1000000;
			colors[COLOR_CUSTOM4] = PrefManager.getInt(R.string.keycolor_11_3) - 0x1000000;
			colors[COLOR_CUSTOM5] = PrefManager.getInt(R.string.keycolor_12_3) - 0x1000000;
			colors[COLOR_SHADOW] = PrefManager.getInt(R.string.keycolor_13_3) - 0x1000000;
			colors[COLOR_CODE] = PrefManager.getInt(R.string.keycolor_14_3) - 0x1000000;
			colors[COLOR_CUSTOM6] = PrefManager.getInt(R.string.keycolor_15_3) - 0x1000000;
			colors[COLOR_CUSTOM7] = PrefManager.getInt(R.string.keycolor_16_3) - 0x1000000;

			if (syncMarg == true && syncFrom != profile) {
				PrefManager.setInt(R.string.keyprofilemarg_top3,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyprofilemarg_top0:(syncFrom == 1)?
										R.string.keyprofilemarg_top1:R.string.keyprofilemarg_top2));
				
				PrefManager.setInt(R.string.keyprofilemarg_left3,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyprofilemarg_left0:(syncFrom == 1)?
										R.string.keyprofilemarg_left1:R.string.keyprofilemarg_left2));
				
				PrefManager.setInt(R.string.keyprofilemarg_right3,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyprofilemarg_right0:(syncFrom == 1)?
										R.string.keyprofilemarg_right1:R.string.keyprofilemarg_right2));
				
				PrefManager.setInt(R.string.keyprofilemarg_bottom3,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyprofilemarg_bottom0:(syncFrom == 1)?
										R.string.keyprofilemarg_bottom1:R.string.keyprofilemarg_bottom2));
			}

			marg[MARG_TOP] = PrefManager.getInt(R.string.keyprofilemarg_top3);
			marg[MARG_LEFT] = PrefManager.getInt(R.string.keyprofilemarg_left3);
			marg[MARG_RIGHT] = PrefManager.getInt(R.string.keyprofilemarg_right3);
			marg[MARG_BOTTOM] = PrefManager.getInt(R.string.keyprofilemarg_bottom3);			

			if (syncFontName  && syncFrom != profile) {
				PrefManager.setString(R.string.keyfont_name0_3,  fontname[0]);
				PrefManager.setString(R.string.keyfont_name1_3,  fontname[1]);
				PrefManager.setString(R.string.keyfont_name2_3,  fontname[2]);
				PrefManager.setString(R.string.keyfont_name3_3,  fontname[3]);
				PrefManager.setString(R.string.keyfont_name4_3,  fontname[4]);
				PrefManager.setString(R.string.keyfont_name5_3,  fontname[5]);
				PrefManager.setString(R.string.keyfont_name6_3,  fontname[6]);
			}
			
			fontname[0] = PrefManager.getString(R.string.keyfont_name0_3);
			fontname[1] = PrefManager.getString(R.string.keyfont_name1_3);
			fontname[2] = PrefManager.getString(R.string.keyfont_name2_3);
			fontname[3] = PrefManager.getString(R.string.keyfont_name3_3);
			fontname[4] = PrefManager.getString(R.string.keyfont_name4_3);
			fontname[5] = PrefManager.getString(R.string.keyfont_name5_3);
			fontname[6] = PrefManager.getString(R.string.keyfont_name6_3);
			
			if (syncFont == true && syncFrom != profile) {
				PrefManager.setInt(R.string.keyfont_param0_3,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyfont_param0_0:(syncFrom == 1)?
										R.string.keyfont_param0_1:R.string.keyfont_param0_2));
				PrefManager.setInt(R.string.keyfont_param1_3,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyfont_param1_0:(syncFrom == 1)?
										R.string.keyfont_param1_1:R.string.keyfont_param1_2));
				PrefManager.setInt(R.string.keyfont_param2_3,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyfont_param2_0:(syncFrom == 1)?
										R.string.keyfont_param2_1:R.string.keyfont_param2_2));
				PrefManager.setInt(R.string.keyfont_param3_3,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyfont_param3_0:(syncFrom == 1)?
										R.string.keyfont_param3_1:R.string.keyfont_param3_2));
				PrefManager.setInt(R.string.keyfont_param4_3,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyfont_param4_0:(syncFrom == 1)?
										R.string.keyfont_param4_1:R.string.keyfont_param4_2));
				PrefManager.setInt(R.string.keyfont_param5_3,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyfont_param5_0:(syncFrom == 1)?
										R.string.keyfont_param5_1:R.string.keyfont_param5_2));
				PrefManager.setInt(R.string.keyfont_param6_3,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyfont_param6_0:(syncFrom == 1)?
										R.string.keyfont_param6_1:R.string.keyfont_param6_2));
			} else if (syncFontSize == true && syncFrom != profile) {
				PrefManager.setInt(R.string.keyfont_param0_3,
					PrefManager.getInt(R.string.keyfont_param0_3) &
						~0xff00 | (PrefManager.getInt((syncFrom == 0)?
									R.string.keyfont_param0_0:(syncFrom == 1)?
											R.string.keyfont_param0_1:R.string.keyfont_param0_2) & 0xff00));
				PrefManager.setInt(R.string.keyfont_param1_3,
					PrefManager.getInt(R.string.keyfont_param1_3) &
						~0xff00 | (PrefManager.getInt((syncFrom == 0)?
									R.string.keyfont_param1_0:(syncFrom == 1)?
											R.string.keyfont_param1_1:R.string.keyfont_param1_2) & 0xff00));
				PrefManager.setInt(R.string.keyfont_param2_3,
					PrefManager.getInt(R.string.keyfont_param2_3) &
						~0xff00 | (PrefManager.getInt((syncFrom == 0)?
									R.string.keyfont_param2_0:(syncFrom == 1)?
											R.string.keyfont_param2_1:R.string.keyfont_param2_2) & 0xff00));
				PrefManager.setInt(R.string.keyfont_param3_3,
					PrefManager.getInt(R.string.keyfont_param3_3) &
						~0xff00 | (PrefManager.getInt((syncFrom == 0)?
									R.string.keyfont_param3_0:(syncFrom == 1)?
											R.string.keyfont_param3_1:R.string.keyfont_param3_2) & 0xff00));
				PrefManager.setInt(R.string.keyfont_param4_3,
					PrefManager.getInt(R.string.keyfont_param4_3) &
						~0xff00 | (PrefManager.getInt((syncFrom == 0)?
									R.string.keyfont_param4_0:(syncFrom == 1)?
											R.string.keyfont_param4_1:R.string.keyfont_param4_2) & 0xff00));
				PrefManager.setInt(R.string.keyfont_param5_3,
					PrefManager.getInt(R.string.keyfont_param5_3) &
						~0xff00 | (PrefManager.getInt((syncFrom == 0)?
									R.string.keyfont_param5_0:(syncFrom == 1)?
											R.string.keyfont_param5_1:R.string.keyfont_param5_2) & 0xff00));
				PrefManager.setInt(R.string.keyfont_param6_3,
					PrefManager.getInt(R.string.keyfont_param6_3) &
						~0xff00 | (PrefManager.getInt((syncFrom == 0)?
									R.string.keyfont_param6_0:(syncFrom == 1)?
											R.string.keyfont_param6_1:R.string.keyfont_param6_2) & 0xff00));
			
			}
			par0 = PrefManager.getInt(R.string.keyfont_param0_3);
			par1 = PrefManager.getInt(R.string.keyfont_param1_3);
			par2 = PrefManager.getInt(R.string.keyfont_param2_3);
			par3 = PrefManager.getInt(R.string.keyfont_param3_3);
			par4 = PrefManager.getInt(R.string.keyfont_param4_3);
			par5 = PrefManager.getInt(R.string.keyfont_param5_3);
			par6 = PrefManager.getInt(R.string.keyfont_param6_3);

			if (syncInterline == true && syncFrom != profile) {
				PrefManager.setInt(R.string.keyprofile_interl_3
						, PrefManager.getInt((syncFrom == 0)?
								R.string.keyprofile_interl_0:(syncFrom == 1)?
										R.string.keyprofile_interl_1:R.string.keyprofile_interl_2));
			}

			dmmy = PrefManager.getInt(R.string.keyprofile_interl_3);
			fontinter[8] = dmmy & 0x1f;
			fontinter[9] = (dmmy >> 5) & 0x1f;
			fontinter[10] = (dmmy >> 10) & 0x1f;

			text_transparent = 0xffffffff;
			switch (dmmy >> 15) {
			case 1:
				text_transparent = 0xe5ffffff;
				break;
			case 2:
				text_transparent = 0xccffffff;
				break;
			case 3:
				text_transparent = 0xb3ffffff;
				break;
			}
			skinNumber = PrefManager.getInt(R.string.keyprofile_picturemode3);
			if (skinNumber == SKIN_CUSTOM || skinNumber == SKIN_DEFAULT_MOZAIC_WHITE || skinNumber == SKIN_DEFAULT_MOZAIC_BLACK 
					|| skinNumber == SKIN_DEFAULT_9PNG_WHITE || skinNumber == SKIN_DEFAULT_9PNG_BLACK)
				skin_flag0 = skinNumber;
				else 
					skin_flag0 = SKIN_NONE;
			
				dummy = PrefManager.getString(R.string.keyprofile_skin3);
				if (dummy == null)
					skinName = "None";
				else 
					skinName = PrefManager.getString(R.string.keymain_catalog) + "AlReader/" + dummy;
				
			clock_under_text = PrefManager.getBool(R.string.keyprofile_clock3);
			two_pages = PrefManager.getInt(R.string.keyprofile_twocolumn3);
			
			use_cleartype = PrefManager.getBool(R.string.keyfont_antial_3);
			first_letter =  PrefManager.getInt(R.string.keyprofile_firstletter_3);	
			is_transpimage = PrefManager.getBool(R.string.keyprofile_transpimage_3);
			
			if (syncBacklight && syncFrom != profile) {
				PrefManager.setInt(R.string.keyprofile_brightness30,
						PrefManager.getInt((syncFrom == 0)?
								R.string.keyprofile_brightness00:(syncFrom == 1)?
										R.string.keyprofile_brightness10:R.string.keyprofile_brightness20));
			}	
			brightness = PrefManager.getInt(R.string.keyprofile_brightness30);
			// Profile 3's byte is the top one; the mask after the shift removes the sign extension
			// that a value of 128 or more would carry.
			gamma = (PrefManager.getInt(R.string.keyoptuser_gamma) >> 24) & 0xff;
			break;
		}
		
		// Re-derives skin_flag0 from skinNumber, so a profile outside 0 to 3, which never set
		// skinNumber, ends with SKIN_NONE.
		if (skinNumber == SKIN_CUSTOM || skinNumber == SKIN_DEFAULT_MOZAIC_WHITE || skinNumber == SKIN_DEFAULT_MOZAIC_BLACK 
					|| skinNumber == SKIN_DEFAULT_9PNG_WHITE || skinNumber == SKIN_DEFAULT_9PNG_BLACK)
				skin_flag0 = skinNumber;
				else 
					skin_flag0 = SKIN_NONE;
					
		// Bit 2 of the first-letter setting selects the classic style.
		classicFirstLetter = (first_letter & 4) != 0;
		 // Automatic mode resolves to two pages only when the display is wider than tall;
		 // getAutoTwoPageMode and reloadTwoPage re-check this later.
		 if (two_pages == 2) 
			 two_pages = (AlApp.main_metrics.widthPixels > AlApp.main_metrics.heightPixels)?1:0;

		// The white-theme override suppresses any background picture, whatever the profile
		// selects.
		if (PrefManager.isNeedWhiteTheme()) {
			skin_flag0 = SKIN_NONE;
		}
		
		// E-ink mode replaces every profile colour with a fixed black-on-white palette, ignoring
		// the values just loaded.
		if (PrefManager.isEink0()) {
			
			colors[COLOR_TEXT] = 0xff000000;//this a color text
			colors[COLOR_BG] = 0xffffffff;//this a color bg
			colors[COLOR_TITLE] = 0xff000000;//this a color text
			colors[COLOR_LINK] = 0xff000000;//this a color text
			colors[COLOR_BOLD] = 0xff000000;//this a color text		
			colors[COLOR_ITALIC] = 0xff000000;//this a color text	
			colors[COLOR_BOLDITALIC] = 0xff000000;//this a color text
			colors[COLOR_STATUSTEXT] = 0xff000000;//this a color text
			colors[COLOR_PROGRESSLINE] = 0xff000000;//this a color text
			colors[COLOR_MARK] = 0xff808080;//this a color gray
			colors[COLOR_SELECT] = 0xffa0a0a0;//this a color gray
			colors[COLOR_ASLINE] = 0xff808080;//this a color gray
			colors[COLOR_PROGRESSBATTERY] = 0xff000000;//this a color text
			colors[COLOR_CLOCK] = 0x00000000;//this a color transparent
			colors[COLOR_CUSTOM1] = 0xff000000;//this a color text
			colors[COLOR_CUSTOM2] = 0xff000000;//this a color text
			colors[COLOR_CUSTOM3] = 0xff000000;//this a color text
			colors[COLOR_CUSTOM4] = 0xff000000;//this a color text
			colors[COLOR_CUSTOM5] = 0xff000000;//this a color text
			colors[COLOR_SHADOW] = 0xff000000;//this a color text
			colors[COLOR_CODE] = 0xff000000;//this a color text
			colors[COLOR_CUSTOM6] = 0xffffffff;//this a color bg
			colors[COLOR_CUSTOM7] = 0xff000000;//this a color text

			// Profile 3 gets the inverted palette: XOR with 0xffffff flips RGB and keeps alpha, so
			// 0xff000000 becomes 0xffffffff, and the transparent clock 0x00000000 becomes
			// 0x00ffffff, still fully transparent.
			if (profile == 3) {
				colors[COLOR_TEXT] 			= colors[COLOR_TEXT] ^ 0xffffff;
				colors[COLOR_BG] 			= colors[COLOR_BG] ^ 0xffffff;
				colors[COLOR_TITLE] 		= colors[COLOR_TITLE] ^ 0xffffff;
				colors[COLOR_LINK] 			= colors[COLOR_LINK] ^ 0xffffff;
				colors[COLOR_BOLD] 			= colors[COLOR_BOLD] ^ 0xffffff;		
				colors[COLOR_ITALIC] 		= colors[COLOR_ITALIC] ^ 0xffffff;	
				colors[COLOR_BOLDITALIC]		= colors[COLOR_BOLDITALIC] ^ 0xffffff;
				colors[COLOR_STATUSTEXT] 	= colors[COLOR_STATUSTEXT] ^ 0xffffff;
				colors[COLOR_PROGRESSLINE] 	= colors[COLOR_PROGRESSLINE] ^ 0xffffff;
				colors[COLOR_MARK] 			= colors[COLOR_MARK] ^ 0xffffff;
				colors[COLOR_SELECT] 		= colors[COLOR_SELECT] ^ 0xffffff;
				colors[COLOR_ASLINE] 		= colors[COLOR_ASLINE] ^ 0xffffff;
				colors[COLOR_PROGRESSBATTERY]		= colors[COLOR_PROGRESSBATTERY] ^ 0xffffff;
				colors[COLOR_CLOCK] 		= colors[COLOR_CLOCK] ^ 0xffffff;
				colors[COLOR_CUSTOM1] 		= colors[COLOR_CUSTOM1] ^ 0xffffff;
				colors[COLOR_CUSTOM2] 		= colors[COLOR_CUSTOM2] ^ 0xffffff;
				colors[COLOR_CUSTOM3]		= colors[COLOR_CUSTOM3] ^ 0xffffff;
				colors[COLOR_CUSTOM4] 		= colors[COLOR_CUSTOM4] ^ 0xffffff;
				colors[COLOR_CUSTOM5] 		= colors[COLOR_CUSTOM5] ^ 0xffffff;
				colors[COLOR_SHADOW] 		= colors[COLOR_SHADOW] ^ 0xffffff;
				colors[COLOR_CODE] 			= colors[COLOR_CODE] ^ 0xffffff;
				colors[COLOR_CUSTOM6] 		= colors[COLOR_CUSTOM6] ^ 0xffffff;
				colors[COLOR_CUSTOM7] 		= colors[COLOR_CUSTOM7] ^ 0xffffff;
			}
		}
		
		// Role 0's word is laid out as bit 0 bold, bit 1 italic, bits 2 to 6 interline, bits 8 to
		// 15 size, bits 16 to 23 width, bits 24 to 26 weight and bits 27 to 30 spacing. For
		// example, 0x02641402 gives size 20, width 100, weight 2, italic on and bold off.
		fontsize[0] = (par0 & 0xff00) >> 8;
		fontwidth[0] = (par0 & 0xff0000) >> 16;
		fontbold[0] = ((par0 & 0x1) != 0);
		fontitalic[0] = ((par0 & 0x2) != 0);
		fontweigth[0] = (par0 & 0x7000000) >> 24;
		// Spacing shrinks by five percent per step of bits 27 to 30; a field value of 3 gives (100
		// - 15) / 100 = 0.85, and 0 gives 1.0.
		fontspace[0] = (100 - ((par0 & 0x78000000) >> (24+3)) * 5) / 100.0f; 
		fontinter[0] = (par0 & 0x7C) >> 2;
		
		// Relative roles store a seven-bit magnitude with bit 15 as its sign; 0x8200 means -2 and
		// 0x0300 means +3, added to role 0's size further down.
		fontsize[1] = (par1 & 0x7f00) >> 8;
		if ((par1 & 0x8000) != 0)
			fontsize[1] *= -1;
		fontwidth[1] = (par1 & 0xff0000) >> 16;
		fontbold[1] = ((par1 & 0x1) != 0);
		fontitalic[1] = ((par1 & 0x2) != 0);
		fontweigth[1] = (par1 & 0x7000000) >> 24;
		fontspace[1] = 1.0f;
		fontinter[1] = (par1 & 0x7C) >> 2;

		fontsize[2] = (par2 & 0x7f00) >> 8;
		if ((par2 & 0x8000) != 0)
			fontsize[2] *= -1;
		fontwidth[2] = (par2 & 0xff0000) >> 16;
		fontbold[2] = ((par2 & 0x1) != 0);
		fontitalic[2] = ((par2 & 0x2) != 0);
		fontweigth[2] = (par2 & 0x7000000) >> 24;
		fontspace[2] = 1.0f;
		fontinter[2] = (par2 & 0x7C) >> 2;

		// The status font, role 3, has an absolute eight-bit size like role 0 and is neither
		// offset nor clamped.
		fontsize[3] = (par3 & 0xff00) >> 8;
		fontwidth[3] = (par3 & 0xff0000) >> 16;
		fontbold[3] = ((par3 & 0x1) != 0);
		fontitalic[3] = ((par3 & 0x2) != 0);
		fontweigth[3] = (par3 & 0x7000000) >> 24;
		fontspace[3] = 1.0f;
		fontinter[3] = (par3 & 0x7C) >> 2;

		fontsize[4] = (par4 & 0x7f00) >> 8;
		if ((par4 & 0x8000) != 0)
			fontsize[4] *= -1;
		fontwidth[4] = (par4 & 0xff0000) >> 16;
		fontbold[4] = ((par4 & 0x1) != 0);
		fontitalic[4] = ((par4 & 0x2) != 0);
		fontweigth[4] = (par4 & 0x7000000) >> 24;
		fontspace[4] = 1.0f;
		fontinter[4] = (par4 & 0x7C) >> 2;
		
		fontsize[5] = (par5 & 0x7f00) >> 8;
		if ((par5 & 0x8000) != 0)
			fontsize[5] *= -1;
		fontwidth[5] = (par5 & 0xff0000) >> 16;
		fontbold[5] = ((par5 & 0x1) != 0);
		fontitalic[5] = ((par5 & 0x2) != 0);
		fontweigth[5] = (par5 & 0x7000000) >> 24;
		fontspace[5] = 1.0f;
		fontinter[5] = (par5 & 0x7C) >> 2;

		fontsize[6] = (par6 & 0x7f00) >> 8;
		if ((par6 & 0x8000) != 0)
			fontsize[6] *= -1;
		fontwidth[6] = (par6 & 0xff0000) >> 16;
		fontbold[6] = ((par6 & 0x1) != 0);
		fontitalic[6] = ((par6 & 0x2) != 0);
		fontweigth[6] = (par6 & 0x7000000) >> 24;
		fontspace[6] = 1.0f;
		fontinter[6] = (par6 & 0x7C) >> 2;
		
		// Turns the offsets into real sizes with a floor of 5. For example, base 20 with offset -2
		// gives 18, while base 6 with offset -3 gives 3, which is raised to 5.
		fontsize[1] += fontsize[0];
		if (fontsize[1] < 5)
			fontsize[1] = 5;

		fontsize[2] += fontsize[0];
		if (fontsize[2] < 5)
			fontsize[2] = 5;
		fontsize[4] += fontsize[0];
		if (fontsize[4] < 5)
			fontsize[4] = 5;
		fontsize[5] += fontsize[0];
		if (fontsize[5] < 5)
			fontsize[5] = 5;
		fontsize[6] += fontsize[0];
		if (fontsize[6] < 5)
			fontsize[6] = 5;
		
		// Skin loading has to follow the two_pages resolution and the skin_flag0 overrides above,
		// because the chosen files depend on both.
		reload_skin();

		// The application instance is notified last, after every field reflects the new profile.
		AlApp.ourInstance.changeProfile();
	}

	/**
	 * Call after an orientation change. It acts only in automatic two-page mode and only when the
	 * page count implied by the new orientation differs, and then reloads the skin and notifies
	 * the application, just as a full reload would.
	 */
	public static void reloadTwoPage() {
		if (getAutoTwoPageMode() && 
							two_pages != ((AlApp.main_metrics.widthPixels > AlApp.main_metrics.heightPixels)?1:0)) {
			two_pages = (AlApp.main_metrics.widthPixels > AlApp.main_metrics.heightPixels)?1:0;

			reload_skin();
			AlApp.ourInstance.changeProfile();
		}
	}

	/**
	 * Moves the main interline code one step up or down via getII or getDI and saves it into the
	 * low five bits of the profile's interline word. It returns false when the step leaves the
	 * code unchanged, at either end of the scale or for a code the tables do not know.
	 */
	public static boolean incInterline(boolean is_up) {
		int d;
		
		switch (profile) {
		case 0:
			// Clears only the five bits being replaced, keeping the slot 9 and 10 codes and the
			// transparency level in the word.
			d = (PrefManager.getInt(R.string.keyprofile_interl_0) & ~0x1f);
			int n_inter = 0;
			if (is_up) n_inter = getII(fontinter[8]); else n_inter = getDI(fontinter[8]);
			// An unchanged code means the limit was reached, so nothing is written and the caller
			// learns that no redraw is needed.
			if (n_inter == fontinter[8]) return false; else fontinter[8] = n_inter;
			PrefManager.setInt(R.string.keyprofile_interl_0, d|fontinter[8]);
			break;
		case 1:
			d = (PrefManager.getInt(R.string.keyprofile_interl_1) & ~0x1f);
			if (is_up) n_inter = getII(fontinter[8]); else n_inter = getDI(fontinter[8]);
			if (n_inter == fontinter[8]) return false; else fontinter[8] = n_inter;
			PrefManager.setInt(R.string.keyprofile_interl_1, d|fontinter[8]);
			break;
		case 2:
			d = (PrefManager.getInt(R.string.keyprofile_interl_2) & ~0x1f);
			if (is_up) n_inter = getII(fontinter[8]); else n_inter = getDI(fontinter[8]);
			if (n_inter == fontinter[8]) return false; else fontinter[8] = n_inter;
			PrefManager.setInt(R.string.keyprofile_interl_2, d|fontinter[8]);
			break;
		case 3:
			d = (PrefManager.getInt(R.string.keyprofile_interl_3) & ~0x1f);
			if (is_up) n_inter = getII(fontinter[8]); else n_inter = getDI(fontinter[8]);
			if (n_inter == fontinter[8]) return false; else fontinter[8] = n_inter;
			PrefManager.setInt(R.string.keyprofile_interl_3, d|fontinter[8]);
			break;
		}
		return true;
	}
	
	/**
	 * Sets the main interline code directly and saves it. n_interl is OR-ed into the low five
	 * bits, so it must lie in 0 to 31; the same code is rejected with false.
	 */
	public static boolean setInterline(int n_interl) {
		int d;
		
		switch (profile) {
		case 0:
			d = (PrefManager.getInt(R.string.keyprofile_interl_0) & ~0x1f);
			if (n_interl == fontinter[8]) return false; else fontinter[8] = n_interl;
			PrefManager.setInt(R.string.keyprofile_interl_0, d|fontinter[8]);
			break;
		case 1:
			d = (PrefManager.getInt(R.string.keyprofile_interl_1) & ~0x1f);
			if (n_interl == fontinter[8]) return false; else fontinter[8] = n_interl;
			PrefManager.setInt(R.string.keyprofile_interl_1, d|fontinter[8]);
			break;
		case 2:
			d = (PrefManager.getInt(R.string.keyprofile_interl_2) & ~0x1f);
			if (n_interl == fontinter[8]) return false; else fontinter[8] = n_interl;
			PrefManager.setInt(R.string.keyprofile_interl_2, d|fontinter[8]);
			break;
		case 3:
			d = (PrefManager.getInt(R.string.keyprofile_interl_3) & ~0x1f);
			if (n_interl == fontinter[8]) return false; else fontinter[8] = n_interl;
			PrefManager.setInt(R.string.keyprofile_interl_3, d|fontinter[8]);
			break;
		}
		return true;
	}
	
	/**
	 * Saves an explicit one- or two-page choice, which also replaces the automatic value 2 in the
	 * profile. The skin is not reloaded here, so the two-page images only change on the next
	 * reload.
	 */
	public static void setTwoPage(boolean is_two) {
		two_pages =  (is_two)?1:0;
		
		switch (profile) {
		case 0:
			PrefManager.setInt(R.string.keyprofile_twocolumn0,  (is_two)?1:0);
			break;
		case 1:
			PrefManager.setInt(R.string.keyprofile_twocolumn1,  (is_two)?1:0);
			break;
		case 2:
			PrefManager.setInt(R.string.keyprofile_twocolumn2,  (is_two)?1:0);
			break;
		case 3:
			PrefManager.setInt(R.string.keyprofile_twocolumn3,  (is_two)?1:0);
			break;
		}		
	}

	/**
	 * Re-reads the profile's gamma byte from the shared word, raises it by 10 and writes the byte
	 * back, leaving the other three profiles' bytes alone. For example, 100 becomes 110; once the
	 * value is 200 or more it returns false.
	 */
	public static boolean incGamma() {
		int d = PrefManager.getInt(R.string.keyoptuser_gamma);
		
		switch (profile) {
		case 0:
			gamma = d & 0xff;
			break;
		case 1:
			gamma = (d & 0xff00) >> 8;
			break;
		case 2:
			gamma = (d & 0xff0000) >> 16;
			break;
		case 3:
			// The mask after the shift is needed because bit 31 makes the shifted value negative
			// when gamma is 128 or above.
			gamma = ((d & 0xff000000) >> 24) & 0xff;
			break;
		}

		
		// Only values below 200 are raised, so a start at a multiple of 10 tops out at 200.
		if (gamma < 200) {
			gamma += 10;
		}
		else
			return false;
			
		// Clears the profile's byte before OR-ing in the new value, so stale bits cannot survive.
		switch (profile) {
		case 0:
			d &= ~0xff;
			d |= gamma;
			break;
		case 1:
			d &= ~0xff00;
			d |= (gamma << 8);
			break;
		case 2:
			d &= ~0xff0000;
			d |= (gamma << 16);
			break;
		case 3:
			d &= ~0xff000000;
			d |= (gamma << 24);
			break;
		}
		
		PrefManager.setInt(R.string.keyoptuser_gamma, d);
		return true;
	}	
	
	/**
	 * Same read-modify-write as incGamma but lowers the byte by 10, stopping once it is 50 or
	 * less; for example, 60 becomes 50 and the next call returns false.
	 */
	public static boolean decGamma() {
		int d = PrefManager.getInt(R.string.keyoptuser_gamma);

		switch (profile) {
		case 0:
			gamma = d & 0xff;
		break;
		case 1:
			gamma = (d & 0xff00) >> 8;
			break;
		case 2:
			gamma = (d & 0xff0000) >> 16;
			break;
		case 3:
			gamma = ((d & 0xff000000) >> 24) & 0xff;
			break;
		}
		
		// Only values above 50 are lowered, so a start at a multiple of 10 bottoms out at 50.
		if (gamma > 50) {
			gamma -= 10;
		}
		else
			return false;

		switch (profile) {
		case 0:
			d &= ~0xff;
			d |= gamma;
			break;
		case 1:
			d &= ~0xff00;
			d |= (gamma << 8);
			break;
		case 2:
			d &= ~0xff0000;
			d |= (gamma << 16);
			break;
		case 3:
			d &= ~0xff000000;
			d |= (gamma << 24);
			break;
		}
		
		PrefManager.setInt(R.string.keyoptuser_gamma, d);
		return true;
	}
	
	/**
	 * Raises role 0's weight by one up to 7 and stores it into bits 24 to 26 of the profile's font
	 * word; the other roles keep their weights.
	 */
	public static boolean incWeight() {
		if (fontweigth[0] >= 7) {
			return false;
		}
		else
			fontweigth[0] += 1;
		
		int d;

		switch (profile) {
		case 0:
			// 0xf8ffffff clears exactly the three weight bits, so size, width, style and spacing
			// in the word stay intact.
			d = 0xf8ffffff & PrefManager.getInt(R.string.keyfont_param0_0);
			PrefManager.setInt(R.string.keyfont_param0_0, d|(fontweigth[0] << 24));
			break;
		case 1:
			d = 0xf8ffffff & PrefManager.getInt(R.string.keyfont_param0_1);
			PrefManager.setInt(R.string.keyfont_param0_1, d|(fontweigth[0] << 24));
			break;
		case 2:
			d = 0xf8ffffff & PrefManager.getInt(R.string.keyfont_param0_2);
			PrefManager.setInt(R.string.keyfont_param0_2, d|(fontweigth[0] << 24));
			break;
		case 3:
			d = 0xf8ffffff & PrefManager.getInt(R.string.keyfont_param0_3);
			PrefManager.setInt(R.string.keyfont_param0_3, d|(fontweigth[0] << 24));
			break;
		}
		return true;
	}	

	   /**
	    * Lowers role 0's weight by one down to 0, writing bits 24 to 26 the same way incWeight
	    * does.
	    */
	   public static boolean decWeight() {
		   if (fontweigth[0] <= 0) {
	   			return false;
	   		}
	   	  	else
	   	  		fontweigth[0] -= 1;

		int d;

		switch (profile) {
		case 0:
			d = 0xf8ffffff & PrefManager.getInt(R.string.keyfont_param0_0);
			PrefManager.setInt(R.string.keyfont_param0_0, d|(fontweigth[0] << 24));
			break;
		case 1:
			d = 0xf8ffffff & PrefManager.getInt(R.string.keyfont_param0_1);
			PrefManager.setInt(R.string.keyfont_param0_1, d|(fontweigth[0] << 24));
			break;
		case 2:
			d = 0xf8ffffff & PrefManager.getInt(R.string.keyfont_param0_2);
			PrefManager.setInt(R.string.keyfont_param0_2, d|(fontweigth[0] << 24));
			break;
		case 3:
			d = 0xf8ffffff & PrefManager.getInt(R.string.keyfont_param0_3);
			PrefManager.setInt(R.string.keyfont_param0_3, d|(fontweigth[0] << 24));
			break;
		}
		return true;
	}	   
   
   /**
    * Steps role 0's width up along a fixed table (50, 60, 70, 75 and so on to 130, then 140, 150)
    * and stores it in bits 16 to 23. For example, 130 becomes 140; at 150 it returns false.
    */
   public static boolean incWidth() {
	   if (fontwidth[0] == 150) 
		   return false;
   
	switch (fontwidth[0]) {
	case 50:fontwidth[0] = 60;break;
	case 60:fontwidth[0] = 70;break;
	case 70:fontwidth[0] = 75;break;
	case 75:fontwidth[0] = 80;break;
	case 80:fontwidth[0] = 85;break;
	case 85:fontwidth[0] = 90;break;
	case 90:fontwidth[0] = 95;break;
	case 95:fontwidth[0] = 100;break;
	case 100:fontwidth[0] = 105;break;
	case 105:fontwidth[0] = 110;break;
	case 110:fontwidth[0] = 115;break;
	case 115:fontwidth[0] = 120;break;
	case 120:fontwidth[0] = 125;break;
	case 125:fontwidth[0] = 130;break;
	case 130:fontwidth[0] = 140;break;
	case 140:fontwidth[0] = 150;break;
	// A width not in the table, such as 65, is reset to the neutral 100 rather than rejected.
	default: fontwidth[0] = 100;
	}

	int d;
	
	switch (profile) {
	case 0:
		// Only the width byte is replaced in the profile's font word.
		d = (~0xff0000) & PrefManager.getInt(R.string.keyfont_param0_0);
		PrefManager.setInt(R.string.keyfont_param0_0, d|(fontwidth[0] << 16));
		break;
	case 1:
		d = (~0xff0000) & PrefManager.getInt(R.string.keyfont_param0_1);
		PrefManager.setInt(R.string.keyfont_param0_1, d|(fontwidth[0] << 16));
		break;
	case 2:
		d = (~0xff0000) & PrefManager.getInt(R.string.keyfont_param0_2);
		PrefManager.setInt(R.string.keyfont_param0_2, d|(fontwidth[0] << 16));
		break;
	case 3:
		d = (~0xff0000) & PrefManager.getInt(R.string.keyfont_param0_3);
		PrefManager.setInt(R.string.keyfont_param0_3, d|(fontwidth[0] << 16));
		break;
	}
	return true;
}	

   /**
    * Steps role 0's width down along the same table as incWidth, for example 140 becomes 130; at
    * 50 it returns false, and a value not in the table resets to 100.
    */
   public static boolean decWidth() {
	   if (fontwidth[0] == 50) 
		   return false;
   
	switch (fontwidth[0]) {
	case 60:fontwidth[0] = 50;break;
	case 70:fontwidth[0] = 60;break;
	case 75:fontwidth[0] = 70;break;
	case 80:fontwidth[0] = 75;break;
	case 85:fontwidth[0] = 80;break;
	case 90:fontwidth[0] = 85;break;
	case 95:fontwidth[0] = 90;break;
	case 100:fontwidth[0] = 95;break;
	case 105:fontwidth[0] = 100;break;
	case 110:fontwidth[0] = 105;break;
	case 115:fontwidth[0] = 110;break;
	case 120:fontwidth[0] = 115;break;
	case 125:fontwidth[0] = 120;break;
	case 130:fontwidth[0] = 125;break;
	case 140:fontwidth[0] = 130;break;
	case 150:fontwidth[0] = 140;break;
	default: fontwidth[0] = 100;
	}

	int d;
	
	switch (profile) {
	case 0:
		d = (~0xff0000) & PrefManager.getInt(R.string.keyfont_param0_0);
		PrefManager.setInt(R.string.keyfont_param0_0, d|(fontwidth[0] << 16));
		break;
	case 1:
		d = (~0xff0000) & PrefManager.getInt(R.string.keyfont_param0_1);
		PrefManager.setInt(R.string.keyfont_param0_1, d|(fontwidth[0] << 16));
		break;
	case 2:
		d = (~0xff0000) & PrefManager.getInt(R.string.keyfont_param0_2);
		PrefManager.setInt(R.string.keyfont_param0_2, d|(fontwidth[0] << 16));
		break;
	case 3:
		d = (~0xff0000) & PrefManager.getInt(R.string.keyfont_param0_3);
		PrefManager.setInt(R.string.keyfont_param0_3, d|(fontwidth[0] << 16));
		break;
	}
	return true;
}	   
   
	   /**
	    * Flips bit 0 of role 0's stored word and the in-memory flag. The two stay in step as long
	    * as memory matched the stored bit beforehand; the method always reports a change.
	    */
	   public static boolean toggleBold() {
		  int d;
	
			switch (profile) {
			case 0:
				d = PrefManager.getInt(R.string.keyfont_param0_0);
				PrefManager.setInt(R.string.keyfont_param0_0, ((d&1)==0)?d|1:d&~1);
				break;
			case 1:
				d = PrefManager.getInt(R.string.keyfont_param0_1);
				PrefManager.setInt(R.string.keyfont_param0_1, ((d&1)==0)?d|1:d&~1);
				break;
			case 2:
				d = PrefManager.getInt(R.string.keyfont_param0_2);
				PrefManager.setInt(R.string.keyfont_param0_2, ((d&1)==0)?d|1:d&~1);
				break;
			case 3:
				d = PrefManager.getInt(R.string.keyfont_param0_3);
				PrefManager.setInt(R.string.keyfont_param0_3, ((d&1)==0)?d|1:d&~1);
				break;
			}
		// Flipping the cached flag, rather than re-reading the word, avoids a full reload.
		fontbold[0] = !fontbold[0];
			
		return true;
	}
	  
	   /**
	    * XOR with 2 flips the italic bit of role 0's stored word, and the cached flag is flipped
	    * alongside it.
	    */
	   public static boolean toggleItalic() {
			switch (profile) {
			case 0:
				PrefManager.setInt(R.string.keyfont_param0_0, PrefManager.getInt(R.string.keyfont_param0_0)^2);
				break;
			case 1:
				PrefManager.setInt(R.string.keyfont_param0_1, PrefManager.getInt(R.string.keyfont_param0_1)^2);
				break;
			case 2:
				PrefManager.setInt(R.string.keyfont_param0_2, PrefManager.getInt(R.string.keyfont_param0_2)^2);
				break;
			case 3:
				PrefManager.setInt(R.string.keyfont_param0_3, PrefManager.getInt(R.string.keyfont_param0_3)^2);
				break;
			}
			fontitalic[0] = !fontitalic[0];

		return true;
	}

	/**
	 * Applies one of three preset margins to all four sides. Memory gets v on every side, but the
	 * saved left and right margins are v - 1, so after the next reload they differ; for example,
	 * MARGIN_NORMAL gives -3 everywhere now and -4 left and right after a reload.
	 */
	public static boolean toggleMargins(int margin_type) {
		int v;

		switch (margin_type) {
		case MARGIN_SMALL:
			v = -1;
			break;
		case MARGIN_NORMAL:
			v = -3;
			break;
		case MARGIN_BIG:
			v = -7;
			break;
		default:
			return false;
		}

		// Margins set here take effect without a reload.
		marg[MARG_TOP] = v;
		marg[MARG_LEFT] = v;
		marg[MARG_RIGHT] = v;
		marg[MARG_BOTTOM] = v;

		switch (profile) {
		case 0:
			PrefManager.setInt(R.string.keyprofilemarg_top0, v);
			PrefManager.setInt(R.string.keyprofilemarg_left0, v-1);
			PrefManager.setInt(R.string.keyprofilemarg_right0, v-1);
			PrefManager.setInt(R.string.keyprofilemarg_bottom0, v);
			break;
		case 1:
			PrefManager.setInt(R.string.keyprofilemarg_top1, v);
			PrefManager.setInt(R.string.keyprofilemarg_left1, v-1);
			PrefManager.setInt(R.string.keyprofilemarg_right1, v-1);
			PrefManager.setInt(R.string.keyprofilemarg_bottom1, v);
			break;
		case 2:
			PrefManager.setInt(R.string.keyprofilemarg_top2, v);
			PrefManager.setInt(R.string.keyprofilemarg_left2, v-1);
			PrefManager.setInt(R.string.keyprofilemarg_right2, v-1);
			PrefManager.setInt(R.string.keyprofilemarg_bottom2, v);
			break;
		case 3:
			PrefManager.setInt(R.string.keyprofilemarg_top3, v);
			PrefManager.setInt(R.string.keyprofilemarg_left3, v-1);
			PrefManager.setInt(R.string.keyprofilemarg_right3, v-1);
			PrefManager.setInt(R.string.keyprofilemarg_bottom3, v);
			break;
		}
		return true;
	}
	
	/**
	 * Raises role 0's size by one up to 150 and moves the relative roles 1, 2, 4, 5 and 6 with it.
	 * Only role 0's size byte is saved, because the other roles are stored as offsets from it;
	 * role 3 is untouched.
	 */
	public static boolean incFont() {
		int d;
		
		if (fontsize[0] >= 150) {
			return false;
		}
		else
			fontsize[0] += 1;
		
		// Keeps the in-memory relative sizes consistent with what reloadProfile would compute from
		// the unchanged offsets.
		fontsize[1] += 1;
		fontsize[2] += 1;
		fontsize[4] += 1;
		fontsize[5] += 1;
		fontsize[6] += 1;
		
		switch (profile) {
		case 0:
			// The size byte is bits 8 to 15, so any value up to the 150 cap fits.
			d = PrefManager.getInt(R.string.keyfont_param0_0) & ~0xff00;
			PrefManager.setInt(R.string.keyfont_param0_0, d|(fontsize[0] << 8));
			break;
		case 1:
			d = PrefManager.getInt(R.string.keyfont_param0_1) & ~0xff00;
			PrefManager.setInt(R.string.keyfont_param0_1, d|(fontsize[0] << 8));
			break;
		case 2:
			d = PrefManager.getInt(R.string.keyfont_param0_2) & ~0xff00;
			PrefManager.setInt(R.string.keyfont_param0_2, d|(fontsize[0] << 8));
			break;
		case 3:
			d = PrefManager.getInt(R.string.keyfont_param0_3) & ~0xff00;
			PrefManager.setInt(R.string.keyfont_param0_3, d|(fontsize[0] << 8));
			break;
		}
		return true;
	}
	
	
	/**
	 * Lowers role 0's size by one down to 5; the relative roles follow but stop at 5 each, and
	 * only role 0's size byte is saved.
	 */
	public static boolean decFont() {
		int d;
		
		if (fontsize[0] <= 5) {
			return false;
		}
		else
			fontsize[0] -= 1;
		
		// Same floor of 5 that reloadProfile applies, so a small relative font never drops below
		// it.
		if (fontsize[1] > 5)
				fontsize[1] -= 1;
		if (fontsize[2] > 5)
			fontsize[2] -= 1;
		if (fontsize[4] > 5)
			fontsize[4] -= 1;
		if (fontsize[5] > 5)
			fontsize[5] -= 1;
		if (fontsize[6] > 5)
			fontsize[6] -= 1;
		
		switch (profile) {
		case 0:
			d = PrefManager.getInt(R.string.keyfont_param0_0) & ~0xff00;
			PrefManager.setInt(R.string.keyfont_param0_0, d|(fontsize[0] << 8));
			break;
		case 1:
			d = PrefManager.getInt(R.string.keyfont_param0_1) & ~0xff00;
			PrefManager.setInt(R.string.keyfont_param0_1, d|(fontsize[0] << 8));
			break;
		case 2:
			d = PrefManager.getInt(R.string.keyfont_param0_2) & ~0xff00;
			PrefManager.setInt(R.string.keyfont_param0_2, d|(fontsize[0] << 8));
			break;
		case 3:
			d = PrefManager.getInt(R.string.keyfont_param0_3) & ~0xff00;
			PrefManager.setInt(R.string.keyfont_param0_3, d|(fontsize[0] << 8));
			break;
		}
		return true;
	}
	
	/**
	 * Switches to the next profile, wrapping to 0 after the last one, saves the new number and
	 * reloads with the old number as copy source. The start and end are logged at error level.
	 */
	public static void changeProfileNext0() {
		
		Log.e("start changeProfile",Integer.toString(profile));
		
		int last_profile = profile;
		
		profile = profile + 1;
		
		// With a single profile the number wraps straight back to itself, and reloadProfile then
		// copies nothing because source and target match.
		if (profile >= PrefManager.getCountProfiles())
			profile = 0;

		PrefManager.setInt(R.string.keyprofile_number, profile);
		// Passing the previous number allows reloadProfile to copy the shared settings selected in
		// keyoptuser_custom into the new profile.
		reloadProfile(last_profile);

		Log.e("end changeProfile",Integer.toString(profile));
	}

	/**
	 * Switches to the previous profile, wrapping from 0 to the last one, and reloads with the old
	 * number as copy source, like changeProfileNext0.
	 */
	public static void changeProfilePrev0() {
		int last_profile = profile;
		profile = profile - 1;
		
		if (profile < 0)
			profile = PrefManager.getCountProfiles() - 1;
			

		PrefManager.setInt(R.string.keyprofile_number, profile);

		reloadProfile(last_profile);
	}
	
	public static void emptycall() {
	}
	
	/**
	 * Next interline code one step tighter. On the scale 6, 5 … 1, 0, 11, 12 … 19 (that is +6 down
	 * to -9 through getFontInter), each call moves one place right: 0 goes to 11 (-1) and 13 goes
	 * to 14. Codes 19 and 7 to 10 return themselves, which incInterline treats as the limit.
	 */
	private final static int getDI(int inter) {
		switch (inter) {
		case 0:
			return 11;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			return inter - 1;
			
		case 11:return inter + 1;
		case 12:return inter + 1;
		case 13:return inter + 1;
		case 14:return inter + 1;
		case 15:return inter + 1;
		case 16:return inter + 1;
		case 17:return inter + 1;
		case 18:return inter + 1;
		default: return inter;
		}
	}
	
	/**
	 * Next interline code one step looser, the reverse walk of getDI: 19 down to 12, then 11 (-1)
	 * to 0, then 0 up to 6. For example, 12 gives 11 and 11 gives 0; 6 and any code off the scale
	 * return themselves.
	 */
	private final static int getII(int inter) {
		switch (inter) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			return inter + 1;
		case 11:return 0;
		case 12:return inter - 1;
		case 13:return inter - 1;
		case 14:return inter - 1;
		case 15:return inter - 1;
		case 16:return inter - 1;
		case 17:return inter - 1;
		case 18:return inter - 1;
		case 19:return inter - 1;
		default: return inter;
		}
	}
}
