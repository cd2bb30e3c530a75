package com.calnera.mario;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Replaces Robolectric's fake TabHost shadow, so that the real class runs. */
@Implements(TabHost.class)
public class ShadowTabHostReal extends ShadowViewGroup {
}
