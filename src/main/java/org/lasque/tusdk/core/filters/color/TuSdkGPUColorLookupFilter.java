/*
 * Recolours each pixel on the GPU through a lookup table bitmap. setBitmap only stores the bitmap;
 * the next setUniformsForProgramAtIndex on the GL thread uploads it to a texture on unit 3, and
 * onDestroy frees that texture. The shader blends the two tiles on either side of the pixel's blue
 * level. For example, blue 0.5 gives level 7.5, so tile 7 (column 3, row 1) and tile 8 (column 0,
 * row 2) are mixed half and half.
 */
package org.lasque.tusdk.core.filters.color;

// Colour lookup filter: maps each colour through a lookup table image of 16 levels per channel
// (64x64: 4x4 tiles of 16x16, red across a tile, green down it, blue picks the tile).

import android.graphics.Bitmap;
import android.opengl.GLES20;

import org.lasque.tusdk.core.seles.SelesFramebuffer;
import org.lasque.tusdk.core.seles.filters.SelesFilter;
import org.lasque.tusdk.core.struct.TuSdkSize;

/**
 * 查找表滤镜
 */
public class TuSdkGPUColorLookupFilter extends SelesFilter
{
	/** 片段着色器: 在相邻两个蓝色格之间插值 */
	private static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;uniform sampler2D inputImageTexture;uniform sampler2D lookupTexture;"
			+ "void main(){ lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);"
			+ " mediump float b = c.b * 15.0;"
			+ " mediump vec2 q1; q1.y = floor(floor(b) / 4.0); q1.x = floor(b) - q1.y * 4.0;"
			+ " mediump vec2 q2; q2.y = floor(ceil(b) / 4.0); q2.x = ceil(b) - q2.y * 4.0;"
			+ " highp vec2 p = vec2(0.5 / 64.0 + (15.0 / 64.0) * c.r, 0.5 / 64.0 + (15.0 / 64.0) * c.g);"
			+ " lowp vec4 n1 = texture2D(lookupTexture, q1 * 0.25 + p);"
			+ " lowp vec4 n2 = texture2D(lookupTexture, q2 * 0.25 + p);"
			+ " gl_FragColor = vec4(mix(n1, n2, fract(b)).rgb, c.a);}";

	/** 查找表图片 (未上传) */
	private Bitmap mLookupBitmap;
	/** 查找表纹理 */
	private SelesFramebuffer mLookupTexture;
	/** 查找表 uniform */
	private int mLookupUniform = -1;

	public TuSdkGPUColorLookupFilter()
	{
		super(FRAGMENT_SHADER);
	}

	/**
	 * 设置查找表图片; 下一帧绘制时上传
	 *
	 * @param bitmap 查找表图片
	 * @param index 纹理序号 (只有一张查找表, 为 0)
	 */
	public void setBitmap(Bitmap bitmap, int index)
	{
		// Any index other than 0 is ignored.
		if (index != 0) return;
		mLookupBitmap = bitmap;
	}

	@Override
	public void onInitOnGLThread()
	{
		super.onInitOnGLThread();
		// The location stays -1 when there is no program, and GL ignores glUniform1i for location
		// -1.
		if (mFilterProgram != null) mLookupUniform = mFilterProgram.uniformIndex("lookupTexture");
	}

	@Override
	protected void setUniformsForProgramAtIndex(int programIndex)
	{
		if (mLookupBitmap != null)
		{
			// A new bitmap replaces the old texture, which is destroyed first. Clearing
			// mLookupBitmap afterwards means each bitmap is uploaded once, not on every frame.
			if (mLookupTexture != null) mLookupTexture.destroy();
			mLookupTexture = new SelesFramebuffer(SelesFramebuffer.SelesFramebufferMode.TEXTURE, TuSdkSize.create(mLookupBitmap), 0, null);
			mLookupTexture.bindTexture(mLookupBitmap, false);
			mLookupBitmap = null;
		}
		// The table always uses unit 3; until a table has been uploaded, texture 0 is bound there.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mLookupTexture == null ? 0 : mLookupTexture.getTexture());
		GLES20.glUniform1i(mLookupUniform, 3);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mLookupTexture != null) mLookupTexture.destroy();
		mLookupTexture = null;
	}
}
