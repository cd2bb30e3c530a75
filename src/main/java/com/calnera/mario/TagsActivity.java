/*
 * Lists tags fetched in the background and opens TagGridImageActivity for the tapped tag, passing
 * it as the "tag" extra. onCreate sets up the list and its click listener. SyncDataTask then calls
 * getTags with popularPath off the main thread and, when the result is non-empty, wraps mData in a
 * MyAdapter and attaches it to the list.
 */
package com.calnera.mario;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class TagsActivity extends BaseActivity {

	ListView mList;
    ArrayList<String> mData = new ArrayList<String>();
    MyAdapter mAdapter;
    ProgressBar mProgress;
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {}
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The window flag and the no-title request come before setContentView, which the no-title
        // feature requires.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
		super.onCreate(savedInstanceState);			
		setContentView(R.layout.tags);
		
		initView();
		initData();
		
		new SyncDataTask().execute("");
	}
	
	void initView() {
		mList = (ListView) findViewById(R.id.tags_list);
		mProgress = (ProgressBar) findViewById(R.id.tags_progress);
		mProgress.setVisibility(View.GONE);
	}
	
	void initData() {
		mData.clear();
		
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The listener reads the mData field at click time, so it sees the list that
				// SyncDataTask assigned after this listener was set.
				if (mData.size() > 0 && position >= 0 && position < mData.size()) {
					String tag = mData.get(position);
					
					Intent it = new Intent();
					it.setClass(TagsActivity.this, TagGridImageActivity.class);
					it.putExtra("tag", tag);
					
					startActivity(it);
				}
			}
        	
        });
	}

    /**
     * Shows each tag as one text row; getItem returns null outside the list, and getView then
     * leaves that row's text unchanged.
     */
    public class MyAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<String> mStringData;

        public MyAdapter(Context ctx, ArrayList<String> data) {
        	mContext = ctx;
        	mStringData = data;
        }
        
        public int getCount() {
        	return mStringData != null ? mStringData.size() : 0;
        }

        public String getItem(int position) {
            return mStringData != null && mStringData.size() > 0 && position >= 0 && position < mStringData.size() ? mStringData.get(position) : null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;

            if (convertView == null) {
                convertView = LayoutInflater.from(TagsActivity.this).inflate(
                        R.layout.tags_list, null);
                mHolder = new ViewHolder();
				mHolder.mTxt = (TextView) convertView.findViewById(R.id.tags_txt);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
			
			if (mHolder != null && getItem(position) != null) {
				// The tag "sexy" is drawn in red and every other tag in black; the colour is set
				// on every call because recycled rows keep their last colour.
				if (getItem(position).equals("sexy")) {
					mHolder.mTxt.setTextColor(Color.RED);
				} else {
					mHolder.mTxt.setTextColor(Color.BLACK);
				}
				mHolder.mTxt.setText(getItem(position));
			}
			
			return convertView;
        }
		
		 class ViewHolder {
            TextView mTxt;
        }
    }
	
	class SyncDataTask extends AsyncTask<String, Bitmap, Boolean> {

		@Override
        protected void onPreExecute() {
            mProgress.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mProgress.setVisibility(View.GONE);
            if (result) {
				// The adapter is created only after a successful load, so a failed or empty fetch
				// leaves the list without an adapter.
				mAdapter = new MyAdapter(TagsActivity.this, mData);
				mList.setAdapter(mAdapter);
            }
        }

		@Override
		protected Boolean doInBackground(String ... params) {
			try {
				// Any exception from getTags makes the task report failure, and mData keeps the
				// list it held before the call.
				mData = getTags(TagsActivity.this, popularPath);
			} catch (Exception e) {
				return false;
			}

			if (mData != null && mData.size() > 0) {
				return true;
			}
				
			return false;
		}

    }
	
}
