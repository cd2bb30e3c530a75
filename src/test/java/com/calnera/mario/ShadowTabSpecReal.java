package com.calnera.mario;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Replaces Robolectric's fake TabSpec shadow, so that the real indicator is taken. */
@Implements(TabHost.TabSpec.class)
public class ShadowTabSpecReal {
}
