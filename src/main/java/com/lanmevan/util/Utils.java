/*
 * Static helpers for a QQ chat client on Android. They turn status bytes into labels, sort ranks
 * and icons, fetch verification images and avatars over HTTP, and keep avatar and face images on
 * external storage. Download methods hand bitmaps to saveLocalBuddyHead or saveLocalQQGroupHead,
 * which write PNGs into the heads directory. The read methods later decode those files using the
 * same names: the QQ number plus .png for buddies, and g plus the external id plus .png for
 * groups. The static initializer creates the heads and faces directories when the class loads.
 * Shared static state is two in-memory maps and a lazily loaded default avatar, all used without
 * synchronization.
 */
package com.lanmevan.util;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.lanmevan.R;
import com.lanmevan.bean.QQBuddy;
import com.lanmevan.bean.QQGroup;
import com.lanmevan.bean.VerifyImage;

import edu.tsinghua.lumaqq.qq.QQClient;
import edu.tsinghua.lumaqq.qq.QQFace;
import edu.tsinghua.lumaqq.qq.beans.ImMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Utils {
	
	/* 状态名称 */
	public static String getStatus(byte status) {
		// Maps a status byte to its Chinese label: 10 online, 30 away, 20 offline, 40 invisible,
		// 50 busy, 60 "Q me", 70 do-not-disturb. Any other value yields the empty string.
		String ret = "";
		switch(status) {
		case 10:
			ret = "在线";
			break;
		case 30:
			ret = "离开";
			break;
		case 20:
			ret = "离线";
			break;
		case 40:
			ret = "隐身";
			break;
		case 50:
			ret = "忙碌";
			break;
		case 60:
			ret = "Q我吧";
			break;
		case 70:
			ret = "请勿打扰";
			break;
		}
		return ret;
	}
	
	/* 状态排序 */
	public static int getStatusOrder(byte status) {
		// Ranks a status for ordering buddies: 60 ranks 1, then 10, 50, 70, 30 and 40, with 20
		// last at 7. Unknown values get 9, so an ascending sort puts them after every known
		// status.
		int ret = 0;
		switch(status) {
		case 10:
			ret = 2;
			break;
		case 30:
			ret = 5;
			break;
		case 20:
			ret = 7;
			break;
		case 40:
			ret = 6;
			break;
		case 50:
			ret = 3;
			break;
		case 60:
			ret = 1;
			break;
		case 70:
			ret = 4;
			break;
		default:
			ret = 9;
			break;
		}
		return ret;
	}
	
	/* 状态图标的Resource ID */
	public static int getStatusResouceId(byte status) {
		// Unknown status values keep the generic message icon; each known value picks its own
		// drawable, using the same codes as getStatus.
		int ret = R.drawable.message;
		switch(status) {
		case 10:
			ret = R.drawable.message_online;
			break;
		case 30:
			ret = R.drawable.message_away;
			break;
		case 20:
			ret = R.drawable.message_offline;
			break;
		case 40:
			ret = R.drawable.message_hidden;
			break;
		case 50:
			ret = R.drawable.message_busy;
			break;
		case 60:
			ret = R.drawable.message_qme;
			break;
		case 70:
			ret = R.drawable.message_quiet;
			break;
		}
		return ret;
	}
	
	public static VerifyImage downloadVerifyImage(String fileUrl) {
		// Fetches an image over HTTP and pairs it with the value of the getqqsession response
		// header, which is null when that header is absent. Any exception returns null, and the
		// stream is closed in finally either way.
		URL myFileUrl = null;
		Bitmap bmImg;
		InputStream is = null;
		VerifyImage img;
		
		try {
			myFileUrl = new URL(fileUrl);
			System.out.println(fileUrl);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			conn.getContentLength();
			is = conn.getInputStream();
			bmImg = BitmapFactory.decodeStream(is);
			String sessionId = conn.getHeaderField("getqqsession");

			img = new VerifyImage(sessionId, bmImg);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return img;
	}
	
	public static void downloadCustomHead(int myQQ, int qq, String host, String imgType, String filehash, String signstring) {
		// Builds a GET for /GetFile on port 80 of the given host, with the sender number, target
		// number, image type, file hash and sign string as X- headers. A decoded result is saved
		// as the target's qq.png.
		HttpClient httpClient = new DefaultHttpClient();
		HttpHost targetHost = new HttpHost(host, 80);
		HttpGet httpGet = new HttpGet("/GetFile");
		httpGet.setHeader("Accept", "*/*");
		httpGet.setHeader("X-VERSION", "1");
		httpGet.setHeader("X-SRCUSERTYPE", "1");
		httpGet.setHeader("X-SRCUIN", myQQ + "");
		httpGet.setHeader("X-DSTUIN", qq + "");
		httpGet.setHeader("X-DSTUSERTYPE", "1");
		httpGet.setHeader("X-IMAGETYPE", imgType);
		httpGet.setHeader("Pragma", "no-cache");
		httpGet.setHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)");
		httpGet.setHeader("X-SIGNSTRING", signstring);  
		httpGet.setHeader("X-FILEHASH", filehash);  
		
		InputStream input = null;
		try {
			HttpResponse response = httpClient.execute(targetHost, httpGet);
			HttpEntity entity = response.getEntity();
			Bitmap bmImg = null;
			if (entity != null) {
				input = entity.getContent();
				// Reads the body in 256-byte chunks into a fixed 1 MB buffer. If a chunk would not
				// fit, size is reset to 0 and the loop stops, so the image is dropped and nothing
				// is saved; an empty body also leaves size 0.
				byte[] bitImage = new byte[1024 * 1024 * 1];
				byte[] data = new byte[256];
				int iindex = -1;
				int size = 0;
				while (true) {
					iindex = input.read(data);
					if (-1 == iindex) {
						break;
					} else if (iindex > bitImage.length - size) {
						size = 0;
						break;
					} else {
						System.arraycopy(data, 0, bitImage, size, iindex);
						size += iindex;
					}
				}
				if (size > 0) {
					bmImg = BitmapFactory.decodeByteArray(bitImage, 0, size);
				} else {
					bmImg = null;
				}
			}
			// The bitmap is recycled right after saving, because only the file on disk is kept.
			if (bmImg != null) {
				Utils.saveLocalBuddyHead(qq, bmImg);
				bmImg.recycle();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Shutting down the connection manager releases this one-off client's connections
			// whether or not the request succeeded.
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	/* 检测网络是否可用 */
	public static boolean isNetworkAvailable(Service service) {
		// Asks the connectivity service through the application context. Returns true as soon as
		// any reported network is CONNECTED, and false when the manager or the list is null.
		ConnectivityManager cManager = (ConnectivityManager) service.getApplicationContext()
									   .getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cManager == null) return false;
		
		NetworkInfo info[] = cManager.getAllNetworkInfo();
		
		if(info != null) {
			for (int i = 0; i < info.length; i++) {
				if (info[i].getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public static String parseIMMessage(Context context, List<ImMessage> msg) {
		// Rebuilds a message as text: type 2 parts become an img tag naming the face from QQFace,
		// and every other part is appended through its toString. An empty list gives "".
		StringBuffer buffer = new StringBuffer();
		
		for(int i = 0, c = msg.size(); i < c; i++) {
			ImMessage im = msg.get(i);
			switch(im.getType()) {
			case 2: // 表情
				buffer.append("<img src=\"").append(QQFace.getFaceName(im.getFace())).append("\">");
				break;
			default:
				buffer.append(im);
				break;
			}
		}
		
		return buffer.toString();
	}

	public static String getResourceString(Context context, String id) {
		String ret = "";
		try {
			// For an unknown name, getResourceStringId returns 0, getString then throws, and the
			// catch leaves the result as "".
			ret = context.getResources().getString(Utils.getResourceStringId(id));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static int getResourceStringId(String id) {
		int ret = 0;
		try {
			// Reads the static field of that name from the generated R.string class by reflection,
			// then converts its value through toString and parseInt. Any failure, such as no such
			// field, is logged and gives 0.
			ret = Integer.parseInt(R.string.class.getField(id).get(null).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static Drawable getResourceDrawable(Context context, String id) {
		Drawable ret = null;
		try {
			// Same reflection lookup on R.drawable; returns null when the name has no field or
			// loading fails.
			int resId = Integer.parseInt(R.drawable.class.getField(id).get(null).toString());
			ret = context.getResources().getDrawable(resId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static String substring(String str, int maxLen) {
		// Counts characters below 255 as width 1 and all others as 2, stopping before the total
		// exceeds twice maxLen. With maxLen 3 the limit is 6: for "ab中文x" the running totals are
		// 1, 2, 4, 6, then 7, so "ab中文" is returned.
		int l = maxLen * 2;
		StringBuffer buffer = new StringBuffer();
		int curLen = 0;
		char c;
		
		for(int i = 0, len = str.length(); i < len; i++) {
			c = str.charAt(i);
			curLen += (c < 255) ? 1 : 2;
			if(curLen > l)
				break;
			buffer.append(c);
		}
		
		return buffer.toString();
	}
	
	/**
	 * Computed when the class loads; static fields initialize in textual order, so these paths are
	 * set before the static block below uses them.
	 */
	private static final String BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	private static final String BUDDY_HEAD_PATH = BASE_PATH + "/.aQQData" + "/heads";
	private static final String BUDDY_FACE_PATH = BASE_PATH + "/.aQQData" + "/faces";
	/**
	 * In-memory caches: faces are keyed as parent_name, heads by file name such as 12345.png.
	 */
	private static final Map<String, Bitmap> facesMap = new HashMap<String, Bitmap>();
	private static final Map<String, Bitmap> headsMap = new HashMap<String, Bitmap>();
	
	static {
		try {
			// Making faces/default with mkdirs also creates faces itself. Failures are only
			// logged, so later file writes can still fail.
			File directory = new File(BUDDY_HEAD_PATH);
			if(!directory.isDirectory())
				directory.mkdirs();
			
			directory = new File(BUDDY_FACE_PATH + "/default");
			if(!directory.isDirectory())
				directory.mkdirs();
			
		} catch(Exception e) {
			Log.e("aQQ", e.toString());
		}
	}
	
	public static Bitmap readLocalBuddyHead(QQBuddy buddy) {
		// Decodes at full size (sample size 1).
		return readLocalBuddyHead(buddy, 1);
	}
	
	public static Bitmap readLocalBuddyHead(QQBuddy buddy, int sampleSize) {
		// Checks headsMap under the qq.png key first, then decodes the file written by
		// saveLocalBuddyHead. A sample size of 2 decodes at half width and height; the result is
		// null if neither source has it.
		String fileName = buddy.getQQ() + ".png";
		Bitmap bitmap = headsMap.get(fileName);
		
		if(bitmap == null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = sampleSize;
			bitmap = BitmapFactory.decodeFile(BUDDY_HEAD_PATH + "/" + fileName, opts );
		}
		return bitmap;
	}
	
	public static Bitmap readLocalGroupHead(QQGroup group) {
		// Group heads share the heads directory but take a g prefix, so group 123 (g123.png)
		// cannot clash with buddy 123 (123.png).
		String fileName = "g" + group.getExternalId() + ".png";
		Bitmap bitmap = headsMap.get(fileName);
		
		if(bitmap == null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 1;
			bitmap = BitmapFactory.decodeFile(BUDDY_HEAD_PATH + "/" + fileName, opts );
		}
		return bitmap;
	}
	
	public static void saveLocalBuddyHead(int qq, Bitmap bitmap) {
		String fileName = qq + ".png";
		try {
			// Overwrites any existing file; PNG is lossless, so the quality argument of 100 has no
			// effect. Exceptions such as a missing directory are logged, and the caller still owns
			// the bitmap.
			FileOutputStream outStream = new FileOutputStream(BUDDY_HEAD_PATH + "/" + fileName);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.flush();
			outStream.close();
		} catch(Exception e) {
			Log.e("aQQ", e.toString());
		}
	}
	
	public static void saveLocalQQGroupHead(int externalId, Bitmap bitmap) {
		String fileName = "g" + externalId + ".png";
		try {
			FileOutputStream outStream = new FileOutputStream(BUDDY_HEAD_PATH + "/" + fileName);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.flush();
			outStream.close();
		} catch(Exception e) {
			Log.e("aQQ", e.toString());
		}
	}
	
	public static Bitmap readLocalFace(Context context, String parent, String name) {
		// Lookup order: the cache under parent_name, then a drawable resource named name when
		// parent is "default", then name.gif and name.png in faces/parent. Only a non-null result
		// is cached, so a missing face is searched again on each call.
		String key = parent + "_" + name;
		Bitmap bitmap = facesMap.get(key);
		
		if(bitmap == null) {
			String fileName;
			if(parent.equals("default")) {
				int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
				if(id != 0)
					bitmap = ((BitmapDrawable)context.getResources().getDrawable(id)).getBitmap();
			}
			
			if(bitmap == null) {
				fileName = name + ".gif";
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 1;
				bitmap = BitmapFactory.decodeFile(BUDDY_FACE_PATH + "/" + parent + "/" + fileName, opts );
				if(bitmap == null) {
					fileName = name + ".png";
					bitmap = BitmapFactory.decodeFile(BUDDY_FACE_PATH + "/" + parent + "/" + fileName, opts );
				}
			}
			
			if(bitmap != null)
				facesMap.put(key, bitmap);
		}
		return bitmap;
	}
	
	public static void downloadBuddyHead(QQClient client, QQBuddy buddy) {
		// A buddy with a custom head goes through the client's request; any other buddy gets the
		// stock head by number, saved as qq.png.
		if(buddy.hasCustomHead()) {
			client.requestCustomHead(buddy.getQQ());
		}
		else {
			Bitmap bitmap = Utils.downloadBuddyHeadBitmap(buddy.getHead());
			if(bitmap != null) {
				Utils.saveLocalBuddyHead(buddy.getQQ(), bitmap);
				bitmap.recycle();
			}
		}
	}
	
	public static Bitmap downloadBuddyHeadBitmap(int user, int qq) {
		Bitmap bitmap = null; 
		try { 
			// Picks a server face1 to face10 from the last decimal digit of a non-negative number;
			// for example, qq 12345 gives face6. Type 1 asks for a buddy head.
			int face = (qq%10)+1; // 随便定位到一台机器   
			String fileUrl = "http://face" + face + ".qun.qq.com/cgi/svr/face/getface?type=1&me=" + user + "&uin=" + qq;
			URL myFileUrl = new URL(fileUrl);   
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();   
			conn.setDoInput(true);   
			conn.connect();   
			InputStream is = conn.getInputStream();   
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {   
			e.printStackTrace();   
		}
		return bitmap;
	}
	public static Bitmap downloadQQGroupHeadBitmap(int user, int externalId) {
		Bitmap bitmap = null; 
		try { 
			// Type 4 with the group's external id, using the same server choice as buddy heads.
			int face = (externalId%10)+1; // 随便定位到一台机器   
			String fileUrl = "http://face" + face + ".qun.qq.com/cgi/svr/face/getface?type=4&me=" + user + "&uin=" + externalId;
			URL myFileUrl = new URL(fileUrl);   
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();   
			conn.setDoInput(true);   
			conn.connect();   
			InputStream is = conn.getInputStream();   
			Bitmap img = BitmapFactory.decodeStream(is);
			is.close();
			int w = img.getWidth();
			int h = img.getHeight();
			// Drawing the decoded image onto a white ARGB_8888 canvas turns transparent areas
			// white; the decoded original is then recycled.
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(bitmap);
			cv.drawColor(Color.WHITE);
			cv.drawBitmap(img, 0, 0, null);
			cv.save(Canvas.ALL_SAVE_FLAG);
			cv.restore();
			img.recycle();
		} catch (Exception e) {   
			e.printStackTrace();   
		}
		return bitmap;
	}
	
	public static Bitmap downloadBuddyHeadBitmap(int head) {
		Bitmap bitmap = null; 
		try { 
			// Head numbers above 300 fall back to head 1.
			head = (head > 300) ? 1 : head;
			String fileUrl = "http://web.qq.com/heads/" + head + ".png";
			URL myFileUrl = new URL(fileUrl);   
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();   
			conn.setDoInput(true);   
			conn.connect();   
			InputStream is = conn.getInputStream();   
			Bitmap img = BitmapFactory.decodeStream(is);
			is.close();
			
			int w = img.getWidth();
			int h = img.getHeight();
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(bitmap);
			cv.drawColor(Color.WHITE);
			cv.drawBitmap(img, 0, 0, null);
			cv.save(Canvas.ALL_SAVE_FLAG);
			cv.restore();
			img.recycle();
		} catch (Exception e) {   
			e.printStackTrace();   
		}
		return bitmap;
	}
	
	public static byte[] downloadBuddyHeadData(int user, int qq) {
		byte[] bitmap = null; 
		try { 
			int face = (qq%10)+1; // 随便定位到一台机器   
			String fileUrl = "http://face" + face + ".qun.qq.com/cgi/svr/face/getface?type=1&me=" + user + "&uin=" + qq;
			URL myFileUrl = new URL(fileUrl);   
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();   
			conn.setDoInput(true);   
			conn.connect();   
			InputStream is = conn.getInputStream();   
			// Returns the raw response bytes without decoding them, or null on any failure.
			bitmap = Utils.getBytes(is);
			is.close();
		} catch (Exception e) {   
			e.printStackTrace();   
		}
		return bitmap;
	}
	public static byte[] downloadQQGroupHeadData(int user, int externalId) {
		byte[] bitmap = null; 
		try { 
			int face = (externalId%10)+1; // 随便定位到一台机器   
			String fileUrl = "http://face" + face + ".qun.qq.com/cgi/svr/face/getface?type=4&me=" + user + "&uin=" + externalId;
			URL myFileUrl = new URL(fileUrl);   
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();   
			conn.setDoInput(true);   
			conn.connect();   
			InputStream is = conn.getInputStream();   
			bitmap = Utils.getBytes(is);
			is.close();
		} catch (Exception e) {   
			e.printStackTrace();   
		}
		return bitmap;
	}
	
	public static byte[] getBytes(InputStream is) throws Exception
	{
		// Reads one byte at a time until end of stream and leaves the stream open; callers close
		// it.
		int ch;    
		ByteArrayOutputStream bytestream=new ByteArrayOutputStream();    
		while((ch = is.read()) != -1)
			bytestream.write(ch);    
		byte imgdata[] = bytestream.toByteArray();    
		bytestream.close();
		return imgdata;    
	} 
	
	public static Bitmap setDark(Bitmap sourceImg) {    
		// Converts to grayscale with weights 0.299, 0.587 and 0.114, keeping each pixel's alpha.
		// Pure red (255, 0, 0) becomes about 76 in all three channels.
		int[] argb = new int[sourceImg.getWidth() * sourceImg.getHeight()];    
	
		sourceImg.getPixels(argb, 0, sourceImg.getWidth(), 0, 0, sourceImg.getWidth(), sourceImg.getHeight());    
	
		for(int i=0; i<argb.length; i++) {    
			// Alpha passes through a signed byte; masking with 0xff below restores its range of 0
			// to 255.
			byte a = (byte)((argb[i]  & 0xff000000) >> 24);    
	
			int r   = ((argb[i]    & 0x00ff0000) >> 16);    
			int g = ((argb[i]    & 0x0000ff00) >> 8);    
			int b  = (argb[i]   & 0x000000ff);    
			// The weighted sum is at most about 255, so the byte cast loses nothing once it is
			// masked with 0xff.
			byte newcolor= (byte) (r*0.299 + g*0.587 + b*0.114); 
			
			int color = ((newcolor & 0xff) << 16) | ((newcolor & 0xff) << 8) | (newcolor & 0xff);
			argb[i] = color | (a & 0xff) << 24;
		} 
		
		Bitmap destImg = Bitmap.createBitmap(argb, sourceImg.getWidth(), sourceImg.getHeight(), Bitmap.Config.ARGB_8888);
		return destImg;    
	} 
	
	public static Bitmap setAlpha(Bitmap sourceImg, int number) {
		
		int[] argb = new int[sourceImg.getWidth() * sourceImg.getHeight()];    
		  
		sourceImg.getPixels(argb, 0, sourceImg.getWidth(), 0, 0, sourceImg.getWidth(), sourceImg.getHeight());// 获得图片的ARGB值  
		  
		// number is a percentage: 50 becomes 127 through integer division and 100 becomes 255.
		// Every pixel gets this alpha and keeps its RGB.
		number = number * 255 / 100;    
		
		for (int i = 0; i < argb.length; i++) {    
			argb[i] = (number << 24) | (argb[i] & 0x00FFFFFF);
		}    
		  
		Bitmap destImg = Bitmap.createBitmap(argb, sourceImg.getWidth(), sourceImg.getHeight(), Bitmap.Config.ARGB_8888); // 根据ARGB值重新创建图片   
		return destImg;
	}
	
	public static Bitmap createBitmap(Context context, Bitmap src, int resid) {
		// Draws src and then the drawable resid in the bottom-right corner, offset by the
		// watermark's own size. A null src returns null before the resource is loaded.
		if (src == null) {
			return null;
		}
		
		Bitmap watermark = ((BitmapDrawable)context.getResources().getDrawable(resid)).getBitmap();
		int w = src.getWidth();   
		int h = src.getHeight();   
		int ww = watermark.getWidth();   
		int wh = watermark.getHeight();   
		
		Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(newb);   
		cv.drawBitmap(src, 0, 0, null);
		cv.drawBitmap(watermark, w - ww, h - wh, null);   
		cv.save(Canvas.ALL_SAVE_FLAG);
		cv.restore();
		
		return newb;
	}
	
	public static Bitmap resizeImage(Bitmap bmp, double scale) {
		int bmpWidth, bmpHeight;  
		bmpWidth = bmp.getWidth();  
		bmpHeight = bmp.getHeight();  
		float scaleWidth, scaleHeight;  
		// Matrix 需要的是缩放比例，而不是目标尺寸
		scaleWidth = (float) scale;  
		scaleHeight = (float) scale;  
		Matrix matrix = new Matrix();  
		matrix.postScale(scaleWidth, scaleHeight);  
		Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight,  
				matrix, true);  
		return resizeBmp;
	}
	
	public static String[] getFaceDirectories() {
		// Puts "default" first, then each other subdirectory of the faces directory in the order
		// listFiles reports them. Plain files are skipped, and a missing or unreadable directory
		// yields only "default".
		List<String> l = new ArrayList<String>();
		l.add("default");
		int folderCount = 1;
		int fileCount = 0;
		int i;
		File d = new File(BUDDY_FACE_PATH);
		File[] list = d.listFiles();
		
		if(list != null) {
			for(i = 0; i < list.length; i++) {
				if(list[i].isFile()) {
					fileCount++;
				} else {
					if(!list[i].getName().equals("default")) {
						l.add(list[i].getName());
						folderCount++;
					}
				}
			}
		}
		
		String[] directories = new String[folderCount];
		for(i = 0; i < folderCount; i++)
			directories[i] = l.get(i); 
		
		return directories;
	}
	
	/**
	 * Loaded once from ic_contact_picture and then shared by every later caller.
	 */
	private static Bitmap mDefaultHead;
	
	public static Bitmap getDefaultHead(Context context) {
		if(mDefaultHead == null)
			mDefaultHead = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.ic_contact_picture)).getBitmap();
		
		return mDefaultHead; 
	}
	
	
	static byte[] int2bytes(int num) {
		// Packs the int big-endian, so 0x01020304 becomes bytes 1, 2, 3, 4; the byte cast keeps
		// only the low eight bits of each shifted value.
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++){
			b[i] = (byte) (num >>> ( 24 - i * 8));
		}
		return b;
	}
	
	
}
