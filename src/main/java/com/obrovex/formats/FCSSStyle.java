/*
 * Scans CSS bytes with a state machine that gathers selector tags starting with '#', '.' or a
 * character AlSymbols.isRTFManage accepts. Tags end at commas, spaces, control characters or '{',
 * and each is stored in a local list. Text inside [..] and {..} is skipped by setting bit flags on
 * the state. Style records of tag, name and property live in arrStyle, which clear empties.
 */
package com.obrovex.formats;

import java.util.ArrayList;

public class FCSSStyle {
    /**
     * One style record: a tag number, a name and a long property value.
     */
    private class OneStyle {
        int tag = 0;
        String name = null;
        long prop = 0;
    }
    private ArrayList<OneStyle> arrStyle = null;

    public FCSSStyle() {
        arrStyle = new ArrayList<>();

        arrStyle.clear();
    }

    /**
     * Appends without checking for an existing record with the same tag or name.
     */
    private void addStyle(int _tag, String _name, long _prop) {
        OneStyle oneStyle = new OneStyle();

        oneStyle.tag = _tag;
        oneStyle.name = _name;
        oneStyle.prop = _prop;

        arrStyle.add(oneStyle);
    }

    private final static int STATE_WAIT = 0;
    private final static int STATE_TAGADD = 1;
    private final static int STATE_TAGEND = 2;
    /**
     * The two skip states are bit flags (128, 256) added on top of a base state, so removing the
     * flag at the closing bracket restores the state that was active before.
     */
    private final static int STATE_SKIPKVADRO = 128;
    private final static int STATE_SKIPFIGUR = 256;

    private final static int STATE_READNAME = 5;

    public void parser(byte[] CSS, int sz) {

        int i = 0;
        int idata = 0;
        int counter = CSS.length;
        int state = STATE_WAIT;

        char c = 0;
        StringBuilder tag = new StringBuilder();
        ArrayList<String> tags = new ArrayList<>();

        // skip the UTF-8 byte order mark
        if (counter > 3 && (CSS[0] & 0xff) == 0xef && (CSS[1] & 0xff) == 0xbb && (CSS[2] & 0xff) == 0xbf)
            idata = 3;
        else
            idata = 0;

        for (i = idata; i < counter; i++) {
            c = (char) (CSS[i] & 255);

            // Skip flags are tested before the switch, so every character inside the brackets is
            // dropped; e.g. STATE_TAGADD 1 + 128 = 129 returns to 1 at ']'.
            if ((state & STATE_SKIPFIGUR) != 0) {
                if (c == '}') {
                    state -= STATE_SKIPFIGUR;
                    continue;
                }
                continue;
            }

            if ((state & STATE_SKIPKVADRO) != 0) {
                if (c == ']') {
                    state -= STATE_SKIPKVADRO;
                    continue;
                }
                continue;
            }

            switch (state) {
                case STATE_WAIT:
                    if (c == '[') {
                        state += STATE_SKIPKVADRO;
                        continue;
                    }

                    if (c == '{') {
                        // Assigned rather than added: subtracting 256 at '}' leaves 0, which is
                        // STATE_WAIT.
                        state = STATE_SKIPFIGUR;
                        continue;
                    }

                    // A new selector after a finished rule discards the tags gathered for the
                    // previous one.
                    if (c == '#' || c == '.') {
                        tags.clear();
                        tag.setLength(0);
                        tag.append(c);
                        state = STATE_TAGADD;
                        continue;
                    }

                    if (AlSymbols.isRTFManage(c)) {
                        if (state == STATE_WAIT)
                            tags.clear();
                        tag.setLength(0);
                        tag.append(c);
                        state = STATE_TAGADD;
                        continue;
                    }

                    continue;

                case STATE_TAGADD:
                    if (c == '[') {
                        state += STATE_SKIPKVADRO;
                        continue;
                    }

                    if (c == '{') {
                        // The tag in progress is stored before the body is read, so for "#x{" the
                        // stored tag is "#x".
                        tags.add(tag.toString());
                        state = STATE_READNAME;
                        continue;
                    }

                    // For ".a, .b" the comma stores ".a" and enters STATE_TAGEND, where the space
                    // is ignored and '.' starts ".b".
                    if (c == ',' || c == ' ' || c < 0x20) {
                        tags.add(tag.toString());
                        state = STATE_TAGEND;

                        continue;
                    }
                    tag.append(c);
                    continue;

                case STATE_TAGEND:
                    if (c == '[') {
                        state += STATE_SKIPKVADRO;
                        continue;
                    }

                    // The last tag was already stored by its separator, so '{' here only switches
                    // to reading the body.
                    if (c == '{') {
                        state = STATE_READNAME;
                        continue;
                    }

                    if (c == '.' || c == '#' || AlSymbols.isRTFManage(c)) {
                        tag.setLength(0);
                        tag.append(c);
                        state = STATE_TAGADD;
                        continue;
                    }

                    continue;

                case STATE_READNAME:
                    // The body content is ignored; only '}' is watched for, so a nested '{' does
                    // not need a second '}'.
                    if (c == '}') {
                        state = STATE_WAIT;
                    }
                    continue;
            }
        }
    }

    public void clear() {
        arrStyle.clear();
    }

    public long getStyle(int mode, String tags) {
        return 0;
    }

}
