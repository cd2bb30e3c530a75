/*
 * Activity that lets the user browse the file system and pick the directory to save a file in; the
 * file's name arrives in the launching intent. It starts in the directory saved from the last
 * pick, or in DEF_DIR, and lists subfolders before files. mCurDir is kept ending in "/" so names
 * can be appended directly. Tapping a folder or the up row pushes the current path onto
 * mDirHistory before moving, and the Back key pops it. Save asks for confirmation if that file
 * already exists, then stores the directory in preferences and returns it under "M_DIR".
 */
package com.calnera.mario;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.Random;
import java.util.Stack;

public class DirectoryPicker extends Activity {

    private static final String CLASS = "com.appbun.DirectoryPicker";
    private static final String TAG = "DirectoryPicker";
    private static final String PACKAGE_NAME = "com.appbun";
    /**
     * Start directory when none was saved; its trailing slash matters because paths are built by
     * plain concatenation.
     */
    public static final String DEF_DIR = "/sdcard/";
    /**
     * Preferences file that holds the last chosen directory under the key TAG_NAME.
     */
    public static final String PREF_INFO = "com.appbun.DirectoryPicker.pref_info";
    public static final String TAG_NAME = "com.appbun.DirectoryPicker.dirname";
    /**
     * Intent extra key for the file name that onCreate reads and the save button checks for an
     * existing file.
     */
    public static final String FILE_NAME = "com.appbun.DirectoryPicker.filename";
    public static final String BACK_DATA = "com.appbun.DirectoryPicker.backdata";
    private static final int DIALOG_OVERWRITE = 1;

    private ListView mListDir = null;
    private Button mBtnSave = null;
    private Button mBtnCancel = null;
    private String mFileName = null;
    /**
     * Kept ending in "/": goSubFolder appends a name plus a slash, and goUpFolder cuts just after
     * a slash.
     */
    private String mCurDir = DEF_DIR;
    /**
     * Rows of the current directory, folders first. The adapter reads this list directly, so it
     * must be refilled before notifyDataSetChanged.
     */
    private ArrayList<FileInfoHolder> mFolderInfoList =
            new ArrayList<FileInfoHolder>();
    /**
     * Directories left by navigation, pushed before each move down or up and popped by Back. Back
     * therefore retraces the path taken rather than always going to the parent.
     */
    private Stack<String> mDirHistory = new Stack<String>();

    /**
     * Filled once in onCreate and reused on every refresh; addAnimations picks one of the two for
     * the list.
     */
    AnimationSet mCascadeAnimSet = new AnimationSet(true);
    AnimationSet mReverseOrderAnimSet = new AnimationSet(true);

    private View.OnClickListener mLsnSave = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final Activity thiz = DirectoryPicker.this;
            // Relies on mCurDir ending in "/": "/sdcard/" plus "a.jpg" gives "/sdcard/a.jpg".
            String fullpath = mCurDir + mFileName;
            File f = new File(fullpath);
            if (f.exists())
            {
                // dropped first, so the dialog is built again and names this path
                thiz.removeDialog(DIALOG_OVERWRITE);
                thiz.showDialog(DIALOG_OVERWRITE);
            }
            else
                onOk();
        }
    };

    private View.OnClickListener mLsnCancel = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            onCancel();
        }
    };

    private AdapterView.OnItemClickListener mLsnListItemClick = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
        {
            try
            {
                // At the root there is no up row, so list positions map straight onto
                // mFolderInfoList.
                if (isRootDir())
                {
                    FileInfoHolder fihd = mFolderInfoList.get(pos);
                    goSubFolder(fihd);
                }
                else
                {
                    // Anywhere else, row 0 is the up entry counted by getCount and every later row
                    // is shifted by one; for example, row 3 is item 2.
                    if (0 == pos)
                    {
                        goUpFolder();
                    }
                    else
                    {
                        int position = pos - 1;
                        FileInfoHolder fihd = mFolderInfoList.get(position);
                        goSubFolder(fihd);
                    }
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, e.getMessage());
            }
        }
    };

    /**
     * All setup sits in one try, so if the extras are missing or any step throws, the remaining
     * steps are skipped and the error is only logged. initViews must install the adapter and
     * createAnimations must fill the sets before updateList uses both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            mCurDir = getInitDir();
            Bundle bd = getIntent().getExtras();
            mFileName = bd.getString(FILE_NAME);

            setContentView(R.layout.directorypicker);
            initViews();

            createAnimations();

            updateList();
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Back is consumed while history remains; once the stack is empty it falls to the default
     * handling, which finishes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                if (goBackFolder())
                    return true;
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs when the garbage collector reclaims the object; it empties and drops the list, the
     * history and the animation sets.
     */
    @Override
    public void finalize()
    {
        mFolderInfoList.clear();
        mFolderInfoList = null;

        mDirHistory.clear();
        mDirHistory = null;

        mCascadeAnimSet = null;
        mReverseOrderAnimSet = null;
    }

    /**
     * Only DIALOG_OVERWRITE is known here; any other id yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog d;

        switch (id)
        {
            case DIALOG_OVERWRITE:
            {
                d = createOverwriteDialog();
            }
            break;
            default:
                d = null;
                break;
        }
        return d;
    }

    private void initViews()
    {
        mListDir = (ListView) findViewById(R.id.directorypicker_lv_directory);

        mBtnSave = (Button) findViewById(R.id.directorypicker_btn_save);
        mBtnCancel = (Button) findViewById(R.id.directorypicker_btn_cancel);

        mBtnSave.setOnClickListener(mLsnSave);
        mBtnCancel.setOnClickListener(mLsnCancel);

        mListDir.setAdapter(new PickerAdapter(this));
        mListDir.setOnItemClickListener(mLsnListItemClick);
    }

    /**
     * The message resource is used as a format string, with the full target path as its argument.
     * Confirming saves through onOk, while the negative button only closes the dialog and leaves
     * the picker open.
     */
    private Dialog createOverwriteDialog()
    {
        String msg = getResources().getString(
                R.string.directorypicker_dlg_overwrite_message);
        String fullpath = mCurDir + mFileName;

        Dialog d = new AlertDialog.Builder(this)
                .setTitle(R.string.directorypicker_dlg_overwrite_caption)
                .setMessage(String.format(msg, fullpath))
                .setPositiveButton(
                        R.string.directorypicker_dlg_overwrite_ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                onOk();
                            }
                        })
                .setNegativeButton(
                        R.string.directorypicker_dlg_overwrite_cancel,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                // Canceled
                            }
                        }).create();
        return d;
    }

    /**
     * Falls back to DEF_DIR when no directory was saved or reading the preferences throws.
     */
    private String getInitDir()
    {
        String dir = "";
        try
        {
            SharedPreferences prefs = getSharedPreferences(PREF_INFO,
                    MODE_PRIVATE);
            dir = prefs.getString(TAG_NAME, "");
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
        return (dir.length() > 0) ? dir : DEF_DIR;
    }

    /**
     * Compares exactly with "/", so the root is recognised only in that form.
     */
    private boolean isRootDir()
    {
        return mCurDir.equals("/");
    }

    /**
     * listFiles must run before the adapter is notified, since getCount and getView read
     * mFolderInfoList. The window title then shows the current path.
     */
    private void updateList()
    {
        listFiles();
        PickerAdapter a = (PickerAdapter) mListDir.getAdapter();
        if (null != a)
            a.notifyDataSetChanged();

        setTitle(mCurDir);

        addAnimations();
    }

    /**
     * Stores the directory being left, so callers must call this before they change mCurDir.
     */
    private void addHistory()
    {
        mDirHistory.push(mCurDir);
    }

    /**
     * For an empty or unreadable directory (listFiles gives null) the list is only cleared, which
     * leaves just the up row outside the root.
     */
    private void listFiles()
    {
        try
        {
            File folder = new File(mCurDir);
            FilenameFilter filter = new PickerFilter();
            File[] files = folder.listFiles(filter);
            if (null == files || files.length < 1)
            {
                mFolderInfoList.clear();
                return;
            }

            // File ordering compares full paths, and since all these share one parent it sorts by
            // name; on a case-sensitive file system "Music" comes before "a.txt".
            if (files.length > 1)
                Arrays.sort(files);

            // Two index passes keep the sorted order inside each group while putting every
            // directory ahead of every file.
            ArrayList<Integer> dirIndex = new ArrayList<Integer>();
            ArrayList<Integer> fileIndex = new ArrayList<Integer>();

            for (int i = 0; i < files.length; ++i)
            {
                if (files[i].isDirectory())
                    dirIndex.add(i);
                else
                    fileIndex.add(i);
            }

            mFolderInfoList.clear();
            for (int i : dirIndex)
            {
                FileInfoHolder fihd = new FileInfoHolder();
                fihd.mName = files[i].getName();
                fihd.mIsDir = true;
                mFolderInfoList.add(fihd);
            }
            for (int i : fileIndex)
            {
                FileInfoHolder fihd = new FileInfoHolder();
                fihd.mName = files[i].getName();
                fihd.mIsDir = false;
                mFolderInfoList.add(fihd);
            }

            files = null;
            dirIndex.clear();
            fileIndex.clear();
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Commits the directory at once, so the next launch starts there through getInitDir, and then
     * hands it back. Only the directory is returned, not the file name.
     */
    private void onOk()
    {
        try
        {
            getSharedPreferences(PREF_INFO, MODE_PRIVATE).edit()
                    .putString(TAG_NAME, mCurDir).commit();
            Intent it = new Intent();
            it.putExtra("M_DIR", mCurDir);
            setResult(RESULT_OK, it);
            finish();
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    private void onCancel()
    {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Cuts mCurDir after the slash before its trailing one. For "/sdcard/DCIM/" (length 13) the
     * search starts at index 11, finds 7, and yields "/sdcard/"; from "/sdcard/" it finds 0 and
     * yields "/".
     */
    private void goUpFolder()
    {
        if (isRootDir())
            return;

        int i = mCurDir.lastIndexOf("/", mCurDir.length() - 2);
        // With no earlier slash there is no parent, so nothing changes and no history is pushed.
        if (0 > i)
            return;

        // Pushing before the change lets Back return to the child directory just left.
        addHistory();
        mCurDir = mCurDir.substring(0, i + 1);
        updateList();
    }

    /**
     * Returns true when it moved, which tells onKeyDown to consume the key. Popping does not push,
     * so repeated Back walks through every directory visited, back to the first.
     */
    private boolean goBackFolder()
    {
        try
        {
            if (!mDirHistory.isEmpty())
            {
                mCurDir = mDirHistory.pop();
                updateList();
                return true;
            }
        }
        catch (EmptyStackException e)
        {
            Log.e(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Files and null holders are ignored, so tapping a file row changes nothing.
     */
    private void goSubFolder(FileInfoHolder fihd)
    {
        if (null != fihd && fihd.mIsDir)
        {
            addHistory();
            mCurDir += (fihd.mName + "/");
            updateList();
        }
    }

    private void createAnimations()
    {
        createCascadeAnimation();
        createReverseOrderAnimation();
    }

    /**
     * Rows fade in over 100 ms while sliding down from one row height above their place over 150
     * ms.
     */
    private void createCascadeAnimation()
    {
        try
        {
            Animation anim;

            anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(100);
            mCascadeAnimSet.addAnimation(anim);

            anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            anim.setDuration(150);
            mCascadeAnimSet.addAnimation(anim);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Rows slide in from the left by their own width over 150 ms, with no fade.
     */
    private void createReverseOrderAnimation()
    {
        try
        {
            Animation anim;

            anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            anim.setDuration(150);
            mReverseOrderAnimSet.addAnimation(anim);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Java's % keeps the sign of the dividend, so a negative draw gives -1. That matches neither
     * case, and the list keeps the layout animation it already has.
     */
    private void addAnimations()
    {
        int id = getRandomNum() % 2;
        switch (id)
        {
            case 0:
                addCascadeAnimation();
                break;
            case 1:
                addReverseOrderAnimation();
                break;
        }
    }

    private int getRandomNum()
    {
        Random r = new Random();
        return r.nextInt();
    }

    /**
     * Only the first call builds a controller, delaying each row by half the animation duration.
     * Later calls reuse whatever controller the list has and swap in this set and normal order,
     * while its delay stays as first created.
     */
    private void addCascadeAnimation()
    {
        try
        {
            LayoutAnimationController controller = mListDir.getLayoutAnimation();
            if (null == controller)
            {
                controller = new LayoutAnimationController(mCascadeAnimSet,
                        0.5f);
            }
            else
            {
                controller.setAnimation(mCascadeAnimSet);
                controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
            }
            mListDir.setLayoutAnimation(controller);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Same reuse rule, with a delay of 0.3 of the duration on first creation; ORDER_REVERSE starts
     * the animation with the last row.
     */
    private void addReverseOrderAnimation()
    {
        try
        {
            LayoutAnimationController controller = mListDir.getLayoutAnimation();
            if (null == controller)
            {
                controller = new LayoutAnimationController(
                        mReverseOrderAnimSet, 0.3f);
            }
            else
            {
                controller.setAnimation(mReverseOrderAnimSet);
                controller.setOrder(LayoutAnimationController.ORDER_REVERSE);
            }
            mListDir.setLayoutAnimation(controller);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    /*
     * This adapter contains file list.
     */
    private class PickerAdapter extends BaseAdapter
    {
        /**
         * The inflater and every icon bitmap are created once in the constructor and shared by all
         * rows, so getView never decodes images.
         */
        private LayoutInflater mInflater = null;
        private Bitmap mFolderIcon = null;
        private Bitmap mUpFolder = null;
        private Bitmap mFileIcon = null;
        private Bitmap mPdfIcon = null;
        private Bitmap mTxtIcon = null;
        private Bitmap mWordIcon = null;
        private Bitmap mExcelIcon = null;
        private Bitmap mPptIcon = null;
        private Bitmap mPackageIcon = null;
        private Bitmap mImageIcon = null;
        private Bitmap mMusicIcon = null;
        private Bitmap mVideoIcon = null;

        public PickerAdapter(Context ctx)
        {
            mInflater = LayoutInflater.from(ctx);

            Resources res = ctx.getResources();
            mFolderIcon = BitmapFactory.decodeResource(res,
                    R.drawable.folder);
            mUpFolder = BitmapFactory.decodeResource(res,
                    R.drawable.up);
            mFileIcon = BitmapFactory.decodeResource(res,
                    R.drawable.file_blank);
            mPdfIcon = BitmapFactory.decodeResource(res,
                    R.drawable.file_pdf);
            mTxtIcon = BitmapFactory.decodeResource(res,
                    R.drawable.file_txt);
            mWordIcon = BitmapFactory.decodeResource(res,
                    R.drawable.file_word);
            mExcelIcon = BitmapFactory.decodeResource(res,
                    R.drawable.file_excel);
            mPptIcon = BitmapFactory.decodeResource(res,
                    R.drawable.file_powerpoint);
            mMusicIcon = BitmapFactory.decodeResource(res,
                    R.drawable.file_music);
            mVideoIcon = BitmapFactory.decodeResource(res,
                    R.drawable.file_video);
            mImageIcon = BitmapFactory.decodeResource(res,
                    R.drawable.file_image);
            mPackageIcon = BitmapFactory.decodeResource(res,
                    R.drawable.file_package);
        }

        /**
         * Outside the root, one extra row at position 0 leads up a level, so 4 entries give 5
         * rows.
         */
        @Override
        public int getCount()
        {
            int size = mFolderInfoList.size();
            return isRootDir() ? size : size + 1;
        }

        /**
         * getItem and getItemId both return the row position itself; rows are matched to
         * mFolderInfoList in getView and in the click listener instead.
         */
        @Override
        public Object getItem(int position)
        {
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            try
            {
                ViewHolder holder;
                // Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a
                // row is first inflated.
                if (null == convertView)
                {
                    convertView = mInflater.inflate(
                            R.layout.directorypicker_listitem, null);
                    holder = new ViewHolder();
                    holder.mIcon = (ImageView) convertView
                            .findViewById(R.id.directorypicker_iv_icon);
                    holder.mName = (TextView) convertView
                            .findViewById(R.id.directorypicker_tv_name);
                    convertView.setTag(holder);
                }
                else
                {
                    holder = (ViewHolder) convertView.getTag();
                }

                FileInfoHolder fihd = null;

                // Must use the same position mapping as the click listener, or the icons shown and
                // the folders opened would differ.
                if (isRootDir())
                {
                    fihd = mFolderInfoList.get(position);
                    if (null != fihd)
                    {
                        if (fihd.mIsDir)
                            holder.mIcon.setImageBitmap(mFolderIcon);
                        else
                        {
                            Bitmap icon = selectFileIcon(fihd.mName);
                            holder.mIcon.setImageBitmap(icon);
                        }
                        holder.mName.setText(fihd.mName);
                    }
                }
                else
                {
                    // The up row takes its icon and a string resource, not an entry of
                    // mFolderInfoList.
                    if (0 == position)
                    {
                        holder.mIcon.setImageBitmap(mUpFolder);
                        holder.mName
                                .setText(R.string.directorypicker_listview_up);
                    }
                    else
                    {
                        int pos = position - 1;
                        fihd = mFolderInfoList.get(pos);
                        if (null != fihd)
                        {
                            if (fihd.mIsDir)
                                holder.mIcon.setImageBitmap(mFolderIcon);
                            else
                            {
                                Bitmap icon = selectFileIcon(fihd.mName);
                                holder.mIcon.setImageBitmap(icon);
                            }
                            holder.mName.setText(fihd.mName);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, e.getMessage());
            }
            // If anything throws, the error is logged and the view is returned as it stands, which
            // may still show a recycled row's old content.
            return convertView;
        }

        /**
         * Suffix tests are case-sensitive, need no dot, and the first match wins. For example,
         * "a.docx" gets mWordIcon, "IMG.JPG" the generic icon, and "extra" the video icon because
         * it ends in "ra".
         */
        public Bitmap selectFileIcon(String fname)
        {
            Bitmap icon = null;
            if (fname.endsWith("pdf"))
                icon = mPdfIcon;
            else if (fname.endsWith("txt"))
                icon = mTxtIcon;
            else if (fname.endsWith("doc") || fname.endsWith("docx"))
                icon = mWordIcon;
            else if (fname.endsWith("xls") || fname.endsWith("xlsx"))
                icon = mExcelIcon;
            else if (fname.endsWith("ppt") || fname.endsWith("pptx"))
                icon = mPptIcon;
            else if (fname.endsWith("zip") || fname.endsWith("rar")
                    || fname.endsWith("apk"))
                icon = mPackageIcon;
            else if (fname.endsWith("png") || fname.endsWith("jpg")
                    || fname.endsWith("bmp") || fname.endsWith("jpeg")
                    || fname.endsWith("gif"))
                icon = mImageIcon;
            else if (fname.endsWith("mp3") || fname.endsWith("wma")
                    || fname.endsWith("wav") || fname.endsWith("midi")
                    || fname.endsWith("mid") || fname.endsWith("amr")
                    || fname.endsWith("aif") || fname.endsWith("m4a")
                    || fname.endsWith("xmf") || fname.endsWith("ogg"))
                icon = mMusicIcon;
            else if (fname.endsWith("avi") || fname.endsWith("rm")
                    || fname.endsWith("mpeg") || fname.endsWith("mpg")
                    || fname.endsWith("dat") || fname.endsWith("ra")
                    || fname.endsWith("rmvb") || fname.endsWith("mov")
                    || fname.endsWith("qt") || fname.endsWith("mp4")
                    || fname.endsWith("3gp"))
                icon = mVideoIcon;
            else
                icon = mFileIcon;
            return icon;
        }

        private class ViewHolder
        {
            ImageView mIcon;
            TextView mName; // file name
        }
    }

    /*
     * Temp struct for folder item
     */
    private class FileInfoHolder
    {
        /**
         * Bare entry name without its path, and whether the entry is a directory; listFiles sets
         * both.
         */
        String mName = null;
        boolean mIsDir = false;
    }

    /*
     * Filter for list all files. It will accept all files in current directory.
     */
    private class PickerFilter implements FilenameFilter
    {
        /**
         * Accepts every entry, hidden ones included, so the listing shows all files and folders.
         */
        @Override
        public boolean accept(File dir, String filename)
        {
            return true;
        }
    }

}
