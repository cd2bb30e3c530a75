/*
 * Shows a six-cell grid of thumbnails for one tag and pages through items that a background task
 * loads in batches. SyncDataTask loads the batch for the current group of four pages, using the
 * path at pageList[pageIndex/4]. It then starts three DownloadThumbnailTask instances, and each
 * one fetches two cells into mImageData for MyAdapter to draw. The next, prev and refresh buttons
 * change pageIndex and bump pageSerial, so tasks started for an earlier page stop publishing, and
 * then either reload the batch or restart the thumbnail tasks. Worker threads reach the UI only
 * through publishProgress, onPostExecute or MyHandler messages.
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

public class TagGridImageActivity extends BaseActivity {

    MyAdapter mAdapter;
    GridView mGrid;
    List<MyDay> mData = new ArrayList<MyDay>();
    /**
     * One bitmap per grid cell, so the adapter always reports six cells; a null entry is drawn as
     * a plain white cell.
     */
    Bitmap[] mImageData = new Bitmap[6];
    DownloadThumbnailTask mDownloadTask;
    /**
     * Set to one past the last cell a download finished, and reset to zero on each page change.
     */
    int mStopPos = 0;
    ProgressBar mProgress;
    ImageButton mNext;
    ImageButton mPrev;
    ImageButton mRefresh;
    SyncDataTask mSyncDataTask;
    /**
     * Counts failed batch loads inside syncData; initData and every updateView call reset it.
     */
    int retry = 0;
    /**
     * Zero-based page shown. Each batch covers four pages, so pageIndex/4 selects the path in
     * pageList and pageIndex%4 selects the six-item slice of the batch.
     */
    int pageIndex = 0;
    /**
     * Set on any page change so that download loops stop; the next task to start clears it again.
     */
    boolean interrupt = false;
    // counts page changes; a download task stops once it no longer matches
    volatile int pageSerial = 0;
    /**
     * Marks a page change; the first download task that runs afterwards resets pageTheEnd and
     * mStopPos and clears this flag.
     */
    boolean pageChanging = false;
    /**
     * Result of the last syncData run: true only when a non-empty batch came back.
     */
    boolean isOk = false;
    RelativeLayout rLayout;
    /**
     * Gates the next, prev and refresh handlers; it is false while a batch load is in flight.
     */
    boolean clickable = false;
    final int pageNum = 6;
    boolean thread1Running,thread2Running,thread3Running;
    boolean bitmapClear = true;
    int retryClear = 0;
    /**
     * Filled from the values of the three booleans at construction. The entry at threadID is true
     * while the matching download task is in its background step and is cleared in onPostExecute.
     */
    boolean[] threadRunning = {thread1Running,thread2Running,thread3Running};
    static final int SHOW_PROGRESS_DIALOG = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The window flag and requestWindowFeature come before setContentView, which Android
        // requires for the no-title feature.
        getWindow().addFlags(  
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.main);

        initData();
        initView();

        AdView adView = (AdView)findViewById(R.id.ad);
        adView.requestFreshAd();

        // Loads the first batch. clickable stays false until the load finishes, so the paging
        // buttons do nothing before then.
        new SyncDataTask().execute("");
	}

    private void initData() {
        mAdapter = new MyAdapter();

// load paramter from intent
        Intent it = getIntent();

        // Base query for popular pictures; when the launching intent carries a "tag" extra, its
        // value is appended after the tag key.
        popularPath = "%2Bcategory%3A817%2C+%2Btype%3Apictures%2C+order%3Apopular,%20%2Btag%3A";
        String tagname;

        if (it != null) {
            tagname = it.getStringExtra("tag");
            if (tagname != null) {
                popularPath = "%2Bcategory%3A817%2C+%2Btype%3Apictures%2C+order%3Apopular,%20%2Btag%3A" + tagname;
            }            
        }

// initialization
        pageList.clear();
        // pageList[0] is the path for pages 0 to 3; later entries are appended as batches load.
        pageList.add(popularPath);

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
			case SHOW_PROGRESS_DIALOG:
				dialog = new ProgressDialog(this);
				dialog.setTitle("Loading...");
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

    private void initView() {
// load view structure
    	mGrid = (GridView) findViewById(R.id.grid);
        mProgress = (ProgressBar) findViewById(R.id.main_progress);
        mNext = (ImageButton) findViewById(R.id.next);
    	mPrev = (ImageButton) findViewById(R.id.prev);
    	mRefresh= (ImageButton) findViewById(R.id.main_refresh);

// init view event handler
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(mOnItemClickListener);
        mNext.setOnClickListener(mOnClickListener);
        mPrev.setOnClickListener(mOnClickListener);
        mRefresh.setOnClickListener(mOnClickListener);

        rLayout = (RelativeLayout) findViewById(R.id.show);
        rLayout.setVisibility(View.VISIBLE);
        // Applies the starting state: page 0 hides prev, and the buttons are not clickable because
        // clickable is still false.
        updateView();
	}

// update view display
    private void updateView() {
        // Resetting retry here means the next syncData run, which always follows an updateView
        // call in the handlers, counts its attempts from zero.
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

// click event handler
    View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.main_refresh: {
                    if (clickable) {
                        // Reloads the batch for the unchanged pageIndex. Bumping pageSerial makes
                        // any running download task stop publishing, and the refresh button stays
                        // hidden until a load fails again.
                        clickable = false;
                        interrupt = true;
                        pageSerial++;
                        mStopPos = 0;
                        pageChanging = true;
                        updateView();
                        new SyncDataTask().execute("");
                        mRefresh.setVisibility(View.GONE);
                    }
                    break;
                }

                case R.id.prev: {
// prevent pageIndex from negative
                    if (clickable && pageIndex != 0) {
                        pageIndex--;
                        rLayout.setVisibility(View.GONE);
                        // Hides the layout now; the handler shows it again after a random delay.
                        mHandler.msg_showAd();

                        updateView();
                        interrupt = true;
                        pageSerial++;
                        mStopPos = 0;
                        pageChanging = true;

                        mRefresh.setVisibility(View.GONE);

// in case of crossing the boundary, re-load data
                        if (pageIndex % 4 == 3) {
                            clickable = false;
                            updateView();
                            new SyncDataTask().execute("");
                        } else {
                            
                            // Same batch: restart the three download tasks, where argument n
                            // fetches cells (n-1)*2 and (n-1)*2+1.
                            new DownloadThumbnailTask().execute(1);
                            new DownloadThumbnailTask().execute(2);
                            new DownloadThumbnailTask().execute(3);

                        }
                    }
                    break;
                }

                case R.id.next: {
                    if (clickable) {
                        pageIndex++;
                        rLayout.setVisibility(View.GONE);
                        mHandler.msg_showAd();

                        updateView();
                        interrupt = true;
                        pageSerial++;
                        mStopPos = 0;
                        pageChanging = true;

                        mRefresh.setVisibility(View.GONE);

// in case of crossing the boundary, re-load data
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
                    break;
                }
            }
        }
    };

// image click event handler
    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            List<MyDay> list = mData;
            if (list != null) {
                int size = list.size();

                // Cell position maps to item indexNum+position, with indexNum as last set by a
                // download task; for example, page 5 gives indexNum 6, so cell 2 opens item 8.
                if (list != null && size > 0 && size > indexNum + position) {
                    MyDay d = list.get(indexNum + position);

                    if (d != null) {
                        String link = d.id;
                        Intent it = new Intent();
                        it.setClass(TagGridImageActivity.this, ImageActivity.class);
                        it.putExtra("link", link);
                        startActivity(it);
                    }
                }
            }
        }

    };

// thumbnail downloading thread
    class DownloadThumbnailTask extends AsyncTask<Integer, Bitmap, Boolean> {
        int curPos = 0;
        int threadID = 0;
        // the page this task was started for
        int serial = pageSerial;


        @Override
        protected void onProgressUpdate(Bitmap... values) {
            // curPos starts at the task's first cell, and each published bitmap goes to the cell
            // after the last one filled.
            Bitmap b = values[0];
            mImageData[curPos++] = b;
            mAdapter.notifyDataSetChanged();
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Marks this task's slot as no longer running.
            threadRunning[threadID] = false;
            super.onPostExecute(result);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // The argument is 1-based, while threadID indexes threadRunning from 0.
            threadID = params[0] - 1;
            threadRunning[threadID] = true;
            int begin = threadID*2;
            curPos = begin;

            // Clears the stop flag that the paging and refresh handlers set. This lets the new
            // page's tasks run; it is shared, but any task still running from the previous page
            // stops anyway, because its serial no longer matches pageSerial.
            interrupt = false;
            List<MyDay> list = mData;

            // begin<=pageNum-2 keeps both begin and begin+1 inside the six-cell array.
            if (list != null && begin<=pageNum-2) {

                // Only the first task to run after a page change resets these; the others find
                // pageChanging already false.
                if (pageChanging) {
                    pageTheEnd = false;
                    pageChanging = false;
                    mStopPos = 0;
                }
                // Offset of this page within its batch of 24 items: page 6 gives 6%4*6 = 12, so
                // cells 0 to 5 show items 12 to 17.
                indexNum = pageIndex % 4 * pageNum;
                Bitmap b = null;
                // The loop ends early once the page changes, so a task from an old page stops
                // before writing into the new page's cells.
                for (int i=begin;!interrupt&&serial==pageSerial&&i<begin+2;i++) {
                // An index past the loaded batch means this page has fewer items than the grid.
                // Only the first task to notice shows the toast, because pageTheEnd guards it;
                // pageIndex is stepped back only from a page with no item at all, and the empty
                // cells of a short page are blanked.
                if (indexNum+i<0 || indexNum+i>=list.size()) {
                    if (!pageTheEnd) {
                       // The flag is cleared again on a page change or a successful batch load.
                       pageTheEnd = true;
                       mHandler.msg_showToast("This is the last page.");
                       if (indexNum >= list.size()) {
                           pageIndex -= 1;
                       }
                    }
                    // A cell is blanked only when the page has at least one item; a page with no
                    // items publishes nothing.
                    if (indexNum < list.size() && !interrupt && serial == pageSerial) {
                        publishProgress((Bitmap) null);
                    }
                } else {
                    b = null;

                    MyDay d = list.get(indexNum+i);
                    if (d != null) {
                        String link = d.id;

                        try {
                            // contentLength is cleared before tConnect, and if it is still zero
                            // afterwards the read is skipped.
                            contentLength = 0;
                            InputStream ins = tConnect(TagGridImageActivity.this, link, threadID);
                             if (ins != null && contentLength != 0) {
                                int readed = 0;
                                int blocklen = 1024;
                                int readLen = 0;
                                byte[] temp = new byte[blocklen];
                                // Bytes are gathered in one buffer of contentLength bytes, and
                                // each block of up to 1024 bytes is copied in at offset readed.
                                byte[] allTemp = new byte[contentLength];

                                while ((readLen = ins.read(temp)) != -1) {
                                    if (interrupt || serial != pageSerial) break;

                                    System.arraycopy(temp, 0, allTemp, readed, readLen);
                                    readed += readLen;
                                }

                                // Decoding happens only when the stream reached its end; if the
                                // page-change break left the loop, readLen holds its last count
                                // and the partial data is dropped.
                                if (readLen == -1) {
                                    BitmapFactory.Options opt = new BitmapFactory.Options();
                                    opt.inTempStorage = new byte[16*1024];
                                    b = BitmapFactory.decodeByteArray(
                                            allTemp, 0, allTemp.length, opt);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        mStopPos = i + 1;

			            // A failed download or decode shows the error drawable instead of leaving
			            // the cell empty.
			            if(b==null) {
                            b =BitmapFactory.decodeResource(
                                   getResources(),R.drawable.error_ss);
			            }

                        // Publishes only if the page has not changed since this task started.
                        if (!interrupt && serial == pageSerial) {
                            publishProgress(b);
                        }
                    }
                }
                }
            }

            return true;
        }

    }

    private int getSize() {
        return mImageData != null ? mImageData.length : 0;
    }

    /**
     * Returns null for an out-of-range position, which getView draws as a white cell.
     */
    private Bitmap getBitmap(int pos) {
        if (mImageData == null || pos < 0 || pos >= mImageData.length) {
            return null;
        }

        return mImageData[pos];
    }

// Grid adapter
    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return getSize();
        }

        @Override
        public Object getItem(int position) {
            return getBitmap(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;

            // Recycled cells are reused through the ViewHolder tag, so findViewById runs only when
            // a cell is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(TagGridImageActivity.this).inflate(
                        R.layout.grid_img, null);
                mHolder = new ViewHolder();

                mHolder.mImage = (ImageView) convertView
                        .findViewById(R.id.thumb_img);
                mHolder.mText = (TextView) convertView
                        .findViewById(R.id.thumb_title);
                mHolder.mProgress = (ProgressBar) convertView
                        .findViewById(R.id.thumb_progress);

                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            if (mHolder != null) {
                Bitmap b = getBitmap(position);
                if (b != null) {
                    mHolder.mImage.setImageBitmap(b);
                } else {
                    mHolder.mImage.setImageResource(R.drawable.white);
                }
            }

            return convertView;
        }

        class ViewHolder {
            ImageView mImage;
            TextView mText;
            ProgressBar mProgress;
        }

    }

    /**
     * Posts to url with a 3-second connect timeout and a 20-second read timeout; any exception is
     * swallowed and null is returned.
     */
    private HttpResponse executePost(String url) {
        HttpResponse res = null;

        try {
            final HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 3000);
            HttpConnectionParams.setSoTimeout(params, 20000);

            HttpClient client = new DefaultHttpClient(params);

            HttpPost post = new HttpPost(url);
            res = client.execute(post);
        } catch (Exception ex) {

        }

        return res;
    }

    /**
     * Created as a field while the activity is constructed on the main thread, so messages sent
     * from worker threads are handled on the main thread, where views and toasts can be touched.
     */
    class MyHandler extends Handler {
    	static final int MSG_UPDATEVIEW = 1;
    	static final int MSG_SHOWAD     = 2;
    	static final int MSG_SHOWTOAST  = 3;

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_UPDATEVIEW:
                    updateView();
                    break;

                case MSG_SHOWAD:
                    rLayout.setVisibility(View.VISIBLE);
                    break;

                case MSG_SHOWTOAST:
                	{
                        Bundle d = msg.getData();
                        if (d != null) {
                            String txt = d.getString("text");
                            Toast.makeText(TagGridImageActivity.this, txt, Toast.LENGTH_LONG).show();
                        }
                	}
                    break;
            }

            super.handleMessage(msg);
        }

        void msg_updateView() {
            sendEmptyMessage(MSG_UPDATEVIEW);
        }

// show ad after a random delay of 500~4500 ms
        void msg_showAd() {
            // Math.random() is below 1, so the delay runs from 500 ms up to 4499 ms.
            sendEmptyMessageDelayed(MSG_SHOWAD, 500+(int)(Math.random()*4000));
        }

        /**
         * Wraps the text in a Bundle under "text", which handleMessage reads back.
         */
        void msg_showToast(String txt) {
            Message d =   new Message();
            d.what = MSG_SHOWTOAST;
            Bundle b = new Bundle();
            b.putString("text", txt);
            d.setData(b);
            sendMessage(d);
        }
    }

    MyHandler mHandler = new MyHandler();


    /**
     * Set once the end-of-data toast has been shown for the current page, so the three download
     * tasks show it only once between page changes.
     */
    boolean pageTheEnd = false;

// page track list
    List<String> pageList = new ArrayList<String>();

    /**
     *  loads the data of the current page group
     */
    class SyncDataTask extends AsyncTask<String, Bitmap, Boolean> {
        /**
         * True when pageList had no path for the requested batch; onPostExecute then skips the
         * timeout toast and the refresh button.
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
                // nextPath is appended only when the loaded batch is the last known one, so
                // reloading an earlier batch adds no duplicate; for example, loading pages 0-3
                // with a pageList of size 1 adds entry 1.
                int listIndex = pageIndex/4;
                if (listIndex == pageList.size() - 1) {
                    pageList.add(nextPath);
                }

                pageTheEnd = false;

                new DownloadThumbnailTask().execute(1);
                new DownloadThumbnailTask().execute(2);
                new DownloadThumbnailTask().execute(3);

                clickable = true;
                updateView();
            } else {
                if (!isLastPage) {
                    Toast.makeText(TagGridImageActivity.this, "Connect timeout,please try refresh", Toast.LENGTH_LONG).show();
                    mRefresh.setVisibility(View.VISIBLE);
                }

                // Buttons are enabled again on failure too, so the user can page back or refresh.
                clickable = true;
                updateView();
            }
        }

		@Override
		protected Boolean doInBackground(String ... params) {
					
			isOk = false;
            isLastPage = false;
				
// determine current page's root location by current index
            int listIndex = pageIndex/4;
            
            if (pageList.size() > listIndex) {
                if (pageList.get(listIndex) != null) {
                    popularPath = pageList.get(listIndex);
                }

                syncData(popularPath);
            } else {
                isLastPage = true;
                // Reached when next moved pageIndex into a batch with no stored path; the toast
                // goes through the handler because this runs on a worker thread.
                mHandler.msg_showToast("This is the last page");

// when dltask is called,
// pageIndex has not been reverted to it's value before refersh
// so it must be minused 1

                pageIndex -= 1; 
            }

			return isOk;
		}

    }
    
    /**
     * Loads the batch at url into mData through syncTData and recurses while retry stays below 5,
     * so there are at most five attempts when retry starts at zero. isOk becomes true only for a
     * non-empty list, and an empty list is not retried.
     */
    private void syncData(String url) {
        if (mData != null) {
            mData = new ArrayList<MyDay>();
        }
        
        mData = syncTData(this, url);
        
        if (mData != null) {
            if (mData.size() > 0) {
                isOk = true;
            }
        } else {
            retry++;
            if (retry < 5) {
                syncData(url);
            }
        }
    }
}
