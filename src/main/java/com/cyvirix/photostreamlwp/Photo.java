package com.cyvirix.photostreamlwp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Photo implements Comparable<Photo>{

	// texture coordinates for a strip of bottom left, bottom right, top left, top right
	private static final FloatBuffer coords = buffer(new float[]{ 0, 1, 1, 1, 0, 0, 1, 0 });

	private float x, y, z;
	private float w, h;
	private float o;
	private int texture;
	private float rotx;
	private FloatBuffer vertices;

	// roty and rotz are taken but not drawn: the renderer tilts about one axis only
	public Photo(float x, float y, float z, float w, float h, float o, int texture, float rotx, float roty, float rotz){
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		this.h = h;
		this.o = o;
		this.texture = texture;
		this.rotx = rotx;
		init();
	}

	private static FloatBuffer buffer(float values[]){
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	// (re)build the w by h quad centred on (x, y, z)
	public void init(){
		float l = x - w/2.0f, r = x + w/2.0f, b = y - h/2.0f, t = y + h/2.0f;
		vertices = buffer(new float[]{ l, b, z, r, b, z, l, t, z, r, t, z });
	}

	public void draw(GL10 gl){
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coords);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	// farthest (smallest z) first, so that a sorted list draws back to front
	@Override
	public int compareTo(Photo other){
		return Float.compare(z, other.z);
	}

	public float getX(){ return x; }
	public float getY(){ return y; }
	public float getZ(){ return z; }
	public float getH(){ return h; }
	public float getO(){ return o; }
	public void setO(float o){ this.o = o; }
	public float getRotX(){ return rotx; }
}
