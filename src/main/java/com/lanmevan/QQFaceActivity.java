package com.lanmevan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lanmevan.debug.CrashReportHandler;
import com.lanmevan.util.Utils;

/******************************************************************************
 * 表情选择, 返回所选表情的名字(extra "face")
 *****************************************************************************/
public class QQFaceActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faces_grid);
		setTitle(R.string.title_faces);

		CrashReportHandler.attach(this);

		// 表情包, 默认为drawable中的e000...e104
		final String pack = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("faces_preference", "default");
		final String[] faces = new String[105];
		for (int i = 0; i < faces.length; i++) {
			faces[i] = String.format("e%03d", i);
		}

		GridView grid = (GridView) findViewById(R.id.grid);
		grid.setAdapter(new BaseAdapter() {
			public int getCount() {
				return faces.length;
			}

			public Object getItem(int pos) {
				return faces[pos];
			}

			public long getItemId(int pos) {
				return pos;
			}

			public View getView(int pos, View convertView, ViewGroup parent) {
				ImageView v = convertView == null ? new ImageView(QQFaceActivity.this)
						: (ImageView) convertView;
				v.setImageBitmap(Utils.readLocalFace(QQFaceActivity.this, pack, faces[pos]));
				return v;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
				setResult(RESULT_OK, new Intent().putExtra("face", faces[pos]));
				finish();
			}
		});
	}
}
