package com.calnera.mario;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The real LocalActivityManager fails under Robolectric; this one builds each tab's child activity
 * once per id, as the tabs ask for it, and hands TabHost its window.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManagerChildren {
	private final Map<String, Activity> children = new HashMap<>();
	private Activity current;

	@Implementation
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		// A known id reuses its child, so a later intent for that id is ignored and the tab keeps
		// its state.
		Activity child = children.get(id);
		if (child == null) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			// Driven through resume, so the child's views exist before TabHost takes the window.
			child = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume().get();
			children.put(id, child);
		}
		// The last started id becomes the current activity.
		current = child;
		return child.getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current;
	}

	@Implementation
	protected Activity getActivity(String id) {
		// Null for a tab that has not been shown yet.
		return children.get(id);
	}
}
