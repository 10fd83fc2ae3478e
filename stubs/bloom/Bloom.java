/*
 * Small replacement for the glow library that no registry serves. capture() sends what is drawn
 * next into a frame buffer of the given size; render() ends the capture and draws it to the
 * screen: the original times its intensity, plus the parts brighter than the threshold, blurred,
 * times the bloom intensity.
 */
package bloom;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

public class Bloom {
	private static final String VERTEX = "attribute vec4 a_position;\nattribute vec2 a_texCoord0;\n"
			+ "varying vec2 v_uv;\nvoid main() {\n  v_uv = a_texCoord0;\n  gl_Position = a_position;\n}\n";
	private static final String HEAD = "#ifdef GL_ES\nprecision mediump float;\n#endif\n"
			+ "uniform sampler2D u_texture0;\nvarying vec2 v_uv;\n";
	/**
	 * Only the brightness above the threshold is kept here. The library's Bloom also scales what
	 * remains by 1 / (1 - threshold), which gives a brighter glow for the same setting.
	 */
	private static final String THRESHOLD = HEAD + "uniform float u_threshold;\nvoid main() {\n"
			+ "  gl_FragColor = vec4(max(texture2D(u_texture0, v_uv).rgb - u_threshold, 0.0), 1.0);\n}\n";
	private static final String BLUR = HEAD + "uniform vec2 u_step;\nvoid main() {\n"
			+ "  gl_FragColor = 0.4 * texture2D(u_texture0, v_uv)\n"
			+ "    + 0.24 * (texture2D(u_texture0, v_uv + u_step) + texture2D(u_texture0, v_uv - u_step))\n"
			+ "    + 0.06 * (texture2D(u_texture0, v_uv + 2.0 * u_step) + texture2D(u_texture0, v_uv - 2.0 * u_step));\n}\n";
	private static final String COMBINE = HEAD + "uniform sampler2D u_texture1;\n"
			+ "uniform float u_originalIntensity;\nuniform float u_bloomIntensity;\nvoid main() {\n"
			+ "  gl_FragColor = u_originalIntensity * texture2D(u_texture0, v_uv)"
			+ " + u_bloomIntensity * texture2D(u_texture1, v_uv);\n}\n";

	private final int width, height;
	private final boolean hasDepth, useBlending;
	private final Pixmap.Format format;
	private final ShaderProgram threshold, blur, combine;
	private final Mesh quad;
	private FrameBuffer scene, pingA, pingB;
	private float treshold = 0.3f, originalIntensity = 1, bloomIntensity = 1;
	private boolean capturing;

	public Bloom(int fboWidth, int fboHeight, boolean hasDepth, boolean useBlending, boolean use32bitFBO) {
		width = fboWidth;
		height = fboHeight;
		this.hasDepth = hasDepth;
		this.useBlending = useBlending;
		format = use32bitFBO ? Pixmap.Format.RGBA8888 : Pixmap.Format.RGB565;
		createBuffers();
		threshold = new ShaderProgram(VERTEX, THRESHOLD);
		blur = new ShaderProgram(VERTEX, BLUR);
		combine = new ShaderProgram(VERTEX, COMBINE);
		quad = new Mesh(true, 4, 0, new VertexAttribute(Usage.Position, 2, "a_position"),
				new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord0"));
		quad.setVertices(new float[] { -1, -1, 0, 0, 1, -1, 1, 0, 1, 1, 1, 1, -1, 1, 0, 1 });
	}

	private void createBuffers() {
		scene = new FrameBuffer(format, width, height, hasDepth);
		pingA = new FrameBuffer(format, width, height, false);
		pingB = new FrameBuffer(format, width, height, false);
	}

	public void setTreshold(float treshold) {
		this.treshold = treshold;
	}

	public void setOriginalIntesity(float intensity) {
		originalIntensity = intensity;
	}

	public void setBloomIntesity(float intensity) {
		bloomIntensity = intensity;
	}

	public void capture() {
		// A second capture() before render() begins the scene buffer again in this stub, unlike
		// the library's Bloom, which skips the begin and the clear while it is already capturing.
		scene.begin();
		capturing = true;
		Gdx.gl.glClearColor(0, 0, 0, 0);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | (hasDepth ? GL20.GL_DEPTH_BUFFER_BIT : 0));
	}

	public void render() {
		if (capturing) scene.end();
		capturing = false;
		Gdx.gl.glDisable(GL20.GL_BLEND);
		Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
		Gdx.gl.glDepthMask(false);

		threshold.bind();
		threshold.setUniformf("u_threshold", treshold);
		pass(threshold, scene, pingA);
		blur.bind();
		blur.setUniformf("u_step", 1f / width, 0);
		pass(blur, pingA, pingB);
		blur.bind();
		blur.setUniformf("u_step", 0, 1f / height);
		pass(blur, pingB, pingA);

		if (useBlending) {
			Gdx.gl.glEnable(GL20.GL_BLEND);
			Gdx.gl.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE);
		}
		combine.bind();
		pingA.getColorBufferTexture().bind(1);
		combine.setUniformi("u_texture1", 1);
		combine.setUniformf("u_originalIntensity", originalIntensity);
		combine.setUniformf("u_bloomIntensity", bloomIntensity);
		pass(combine, scene, null);
		Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
	}

	/** Draws the source buffer through the bound shader into target, or onto the screen for null. */
	private void pass(ShaderProgram shader, FrameBuffer source, FrameBuffer target) {
		if (target != null) target.begin();
		source.getColorBufferTexture().bind(0);
		shader.setUniformi("u_texture0", 0);
		quad.render(shader, GL20.GL_TRIANGLE_FAN);
		if (target != null) target.end();
	}

	public void resume() {
		disposeBuffers();
		createBuffers();
	}

	private void disposeBuffers() {
		scene.dispose();
		pingA.dispose();
		pingB.dispose();
	}

	public void dispose() {
		disposeBuffers();
		threshold.dispose();
		blur.dispose();
		combine.dispose();
		quad.dispose();
	}
}
