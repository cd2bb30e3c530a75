/*
 * Tests DirectoryPicker on its own against a temporary folder tree: listing, moving into and out
 * of folders, Back, Save and Cancel results, the folder it remembers in shared preferences, and
 * the overwrite dialog. open starts the picker with the file name "aaa", which is the name the
 * overwrite check looks for in the chosen folder. rows reads each row's name through the list
 * adapter, and tap clicks a row by its position. The steps run in order because each new picker
 * opens in the folder that the previous Save stored.
 */
package com.calnera.mario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DirectoryPickerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Starts the picker as ImageActivity does. */
	static DirectoryPicker open() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DirectoryPicker.class);
		// The overwrite dialog appears when a file with this name already exists in the chosen
		// folder.
		i.putExtra(DirectoryPicker.FILE_NAME, "aaa");
		return Robolectric.buildActivity(DirectoryPicker.class, i).setup().get();
	}

	static List<String> rows(DirectoryPicker picker) {
		ListView lv = picker.findViewById(R.id.directorypicker_lv_directory);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// getView is called with a null convertView, so each row is built fresh.
			TextView name = lv.getAdapter().getView(i, null, lv).findViewById(R.id.directorypicker_tv_name);
			names.add(name.getText().toString());
		}
		return names;
	}

	static void tap(DirectoryPicker picker, int row) {
		ListView lv = picker.findViewById(R.id.directorypicker_lv_directory);
		lv.performItemClick(null, row, row);
	}

	@Test
	public void browsesSavesRemembersAndCancels() throws Exception {
		File root = tmp.getRoot();
		// The tree holds folders b and a/inner and files note.txt and aaa at the root.
		new File(root, "b").mkdir();
		new File(root, "a/inner").mkdirs();
		new File(root, "note.txt").createNewFile();
		new File(root, "aaa").createNewFile();
		String top = root.getPath() + "/";
		// The stored path sets where the picker opens, and it ends in "/" as the titles do.
		RuntimeEnvironment.getApplication()
				.getSharedPreferences(DirectoryPicker.PREF_INFO, Context.MODE_PRIVATE).edit()
				.putString(DirectoryPicker.TAG_NAME, top).commit();

		DirectoryPicker picker = open();
		// Row 0 is ".." for going up, then folders in name order, then files in name order.
		assertEquals(Arrays.asList("..", "a", "b", "aaa", "note.txt"), rows(picker));
		// Row 1 is "a", and the title tracks the current folder.
		tap(picker, 1);
		assertEquals(top + "a/", picker.getTitle().toString());
		assertEquals(Arrays.asList("..", "inner"), rows(picker));
		tap(picker, 0);
		assertEquals(top, picker.getTitle().toString());
		// Back retraces: up to the root came from a/, so Back returns there, then to the root
		assertTrue(picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(top + "a/", picker.getTitle().toString());
		picker.findViewById(R.id.directorypicker_btn_save).performClick();
		// Save returns RESULT_OK with the folder in the M_DIR extra and finishes the picker.
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(top + "a/", shadowOf(picker).getResultIntent().getStringExtra("M_DIR"));
		assertTrue(picker.isFinishing());

		// the next picker opens where the last one saved; at the root "aaa" exists
		picker = open();
		// The picker opens where the previous Save stored its folder.
		assertEquals(top + "a/", picker.getTitle().toString());
		tap(picker, 0);
		picker.findViewById(R.id.directorypicker_btn_save).performClick();
		// Idling the looper lets the dialog show.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains(top + "aaa"));
		// The picker stays open while the dialog asks.
		assertTrue(!picker.isFinishing());
		// declined; the dialog for a file that exists in another folder names that one
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		new File(root, "a/aaa").createNewFile();
		// At the root, row 1 is "a" again.
		tap(picker, 1);
		picker.findViewById(R.id.directorypicker_btn_save).performClick();
		ShadowLooper.idleMainLooper();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains(top + "a/aaa"));
		// Confirming the dialog returns the folder just as a plain Save does.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(top + "a/", shadowOf(picker).getResultIntent().getStringExtra("M_DIR"));

		picker = open();
		((Button) picker.findViewById(R.id.directorypicker_btn_cancel)).performClick();
		// Cancel finishes the picker with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		assertTrue(picker.isFinishing());
	}
}
