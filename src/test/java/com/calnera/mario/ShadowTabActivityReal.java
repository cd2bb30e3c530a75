package com.calnera.mario;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Replaces Robolectric's fake TabActivity shadow, so that the real class runs. */
@Implements(TabActivity.class)
public class ShadowTabActivityReal extends ShadowActivity {
}
