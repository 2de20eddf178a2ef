package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import com.obrovex.formats.AlFormats;
import com.obrovex.formats.AlMarker;
import java.util.ArrayList;

public class calcVisual {

	private boolean										needReCalc;

	public class OneItem {
		public 	int 	start_pos = 0;
		
		public	boolean	needHeihtImage0 = true;
		public	int		cntImage = 0;
		
		public	boolean	isEnd = false;
		public	boolean	isStart = false;
		
		public	float	isRed = 0;
		public	float	isLeft = 0;
		public	float	isRight = 0;
		public	int		height = 0;
		public	int		base_line_up = 0;
		public	int		base_line_down = 0;
		public	long	justify = 0;
		public	int		count = 0;
		public	int 	realLength = 384;
		public 	float 	textWidth = 0;
		public 	float 	allWidth = 0;
		
		public 	char[]	text = new char[realLength];
		public 	long[]	style = new long[realLength];
		public 	int[]	pos = new int[realLength];
		public 	float[]	width = new float[realLength];
		
		public boolean	isNote = false;
		public boolean	isPrepare = false;
		public float	spaceAfterHyph0 = 0;
		public	int		interline = 0;
	}

	public class OnePage {
		public final ArrayList<OneItem> items = new ArrayList<>(0);
		public int start_position0 = -1;
		public int end_position0 = -1;
		public int countItems = 0;
		public int textHeight = 0;
		public int pageHeight = 0;
		public int topMarg = 0;
		public int overhead = 0;
		
		public int selectStart = -1;
		public int selectEnd = -1;
		
		public boolean	notePresent = false;
		public int		notesShift = 0;

		public final OneItem arabicItem = new OneItem();
	}
	public int[] contentPlace = null;

	private int[] gammaPixels = null;

	private int notesCounter = 0;	
	
	//one page property
	final OnePage page0 = new OnePage();
	final OnePage page1 = new OnePage();
	
	private AlFontParameters fontParam = new AlFontParameters();

	private int start_point = 0;
	
	private int width = -1;
	private int height = -1;

	private boolean twoPage = false;
	
	private int	modeBook;
	
	private int marginL = 0;
	private int marginT = 0;
	private int  marginR = 0;
	private int  marginB = 0;
	private int vikluchL = 0;
	private int vikluchR = 0;
	
	private boolean isChinezeLocal = false;

	private boolean keepOneItem = true;

	private AlFormats format;

	private int btmW = 0;
	private int btmH = 0;
	public Canvas[] btmC = {null, null, null};
	public Bitmap[] btm = {null, null, null};
	public int btm_active = 0;	
	
	/**
	 * Computes the start of the layout for the requested navigation and redraws the inactive
	 * bitmap. viewMode selects the action; mpar is a text position, or a line count for modes 3
	 * and 5. Returns true only when new pages were laid out and drawn.
	 */
	public final boolean setRecalc(AlView cView, int viewMode, int mpar) {
		
		int lscreenWidth = cView.getWidth();
		int lscreenHeight = cView.getHeight();
		
		int _one_point = 0;

		// A backward step of more than one line becomes mode 17. The count moves to _one_point and
		// mpar becomes -1, so later "mpar != -1" checks do not read it as a position.
		if (viewMode == 5) {
			if (mpar > 1) {
				viewMode = 17;
			}
			_one_point = mpar;
			mpar = -1;
		} else if (viewMode == 3) {
			// Forward line scrolling always moves by at least one line.
			if (mpar < 1) {
				mpar = 1;
			}
			_one_point = mpar;
			mpar = -1;
		}
		
		boolean result = false;
		
		// A changed view size, mode 8, or bitmaps smaller than the view forces a full reload of
		// options. Mode 1 then only re-lays out at the current or given position without adding
		// history.
		if (lscreenWidth != width || lscreenHeight != height || viewMode == 8 || btmW < width || btmH < height) {
			width = lscreenWidth;
			height = lscreenHeight;
			
			try {
				AlApp.main_activity.setKeepScreen0(AlApp.main_activity.isNeedKeepBacklight());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			CustomAnimate.stopAS0();

			if (width == 0 || height == 0) {
				page0.countItems = 0;
				page1.countItems = 0;
				return result;
			}
			
			AlStack.clearPrevPosition();
			
			readAllOptions(cView);
			needReCalc = true;
			viewMode = 1;
		}

		if (width == 0 || height == 0) {
			page0.countItems = 0;
			page1.countItems = 0;
			return result;
		}

		if (mpar != -1 && mpar != start_point) {
			needReCalc = true;
		}

		if (!needReCalc && viewMode == 0)
			return false;

		// When the book cannot be locked, the active canvas is cleared and both pages report zero
		// lines, so nothing stale is drawn.
		if (!AlApp.ourInstance.lockBook(false)) {
			if (btmC[btm_active] != null)
				btmC[btm_active].drawColor(0, PorterDuff.Mode.CLEAR);
			page0.countItems = 0;
			page1.countItems = 0;
			return result;
		}
		
		try {
			// Only mode 0 fetches the format again on each call. Other modes keep the earlier one.
			if (modeBook == 0) {
				format = null;
				format = AlApp.ourInstance.getBookFormat();
			}

			if (format == null) {
				page0.countItems = 0;
				page1.countItems = 0;
				if (btmC[btm_active] != null)
					btmC[btm_active].drawColor(0, PorterDuff.Mode.CLEAR);
				AlApp.ourInstance.unlockBook();
				return false;
			}

			contentPlace = format.getContentPoint();
	
			if (start_point == -1)
				start_point = 0;
			switch (viewMode) {
			case 2: {
				// one page forward
				if (CustomAnimate.isSmooth())
					CustomAnimate.getPrevPoint(page0);
				AlMarker.clear(AlApp.fMark0);

				int prev_pos = start_point;

				// At the end of the book a forward step does nothing.
				if (page0.countItems > 0 && format.getSize() <= (twoPage ? page1.end_position0 : page0.end_position0))
					break;

				if (keepOneItem && !CustomAnimate.needASSlideCalc()) {
					if (twoPage) {
						// The item at index countItems lies just past the last counted line.
						// Unless its first style has bit 0x400, the next page starts at the last
						// non-note line, so that line shows again. Index 0 is never chosen, so a
						// one-line page falls through to the check below.
						if ((page1.items.get(page1.countItems).style[0] & 0x400L) == 0)
							for (int i = page1.countItems - 1; i > 0; i--)
								if (!page1.items.get(i).isNote) {
									start_point = page1.items.get(i).start_pos;
									break;
								}
					} else if ((page0.items.get(page0.countItems).style[0] & 0x400L) == 0) {
						for (int i = page0.countItems - 1; i > 0; i--)
							if (!page0.items.get(i).isNote) {
								start_point = page0.items.get(i).start_pos;
								break;
							}
					}
				}

				// If no progress was made, jump to the end of the shown text so forward paging
				// always advances.
				if (start_point == prev_pos && page0.countItems > 0) {
					start_point = (twoPage ? page1.end_position0 : page0.end_position0);
				}

				AlStack.fixPosition(start_point);
				standartCalc(true);

				if (start_point != prev_pos && !CustomAnimate.needASSlideCalc()) {
					AlStack.savePrevPosition(start_point, prev_pos);
				}
				break;
			}
			// Falls through to the default handling after clearing the marker.
			case 11:
				AlMarker.clear(AlApp.fMark0);
			default:	
				if (mpar != -1) {
					start_point = mpar;
					// Mode 1 moves without recording history. Mode 16 first adjusts the position.
					// All other modes with a position push it onto the history stack.
					if (viewMode == 1) {
						 AlStack.fixPosition(start_point);
					} else
					if (viewMode == 16) {
						start_point = getCorrectStartPoint(mpar, true);
						AlStack.gotoPosition(start_point);
					} else {
						 AlStack.gotoPosition(start_point);
					}
				} else if (viewMode == 6)
						 AlStack.gotoPosition(start_point);
				standartCalc(true);
				break;
			case 7:
				if (mpar != -1) {
					start_point = mpar;
					start_point = getCorrectStartPoint(mpar, false);
				}
				standartCalc(true);
				break;
			// Mode 9 starts from the end of the book and falls through 17 into 4. Mode 17 keeps
			// the old start in mpar as the line limit.
			case 9:
				start_point = format.getSize();
			case 17:
				mpar = start_point;
				
			case 4:
				AlMarker.clear(AlApp.fMark0);

				if (start_point != 0) {

					// Only mode 4 reuses the saved previous position. Modes 9 and 17 always
					// compute a new one.
					int tPos, stPos = (viewMode == 4 ? AlStack.getPrevPosition(start_point) : -1);

					if (stPos == -1) {
						if (keepOneItem && viewMode == 4)
							if (twoPage) {
								if ((page0.items.get(0).style[0] & 0x400L) == 0)
									for (int i = 1; i < page0.countItems; i++)
										if (!page0.items.get(i).isNote) {
											start_point = page0.items.get(i).start_pos;
											break;
										}
							} else
							if ((page0.items.get(0).style[0] & 0x400L) == 0)
								for (int i = 1; i < page0.countItems; i++)
									if (!page0.items.get(i).isNote) {
										start_point = page0.items.get(i).start_pos;
										break;
									}

						if (!twoPage) {
							start_point = calcPrevStartPoint(width - marginR - marginL, height - marginB - marginT,
									page0, start_point);
						} else {
							tPos = start_point = calcPrevStartPoint((width >> 1) - marginR - marginL, height - marginB - marginT,
									page0, start_point);
							// Two columns must be stepped back for a full page. Mode 17 needs only
							// one column, because it picks lines from it afterwards.
							if (viewMode != 17) {
								start_point = calcPrevStartPoint((width >> 1) - marginR - marginL,
										height - marginB - marginT,
										page0, tPos);
							}
						}
					} else
						start_point = stPos;

					if (viewMode == 17) {
						standartCalc(false);

						tPos = -1;
						// Counts non-note lines above the old start, from the bottom up. For
						// example, with _one_point 3 the start becomes the third such line above
						// it.
						for (int i = page0.countItems - 1; i >= 0; i--) {
							if (!page0.items.get(i).isNote) {
								if (mpar > page0.items.get(i).start_pos) {
									_one_point--;
									tPos = page0.items.get(i).start_pos;
									if (_one_point <= 0)
										break;
								}
							}
						}

						if (tPos != -1)
							start_point = tPos;

						AlStack.fixPosition(start_point);
					} else if (viewMode == 9) {
						AlStack.gotoPosition(start_point);
					} else {
						AlStack.fixPosition(start_point);
					}
					
					standartCalc(true);
				}
				break;
			case 3: {
				// skip the given number of lines forward
				if (page0.countItems > 0 && format.getSize() <= (twoPage ? page1.end_position0 : page0.end_position0))
					break;
				int tPos = -1;
				// Begins at index 1, so a count of 1 makes the second line the new top. With no
				// usable line the page end is used.
				for (int i = 1; i < page0.countItems; i++) {
					if (!page0.items.get(i).isNote) {
						_one_point--;
						tPos = page0.items.get(i).start_pos;
						if (_one_point <= 0)
							break;
					}
				}

			    if (tPos != -1) {
					start_point = tPos;
			    }
				if (tPos == -1)
					start_point = page0.end_position0;
				AlStack.fixPosition(start_point);
				standartCalc(true);
				break;
			}
			case 12:
				// Advances up to ten pages, skipping preparation until the last one. Each step is
				// saved in history.
				for (int tt = 0; tt < 10; tt++) {
					int prev_pos = start_point;
					
					if (page0.countItems > 0 && format.getSize() <= (twoPage ? page1.end_position0 : page0.end_position0))
						break;
					
					if (keepOneItem)
						if (twoPage) {
							for (int i = page1.countItems - 1; i > 0; i--) {
								if (!page1.items.get(i).isNote) {
									start_point = page1.items.get(i).start_pos;
									break;
								}
							}
						} else {
							for (int i = page0.countItems - 1; i > 0; i--) {
								if (!page0.items.get(i).isNote) {
									start_point = page0.items.get(i).start_pos;
									break;
								}
							}
						}

					if (start_point == prev_pos  && page0.countItems > 0) {
						start_point = (twoPage ? page1.end_position0 : page0.end_position0);
					}

					standartCalc(false);

					if (start_point != prev_pos) {
						AlStack.savePrevPosition(start_point, prev_pos);
					}
				}
				AlStack.fixPosition(start_point);
				if (!twoPage) {
					prepareColumn(page0, fontParam, vikluchL, vikluchR, isChinezeLocal);
				} else {
					prepareColumn(page0, fontParam, vikluchL, vikluchR, isChinezeLocal);
					prepareColumn(page1, fontParam, vikluchR, vikluchL, isChinezeLocal);
				}

				break;
			case 13:
				// Goes back up to ten pages, stopping early at position 0.
				for (int tt = 0; tt < 10; tt++) {
					if (start_point == 0) break;
				   int  prev_pos = AlStack.getPrevPosition(start_point);
					if (prev_pos == -1) {
					if (keepOneItem)
					 if ((page0.items.get(0).style[0] & 0x400L) == 0)
							for (int i = 1; i < page0.countItems; i++)
								if (!page0.items.get(i).isNote) {
									start_point = page0.items.get(i).start_pos;
									break;
								}

					if (!twoPage) {
							start_point = calcPrevStartPoint(width - marginR - marginL, height - marginB
									- marginT, page0, start_point);
						} else {
							int tPos = start_point = calcPrevStartPoint((width >> 1) - marginR - marginL, height - marginB
									- marginT, page0, start_point);
							start_point = calcPrevStartPoint((width >> 1) - marginR - marginL,
										height - marginB - marginT, page0, tPos);
						}
					} else {
						start_point = prev_pos;
					}

					standartCalc(false);
				}
				AlStack.fixPosition(start_point);
				if (!twoPage) {
					prepareColumn(page0, fontParam, vikluchL, vikluchR, isChinezeLocal);
				} else {
					prepareColumn(page0, fontParam, vikluchL, vikluchR, isChinezeLocal);
					prepareColumn(page1, fontParam, vikluchR, vikluchL, isChinezeLocal);
				}
				
				break;
			case 14: {
				int pos = AlStack.gotoNext();
				if (pos != -1)
					start_point = pos;
				standartCalc(true);
				break;
			}
			case 15: {
				int pos = AlStack.gotoPrev();
				if (pos != -1)
					start_point = pos;
				standartCalc(true);
				break;
			}
			case 5:
				if (start_point == 0)
					break;
				
				if (!twoPage) {
					start_point = calcPrevLineStartPoint(width - marginR - marginL, height - marginB - marginT,
							page0, start_point);
				} else {
					start_point = calcPrevLineStartPoint((width >> 1) - marginR - marginL, height
							- marginB - marginT, page0, start_point);
				}
				AlStack.fixPosition(start_point);
				standartCalc(true);

				break;

			case 10:
				selectAll();
				break;
			}

			page0.start_position0 = start_point;
			// In two-page mode the second column continues where the first ended.
			page1.start_position0 = page0.end_position0;

			// Drawing goes into the other bitmap, so the one currently shown stays intact.
			btm_active = 1 - btm_active;
			
			if (AlApp.SCREEN_MODE == 3) {
				if (!CustomAnimate.needSelfDrawFull())
					DrawNeedBitmap();
			} else
				DrawNeedBitmap();
		    
			needReCalc = false;
			result = true;

			return result;

		} finally {
			AlApp.ourInstance.unlockBook();
		}
	}
	
	public final void DrawNeedBitmap() {

        if (btmC[btm_active] == null)
        	return;
		
			if (CustomAnimate.needSelfDrawGet(3))
				btmC[btm_active].drawColor(0, PorterDuff.Mode.CLEAR);
		
		if (!twoPage) {
				if (CustomAnimate.needSelfDrawGet(3)) {
					markPage(page0);
					
					// During slide animation the column is drawn and laid out without top and
					// bottom margins.
					int ww = width;
				if (CustomAnimate.needASSlideCalc())
					drawColumn(btmC[btm_active], marginL, 0, ww - marginR, height, page0);
				else
					drawColumn(btmC[btm_active], marginL, marginT, width
							- marginR, height - marginB, page0);
					CustomAnimate.needSelfDrawDec(2);
				}
		} else {
				if (CustomAnimate.needSelfDrawGet(3)) {
					markPage(page0);
					drawColumn(btmC[btm_active], marginL, marginT, (width >> 1) - marginR,
							height - marginB, page0);
					CustomAnimate.needSelfDrawDec(1);
				}
				if (CustomAnimate.needSelfDrawGet(2)) {
					markPage(page1);
					// The right column mirrors the margins, matching the swapped vikluch arguments
					// used to prepare page1.
					drawColumn(btmC[btm_active], (width >> 1) + marginR, marginT, width - marginL,
						height - marginB, page1);
					CustomAnimate.needSelfDrawDec(1);
				}
		}
	
		if (CustomAnimate.needSelfDrawGet(1)) {
			int gamma = ProfileManager.getGamma();
			// A gamma of 100 leaves pixels unchanged. Otherwise pixels are processed one row at a
			// time through a buffer one row wide, which is kept while the width is unchanged.
			if (gamma != 100) {
				Gamma.resetCnt();
				
				int ww = btm[btm_active].getWidth();
				int hh = btm[btm_active].getHeight();
				
			if (gammaPixels == null || (gammaPixels.length != ww))
				gammaPixels = new int[ww];

			for (int currentRow = 0; currentRow < hh; currentRow++) {
				btm[btm_active].getPixels(gammaPixels, 0, ww, 0,
						currentRow, ww, 1);
				Gamma.gammaShell0(gammaPixels, gamma);
				btm[btm_active].setPixels(gammaPixels, 0, ww, 0,
						currentRow, ww, 1);
			}
			}
			
			CustomAnimate.needSelfDrawDec(1);
		}
	}	

	private final void standartCalc(boolean full) {
		notesCounter++;

		int ww = width;
		int hh = height;
		
		if (!twoPage) {
			// The slide layout uses the full height, matching the drawing at y 0 to height.
			if (CustomAnimate.needASSlideCalc())
				recalcColumn(ww - marginR - marginL, hh, page0, start_point, 0);
			else
			recalcColumn(ww - marginR - marginL, hh - marginB - marginT, page0, start_point, 0);
			
			if (full)
				prepareColumn(page0, fontParam, vikluchL, vikluchR, isChinezeLocal);
		} else {
			recalcColumn((ww >> 1) - marginR - marginL, hh - marginB - marginT, page0, start_point, 0);
			if (full)
				prepareColumn(page0, fontParam, vikluchL, vikluchR, isChinezeLocal);
			recalcColumn((ww >> 1) - marginR - marginL, hh - marginB - marginT, page1, page0.end_position0, 0);
			if (full)
				prepareColumn(page1, fontParam, vikluchR, vikluchL, isChinezeLocal);
		}
	}
	
	/**
	 * Positions in an item are not ordered, so the end is the largest of the first count entries.
	 * With a count of 0 this is still pos[0].
	 */
	protected final static int getOverItemEndPos(OneItem item) {
		int cc = item.count;
		int res = item.pos[0];
		for (int i = 1; i < cc; i++)
			if (item.pos[i] > res)
				res = item.pos[i];
		
		return res;
	}
	
	/**
	 * Returns the start of the line just before point. It steps back whole paragraphs while a
	 * layout from the paragraph start runs past point, then moves forward line by line. It never
	 * goes below 0.
	 */
	protected final int calcPrevLineStartPoint(int ww, int hh, OnePage page, int point) {
		int totalPar = format.getNumParagraphByPoint(point);
		int totalPoints = format.getSize();

		int tting = format.getStartPragarphByNum(totalPar);
		if (tting == point) {
			if (totalPar == 0) {
				recalcColumn(ww, hh, page, 0, 3);
				return 0;
			}
			totalPar--;
			tting = format.getStartPragarphByNum(totalPar);
		}

		while (true) {
			recalcColumn(ww, hh, page, tting, 3);

			if (page.end_position0 > point) {
				if (totalPar == 0) {
					return 0;
				}

				totalPar--;
				tting = format.getStartPragarphByNum(totalPar);
			} else {
				// A missing overflow item counts as the end of the book.
				int tolP = page.items.get(page.countItems) != null ? getOverItemEndPos(page.items.get(page.countItems))
						: totalPoints;
				if (tolP >= point) {
					return tting;
				}

				while (true) {
					int tting2 = page0.items.get(1).start_pos;
					recalcColumn(ww, hh, page, tting2, 3);
					if (page.end_position0 <= point) {
						tolP = page.items.get(page.countItems) != null ? getOverItemEndPos(page.items
								.get(page.countItems)) : totalPoints;
						if (tolP >= point) {
							return tting2;
						}
					} else {
						recalcColumn(ww, hh, page, tting, 3);
						return tting2;
					}
					tting = tting2;
				}
			}

		}
		
	}
	
	/**
	 * Like calcPrevLineStartPoint, but works page-wise. A layout that reaches the end of the book
	 * also counts as running past point. Stepping back stops at a paragraph with style bit 0x40000
	 * when screen flag 2097152 is set.
	 */
	protected final int calcPrevStartPoint(int ww, int hh, OnePage page, int point) {
		// find paragraph and start_pos by current start_point
		
		int totalPar = format.getNumParagraphByPoint(point);
		int totalPoints = format.getSize();

		int tting = format.getStartPragarphByNum(totalPar);
		if (tting == point) {
			if (totalPar == 0) {
				recalcColumn(ww, hh, page, 0, 2);
				return 0;
			}
			totalPar--;
			tting = format.getStartPragarphByNum(totalPar);
		}

		while (true) {
			recalcColumn(ww, hh, page, tting, 2);

			if (page.end_position0 > point || page.end_position0 == totalPoints) {
				if (totalPar == 0) {
					return 0;
				}
				
				long tPar0 = format.getStylePragarphByNum(totalPar);
				if ((tPar0 & 0x40000L) != 0)
					if (PrefManager.getScreenFlag(2097152)) {
						break;
					}
				totalPar--;
				tting = format.getStartPragarphByNum(totalPar);
			} else {
				int tolP = page.items.get(page.countItems) != null ? getOverItemEndPos(page.items.get(page.countItems))
						: totalPoints;
				if (tolP >= point) {
					return tting;
				}
				break;
			}

		}
		// Moves forward one line at a time until the page and its overflow item reach point. On
		// overshoot the layout from the previous candidate is restored and that candidate is
		// returned. The loop ends once a page holds a single line.
		while (page.countItems != 1) {
			int tting2 = page0.items.get(1).start_pos;
			recalcColumn(ww, hh, page, tting2, 2);
			if (page.end_position0 <= point) {
				int tolP = page.items.get(page.countItems) != null ? getOverItemEndPos(page.items
						.get(page.countItems)) : totalPoints;
				if (tolP >= point) {
					return tting2;
				}
			} else {
				recalcColumn(ww, hh, page, tting, 2);
				return tting;
			}
			tting = tting2;
		}
		// return start_point prev list
		return tting;
	}	
}
