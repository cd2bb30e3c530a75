/*
 * Shared base for the app's activities. onCreate records the display size and builds one Toast
 * that showToast reuses, and onCreateDialog supplies a loading spinner for DIALOG_LOADING. An
 * RQ_EXIT result of RESULT_OK ends the process. It also holds the request, extra-key and menu
 * constants that subclasses pass around. A native library is loaded when the class loads, and the
 * class declares native methods next to small stream and string helpers.
 */
package com.calnera.mario;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaseActivity extends Activity {
    // + size
    int screenWidth, screenHeight;

    // + indexNum
    int indexNum=0;

    // + path
    String nextPath, prevPath,
            latestPath="%2Bcategory:817,%20%2Btype:pictures,%20order:desc",
            popularPath="%2Bcategory:817,%20%2Btype:pictures,%20order:popular";
    
    // + content
    int contentLength=0;
    String totalStr=null;
    /**
     * Static, so one value is shared by every instance of this class and its subclasses.
     */
    static int total = 0;

    static final String PAGE_INDEX = "page_index";
    static final String PAGE_TO_GO = "page_to_go";
    static final String PAGE_TOTAL = "page_total";
    static final String ALBUM_ID = "album_id";
    static final String ALBUM_NAME = "album_name";
    static final String ALBUM_NUM = "album_num";
    static final String IMAGE_POS = "image_pos";

    static final int MENU_ITEM_REFRESH    = 8;
    static final int MENU_ADD_FAVORITE    = 9;

    static final int DIALOG_LOADING = 1;

    static final int RQ_ADD_FAVORITE    = 1;
    static final int RQ_GOTO            = 2;
    static final int RQ_EXIT            = 3;

    static final int RESULT_ALREADY_EXISTS = RQ_EXIT;

    Toast mToast;

    // ---------------------------------------------------------------------------------------------
    static final int TRUE=1;
    static final int FALSE=0;

    /**
     * Screen size and the toast are set up here, so screenWidth stays 0 and showToast does nothing
     * until this has run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        calcScreen();

        mToast = new Toast(this);
    }

    /**
     * Called once per id while the activity keeps that dialog. DIALOG_LOADING gives an
     * indeterminate spinner the user can cancel with Back, and any other id goes to the default,
     * which gives null for unknown ids.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;

        switch (id) {
            case DIALOG_LOADING: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setIndeterminate(true);
                pd.setCancelable(true);
                pd.setMessage("Loading...");
                d = pd;
            }
            break;
            default:
                d = super.onCreateDialog(id);
                break;
        }

        return d;
    }

    /**
     * Width and height are in pixels, for the orientation at the moment of the call.
     */
    void calcScreen(){
        WindowManager mWinMgr = getWindowManager();
        Display d = mWinMgr.getDefaultDisplay();
        screenWidth  = d.getWidth();
        screenHeight = d.getHeight();
    }

    /**
     * requestWindowFeature only takes effect before the content view is set, so a subclass must
     * call this before setContentView.
     */
    void fullScreen(){
        Window win = this.getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    /**
     * Shows the message msg (a string resource) beside the drawable icon on mToast.
     */
    void showToast(int icon, int msg){
        if (mToast != null){
            // Cancelling first makes a new message replace one still showing instead of queueing
            // behind it.
            mToast.cancel();
            // A fresh view is needed on each call because a Toast built with its constructor has
            // no view of its own, and show throws without one.
            TextView v = new TextView(this);
            v.setBackgroundResource(android.R.drawable.toast_frame);
            v.setTextColor(0xffffffff);
            v.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            v.setText(msg);
            mToast.setView(v);
            mToast.setDuration(Toast.LENGTH_SHORT);
            mToast.setGravity(Gravity.BOTTOM, 0, 0);
            mToast.show();
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Only RQ_EXIT is handled: a child returning RESULT_OK for it ends the whole process at
        // once, and every other request code just passes on to the superclass.
        switch (reqCode) {
            case RQ_EXIT:
                if (RESULT_OK == resultCode)
                    System.exit(0);
                break;
        }
        super.onActivityResult(reqCode, resultCode, data);
    }

    /**
     * Decodes as UTF-8 and joins the lines with their line breaks dropped, so "a\nb" yields "ab".
     * The stream is left open for the caller to close, and read errors propagate.
     */
    public String inputStream2String(InputStream is) throws Exception {
        BufferedReader bufferReader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
        StringBuilder data = new StringBuilder();
        String line = null;
        while ((line = bufferReader.readLine()) != null) {
            data.append(line);
        }
        return data.toString();
    }

    static {
        // Runs once when the class loads; if the library can't be found, an UnsatisfiedLinkError
        // is thrown here, before any native method below can be used.
        System.loadLibrary("test");
    }

    //#### native ###########
    public native InputStream iConnect(Context ctx, String iStr);
    public native String syncIData(Context ctx, String nStr);
    public native InputStream tConnect(Context ctx, String iStr, int num);
    public native ArrayList syncTData(Context ctx, String iStr);
    public native String full(Context ctx, String dStr);
    public native ArrayList getTags(Context ctx, String iStr);

    public static boolean isEmptyString(String string) {
        return (null == string || string.length() < 1);
    }

    /**
     * The whole string must match, so "123" gives true while "12a" or "-1" give false; a null
     * argument throws.
     */
    public static boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        return isNum.matches();
    }
}
