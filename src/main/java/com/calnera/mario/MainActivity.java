/*
 * Shows a full-screen grid of six thumbnails per page and pages through lists of entries.
 * SyncDataTask loads one list into mData from the pageList path at index pageIndex/4. Each list
 * serves four pages of six entries. Three DownloadThumbnailTasks then each fetch two thumbnails of
 * the current page into mImageData, and the adapter redraws from that array. A page change bumps
 * pageSerial and sets interrupt so that downloads still running for the old page stop. clickable
 * blocks the paging buttons while a sync runs, and tapping a cell opens ImageActivity with that
 * entry's id.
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
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdView;

import java.io.ByteArrayOutputStream;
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

public class MainActivity extends BaseActivity{
	MyAdapter mAdapter;
	
	/**
	 * Entries of the currently loaded list, replaced whole by each sync; indexNum plus a cell
	 * position picks an entry from it.
	 */
	List<MyDay>				mData		= new ArrayList<MyDay>();
	/**
	 * One bitmap per grid cell; its length of six fixes the adapter's count, and cells keep the
	 * previous page's bitmaps until a task overwrites them.
	 */
	Bitmap[]				mImageData	= new  Bitmap[6];		
	
	SyncDataTask     			mSyncDataTask;
	DownloadThumbnailTask		mDownloadTask;

	GridView  					mGrid;
	ProgressBar					mProgress;
	ImageButton					mNext,mPrev,mRefresh;
	
	int							mStopPos = 0;
	int 						retry=0;
	/**
	 * pageIndex/4 picks the list in pageList and pageIndex%4 picks a six-entry slice of it; for
	 * example page 5 is list 1, entries 6 to 11.
	 */
	int 						pageIndex = 0;
	boolean 					interrupt = false;
	// counts page changes; a download task stops once it no longer matches
	volatile int				pageSerial = 0;
	boolean 					pageChanging = false;
	boolean 					isOk=false;//whether the last sync returned data
	/**
	 * Guards the next, prev and refresh handlers; it is false from the start of a sync until that
	 * sync finishes.
	 */
	boolean 					clickable=false;
	final int 					pageNum=6;
	boolean bitmapClear = true;
	int retryClear = 0;
	boolean thread1Running, thread2Running, thread3Running;
	/**
	 * Array initialisers copy values, so this array starts with the three fields' initial false
	 * values and writes to it leave those fields unchanged; it is indexed by a task's threadID, 0
	 * to 2.
	 */
	boolean    threadRunning[]={
    		thread1Running, thread2Running, thread3Running
    };
    static final int SHOW_PROGRESS_DIALOG = 1;
    MyHandler mHandler=new MyHandler();
    /**
     * List paths indexed by pageIndex/4; it grows by nextPath each time the last known list syncs
     * successfully.
     */
    List<String>	pageList = new ArrayList<String>();
    //set if the end of list
    boolean pageTheEnd = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, which Android enforces by
		// throwing.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		// initData has to run first because initView hands the adapter it creates to the grid.
		initData();
		initView();
        //add ad
        AdView ad = (AdView)findViewById(R.id.ad);
		ad.requestFreshAd();
        //init data,first time
        new SyncDataTask().execute("");
	}
	
	private void initData(){
		mAdapter = new MyAdapter();
		//add page list
        pageList.clear();
        pageList.add(popularPath);
        mData.clear();
		retry=0;
		//page index
		pageIndex = 0;
		pageTheEnd = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog=null;
    	switch(id){
    	case SHOW_PROGRESS_DIALOG:
    		    ProgressDialog progressDialog =new ProgressDialog(this);
                progressDialog.setTitle("Loading...");
    			dialog=progressDialog;
    			break;
    		default:
    			dialog=super.onCreateDialog(id);
    	}
    	return dialog;
    }

	private void initView(){
		mGrid = (GridView) findViewById(R.id.grid);
		mProgress = (ProgressBar) findViewById(R.id.main_progress);
		mNext =(ImageButton) findViewById(R.id.next);
		mPrev =(ImageButton) findViewById(R.id.prev);
		mRefresh =(ImageButton) findViewById(R.id.main_refresh);
		mGrid.setAdapter(mAdapter);
		mGrid.setOnItemClickListener(mOnItemClickListener);
		
		mNext.setOnClickListener(mOnClickListener);
		mPrev.setOnClickListener(mOnClickListener);
		mRefresh.setOnClickListener(mOnClickListener);
		updateView();
	}
	
	/**
	 * Hides prev on page 0 and enables or disables both paging buttons from clickable; it also
	 * zeroes the sync retry counter.
	 */
	private void updateView(){
		retry = 0;
		if (pageIndex == 0){ mPrev.setVisibility(View.GONE);}else{mPrev.setVisibility(View.VISIBLE);}
		if (clickable){
			mPrev.setClickable(true);
			mNext.setClickable(true);
		}else{
			mPrev.setClickable(false);
			mNext.setClickable(false);
		}
	}
	
	/**
	 * The adapter's count; with the fixed array this is always six.
	 */
	private int getSize() {
		return mImageData != null ? mImageData.length : 0;
	}

	/**
	 * Out-of-range positions give null, which getView shows as the white placeholder.
	 */
	private Bitmap getBitmap(int pos) {
		return mImageData != null && pos >= 0 && pos < mImageData.length ? mImageData[pos]
				: null;
	}
	
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			List<MyDay> list = mData;
			if (list != null){
				int len = list.size();
				// A cell maps to entry indexNum + position, for example indexNum 12 and position 3
				// open entry 15; cells past the list's end do nothing.
				if (list != null && len > 0  && len > indexNum + position) {
					MyDay model = list.get(indexNum + position);
					if (model != null) {
						String curId = model.id;
						Intent intent = new Intent();
						intent.setClass(MainActivity.this, ImageActivity.class);
						intent.putExtra("link", curId);
						startActivity(intent);
					}
				}
			}
		}
	};

	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.main_refresh:{
					if (clickable){
						clickable = false;
						interrupt = true;
						// Refresh re-syncs the list for the current pageIndex rather than just
						// re-downloading thumbnails.
						pageSerial++;
						mStopPos = 0;
						pageChanging = true;
				    	updateView();
					    new SyncDataTask().execute("");
				    	mRefresh.setVisibility(View.GONE);
					}
				}break;
				case R.id.prev:{
					if (clickable){
						if (pageIndex == 0){
							return;
						}else{
							pageIndex -= 1;
							updateView();
							interrupt = true;
							pageSerial++;
							mStopPos = 0;
							pageChanging = true;
							mRefresh.setVisibility(View.GONE);
							// Only one list is held in mData, so stepping back across a list
							// boundary, such as page 4 to page 3, must sync list 0 again before
							// downloading.
							if (pageIndex % 4 == 3){
								clickable = false;
								updateView();
								new SyncDataTask().execute("");
							}else{
								new DownloadThumbnailTask().execute(1);
								new DownloadThumbnailTask().execute(2);
								new DownloadThumbnailTask().execute(3);
							}
						}
					}
				}break;
				case R.id.next:{
					if (clickable){
						pageIndex += 1;
						updateView();
						interrupt = true;
						pageSerial++;
						mStopPos = 0;
						pageChanging = true;
						mRefresh.setVisibility(View.GONE);
						// Stepping forward from page 3 to page 4 enters list 1, which has to be
						// synced first; other pages reuse mData.
						if (pageIndex % 4 == 0){
							clickable = false;
							updateView();
							new SyncDataTask().execute("");
						}else{
							new DownloadThumbnailTask().execute(1);
							new DownloadThumbnailTask().execute(2);
							new DownloadThumbnailTask().execute(3);
						}
					}
				}
				break;
			}
		}
	};
	
	/**
	 * Runs on the background thread; it recurses while syncTData returns null, adding one to retry
	 * each time, and stops once retry reaches 5. isOk is set only for a non-empty list.
	 */
	private void syncData(String PATH) {
		//清除列表
		if (mData!=null){
			mData = new ArrayList<MyDay>();
		}
		mData = syncTData(MainActivity.this, PATH);
		if (mData != null) {
			int len = mData.size();
			if (len > 0) {
			    isOk=true;
			}
		} else {//init wrong,and retry
			retry+=1;
			if (retry < 5){
				syncData(PATH);
			}
		}
	}
	
	/**
	 * Uses a 3 s connect timeout and a 20 s read timeout; any exception is swallowed and the
	 * method returns null.
	 */
	private HttpResponse executePost(String url) {
		HttpParams httpParams = null;
		HttpResponse httpResponse = null;
	    try {
			httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams,3000 ); 
			HttpConnectionParams.setSoTimeout(httpParams, 20000);
	        HttpClient client = new DefaultHttpClient(httpParams);
	        HttpPost postRequest = new HttpPost(url);
			httpResponse = client.execute(postRequest);
	    } catch (Exception e){ }
	    return httpResponse;
	}
	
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
			ViewHolder holder = null;
			// Rows are inflated once and then reused through the ViewHolder tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(MainActivity.this).inflate(
						R.layout.grid_img, null);
				holder = new ViewHolder();
				holder.mImage = (ImageView) convertView
						.findViewById(R.id.thumb_img);
				holder.mText = (TextView) convertView
						.findViewById(R.id.thumb_title);
				holder.mProgress = (ProgressBar) convertView
						.findViewById(R.id.thumb_progress);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (holder != null) {
				Bitmap curThumb = getBitmap(position);
				if (curThumb != null) {
					holder.mImage.setImageBitmap(curThumb);
				} else {
					holder.mImage.setImageResource(R.drawable.white);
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
	 * Task n, where n is 1 to 3, fills cells 2(n-1) and 2(n-1)+1, so the three tasks together
	 * cover the six cells.
	 */
	class DownloadThumbnailTask extends AsyncTask<Integer, Bitmap, Boolean> {
		int curPos = 0;
		int threadID=0;
		// the page this task was started for
		int serial = pageSerial;
		
		protected void onProgressUpdate(Bitmap... values) {
			Bitmap bm = values[0];
			// Runs on the UI thread; each published bitmap goes to the next cell of this task, so
			// a task that publishes twice fills beginPos and beginPos+1.
			mImageData[curPos++] = bm;
			mAdapter.notifyDataSetChanged();
			super.onProgressUpdate(values);
		}
		
        protected void onPostExecute(Boolean result){
        	threadRunning[threadID]=false;
        	super.onPostExecute(result);
        }

		@Override
		protected Boolean doInBackground(Integer... params) {
			threadID=params[0]-1;
			threadRunning[threadID]=true;
			
			// Task 3 gives threadID 2 and beginPos 4, so the check below holds for all three
			// tasks.
			int beginPos= threadID*2;
			curPos = beginPos;
			// Starting a task clears the interrupt flag that a page change set. The still-running
			// tasks of the old page stop anyway, because their serial no longer matches pageSerial.
			interrupt = false;
			List<MyDay> list = mData;
			if (list != null) {
				if (beginPos <=4){
					// Only the first task to start after a page change resets the end-of-list flag
					// and the stop position. pageChanging is cleared here so the other two tasks
					// leave them alone.
					if (pageChanging){
						pageTheEnd = false;
						pageChanging=false;
						mStopPos = 0;
					}
					// The first entry of the page within its list; page 6 gives 2 * 6 = 12.
					indexNum = pageIndex % 4 * pageNum;
					for (int pos = beginPos; !interrupt && serial == pageSerial && pos < beginPos+2; pos ++) {
						Bitmap bitmap = null;
						if (indexNum + pos < list.size()) {
							MyDay model = list.get(indexNum + pos);
							if (model != null) {
								String curThumb = model.id;
								try {
									// Reset before tConnect; if it is still zero afterwards, or no
									// stream came back, reading is skipped and the error image is
									// shown.
									contentLength=0;
									InputStream is=tConnect(MainActivity.this,curThumb, threadID);
									if (is!=null&&contentLength!=0) {
										byte[] buffer = new byte[1024];
										ByteArrayOutputStream imageBuffer = new ByteArrayOutputStream();
										int count;
										// Stops early on a page change, leaving count other than
										// -1, so a partly read image is never decoded.
										while ((count = is.read(buffer)) != -1&&!interrupt&&serial == pageSerial) {
											imageBuffer.write(buffer, 0, count);
										}
										if (count == -1) {
											// finished
											byte[] imageData = imageBuffer.toByteArray();
											BitmapFactory.Options opt = new BitmapFactory.Options();
											// A 16 KB scratch buffer for the decoder.
											opt.inTempStorage = new byte[16 * 1024];
											bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, opt);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								mStopPos = pos+1;//update position
								if (bitmap == null) {
									// Failed or empty downloads still fill the cell, using the
									// error image.
									bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.error_ss);
								}
								if (!interrupt && serial == pageSerial){
									// onProgressUpdate, on the UI thread, puts each bitmap in the
									// cell after the last one it filled, starting at beginPos.
									publishProgress(bitmap);
								}
							}
						}else{
							// Running past the loaded entries means this is the last page. The toast
							// shows once per page. Only a page with no entry at all is stepped back
							// from; the empty cells of a short page are blanked.
							if (!pageTheEnd){
								// For example, with 20 entries and page 3, indexNum is 18: entries
								// 18 and 19 load, then position 2 reaches 20 and the toast shows
								// without stepping back.
								pageTheEnd = true;
								mHandler.msg_showToast("This is the last page.");
								if (indexNum >= list.size()){
									pageIndex -= 1;
								}
							}
							if (indexNum < list.size() && !interrupt && serial == pageSerial){
								// A null bitmap makes getView draw the white placeholder in this
								// cell.
								publishProgress((Bitmap) null);
							}
						}
					}
				}
			}
			return true;
		}
	}
	class SyncDataTask extends AsyncTask<String, Bitmap, Boolean> {
		boolean isLastPage = false;
		
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		
        protected void onPostExecute(Boolean result){
        	mProgress.setVisibility(View.GONE);
        	if (result){
        	//on the last known list page, queue the next one
    			if( (pageIndex/4) == (pageList.size() -1)){
    				pageList.add(nextPath);
    			}
    			pageTheEnd = false;
    			//try to restart download thread
        		new DownloadThumbnailTask().execute(1);
        		new DownloadThumbnailTask().execute(2);
        		new DownloadThumbnailTask().execute(3);
    			clickable = true;
    			updateView();
	    	}else{
	    		// When the last-page case caused the failure, its own toast has already shown, so
	    		// the timeout toast and refresh button are skipped.
	    		if(!isLastPage){
		    		Toast.makeText(MainActivity.this, "Connect timeout,please try refresh", Toast.LENGTH_LONG).show();
		    		mRefresh.setVisibility(View.VISIBLE);
		    	}
	    		clickable = true;
	    		updateView();
	    	}
        }  
        
		@Override
		protected Boolean doInBackground(String... params) {
			isOk=false;
			isLastPage = false;
			int listIndex = (pageIndex/4);
			// A list index past pageList means no further list is known; pageIndex steps back and
			// isOk stays false.
			if (pageList.size()>listIndex){
				if (pageList.get(listIndex)!=null){
					popularPath = pageList.get(listIndex);
				}
				syncData(popularPath);
			}else{
				isLastPage = true;
				// doInBackground runs off the UI thread, so the toast goes through the handler.
				mHandler.msg_showToast("This is the last page");
				pageIndex = pageIndex - 1;
			}
			return isOk;
		}
	}
	/**
	 * Created in a field initialiser during construction on the main thread, so its messages are
	 * handled on the UI thread.
	 */
	class MyHandler extends Handler{
		static final int MSG_UPDATEVIEW = 1;
		static final int MSG_SHOWAD = 2;
		static final int MSG_SHOWTOAST = 3;
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_UPDATEVIEW:
				updateView();
				break;
			case MSG_SHOWTOAST:
				Bundle b=msg.getData();
				if (b!=null){
					String txt=b.getString("text");
					Toast.makeText(MainActivity.this, txt, Toast.LENGTH_LONG).show();
				}
				break;
			}
			super.handleMessage(msg);
		}
		
		void msg_updateView(){
			this.sendEmptyMessage(MSG_UPDATEVIEW);
		}
		
		void msg_showAd(){
		    // The delay falls between 500 and 4499 ms.
		    int showDelay=500+(int)(Math.random()*4000);
			this.sendEmptyMessageDelayed(MSG_SHOWAD,showDelay);
		}
		
		void msg_showToast(String txt){
			Message msg=new Message();
			msg.what=MSG_SHOWTOAST;
			Bundle b=new Bundle();
			b.putString("text", txt);
			msg.setData(b);
			this.sendMessage(msg);
		}
	}
}
