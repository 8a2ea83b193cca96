/*
 * Each newFrameReady first prunes particles by age against the incoming frame time and adds one at
 * the current emit position, then lets SelesFilter render. renderToTexture draws the base frame,
 * then the particles as GL points with alpha blending. Size, colour and emit position are volatile
 * and may be set from any thread, while the particle list is only touched on the GL thread. A
 * particle's age, divided by the life, drives its fade.
 */
package org.lasque.tusdk.core.seles.tusdk.filters;

// The particle effect filter: emits a particle at the emit position on each frame, keeps it for a
// short life, and draws the live ones as round points of one size and colour over the frame.

import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.lasque.tusdk.core.seles.SelesContext;
import org.lasque.tusdk.core.seles.SelesGLProgram;
import org.lasque.tusdk.core.seles.filters.SelesFilter;
import org.lasque.tusdk.core.utils.TLog;

/**
 * 粒子特效滤镜
 */
public class TuSDKParticleFilter extends SelesFilter
{
	/** 粒子寿命 (微秒, 帧时间的单位) */
	private static final long LIFE_US = 1000000;

	/** 顶点着色器: 相对位置 (0-1, 自上而下) 的点, 大小为像素 */
	private static final String PARTICLE_VERTEX_SHADER = "attribute vec4 position;attribute float age;uniform float pointSize;varying float vAge;"
			+ "void main(){ gl_Position = vec4(position.xy * 2.0 - 1.0, 0.0, 1.0); gl_PointSize = pointSize; vAge = age;}";
	/** 片段着色器: 圆点, 随年龄淡出 */
	private static final String PARTICLE_FRAGMENT_SHADER = "uniform lowp vec4 color;varying mediump float vAge;"
			+ "void main(){ mediump float a = (1.0 - vAge) * (1.0 - smoothstep(0.4, 0.5, distance(gl_PointCoord, vec2(0.5))));"
			+ " gl_FragColor = vec4(color.rgb, color.a * a);}";

	/** 一个粒子 */
	public static final class Particle
	{
		/** 位置 (0-1) */
		public final PointF position;
		/** 发射时的帧时间 */
		public final long birthTimeUs;

		Particle(PointF position, long birthTimeUs)
		{
			this.position = position;
			this.birthTimeUs = birthTimeUs;
		}
	}

	/** 存活的粒子 (GL 线程) */
	private final List<Particle> mParticles = new ArrayList<Particle>();
	/** 发射位置 (null: 不发射) */
	private volatile PointF mEmitPosition;
	/** 粒子大小 (像素) */
	private volatile float mSize = 10;
	/** 粒子颜色 */
	private volatile int mColor = Color.WHITE;
	/** 当前帧时间 */
	private long mFrameTime;

	private SelesGLProgram mParticleProgram;
	private int mSizeUniform;
	private int mColorUniform;

	/** 粒子发射位置 (0-1 的相对坐标) */
	public void updateParticleEmitPosition(PointF position)
	{
		// The point is copied, so the caller can keep changing its own object without moving the
		// emitter. A null stops emission while live particles age out.
		mEmitPosition = position == null ? null : new PointF(position.x, position.y);
	}

	/** 粒子大小 (像素) */
	public void setParticleSize(float size)
	{
		mSize = size;
	}

	public float getParticleSize()
	{
		return mSize;
	}

	/** 粒子颜色 (ARGB) */
	public void setParticleColor(int color)
	{
		mColor = color;
	}

	public int getParticleColor()
	{
		return mColor;
	}

	/** 存活的粒子 (GL 线程) */
	public List<Particle> getParticles()
	{
		// A copy is returned, so callers cannot change the list the GL thread walks.
		return new ArrayList<Particle>(mParticles);
	}

	@Override
	public void onInitOnGLThread()
	{
		super.onInitOnGLThread();
		// If the program comes back already initialized, attribute setup and linking are skipped.
		mParticleProgram = SelesContext.program(PARTICLE_VERTEX_SHADER, PARTICLE_FRAGMENT_SHADER);
		if (!mParticleProgram.isInitialized())
		{
			// renderToTexture feeds attribute slot 0 with position and slot 1 with age, so these
			// stay added in this order.
			mParticleProgram.addAttribute("position");
			mParticleProgram.addAttribute("age");
			if (!mParticleProgram.link())
			{
				TLog.e("Particle program link failed: %s", mParticleProgram.getProgramLog());
				// Without a program the filter still renders the frame, and renderToTexture skips
				// the particles.
				mParticleProgram = null;
				return;
			}
		}
		mSizeUniform = mParticleProgram.uniformIndex("pointSize");
		mColorUniform = mParticleProgram.uniformIndex("color");
	}

	/** 过期的粒子 (以及晚于本帧的, after a seek back) 移除, 在发射位置发射一个新粒子, 然后绘制 */
	@Override
	public void newFrameReady(long frameTime, int textureIndex)
	{
		Iterator<Particle> iterator = mParticles.iterator();
		while (iterator.hasNext())
		{
			// With the 1 s life, at frame time 1,500,000 a particle born at 400,000 (age
			// 1,100,000) is removed and one born at 800,000 stays. One born at 2,000,000, left
			// after a seek back, has a negative age and is removed too.
			long age = frameTime - iterator.next().birthTimeUs;
			if (age < 0 || age >= LIFE_US) iterator.remove();
		}
		// The position is read once into a local so a concurrent null cannot land between the
		// check and the add.
		PointF position = mEmitPosition;
		// One particle is added per frame, so at 30 frames per second and a 1 s life about 30 are
		// alive at once.
		if (position != null) mParticles.add(new Particle(position, frameTime));
		// The frame time is stored so renderToTexture measures ages against this frame.
		mFrameTime = frameTime;

		super.newFrameReady(frameTime, textureIndex);
	}

	/** 画面之上绘制粒子 */
	@Override
	protected void renderToTexture(FloatBuffer vertexBuffer, FloatBuffer textureBuffer)
	{
		// The base frame is drawn first. Particles are drawn over it only when there is a
		// framebuffer, a program and at least one particle.
		super.renderToTexture(vertexBuffer, textureBuffer);
		if (mOutputFramebuffer == null || mParticleProgram == null || mParticles.isEmpty()) return;

		// Each particle takes three floats: x, y, and age from 0 to just under 1. For example, a
		// particle 250,000 µs old gives 0.25, and the shader draws it at 75% of the colour's
		// alpha.
		float[] points = new float[mParticles.size() * 3];
		for (int i = 0; i < mParticles.size(); i++)
		{
			Particle particle = mParticles.get(i);
			points[i * 3] = particle.position.x;
			points[i * 3 + 1] = particle.position.y;
			points[i * 3 + 2] = (mFrameTime - particle.birthTimeUs) / (float) LIFE_US;
		}
		FloatBuffer buffer = buildBuffer(points);

		SelesContext.setActiveShaderProgram(mParticleProgram);
		// The colour is read once so all four channels come from the same value; for example,
		// 0x80FF0000 becomes (1, 0, 0, about 0.5).
		int color = mColor;
		GLES20.glUniform1f(mSizeUniform, mSize);
		GLES20.glUniform4f(mColorUniform, Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f);
		GLES20.glEnableVertexAttribArray(0);
		GLES20.glEnableVertexAttribArray(1);
		// A stride of 12 is three 4-byte floats. Moving the buffer to position 2 makes the age
		// pointer start at each vertex's third float.
		GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 12, buffer);
		buffer.position(2);
		GLES20.glVertexAttribPointer(1, 1, GLES20.GL_FLOAT, false, 12, buffer);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glDrawArrays(GLES20.GL_POINTS, 0, mParticles.size());
		// Blending is turned off after the draw so later passes are not blended.
		GLES20.glDisable(GLES20.GL_BLEND);
	}
}
