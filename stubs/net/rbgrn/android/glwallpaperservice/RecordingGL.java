// Stand-in for a device's GL10, as there is no GPU here: records each call with its arguments,
// buffers by their contents. glGenTextures hands out fresh names; glGetString(GL_EXTENSIONS)
// answers from the system property gl.extensions, by default GL_OES_texture_npot.
package net.rbgrn.android.glwallpaperservice;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class RecordingGL implements InvocationHandler {

	public static class Call {
		public final String name;
		public final Object args[];

		Call(String name, Object args[]){
			this.name = name;
			this.args = args;
		}

		public float f(int i){
			return ((Number) args[i]).floatValue();
		}

		@Override
		public String toString(){
			return name + Arrays.deepToString(args);
		}
	}

	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{ GL10.class }, this);
	public final List<Call> calls = new ArrayList<Call>();
	private int names;

	@Override
	public Object invoke(Object proxy, Method method, Object args[]){
		args = args == null ? new Object[0] : args.clone();
		for(int i = 0; i < args.length; i++){
			if(args[i] instanceof FloatBuffer){
				FloatBuffer buffer = ((FloatBuffer) args[i]).duplicate();
				buffer.rewind();
				float values[] = new float[buffer.remaining()];
				buffer.get(values);
				args[i] = values;
			}
		}
		calls.add(new Call(method.getName(), args));
		if(method.getName().equals("glGenTextures")){
			int textures[] = (int[]) args[1];
			for(int i = 0; i < (Integer) args[0]; i++) textures[(Integer) args[2] + i] = ++names;
		}
		if(method.getName().equals("glGetString") && (Integer) args[0] == GL10.GL_EXTENSIONS){
			return System.getProperty("gl.extensions", "GL_OES_texture_npot");
		}
		return null;
	}

	// the calls of the last frame, from its glClear on
	public List<Call> frame(){
		int i = calls.size();
		while(i > 0 && !calls.get(i - 1).name.equals("glClear")) i--;
		return calls.subList(Math.max(i - 1, 0), calls.size());
	}
}
