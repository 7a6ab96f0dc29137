/*
 * Binds each row of a friends cursor to a grid cell, showing the friend's name, a badge when there
 * are unread items, and a photo fetched through an AsyncImageLoader. newView only inflates the
 * cell layout, and bindView fills it from the "name", "photoURL" and "unread" columns. The photo
 * view is tagged with its URL so that the loader's later callback can find the view by that tag,
 * and it updates the view only if the view still carries that URL after the cell has been reused
 * for another row.
 */
package com.solvelia.android.tunedin;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvelia.android.R;
import com.solvelia.android.database.SolveliaDatabaseHelper;
import com.ixtebex.utility.AsyncImageLoader;

import java.util.HashMap;

public class FriendImageAdapter extends CursorAdapter {

  LayoutInflater mInflater;
  AsyncImageLoader imageManager;
  Context mContext;

  HashMap<Integer, View> viewMap = new HashMap<Integer, View>();

  public FriendImageAdapter(Context context, Cursor c, boolean autoRequery) {
    super(context, c, autoRequery);

    mInflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    SolveliaDatabaseHelper db = SolveliaDatabaseHelper.getInstance(context);
    // One loader per adapter, built on the shared database helper instance obtained from the
    // context.
    imageManager = new AsyncImageLoader(db);

    mContext = context;

  }

  @Override
  public void bindView(final View view, Context context, Cursor cursor) {

    int col;
    String firstName;
    String lastName;
    String fullName;

    col = cursor.getColumnIndex("name");
    // Middle words are dropped: "Ann Marie Lee" splits into three parts and is shown as "Ann Lee",
    // while "Cher" gives one part and is shown once.
    String[] nameParts = cursor.getString(col).split(" ");
    firstName = nameParts[0];
    lastName = nameParts[nameParts.length - 1];

    // a single-word name is shown once
    fullName = (nameParts.length > 1) ? firstName + " " + lastName : firstName;

    TextView nameView = (TextView) view.findViewById(R.id.friend_name);
    nameView.setText(fullName);

    ImageView imageView = (ImageView) view.findViewById(R.id.userPhoto);

    ImageView badgeView = (ImageView) view.findViewById(R.id.badge);

    col = cursor.getColumnIndex("photoURL");
    String thumbURL = cursor.getString(col);
    // The URL tag is what the load callback searches for, so it must be set before loadDrawable is
    // called.
    imageView.setTag(thumbURL);

    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

    col = cursor.getColumnIndex("unread");
    int unread = cursor.getInt(col);

    // Zero or negative counts hide the badge; INVISIBLE rather than GONE keeps the badge's space
    // in the layout.
    if (unread <= 0) {
      badgeView.setVisibility(View.INVISIBLE);
    }
    else {
      badgeView.setVisibility(View.VISIBLE);
    }

    Drawable cachedImage = imageManager.loadDrawable(thumbURL,
        new AsyncImageLoader.ImageCallback() {
          public void imageLoaded(Drawable imageDrawable, String imageUrl) {
            // findViewWithTag matches the tag with equals, so if the cell was rebound to a
            // different URL before the load finished, nothing is found and the stale image is
            // dropped.
            ImageView imageViewByTag = (ImageView) view
                .findViewWithTag(imageUrl);
            if (imageViewByTag != null) {
              imageViewByTag.setImageDrawable(imageDrawable);
            }
          }
        });
    // The value returned right away is set in every case, so a reused cell does not keep showing
    // the previous friend's photo.
    imageView.setImageDrawable(cachedImage);
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    // attachToRoot is false because the adapter's parent adds the returned view itself.
    View view = mInflater.inflate(R.layout.friend_grid_tuned_view, parent, false);
    return view;
  }

}
