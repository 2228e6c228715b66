/*
 * Checks the renderer's helpers and Photo without Robolectric: power-of-two rounding, NPOT
 * detection from the recorder's extension string, and sort order with quad geometry.
 */
package com.cyvirix.photostreamlwp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.rbgrn.android.glwallpaperservice.RecordingGL;

import org.junit.Test;

// the rules the jobs rest on
public class RulesTest {

	@Test
	public void closestPOTRoundsDown(){
		assertEquals(512, PhotoStreamRenderer.closestPOT(600));
		assertEquals(512, PhotoStreamRenderer.closestPOT(512));
		assertEquals(4, PhotoStreamRenderer.closestPOT(5));
		// 0 maps to 0, not to 1.
		assertEquals(0, PhotoStreamRenderer.closestPOT(0));
	}

	@Test
	public void npotNeedsItsExtension(){
		RecordingGL gl = new RecordingGL();
		assertTrue(PhotoStreamRenderer.isNPOTSupported(gl.gl));
		// The recorder's default extension string includes NPOT, and this one does not; finally
		// clears it for later tests.
		System.setProperty("gl.extensions", "GL_OES_texture_float GL_OES_fog");
		try{
			assertFalse(PhotoStreamRenderer.isNPOTSupported(gl.gl));
		}
		finally{
			System.clearProperty("gl.extensions");
		}
	}

	@Test
	public void photosSortFarthestFirstWithTheirQuadCentredOnThem(){
		Photo near = new Photo(1, 2, -3, 2, 1, 0, 7, 0, 0, 0);
		Photo far = new Photo(0, 0, -9, 2, 1, 0, 8, 0, 0, 0);
		List<Photo> photos = new ArrayList<Photo>(List.of(near, far));
		Collections.sort(photos);
		assertEquals(far, photos.get(0));

		RecordingGL gl = new RecordingGL();
		near.draw(gl.gl);
		assertEquals(7, gl.calls.get(0).args[1]);
		// Centre (1, 2) with width 2 and height 1 gives x 0 to 2 and y 1.5 to 2.5 at z -3; call 3
		// is glVertexPointer.
		assertArrayEquals(new float[]{ 0, 1.5f, -3, 2, 1.5f, -3, 0, 2.5f, -3, 2, 2.5f, -3 }, (float[]) gl.calls.get(3).args[3], 0);
	}
}
