package com.ixtebex.utility;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.solvelia.android.database.SolveliaDatabaseHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/*
 * This class is used to load images from an Internet URL,
 * caching them in memory and in the database.
 */
public class AsyncImageLoader {
    private Map<String, SoftReference<Drawable>> imageCache;
    /**
     * This field is static, so every loader and loadImageFromUrl use the helper from the most
     * recent constructor call.
     */
    private static SolveliaDatabaseHelper db;
    
    public AsyncImageLoader(SolveliaDatabaseHelper database) {
    	// the download threads write to the cache while the UI thread reads it
    	imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
    	db = database;
    }

    public Drawable loadDrawable(final String imageUrl,
            final ImageCallback imageCallback) {
    	
        //check memory for image
    	if (imageCache.containsKey(imageUrl)) {
    		SoftReference<Drawable> softReference = imageCache.get(imageUrl);
            Drawable drawable = softReference.get();
            if (drawable != null) {
                return drawable;
            }
        }

        //check internal cache for image
        Cursor imageBlob = db.getImage(imageUrl);
	    if (imageBlob != null) {
	    	// This moves onto the first row and assumes the cursor has at least one.
	    	imageBlob.moveToNext();

	    	byte[] bytes = imageBlob.getBlob(0);
	    	imageBlob.close();
	    	Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	    	Drawable drawable = new BitmapDrawable(bitmap); 
	    	
	    	//store image in memory cache
	    	imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
	    	return drawable;
	    	
	    } else { //image is not cached; retrieve it from the URL (spin up a thread)
	        // The handler binds to the calling thread's Looper. Call this from a thread that has
	        // one, usually the UI thread, where the callback then runs.
	        final Handler handler = new Handler() {
	            @Override
	            public void handleMessage(Message message) {
	                imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
	            }
	        };
	        new Thread() {
	            @Override
	            public void run() {
	                Drawable drawable = loadImageFromUrl(imageUrl);
	                // On a failed download no callback is made, so the caller keeps the null it
	                // got back.
	                if (drawable != null) {
	                	imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
	                	Message message = handler.obtainMessage(0, drawable);
	                	handler.sendMessage(message);
	                }
	            }
	        }.start();
	        return null;
	    }
    }

    
	public static Drawable loadImageFromUrl(String url) {
		BitmapDrawable d;
		try {
			InputStream is = new URL(url).openStream();
			d = (BitmapDrawable) Drawable.createFromStream(is, "src");
			
			is.close();
						
			//store image in local db cache
			if (d != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument of 0 is ignored.
				d.getBitmap().compress(Bitmap.CompressFormat.PNG, 0, stream);
		    	
		    	db.insertNewImage(url, stream.toByteArray());
		    	stream.close();
			}
			
			return d;
		} catch(IOException e) {
			// On an IOException nothing is stored and the caller gets null.
			return null;
		}
	}

    public interface ImageCallback {
        public void imageLoaded(Drawable imageDrawable, String imageUrl);
    }
}
