package com.obrovex.formats;

import android.util.Log;

import com.obrovex.enjine.AlFiles;

import java.util.ArrayList;
import java.util.HashMap;

public class UFB3 extends UHTML_PARS {

	private static HashMap<String, Boolean> arr_usedlink 		= new HashMap<>(0);


	public UFB3(AlFiles aFiles) {
		super(aFiles);
		ident = "FB3";
		canChangeCodePage = false;
		isEditAndView = 1;

		arr_usedlink.clear();
	}


	@Override
	public void openFormat(int oFile, int need_close) {
		Log.i("open file " + ident, "start");

		isOpened = true;

		size = 0;
		autoCodePage0 = false;

		parser_position = 0;
		use_cpR = 65001;
		setCodePage0(use_cpR, false, -1);
		state_parser = 17;
		state_skipped_flag = true;
		Parser(parser_position, real_file_size);

		isOpened = false;

		Log.i("open file " + ident, "stop");
	}

	/* prepare */

	@Override
	protected void customFormatPrepare() {
		try {
			if (lnk != null) {
				AlLink link;

				for (int i = lnk.size() - 1; i >= 0; i--) {
					link = lnk.get(i);
					if (link.iType == 1 && link.name != null && arr_usedlink.get(link.name) == null)
						lnk.remove(i);
				}
			}
			arr_usedlink.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.customFormatPrepare();
	}

	/* parser */

	private int active_file01 = 4095;

	@Override
	protected void doSpecialGetParagraph(long par, int prev, long[] flags, int[] speceffects) {
		Paragraph = par;

		state_parser = 0;

		int cp = (prev & 0x80000000) != 0 ? -1 : prev & 0xffff;

		active_file01 = (prev >> 16) & 0x00000fff;

		if (cp != use_cpR) {
			setCodePage0(cp, false, 65001);
		}

		state_skipped_flag = (prev & 0x10000000) != 0;
		state_code_flag = (prev & 0x20000000) != 0;

	}

	@Override
	protected void formatAddonInt() {
		pariType = Paragraph;

		parAddon = 0x8000ffff & use_cpR;
		parAddon += (active_file01 & 0x00000fff) << 16;

		if (state_skipped_flag)
			parAddon += 0x10000000;

		if (state_code_flag)
			parAddon += 0x20000000;

	}

	@Override
	public final boolean isNeedAttribute(int nameid) {
		// cases are hash codes of the attribute names
		switch (nameid) {
		case -1882631503:
		case -1413299531:
		case -1034364087:
		case -880905839:
		case 3355:
		case 114148:
		case 116513:
		case 3211051:
		case 3321850:
		case 3373707:
		case 3387378:
		case 3575610:
		case 92903173:
		case 96620249:
		case 100061592:
		case 110371416:
		case 739074380:
		case 785670158:
		case 951530617:
		case 1711222099:
			return true;
		default:
			return super.isNeedAttribute(nameid);
		}
	}

	private HashMap<String,String>			allId 		= new HashMap<>();


	private void addRelationShip() {
		switch (active_file01) {
		case 0:
			String key0 = getATTRValue(3575610);
			String val0 = getATTRValue(-880905839);

			if (key0 != null && key0.contentEquals("http://schemas.openxmlformats.org/package/2006/relationships/metadata/thumbnail") && val0 != null && val0.length() > 0 && val0.indexOf(':') == -1)
				coverName = aFiles.getRealExternalFileName("/", val0);
			break;
		case 1:
			String key1 = getATTRValue(3355);
			String val1 = getATTRValue(-880905839);

			if (key1 == null || val1 == null || key1.length() == 0 || val1.length() == 0) break;

			// relative targets point inside the package
			if (!val1.startsWith("http:") && !val1.startsWith("https:") && !val1.startsWith("ftp:") &&
				!val1.startsWith("file:") && !val1.startsWith("mailto:"))
				val1 = aFiles.getRealExternalFileName("/fb3/", val1);
			allId.put(key1, val1);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean addImages()
	{
		if (active_file01 < 3) return false;

		CharSequence key = getATTRValue(114148);
		if (key == null) key = getATTRValue(3355);

		CharSequence cc = null;
		if (key != null) {
			cc = allId.get(key.toString());
			if (cc != null) {
				cc = '\u0002' + cc.toString() + "\u0003";
				addTextFromTag((String) cc, false);
			}
		}

		return false;
	}

	String firstAuthor = null;
	String middleAuthor = null;
	String lastAuthor = null;

	public void addAuthor() {
		StringBuilder sb = new StringBuilder();
		if (lastAuthor != null)
			sb.append(lastAuthor.trim());
		if (firstAuthor != null) {
			if (sb.length() != 0) sb.append(' ');
			sb.append(firstAuthor.trim());
		}
		if (middleAuthor != null) {
			if (sb.length() != 0) sb.append(' ');
			sb.append(middleAuthor.trim());
		}

		if (sb.length() > 0) {
			if (book_authors == null) book_authors = new ArrayList<>();
			book_authors.add(sb.toString());
		}

		firstAuthor = null;
		middleAuthor = null;
		lastAuthor = null;
	}

	@Override
	public boolean addNotes() {
		CharSequence cc = getATTRValue(3211051);

		if (cc != null) {
			if (isOpened) {
				if (cc.length() > 1 && cc.charAt(0) == '#')
					arr_usedlink.put(cc.subSequence(1, cc.length()).toString(), true);
				else
					arr_usedlink.put(cc.toString(), true);
			}

			cc = '\u0001' + cc.toString() + "\u0004";
			addTextFromTag((String) cc, false);

			return true;
		}
		return false;
	}

	private int content_start = 0;
	private int section_count = 0;
	private void addTestContent(String name, int level) {
		if (name == null) return;

		name = name.trim();
		if (name.length() == 0) return;

		if ((Paragraph & 0x40000000000L) == 0)
			addContent(AlContent.addContent(name, content_start, level));
	}

	private boolean is_genre = false;
	private boolean is_title0 = false;
	private boolean is_author_1 = false;
	private boolean is_author_3 = false;
	private boolean is_author_2 = false;
	private boolean is_book_title = false;
	private boolean is_genreList = false;

	public void addGenre() {
			if (isOpened) {
				if (book_genres == null)
					book_genres = new ArrayList<>();
				book_genres.add(state_specialBuff.toString());
			}
	}

	public void addGenreStr(String genre) {
			if (isOpened) {
				if (book_genres == null)
					book_genres = new ArrayList<>();
				book_genres.add(genre);
			}
	}

	@Override
	public void addBookTitle() {
		if (book_title == null)
			book_title = state_specialBuff.toString().trim();
	}

	@Override
	public void setSpecialText(boolean isOn) {
		if (isOn) {
			state_special_flag = true;
			state_specialBuff.setLength(0);
		} else {
			if (is_author_1) {
			    firstAuthor = state_specialBuff.toString();
			    is_author_1 = false;
			} else if (is_author_2) {
			    middleAuthor = state_specialBuff.toString();
			    is_author_2 = false;
			} else if (is_author_3) {
			    lastAuthor = state_specialBuff.toString();
			    is_author_3 = false;
			} else
				if (is_genreList) {
				String[] gen = state_specialBuff.toString().split(" ");
				for (String aGen : gen) {
					addGenreStr(aGen);
				}
				is_genreList = false;
			} else if (is_genre) {
				if (isOpened)
					addGenre();
				is_genre = false;
			} else if (is_book_title) {
				if (isOpened) {
					addBookTitle();
					addTestContent(state_specialBuff.toString(), section_count);
				}
				is_book_title = false;
			} else if (is_title0) {
				addTestContent(state_specialBuff.toString(), section_count);
				is_title0 = false;
			}

			state_special_flag = false;
		}
	}

	@Override
	public boolean externPrepareTAG(int nameId) {
		String cc;

		if (active_file01 == 4 && isOpened) {
			cc = getATTRValue(3355);
			if (cc != null)
				addtestLink(cc);
		}

		// cases are hash codes of the tag names
		switch (nameId) {
		case -2012158909:
			if (html_tag_closed) {
				clearTextStyle(256);
			} else
			if (!html_tag_ended) {
				setTextStyle(256);
			}
			break;

		case -1867885268:
			if (active_file01 == 2) {
				if (html_tag_closed) {
					if ((Paragraph & ~0xfffffffL) == 805306368L) {
						addAuthor();
						clearParagraphStyle(536870912L);
					} else if ((Paragraph & ~0xfffffffL) == -2147483648L) {
						setSpecialText(false);
					}
				} else
				if (!html_tag_ended) {
					if ((Paragraph & ~0xfffffffL) == 268435456L) {
						cc = getATTRValue(3321850);
						if (cc != null && cc.toLowerCase().contentEquals("author")) {
							setParagraphStyle(536870912L);
						}
					} else if ((Paragraph & ~0xfffffffL) == -2147483648L) {
						is_genre = true;
						setSpecialText(true);
					}
				}
			}
			break;

		case -1824032374:
		case 93464956:
		case 382350310:
		case 384952326:
		case 1603019031:
			if (active_file01 == 2) {
				if (html_tag_closed) {
					if ((Paragraph & ~0xfffffffL) == -2147483648L)
						clearParagraphStyle(-2147483648L);
				} else
				if (!html_tag_ended && (Paragraph & ~0xfffffffL) == 0L) {
					setParagraphStyle(-2147483648L);
				}
			}
			break;

		case -1808160095:
		case -7649801:
			if (active_file01 == 2) {
				if (html_tag_closed) {
					if ((Paragraph & 0x10000000L) == 268435456L)
						clearParagraphStyle(268435456L);
				} else
				if (!html_tag_ended && (Paragraph & 0x10000000L) == 0L) {
					setParagraphStyle(268435456L);
				}
			}
			break;

		case -1555043537:
			if (html_tag_closed) {
				if (active_file01 == 2)
					state_skipped_flag = true;
				clearParagraphStyle(8796093022208L);
				newParagraph();
				newEmptyStyleParagraph();
			} else
			if (!html_tag_ended) {
				if (active_file01 == 2)
					state_skipped_flag = false;
				newParagraph();
				setParagraphStyle(8796093022208L);
			}
			break;

		case -1305639139:
			if (html_tag_closed) {
				active_file01 = 4095;
				if (isOpened) {
					closeOpenNotes();
					clearParagraphStyle(4398046511104L);
					newParagraph();
					setParagraphStyle(262144L);
				}
			} else
			if (!html_tag_ended) {
				try {
					active_file01 = Integer.parseInt(getATTRValue(-1882631503));
				} catch (Exception e) {
					active_file01 = 4095;
				}
				if (active_file01 == 1) {
					boolean saved_skipped = state_skipped_flag;
					if (isOpened) {
						state_skipped_flag = false;
						newParagraph();
						setParagraphStyle(274877906944L);
						addTextFromTag("\u0002*\u0003", false);
						newParagraph();
						state_skipped_flag = saved_skipped;
						clearParagraphStyle(274877906944L);
					} else if (coverName != null) {
						addTextFromTag("\u0002*\u0003", false);
					} else {
						addTextFromTag("\u00a0\u00a0\u00a0", false);
					}
				}
			}
			break;

		case -1105554316:
		case 3152:
			newParagraph();
			newEmptyTextParagraph();
			break;

		case -1026963764:
		case 115:
		case 117:
		case 104430:
			if (html_tag_closed) {
				clearTextStyle(32);
			} else
			if (!html_tag_ended) {
				setTextStyle(32);
			}
			break;

		case -972521773:
		case -891985998:
		case 99339:
			if (html_tag_closed) {
				clearTextStyle(64);
			} else
			if (!html_tag_ended) {
				setTextStyle(64);
			}
			break;

		case -892487179:
			if (html_tag_closed) {
				clearParagraphStyle(8589934592L);
				newParagraph();
			} else
			if (!html_tag_ended) {
				newParagraph();
				newEmptyStyleParagraph();
				setParagraphStyle(8589934592L);
			}
			break;

		case -891980137:
		case 98:
			if (html_tag_closed) {
				clearTextStyle(1);
			} else
			if (!html_tag_ended) {
				setTextStyle(1);
			}
			break;

		case -643941648:
			if (html_tag_closed) {
				clearParagraphStyle(17592186044416L);
				newParagraph();
				newEmptyStyleParagraph();
			} else
			if (!html_tag_ended) {
				newParagraph();
				setParagraphStyle(17592186044416L);
			}
			break;

		case -261851592:
			if (!html_tag_closed)
				addRelationShip();
			break;

		case -207161464:
		case 374896579:
		case 1966946146:
			if ((Paragraph & ~0xfffffffL) == 805306368L) {
				if (html_tag_closed) {
					setSpecialText(false);
				} else
				if (!html_tag_ended) {
					if (nameId == -207161464)
						is_author_1 = true;
					if (nameId == 374896579)
						is_author_2 = true;
					if (nameId == 1966946146)
						is_author_3 = true;
					setSpecialText(true);
				}
			}
			break;

		case -41282888:
		case 3029410:
			if (html_tag_closed) {
				closeOpenNotes();
				section_count = 0;
				clearParagraphStyle(4398046511104L);
				newParagraph();
				setParagraphStyle(262144L);
			} else
			if (!html_tag_ended) {
				section_count = 0;

				state_skipped_flag = false;
				newParagraph();
			}
			break;

		case 97:
		case 3387378:
			if (html_tag_closed) {
				if ((Paragraph & 4L) != 0)
					clearTextStyle(4);
			} else
			if (!html_tag_ended && addNotes())
				setTextStyle(4);
			break;

		case 105:
		case 3240:
		case 1189352828:
			if (html_tag_closed) {
				clearTextStyle(2);
			} else
			if (!html_tag_ended) {
				setTextStyle(2);
			}
			break;

		case 112:
			newParagraph();
			break;

		case 118:
			if (html_tag_closed) {
				clearParagraphStyle(137438953472L);
			} else
			if (!html_tag_ended) {
				newParagraph();
				setParagraphStyle(137438953472L);
			} else {
				newParagraph();
			}
			break;

		case 3453:
			if (html_tag_closed) {
				newParagraph();
			} else
			if (!html_tag_ended) {
				newParagraph();
			}
			break;

		case 3549:
		case 3735:
			if (html_tag_closed) {
				decULNumber();
			} else
			if (!html_tag_ended) {
				incULNumber();
			}
			break;

		case 3696:
		case 3700:
		case 3710:
		case 110115790:
			newParagraph();
			break;

		case 99473:
			if (!html_tag_closed) {
				if (!html_tag_ended) {
				}
			}
			break;

		case 104387:
			if (!html_tag_closed)
				addImages();
			break;

		case 111267:
			if (html_tag_closed) {
				clearParagraphStyle(281474976710656L);
				newParagraph();
				state_code_flag = false;
			} else
			if (!html_tag_ended) {
				newParagraph();
				setParagraphStyle(281474976710656L);
				state_code_flag = true;
			}

			break;

		case 114240:
			if (html_tag_closed) {
				clearTextStyle(16);
			} else
			if (!html_tag_ended) {
				setTextStyle(16);
			}
			break;

		case 114254:
			if (html_tag_closed) {
				clearTextStyle(8);
			} else
			if (!html_tag_ended) {
				setTextStyle(8);
			}
			break;

		case 3059181:
			if (html_tag_closed) {
				clearTextStyle(128);
			} else
			if (!html_tag_ended) {
				setTextStyle(128);
			}
			break;

		case 3076014:
			if (!html_tag_closed) {
				if (!html_tag_ended) {
				}
			}
			break;

		case 3314158:
			if (active_file01 == 2) {
				if (html_tag_closed) {
					if ((Paragraph & ~0xfffffffL) == 536870912L)
						clearParagraphStyle(536870912L);
				} else
				if (!html_tag_ended && (Paragraph & ~0xfffffffL) == 0L) {
					setParagraphStyle(536870912L);
				}
			}
			break;

		case 3343801:
			if (active_file01 == 2) {
				if (html_tag_closed)
					setSpecialText(false);
				else
				if (!html_tag_ended) {
					if ((Paragraph & ~0xfffffffL) == 0L)
						is_book_title = true;
					setSpecialText(true);
				}
			}
			break;

		case 3446503:
			if (html_tag_closed) {
				clearParagraphStyle(17179869184L);
				newParagraph();
				newEmptyStyleParagraph();
			} else
			if (!html_tag_ended) {
				newParagraph();
				newEmptyStyleParagraph();
				setParagraphStyle(17179869184L);
			}
			break;

		case 50511102:
			if (active_file01 == 3) {
				if (html_tag_closed) {
					setSpecialText(false);
				} else
				if (!html_tag_ended) {
					is_genreList = true;
					setSpecialText(true);
				}
			}
			break;

		case 105008833:
			if (html_tag_closed) {
				closeOpenNotes();
				section_count = 0;
				clearParagraphStyle(4398046511104L);
				newParagraph();
				setParagraphStyle(262144L);
			} else
			if (!html_tag_ended) {
				content_start = size;
				addTestContent("Notes", section_count);

				setParagraphStyle(4398046511104L);
				newParagraph();
			}
			break;

		case 110371416:
			if (active_file01 != 2) {
				if (html_tag_closed) {
					clearParagraphStyle(562949953421312L);
					newParagraph();
					newEmptyStyleParagraph();
					if (isOpened)
						setSpecialText(false);
				} else
				if (!html_tag_ended) {
					newParagraph();
					newEmptyStyleParagraph();
					setParagraphStyle(562949953421312L);
					if (isOpened) {
						is_title0 = true;
						content_start = size;
						setSpecialText(true);
					}
				}
			}
			break;

		case 341203229:
			if (html_tag_closed) {
				clearParagraphStyle(35184372088832L);
				newParagraph();
				newEmptyStyleParagraph();
			} else
			if (!html_tag_ended) {
				newParagraph();
				if ((Paragraph & 0x600000000L) != 0)
					newEmptyStyleParagraph();
				setParagraphStyle(35184372088832L);
			}
			break;

		case 1303202319:
			if (html_tag_closed) {
				clearParagraphStyle(140737488355328L);
				newParagraph();
				newEmptyStyleParagraph();
			} else
			if (!html_tag_ended) {
				newParagraph();
				newEmptyStyleParagraph();
				setParagraphStyle(140737488355328L);
			}
			break;

		case 1349547969:
			if (active_file01 == 2) {
				if (html_tag_closed) {
					if ((Paragraph & ~0xfffffffL) == 1073741824L)
						clearParagraphStyle(1073741824L);
				} else
				if (!html_tag_ended && (Paragraph & ~0xfffffffL) == 0L) {
					setParagraphStyle(1073741824L);
				}
			}
			break;

		case 1970241253:

			if (html_tag_closed) {
				clearULNumber();
				section_count--;
				newParagraph();
				if ((Paragraph & 0x40000000000L) == 0)
					setParagraphStyle(262144L);
				closeOpenNotes();
			} else
			if (!html_tag_ended) {
				section_count++;

				newParagraph();
				isFirstParagraph = true;
			}
			break;

		default:
			return false;

		}
		return(true);
	}



}
