/*
 * Supplies the wallpaper engine: each engine builds a PhotoStreamRenderer, hands it to the GL
 * engine to draw, and forwards the horizontal home-screen offset to it through OffsetCallback.
 */
package com.cyvirix.photostreamlwp;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class PhotoStreamService extends GLWallpaperService {

	@Override
	public Engine onCreateEngine(){
		return new PhotoStreamEngine();
	}

	class PhotoStreamEngine extends GLEngine {
		private OffsetCallback callback;

		PhotoStreamEngine(){
			PhotoStreamRenderer renderer = new PhotoStreamRenderer(PhotoStreamService.this);
			// The one renderer object both draws and receives offsets, so it must implement
			// OffsetCallback.
			callback = renderer;
			setRenderer(renderer);
		}

		// pan the scene with the home screens
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset){
			callback.offsetChanged(xOffset);
		}
	}
}
