/*
 * Resolves an img source to a face bitmap from the pack named by faces_preference, for Html
 * rendering.
 */
package com.lanmevan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.Html;

import com.lanmevan.util.Utils;

public class FaceImageGetter implements Html.ImageGetter {
	private Context mContext;
	private SharedPreferences mSharedPref;

	public FaceImageGetter(Context context) {
		mContext = context;
		mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public Drawable getDrawable(String source) {
		Drawable drawable = null;
		String prefPack = mSharedPref.getString("faces_preference", "default");
		// The pack is read on every call, so a changed setting affects the next image. Null is
		// returned when no bitmap exists.
		Bitmap bitmap = Utils.readLocalFace(mContext, prefPack, source);
		if (bitmap != null) {
			drawable = new BitmapDrawable(bitmap);
			// Bounds take the bitmap's own pixel size.
			drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}
		return drawable;
	}
}
