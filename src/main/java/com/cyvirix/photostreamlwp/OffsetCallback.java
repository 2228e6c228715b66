package com.cyvirix.photostreamlwp;

// told of the home screen offset, 0 for the leftmost screen to 1 for the rightmost
public interface OffsetCallback {
	void offsetChanged(float offset);
}
