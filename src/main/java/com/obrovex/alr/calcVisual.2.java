package com.obrovex.alr;
import com.obrovex.formats.AlMarker;
import com.obrovex.formats.AlSymbols;
import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public class calcVisual {

    final OnePage page0 = new OnePage();
    final OnePage page1 = new OnePage();

    private int width = -1;
    private int height = -1;
    private boolean twoPage = false;

    public class OneItem {
        public int start_pos = 0;
        public boolean needHeihtImage0 = true;
        public int cntImage = 0;
        public boolean isEnd = false;
        public boolean isStart = false;
        public float isRed = 0;
        public float isLeft = 0;
        public float isRight = 0;

        public int height = 0;

        public int base_line_up = 0;
        public int base_line_down = 0;
        public long justify = 0;

        public int count = 0;
        public int realLength = 384;
        public float textWidth = 0;

        public float allWidth = 0;

        /**
         * These are parallel arrays, all realLength (384) long, and only indices below count are
         * filled. A pos entry of -1 marks a character with no source position.
         */
        public char[] text = new char[realLength];
        public long[] style = new long[realLength];
        public int[] pos = new int[realLength];
        public float[] width = new float[realLength];

        public boolean isNote = false;
        public boolean isPrepare = false;

        public float spaceAfterHyph0 = 0.0f; // ширина это защитного пробела после дефиса в строке

        public int interline = 0;
    }




    /**
     * Despite its name, this moves fMark0 to the previous link and returns true only when it did
     * so. If the mark matches no link, curr stays -1, need is -2, and nothing changes.
     */
    public boolean isPrevLinkPresent() {
        ArrayList<listLink> links = buildListLink();

        if (links.size() == 0)
            return false;

        int curr = -1;

        if (AlApp.fMark0.startPos != -1 && AlApp.fMark0.stopPos != -1)
            for(int i = 0; i < links.size(); i++) {
                listLink link = links.get(i);
                if (link.start == AlApp.fMark0.startPos && link.end == AlApp.fMark0.stopPos) {
                    curr = i;
                    break;
                }
            }

        int need = curr - 1;
        if (need < 0)
            return false;

        listLink link = links.get(need);

        AlApp.fMark0.startPos = link.start;
        AlApp.fMark0.stopPos = link.end;

        return true;
    }

    /**
     * Moves fMark0 to the next link and returns true only when it moved. If the mark matches no
     * link, curr is -1, so need is 0 and the first link is selected.
     */
    public boolean isNextLinkPresent() {
        ArrayList<listLink> links = buildListLink();

        if (links.size() == 0)
            return false;

        int curr = -1;

        if (AlApp.fMark0.startPos != -1 && AlApp.fMark0.stopPos != -1)
            for(int i = 0; i < links.size(); i++) {
                listLink link = links.get(i);
                if (link.start == AlApp.fMark0.startPos && link.end == AlApp.fMark0.stopPos) {
                    curr = i;
                    break;
                }
            }

        int need = curr + 1;
        if (need >= links.size())
            return false;

        listLink link = links.get(need);

        AlApp.fMark0.startPos = link.start;
        AlApp.fMark0.stopPos = link.end;

        return true;
    }

    /**
     * A -1 bound means the link's start or end is not set.
     */
    private class listLink {
        int start = -1;
        int end = -1;
    }


    /**
     * Scans forward through page0 and then page1, skipping notes, for the first letter after
     * stopPos. The end is then extended to the end of that letter's word. If no letter is found,
     * the selection is left unchanged.
     */
    public void selTextEndInc() {
        int mark = AlApp.fMark0.stopPos;
        int need = -1;

        for(int i0 = 0; i0 < page0.countItems; i0++)
        {
            OneItem item = page0.items.get(i0);

            if (item.isNote)
                continue;


            for(int i1 = 0; i1 < item.count; i1++)
                if (item.pos[i1] > mark && AlSymbols.isLetter(item.text[i1])) {
                    need = item.pos[i1];
                    break;
                }

            if (need != -1)
                break;
        }

        if (need == -1 && twoPage && page1.countItems > 0) {
            for(int i0 = 0; i0 < page1.countItems; i0++)
            {
                OneItem item = page1.items.get(i0);
                if (item.isNote)
                    continue;

                for(int i1 = 0; i1 < item.count; i1++)
                    if (item.pos[i1] > mark && AlSymbols.isLetter(item.text[i1])) {
                        need = item.pos[i1];
                        break;
                    }

                if (need != -1)
                    break;
            }
        }

        if (need == -1)
            return;

        // getPosWord fills linkPressed, so it is cleared first so no word bounds are left over
        // from an earlier call.
        AlLinkPressed.clearLink(AlApp.linkPressed);

        if (getPosWord(AlApp.linkPressed, need))
            AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
    }

    /**
     * page1 follows page0 in the text, so a backward search checks page1 first, from its last
     * line. That finds the closest letter before startPos.
     */
    public void selTextStartDec() {
        int mark = AlApp.fMark0.startPos;
        int need = -1;

        if (twoPage && page1.countItems > 0) {
            for(int i0 = page1.countItems - 1; i0 >= 0; i0--)
            {
                OneItem item = page1.items.get(i0);
                if (item.isNote)
                    continue;

                for(int i1 = item.count - 1; i1 >= 0; i1--)
                    if (item.pos[i1] < mark && AlSymbols.isLetter(item.text[i1])) {
                        need = item.pos[i1];
                        break;
                    }

                if (need != -1)
                    break;
            }
        }

        if (need == -1)
            for(int i0 = page0.countItems-1; i0 >=0; i0--)
            {
                OneItem item = page0.items.get(i0);
                if (item.isNote)
                    continue;

                for(int i1 = item.count - 1; i1 >= 0; i1--)
                    if (item.pos[i1] < mark && AlSymbols.isLetter(item.text[i1])) {
                        need = item.pos[i1];
                        break;
                    }

                if (need != -1)
                    break;
            }

        // When no letter comes before startPos, the start snaps to the first position on page0.
        if (need == -1) {
            OneItem item = page0.items.get(0);
            AlApp.fMark0.startPos = item.pos[0];
            return;
        }

        AlLinkPressed.clearLink(AlApp.linkPressed);

        if (getPosWord(AlApp.linkPressed, need))
            AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
    }

    public void selTextStartInc(boolean checkend) {
        int mark = AlApp.fMark0.startPos;
        int need = -1;

        for(int i0 = 0; i0 < page0.countItems; i0++)
        {
            OneItem item = page0.items.get(i0);
            if (item.isNote)
                continue;

            for(int i1 = 0; i1 < item.count; i1++)
                if (item.pos[i1] > mark && AlSymbols.isLetter(item.text[i1])) {
                    need = item.pos[i1];
                    break;
                }

            if (need != -1)
                break;
        }

        if (need == -1 && twoPage && page1.countItems > 0){
            for(int i0 = 0; i0 < page1.countItems; i0++)
            {
                OneItem item = page1.items.get(i0);
                if (item.isNote)
                    continue;

                for(int i1 = 0; i1 < item.count; i1++)
                    if (item.pos[i1] > mark && AlSymbols.isLetter(item.text[i1])) {
                        need = item.pos[i1];
                        break;
                    }

                if (need != -1)
                    break;
            }
        }

        // The start may never pass stopPos, so a letter beyond it is ignored.
        if (need == -1 || need > AlApp.fMark0.stopPos)
            return;

        AlLinkPressed.clearLink(AlApp.linkPressed);

        if (!getPosWord(AlApp.linkPressed, need))
            return;

        // When the found word already contains the old start, the start jumps to that word's end
        // and the search runs once more, without this check, so it lands on the following word.
        if (checkend && AlApp.linkPressed.word_start0 <= mark && AlApp.linkPressed.word_end0 < AlApp.fMark0.stopPos) {
            AlApp.fMark0.startPos = AlApp.linkPressed.word_end0;
            selTextStartInc(false);
        }
        else if (AlApp.linkPressed.word_start0 < AlApp.fMark0.stopPos)
            AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;

    }

    public void selectNextWord(boolean usemark2) {
        // The mark is read before AlMarker.clear resets fMark0.
        int mark = AlApp.fMark0.stopPos;
        int need = -1;

        AlMarker.clear(AlApp.fMark0);

        for(int i0 = 0; i0 < page0.countItems; i0++)
        {
            OneItem item = page0.items.get(i0);
            // With usemark2, a line whose first position is at or before the old stop is skipped
            // whole, so the next word must begin on a later line.
            if (item.isNote || (usemark2 && (item.count < 1 || item.pos[0] <= mark)))
                continue;

            for(int i1 = 0; i1 < item.count; i1++)
                if (item.pos[i1] > mark && AlSymbols.isLetter(item.text[i1])) {
                    need = item.pos[i1];
                    break;
                }

            if (need != -1)
                break;
        }

        if (need == -1 && twoPage && page1.countItems > 0){
            for(int i0 = 0; i0 < page1.countItems; i0++)
            {
                OneItem item = page1.items.get(i0);
                if (item.isNote || (usemark2 && (item.count < 1 || item.pos[0] <= mark)))
                    continue;

                for(int i1 = 0; i1 < item.count; i1++)
                    if (item.pos[i1] > mark && AlSymbols.isLetter(item.text[i1])) {
                        need = item.pos[i1];
                        break;
                    }

                if (need != -1)
                    break;
            }
        }

        // When no later word is visible, the selection wraps to the first word.
        if (need == -1) {
            selectFirstWord();

            return;
        }

        AlLinkPressed.clearLink(AlApp.linkPressed);

        if (!getPosWord(AlApp.linkPressed, need))
            return;

        AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
        AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
    }

    public void selectPrevWord(boolean usemark3) {
        int mark = AlApp.fMark0.startPos;
        int need = -1;

        AlMarker.clear(AlApp.fMark0);

        if (twoPage && page1.countItems > 0){
            for(int i0 = page1.countItems - 1; i0 >=0; i0--) {
                OneItem item = page1.items.get(i0);

                // With usemark3, a line is skipped if its last position is at or after the old
                // start. A trailing -1 entry is ignored in favour of the entry before it.
                if (item.isNote || (usemark3 && (item.count < 1 || item.pos[item.count - 1] >= mark || (item.pos[item.count - 1] == -1 && item.count > 1 && item.pos[item.count - 2] >= mark))))
                    continue;

                for (int i1 = item.count - 1; i1 >= 0; i1--)
                    if (item.pos[i1] < mark && AlSymbols.isLetter(item.text[i1])) {
                        need = item.pos[i1];
                        break;
                    }

                if (need != -1)
                    break;
            }
        }

        if (need == -1)
            for(int i0 = page0.countItems-1; i0 >=0; i0--)
            {
                OneItem item = page0.items.get(i0);

                if (item.isNote || (usemark3 && (item.count < 1 || item.pos[item.count - 1] >= mark || (item.pos[item.count - 1] == -1 && item.count > 1 && item.pos[item.count - 2] >= mark))))
                    continue;

                for(int i1 = item.count - 1; i1 >= 0; i1--)
                    if (item.pos[i1] < mark && AlSymbols.isLetter(item.text[i1])) {
                        need = item.pos[i1];
                        break;
                    }

                if (need != -1)
                    break;
            }

        // When no earlier word is visible, the selection wraps to the last word.
        if (need == -1) {
            selectLastWord();

            return;
        }

        AlLinkPressed.clearLink(AlApp.linkPressed);

        if (!getPosWord(AlApp.linkPressed, need))
            return;

        AlApp.fMark0.startPos = AlApp.linkPressed.word_start0;
        AlApp.fMark0.stopPos = AlApp.linkPressed.word_end0;
    }

    public void selectAll() {
        AlApp.SCREEN_MODE = 2;

        AlMarker.clear(AlApp.fMark0);
        OneItem item = null;
        int i1 = 0;

        // The selection starts at the first position of page0's first line.
        AlApp.fMark0.startPos = AlApp.fMark0.stopPos = page0.items.get(0).pos[0];

        // In two-page mode only page1 is searched for the end, because it holds the later text.
        if (twoPage && page1.countItems > 0)
        {
            search1:
            for(int i0 = page1.countItems-1; i0 >=0; i0--) {
                item = page1.items.get(i0);
                if (item == null)
                    continue;

                // The labelled break leaves item and i1 pointing at the last entry with a
                // position. If no entry has one, the loops end with i1 at 0 on the first line
                // visited last.
                for (i1 = item.count - 1; i1 > 0; i1--) {
                    if (item.pos[i1] >= 0)
                        break search1;
                }
            }

            if (item != null)
                AlApp.fMark0.stopPos = item.pos[i1];
        }
        else
        {
            search0:
            for(int i0 = page0.countItems-1; i0 >=0; i0--)
            {
                item = page0.items.get(i0);
                if (item.isNote || item == null)
                    continue;

                for(i1 = item.count - 1; i1 > 0; i1--) {
                    if (item.pos[i1] >= 0)
                        break search0;
                }
            }

            if (item != null)
                AlApp.fMark0.stopPos = item.pos[i1];
        }
    }

    /**
     * Width and height start at -1, so the first call always reports a redraw. This method does
     * not update them.
     */
    public final boolean isNeedReDraw(AlView calcPage) {
        int newWidth = calcPage.getWidth();
        int newHeight = calcPage.getHeight();

        return !(newWidth == width && newHeight == height);
    }


}
