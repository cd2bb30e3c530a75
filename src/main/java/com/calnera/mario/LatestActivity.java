/*
 * Shows a paged grid of six thumbnails per page, where each list fetched from the server covers
 * four pages. SyncDataTask fetches the list for the current group of four pages (pageIndex / 4) in
 * the background through syncData. On success its onPostExecute starts three
 * DownloadThumbnailTasks, and each one fills two slots of mImageData, which the adapter draws. The
 * next, prev and refresh buttons raise interrupt and pageSerial so that older downloads stop. They
 * then either sync again when the page crosses into another group or download the new page's
 * thumbnails. pageIndex, mData, indexNum and the page flags are shared between the UI thread and
 * the background tasks.
 */
package com.calnera.mario;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class LatestActivity extends BaseActivity {

	/**
	 * Id that onCreateDialog maps to a ProgressDialog titled "Loading...".
	 */
	static final int SHOW_PROGRESS_DIALOG = 1;

	/**
	 * The items of the current four-page group, replaced by each syncData call; the page at
	 * pageIndex uses items indexNum to indexNum + 5.
	 */
	List<MyDay> mData = new ArrayList<MyDay>();
	/**
	 * One bitmap per grid cell of the visible page, written only in onProgressUpdate on the UI
	 * thread; a null entry draws as a white cell.
	 */
	Bitmap[] mImageData = new Bitmap[6];

	MyAdapter mAdapter;
	GridView mGrid;
	ProgressBar mProgress;
	ImageButton mNext, mPrev, mRefresh;

	SyncDataTask mSyncDataTask;
	DownloadThumbnailTask mDownloadTask;
	/**
	 * Set to the index after the last item a download task attempted, and reset to 0 on every page
	 * change.
	 */
	int mStopPos = 0;
	/**
	 * Counts failed syncData attempts; initData and every updateView call set it back to 0.
	 */
	int retry = 0;
	/**
	 * Zero-based page number: pageIndex / 4 selects the entry in pageList, and pageIndex % 4
	 * selects the page within that list.
	 */
	int pageIndex = 0;
	/**
	 * Set on every page change or refresh so that running download loops stop; each new download
	 * task clears it when it starts.
	 */
	boolean interrupt = false;
	// counts page changes; a download task stops once it no longer matches
	volatile int pageSerial = 0;
	/**
	 * Raised on a page change so that the first download task for the new page resets pageTheEnd
	 * and mStopPos.
	 */
	boolean pageChanging = false;
	/**
	 * Result of the last sync, true only when a non-empty list came back.
	 */
	boolean isOk = false;
	/**
	 * Gates the page and refresh buttons; it is false while a sync for a new group runs and is set
	 * true in SyncDataTask.onPostExecute.
	 */
	boolean clickable = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		initData();
		initView();
		AdView ad = (AdView) findViewById(R.id.ad);
		ad.requestFreshAd();

		// initData has set pageIndex to 0, so this first sync fetches group 0 from latestPath.
		new SyncDataTask().execute("");
	}

	private void initData() {
		mAdapter = new MyAdapter();

		// pageList holds one path per four-page group, and group 0 always starts from latestPath.
		pageList.clear();
		pageList.add(latestPath);
		mData.clear();
		retry = 0;
		pageIndex = 0;
		pageTheEnd = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case SHOW_PROGRESS_DIALOG: {
			ProgressDialog prog = new ProgressDialog(this);
			prog.setTitle("Loading...");
			dialog = prog;
		}
			break;

		default: {
			dialog = super.onCreateDialog(id);
		}
			break;
		}
		return dialog;
	}

	private void initView() {
		mGrid = (GridView) findViewById(R.id.grid);
		mProgress = (ProgressBar) findViewById(R.id.main_progress);
		mNext = (ImageButton) findViewById(R.id.next);
		mPrev = (ImageButton) findViewById(R.id.prev);
		mRefresh = (ImageButton) findViewById(R.id.main_refresh);
		mGrid.setAdapter(mAdapter);
		mGrid.setOnItemClickListener(mOnItemClickListener);
		mNext.setOnClickListener(mOnClickListener);
		mPrev.setOnClickListener(mOnClickListener);
		mRefresh.setOnClickListener(mOnClickListener);
		updateView();
	}

	/**
	 * Runs on the UI thread after every page change and sync. The prev button is hidden on page 0,
	 * and both page buttons follow clickable.
	 */
	private void updateView() {
		retry = 0;
		if (pageIndex == 0) {
			mPrev.setVisibility(View.GONE);
		} else {
			mPrev.setVisibility(View.VISIBLE);
		}
		if (clickable) {
			mPrev.setClickable(true);
			mNext.setClickable(true);
		} else {
			mPrev.setClickable(false);
			mNext.setClickable(false);
		}
	}

	/**
	 * The grid always has six cells, because the count is the array length and not the number of
	 * bitmaps loaded so far.
	 */
	private int getSize() {
		return ((mImageData != null) ? mImageData.length : 0);
	}

	/**
	 * Returns null for out-of-range positions and for slots that are not downloaded yet.
	 */
	private Bitmap getBitmap(int pos) {
		return ((mImageData != null && pos >= 0 && pos < mImageData.length) ? mImageData[pos]
				: null);
	}

	class MyAdapter extends BaseAdapter {
		class ViewHolder {
			ImageView mImage;
			TextView mText;
			ProgressBar mProgress;
		}

		public int getCount() {
			return getSize();
		}

		public Object getItem(int pos) {
			return getBitmap(pos);
		}

		public long getItemId(int pos) {
			return pos;
		}

		/**
		 * Reuses recycled cells through the ViewHolder stored as the view's tag; a slot without a
		 * bitmap shows the white drawable.
		 */
		public View getView(int pos, View view, ViewGroup parent) {
			ViewHolder holder;

			if (view == null) {
				view = LayoutInflater.from(LatestActivity.this).inflate(
						R.layout.grid_img, null);
				holder = new ViewHolder();
				holder.mImage = (ImageView) view.findViewById(R.id.thumb_img);
				holder.mText = (TextView) view.findViewById(R.id.thumb_title);
				holder.mProgress = (ProgressBar) view
						.findViewById(R.id.thumb_progress);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			if (holder != null) {
				Bitmap bm = getBitmap(pos);

				if (bm != null) {
					holder.mImage.setImageBitmap(bm);
				} else {
					holder.mImage.setImageResource(R.drawable.white);
				}
			}
			return view;
		}
	}

	/**
	 * Created when the activity is built on the UI thread, so its messages are handled there;
	 * background tasks use it to show toasts.
	 */
	class MyHandler extends Handler {
		static final int MSG_UPDATEVIEW = 1;
		static final int MSG_SHOWAD = 2;
		static final int MSG_SHOWTOAST = 3;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATEVIEW:
				updateView();
				break;
			case MSG_SHOWTOAST:
				Bundle data = msg.getData();
				if (data != null) {
					String txt = data.getString("text");
					Toast.makeText(LatestActivity.this, txt, Toast.LENGTH_LONG)
							.show();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

		void msg_updateView() {
			sendEmptyMessage(MSG_UPDATEVIEW);
		}

		void msg_showAd() {
			// Math.random() is in [0, 1), so the delay is 0 to 3999 plus 500, that is, 500 to 4499
			// ms.
			int delayed = (int) (Math.random() * 4000) + 500;
			sendEmptyMessageDelayed(MSG_SHOWAD, delayed);
		}

		/**
		 * Packs the text under the "text" key that handleMessage reads back, so doInBackground can
		 * show a toast without touching views.
		 */
		void msg_showToast(String txt) {
			Message msg = new Message();
			msg.what = MSG_SHOWTOAST;
			Bundle data = new Bundle();
			data.putString("text", txt);
			msg.setData(data);
			sendMessage(msg);
		}
	}

	MyHandler mHandler = new MyHandler();

	List<String> pageList = new ArrayList<String>();
	boolean pageTheEnd = false;

	class SyncDataTask extends AsyncTask<String, Bitmap, Boolean> {
		/**
		 * Set when pageList has no path for the group, which suppresses the timeout toast in
		 * onPostExecute.
		 */
		boolean isLastPage = false;

		@Override
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mProgress.setVisibility(View.GONE);

			if (result) {
				// After a successful sync, a new next-list path is appended only when the current
				// group is the last one in pageList, so repeated syncs of the same group never add
				// duplicates. For example, pageIndex 4 gives listIndex 1, and a path is added only
				// while the list has two entries.
				int listIndex = pageIndex / 4;
				if (listIndex == pageList.size() - 1) {
					pageList.add(nextPath);
				}
				pageTheEnd = false;

				// Task ids 1, 2 and 3 fill slot pairs 0–1, 2–3 and 4–5 of mImageData.
				new DownloadThumbnailTask().execute(1);
				new DownloadThumbnailTask().execute(2);
				new DownloadThumbnailTask().execute(3);
				clickable = true;
				updateView();
			} else {
				// A failure with a path means syncData returned null for every attempt or returned
				// an empty list, so the refresh button is offered.
				if (!isLastPage) {
					Toast.makeText(LatestActivity.this,
							"Connect timeout,please try refresh",
							Toast.LENGTH_LONG).show();
					mRefresh.setVisibility(View.VISIBLE);
				}
				clickable = true;
				updateView();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			isOk = false;
			isLastPage = false;

			// each fetched list covers four pages
			int listIndex = pageIndex / 4;

			// With no path for the group, pageIndex steps back. For example, with pageList holding
			// 2 paths and pageIndex 8, listIndex is 2, so nothing is fetched and pageIndex becomes
			// 7.
			if (pageList.size() > listIndex) {
				// A null entry falls back to the path already in latestPath.
				if (pageList.get(listIndex) != null) {
					latestPath = pageList.get(listIndex);
				}
				syncData(latestPath);
			} else {
				isLastPage = true;
				mHandler.msg_showToast("This is the last page");
				pageIndex--;
			}

			return isOk;
		}
	}

	/**
	 * Thumbnails per page, equal to the length of mImageData.
	 */
	final int pageNum = 6;
	boolean bitmapClear = true;
	int retryClear = 0;

	class DownloadThumbnailTask extends AsyncTask<Integer, Bitmap, Boolean> {

		/**
		 * Next slot this task writes; it starts at beginPos and advances on each published bitmap,
		 * blank ones included. For example, task 2 fills slot 2 and then slot 3.
		 */
		int curPos = 0;
		/**
		 * 0 to 2, taken from the execute argument 1 to 3, and used as the index into
		 * threadRunning.
		 */
		int threadID = 0;
		// the page this task was started for
		int serial = pageSerial;

		@Override
		protected void onProgressUpdate(Bitmap... values) {
			Bitmap bm = values[0];
			mImageData[curPos++] = bm;
			mAdapter.notifyDataSetChanged();

			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// threadRunning[threadID] stays true from the start of doInBackground until this
			// point.
			threadRunning[threadID] = false;
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			threadID = params[0] - 1;
			threadRunning[threadID] = true;
			// each task loads two of the six thumbnails on the page
			int beginPos = threadID * 2;
			curPos = beginPos;
			// Clearing interrupt here lets the new page's tasks run; an older task still looping
			// on the previous page stops anyway, because its serial no longer matches pageSerial.
			interrupt = false;
			// Holding the list reference locally keeps the loop on one list even if syncData
			// assigns a new one to mData meanwhile.
			List<MyDay> list = mData;

			// For ids 1 to 3, beginPos is 0, 2 or 4, so this check passes; larger ids do nothing.
			if (list != null && beginPos <= pageNum - 2) {
				// The first task to start after a page change resets pageTheEnd and mStopPos and
				// clears the flag for the other tasks.
				if (pageChanging) {
					pageTheEnd = false;
					pageChanging = false;
					mStopPos = 0;
				}
				// Offset of this page in the group list, which onItemClick also reads. For
				// example, pageIndex 5 gives 1 * 6 = 6, so this page shows items 6 to 11.
				indexNum = (pageIndex % 4) * pageNum;
				for (int i = beginPos; !interrupt && serial == pageSerial && i < beginPos + 2; i++) {
					Bitmap bm = null;
					if (indexNum + i < list.size()) {
						MyDay model = list.get(indexNum + i);
						if (model != null) {
							String path = model.id;
							try {
								// Reset before each connection; the read below runs only when it
								// is positive afterwards.
								contentLength = 0;
								InputStream is = tConnect(
										LatestActivity.this, path, threadID);

								if (is != null && contentLength > 0) {

									byte[] temp = new byte[1024];
									// The buffer is sized to contentLength, and each read asks for
									// at most the remaining bytes, so destPos never passes
									// data.length.
									byte[] data = new byte[contentLength];
									int readLen = 0;
									int destPos = 0;
									while (destPos < data.length
											&& !interrupt && serial == pageSerial
											&& (readLen = is.read(temp, 0,
													Math.min(temp.length,
															data.length - destPos))) != -1) {
										System.arraycopy(temp, 0, data,
												destPos, readLen);
										destPos += readLen;
									}
									// Decodes only when the stream ended or the buffer filled; a
									// loop stopped by a page change leaves bm null.
									if (readLen == -1 || destPos == data.length) {
										BitmapFactory.Options options = new BitmapFactory.Options();

										options.inTempStorage = new byte[16 * 1024];
										bm = BitmapFactory.decodeByteArray(
												data, 0, data.length, options);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							mStopPos = i + 1;
							// Any failure, such as an exception, no stream, zero length or
							// undecodable bytes, shows the error_ss image instead.
							if (bm == null) {
								bm = BitmapFactory.decodeResource(
										getResources(),
										R.drawable.error_ss);
							}

							// Checked again so that a task for an abandoned page never writes into
							// the new page's slots.
							if (!interrupt && serial == pageSerial) {
								publishProgress(bm);
							}
						}
					} else {
						// Running out of items means this is the last page; the toast shows once
						// per page. Only a page with no item at all is stepped back from; the empty
						// slots of a short page are blanked.
						if (!pageTheEnd) {
							pageTheEnd = true;
							mHandler.msg_showToast("This is the last page.");
							if (indexNum >= list.size()) {
								pageIndex--;
							}
						}
						if (indexNum < list.size() && !interrupt && serial == pageSerial) {
							publishProgress((Bitmap) null);
						}
					}
				}
			}
			return true;
		}
	}

	boolean thread1Running, thread2Running, thread3Running;

	/**
	 * Entry i is true while the task started with id i + 1 is running.
	 */
	boolean[] threadRunning = new boolean[] { thread1Running,
			thread2Running, thread3Running };

	/**
	 * Maps the tapped cell to an item through indexNum and opens ImageActivity with that item's id
	 * as "link"; cells past the end of the list do nothing.
	 */
	OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {

			List<MyDay> list = mData;
			if (list != null) {
				int size = list.size();
				if (list != null && size > 0 && size > indexNum + position) {
					MyDay model = list.get(indexNum + position);

					if (model != null) {
						String curId = model.id;
						Intent intent = new Intent();
						intent.setClass(LatestActivity.this, ImageActivity.class);
						intent.putExtra("link", curId);
						startActivity(intent);

					}
				}
			}
		}
	};

	OnClickListener mOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.next: {
				if (clickable) {
					pageIndex++;
					updateView();
					// interrupt and pageSerial change before the new tasks start, so the previous
					// page's tasks stop instead of filling the new page's slots.
					interrupt = true;
					pageSerial++;
					mStopPos = 0;
					pageChanging = true;
					mRefresh.setVisibility(View.GONE);
					// A page index divisible by 4 starts a new group that needs a fresh list. For
					// example, going from page 3 to page 4 syncs group 1.
					if (pageIndex % 4 == 0) {
						clickable = false;
						updateView();
						new SyncDataTask().execute("");
					} else {
						new DownloadThumbnailTask().execute(1);
						new DownloadThumbnailTask().execute(2);
						new DownloadThumbnailTask().execute(3);
					}
				}
			}
				break;
			case R.id.prev: {
				if (clickable) {
					if (pageIndex != 0) {
						pageIndex--;
						updateView();
						interrupt = true;
						pageSerial++;
						mStopPos = 0;
						pageChanging = true;
						mRefresh.setVisibility(View.GONE);
						// Stepping back onto a page with remainder 3 re-enters the previous group.
						// For example, going from page 4 to page 3 syncs group 0 again.
						if (pageIndex % 4 == 3) {
							clickable = false;
							updateView();
							new SyncDataTask().execute("");
						} else {
							new DownloadThumbnailTask().execute(1);
							new DownloadThumbnailTask().execute(2);
							new DownloadThumbnailTask().execute(3);
						}
					}
				}
			}
				break;
			// Refetches the list for the current group without changing pageIndex.
			case R.id.main_refresh: {
				if (clickable) {
					clickable = false;
					interrupt = true;
					pageSerial++;
					mStopPos = 0;
					pageChanging = true;
					updateView();
					new SyncDataTask().execute("");
					mRefresh.setVisibility(View.GONE);
				}
			}
				break;
			default:break;
			}
		}
	};

	/**
	 * With retry at 0, a null result is retried until retry reaches 5, which makes at most five
	 * calls. A non-null empty list is not retried and leaves isOk false.
	 */
	private void syncData(String path) {
		if (mData != null) {
			mData = new ArrayList<MyDay>();
		}
		mData = syncTData(this, path);

		if (mData != null) {
			if (mData.size() > 0) {
				isOk = true;
			}
		} else {
			retry++;
			// retry until the retry limit is reached
			if (retry < 5) {
				syncData(path);
			}
		}
	}

	private HttpResponse executePost(String urlStr) {
		HttpResponse response = null;
		try {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 3000);
			HttpConnectionParams.setSoTimeout(params, 20000);
			HttpClient httpClient = new DefaultHttpClient(params);
			HttpPost post = new HttpPost(urlStr);
			response = httpClient.execute(post);
		} catch (Exception e) {
		}
		return response;
	}
}
