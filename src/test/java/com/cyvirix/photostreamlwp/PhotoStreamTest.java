/*
 * Drives the wallpaper end to end under Robolectric. start() creates the service's engine, sizes a
 * 480x800 surface, makes it visible and draws one frame; later frames run on the main looper, and
 * every GL call lands in the engine's recorder. photos() splits the last frame at each
 * glPushMatrix so that each photo's translates, tilt, texture and quad can be read, and aspects()
 * reduces quads to height-over-width ratios. Settings are committed to the same preferences the
 * settings activity writes, before start(), so the first build sees them.
 */
package com.cyvirix.photostreamlwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLUtils;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService.GLEngine;
import net.rbgrn.android.glwallpaperservice.RecordingGL.Call;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

// the jobs, each started through the service and its engine as the host starts them
@RunWith(RobolectricTestRunner.class)
public class PhotoStreamTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PhotoStreamLWP", Context.MODE_PRIVATE);

	@After
	public void clearExtensions(){
		// The recorder reads this property on each glGetString, so leaving it set would turn off
		// NPOT for later tests in the same JVM.
		System.clearProperty("gl.extensions");
	}

	// the sizes of the uploaded textures
	@Implements(GLUtils.class)
	public static class ShadowGLUtils {
		/**
		 * Static and shared across tests, so a test that reads it clears it first.
		 */
		static final List<String> sizes = new ArrayList<>();

		@Implementation
		protected static void texImage2D(int target, int level, Bitmap bitmap, int border){
			// Only the size is recorded; with this shadow active, no pixels are uploaded.
			sizes.add(bitmap.getWidth() + "x" + bitmap.getHeight());
		}
	}

	// create the engine and surface, size it 480x800, show it and run its first frame
	static GLEngine start(){
		GLEngine engine = (GLEngine) Robolectric.setupService(PhotoStreamService.class).onCreateEngine();
		// Callbacks follow the host's order (created, changed, then visible), and the engine
		// ignores the null holders.
		engine.onSurfaceCreated(null);
		engine.onSurfaceChanged(null, PixelFormat.RGBA_8888, 480, 800);
		engine.onVisibilityChanged(true);
		// idle() runs only tasks due now, so just the first posted frame draws; the engine's 16 ms
		// repost waits.
		shadowOf(Looper.getMainLooper()).idle();
		return engine;
	}

	static void frame(){
		// 16 ms matches the engine's repost delay, so each call advances one frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	// each photo of the last frame: its calls after glPushMatrix, so 0 is translate(x, y, z),
	// 1 translate(0, o, 0), 2 the tilt, 4 the texture and 7 the quad
	static List<List<Call>> photos(GLEngine engine){
		List<List<Call>> photos = new ArrayList<>();
		// Calls before the first glPushMatrix, such as glClear and the pan translate, belong to no
		// photo and are dropped.
		for(Call call : engine.recorder.frame()){
			if(call.name.equals("glPushMatrix")) photos.add(new ArrayList<>());
			else if(!photos.isEmpty()) photos.get(photos.size() - 1).add(call);
		}
		return photos;
	}

	static int[] generated(GLEngine engine, int n){
		// The int array passed to the n-th glGenTextures call (from 0), filled in by the recorder
		// with the names it handed out.
		return (int[]) engine.recorder.calls.stream().filter(c -> c.name.equals("glGenTextures")).skip(n).findFirst().get().args[1];
	}

	static float[] quad(List<Call> photo){
		// Call 7 is glVertexPointer, and its argument 3 is the vertex buffer, recorded as floats:
		// l,b,z, r,b,z, l,t,z, r,t,z.
		return (float[]) photo.get(7).args[3];
	}

	// height over width of each photo's quad
	static List<Float> aspects(GLEngine engine){
		List<Float> aspects = new ArrayList<>();
		for(List<Call> photo : photos(engine)){
			float q[] = quad(photo);
			// q[7] - q[1] is top minus bottom and q[3] - q[0] is right minus left; rounding to
			// three places lets tests compare with ==, e.g. a 40x20 image gives 20/40 = 0.5.
			aspects.add(Math.round((q[7] - q[1]) / (q[3] - q[0]) * 1000) / 1000f);
		}
		return aspects;
	}

	static File image(File dir, String name, int width, int height) throws Exception {
		File file = new File(dir, name);
		// The format name is the text after the first dot, so wide.png is written as png and
		// tall.jpg as jpg; the pixels are all black.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), name.substring(name.indexOf('.') + 1), file);
		return file;
	}

	@Test
	public void showsDefaultPhotosFloatingUpwardInFogFarthestFirst(){
		GLEngine engine = start();
		List<List<Call>> photos = photos(engine);
		assertEquals(18, photos.size());
		// Each quad's z must be no less than -10 and no less than the previous one, which checks
		// the farthest-first order.
		float z = -10;
		for(List<Call> photo : photos){
			// On the first frame at the default speed, each photo has risen 0.01.
			assertEquals(0.01f, photo.get(1).f(1), 1e-6);
			assertTrue(quad(photo)[2] >= z);
			z = quad(photo)[2];
			assertEquals(GL10.GL_TEXTURE_2D, photo.get(4).args[0]);
		}
		// 0.75 is the height over width of every default image.
		assertTrue(aspects(engine).stream().allMatch(a -> a == 0.75f));
		assertTrue(engine.recorder.calls.stream().anyMatch(c -> c.name.equals("glEnable") && c.args[0].equals(GL10.GL_FOG)));
		// the toast is only for folder images
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		// a surface recreated at the same size, with a new context, gets its textures again
		engine.onSurfaceCreated(null);
		// generated(engine, 1) is the rebuild after the new surface; every drawn photo must bind
		// one of those names.
		engine.onSurfaceChanged(null, PixelFormat.RGBA_8888, 480, 800);
		frame();
		List<Integer> textures = new ArrayList<>();
		for(int texture : generated(engine, 1)) textures.add(texture);
		assertTrue(photos(engine).stream().allMatch(photo -> textures.contains(photo.get(4).args[1])));
	}

	@Test
	public void drawsTheFolderImagesOnly() throws Exception {
		image(tmp.getRoot(), "wide.png", 40, 20);
		image(tmp.getRoot(), "tall.jpg", 20, 40);
		tmp.newFile("notes.txt");
		// notes.txt is not an image; the 18 photos come from the two images alone.
		prefs.edit().putBoolean("DefaultImages", false).putString("ImagesFolder", tmp.getRoot().getPath()).commit();
		List<Float> aspects = aspects(start());
		assertEquals(18, aspects.size());
		// wide.png gives 20/40 = 0.5 and tall.jpg 40/20 = 2.
		assertTrue(aspects.stream().allMatch(a -> a == 0.5f || a == 2f));
		assertTrue(aspects.contains(0.5f) && aspects.contains(2f));
	}

	@Test
	public void fallsBackToDefaultsWithAToastWhenTheFolderHasNoImages(){
		// The temporary folder is empty here, so the defaults are drawn and the toast names the
		// folder.
		prefs.edit().putBoolean("DefaultImages", false).putString("ImagesFolder", tmp.getRoot().getPath()).commit();
		List<Float> aspects = aspects(start());
		assertEquals(18, aspects.size());
		assertTrue(aspects.stream().allMatch(a -> a == 0.75f));
		assertEquals("No valid images in folder '" + tmp.getRoot().getPath() + "', using defaults.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void framesEachPhotoWithATenthOfItsWidth(){
		// With border, (48 + 12) / (64 + 12) = 60/76 ≈ 0.789.
		prefs.edit().putInt("Border", 3).putInt("BorderColor", 1).commit();
		// 64x48 with 6 pixels each side
		assertTrue(aspects(start()).stream().allMatch(a -> a == Math.round(60 / 76f * 1000) / 1000f));
	}

	@Test
	public void takesTheCountSpeedAndRotation(){
		// Speed position 2 makes the first-frame rise 0.02, and with rotation position 1 every
		// tilt angle is 0.
		prefs.edit().putInt("Images", 5).putInt("Speed", 2).putInt("Rotation", 1).commit();
		List<List<Call>> photos = photos(start());
		assertEquals(5, photos.size());
		for(List<Call> photo : photos){
			assertEquals(0.02f, photo.get(1).f(1), 1e-6);
			assertEquals(0f, photo.get(2).f(0), 0);
		}
	}

	@Test
	public void pansWithTheHomeScreens(){
		GLEngine engine = start();
		// The pan is the frame's third call, after glClear: offset 0 translates by +1, offset 1 by
		// -1.
		engine.onOffsetsChanged(0, 0, 0.5f, 0, 0, 0);
		frame();
		assertEquals(1f, engine.recorder.frame().get(2).f(0), 0);
		engine.onOffsetsChanged(1, 0, 0.5f, 0, 0, 0);
		frame();
		assertEquals(-1f, engine.recorder.frame().get(2).f(0), 0);
	}

	@Test
	public void bringsAPhotoThatLeavesTheTopBackFromBelow(){
		// A single photo rises each frame; the first time its offset drops, it must drop below 0,
		// so it has restarted below its base. After 2000 frames without that drop, the test fails.
		prefs.edit().putInt("Images", 1).putInt("Speed", 2).commit();
		GLEngine engine = start();
		float o = 0;
		for(int i = 0; i < 2000; i++){
			frame();
			List<List<Call>> photos = photos(engine);
			if(photos.isEmpty()) continue;
			float next = photos.get(0).get(1).f(1);
			if(next < o){
				assertTrue(next < 0);
				return;
			}
			o = next;
		}
		throw new AssertionError("the photo never came back");
	}

	@Test
	@Config(shadows = ShadowGLUtils.class)
	public void cutsTexturesToPowersOfTwoWithoutNPOT(){
		// The extension list lacks GL_OES_texture_npot, so NPOT reads as unsupported.
		System.setProperty("gl.extensions", "GL_OES_compressed_paletted_texture");
		ShadowGLUtils.sizes.clear();
		// 64x48 is uploaded as 64x32 and still drawn at 64x48
		List<Float> aspects = aspects(start());
		// Sizes round down to powers of two: 64 stays 64 and 48 becomes 32, while the quads keep
		// 0.75, so only the texture is cut.
		assertTrue(ShadowGLUtils.sizes.stream().allMatch(size -> size.equals("64x32")));
		assertEquals(18, ShadowGLUtils.sizes.size());
		assertTrue(aspects.stream().allMatch(a -> a == 0.75f));
	}

	@Test
	public void savedSettingsRebuildTheRunningWallpaper() throws Exception {
		prefs.edit().putInt("Images", 5).commit();
		// The wallpaper is built with 5 default photos before wide.png exists, so only a rebuild
		// can find it.
		GLEngine engine = start();
		image(tmp.getRoot(), "wide.png", 40, 20);
		// setup() takes the activity through create, start and resume, so onCreate fills the views
		// from prefs.
		ActivityController<PhotoStreamSettings> settings = Robolectric.buildActivity(PhotoStreamSettings.class).setup();
		PhotoStreamSettings activity = settings.get();
		((CheckBox) activity.findViewById(R.id.default_images)).setChecked(false);
		((EditText) activity.findViewById(R.id.images_folder)).setText(tmp.getRoot().getPath());
		// an empty count keeps the saved one
		((EditText) activity.findViewById(R.id.images)).setText("");
		activity.findViewById(R.id.save).performClick();
		assertTrue(activity.isFinishing());
		// One frame is enough for the renderer to see the new saved stamp and rebuild.
		frame();
		// the textures of the first build are released
		assertTrue(engine.recorder.calls.stream().anyMatch(c -> c.name.equals("glDeleteTextures") && c.args[1] == generated(engine, 0)));
		List<Float> aspects = aspects(engine);
		// The emptied count kept 5, and all photos come from the one wide image.
		assertEquals(5, aspects.size());
		assertTrue(aspects.stream().allMatch(a -> a == 0.5f));
	}
}
