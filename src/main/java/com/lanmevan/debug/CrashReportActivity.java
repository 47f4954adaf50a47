/*
 * Shows a crash report screen. It builds a text from the device model, SDK and release plus the
 * stack trace passed in EXTRA_STACKTRACE, and shows it in a scrollable view that takes no clicks.
 * Its buttons close the screen or mail the text, with the app version name from the package
 * manager in the subject.
 */
package com.lanmevan.debug;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.lanmevan.R;

public class CrashReportActivity extends Activity {
	/**
	 * Intent extra key under which CrashReportHandler passes the formatted stack trace.
	 */
	public static final String EXTRA_STACKTRACE = "com.lanmevan.stackTrace";
	private static final String mailAddress = "crash-report@mail.example";
	private String versionName;
	private int versionCode;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crash_report);
		setTitle(R.string.title_crashreport);
		View tv_close=findViewById(R.id.close);
		tv_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		// get crash stack
		final String stackTrace = "Product Model: " + Build.MODEL+","+Build.VERSION.SDK+","+Build.VERSION.RELEASE+"\n\n"
				+ getIntent().getStringExtra(EXTRA_STACKTRACE);		
		PackageManager pm = this.getPackageManager();
		PackageInfo pi;
		// If the package lookup fails, the version fields keep their defaults, null and 0, and the
		// subject then reads null.
		try {
			pi = pm.getPackageInfo(this.getPackageName(), 0);
			versionCode = pi.versionCode;
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e1) {


		}


		findViewById(R.id.send_email).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// ACTION_SENDTO with a mailto URI targets apps that handle mail, with the
						// report as the message body.
						Uri uri = Uri.parse("mailto:" + mailAddress);
						Intent it = new Intent(Intent.ACTION_SENDTO, uri);
						it.putExtra(Intent.EXTRA_TEXT, stackTrace);
						it.putExtra(Intent.EXTRA_SUBJECT, "aQQ "+versionName+" 错误报告");
						startActivity(it);
					}
				});
		
		TextView stackTraceText = (TextView) findViewById(R.id.stackTrace);
		// Horizontal scrolling keeps long stack lines unwrapped, and the movement method lets the
		// view scroll its text.
		stackTraceText.setHorizontallyScrolling(true);
		stackTraceText.setMovementMethod(ScrollingMovementMethod.getInstance());
		stackTraceText.setClickable(false);
		stackTraceText.setLongClickable(false);

		stackTraceText.setText(stackTrace);

	}
}
