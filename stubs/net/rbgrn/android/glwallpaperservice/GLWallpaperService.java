// Stand-in for the GLWallpaperService library, which no registry serves. There is no EGL or GPU
// here: the engine hands its renderer a RecordingGL and runs its frames on the main looper.
package net.rbgrn.android.glwallpaperservice;

import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLWallpaperService extends WallpaperService {

	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);
		void onSurfaceChanged(GL10 gl, int width, int height);
		void onDrawFrame(GL10 gl);
	}

	public class GLEngine extends Engine {
		// what the renderer drew, for tests and the example
		public final RecordingGL recorder = new RecordingGL();
		private final Handler handler = new Handler(Looper.getMainLooper());
		private Renderer renderer;

		// a frame about every 16 ms while visible
		private final Runnable frame = new Runnable(){
			public void run(){
				renderer.onDrawFrame(recorder.gl);
				handler.postDelayed(this, 16);
			}
		};

		public void setRenderer(Renderer renderer){
			this.renderer = renderer;
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder){
			renderer.onSurfaceCreated(recorder.gl, null);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height){
			renderer.onSurfaceChanged(recorder.gl, width, height);
		}

		@Override
		public void onVisibilityChanged(boolean visible){
			handler.removeCallbacks(frame);
			if(visible) handler.post(frame);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder){
			handler.removeCallbacks(frame);
		}

		@Override
		public void onDestroy(){
			handler.removeCallbacks(frame);
		}
	}
}
