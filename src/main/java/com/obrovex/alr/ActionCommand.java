/*
 * Command catalogue for reader actions. Each COMMAND_ code from 0 to 105 indexes three parallel
 * tables: allName for a label string, allImage for a toolbar drawable, and allAction for the code
 * packed together with IS_ flag bits. getCommandFlag reads those bits for one command, and
 * isNeedAPI hides commands that the current device or input cannot use. getCount and
 * getCountWithImage count the entries that pass isNeedAPI, so callers can size lists before
 * filling them in the same order.
 */
package com.obrovex.alr;

import com.obrovex.alreader.R;

public class ActionCommand {
	/**
	 * Codes are positions in the three tables below, so adding a command means adding a row at
	 * that index in allName, allImage and allAction, with the code in the low byte of its
	 * allAction entry.
	 */
	public static final int COMMAND_UNKNOWN          =	0x00000000;
	public static final int COMMAND_OPENBOOK         =	0x00000001;
	public static final int COMMAND_OPTIONS          =	0x00000002;
	public static final int COMMAND_GOTO_FIND        =  0x00000003;
	public static final int COMMAND_SELECT           =	0x00000004;
	public static final int COMMAND_NEXTPROFILE      =	0x00000005;
	public static final int COMMAND_GOTO_CONTENT     =	0x00000006;
	public static final int COMMAND_FULLSCREEN       =	0x00000007;
	public static final int COMMAND_FILEINFO         =	0x00000008;
	public static final int COMMAND_GOTO_START       =	0x00000009;
	public static final int COMMAND_GOTO_END         =	0x0000000a;
	public static final int COMMAND_NEXTCONTENT      =	0x0000000b;
	public static final int COMMAND_PREVCONTENT      =	0x0000000c;
	public static final int COMMAND_SRCVIEW          =	0x0000000d;
	public static final int COMMAND_INCFONT          =	0x0000000e;
	public static final int COMMAND_DECFONT          =	0x0000000f;
	public static final int COMMAND_NEXTLINE         =	0x00000010;
	public static final int COMMAND_NEXTPAGE         =	0x00000011;
	public static final int COMMAND_PREVLINE         =	0x00000012;
	public static final int COMMAND_PREVPAGE         =	0x00000013;
	public static final int COMMAND_INCBRIGHT        =	0x00000014;
	public static final int COMMAND_DECBRIGHT        =	0x00000015;
	public static final int COMMAND_ROTATE           =	0x00000016;
	public static final int COMMAND_OPENMENU         =	0x00000017;
	public static final int COMMAND_NEXT10PAGE       =	0x00000018;
	public static final int COMMAND_PREV10PAGE       =	0x00000019;
	public static final int COMMAND_NEXTPOSITION     =	0x0000001a;
	public static final int COMMAND_PREVPOSITION     =	0x0000001b;
	public static final int COMMAND_INCINTERLINE     =	0x0000001c;
	public static final int COMMAND_DECINTERLINE     =	0x0000001d;
	public static final int COMMAND_BACKAPPLICATION  =	0x0000001e;
	public static final int COMMAND_GOTO_PERCENT     =	0x0000001f;
	public static final int COMMAND_DEL_FILES        =	0x00000020;
	public static final int COMMAND_QUIT             =	0x00000021;
	public static final int COMMAND_BORDER_BACKLIGHT =	0x00000022;
	public static final int COMMAND_BORDER_FONT      =	0x00000023;
	public static final int COMMAND_BORDER_LINE      =	0x00000024;
	public static final int COMMAND_BACKUP           =	0x00000025;
	public static final int COMMAND_BACKLIGHT_ONOFF  =	0x00000026;
	public static final int COMMAND_LOCKTOUCH        =	0x00000027;
	public static final int COMMAND_PREVPROFILE      =	0x00000028;
	public static final int COMMAND_GOTO_FINDNEXT0   =	0x00000029;
	public static final int COMMAND_SAVETXT          =	0x0000002a;
	public static final int COMMAND_SAVEHTML         =	0x0000002b;
	public static final int COMMAND_EDIT             =	0x0000002c;
	public static final int COMMAND_EXTERNALDICT     =	0x0000002d;
	public static final int COMMAND_DICTIONARY       =	0x0000002e;
	public static final int COMMAND_BORDER_GAMMA     =	0x0000002f;
	public static final int COMMAND_BORDER_WEIGHT    =	0x00000030;
	public static final int COMMAND_INCGAMMA         =	0x00000031;
	public static final int COMMAND_DECGAMMA         =	0x00000032;
	public static final int COMMAND_INCWEIGHT        =	0x00000033;
	public static final int COMMAND_DECWEIGHT        =	0x00000034;
	public static final int COMMAND_UNPACK           =	0x00000035;
	public static final int COMMAND_AS               = 	0x00000036;
	public static final int COMMAND_STATUSONOFF      =	0x00000037;
	public static final int COMMAND_INCWIDTH         = 	0x00000038;
	public static final int COMMAND_DECWIDTH         = 	0x00000039;
	public static final int COMMAND_BORDER_WIDTH     = 	0x0000003a;
	public static final int COMMAND_RECENTFILES      = 	0x0000003b;
	public static final int COMMAND_ADDCITE          = 	0x0000003c;
	public static final int COMMAND_ADDBOOKMARK0     = 	0x0000003d;
	public static final int COMMAND_ADDCHORTCUT      = 	0x0000003e;
	public static final int COMMAND_VIEWBOOKMARK     = 	0x0000003f;
	public static final int COMMAND_ADDBOOKMARK1     = 	0x00000040;
	public static final int COMMAND_ADDQUICKBOOKMARK0= 	0x00000041;
	public static final int COMMAND_BUTTONONOFF      = 	0x00000042;
	public static final int COMMAND_OPENNEWFILE      = 	0x00000043;
	public static final int COMMAND_OPENFAVOR        = 	0x00000044;
	public static final int COMMAND_OPENLIBRARY      = 	0x00000045;
	public static final int COMMAND_OPENNETWORK      = 	0x00000046;
	public static final int COMMAND_OPENMENUACTION   = 	0x00000047;
	public static final int COMMAND_FILESACTIONADDON = 	0x00000048;
	public static final int COMMAND_CHANGECODEPAGE   = 	0x00000049;
	public static final int COMMAND_ADDFAVOR         = 	0x0000004a;
	public static final int COMMAND_NETSYNCONOFF     = 	0x0000004b;
	public static final int COMMAND_FULLOPTIONS      = 	0x0000004c;
	public static final int COMMAND_BOOKPROPERTY     = 	0x0000004d;
	public static final int COMMAND_CHANGETUNE       = 	0x0000004e;
	public static final int COMMAND_ROTATE_0         = 	0x0000004f;
	public static final int COMMAND_ROTATE_90        = 	0x00000050;
	public static final int COMMAND_ROTATE_180       = 	0x00000051;
	public static final int COMMAND_ROTATE_270       = 	0x00000052;
	/**
	 * Declarations here are not in numeric order (0x5b sits before 0x56); table rows follow the
	 * numeric value, not this listing.
	 */
	public static final int COMMAND_TTS              = 	0x0000005b;
	public static final int COMMAND_TOGGLEBOLD       = 	0x00000056;
	public static final int COMMAND_INTERLINE_NORMAL = 	0x00000053;	
	public static final int COMMAND_INTERLINE_BIG    = 	0x00000054;
	public static final int COMMAND_INTERLINE_SMALL  = 	0x00000055;
	public static final int COMMAND_CHANGEFONT       = 	0x00000057;
	public static final int COMMAND_SET_ONEPAGE      = 	0x00000058;
	public static final int COMMAND_SET_TWOPAGE      = 	0x00000059;
	public static final int COMMAND_SETEINKREFRESH   = 	0x0000005a;
	public static final int COMMAND_TTS_WO_REQUEST   = 	0x0000006a; 
	public static final int COMMAND_TOGGLEBOOKMARK   = 	0x0000005c;
	public static final int COMMAND_NEXTFONT         = 	0x0000005d;
	public static final int COMMAND_GOTO_NAVIGATION  = 	0x0000005e; 
	public static final int COMMAND_PAGECOUNT        = 	0x0000005f;
	public static final int COMMAND_TOP_AUTHOR       = 	0x00000060;
	public static final int COMMAND_HELP             = 	0x00000061;
	public static final int COMMAND_TOGGLEITALIC     = 	0x00000062;
	public static final int COMMAND_MARGINSMALL      = 	0x00000063;
	public static final int COMMAND_MARGINNORMAL     = 	0x00000064;
	public static final int COMMAND_MARGINBIG        = 	0x00000065;
	public static final int COMMAND_ROTATE_SYSTEM    = 	0x00000066;
	public static final int COMMAND_TOP_BOOK         = 	0x00000067;
	public static final int COMMAND_MANUALSYNC       = 	0x00000068;
	public static final int COMMAND_OPENPREVBOOK     = 	0x00000069;
	
	
	public static final int	MODE_DEFAULT =	0;
	public static final int	MODE_SHORTCUT =	2;
	public static final int	MODE_SHORTTAPZONE = 3;
	public static final int	MODE_LONGTAPZONE =	4;
	
	/**
	 * Single-bit flags from 0x0100 to 0x8000 lie above the low byte, so code & 255 recovers the
	 * command and codes up to 255 fit. For example, NEXTLINE is
	 * 0x8000|0x2000|0x1000|0x0800|0x0400|16 = 0xBC10. IS_GOTO is set only on row 3 and IS_ACTION
	 * only on row 4.
	 */
	public static final int IS_ACTION	=	0x0100;
	public static final int IS_GOTO	=		0x0200;
	/**
	 * IS_PEREAT is set on the four line and page steps, rows 16 to 19, and on no other row.
	 */
	public static final int IS_PEREAT	=	0x0400;
	/**
	 * The rows that have IS_KEY without IS_SLIDE are 8, 71 and 79 to 82.
	 */
	public static final int IS_KEY    =		0x0800;
	/**
	 * IS_SLIDE_REPEAT marks stepping commands such as font size, brightness, interline, gamma,
	 * weight and width, and every IS_BORDER row except 0.
	 */
	public static final int IS_SLIDE_REPEAT = 0x1000;
	public static final int IS_SLIDE =		0x2000;
	/**
	 * Rows 34, 35, 36, 47, 48 and 58 carry IS_BORDER without IS_SLIDE or IS_KEY, so they match
	 * only the border type.
	 */
	public static final int IS_BORDER =		0x4000;
	/**
	 * IS_HEIGHT is the highest bit used; only the two line-step rows, 16 and 18, carry it.
	 */
	public static final int IS_HEIGHT =		0x8000;
	
		
	/**
	 * Label per command, indexed by code, so its order must match the code values. Some codes
	 * share a label, such as the two add-bookmark rows 61 and 64, several use R.string.empty, and
	 * row 45 reuses the none label.
	 */
	public static final int[] allName = {
		R.string.mainmenu_action_none,
		R.string.command_openfile,
		R.string.mainmenu_options,
		R.string.mainmenu_goto_find,
		R.string.mainmenu_action_select,
		R.string.command_next_profile,
		R.string.mainmenu_goto_content,
		R.string.mainmenu_action_fullscreen,
		R.string.command_info,
		R.string.mainmenu_goto_start,
		R.string.mainmenu_goto_end,
		R.string.mainmenu_goto_nextcontent,
		R.string.mainmenu_goto_prevcontent,
		R.string.command_srcview,
		R.string.mainmenu_action_incfont,
		R.string.mainmenu_action_decfont,
		R.string.action_nextline,
		R.string.action_nextpage,
		R.string.action_prevline,
		R.string.action_prevpage,
		R.string.action_incbright,
		R.string.action_decbright,
		R.string.mainmenu_action_rotate,
		R.string.action_openmenu,
		R.string.action_next10page,
		R.string.action_prev10page,
		R.string.action_nextposition,
		R.string.action_prevposition,
		R.string.action_incinterline,
		R.string.action_decinterline,
		R.string.action_backapplication,
		R.string.action_gotopercent,
		R.string.mainmenu_action_deletefile,
		R.string.mainmenu_action_quit,
		R.string.command_border_backlight,
		R.string.command_border_font,
		R.string.command_border_interlines,
		R.string.backup_main_title,
		R.string.command_backlight_onoff,
		R.string.command_lock_touch,
		R.string.command_prev_profile,
		R.string.mainmenu_goto_findnext,
        R.string.command_savetxt,
        R.string.command_savehtml,
        R.string.command_edit,
        R.string.mainmenu_action_none,
        R.string.mainmenu_dictionary,
        R.string.optuser_screen_gamma,
        R.string.optfont_weigth,
        R.string.action_incgamma,
        R.string.action_decgamma,
        R.string.action_incweight,
        R.string.action_decweight,
        R.string.command_unpack,
        R.string.mainmenu_as,
        R.string.command_statusonoff,
        R.string.command_incwidth,
        R.string.command_decwidth,
        R.string.command_borderwidth,
        R.string.command_recentfiles,
        R.string.textmenu_addcite,
        R.string.textmenu_addbookmark,
        R.string.command_addshortcut,
        R.string.command_viewbookmark,
        R.string.textmenu_addbookmark,
        R.string.command_addquickbookmark,
        R.string.command_buttononoff,
        R.string.dialogopen_file,
        R.string.dialogopen_favor,
        R.string.dialogopen_library,
        R.string.dialogopen_odps,
        R.string.command_openmenuaction,
        R.string.command_addonfile,
        R.string.infobtn_reopen,
        R.string.propertymenu_favor,
        R.string.command_syncnetonoff,
        R.string.empty,
        R.string.openfilemenu_propertyfile,
        R.string.empty,
        R.string.command_rotate_0,
        R.string.command_rotate_90,
        R.string.command_rotate_180,
        R.string.command_rotate_270,
        R.string.empty,
        R.string.empty,
        R.string.empty,
        R.string.optfont_bold,
        R.string.quick_fontface,
        R.string.empty,
        R.string.empty,
        R.string.empty,
        R.string.command_tts,
        R.string.command_actionbookmark,
    	R.string.command_nextfontface,
    	R.string.command_gotonavigation,
    	R.string.command_pagecount,
    	R.string.command_viewtopauthor,
    	R.string.action_help,
    	R.string.optfont_italic,
    	R.string.margin_small,
    	R.string.margin_normal,
    	R.string.margin_big,
    	R.string.command_rotate_system,
    	R.string.command_viewtopbook,
    	R.string.command_manualsync, 
    	R.string.command_openprevbook
    	};

	/**
	 * True only when every bit of flag is set for command name; for example, name 16 (0xBC10)
	 * gives true with IS_PEREAT and false with IS_ACTION. A flag of 0 always gives true, and a
	 * name outside 0..105 throws ArrayIndexOutOfBoundsException.
	 */
	public static final boolean getCommandFlag(int name, int flag) {
		return (allAction[name] & flag) == flag;
	}	
	/**
	 * Drawable per command in the same index order; 0 marks a command without an icon, and index 0
	 * holds -1 instead of a resource. getCountWithImage treats any non-zero value as an icon.
	 */
	public static final int[] allImage = {
		-1,
		R.drawable.tb001,
		R.drawable.tb002,
		R.drawable.tb003,
		R.drawable.tb004,
		R.drawable.tb005,
		R.drawable.tb006,
		R.drawable.tb007,
		0,
		0,
		0,
		R.drawable.tb011,
		R.drawable.tb012,
		0,
		R.drawable.tb014,
		R.drawable.tb015,
		0,
		R.drawable.tb017,
		0,
		R.drawable.tb019,
		0,
		0,
		R.drawable.tb022,
		R.drawable.tb023,
		0,
		0,
		R.drawable.tb026,
		R.drawable.tb027,
		0,
		0,
		R.drawable.tb030,
		R.drawable.tb031,
		0,
		R.drawable.tb033,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		R.drawable.tb044,
		0,
		R.drawable.tb046,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		R.drawable.tb054,
		0,
		0,
		0,
		0,
		R.drawable.tb059,
		R.drawable.tb060,
		R.drawable.tb061,
		0,
		R.drawable.tb063,
		0,
		0,
		0,
		R.drawable.tb067,
		R.drawable.tb068,
		R.drawable.tb069,
		R.drawable.tb070,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		R.drawable.tb022a,
		R.drawable.tb022b,
		R.drawable.tb022c,
		R.drawable.tb022d,
		0,
		0,
		0,
		R.drawable.tb086,
		R.drawable.tb087,
		0,
		0,
		0,
		R.drawable.tb091,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		R.drawable.tb022e,
		0,
		R.drawable.il016,
		0};
	
	
	/**
	 * Packed entry per command, whose low byte equals its index and whose upper bits are IS_
	 * flags. Rows with no flag, such as 13, 32 or 37, match no IS_ type in getCount or in list
	 * filters that use the same test.
	 */
	public static final int[] allAction = {
		IS_BORDER | IS_SLIDE | IS_KEY | 0,
		IS_SLIDE | IS_KEY | 1,
		IS_SLIDE | IS_KEY | 2,
		IS_SLIDE | IS_KEY | IS_GOTO | 3,
		IS_SLIDE | IS_KEY | IS_ACTION | 4,
		IS_SLIDE | IS_KEY | 5,
		IS_SLIDE | IS_KEY | 6,
		IS_SLIDE | IS_KEY | 7,
		IS_KEY | 8,
		IS_SLIDE | IS_KEY | 9,
		IS_SLIDE | IS_KEY | 10,
		IS_SLIDE | IS_KEY | 11,
		IS_SLIDE | IS_KEY | 12,
		13,
		IS_SLIDE | IS_SLIDE_REPEAT | IS_KEY | 14,
		IS_SLIDE | IS_SLIDE_REPEAT | IS_KEY | 15,
		IS_HEIGHT | IS_SLIDE | IS_SLIDE_REPEAT | IS_KEY | IS_PEREAT | 16,
		IS_SLIDE | IS_KEY | IS_PEREAT | 17,
		IS_HEIGHT | IS_SLIDE | IS_SLIDE_REPEAT | IS_KEY | IS_PEREAT | 18,
		IS_SLIDE | IS_KEY | IS_PEREAT | 19,
		IS_SLIDE | IS_SLIDE_REPEAT | IS_KEY | 20,
		IS_SLIDE | IS_SLIDE_REPEAT | IS_KEY | 21,
		IS_SLIDE | IS_KEY | 22,
		IS_SLIDE | IS_KEY | 23,
		IS_SLIDE | IS_KEY | 24,
		IS_SLIDE | IS_KEY | 25,
		IS_SLIDE | IS_KEY | 26,
		IS_SLIDE | IS_KEY | 27,
		IS_SLIDE | IS_SLIDE_REPEAT | IS_KEY | 28,
		IS_SLIDE | IS_SLIDE_REPEAT | IS_KEY | 29,
		IS_SLIDE | IS_KEY | 30,
		IS_SLIDE | IS_KEY | 31,
		32,
		IS_SLIDE | IS_KEY | 33,
		IS_BORDER | IS_SLIDE_REPEAT | 34,
		IS_BORDER | IS_SLIDE_REPEAT | 35,
		IS_BORDER | IS_SLIDE_REPEAT | 36,
		37,
		IS_SLIDE | IS_KEY | 38,
		IS_SLIDE | IS_KEY | 39,
		IS_SLIDE | IS_KEY | 40,
		41,
		IS_SLIDE | IS_KEY | 42,
		IS_SLIDE | IS_KEY | 43,
		IS_SLIDE | IS_KEY | 44,
		45,
		IS_SLIDE | IS_KEY | 46,
		IS_BORDER | IS_SLIDE_REPEAT | 47,
		IS_BORDER | IS_SLIDE_REPEAT | 48,
		IS_SLIDE | IS_SLIDE_REPEAT | IS_KEY | 49,
		IS_SLIDE | IS_SLIDE_REPEAT | IS_KEY | 50,
		IS_SLIDE | IS_SLIDE_REPEAT | IS_KEY | 51,
		IS_SLIDE | IS_SLIDE_REPEAT | IS_KEY | 52,
		53,
		IS_SLIDE | IS_KEY | 54,
		IS_SLIDE | IS_KEY | 55,
		IS_SLIDE | IS_SLIDE_REPEAT | IS_KEY | 56,
		IS_SLIDE | IS_SLIDE_REPEAT | IS_KEY | 57,
		IS_BORDER | IS_SLIDE_REPEAT | 58,
		IS_SLIDE | IS_KEY | 59,
		IS_SLIDE | IS_KEY | 60,
		IS_SLIDE | IS_KEY | 61,
		IS_SLIDE | IS_KEY | 62,
		IS_SLIDE | IS_KEY | 63,
		64,
		IS_SLIDE | IS_KEY | 65,
		IS_SLIDE | IS_KEY | 66,
		IS_SLIDE | IS_KEY | 67,
		IS_SLIDE | IS_KEY | 68,
		IS_SLIDE | IS_KEY | 69,
		IS_SLIDE | IS_KEY | 70,
		IS_KEY | 71,
		72,
		73,
		IS_SLIDE | IS_KEY | 74,
		IS_SLIDE | IS_KEY | 75,
		76,
		IS_SLIDE | IS_KEY | 77,
		78,
		IS_KEY | 79,
		IS_KEY | 80,
		IS_KEY | 81,
		IS_KEY | 82,
		83,
		84,
		85,
		IS_SLIDE | IS_KEY | 86,
		87,
		88,
		89,
		90,
		IS_SLIDE | IS_KEY | 91,
		IS_SLIDE | IS_KEY | 92,
		IS_SLIDE | IS_KEY | 93,
		94,
		95,
		96,
		97,
		98,
		99,
		100,
		101,
		102,
		103,
		IS_SLIDE | IS_KEY | 104,
		IS_SLIDE | IS_KEY | 105};

	
	/**
	 * Counts command 0 up front through k = 1, then each later command with a non-zero image that
	 * passes isNeedAPI. The loop runs over allAction's length but reads allImage, so both tables
	 * must stay the same length.
	 */
	public static final int getCountWithImage() {
		int	k = 1;
		
		for (int i = 1; i < allAction.length; i++)
			if (allImage[i] != 0 && isNeedAPI(allAction[i])) k++;
		return k;
	}
	/**
	 * Accepts either a bare code or a packed allAction entry and returns whether the command
	 * should be offered, based on the device type from AlApp.isDevice0 and on the is_backlight and
	 * is_touch flags.
	 */
	public static final boolean isNeedAPI(int k) {
		// A device type of zero skips all device checks and goes straight to the touch test at the
		// end.
		if (AlApp.isDevice0() != 0) {
			// Strips the IS_ bits so the equality tests see only the code; for example, 0x3814
			// becomes 20, COMMAND_INCBRIGHT.
			k &= 255;
			if (k == COMMAND_INCBRIGHT || k == COMMAND_DECBRIGHT || k == COMMAND_BORDER_BACKLIGHT) {
				// only these device types have a controllable backlight
				if (AlApp.isDevice0() == 3 || AlApp.isDevice0() == 8 ||
				   AlApp.isDevice0() == 6 || AlApp.isDevice0() == 7 ||
				   AlApp.isDevice0() == 10)
					return AlApp.is_backlight;
				else
				   return false;
			} else if	(
		    	k == COMMAND_BACKLIGHT_ONOFF || k == COMMAND_ADDCHORTCUT) {
					// Backlight on/off and add-shortcut are hidden on any non-zero device type.
					return false;
			}

		}

		 // Masking again covers the zero-device path, where k was not reduced; for example, 0x2827
		 // gives 39, COMMAND_LOCKTOUCH, which is hidden when is_touch is false. All other codes
		 // are shown.
		 return AlApp.is_touch ? true : (k&255) != COMMAND_LOCKTOUCH;
	}

	
	/**
	 * Counts commands with at least one bit of type set that pass isNeedAPI, unlike
	 * getCommandFlag, which needs all bits. For example, IS_BORDER matches rows 0, 34, 35, 36, 47,
	 * 48 and 58, giving 7, or 6 where isNeedAPI hides the backlight border.
	 */
	public static final int getCount(int type) {
		int	k = 0;
		
		for (int i = 0; i < allAction.length; i++)
			if ((allAction[i] & type) != 0 && isNeedAPI(allAction[i])) k++;
		
		return k;
	}
	
}
