package com.cyvirix.photostreamlwp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService.GLEngine;
import net.rbgrn.android.glwallpaperservice.RecordingGL.Call;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// the wallpaper as the host runs it: mvn -B test -Dtest=PhotoStreamExample
@RunWith(RobolectricTestRunner.class)
public class PhotoStreamExample {

	@Test
	public void run(){
		// create the engine and surface, size it 480x800 and show it
		GLEngine engine = PhotoStreamTest.start();

		// about a second of frames, then move the home screens half way
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 0, 0);
		PhotoStreamTest.frame();

		List<List<Call>> photos = PhotoStreamTest.photos(engine);
		System.out.println("pan " + engine.recorder.frame().get(2).f(0) + ", " + photos.size() + " photos, farthest first:");
		for(List<Call> photo : photos){
			Call at = photo.get(0);
			System.out.println("  texture " + photo.get(4).args[1] + " at x " + at.f(0) + " y " + (at.f(1) + photo.get(1).f(1)) + " z " + at.f(2) + ", tilt " + photo.get(2).f(0));
		}
		engine.onVisibilityChanged(false);
	}
}
