/*
 * Shows a fullscreen screen whose icon opens a market listing. onCreate builds the view and starts
 * SyncDataTask, which calls full() off the UI thread and then sets the text and icon from the ok
 * field back on the UI thread. A click on the icon passes the url field to goMarket.
 */
package com.calnera.mario;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class FullActivity extends BaseActivity {
	
	ImageView mFullImg = null;
	TextView mTxt = null;

	String ok  = null;
	String url = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fullscreen flag and the no-title feature are set before setContentView, because
		// requestWindowFeature must come before any content is added.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature( Window.FEATURE_NO_TITLE );

		super.onCreate(savedInstanceState);

		setContentView(R.layout.full);
		
		initView();
		
		new SyncDataTask().execute("");
	}

	void initView() {
		mFullImg = (ImageView) findViewById(R.id.full_img);
		mFullImg.setImageResource(R.drawable.full_icon);
		mFullImg.setClickable(false);
		mFullImg.setOnClickListener(mOnClickListener);

		mTxt = (TextView) findViewById(R.id.full_txt);
	}

	OnClickListener mOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case  R.id.full_img:
				goMarket(url);
				break;
			}
		}
	};
	
	private void goMarket(String pkgName){
		Uri uri= Uri.parse("market://details?id=" + pkgName);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
	}


	class SyncDataTask extends AsyncTask<String, Bitmap, Boolean> {

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(Boolean result) {
			// A null ok leaves the screen unchanged; "0" keeps the icon unclickable, and any other
			// value shows the red prompt and makes the icon clickable.
			if (ok != null) {
				if (ok.equals("0")) {
					mTxt.setText("Coming soon...");
					mFullImg.setClickable(false);
				} else {
					mTxt.setTextColor(getResources().getColor(R.drawable.red));
					mTxt.setText("Click the icon to download the Full Version.");
					mFullImg.setClickable(true);
				}
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Runs on a worker thread; a null body or any exception gives false.
				String body = full(FullActivity.this, "");

				if (body != null) {
					return true;
				} else {
					return false;
				}
			} catch (Exception ex) {
				return false;
			}
		}
	}

}
