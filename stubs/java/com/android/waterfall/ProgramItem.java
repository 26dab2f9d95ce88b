/*
 * Stand-in for the waterfall library (com.android.waterfall, outside code): one picture of the
 * waterfall, its title, thumbnail URL and image size in pixels (0 when unknown).
 */
package com.android.waterfall;

public class ProgramItem {
	public String programTitle;
	public String programThumbpicurl;
	public int programImagewidth;
	public int programImageheight;
}
