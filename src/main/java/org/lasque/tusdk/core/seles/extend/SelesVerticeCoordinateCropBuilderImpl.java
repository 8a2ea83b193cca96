package org.lasque.tusdk.core.seles.extend;

// The vertex and texture coordinate builder of the pipeline.

import android.graphics.RectF;

import java.nio.FloatBuffer;

import org.lasque.tusdk.core.seles.filters.SelesFilter;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.image.ImageOrientation;

/**
 * Crop builder: pre-crop in texture space, turn by the input rotation, crop in the turned frame,
 * then clip to fill the output or shrink the quad to fit inside it.
 */
public class SelesVerticeCoordinateCropBuilderImpl implements SelesVerticeCoordinateCorpBuilder {
	private final boolean mFlipVertical;
	private TuSdkSize mOutputSize;
	private boolean mEnableClip = true;
	private RectF mPreCropRect;
	private RectF mCropRect;
	private TuSdkSize mCalculatedSize;

	/**
	 * @param flipVertical turn the result upside down (drawing into a surface whose rows run bottom up)
	 */
	public SelesVerticeCoordinateCropBuilderImpl(boolean flipVertical) {
		mFlipVertical = flipVertical;
	}

	@Override
	public void setOutputSize(TuSdkSize outputSize) {
		mOutputSize = outputSize;
	}

	@Override
	public void setEnableClip(boolean enableClip) {
		mEnableClip = enableClip;
	}

	@Override
	public void setPreCropRect(RectF preCropRect) {
		mPreCropRect = preCropRect;
	}

	@Override
	public void setCropRect(RectF cropRect) {
		mCropRect = cropRect;
	}

	@Override
	public TuSdkSize outputSize() {
		return mCalculatedSize;
	}

	@Override
	public boolean calculate(TuSdkSize inputSize, ImageOrientation inputRotation, FloatBuffer vertices, FloatBuffer textureCoordinates) {
		if (inputSize == null || !inputSize.isSize()) return false;

		RectF pre = mPreCropRect == null ? new RectF(0, 0, 1, 1) : mPreCropRect;
		// the used part of the texture, turned upright
		TuSdkSize preSize = TuSdkSize.create(Math.round(inputSize.width * pre.width()), Math.round(inputSize.height * pre.height()));
		preSize = preSize.transforOrientation(inputRotation);

		// the shown region of the upright frame
		RectF region = mCropRect == null ? new RectF(0, 0, 1, 1) : new RectF(mCropRect);
		float regionWidth = preSize.width * region.width();
		float regionHeight = preSize.height * region.height();

		TuSdkSize output = (mOutputSize != null && mOutputSize.isSize()) ? mOutputSize : TuSdkSize.create(Math.round(regionWidth), Math.round(regionHeight));
		if (!output.isSize()) return false;

		float outputRatio = output.width / (float) output.height;
		float regionRatio = regionWidth / regionHeight;
		// vertex scale of the quad (fit) or clip of the region (fill), both centred
		float scaleX = 1, scaleY = 1;
		if (mEnableClip) {
			if (regionRatio > outputRatio) region.inset(region.width() * (1 - outputRatio / regionRatio) / 2, 0);
			else region.inset(0, region.height() * (1 - regionRatio / outputRatio) / 2);
		} else {
			if (regionRatio > outputRatio) scaleY = outputRatio / regionRatio;
			else scaleX = regionRatio / outputRatio;
		}

		// texture coordinate of an upright point: the rotation's corners, then the pre-crop
		float[] corners = SelesFilter.textureCoordinates(inputRotation);
		float[] v = new float[8];
		float[] t = new float[8];
		for (int i = 0; i < 4; i++) {
			float u = i % 2, w = i / 2;
			float x = region.left + u * region.width();
			float y = region.top + w * region.height();
			float s = corners[0] + x * (corners[2] - corners[0]) + y * (corners[4] - corners[0]);
			float r = corners[1] + x * (corners[3] - corners[1]) + y * (corners[5] - corners[1]);
			t[i * 2] = pre.left + s * pre.width();
			t[i * 2 + 1] = pre.top + r * pre.height();

			v[i * 2] = (u * 2 - 1) * scaleX;
			v[i * 2 + 1] = (w * 2 - 1) * scaleY * (mFlipVertical ? -1 : 1);
		}

		vertices.clear();
		vertices.put(v).position(0);
		textureCoordinates.clear();
		textureCoordinates.put(t).position(0);
		mCalculatedSize = TuSdkSize.create(output);
		return true;
	}
}
