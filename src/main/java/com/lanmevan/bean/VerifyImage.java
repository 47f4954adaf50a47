/*
 * Pairs a verification image bitmap with the session ID string it belongs to; both can be replaced
 * after construction.
 */
package com.lanmevan.bean;

import android.graphics.Bitmap;

public class VerifyImage {
	private Bitmap bitmap;
	private String sessionId;
	
	public VerifyImage(String sessionId,Bitmap bitmap){
		this.bitmap=bitmap;
		this.sessionId=sessionId;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	

	

}
