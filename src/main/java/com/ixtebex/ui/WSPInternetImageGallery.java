/*
 * Shows a set of images whose URLs arrive in the launching intent, with a large ImageSwitcher on
 * top and a Gallery strip below. One URL hides the strip and loads straight into the switcher.
 * Several URLs fill the strip, and each selection loads into the switcher. All loading goes
 * through AsyncImageLoader, which hands back a cached drawable at once or null, and later calls
 * back with the downloaded one. Each view's tag holds the URL it currently wants, so late
 * callbacks for an older URL are dropped. Nothing is loaded unless the connectivity check passes
 * first.
 */
package com.ixtebex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.solvelia.android.R;
import com.solvelia.android.database.SolveliaDatabaseHelper;
import com.ixtebex.utility.AsyncImageLoader;

import java.util.ArrayList;

public class WSPInternetImageGallery extends Activity implements AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory {
	
	/**
	 * Intent extra keys: PHOTOLIST carries the URL list, and GALLERY_TYPE is an int where 0 asks
	 * for the small to full size file name rewrite.
	 */
	public static final String PHOTOLIST = "photoList";
	public static final String GALLERY_TYPE = "gallery_type";
	
	private ArrayList<String> photoList;	//gallery image URLs
	private ImageSwitcher mSwitcher;
	/**
	 * Only created when the connectivity check passes; the selection listener that uses it is
	 * registered only in that same branch.
	 */
	private AsyncImageLoader imageManager;
	private int galleryType;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);
        
        // A missing extra gives -1. That takes the non-zero path, so no URL rewrite happens.
        galleryType = getIntent().getIntExtra(GALLERY_TYPE, -1);
        photoList = getIntent().getStringArrayListExtra(PHOTOLIST);
        
        mSwitcher = (ImageSwitcher) findViewById(R.id.switcher);
        // The factory has to be set before any setImageDrawable call, since the switcher builds
        // its child views through makeView.
        mSwitcher.setFactory(this);
        mSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        mSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        
        Gallery gallery = (Gallery) findViewById(R.id.gallery);

        //Check for internet
        if (checkInternetConnection()) {
        	imageManager = new AsyncImageLoader(SolveliaDatabaseHelper.getInstance(this));
        	
        	if (photoList.size() == 1) {		//Check if only need a single image
	        	gallery.setVisibility(View.GONE);
	        	
	        	if (galleryType == 0) {
	        		//replace 's' with 'n' in the file name because photoList URL indicates small url - have full size url
	        		String imageURL = photoList.get(0);
	        		int index = imageURL.lastIndexOf("/");
	        		String filename = imageURL.substring(index+1);
	        		String urlpath = imageURL.substring(0, index+1);
	        		
	        		index = filename.lastIndexOf(".");
	        		String ext = filename.substring(index,filename.length());
	        		
	        		filename = filename.substring(0,index);
	        		filename = filename.replace("s", "n") + ext;
	        		
	        		urlpath += filename;
	        		
	        		// The tag is set before loading, so the callback compares against the URL
	        		// wanted now rather than one from an earlier request.
	        		mSwitcher.setTag(urlpath);
	        		Drawable cachedImage = imageManager.loadDrawable(urlpath, new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							if(mSwitcher.getTag().equals(imageUrl)){
								mSwitcher.setImageDrawable(imageDrawable);
							}
						}
	        		});
	        		// Null here means a download has started, so the switcher stays blank until
	        		// the callback supplies the image.
	        		mSwitcher.setImageDrawable(cachedImage);
	        	} else {		//Web listing images don't require manipulation
	        		mSwitcher.setTag(photoList.get(0));
	        		Drawable cachedImage = imageManager.loadDrawable(photoList.get(0), new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							if(mSwitcher.getTag().equals(imageUrl)){
								mSwitcher.setImageDrawable(imageDrawable);
							}
						}
	        		});
	        		mSwitcher.setImageDrawable(cachedImage);
	        	}
        	} else {
        		// With several images the switcher is filled by onItemSelected as items are
        		// selected. With none both stay empty.
        		gallery.setAdapter(new ImageAdapter(this));
		
        		gallery.setOnItemSelectedListener(this);
        	}
        }
    }
    
    /**
     * Returns true when Wi-Fi or mobile data is connected or connecting. getNetworkInfo can give
     * null for a network type the device lacks, hence the null checks. On failure it shows the
     * dialog and returns false at once, without waiting for the user.
     */
    private boolean checkInternetConnection()  {
    	ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		boolean isWifiConn = false;
		if (wifi != null) {
			isWifiConn = wifi.isConnectedOrConnecting();
		}
		boolean isMobileConn = false;
		if (mobile != null) {
			isMobileConn = mobile.isConnectedOrConnecting();
		}
		
		if (!(isWifiConn || isMobileConn)){
			//Popup warning - no internet connections found
			new AlertDialog.Builder(this)
	        .setTitle("Tune Out")
	        .setMessage("Sorry, Tune Out requires an internet connection. Please check your network settings")
	        .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                // Ends the whole app process, not just this activity.
	                android.os.Process.killProcess(android.os.Process.myPid());
	            }
	        })
	        .show();
	        return false;
		}
		return true;
    }
    
     /**
      * Reads the outer activity's photoList and imageManager directly. Item and id are both just
      * the position.
      */
     public class ImageAdapter extends BaseAdapter {
        private Context mContext;
        
		public ImageAdapter(Context c) {
			mContext = c;
			
		}
		
		public int getCount() {
			return photoList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView,
				ViewGroup parent) {
	        ImageView imageView;
	        // Recycled views are reused, which is why the URL tag below matters.
	        if (convertView == null) {
	            imageView = new ImageView(mContext);
	        } else {
	            imageView = (ImageView) convertView;
	        }
	        
	        // If a recycled view is rebound to another position before its download finishes, the
	        // callback's URL no longer matches the tag and the stale image is skipped.
	        imageView.setTag(photoList.get(position));
	        final ImageView view = imageView;
	        Drawable cachedImage = imageManager.loadDrawable(photoList.get(position), new AsyncImageLoader.ImageCallback() {
				public void imageLoaded(Drawable imageDrawable,
						String imageUrl) {
					if(view.getTag().equals(imageUrl)){
						view.setImageDrawable(imageDrawable);
					}
				}
        	});
	        
	        imageView.setImageDrawable(cachedImage);
            imageView.setAdjustViewBounds(true);
            imageView.setLayoutParams(new Gallery.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            //Set gallery button to show pressed 
            imageView.setBackgroundResource(android.R.drawable.picture_frame); 

            return imageView;
		}
    }

	/**
	 * Type 0 loads the larger image. Other types load the selected image as it is.
	 */
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		if (galleryType == 0) {
    		//replace 's' with 'n' in the file name because photoList URL indicates small url - have full size url
    		String imageURL = photoList.get(position);
    		// Same file name rewrite as the single image path in onCreate, applied to the selected
    		// entry.
    		int index = imageURL.lastIndexOf("/");
    		String filename = imageURL.substring(index+1);
    		String urlpath = imageURL.substring(0, index+1);
    		
    		index = filename.lastIndexOf(".");
    		String ext = filename.substring(index,filename.length());
    		
    		filename = filename.substring(0,index);
    		filename = filename.replace("s", "n") + ext;
    		
    		urlpath += filename;
    		
    		// A newer selection overwrites this tag, so a slower download for an earlier selection
    		// cannot replace the current image.
    		mSwitcher.setTag(urlpath);
    		Drawable cachedImage = imageManager.loadDrawable(urlpath, new AsyncImageLoader.ImageCallback() {
				public void imageLoaded(Drawable imageDrawable,
						String imageUrl) {
					if(mSwitcher.getTag().equals(imageUrl)){
						mSwitcher.setImageDrawable(imageDrawable);
					}
				}
    		});
    		mSwitcher.setImageDrawable(cachedImage);
		} else {		//Web listing images don't require manipulation
			mSwitcher.setTag(photoList.get(position));
			Drawable cachedImage = imageManager.loadDrawable(photoList.get(position), new AsyncImageLoader.ImageCallback() {
				public void imageLoaded(Drawable imageDrawable,
						String imageUrl) {
					if(mSwitcher.getTag().equals(imageUrl)){
						mSwitcher.setImageDrawable(imageDrawable);
					}
				}
			});
			mSwitcher.setImageDrawable(cachedImage);
		}
	}

	/**
	 * Leaves the switcher showing whatever image it last had.
	 */
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Called by the ImageSwitcher to build its child views. Each child has a transparent
	 * background, fills the frame, and scales the image to fit while keeping its aspect ratio.
	 */
	public View makeView() {
        ImageView i = new ImageView(this);
        i.setBackgroundResource(R.color.transparentColor);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        return i;
	}
    
}
