package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.obrovex.alreader.R;
import com.obrovex.formats.AlFormats;
import com.obrovex.formats.AlImage;
import com.obrovex.formats.BINInputStream;
import com.obrovex.formats.HEXInputStream;
import com.obrovex.formats.MEMOInputStream;
import com.obrovex.formats.MIMEInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class calcVisual {

    // support classes

    public class OneWord {
        public final int pos[];
        public final int base_line_up[];
        public final int base_line_down[];
        public final char text[];
        public final long style[];
        public final float width[];
        public final byte hyph[];
        public int count;
        public int complete;
        public int need_flags;
        public OneWord() {
            need_flags = 0;
            pos = new int[386];
            base_line_up = new int[386];
            base_line_down = new int[386];
            text = new char[386];
            style = new long[386];
            hyph = new byte[388];
            width = new float[386];
        }
    }

    public class OneItem {
        public int start_pos;
        public boolean needHeihtImage0;
        public int cntImage;
        public boolean isEnd;
        public boolean isStart;
        public float isRed;
        public float isLeft;
        public float isRight;
        public int height;
        public int base_line_up;
        public int base_line_down;
        public long justify;
        public int count;
        public int realLength;
        public float textWidth;
        public float allWidth;
        public char text[];
        public long style[];
        public int pos[];
        public float width[];
        public boolean isNote;
        public boolean isPrepare;
        public float spaceAfterHyph0;
        public int interline;


        public OneItem() {
            start_pos = 0;

            needHeihtImage0 = true;
            cntImage = 0;
            isEnd = false;
            isStart = false;
            isRed = 0;
            isLeft = 0;
            isRight = 0;

            height = 0;
            base_line_up = 0;
            base_line_down = 0;

            justify = 0;

            count = 0;
            // Capacity of every per-character array in the line; count must never exceed it.
            realLength = 384;
            textWidth = 0;
            allWidth = 0;

            text = new char[realLength];
            style = new long[realLength];
            pos = new int[realLength];
            width = new float[realLength];

            isNote = false;
            isPrepare = false;

            interline = 0;

            spaceAfterHyph0 = 0;
        }
    }

    public class OnePage {
        public final ArrayList<OneItem> items;
        public int start_position0;
        public int end_position0;
        public int countItems;
        public int textHeight;
        public int pageHeight;
        public int topMarg;
        public int overhead;
        public int selectStart;
        public int selectEnd;
        public boolean notePresent;
        public final OneItem arabicItem;
        public int notesShift;

        public OnePage() {
            items = new ArrayList<OneItem>(0);
            start_position0 = -1;
            end_position0 = -1;
            countItems = 0;
            textHeight = 0;
            pageHeight = 0;
            topMarg = 0;
            overhead = 0;
            // -1 marks a selection end not yet found on this page.
            selectStart = -1;
            selectEnd = -1;
            notePresent = false;
            notesShift = 0;
            arabicItem = new OneItem();
        }
    }

    private AlFontParameters fontParam = new AlFontParameters();
    private AlImageParameters imageParam = new AlImageParameters();
    private Paint textPaint = new Paint();
    private Paint linePaint = new Paint();
    private Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private static Bitmap noimage;
    private AlFormats format;
    private int stored_image_active = 0;
    private StoredImage[] stored_image = {new StoredImage(), new StoredImage()};

    private int width = -1;
    private int height = -1;

    private int free_picture_height0 = 1;
    private int free_picture_width0 = 1;
    private boolean picture_need_tune = true;
    private float picture_need_tuneK = 1.0f;

    private int[] interFI0 = new int[11];
    private boolean is_need_gc = false;

    private final char[] drawArr = new char[384];
    private final Rect rImageDst = new Rect();

    protected final float drawPartItem(int start, int stop, long style, Canvas canvas, float fr_x, int up, OneItem oneItem, OnePage onePage) {

        // top of the background block stays on the baseline before the first-letter shift
        int ups = up;
        if ((ProfileManager.classicFirstLetter) && ((style & 0x800000000L) != 0))
            up += (fontParam.base_ascent-(fontParam.height-fontParam.def_line_down))-interFI0[10];
        int downs = up;
        float x = fr_x;

        // Image runs: each position is one image drawn at its laid-out width.
        if ((style & 0x800L) != 0) {
            is_need_gc = true;
            int k;
            for (k = start; k<=stop; k++) {
                drawImage(canvas, oneItem.pos[k], oneItem.style[k], oneItem.width[k], (int) x, up);

                if ((oneItem.style[k] & 4L) != 0) {
                    linePaint.setColor(ProfileManager.getColor(3, false));
                    canvas.drawLine(x, up+2, x+oneItem.width[k]+1,up+2, linePaint);
                }
                x += oneItem.width[k];

                if (AlApp.SCREEN_MODE == 2) {
                    if (oneItem.pos[start] == AlApp.fMark0.startPos)
                        onePage.selectStart = (int) (x-oneItem.width[k])|up<<16;
                    if (oneItem.pos[stop] == AlApp.fMark0.stopPos)
                        onePage.selectEnd = (int) x|up<<16;
                }
            }
        } else {
            int w, h;
            // Bits 0x1000 and 0x80000 paint a background behind the run. With both set, the two
            // profile colours are XORed and drawn at alpha 0x60 so both show through.
            if ((style & 0x81000L) != 0) {

                int tmp_color;
                if ((style & 0x81000L) == 0x81000L) {
                    tmp_color = (ProfileManager.getColor(10, false) ^ ProfileManager.getColor(9, false)) & 0xFFFFFF;
                    tmp_color |= 0x60000000;
                    linePaint.setColor(tmp_color);
                } else if ((style & 0x80000L) != 0) {
                    linePaint.setColor(ProfileManager.getColor(10, false));
                } else
                    linePaint.setColor(ProfileManager.getColor(9, false));

                float tmp_x = x;
                for (int k = start; k<=stop; k++) {
                    tmp_x += oneItem.width[k];
                    if (AlApp.SCREEN_MODE == 2) {
                        if (oneItem.pos[k] == AlApp.fMark0.stopPos)
                            onePage.selectEnd = ((int) tmp_x | (up << 16));
                    }
                }
                if (AlApp.SCREEN_MODE == 2) {
                    if (oneItem.pos[start] == AlApp.fMark0.startPos)
                        onePage.selectStart = (int) x|up<<16;
                }
                // The block spans from the unshifted top to the shifted bottom, so it covers the
                // first-letter drop.
                canvas.drawRect(x, ups-oneItem.base_line_up, tmp_x, downs+oneItem.base_line_down, linePaint);
            }

            // Shifts the baseline by half a line metric before underline and text. The background
            // above has already been drawn at the unshifted baseline.
            if ((style & 0x10L) != 0)
                up += (fontParam.base_line_down / 2);
            else if ((style & 8L) != 0)
                up -= (fontParam.base_line_up / 2);

            if ((style & 0x24L) != 0) {
                float line_x = x;
                for (int k = start; k<=stop; k++)
                    line_x += oneItem.width[k];

                linePaint.setColor(textPaint.getColor());
                canvas.drawLine(x, up+2, line_x+1,up+2, linePaint);
            }

            // Bits 50..51 give an outline thickness 0..3. A stroke pass in the current colour is
            // followed by a fill in profile colour 1, then the paint colour is restored.
            h = (int) ((style & 0xc000000000000L)>>50);

            // With bit 0x100 each character is drawn at its own stored advance instead of as one
            // measured run.
            if ((style & 0x100L) != 0) {
                for (int k = start; k<=stop; k++) {
                    drawArr[0] = oneItem.text[k];
    	            if (h != 0) {

    	                w = textPaint.getColor();

                        textPaint.setStyle(Paint.Style.STROKE);
                        textPaint.setStrokeJoin(Paint.Join.ROUND);
                        textPaint.setStrokeMiter(10);
                        textPaint.setStrokeWidth(3 * h * AlApp.main_metrics.density);
    	                // Strike-through is turned off for the stroke pass so the line is drawn
    	                // once, by the fill pass, at normal thickness.
    	                if ((style & 0x40L) != 0) {
    	                    textPaint.setStrikeThruText(false);
    	                    canvas.drawText(drawArr, 0, 1, x, up, textPaint);
    	                    textPaint.setStrikeThruText(true);
    	                } else
    	                    canvas.drawText(drawArr, 0, 1, x, up, textPaint);

    	                textPaint.setStyle(Paint.Style.FILL);
                        textPaint.setColor(ProfileManager.getColor(1, true));
                        canvas.drawText(drawArr, 0, 1, x, up, textPaint);

    	                textPaint.setColor(w);
    	            } else
    	                canvas.drawText(drawArr, 0, 1, x, up, textPaint);
                    x += oneItem.width[k];
                }
            } else {
                int offset = 0;
                int length = stop-start+1;
                // drawArr holds 384 chars, the same as OneItem.realLength, so a run must not
                // exceed that.
                System.arraycopy(oneItem.text, start, drawArr, offset, length);

                if (h != 0) {
                    w = textPaint.getColor();

                    textPaint.setStyle(Paint.Style.STROKE);
                    textPaint.setStrokeJoin(Paint.Join.ROUND);
                    textPaint.setStrokeMiter(10);
                    textPaint.setStrokeWidth(3 * h * AlApp.main_metrics.density);
                    if ((style & 0x40L) != 0) {
                        textPaint.setStrikeThruText(false);
                        canvas.drawText(drawArr, offset, length, x, up, textPaint);
                        textPaint.setStrikeThruText(true);
                    } else
                        canvas.drawText(drawArr, offset, length, x, up, textPaint);

                    textPaint.setStyle(Paint.Style.FILL);
                    textPaint.setColor(ProfileManager.getColor(1, true));
                    canvas.drawText(drawArr, offset, length, x, up, textPaint);

                    textPaint.setColor(w);
                } else
                    canvas.drawText(drawArr, offset, length, x, up, textPaint);

                for (int k = start; k<=stop; k++)
                    x += oneItem.width[k];
            }

        }
        // x is rounded to the nearest pixel before being returned as float.
        return (int)(x+0.5f);
    }

    private final Bitmap getStoredImage(String name, int scale, AlImage ais) {
        // The caller's sample power is lowered by one, so a finer bitmap is decoded when drawing
        // will stretch it. Scale 2 becomes 1, so inSampleSize goes from 4 to 2.
        if ((scale != 0) && (picture_need_tune) && (AlApp.IS_API >= 11))
            scale--;

        // Two-slot bitmap cache keyed by image, name (ignoring case) and sample power. A slot
        // whose decode failed keeps its key with a null image, so the image != null test stops it
        // from counting as a hit.
        if (stored_image[stored_image_active].ais != null && stored_image[stored_image_active].ais.equals(ais) &&
                stored_image[stored_image_active].name != null && stored_image[stored_image_active].name.equalsIgnoreCase(name) &&
                stored_image[stored_image_active].scale == scale && stored_image[stored_image_active].image != null)
            return stored_image[stored_image_active].image;

        if (AlApp.IS_API >= 11) {
            // two cached slots: try the other one
            stored_image_active = 1 - stored_image_active;
            if (stored_image[stored_image_active].ais != null && stored_image[stored_image_active].ais.equals(ais) &&
                    stored_image[stored_image_active].name != null && stored_image[stored_image_active].name.equalsIgnoreCase(name) &&
                    stored_image[stored_image_active].scale == scale && stored_image[stored_image_active].image != null)
                return stored_image[stored_image_active].image;
        }

        // The old bitmap is recycled before the new decode, so a failed decode leaves this slot
        // empty rather than stale. The collector is only forced when both sides exceed 100 pixels.
        if (stored_image[stored_image_active].image != null) {
            boolean isBig = stored_image[stored_image_active].image.getHeight() > 100 &&
                    stored_image[stored_image_active].image.getWidth() > 100;
            stored_image[stored_image_active].image.recycle();
            stored_image[stored_image_active].image = null;
            if (isBig)
                System.gc();
        }

        try {
            InputStream is = null;
            boolean isready = false;

            if (ais.isReadyStream())
                isready = true;
            else {
                switch (ais.iType & 0xff00) {
                    case 256:
                        is = new MIMEInputStream(format, ais.positionS, ais.positionE);
                        break;
                    case 512:
                        is = new MEMOInputStream(format, ais.positionS, ais.positionE);
                        break;
                    case 1024:
                        is = new HEXInputStream(format, ais.positionS, ais.positionE);
                        break;
                    case 4096:
                        is = new BINInputStream(format, ais.positionS, ais.positionE);
                        break;
                }
            }

            if ((is != null) || isready) {
                BitmapFactory.Options options = new BitmapFactory.Options();

                if (AlApp.isDevice0() == 0) {
                    int tt = ais.iType & 0xff;
                    // Low-byte types 1 and 2 are set in getImageSize for JPEG and BMP, which carry
                    // no alpha, so they may drop to RGB_565. Other types get ARGB_4444 to keep
                    // transparency unless option bit 0x4000 asks for ARGB_8888.
                    if ((tt != 1) && (tt != 2))
                        options.inPreferredConfig = (PrefManager.getInt(R.string.keyoptuser_image) & 0x4000) != 0
                                ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ARGB_4444;
                    else
                        options.inPreferredConfig = (PrefManager.getInt(R.string.keyoptuser_image) & 0x4000) != 0
                                ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
                } else
                    options.inPreferredConfig = Bitmap.Config.RGB_565;

                options.inDither = (PrefManager.getInt(R.string.keyoptuser_image) & 0x4000) != 0;
                options.inPurgeable = false;
                options.inInputShareable = false;
                if (scale != 0)
                    options.inSampleSize = 1 << scale;

                // The key is stored before decoding; if no stream is built or decoding throws,
                // null is returned and the slot holds no image.
                stored_image[stored_image_active].ais = ais;
                stored_image[stored_image_active].name = name;
                stored_image[stored_image_active].scale = scale;

                if (isready)
                    stored_image[stored_image_active].image = BitmapFactory.decodeByteArray(ais.image_data, 0, ais.image_data.length, options);
                else if ((ais.iType & 0xff00) != 512)
                    stored_image[stored_image_active].image = BitmapFactory.decodeStream(is, null, options);
                else
                    stored_image[stored_image_active].image = BitmapFactory.decodeByteArray(((MEMOInputStream) is).mem, 0, ((MEMOInputStream) is).memsz, options);
            }

            return stored_image[stored_image_active].image;
        } catch (Exception e) {
            Log.e("open image error", Integer.toString(ais.positionS));
            return null;
        }
    }

    protected final void drawImage(Canvas canvas, int pos, long style, float allWidth, int x, int y) {
        Bitmap im;

        // Sample power from bits 36..40, as written by getImageSize.
        int k = (int)((style & 0x1f000000000L)>>36);

        do {
            if ((style & 0x800000L) == 0x800000L) {            // normal image
                String iname = format.getImageNameByPos(pos);

                AlImage img;

                if (iname != null)
                    img = format.getImageByName(iname);
                else
                    img = null;

                if (img != null) {
                    im = getStoredImage(iname, k,  img);

                    if (im != null) {
                        int w = img.width;
                        int h = img.height;
                        // The natural size is halved k times to match the sampled bitmap, then
                        // stretched to the laid-out width. For 800x600 with k=2 this gives
                        // 200x150; with allWidth 300, t=1.5 gives 300x225.
                        for (int i = 0; i<k; i++) {
                            w >>= 1;
                            h >>= 1;
                        }

                        float t = allWidth / w;
                        // Ratios within about 1% are ignored, so rounding does not resize the
                        // image by a pixel.
                        if (!((t <= 1.01f) && (t >= 0.999f))) {
                            w = (int) (w * t);
                            h = (int) (h * t);
                        }

                        rImageDst.left = x;
                        // The image sits on the baseline: its bottom edge is y.
                        rImageDst.top = y-h;
                        rImageDst.right = x+w;
                        rImageDst.bottom = y;

                        int tt = img.iType & 0xff;
                        // Formats that may hold alpha get a white backing unless the profile asks
                        // for transparent images.
                        if ((tt != 1) && (tt != 2) && (!ProfileManager.isTransparentImage())) {
                            linePaint.setColor(0xffffffff);
                            canvas.drawRect(rImageDst, linePaint);
                        }

                        canvas.drawBitmap(im, null, rImageDst, imagePaint);

                        if ((style & 0x80000L) != 0) {
                            linePaint.setColor(ProfileManager.getColor(10, false));
                            canvas.drawRect(rImageDst, linePaint);
                        }

                        // Leaving the single-pass loop skips the placeholder. Any failed lookup or
                        // decode falls through to draw noimage instead.
                        break;
                    }
                }
            }

            imageParam.real_height = noimage.getHeight();
            imageParam.real_width = noimage.getWidth();
            // noimage must be loaded before any drawing or layout reaches this point.
            canvas.drawBitmap(noimage, x, y - imageParam.real_height, textPaint);

        } while (false);
    }

    protected final void getImageSize(OneWord oneWord, int npref, OnePage onePage, int npos, int nnext, int mode_res) {
        int pos = oneWord.pos[npref];
        int max_height = free_picture_height0;
        int max_width  = free_picture_width0;

        if (mode_res == 1) {
            // In this mode the height limit is one eighth of the free height.
            max_height >>= 3;
        }

        // Clears the five sample-power bits 36..40 and the usable-image flag 0x800000 before they
        // are recomputed for this word.
        oneWord.style[npref] &= ~0x1f000800000L;

        String iname = format.getImageNameByPos(pos);
        AlImage img;

        if (iname != null)
            img = format.getImageByName(iname);
        else
            img = null;

        if ((img == null) || ((img.iType & 0xff00) == 0xff00)) {     // bad image
        } else {
            // Each image is scanned only once; the bounds-only decode reads size and MIME type
            // without allocating pixels.
            if (img.needScan) {
                img.needScan = false;

                InputStream is = null;
                boolean isready = false;

                if (img.isReadyStream())
                    isready = true;
                else {
                    switch (img.iType & 0xff00) {
                        case 2048:
                            is = AlApp.main_resource.openRawResource(R.drawable.im025);
                            break;
                        case 4096:
                            is = new BINInputStream(format, img.positionS, img.positionE);
                            break;
                        case 1024:
                            is = new HEXInputStream(format, img.positionS, img.positionE);
                            break;
                        case 256:
                            is = new MIMEInputStream(format, img.positionS, img.positionE);
                            break;
                        case 512:
                            is = new MEMOInputStream(format, img.positionS, img.positionE);
                            break;
                    }
                    if ((img.isAcceptedStream(false)) && (img.fillStream(is)) && img.isReadyStream())
                        isready = true;
                }
                if ((is != null) || isready) try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;

                    if (isready)
                        BitmapFactory.decodeByteArray(img.image_data, 0, img.image_data.length, options);
                    else if ((img.iType & 0xff00) != 512)
                        BitmapFactory.decodeStream(is, null, options);
                    else
                        BitmapFactory.decodeByteArray(((MEMOInputStream) is).mem, 0, ((MEMOInputStream) is).memsz, options);

                    if (options.outMimeType != null && options.outHeight != -1 && options.outWidth != -1) {
                        img.height = imageParam.real_height = options.outHeight;
                        img.width = imageParam.real_width = options.outWidth;
                        oneWord.style[npref] |= 0x800000L;
                        img.iType &= ~0xff;
                        // The low byte of iType records the format. An unrecognised MIME type
                        // leaves it 0, which counts as a format with alpha when decoding and
                        // drawing.
                        if (options.outMimeType.equalsIgnoreCase("image/jpeg"))
                            img.iType |= 1;
                        else if (options.outMimeType.equalsIgnoreCase("image/bmp"))
                            img.iType |= 2;
                        else if (options.outMimeType.equalsIgnoreCase("image/gif"))
                            img.iType |= 4;
                        else if (options.outMimeType.equalsIgnoreCase("image/png"))
                            img.iType |= 3;
                    }
                } catch (Exception e) {
                    Log.e("read image error", Integer.toString(img.positionS));
                }
            } else {
                // After the first scan the cached size is reused. A width of -1 means the scan
                // found no usable image.
                if (img.width != -1) {
                    imageParam.real_height = img.height;
                    imageParam.real_width = img.width;
                    oneWord.style[npref] |= 0x800000L;
                }
            }
        }

        int k = 0;

        if ((oneWord.style[npref] & 0x800000L) != 0) {
            imageParam.height = imageParam.real_height;
            imageParam.width = imageParam.real_width;

            // Halves until the image fits, counting halvings in k. A 3000x2000 image in an
            // 800x1000 box gives 1500x1000 (k=1), then 750x500 (k=2).
            while ((imageParam.height > max_height) || (imageParam.width > max_width)) {
                imageParam.height >>= 1;
                imageParam.width >>= 1;
                k += 1;
            }

            // Undoes one halving and scales by the tighter ratio to fill the box exactly. In the
            // example, 1500x1000 gets tune = min(1000/1000, 800/1500) = 0.533, giving 800x533 with
            // k=1.
            if ((picture_need_tune) && (((oneWord.style[npref] & 0x200000000000L) != 0) || k != 0)) {
                if (k > 0) {
                    k -= 1;
                    imageParam.height <<= 1;
                    imageParam.width <<= 1;
                }
                float tune = Math.min(max_height / (float) imageParam.height, max_width / (float) imageParam.width);
                imageParam.height *= tune;
                imageParam.width *= tune;

            } else if (picture_need_tuneK != 1.0f) {
                // Enlarges by the fixed factor only when the result still fits. Each threshold
                // passed (any, >2, >4) lowers k by one so the decoded bitmap keeps enough pixels
                // for the larger size.
                if ((imageParam.height*picture_need_tuneK <= max_height) &&
                        (imageParam.width*picture_need_tuneK <= max_width)) {

                    imageParam.height *= picture_need_tuneK;
                    imageParam.width *= picture_need_tuneK;
                    if (k > 0)
                        k -= 1;
                    if ((k > 0) && (picture_need_tuneK > 2.0f))
                        k -= 1;
                    if ((k > 0) && (picture_need_tuneK > 4.0f))
                        k -= 1;

                } else if (picture_need_tune) {
                    float tune = Math.min(max_height / (float) imageParam.height, max_width / (float) imageParam.width);
                    // Only enlargements above 10% are applied; smaller gains keep the halved size.
                    if (tune > 1.1f) {
                        imageParam.height *= tune;
                        imageParam.width *= tune;
                        if (k > 0) k -= 1;
                        if ((k > 0) && (tune > 2.0f)) k -= 1;
                        if ((k > 0) && (tune > 4.0f)) k -= 1;
                    }
                }
            }

            // k is stored in five bits, so a power above 31 cannot be kept and the image falls
            // back to the placeholder.
            if (k <= 31) oneWord.style[npref] |= (((long) (k))<<36);
            else
                oneWord.style[npref] &= ~0x800000L;
        }
        // Also covers images whose scan failed or whose sample power overflowed: layout then
        // reserves the placeholder's size.
        if ((oneWord.style[npref] & 0x800000L) == 0) {// missing or unusable image: size of the placeholder
            imageParam.height = noimage.getHeight();
            imageParam.width = noimage.getWidth();
        }
    }

}
