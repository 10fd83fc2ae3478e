/*
 * Stand-in for the device's OpenGL ES 2.0 renderer, which these machines lack: a GL20 that draws
 * nothing. It hands out fresh names for buffers, textures, shaders and programs, reports shaders
 * compiled, programs linked and frame buffers complete, and answers every other call with zero.
 */
package com.eightbitmage.gdxlw;

import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public final class HeadlessGL20 {
	private HeadlessGL20() {}

	public static GL20 create() {
		AtomicInteger names = new AtomicInteger();
		return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] { GL20.class },
				(proxy, method, args) -> {
					String name = method.getName();
					if (name.startsWith("glGen") || name.startsWith("glCreate")) {
						if (args != null && args.length == 2 && args[1] instanceof IntBuffer) {
							IntBuffer out = (IntBuffer) args[1];
							for (int i = 0; i < (Integer) args[0]; i++) out.put(out.position() + i, names.incrementAndGet());
							return null;
						}
						return names.incrementAndGet();
					}
					if (name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) {
						int pname = (Integer) args[1];
						boolean status = pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS;
						((IntBuffer) args[2]).put(0, status ? 1 : 0);
						return null;
					}
					if (name.equals("glCheckFramebufferStatus")) return GL20.GL_FRAMEBUFFER_COMPLETE;
					Class<?> type = method.getReturnType();
					if (type == int.class) return 0;
					if (type == boolean.class) return false;
					if (type == float.class) return 0f;
					return null;
				});
	}
}
