/*
 * Plain data holder for one list entry, filled by the list sync.
 */
package com.calnera.mario;

public class MyDay {
	String id=null;
	String title=null;
	String link=null;
	String thumb=null;
	int mark = 0;
}
