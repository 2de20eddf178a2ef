/*
 * Loads book cover thumbnails into ImageViews. loadBitmap records which source name each view is
 * waiting for, shows a placeholder and queues a job on one background thread. That job reads the
 * thumbnail from a disk cache file, or extracts the cover with AlBookScan, scales it and saves it
 * as JPEG. A Handler made on the calling thread then sets the bitmap only if the view still waits
 * for that same name, so recycled list views don't show another row's cover. The single enum
 * INSTANCE holds the shared view map, the soft-reference lookup map and the worker thread.
 */
package com.obrovex.alr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.obrovex.alreader.R;
import com.obrovex.formats.AlBookScan;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public enum CoverMan {
	INSTANCE;

	/**
	 * Weak keys let discarded views drop out; each view maps to the name it last requested, so a
	 * later loadBitmap on the same view overrides an earlier pending job.
	 */
	private Map<ImageView, String> imageViews =
        Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
  
    private final Map<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
  
	private static int placeholder = R.drawable.il003;
  
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
  
    public Bitmap getBitmapFromCache(String url) {
        // Returns null both for an unknown name and for an entry whose bitmap the soft reference
        // has already released.
        return cache.containsKey(url) ? cache.get(url).get() : null;
    }
  
    public void queueJob (final String url, final ImageView imageView, final int sz, final long dt) {
        // A no-argument Handler binds to the calling thread's Looper, so queueJob must run on a
        // thread that has one, such as the UI thread, where the view updates then happen.
        final Handler handler = new Handler() {

        	@Override
        	public void handleMessage(Message msg) {
                String tag = imageViews.get(imageView);
                if (imageView.getTag() == null) return;
                
                // apply the result only if the view still waits for this url
                if (tag != null && tag.equals(url)) {
                    if (msg.obj != null) {
                    	imageView.clearColorFilter();
                    	imageView.setImageBitmap((Bitmap) msg.obj);
                    } else {
                        imageView.setImageResource(placeholder);
                        Log.d(null, "fail " + url);
                    }
                } else {
                	if (tag == null)
                		Log.e("null", "y" + url);
                	else
                		Log.e("x" + tag, "y" + url);
                }
            }

        };
        
        // Single-thread pool: jobs run one at a time in submission order, each at the lowest
        // thread priority.
        pool.submit(new Runnable() {
        	public void run() {
        		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                Bitmap bmp = downloadBitmap(url, sz, dt);
                Message message = Message.obtain();
                message.obj = bmp;
                Log.d(null, "Item downloaded: " + url);
                handler.sendMessage(message);
            }
        });
        
    }
  
    /**
     * sz and dt only feed the disk-cache path, so a different size or date leads to a different
     * cache file.
     */
    public void loadBitmap(final String url, final ImageView imageView, int sz, long dt) {
        imageViews.put(imageView, url);
        Bitmap bitmap = getBitmapFromCache(url);
  
        if (bitmap != null) {
            Log.d(null, "Item loaded from cache: " + url);
            imageView.clearColorFilter();
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(placeholder);
            queueJob(url, imageView, sz, dt);
        }
    }
  
    private Bitmap downloadBitmap(String iUrl, int sz, long dt) {
    	
    	try {
           	StringBuilder sb = new StringBuilder();
           	sb.setLength(0); 
        	sb.append(PrefManager.getString(R.string.keymain_catalog) + "AlReader/tmp/");
        	
        	// The directory is built from two hex bytes: the char-code sum of the name and its
        	// length XOR sz; e.g. name "ab" with sz 5 gives 97+98=195, so "c3", and 2^5=7, so "7".
        	int j = 0;
        	int i = 0;
        	
        	// cache file path is derived from the source name, size and date
        	for (i = 0; i < iUrl.length(); i++)
        		j += (int) iUrl.charAt(i); 
        	sb.append(Integer.toHexString(j & 0xff)); sb.append('/'); 
        	sb.append(Integer.toHexString((iUrl.length() ^ sz) & 0xff));
        
        	String bdir = sb.toString();
        	
        	// The file name joins 'q', the name's hashCode, the colon-derived parts, the name
        	// length and dt.
        	sb.append('/');
        	sb.append('q');
        	sb.append(iUrl.hashCode());
        	
        	j = 0;
        	while (true) {
        		i = iUrl.indexOf((int) ':', i + 1);
        		sb.append(i);
        		if (i == -1 || j > 5)
        			break;
        		j++;
        		sb.append(iUrl.substring(i).hashCode());
        	}
        	
        	sb.append( iUrl.length());
        	sb.append(dt);

        	File f = new File(sb.toString());

        	// an empty cache file marks a book without a usable cover
        	if (f.exists() && f.isFile() && f.canRead()) {
        		Log.d( null, "Item loaded from file: " + sb.toString());
        		if (f.length() > 0) {
        				return BitmapFactory.decodeFile(sb.toString());
        		} else {
        				Log.d("0 loaded", iUrl);
        				return null;
        		}
        	}

        	// A mkdirs failure is ignored here; if the directory is missing, createNewFile throws
        	// and the outer catch returns null.
        	try { 
        		File f1 = new File(bdir); 
        		f1.mkdirs(); 
        	} catch (Exception e) {}

        	// Creating the empty file before scanning means a book whose cover can't be read is
        	// not scanned again: the next call finds a zero-length file and returns null.
        	f.createNewFile();
  
        	AlBookScan scan = new AlBookScan();
        	boolean res = scan.scanFile(iUrl, true);
        	
        	if (res) {
        		byte[] idata = scan.getCover();
        		
        		if (idata != null) { 
        			try {
        				BitmapFactory.Options opts = new BitmapFactory.Options();
        				// The first pass reads only dimensions and type; a null mime type or -1
        				// sizes mean the bytes are not a decodable image.
        				opts.inJustDecodeBounds = true;
        				BitmapFactory.decodeByteArray(idata, 0, idata.length, opts);
                		
        				if (opts.outMimeType != null && opts.outHeight != -1 && opts.outWidth != -1) {
        					int x = opts.outWidth;
        					int y = opts.outHeight;
        					opts.inSampleSize = 1;
        					int m = 1;
        					// Limits are button_size wide and 1.5 times that high, doubled from
        					// API 14.
        					if (AlApp.IS_API >= 14) m = 2;
                    	
        					int maxSizeX = AlApp.ourInstance.button_size;
        					int maxSizeY = maxSizeX + (maxSizeX >> 1);

        					// Halves the size, doubling inSampleSize, until it fits; e.g.
        					// button_size 100 with m 2 allows 200x300, so 800x1200 steps to
        					// 400x600, then 200x300, with inSampleSize 4.
        					while (x > maxSizeX *m || y > maxSizeY *m ) {
        						x = x >> 1; y = y >> 1;
        						opts.inSampleSize = opts.inSampleSize << 1; 
        					}
        					
        					opts.inJustDecodeBounds = false;
        					opts.inPreferredConfig = Bitmap.Config.RGB_565;
        					opts.inPurgeable = false;
        					opts.inInputShareable = false;
        					opts.inScaled = false;
        					opts.inDensity = 240;
        					opts.inTargetDensity = 160;
             
        					Bitmap bmp = BitmapFactory.decodeByteArray (idata, 0, idata.length, opts );
             
        					if ( bmp != null ) {
        						// The final fit to button_size uses the smaller ratio and keeps
        						// the aspect; the 200x300 decode above gives factor 0.5 and a
        						// 100x150 thumbnail.
        						double factor = Math.min((float) maxSizeX / (float) opts.outWidth, (float) maxSizeY / (float) opts.outHeight);
        						x = (int) (opts.outWidth * factor);
        						y = (int) (opts.outHeight * factor);

        						Bitmap bmp2 = Bitmap.createScaledBitmap(bmp, x, y, true);
        						                  						
        						// createScaledBitmap may return the same object, so the source is
        						// recycled only when a new bitmap was made.
        						if (bmp2 != bmp) bmp.recycle();
        						System.gc();
                  							 
        						Log.d("saved", iUrl);
                  						
        						// Overwrites the empty marker file with the thumbnail, so later
        						// calls decode it from disk.
        						saveCash(f,bmp2);
        						bmp = bmp2;
                   
        						return bmp;
        					}
        				}
       				} catch (Exception e) {
        				e.printStackTrace();
       				}
        		}
        	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
  
    	return null;
   	}
  
    /**
     * Writes the bitmap as JPEG at quality 90; failures are only printed.
     */
    private void saveCash(File f, Bitmap bmp) {
    	try {
    		FileOutputStream fos = new FileOutputStream(f);
    		bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
    		fos.close();
    		fos.flush();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
}
