/*
 * Downloads one image from the path in the "link" extra and lets the user zoom it, set it as
 * wallpaper or save it as JPEG. DownloadTask reads the bytes on a worker thread into a buffer
 * sized by contentLength, and stores the decoded Bitmap in GlobalValue. MyHandler polls the shared
 * static progress once a second on the UI thread and updates the bar. The buttons do nothing until
 * a successful download sets clickable; after that, every action reads the Bitmap back from
 * GlobalValue.
 */
package com.calnera.mario;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.admob.android.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ImageActivity extends BaseActivity {

	ImageButton mSave = null;
	ImageButton mWallpaper = null;
	ImageButton mZoomIn = null;
	ImageButton mZoomOut = null;
	ImageView mImage = null;
	ProgressBar mProgress = null;

	WebView mWebView = null;
	ProgressBar mProgressSmall = null;

	int screenWidth = 0;
	int screenHeight = 0;
	String link = null;
	String mPath = null;
	int zoomLevel = 0;
	float h2w = 0.0f;

	MyHandler mHandler = new MyHandler();

	int contentLength = 0;
	boolean clickable = false;
	GlobalValue globalValue = null;
	
	/**
	 * These static fields outlive any one activity instance and are shared by the download loop
	 * and the UI thread; progress and stopDownload are volatile so each thread sees the other's
	 * writes.
	 */
	static boolean isOk = false;
	static int retry = 0;
	static volatile int progress = 0;
	static volatile boolean stopDownload = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature( Window.FEATURE_NO_TITLE );

		super.onCreate(savedInstanceState);

		setContentView(R.layout.image);

		initData();
		initView();
		
		// The download starts only when the intent carried a "link" extra, so initData must run
		// first.
		if (mPath != null){
			new DownloadTask().execute("");
		}
		
		AdView adView = (AdView)findViewById(R.id.ad);
        adView.requestFreshAd();
	}

	void initData() {
		Intent intent = getIntent();
		if(intent != null){
			mPath = intent.getStringExtra("link");
		}
		
		// The cast succeeds only when GlobalValue is declared as the application class.
		globalValue = (GlobalValue) this.getApplicationContext();
		
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		
		// The statics are reset here because a previous instance may have left them at any value.
		progress = 0;
		retry = 0;
	}

	void initView() {
		mImage = (ImageView) findViewById(R.id.image);
		mProgressSmall = (ProgressBar) findViewById(R.id.image_progress_small);
		mProgress = (ProgressBar) findViewById(R.id.image_progress);

		mWallpaper = (ImageButton) findViewById(R.id.image_wallpaper);
		mWallpaper.setOnClickListener(mOnClickListener);
		mSave = (ImageButton) findViewById(R.id.image_save);
		mSave.setOnClickListener(mOnClickListener);

		mZoomIn = (ImageButton) findViewById(R.id.image_zoomin);
		mZoomIn.setOnClickListener(mOnClickListener);
		mZoomOut = (ImageButton) findViewById(R.id.image_zoomout);
		mZoomOut.setOnClickListener(mOnClickListener);
	}
	
	protected void onStop() {
		super.onStop();
	}
	
	OnClickListener mOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_wallpaper:
				if (clickable) {
					Bitmap mBitmap = globalValue.getBitmap();
					if (mBitmap != null) {
						int w = mBitmap.getWidth();
						int h = mBitmap.getHeight();
						// scale so the image fills the screen height
						float sh = (float) screenHeight / h;
						
						// For example, an 800-pixel-high screen and a 400-pixel-high bitmap give
						// sh = 2.0. The width is scaled by the same factor, which keeps the aspect
						// ratio.
						Matrix mt = new Matrix();
						mt.postScale(sh, sh);
						Bitmap bitmap = Bitmap.createBitmap(mBitmap, 0, 0, w, h, mt, true);
					
						try {
							setWallpaper(bitmap);
							Toast.makeText(ImageActivity.this, "Set Wallpaper Done!", Toast.LENGTH_LONG).show();
						} catch (IOException e) {
							e.printStackTrace();
							Toast.makeText(ImageActivity.this, "Set Wallpaper Failed!", Toast.LENGTH_LONG).show();
						}
					}	
				}
				break;
			case R.id.image_save:
				if (clickable) {
					Intent i = new Intent(ImageActivity.this, DirectoryPicker.class);
					// The chosen directory comes back in onActivityResult under request code 1.
					i.putExtra(DirectoryPicker.FILE_NAME, "aaa");
					startActivityForResult(i, 1);
				}
				break;
			case R.id.image_zoomin:
				if (clickable) {
					zoomIn();
				}
				break;
			case R.id.image_zoomout:
				if (clickable) {
					zoomOut();
				}
				break;
			case R.id.image_refresh:
				if (clickable) {
					clickable = false;
					progress = 0;
					retry = 0;
				}
				break;
			}
		}
	};
	
	/**
	 * Zoom levels run from 0 to 8 with scale = 1 + 0.5 * level. Going from level 2 to 3 gives a
	 * scale of 2.5, so the width becomes 2.5 * screenWidth and the height follows h2w.
	 */
	private void zoomIn() {
		if (zoomLevel >=0 && zoomLevel < 8) {
			int l = ++zoomLevel;
			float scale = (float) (1 + 0.5 * l);
			ViewGroup.LayoutParams params = mImage.getLayoutParams();
			params.width = (int) (screenWidth * scale);
			params.height = (int) (screenWidth * h2w * scale);
			mImage.setLayoutParams(params);
		}
	}

	private void zoomOut() {
		// Going from level 1 to 0 gives a scale of 1.0, so the image is exactly the screen width.
		if (zoomLevel <= 8 && zoomLevel > 0) {
			int l = --zoomLevel;
			float scale = (float) (1 + 0.5 * l);
			ViewGroup.LayoutParams params = mImage.getLayoutParams();
			params.width = (int) (screenWidth * scale);
			params.height = (int) (screenWidth * h2w * scale);
			mImage.setLayoutParams(params);
		}
	}
	
	/**
	 * Each SHOW_DOWNLOAD_PROGRESS message schedules the next one a second later while progress is
	 * below 100 and stopDownload is false. It always pushes the current progress to the bar, so
	 * the final value is shown once polling ends.
	 */
	class MyHandler extends Handler {
		final static int SHOW_DOWNLOAD_PROGRESS = 1;

		public MyHandler() {
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_DOWNLOAD_PROGRESS:
				if (progress < 100 && !stopDownload) {
					showDownloadProgress();
				}
				mProgress.setProgress(progress);
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}

		public void showDownloadProgress() {
			sendEmptyMessageDelayed(SHOW_DOWNLOAD_PROGRESS, 1000);
		}
	}
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
	 * thread; the Bitmap passes between them through GlobalValue.
	 */
	class DownloadTask extends AsyncTask<String, Bitmap, Boolean> {
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		protected void onPostExecute(Boolean result) {
			mProgress.setVisibility(View.GONE);

			if (result) {
				Bitmap mBitmap = globalValue.getBitmap();

				mImage.setImageBitmap(mBitmap);
				// A 600-wide, 400-high bitmap gives h2w of about 0.667, which is later used to
				// derive heights from widths.
				h2w = (float) mBitmap.getHeight() / mBitmap.getWidth();
				
				// The first display uses level 2, a scale of 2.0, so the image is twice the screen
				// width.
				zoomLevel = 2;
				float scale = (float) (1 + 0.5 * zoomLevel);
				ViewGroup.LayoutParams params = mImage.getLayoutParams();
				params.width = (int) (screenWidth * scale);
				params.height = (int) (screenWidth * h2w * scale);
				mImage.setLayoutParams(params);
				
				clickable = true;
			} else {
				Toast.makeText(ImageActivity.this, "Download failed,try again.", Toast.LENGTH_LONG).show();
				// Setting stopDownload ends the handler's polling loop.
				stopDownload = true;
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			stopDownload = false;
			clickable = false;
			Bitmap mBitmap = downloadImage(mPath);
			globalValue.setBitmap(mBitmap);
			if (mBitmap != null){
				return true;
			}else{
				return false;
			}
		}
	}
	
	private HttpResponse executePost(String url) {
		HttpResponse response = null;

		try {
			HttpParams httpParameters = new BasicHttpParams();
			// The connect and socket read timeouts are both 6 seconds; any failure is swallowed
			// and null is returned.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 6 * 1000);
			HttpConnectionParams.setSoTimeout(httpParameters, 6 * 1000);
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpPost httpPost = new HttpPost(url);
			response = client.execute(httpPost);
		} catch (Exception e) {
		}
		return response;
	}

	private Bitmap downloadImage(String path) {
		Bitmap bitmap = null;
		try {
			// contentLength is reset so that a failed connection leaves it at 0, and the method
			// returns null.
			contentLength = 0;
			// iConnect sets contentLength as a side effect
			InputStream in = iConnect(this, mPath);
			
			if (in == null || contentLength == 0){
				return null;
			}
			
			byte[] buffer = new byte[1024];
			// If more bytes arrive than contentLength, arraycopy throws, and the catch below
			// returns null.
			byte[] temp = new byte[contentLength];
			int destPos = 0;
			int k = 0;

			// Polling starts before the loop, so the bar moves while bytes arrive.
			mHandler.showDownloadProgress();

			while ((k = in.read(buffer)) != -1) {
				// The check runs after a read, so on a stop the chunk just read is dropped and k
				// is not -1, which skips decoding.
				if (stopDownload) {
					break;
				}
				System.arraycopy(buffer, 0, temp, destPos, k);
				destPos += k;

				// For example, 51200 of 102400 bytes gives f = 0.5 and a progress of 50.
				float f = (float) destPos / contentLength;
				progress = (int) (f * 100);
			}
			
			// only decode when the stream was read to the end
			if (k == -1) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inTempStorage = new byte[16384];
				bitmap = BitmapFactory.decodeByteArray(temp, 0, temp.length, options);
			}
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}
		
		return bitmap;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Setting stopDownload makes the read loop and the handler's polling both end once the
			// activity closes.
			stopDownload = true;
			finish();
			flag = true;
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}

		return flag;
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		if( requestCode == 1 && resultCode == RESULT_OK )
		{
			// M_DIR is the directory the picker returned.
			String szDir = data.getStringExtra( "M_DIR" );
			FileOutputStream outFile;
			try {
				// Paths with a ".." segment are rejected, so the file stays under the chosen
				// directory.
				if (mPath != null && !hasParentSegment(mPath)){
					szDir += mPath;
					// For example, "/sdcard" plus "/img/a/b.png" becomes "/sdcard/img/a/b.png", is
					// cut at the last '/' to "/sdcard/img/a", and becomes "/sdcard/img/a.jpg".
					int i = szDir.lastIndexOf("/");
					szDir = szDir.substring(0, i);
					szDir += ".jpg";
					File imageFile = new File(szDir);
					outFile = new FileOutputStream(imageFile);
					Bitmap mBitmap = globalValue.getBitmap();
					if (mBitmap != null) {
						mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outFile);

						// The media scanner broadcast makes the new file visible to gallery apps.
						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						Uri uri = Uri.fromFile(imageFile);
						intent.setData(uri);
						sendBroadcast(intent);

						Toast.makeText(this, "Save Picture Done", Toast.LENGTH_LONG).show();
					}
					outFile.close();
				}	
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "Save Picture Failed", Toast.LENGTH_LONG).show();
			}
		}
	}

	private static boolean hasParentSegment(String path) {
		// The path splits on both '/' and '\', so "a/../b" and "a\..\b" return true, while "a..b"
		// returns false.
		for (String part : path.split("[/\\\\]")) {
			if (part.equals("..")) {
				return true;
			}
		}
		return false;
	}

}
