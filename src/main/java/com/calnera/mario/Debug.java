/*
 * Static wrappers that send a message to Android's log at verbose, debug, error or warning level,
 * under fixed tags.
 */
package com.calnera.mario;

import android.util.Log;

public class Debug {
	public static void v(String log){
        Log.v("*TopFantasy*v", log);
	}
	
	public static void d(String log){
        Log.d("*TopFantasy*d", log);
	}
	
	public static void e(String log){
        Log.e("*TopFantasy*e", log);
	}
	
	public static void w(String log){
        Log.w("*TopFantasy*w", log);
	}
}
