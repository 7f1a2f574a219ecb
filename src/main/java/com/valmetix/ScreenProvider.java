package com.valmetix;

/** A screen that names itself (the name events are filed under). */
public interface ScreenProvider {
	String getScreenName();
}
