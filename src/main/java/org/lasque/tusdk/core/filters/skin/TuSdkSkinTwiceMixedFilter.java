/*
 * Smooths skin with a two-pass GPU filter: each pass keeps non-skin pixels unchanged and replaces
 * skin-coloured pixels with an edge-preserving weighted average of nine samples along one line.
 * Skin is found with a quadratic model on the pixel's RGB ratios. The four tuning values live in
 * Java fields and are copied into uniforms of both pass programs. Uniform locations are looked up
 * first, then values are uploaded in initTexelOffsets, and later changes arrive through
 * FilterParameter and are queued with runOnDraw.
 */
package org.lasque.tusdk.core.filters.skin;

import android.opengl.GLES20;

import java.util.ArrayList;

import org.lasque.tusdk.core.gpuimage.GPUImageTwoPassTextureSamplingFilter;
import org.lasque.tusdk.core.gpuimage.extend.FilterParameter;

/**
 * 双边滤波磨皮 ( 基于二次多项式的混合模型自适应肤色检测 )
 */
public class TuSdkSkinTwiceMixedFilter extends
GPUImageTwoPassTextureSamplingFilter implements FilterParameter.FilterParameterInterface {

    /**
     * 固定顶点着色器
     */
    private static final String VERTEX_SHADER = ""
        + "attribute vec4 position;"
        + "attribute vec4 inputTextureCoordinate;"
        + "const int GAUSSIAN_SAMPLES = 9;"
        + "uniform float texelWidthOffset;"
        + "uniform float texelHeightOffset;"
        + "varying vec2 textureCoordinate;"
        + "varying vec2 blurCoordinates[GAUSSIAN_SAMPLES];"
        + ""
        + "void main() {"
        + "    gl_Position = position;"
        + "    textureCoordinate = inputTextureCoordinate.xy;"
        + "    // Calculate the positions for the blur\n"
        + "    int multiplier = 0;"
        + "    vec2 blurStep;"
        + "    vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset);"
        + "    for (int i = 0; i < GAUSSIAN_SAMPLES; i++)"
        + "    {"
        + "        multiplier = (i - ((GAUSSIAN_SAMPLES - 1) / 2));"
        + "        // Blur in x (horizontal)\n"
        + "        blurStep = float(multiplier) * singleStepOffset;"
        + "        blurCoordinates[i] = inputTextureCoordinate.xy + blurStep;"
        + "    }"
        + "}";

    /**
     * 固定片断着色器
     */
    private static final String FRAGMENT_SHADER = ""
        + "uniform sampler2D inputImageTexture;"
        + "const lowp int GAUSSIAN_SAMPLES = 9;"
        + "varying highp vec2 textureCoordinate;"
        + "varying highp vec2 blurCoordinates[GAUSSIAN_SAMPLES];"
        + "uniform mediump float distanceNormalizationFactor;"
        + "uniform mediump float blurWeight;"
        + "uniform mediump float skinColorThreshold;"
        + "//双边滤波磨皮\n"
        + "lowp vec4 Bilateral()"
        + " {"
        + "\tlowp vec4 sampleColor; "
        + "\tlowp float distanceFromCentralColor; "
        + "\tlowp float gaussianWeight;"
        + "\tlowp vec4 centralColor = texture2D(inputImageTexture, blurCoordinates[4]);"
        + "\tlowp float gaussianWeightTotal = blurWeight;"
        + "\tlowp vec4 sum = centralColor * blurWeight;"
        + "\tsampleColor = texture2D(inputImageTexture, blurCoordinates[0]);"
        + "\tdistanceFromCentralColor = min(distance(centralColor, sampleColor)"
        + " * distanceNormalizationFactor, 1.0);"
        + "\tgaussianWeight = 0.05 * (1.0 - distanceFromCentralColor);"
        + "\tgaussianWeightTotal += gaussianWeight;"
        + "\tsum += sampleColor * gaussianWeight;"
        + "\tsampleColor = texture2D(inputImageTexture, blurCoordinates[1]);"
        + "\tdistanceFromCentralColor = min(distance(centralColor, sampleColor) "
        + "* distanceNormalizationFactor, 1.0);"
        + "\tgaussianWeight = 0.09 * (1.0 - distanceFromCentralColor);"
        + "\tgaussianWeightTotal += gaussianWeight;"
        + "\tsum += sampleColor * gaussianWeight;"
        + "\tsampleColor = texture2D(inputImageTexture, blurCoordinates[2]);"
        + "\tdistanceFromCentralColor = min(distance(centralColor, sampleColor) "
        + "* distanceNormalizationFactor, 1.0);"
        + "\tgaussianWeight = 0.12 * (1.0 - distanceFromCentralColor);"
        + "\tgaussianWeightTotal += gaussianWeight;"
        + "\tsum += sampleColor * gaussianWeight;"
        + "\tsampleColor = texture2D(inputImageTexture, blurCoordinates[3]);"
        + "\tdistanceFromCentralColor = min(distance(centralColor, sampleColor) "
        + "* distanceNormalizationFactor, 1.0);"
        + "\tgaussianWeight = 0.15 * (1.0 - distanceFromCentralColor);"
        + "\tgaussianWeightTotal += gaussianWeight;"
        + "\tsum += sampleColor * gaussianWeight;"
        + "\tsampleColor = texture2D(inputImageTexture, blurCoordinates[5]);"
        + "\tdistanceFromCentralColor = min(distance(centralColor, sampleColor) "
        + "* distanceNormalizationFactor, 1.0);"
        + "\tgaussianWeight = 0.15 * (1.0 - distanceFromCentralColor);"
        + "\tgaussianWeightTotal += gaussianWeight;"
        + "\tsum += sampleColor * gaussianWeight;"
        + "\tsampleColor = texture2D(inputImageTexture, blurCoordinates[6]);"
        + "\tdistanceFromCentralColor = min(distance(centralColor, sampleColor) "
        + "* distanceNormalizationFactor, 1.0);"
        + "\tgaussianWeight = 0.12 * (1.0 - distanceFromCentralColor);"
        + "\tgaussianWeightTotal += gaussianWeight;"
        + "\tsum += sampleColor * gaussianWeight;"
        + "\tsampleColor = texture2D(inputImageTexture, blurCoordinates[7]);"
        + "\tdistanceFromCentralColor = min(distance(centralColor, sampleColor) "
        + "* distanceNormalizationFactor, 1.0);"
        + "\tgaussianWeight = 0.09 * (1.0 - distanceFromCentralColor);"
        + "\tgaussianWeightTotal += gaussianWeight;"
        + "\tsum += sampleColor * gaussianWeight;"
        + "\tsampleColor = texture2D(inputImageTexture, blurCoordinates[8]);"
        + "\tdistanceFromCentralColor = min(distance(centralColor, sampleColor) "
        + "* distanceNormalizationFactor, 1.0);"
        + "\tgaussianWeight = 0.05 * (1.0 - distanceFromCentralColor);"
        + "\tgaussianWeightTotal += gaussianWeight;"
        + "\tsum += sampleColor * gaussianWeight;"
        + "\treturn sum / gaussianWeightTotal;"
        + "}"
        + "void main()"
        + "{"
        + "    lowp vec4 texture = texture2D(inputImageTexture, textureCoordinate); "
        + "\t//基于二次多项式混合模型的肤色检测\n"
        + "\t lowp vec3 color = texture.rgb;"
        + "    if (color.r - color.g >= skinColorThreshold)\t{"
        + "   \tif (color.g > color.b)\t{"
        + "   \t\tlowp float Max;"
        + "   \t\tlowp float Min;"
        + "   \t\tlowp float Sum = color.r + color.g + color.b;"
        + "   \t\tlowp float T1 = color.r - 0.33 * Sum;"
        + "   \t\tlowp float T2 = color.g - 0.33 * Sum;"
        + "   \t\tlowp float T = T1 * T1 + T2 * T2;"
        + "   \t\tlowp float SumS = 0.0004 * Sum * Sum;"
        + "   \t\tif (T >= SumS)\t{"
        + "   \t\t\tT1 = color.g * Sum;"
        + "   \t\t\tMin = -0.776 * color.r * color.r + 0.5601 * color.r * Sum + 0.1766 * Sum * Sum;"
        + "   \t\t\tif (T1 > Min)\t{"
        + "   \t\t\t\tMax = -1.3767 * color.r * color.r +  1.0743 * color.r * Sum "
        + "+ 0.1452 * Sum * Sum;"
        + "   \t\t\t\tif (T1 < Max) {"
        + "\t\t\t\t\t\t//双边滤波磨皮\n"
        + "\t\t\t\t\t\ttexture = Bilateral();"
        + "   \t\t\t\t}"
        + "   \t\t\t}"
        + "   \t\t}"
        + "   \t}"
        + "   }"
        + "    gl_FragColor = texture;"
        + "}";

    /**
     * 基于二次多项式的混合模型自适应肤色检测
     */
    public TuSdkSkinTwiceMixedFilter() {
        // Defaults are blurSize 4, blurWeight 0.5, distanceNormalizationFactor 4 and
        // skinColorThreshold 0.066; the third constructor argument is the distance factor, not the
        // threshold.
        this(4.0f, 0.5f, 4.0f, 0.066f);
    }

    public TuSdkSkinTwiceMixedFilter(float blurSize,
                                     float blurWeight,
                                     float distanceNormalizationFactor,
                                     float skinColorThreshold) {
        // Both passes get the same shader pair and differ only in
        // texelWidthOffset/texelHeightOffset. The vertex shader sets sample i at (i - 4) times
        // that offset, so index 4 is the pixel itself and indices 0 to 8 span -4 to +4 steps.
        super(VERTEX_SHADER, FRAGMENT_SHADER, VERTEX_SHADER, FRAGMENT_SHADER);

        this.blurSize = blurSize;
        // blurWeight is the centre sample's fixed weight, while the eight neighbours have base
        // weights 0.05, 0.09, 0.12 and 0.15 on each side, summing to 0.82. The sum is divided by
        // the total weight, so if all samples match, the 0.5 default gives a total of 1.32 and the
        // colour is unchanged.
        this.blurWeight = blurWeight;
        // Pixel (0.8, 0.6, 0.4): r-g = 0.2 ≥ 0.066 and g > b. Sum = 1.8, T = 0.206² + 0.006² ≈
        // 0.0425 ≥ 0.0004·1.8² ≈ 0.0013. g·Sum = 1.08 lies between Min ≈ 0.882 and Max ≈ 1.136, so
        // the pixel is treated as skin and smoothed.
        this.skinColorThreshold = skinColorThreshold;
        // Each neighbour's base weight is scaled by 1 - min(colourDistance·factor, 1). With factor
        // 4, a distance of 0.1 turns 0.15 into 0.09, and any distance of 0.25 or more drops the
        // neighbour to zero, which keeps edges sharp.
        this.distanceNormalizationFactor = distanceNormalizationFactor;
    }

    /**
     * 模糊系数 越大越模糊
     */
    private float blurSize;
    /**
     * 模糊权重
     */
    private float blurWeight;
    /**
     * 肤色色域阈值
     */
    private float skinColorThreshold;
    /**
     * 距离正常化系数
     */
    private float distanceNormalizationFactor;

    /**
     * 距离正常化系数
     */
    int distanceNormalizationLocationOne;
    /**
     * Each pass has its own program, so every uniform needs one location per program and must be
     * set twice.
     */
    int distanceNormalizationLocationTwo;
    /**
     * 肤色色域阈值
     */
    int skinColorThresholdLocationOne;
    int skinColorThresholdLocationTwo;
    /**
     * 模糊权重
     */
    int blurWeightLocationOne;
    int blurWeightLocationTwo;

    @Override
    protected void onInitUniformLocation() {
        super.onInitUniformLocation();

        // Runs after super.onInitUniformLocation and must precede initTexelOffsets, because the
        // update methods use these locations.
        distanceNormalizationLocationOne = GLES20.glGetUniformLocation(
                filterOne.getProgram(), "distanceNormalizationFactor");

        distanceNormalizationLocationTwo = GLES20.glGetUniformLocation(
                filterTwo.getProgram(), "distanceNormalizationFactor");

        skinColorThresholdLocationOne = GLES20.glGetUniformLocation(
                filterOne.getProgram(), "skinColorThreshold");

        skinColorThresholdLocationTwo = GLES20.glGetUniformLocation(
                filterTwo.getProgram(), "skinColorThreshold");

        blurWeightLocationOne = GLES20.glGetUniformLocation(
                filterOne.getProgram(), "blurWeight");

        blurWeightLocationTwo = GLES20.glGetUniformLocation(
                filterTwo.getProgram(), "blurWeight");
    }

    @Override
    protected void initTexelOffsets() {
        super.initTexelOffsets();
        // The three values are uploaded here after the base offsets, so any later call to
        // initTexelOffsets also re-sends all of them.
        updateDistanceNormalization();
        updateSkinColorThreshold();
        updateBlurWeight();
    }
    private void updateDistanceNormalization() {
        // The same value goes to both passes, so horizontal and vertical smoothing stay symmetric.
        filterOne.setFloat(distanceNormalizationLocationOne, this.distanceNormalizationFactor);
        filterTwo.setFloat(distanceNormalizationLocationTwo, this.distanceNormalizationFactor);
    }
    private void updateSkinColorThreshold() {
        filterOne.setFloat(skinColorThresholdLocationOne, skinColorThreshold);
        filterTwo.setFloat(skinColorThresholdLocationTwo, skinColorThreshold);
    }
    private void updateBlurWeight() {
        filterOne.setFloat(blurWeightLocationOne, blurWeight);
        filterTwo.setFloat(blurWeightLocationTwo, blurWeight);
    }
    @Override
    public float getVerticalTexelOffsetRatio() {
        // blurSize is reported as both the vertical and horizontal ratio, so both passes use the
        // same ratio.
        return blurSize;
    }
    @Override
    public float getHorizontalTexelOffsetRatio() {
        return blurSize;
    }

    private FilterParameter parameter;

    @Override
    public FilterParameter getParameter()
    {
        // Built once, on first use, from the field values at that moment, with ranges 0–10, 0–1,
        // 0–0.66 and 0–10; later field changes do not rewrite it.
        if (parameter == null)
        {
            parameter = new FilterParameter();
            parameter.appendFloatArg("BlurSize", blurSize, 0, 10);
            parameter.appendFloatArg("BlurWeight", blurWeight, 0, 1);
            parameter.appendFloatArg("SkinColorThreshold", skinColorThreshold, 0, 0.66f);
            parameter.appendFloatArg("DistanceNormalizationFactor", distanceNormalizationFactor, 0, 10);
        }
        return parameter;
    }

    @Override
    public void setParameter(FilterParameter parameter)
    {
        // Null, or an object that FilterParameter.equals finds different from the current one, is
        // ignored. An accepted object replaces the stored one and all of its args are applied, not
        // just the changed ones.
        if (parameter == null || !getParameter().equals(parameter))return;
        this.parameter = parameter;
        applyArgs(this.parameter.getArgs());
    }


    @Override
    public void submitParameter()
    {
        // Only args that FilterParameter reports as changed are applied, so unchanged values cause
        // no uniform uploads.
        applyArgs(getParameter().changedArgs());
    }

    private void applyArgs(final ArrayList<FilterParameter.FilterArg> args)
    {
        // A null list is a no-op. Keys match case-insensitively, and unknown keys are skipped
        // without error.
        if(args == null) return;
        for (FilterParameter.FilterArg arg : args) {
            // The field is updated at once, but the GL upload is queued through runOnDraw rather
            // than made here.
            if (arg.getKey().equalsIgnoreCase("BlurSize")) {
                blurSize = arg.getValue();
                // BlurSize has no uniform of its own; it only feeds the texel-offset ratios, so
                // the whole initTexelOffsets runs again to recompute the offsets.
                runOnDraw(new Runnable() {
                    @Override
                    public void run() {
                        initTexelOffsets();
                    }
                });
            } else if (arg.getKey().equalsIgnoreCase("BlurWeight")) {
                // Only the centre weight changes, so uploading blurWeight to both programs is
                // enough.
                blurWeight = arg.getValue();
                runOnDraw(new Runnable() {
                    @Override
                    public void run() {
                        updateBlurWeight();
                    }
                });
            } else if (arg.getKey().equalsIgnoreCase("SkinColorThreshold")) {
                // A raised threshold needs a larger red-minus-green gap before a pixel can count
                // as skin. At 0.2, the example pixel (0.8, 0.6, 0.4) only just passes.
                skinColorThreshold = arg.getValue();
                runOnDraw(new Runnable() {
                    @Override
                    public void run() {
                        updateSkinColorThreshold();
                    }
                });
            } else if (arg.getKey().equalsIgnoreCase("DistanceNormalizationFactor")) {
                // A larger factor makes neighbours drop out at smaller colour differences, so less
                // smoothing crosses edges.
                distanceNormalizationFactor = arg.getValue();
                runOnDraw(new Runnable() {
                    @Override
                    public void run() {
                        updateDistanceNormalization();
                    }
                });
            }
        }
    }

}
