/*
 * Keeps a process-wide font list and turns packed style values into Android Paint settings.
 * reinitExternalFont fills allfonts with three built-in families, then fonts scanned once from
 * /system/fonts, then fonts from a fonts folder under the catalog; the catalog folder is rescanned
 * on every call, and a generation stamp clears files that have vanished. Each FontInfo holds style
 * files in aFile slots 0-3 (normal, bold, italic, bold italic). modifyPaint decodes a long whose
 * bits select style, profile style index, size step, color and shadow. It takes a cached Typeface
 * from getTPF/addTPF and writes widths and line metrics into an AlFontParameters. The lookup
 * helpers expect reinitExternalFont to have run, so the built-in entries exist.
 */
package com.obrovex.alr;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import com.obrovex.alreader.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class AlFont {
	
	private static final String hyph_str = "-";
	private static final String space_str = " ";

	private AlFont() {}	

	/**
	 * Filled by reinitExternalFont with Sans-Serif, Serif and Monospace first; loops that start at
	 * index 3 treat the first three entries as those built-ins.
	 */
	public static ArrayList<FontInfo> allfonts = new ArrayList<FontInfo>();
	/**
	 * Typeface cache keyed by the style bits and style index of a packed value (mask 0x7000003).
	 * getTPF fills it lazily and reCreateAll empties it.
	 */
	private static final HashMap <Long, MyTypefaces> collTPF = new HashMap <Long, MyTypefaces> ();

	/**
	 * Reused by every modifyPaint call that recomputes metrics, so each such call overwrites it.
	 */
	private static final Paint.FontMetrics font_metrics = new Paint.FontMetrics();

	
	/**
	 * Scan generation. It is incremented before each catalog rescan, and after the scan any file
	 * slot whose aShtamp differs from it is cleared.
	 */
	private static int FontShtamp = 0;
	/**
	 * Count of entries (built-ins plus system fonts) set once after the first system scan; later
	 * catalog scans and pruning only touch entries from this index on.
	 */
	private static int internalFontCount = 0;
	
	/**
	 * True only for a scanned font name, compared case-insensitively; the three built-in names
	 * return false because the loop starts at 3.
	 */
	public static boolean ifExist(String fontname) {
		for (int i = 3; i < allfonts.size(); i++) {
			FontInfo info = allfonts.get(i);
			if (info.aName.equalsIgnoreCase(fontname)) return true;
		}
		
		return false;
	}
	
	/**
	 * For each extra family name the scanner reported, registers a child entry "Name#extra" on the
	 * same file with parent set. The later pruning fills its missing styles from the parent, or
	 * drops it if it adds nothing.
	 */
	private static void addToCollectionAddonName(TTFInfo ttfInfo, File file, FontInfo parent) {
		for (String val: ttfInfo.AddonName) {

			
			Log.e("FONT ADDON NAME", val);
			TTFInfo tt = new TTFInfo();
			tt.Name = ttfInfo.Name + "#" + val;
			tt.Type = ttfInfo.Type; 
			tt.parent = parent;
			addToCollection(tt, file);
		}
	}
	/**
	 * Merges a scanned face into the list: a name already present past the built-ins gets the file
	 * added under the current stamp, otherwise a new entry is appended. A null result, a null name
	 * and the three Droid family names are ignored.
	 */
	private static void addToCollection(TTFInfo ttfInfo, File file) {
		if (ttfInfo == null) return;
		if (ttfInfo.Name == null) return;
		if (ttfInfo.Name.equalsIgnoreCase("droid sans"))
			return;
		if (ttfInfo.Name.equalsIgnoreCase("droid serif"))
			return;
		if (ttfInfo.Name.equalsIgnoreCase("droid sans mono"))
			return;
		
		for (int i = 3; i < allfonts.size(); i++) {
			FontInfo info = allfonts.get(i);
			if (info.aName.equalsIgnoreCase(ttfInfo.Name)) {
				FontInfo.addFontInfo(info, ttfInfo.Type, file, FontShtamp);
				if (ttfInfo.AddonName != null) addToCollectionAddonName(ttfInfo, file, info);
				return;
			}
		}
		FontInfo info = new FontInfo(ttfInfo.Name, ttfInfo.Type, file, FontShtamp, ttfInfo.parent);
		allfonts.add(info);
		if (ttfInfo.AddonName != null) addToCollectionAddonName(ttfInfo, file, info);
	}
	
	/**
	 * Case-insensitive search over all entries, built-ins included; null for a null or unknown
	 * name.
	 */
	public static final FontInfo getFontNum(String fontname) {
		
		if (fontname == null) return null;
		
		FontInfo info;
		
		for (int i = 0; i < allfonts.size(); i++) {
			info = allfonts.get(i);
			if (info.aName.equalsIgnoreCase(fontname)) return info;
		}
		
		return null;
	}

	
	public final static String[] getAllFont() {
		String[] aa = new String[allfonts.size()];
		for (int i = 0; i < allfonts.size(); i++) {
			aa[i] = allfonts.get(i).aName;
		}
		return aa;
	}
	
	/**
	 * A null or unknown name maps to index 0, the same as the first entry.
	 */
	public static final int getFontNumber(String fontname) {
		
		if (fontname == null) return 0;
		
		FontInfo info;
		
		for (int i = 0; i < allfonts.size(); i++) {
			info = allfonts.get(i);
			if (info.aName.equalsIgnoreCase(fontname)) return i;
		}
		
		return 0;
	}	
	
	/**
	 * Out-of-range numbers fall back to the first entry's name, so the list must already be
	 * filled.
	 */
	public static final String getFontNameByNumber(int num) {
		
		if (num < 0 || num >= allfonts.size()) return  allfonts.get(0).aName;
		
		return allfonts.get(num).aName;
	}	
	
	/**
	 * Returns the absolute path of a child named "fonts" (any letter case) in the catalog folder.
	 * If none is found or listing throws, it appends "Fonts" directly to the catalog string, so a
	 * separator appears only if that string ends with one.
	 */
	public final static String getExtFontPath() {
		String catalog = PrefManager.getString(R.string.keymain_catalog);

		File[] files = null;
		String res = null;
		try {
			File tmpFile = new File(catalog);
			if (tmpFile.isDirectory() && tmpFile.exists()) {
				files = tmpFile.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						if (name.startsWith("."))
							return false;
						
						if (name.equalsIgnoreCase("fonts")) return true;

						return false;
					}
				});
			}
			if (files != null && files.length > 0)
				res = files[0].getAbsolutePath();
		} catch (Exception e) {
		}
		
		if (res == null) res = PrefManager.getString(R.string.keymain_catalog) + "Fonts";
		
		return res;
	}

	/**
	 * Scans one folder and parses new font files with TTFScan. A file already held by an entry
	 * from internalFontCount on only has its slot stamp set to FontShtamp, so it survives the
	 * stale sweep without being parsed again. Any exception ends the scan silently.
	 */
	private static void reinitExtPath(String path, final boolean tmp_use_vx) {
		File[] files = null;
		try {
			File tmpFile2 = new File(path);
			if (tmpFile2.isDirectory() && tmpFile2.exists()) {
				files = tmpFile2.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						if (name.startsWith("."))
							return false;
						
						String lowerName1 = name.toLowerCase();
						
						// Rejects names ending in fallback.ttf and the listed Droid files,
						// matching the family names addToCollection refuses.
						if (lowerName1.endsWith("fallback.ttf")) return false;
						if (lowerName1.equalsIgnoreCase("droidsans.ttf")) return false;
						if (lowerName1.equalsIgnoreCase("droidsans-bold.ttf")) return false;
						if (lowerName1.equalsIgnoreCase("droidsansmono.ttf")) return false;
						if (lowerName1.equalsIgnoreCase("droidserif-regular.ttf")) return false;
						if (lowerName1.equalsIgnoreCase("droidserif-bold.ttf")) return false;
						if (lowerName1.equalsIgnoreCase("droidserif-italic.ttf")) return false;
						if (lowerName1.equalsIgnoreCase("droidserif-bolditalic.ttf")) return false;
						
						// .otf files are accepted unless AlApp.isDevice0() returns 2; .ttf files
						// always are.
						if (lowerName1.endsWith(".otf") && (AlApp.isDevice0() != 2)  )
							return true;
						if (lowerName1.endsWith(".ttf"))
							return true;
						
						return false;
					}
				});
				
				if (files != null)
					for (int jj = 0; jj < files.length; jj++) {
						boolean bcontinue = true;
						FontInfo info;
						
						// a file already known only gets its stamp refreshed
						for (int j = internalFontCount; j < allfonts.size(); j++) {
							info = allfonts.get(j);
							
							for (int i = 0; i < 8; i++) {
								if (info.aFile[i] != null)
	
									if (files[jj].getAbsolutePath().equalsIgnoreCase(
											info.aFile[i].getAbsolutePath())) {
										bcontinue = false;
										info.aShtamp[i] = FontShtamp;
									}
							}
						}
	
						if (bcontinue) {
							TTFInfo cinfo = TTFScan.getTTFInfo(files[jj], tmp_use_vx);
							if (cinfo != null) {
								addToCollection(cinfo, files[jj]);
							}
						}
					}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * On the first call (empty list) it adds the three built-ins, scans /system/fonts and fixes
	 * internalFontCount. Every call then bumps FontShtamp and rescans each "fonts" folder under
	 * the catalog. It then clears catalog files not seen in this pass, merges secondary slots,
	 * prunes redundant addon entries and sorts the list.
	 */
	public final static void reinitExternalFont() {
		
		if (allfonts.size() == 0)
		{
			int myi = 0;
			
			allfonts.add(new FontInfo("Sans-Serif",0, null, 0, null));
			allfonts.add(new FontInfo("Serif",0, null, 0, null));
			allfonts.add(new FontInfo("Monospace",0, null, 0, null));
			
			// System fonts are scanned with tmp_use_vx false; catalog folders use bit 0x20 of
			// keyoptuser_custom3 instead.
			reinitExtPath("/system/fonts", false);


			// Same cleanup as after the catalog scan, applied here to the system entries; on this
			// pass FontShtamp is still 0.
			for (int j = 3; j < allfonts.size(); j++) {
				FontInfo info = allfonts.get(j);
				
				for (int i = 0; i < 8; i++) {
					if (info.aShtamp[i] != FontShtamp) {
						if (info.aFile[i] != null) {
		
							info.aFile[i] = null;
						}
					}
				}

				// Moves each secondary slot i+4 into style slot i when that slot is empty, then
				// clears every secondary slot, so only slots 0-3 hold files afterwards. Example:
				// with only aFile[5] set, the file ends in aFile[1] and aFile[5] becomes null.
				for (int i = 0; i < 4; i++) {
					if (info.aFile[i] == null) {
						if (info.aFile[i + 4] != null)
							info.aFile[i] = info.aFile[i + 4];
					}
					info.aFile[i + 4] = null;
				}
				
				boolean noadd = false;
				
				if (info.parent == null) noadd = false;
				else {
					// Addon entries borrow any style file they lack from their parent.
					for (int i = 0; i < 4; i++) {
						if (info.aFile[i] == null) {
							if (info.parent.aFile[i] != null)
								info.aFile[i] = info.parent.aFile[i];							
						}
					}
					// an addon name that adds no own files to its parent is dropped
					myi = 0;
					// myi counts style slots where entry and parent agree (both null, or the same
					// file name); a slot whose file name differs breaks out early. Example: four
					// slots all inherited from the parent give myi 4 and the entry is removed,
					// while an own bold file with a different name keeps it.
					for (int i = 0; i < 4; i++) {
						if (info.aFile[i] == null)
						{
							if (info.parent.aFile[i] == null)
								myi++;
						}
						else
						if (info.parent.aFile[i] != null)
								if (info.parent.aFile[i].getName().contentEquals(info.aFile[i].getName()))
									myi++;
								else
									break;							
					}
					
					if (myi == 4) noadd = true;
				}
				
				if (noadd) {
					// Decrementing j makes the next pass read the entry that moved into this
					// index.
					allfonts.remove(j);
					j--;
				}

			}

			// Built-ins and system fonts end here; later calls refresh only entries from this
			// index on.
			internalFontCount = allfonts.size();
		}
		
		// Starts a new generation, so files not found by the catalog scan below show up as stale.
		FontShtamp++;

		String catalog = PrefManager.getString(R.string.keymain_catalog);

		try {
			File tmpFile = new File(catalog);
			if (tmpFile.isDirectory() && tmpFile.exists()) {
				// The filter only visits entries: it calls reinitExtPath for each child named
				// "fonts" and always returns false, so the returned array is ignored.
				tmpFile.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						if (name.startsWith("."))
							return false;
						
	
						if (name.toLowerCase().equalsIgnoreCase("fonts")) {
							reinitExtPath(dir + "/" + name, (PrefManager.getInt(R.string.keyoptuser_custom3) & 0x20) != 0);
							
						}

						return false;
					}
				});
			}
		} catch (Exception e) {
		}

		
		// Stale sweep, slot merge and addon pruning for catalog entries only. A non-addon entry
		// whose files all vanished keeps its place with empty slots.
		for (int j = internalFontCount; j < allfonts.size(); j++) {
			FontInfo info = allfonts.get(j);
		
			for (int i = 0; i < 8; i++) {
				if (info.aShtamp[i] != FontShtamp) {
					if (info.aFile[i] != null) {
	
						info.aFile[i] = null;
					}
				}
			}
			
			
			for (int i = 0; i < 4; i++) {
				if (info.aFile[i] == null) {
					if (info.aFile[i + 4] != null)
						info.aFile[i] = info.aFile[i + 4];
				}
				info.aFile[i + 4] = null;
			}
			
			
			boolean noadd = false;
			if (info.parent == null) noadd = false;
			else
			{
				for (int i = 0; i < 4; i++) {
					if (info.aFile[i] == null) {
						if (info.parent.aFile[i] != null)
							info.aFile[i] = info.parent.aFile[i];							
					}
				}
				int myi = 0;
				for (int i = 0; i < 4; i++) {
					if (info.aFile[i] == null)
					{
						if (info.parent.aFile[i] == null)
							myi++;
					}
					else
						if (info.parent.aFile[i] != null)
							if (info.parent.aFile[i].getName().contentEquals(info.aFile[i].getName()))
								myi++;
							else
								break;
					
				}
				if (myi == 4) noadd = true;
				
			}
			
			
			if (noadd) {
				allfonts.remove(j);
				j--;
			}

		}
		
		// The built-ins get sort orders 0-2, and the system and catalog ranges are sorted
		// separately, so system fonts stay ahead of catalog fonts.
		allfonts.get(0).aSortOrder = 0;
		allfonts.get(1).aSortOrder = 1;
		allfonts.get(2).aSortOrder = 2;
		Collections.sort(allfonts.subList(0, internalFontCount), FontInfo.FontNameComparator);
		Collections.sort(allfonts.subList(internalFontCount, allfonts.size()), FontInfo.FontNameComparator);
	}

	public static void readExternal() {
		reinitExternalFont();
	}
	
	/**
	 * Empties the Typeface cache and rebuilds key 0 at once: no style bits, style index 0.
	 */
	public static void reCreateAll()
	{
		collTPF.clear();
		getTPF(0);
	}

	
	/**
	 * Key 0x3000000 selects profile style index 3 with no bold or italic bits.
	 */
	public static final Typeface getStatusTPF() {
		return getTPF(0x3000000L).tpf;
	}
	
	/**
	 * Applies packed value val to p and redoes only the parts whose bits differ from val0.
	 * Typeface and flags change with the style bits or style index, and text size with the size
	 * bits; metrics are redone when either changed. Color and shadow change only when buseClr is
	 * set. A val of 0 also sets the default-line fields of fontParam.
	 */
	public static final void modifyPaint(Paint p, long val0, long val, AlFontParameters fontParam, boolean buseClr) {
		
		boolean bChanges = false;
		
		// bits 24-26 hold the style index
		int textSize1 = (int) ((val & 0x7000000L) >> 24);
		int textSize2 = ProfileManager.getFontSize(textSize1);
		
		// An out-of-range profile size falls back to 5.
		if (textSize2 < 5 || textSize2 > 200)
			textSize2 = 5;

		
		// The typeface depends only on the two style bits and the style index, matching the getTPF
		// cache key.
		if ((val & 0x7000003L) != (val0 & 0x7000003L)) {
			MyTypefaces typef = getTPF(val & 0x7000003L);
			
			// setFlags replaces all flags, built from keyoptuser_image bits: 0x40 dither, 0x80
			// subpixel, 0x100 linear text, 0x200 device kerning, and 0x2000 anti-alias on API 14
			// and up.
			int tmp_flgs = 0; 
			
			if ( (PrefManager.getInt(R.string.keyoptuser_image) & 0x40) != 0)
				tmp_flgs |= Paint.DITHER_FLAG;
			
			if ( (PrefManager.getInt(R.string.keyoptuser_image) & 0x80) != 0)
				tmp_flgs |= Paint.SUBPIXEL_TEXT_FLAG;
			
			if ( (PrefManager.getInt(R.string.keyoptuser_image) & 0x100) != 0)
				tmp_flgs |= Paint.LINEAR_TEXT_FLAG;
			
			if ( (PrefManager.getInt(R.string.keyoptuser_image) & 0x200) != 0)
				tmp_flgs |= Paint.DEV_KERN_TEXT_FLAG;
			
			if (AlApp.IS_API >= 14)
				if ( (PrefManager.getInt(R.string.keyoptuser_image) & 0x2000) != 0)
					tmp_flgs |= Paint.ANTI_ALIAS_FLAG;
				
			p.setFlags(tmp_flgs);
			
			
			p.setTypeface(typef.tpf);
			p.setTextScaleX(ProfileManager.getFontWidth(textSize1) / 100.0f);	
			// Anti-alias is then set from ClearType or a nonzero weight for this style index,
			// replacing the anti-alias bit set above.
			p.setAntiAlias(ProfileManager.isClearType() || ProfileManager.getFontWeight(textSize1) != 0);
			// The emul flags from addTPF fake styles the chosen file lacks: a -0.25 skew for
			// italic, fake bold for bold.
			p.setTextSkewX((typef.emul_italic) ? -0.25f : 0);
			p.setFakeBoldText(typef.emul_bold);			
			bChanges = true;
		}
		
		
		// The mask covers the size step in bits 28-31, bit 35, and bits 3, 4, 6, 8 and 11.
		if ((val & 0x8f0000958L) != (val0 & 0x8f0000958L)
				|| bChanges) {
			
			// bits 28-31 hold the relative font size step
			long token = val & 0xf0000000L;
			// Steps 8 to F add 1 to 8, steps 1 to 7 subtract 7 down to 1, and step 0 leaves the
			// size alone. Example: size 20 with step 0x9 gives 22.
			switch ((int) token) {
			case 0x80000000:
				textSize2++;
				break;
			case 0x90000000:
				textSize2 += 2;
				break;
			case 0xA0000000:
				textSize2 += 3;
				break;
			case 0xB0000000:
				textSize2 += 4;
				break;
			case 0xC0000000:
				textSize2 += 5;
				break;
			case 0xD0000000:
				textSize2 += 6;
				break;
			case 0xE0000000:
				textSize2 += 7;
				break;
			case 0xF0000000:
				textSize2 += 8;
				break;
			case 0x10000000:
				textSize2 -= 7;
				break;
			case 0x20000000:
				textSize2 -= 6;
				break;
			case 0x30000000:
				textSize2 -= 5;
				break;
			case 0x40000000:
				textSize2 -= 4;
				break;
			case 0x50000000:
				textSize2 -= 3;
				break;
			case 0x60000000:
				textSize2 -= 2;
				break;
			case 0x70000000:
				textSize2--;
				break;
			}

			// Bits 3 or 4 shrink the size to 70 percent, truncated: 22 becomes 15.
			if ((val & 0x18L) != 0L)
				textSize2 = (int) (textSize2 * 0.7f);

			
			// The lower bound is 3 density units, rounded: at density 2.0, 3*2+0.5 = 6.5 gives 6.
			if(textSize2 < 3 *  AlApp.main_metrics.density + 0.5f)
				textSize2 = (int) (3 *  AlApp.main_metrics.density + 0.5f);
				
			if (textSize2 > 200)
				textSize2 = 200;

			// Bit 35 with classicFirstLetter doubles the size after the 200 cap, so it can reach
			// 400.
			if (ProfileManager.classicFirstLetter
					&& (val & 0x800000000L) != 0L)
				textSize2 *= 2;
			
			int text = textSize2;
						
			p.setTextSize(text);			
			bChanges = true;
		}
		

		if (bChanges) {
			p.getFontMetrics(font_metrics);
			fontParam.space_width_current = p.measureText(space_str);
			fontParam.space_width_standart = fontParam.space_width_current;
			
			// Only style index 0 applies the profile space factor, with a 2 pixel minimum;
			// space_width_standart keeps the unscaled width.
			if (textSize1 == 0) 
			{
				fontParam.space_width_current *= ProfileManager.getFontSpace(0); 
				if (fontParam.space_width_current < 2) fontParam.space_width_current = 2; 
			}
			
			fontParam.hyph_width_current = p.measureText(hyph_str);

			
			// A value of 0 is the default text style, and its height, widths, descent and reserve
			// become the defaults in fontParam.
			if (val == 0L) {
				 // font_height_asc selects ascent/descent metrics instead of the font's top/bottom
				 // bounds.
				 if (PrefManager.font_height_asc)
					 fontParam.height = (int) (font_metrics.descent - font_metrics.ascent + font_metrics.leading + 0.5f);
				 else
					 fontParam.height = (int) (font_metrics.bottom - font_metrics.top + font_metrics.leading + 0.5f);

				fontParam.space_width = fontParam.space_width_current;
				fontParam.hyph_width = fontParam.hyph_width_current;
				
				if (PrefManager.font_height_asc)
					fontParam.def_line_down = (int) (font_metrics.descent);
				else
					fontParam.def_line_down = (int) (font_metrics.bottom);

				fontParam.def_reserv = (int) (1 + AlApp.main_metrics.density + 0.5f);
			}
			
			
			if (PrefManager.font_height_asc) {
				fontParam.base_line_up = (int) (font_metrics.leading
					- font_metrics.ascent + 0.5f);
				fontParam.base_line_down = (int) (font_metrics.descent + 0.5f);
			}
			else
			{
				fontParam.base_line_up = (int) (font_metrics.leading
					- font_metrics.top + 0.5f);
				fontParam.base_line_down = (int) (font_metrics.bottom + 0.5f);
			}
			
			fontParam.base_ascent = (int) (-font_metrics.ascent + 0.5f);	
			
			
			// height here is the value last set for val 0. When it is below the text size and bit
			// 35 is clear, the baseline values are scaled by textSize2 / height. Example: height
			// 18 and size 24 give about 1.33, so a base_ascent of 15 becomes 20.
			if (fontParam.height < textSize2 && (val & 0x800000000L) == 0L)
			{
				float corr = (float) textSize2 / fontParam.height;
				if (val == 0L) {
					fontParam.height *= corr;
					fontParam.def_line_down *= corr;
				}
				fontParam.base_line_up *= corr;
				fontParam.base_line_down *= corr;
				fontParam.base_ascent *= corr;	
				
			}
		}
		
		if (!buseClr)
			return;
 
		// The mask covers the color index in bits 36-40, bit 35, the shadow bit 23 and the
		// strike-through bit 6.
		if ((val & 0x1f800800040L) != (val0 & 0x1f800800040L)
				|| bChanges) {
			p.setColor(ProfileManager.getColor((int) ((val & 0x1f000000000L) >> 36), true));
			p.setStrikeThruText((val & 0x40L) != 0);

			
			// Bit 23 draws a drop shadow in profile color 19. Its offset is one density unit,
			// multiplied by 1.5 on e-ink and clamped to 1-3 pixels.
			if ((val & 0x800000L) != 0L)
			{ 
				fontParam.shadow = 1 * AlApp.main_metrics.density;
			
				if (PrefManager.isEink0())
					fontParam.shadow *= 1.5f;
				
				if (fontParam.shadow < 1) fontParam.shadow = 1;
				if (fontParam.shadow > 3) fontParam.shadow = 3;

				p.setShadowLayer(1.5f, fontParam.shadow, fontParam.shadow, ProfileManager.getColor(19, true));
			}
			else
				switch (ProfileManager.getFontWeight(textSize1)) {
				case 1:
					p.setShadowLayer(0.03f, 0, 0, p.getColor());
					break;
				case 2:
					p.setShadowLayer(0.07f, 0, 0, p.getColor());
					break;
				case 3:
					p.setShadowLayer(0.11f, 0, 0, p.getColor());
					break;
				case 4:
					p.setShadowLayer(0.17f, 0, 0, p.getColor());
					break;
				case 5:
					p.setShadowLayer(0.25f, 0, 0, p.getColor());
					break;
				case 6:
					p.setShadowLayer(0.40f, 0, 0, p.getColor());
					break;
				case 7:
					p.setShadowLayer(0.65f, 0, 0, p.getColor());
					break;
				default:
					p.clearShadowLayer();
					break;
				}
		}
	}
	
	/**
	 * Returns the file path of the style-0 font, or "none" for a built-in family, an unknown name
	 * or an entry without files. Slot 0 is preferred; otherwise the loop keeps the last non-null
	 * of slots 1 and 2, so italic wins over bold and slot 3 is never used.
	 */
	public static String getTextFontPath() {
		
		String name = ProfileManager.getFontName(0);		
		if (name.equalsIgnoreCase("sans-serif")) return "none";
		if (name.equalsIgnoreCase("serif")) return "none";
		if (name.equalsIgnoreCase("monospace")) return "none";

		for (int i = 3; i < allfonts.size(); i++) {
			FontInfo info = allfonts.get(i);
			if (info.aName.equalsIgnoreCase(name)) {
				File ff = info.aFile[0];
				if (ff == null)
					for (int j = 0; j < 3; j++) 
						if (info.aFile[j] != null) ff = info.aFile[j];
				if (ff != null)
					return ff.getAbsolutePath();
			}
		}
		return "none";
	}

	/**
	 * Builds a preview Typeface. Built-ins come from Typeface.create; scanned fonts use the same
	 * file choice as getTextFontPath. The result is null for an unknown name, an entry with no
	 * file, or a file that fails to load.
	 */
	public static Typeface getExample(String name) {
		name = name.toLowerCase();

		if (name.equalsIgnoreCase("sans-serif")) return Typeface.create(name, Typeface.NORMAL);
		if (name.equalsIgnoreCase("serif")) return Typeface.create(name, Typeface.NORMAL);
		if (name.equalsIgnoreCase("monospace")) return Typeface.create(name, Typeface.NORMAL);
		
		for (int i = 3; i < allfonts.size(); i++) {
			FontInfo info = allfonts.get(i);
			if (info.aName.equalsIgnoreCase(name)) {
				File ff = info.aFile[0];
				if (ff == null)
					for (int j = 0; j < 3; j++) 
						if (info.aFile[j] != null) ff = info.aFile[j];
				if (ff != null)
					try {
						return Typeface.createFromFile(ff);
					}
					catch (Exception e) {
						Log.e("font create", ff.getPath());
						return null;
					}
				else return null;
			}
		}
		return null;
	}

	/**
	 * The effective style pp1 combines the requested bits with profile bold and italic: OR when
	 * styleSumm is set, XOR otherwise, so requesting bold on a bold profile style gives regular.
	 * Serif uses the real style, sans-serif real bold with emulated italic, and monospace emulates
	 * both.
	 */
	private static MyTypefaces addTPF(long val) {
		boolean emul_bold = false;
		boolean emul_italic = false;
		
		int textSize1 = (int) ((val & 0x7000000L) >> 24);
		long pp1 = val & 3;

		pp1 = (PrefManager.styleSumm) ? (pp1 | (ProfileManager.getFontBold(textSize1) ? 1 : 0) | (ProfileManager.getFontItalic(textSize1) ? 2 : 0)) : pp1 ^ ((ProfileManager.getFontBold(textSize1) ? 1 : 0) | (ProfileManager.getFontItalic(textSize1) ? 2 : 0));
		
		String fontName = ProfileManager.getFontName(textSize1).toLowerCase();
		
		if (fontName.equalsIgnoreCase("serif")) {
			MyTypefaces ret = new MyTypefaces();
			ret.tpf = Typeface.create(fontName, (int) pp1);
			ret.emul_bold = false;
			ret.emul_italic = false;
			return ret;
		}
		
		if (fontName.equalsIgnoreCase("sans-serif")) {
			MyTypefaces ret = new MyTypefaces();
			ret.tpf = Typeface.create(fontName, (int) pp1 & 1);
			ret.emul_bold = false;
			ret.emul_italic = ((pp1 & 2) != 0) ? true : false;
			return ret;
		}
		
	
		if (fontName.equalsIgnoreCase("monospace")) {
			MyTypefaces ret = new MyTypefaces();
			ret.tpf = Typeface.create(fontName, Typeface.NORMAL);
			ret.emul_italic = ((pp1 & 2) != 0) ? true : false;
			ret.emul_bold = ((pp1 & 1) != 0) ? true : false;
			return ret;
		}
		
		File ret1 = null;

		for (int i = 3; i < allfonts.size(); i++) {
			FontInfo info = allfonts.get(i);
			if (info.aName.equalsIgnoreCase(fontName)) {
				// pick the closest face file and emulate what it lacks
				switch ((int) pp1) {
				case 0:
					ret1 = info.aFile[0];
					if (ret1 == null) {
						if (info.aFile[1] != null)
							ret1 = info.aFile[1];
						else {
							if (info.aFile[2] != null)
								ret1 = info.aFile[2];
							else
								ret1 = info.aFile[3];
						}
					}
					break;

				case 1:
					ret1 = info.aFile[1];
					if (ret1 == null) {
						if (info.aFile[0] != null) {
							ret1 = info.aFile[0];
							emul_bold = true;
						}
						else {
							if (info.aFile[3] != null) {
								ret1 = info.aFile[3];
							}
							else {
								ret1 = info.aFile[2];
								emul_bold = true;
							}
						}
					}
					break;

				case 2:
					ret1 = info.aFile[2];
					if (ret1 == null) {
						if (info.aFile[0] != null) {
							ret1 = info.aFile[0];
							emul_italic = true;
						}
						else
						{
							if (info.aFile[3] != null) {
								ret1 = info.aFile[3];
							}
							else {
								ret1 = info.aFile[1];
								emul_italic = true;
							}
						}
					}
					break;
				case 3:
					ret1 = info.aFile[3];
					if (ret1 == null) {
						if (info.aFile[2] != null) {
							ret1 = info.aFile[2];
							emul_bold = true;
						} else
							if (info.aFile[1] != null) {
								ret1 = info.aFile[1];
								emul_italic = true;
							}
							else
							{
								ret1 = info.aFile[0];
								emul_bold = true;
								emul_italic = true;
							}
					}
					break;
				default:
					break;
				}

				// Any remaining gap takes the first non-null slot, without emulation.
				if (ret1 == null) {
					for (int j = 0; j < 4; j++) {
						if (info.aFile[j] != null) {
							ret1 = info.aFile[j];
							break;
						}
					}
				}

				
				try {
					if (ret1 != null) {
	
						MyTypefaces ret = new MyTypefaces();
						
						ret.tpf = Typeface.createFromFile(ret1);
						ret.emul_bold = emul_bold;
						ret.emul_italic = emul_italic;
						
						if (ret.tpf != null)
							return ret;
					}
				} catch (Exception ee) {
					ee.printStackTrace();
				}
				// A matching entry ends the search even when its file failed to load, so the serif
				// fallback below is used.
				break;
			}
		}

		MyTypefaces ret = new MyTypefaces();
		ret.tpf = Typeface.create("serif", (int) pp1);
		ret.emul_bold = false;
		ret.emul_italic = false;
		return ret;
	}

	/**
	 * Masks val to the cache key, so values that differ only in size, color or other bits share
	 * one Typeface.
	 */
	private final static MyTypefaces getTPF(long val) {
		val &= 0x7000003L;
		MyTypefaces ret = collTPF.get(val);
		if (ret == null)
		{
			ret = addTPF(val);
			collTPF.put(val, ret);
		}
		return ret;
	}


	/**
	 * Index of the named entry, case-insensitive, or -1 for a null or unknown name.
	 */
	public static final int getFontIndex(String name) {
		if (name == null) return -1;
	
		for (int i = 0; i < allfonts.size(); i++) {
			FontInfo info = allfonts.get(i);
			if (info.aName.equalsIgnoreCase(name)) return i; 
		}
		
		return -1;
	}

	/**
	 * Returns the next name, wrapping to the first entry. A null or unknown name counts as index
	 * 0, so the result is the entry at index 1 when the list has more than one.
	 */
	public static String setNextFont(String name) {
		FontInfo info;
		int currnum = getFontIndex(name);
		if (currnum == -1) currnum = 0;
		if (currnum != -1) {
			if ((currnum + 1) < allfonts.size())
				currnum = currnum + 1;
			else
				currnum = 0;
			
			info = allfonts.get(currnum);
			
			if (info != null) return info.aName;
		}

		return null;
	}
	
	/**
	 * Returns the previous name, wrapping from the first entry to the last; unlike setNextFont, a
	 * null or unknown name yields null.
	 */
	public static String setPrevFont(String name) {
		FontInfo info;
		int currnum = getFontIndex(name);
		if (currnum != -1) {
			if ((currnum - 1) >= 0)
				currnum = currnum - 1;
			else
				currnum = allfonts.size() - 1;
			
			info = allfonts.get(currnum);
			
			if (info != null) return info.aName;
		}

		return null;
	}	


}
