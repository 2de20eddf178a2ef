/*
 * Loads book cover thumbnails and a short text line for grid and list rows. loadBitmap marks the
 * row holder with its URL, then takes one of two paths. On a cache hit it fills the views at once.
 * Otherwise it shows the placeholder and queues a job on a single background thread. The job reads
 * or builds a disk cache entry under the catalog's AlReader/tmp folder, scanning local books with
 * AlBookScan or fetching network thumbnails via OPDSUtility1. A Handler on the calling thread then
 * applies the result only if the holder still maps to the same URL, so rows reused for another
 * book ignore late results.
 */
package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obrovex.alreader.R;
import com.obrovex.formats.AlBookScan;
import com.obrovex.util.APIWrap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public enum CoverManager {
    INSTANCE;

    /**
     * Drawable shown whenever no usable cover exists; changed through setPlaceholder.
     */
    public static int placeholder = R.drawable.bc1;
    /**
     * Controls whether the image's color filter is cleared before showing the placeholder; real
     * covers always clear it.
     */
    private static boolean clearfilter = true;

    /**
     * Matrix and paint reused by every myCreateScaledBitmap call rather than allocated each time.
     */
    private static Matrix hideAlphaMatrix = new Matrix();
    private static Paint hideAlphaPaint = new Paint();

    /**
     * Maps each holder to the URL it last asked for; weak keys let discarded holders drop out, and
     * the handler compares against this value to skip stale results.
     */
    private Map<AlReader3GridOpenFile.ViewHolder, String> holderViews =
            Collections.synchronizedMap(new WeakHashMap<AlReader3GridOpenFile.ViewHolder, String>());
    /**
     * Created on first local scan inside the worker thread and reused for later jobs.
     */
    private AlBookScan scan = null;

    /**
     * SHOW_TEXT_NONE leaves the text view untouched; SHOW_TEXT_AUTHOR trims at the first bullet,
     * but only when the result arrives through the handler.
     */
    public static final int SHOW_TEXT_NONE = 0;
    public static final int SHOW_TEXT_FULL = 1;
    public static final int SHOW_TEXT_AUTHOR = 2;


    public void setPlaceholder(int resId, boolean hackerSafe) {
        placeholder = resId;
        clearfilter = hackerSafe;
    }

    /**
     * Values are soft references, so an entry may be cleared by the garbage collector at any time.
     */
    private final Map<String, SoftReference<CoverManager.AllData>> cache =
            new HashMap<>();

    /**
     * Returns null both for a missing key and for an entry whose soft reference was cleared.
     */
    public CoverManager.AllData getAllDataFromCache(String url) {
        if (cache.containsKey(url)) {
            return cache.get(url).get();
        }
        return null;
    }

    /**
     * One worker runs jobs in submission order, so the shared scanner and the static matrix and
     * paint are used by one job at a time.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must be called from
     * such a thread (normally the UI thread), where the result is then applied.
     */
    public void queueJob(final String url, final AlReader3GridOpenFile.ViewHolder vHolder, final int sz, final long dt, final int showText, final boolean showBitmap) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                // A result is applied only while the image view still has a tag and the holder's
                // latest requested URL equals this job's URL.
                String tag = holderViews.get(vHolder);
                if (vHolder.imageView.getTag() == null) return;
                if (tag != null && tag.equals(url)) {
                    if (msg.obj != null) {
                        // A missing or recycled bitmap falls back to the placeholder, and the text
                        // part below still runs.
                        if (((AllData) msg.obj).bitmap == null || ((AllData) msg.obj).bitmap.isRecycled()) {
                            if (clearfilter) vHolder.imageView.clearColorFilter();
                            vHolder.imageView.setImageResource(placeholder);
                        } else {
                            vHolder.imageView.clearColorFilter();
                            vHolder.imageView.setImageBitmap(((AllData) msg.obj).bitmap);
                        }
                        if (showText != SHOW_TEXT_NONE) {
                            if (((AllData) msg.obj).info != null) {
                                if (showText == SHOW_TEXT_AUTHOR) {
                                    int ix = ((AllData) msg.obj).info.indexOf('\u2022');
                                    if (ix != -1)
                                        vHolder.textDescription0.setText(((AllData) msg.obj).info.toCharArray(), 0, ix);
                                    else
                                        vHolder.textDescription0.setText(((AllData) msg.obj).info);
                                } else vHolder.textDescription0.setText(((AllData) msg.obj).info);
                            } else vHolder.textDescription0.setText(null);
                        }
                    } else {
                        // A null result means downloadAllData gave up (network entry without a
                        // bitmap, empty cache file, low disk space or an exception).
                        if (clearfilter) vHolder.imageView.clearColorFilter();
                        vHolder.imageView.setImageResource(placeholder);
                        if (showText != SHOW_TEXT_NONE) vHolder.textDescription0.setText(null);
                    }
                }
            }
        };
        pool.submit(new Runnable() {
            @Override
            public void run() {
                // Lowest priority keeps scanning and decoding from competing with the UI thread.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                final AllData data = downloadAllData(url, sz, dt, showBitmap);
                Message msg = Message.obtain();
                msg.obj = data;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * The URL is recorded before anything else so any earlier job still pending for this holder
     * finds a mismatch and is ignored.
     */
    public void loadBitmap(final String url, final AlReader3GridOpenFile.ViewHolder vHolder, final int sz, final long dt, final int showText, final boolean showBitmap) {
        holderViews.put(vHolder, url);

        final AllData data = getAllDataFromCache(url);
        if (data != null) {
            if (data.bitmap == null || data.bitmap.isRecycled()) {
                if (clearfilter) vHolder.imageView.clearColorFilter();
                vHolder.imageView.setImageResource(placeholder);
            } else {
                vHolder.imageView.clearColorFilter();
                vHolder.imageView.setImageBitmap(data.bitmap);
            }
            if (showText != SHOW_TEXT_NONE) {
                // The cache-hit path shows the full text for any mode other than none, without the
                // author trim.
                if (data.info != null) vHolder.textDescription0.setText(data.info);
                else vHolder.textDescription0.setText(null);
            }
        } else {
            if (clearfilter) vHolder.imageView.clearColorFilter();
            vHolder.imageView.setImageResource(placeholder);
            if (showText != SHOW_TEXT_NONE) vHolder.textDescription0.setText(null);
            queueJob(url, vHolder, sz, dt, showText, showBitmap);
        }
    }

    /**
     * List rows (AlReader3OpenFile.ViewHolder) get a grid holder made once per row, sharing the
     * row's image and its textView3 as the description; showText chooses the full text or none.
     */
    private final Map<AlReader3OpenFile.ViewHolder, AlReader3GridOpenFile.ViewHolder> listHolders =
            Collections.synchronizedMap(new WeakHashMap<AlReader3OpenFile.ViewHolder, AlReader3GridOpenFile.ViewHolder>());

    /**
     * The view fields are reassigned on every call so the shared grid holder always points at the
     * row's current views.
     */
    public void loadBitmap(final String url, final AlReader3OpenFile.ViewHolder lHolder, final int sz, final long dt, final boolean showText, final boolean showBitmap) {
        AlReader3GridOpenFile.ViewHolder vHolder = listHolders.get(lHolder);
        if (vHolder == null) {
            vHolder = new AlReader3GridOpenFile.ViewHolder();
            listHolders.put(lHolder, vHolder);
        }
        vHolder.imageView = lHolder.imageView;
        vHolder.textDescription0 = lHolder.textView3;
        loadBitmap(url, vHolder, sz, dt, showText ? SHOW_TEXT_FULL : SHOW_TEXT_NONE, showBitmap);
    }

    /**
     * Either field may stay null; network entries get an empty info string.
     */
    class AllData {
        Bitmap bitmap = null;
        String info = null;
    }

    /**
     * Four bytes written at the start of every cache file and checked on read.
     */
    private static final byte[] magicCashe = {0x41, 0x6c, 0x61, 0x6e};


    /**
     * Returns null for a network URL when no bitmap is wanted, for an empty cache file, for low
     * disk space and on any exception. Otherwise it returns an AllData, possibly with null fields.
     */
    private AllData downloadAllData(final String url, final int sz, final long dt, final boolean showBitmap) {
        AllData img = new AllData();

        File file = null;
        Exception scanMX = null;

        boolean onNet = url.contains("://") && !url.startsWith("file://");

        if (onNet && !showBitmap)
            return null;

        try {
            StringBuilder sb = new StringBuilder(0);

            sb.setLength(0);
            sb.append(PrefManager.getString(R.string.keymain_catalog) + "AlReader/tmp/");

            int idx = 0;
            // The sum of the characters picks one of 256 bucket folders, e.g. "ab" gives 97 + 98 =
            // 195, hex "c3".
            for (int i = 0; i < url.length(); i++)
                idx += url.charAt(i);

            // The folder name encodes the density, the theme and the cover setting that shape the
            // stored cover, so changing them reads a separate cache tree; with tuneCover off,
            // network covers only vary by theme.
            if (showBitmap && onNet) {
                sb.append("_net" + (AlReader3GridNet.tuneCover ?
                                Integer.toString(AlApp.main_metrics.densityDpi) + Integer.toString((PrefManager.isNeedWhiteTheme() ? 16 : 0) + PrefManager.isCoverShow()) :
                                Integer.toString(PrefManager.isNeedWhiteTheme() ? 16 : 0)) +
                                '/' + Integer.toHexString(idx & 0xff));
            } else if (showBitmap) {
                sb.append("_d" + Integer.toString(AlApp.main_metrics.densityDpi) + Integer.toString((PrefManager.isNeedWhiteTheme() ? 16 : 0) + PrefManager.isCoverShow()) +
                                '/' + Integer.toHexString(idx & 0xff));
            } else
                sb.append("_t/" + Integer.toHexString(idx & 0xff));

            sb.append('/');
            // Second-level bucket from sz xor URL length, e.g. sz 3 and length 20 give 23, hex
            // "17".
            sb.append(Integer.toHexString((sz ^ (url.length())) & 0xff));
            // The directory path is kept before the file-name part is appended, for mkdirs below.
            String cashePath = sb.toString();

            sb.append('/');
            sb.append(url.hashCode());

            idx = url.length();
            int icounter = 0;
            while (true) {
                idx = url.indexOf(':', idx + 1);
                sb.append(idx);
                if (idx == -1 || icounter > 5)
                    break;
                icounter++;
                sb.append(url.substring(idx).hashCode());
            }

            // Appending dt makes a different dt map to a different file, so an entry built for an
            // old value is never read again.
            sb.append(url.length()).append(dt);

            file = new File(sb.toString());
            byte[] m = {0, 0, 0, 0};

            // A valid file answers from disk; a bad magic value sets file to null and falls
            // through to rebuilding.
            if (file.exists() && file.isFile() && file.canRead()) {
                long ltmp = file.length();
                // An empty file is the one created below before scanning and left unwritten when
                // the scan failed, so later requests return null at once instead of rescanning.
                if (ltmp <= 0)
                    return null;
                try {
                    FileInputStream fis = new FileInputStream(file);

                    fis.read(m);
                    if (m[0] != magicCashe[0] || m[1] != magicCashe[1] || m[2] != magicCashe[2] || m[3] != magicCashe[3]) {
                        fis.close();
                        file = null;
                    } else {
                        fis.read(m);
                        // Lengths are 3 bytes little-endian with the fourth byte ignored, e.g.
                        // 0x10 0x02 0x00 gives 0x0210 = 528.
                        int iiLen = (m[0] & 0xff) | ((m[1] & 0xff) << 8) | ((m[2] & 0xff) << 16);
                        if (iiLen > 0) {
                            byte[] array = new byte[iiLen];
                            fis.read(array);
                            img.info = new String(array, "UTF-8");
                        }
                        // Text-only requests stop after the info record and never decode the
                        // image.
                        if (showBitmap) {
                            fis.read(m);
                            iiLen = (m[0] & 0xff) | ((m[1] & 0xff) << 8) | ((m[2] & 0xff) << 16);
                            if (iiLen > 0) {
                                byte[] array = new byte[iiLen];
                                fis.read(array);
                                img.bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);

                            }
                        }
                        fis.close();
                        return img;
                    }
                } catch (Exception mx) {
                    mx.printStackTrace();
                }
            }

            try {
                File flcash = new File(cashePath);
                // mkdirs also returns false when the folder already exists, so only a positive
                // low-space check (2 MiB) aborts.
                if (!flcash.mkdirs()) {
                    Log.d("cover", "!mkdir");
                    File ll = new File(PrefManager.getString(R.string.keymain_catalog) + "AlReader/tmp/");
                    if (APIWrap.getLowFreeSpace(ll, 2 * 1024 * 1024)) {
                        Log.e("cover", "disk full");
                        return null;
                    }
                }
            } catch (Exception mkd) {
                Log.e("cover", "mkdir");
                mkd.printStackTrace();
            }

            try {
                // Creating the empty file before scanning leaves a marker that a failed scan turns
                // into a lasting "no cover" answer.
                file.createNewFile();
                Log.e("cover", "new file");
            } catch (Exception newfile) {
                newfile.printStackTrace();
            }


            boolean scaned = false;

            // Network entries skip scanning; they only get here with showBitmap true.
            if (onNet) {
                scaned = showBitmap;
            } else {
                if (scan == null)
                    scan = new AlBookScan();
                scaned = scan.scanFile(url, showBitmap);
            }

            // On scan failure the empty result is returned unsaved, leaving the empty marker file
            // in place.
            if (!scaned)
                return img;

            if (onNet)
                img.info = "";
            else
                img.info = scan.getShortFileAuthorAndTitle();

            byte[] imby = null;

            if (showBitmap) {
                if (onNet)
                    imby = OPDSUtility1.getThumb(url);
                else
                    imby = scan.getCover();

                if (imby != null) try {
                    BitmapFactory.Options opt = new BitmapFactory.Options();

                    // The first decode reads only the image size and type, without allocating
                    // pixels.
                    opt.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(imby, 0, imby.length, opt);

                    if (opt.outMimeType != null && opt.outHeight != -1 && opt.outWidth != -1) {

                        int width = opt.outWidth;
                        int height = opt.outHeight;

                        opt.inSampleSize = 1;
                        // From API 7 the image may be decoded at up to twice the cover size before
                        // final scaling.
                        int kpar = (AlApp.IS_API >= 7 ? 2 : 1);

                        int ww = AlApp.ourInstance.getCoverWidthFull();
                        int wh = AlApp.ourInstance.getCoverHeightFull();

                        // Halves until within the limit, so inSampleSize is a power of two, e.g.
                        // 1600x2400 with a 400x600 limit needs two halvings, giving inSampleSize
                        // 4.
                        while (width > ww * kpar || height > wh * kpar) {
                            width >>= 1;
                            height >>= 1;
                            opt.inSampleSize <<= 1;
                        }
                        opt.inJustDecodeBounds = false;
                        // RGB_565 has no alpha and uses half the memory of ARGB_8888.
                        opt.inPreferredConfig = Bitmap.Config.RGB_565;


                        opt.inPurgeable = false;
                        opt.inInputShareable = false;

                        opt.inDither = true;
                        // With inScaled false, the inDensity and inTargetDensity values below do
                        // not rescale the decode.
                        opt.inScaled = false;
                        opt.inDensity = 240;
                        opt.inTargetDensity = 160;

                        // k fits the original size into the full cover box keeping the aspect
                        // ratio; ksh ends up as the target width and ksw as the target height,
                        // e.g. 1600x2400 into 200x300 gives k = 0.125 and 200x300.
                        double k = Math.min((float) ww / opt.outWidth, (float) wh / opt.outHeight);

                        int ksh = (int) (opt.outWidth * k);
                        int ksw = (int) (opt.outHeight * k);

                        // The decoded bitmap is kept unscaled when the target equals the original
                        // size or only a slight upscale is needed (1 < k < 1.4 before API 11, 1 <
                        // k < 1.1 from API 11).
                        if (ksh == opt.outWidth && ksw == opt.outHeight || AlApp.IS_API < 11 && k < 1.4f && k > 1 || AlApp.IS_API >= 11 && k < 1.1f && k > 1) {
                            Bitmap b1 = BitmapFactory.decodeByteArray(imby, 0, imby.length, opt);

                            // Bitmaps with alpha are flattened onto white at the target size;
                            // opaque ones are used as decoded.
                            if (b1.hasAlpha()) {
                                Bitmap b = myCreateScaledBitmap(b1, ksh, ksw, true);
                                b1.recycle();
                                img.bitmap = b;
                                System.gc();
                            } else
                                img.bitmap = b1;
                        } else {
                            Bitmap b1 = BitmapFactory.decodeByteArray(imby, 0, imby.length, opt);

                            if (b1 != null) {
                                if (b1.hasAlpha()) {
                                    Bitmap b = myCreateScaledBitmap(b1, ksh, ksw, true);
                                    img.bitmap = b;
                                } else {
                                    // Opaque images use the platform scaler, and the unscaled
                                    // decode is recycled right after.
                                    Bitmap b = Bitmap.createScaledBitmap(b1, ksh, ksw, true);
                                    img.bitmap = b;
                                }
                                b1.recycle();
                                System.gc();
                            }
                        }
                    }
                } catch (Exception be) {
                    be.printStackTrace();
                }
            }

            // A network entry with no image deletes its file so the next request tries the
            // download again.
            if (onNet && img.bitmap == null) {
                if (file != null) file.delete();
                return img;
            }

            Log.d("saved", url);
            saveCash(file, img);
        } catch (Exception me) {
            scanMX = me;
        }

        // Any exception from the outer block yields null, which the handler shows as the
        // placeholder.
        if (scanMX != null) {
            scanMX.printStackTrace();
            return null;
        }

        return img;
    }

    /**
     * Scales b1 to w x h onto an opaque white RGB_565 bitmap, so transparent areas become white;
     * b1 is not recycled here, and the caller owns it.
     */
    public static Bitmap myCreateScaledBitmap(Bitmap b1, int w, int h, boolean smooth) {

        hideAlphaMatrix.setScale((float) w / b1.getWidth(), (float) h / b1.getHeight());

        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        if (b != null) {
            Canvas cc = new Canvas(b);
            hideAlphaPaint.setFilterBitmap(smooth);

            cc.drawColor(0xffffffff);
            cc.drawBitmap(b1, hideAlphaMatrix, hideAlphaPaint);
        }
        return b;
    }

    /**
     * Writes the magic, a 4-byte length plus the UTF-8 info (length 0 when absent or empty), then
     * a 4-byte length plus a quality-90 JPEG (length 0 when absent); each length must fit in 3
     * bytes, below 16 MiB.
     */
    private void saveCash(File file, AllData img) {
        try {
            FileOutputStream fos = new FileOutputStream(file);

            fos.write(magicCashe);

            byte[] m = {0, 0, 0, 0};

            if (img.info != null && img.info.length() > 0) {
                int iiLen = img.info.getBytes("UTF-8").length;
                m[0] = (byte) ((iiLen) & 0xff);
                m[1] = (byte) ((iiLen >> 8) & 0xff);
                m[2] = (byte) ((iiLen >> 16) & 0xff);
                m[3] = (byte) 0;
                fos.write(m);
                fos.write(img.info.getBytes("UTF-8"));
            } else {
                m[0] = (byte) 0;
                m[1] = (byte) 0;
                m[2] = (byte) 0;
                m[3] = (byte) 0;
                fos.write(m);
            }

            if (img.bitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                img.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);

                int iiLen = baos.size();
                m[0] = (byte) ((iiLen) & 0xff);
                m[1] = (byte) ((iiLen >> 8) & 0xff);
                m[2] = (byte) ((iiLen >> 16) & 0xff);
                m[3] = (byte) 0;
                fos.write(m);
                fos.write(baos.toByteArray());
            } else {
                m[0] = (byte) 0;
                m[1] = (byte) 0;
                m[2] = (byte) 0;
                m[3] = (byte) 0;
                fos.write(m);
            }

            fos.close();
            fos.flush();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
