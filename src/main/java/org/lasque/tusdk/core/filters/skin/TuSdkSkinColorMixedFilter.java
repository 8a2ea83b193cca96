/*
 * Smooths skin on the GPU. A two-pass program runs the same 9-tap shader in each pass, and pixels
 * the fragment shader classes as skin are replaced by a colour-weighted average of their
 * neighbours, while other pixels pass through unchanged. Java fields hold the tuning values.
 * onInit looks up their uniform locations in both pass programs and uploads them, and
 * onOutputSizeChanged uploads them again. FilterParameter args reach applyArgs, which stores each
 * value at once and queues the GL upload with runOnDraw, so the uniforms change on the draw path
 * rather than on the caller's thread.
 */
package org.lasque.tusdk.core.filters.skin;

import android.opengl.GLES20;

import java.util.ArrayList;

import org.lasque.tusdk.core.gpuimage.GPUImageTwoPassTextureSamplingFilter;
import org.lasque.tusdk.core.gpuimage.extend.FilterParameter;

/**
 * Implements FilterParameterInterface so that the blur size, blur weight, RGB threshold and
 * distance factor can be edited as named float args; the quadratic-mixture threshold is not
 * exposed as an arg.
 */
public class TuSdkSkinColorMixedFilter extends GPUImageTwoPassTextureSamplingFilter implements FilterParameter.FilterParameterInterface
{

	
	
	/**
	 * Uniform locations, one per pass program ("One" for filterOne, "Two" for filterTwo); they
	 * stay 0 until onInit and are -1 if GL finds no active uniform with that name.
	 */
	private int distanceNormalizationLocationOne;
	private int distanceNormalizationLocationTwo;
	private int blurWeightLocationOne;
	private int blurWeightLocationTwo;
	private int skinColorThresholdRGBLocationOne;
	private int skinColorThresholdRGBLocationTwo;
	private int skinColorThresholdQuadraticMixtureLocationOne;
	private int skinColorThresholdQuadraticMixtureLocationTwo;
	
	/**
	 * Built lazily by getParameter and replaced by setParameter; it is null until one of those
	 * runs.
	 */
	private FilterParameter filterParameter;
	// 模糊半径
	private float blurSize;
	// 模糊权重
	private float blurWeight;
	// 颜色阈值 RGB检测
	private float skinColorThresholdRGB;
	// 混合二次检测
	private float skinColorThresholdQuadraticMixture;
	/**
	 * Scales the RGBA distance between the centre and a neighbour before it is clamped to 1, so
	 * larger values exclude neighbours at smaller colour differences.
	 */
	private float distanceNormalizationFactor;
	
	/**
	 * Defaults: blurSize 6, blurWeight 0.5, distanceNormalizationFactor 4, and both skin
	 * thresholds 0.066.
	 */
	public TuSdkSkinColorMixedFilter() {
		
		this(6, 0.5f, 4, 0.066f, 0.066f);
		
	}
	/**
	 * The argument order differs from the field order: the third argument is
	 * distanceNormalizationFactor and the fourth is the RGB threshold. Values are only stored
	 * here; GL work waits until onInit.
	 */
	public TuSdkSkinColorMixedFilter(float blurSize, float blurWeight, float distanceNormalizationFactor, float skinColorThresholdRGB,float skinColorThresholdQuadraticMixture){
		
		// both passes use the same vertex and fragment shader
		super(createTwoPassVertexShaderFromString(),
				createTwoPassFragmentShaderFromString(),
				createTwoPassVertexShaderFromString(),
				createTwoPassFragmentShaderFromString());
		
		this.blurSize = blurSize;
		this.blurWeight = blurWeight;
		this.skinColorThresholdRGB = skinColorThresholdRGB;
		this.skinColorThresholdQuadraticMixture = skinColorThresholdQuadraticMixture;
		this.distanceNormalizationFactor = distanceNormalizationFactor;
		
	}
	
	/**
	 * Computes nine sample coordinates centred on the current texel: multiplier runs from -4 to 4,
	 * so blurCoordinates[4] is the texel itself and the others step by
	 * texelWidthOffset/texelHeightOffset in each direction.
	 */
	protected static String createTwoPassVertexShaderFromString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("attribute vec4 position;"
				+ "attribute vec4 inputTextureCoordinate;");
		// Must match GAUSSIAN_SAMPLES in the fragment shader, because the blurCoordinates varying
		// arrays must have the same size in both stages to link.
		sb.append("const int GAUSSIAN_SAMPLES = 9;");
		
		sb.append("uniform float texelWidthOffset;"
				+ "uniform float texelHeightOffset;"
				+ "varying vec2 textureCoordinate;"
				+ "varying vec2 blurCoordinates[GAUSSIAN_SAMPLES];" + "void main() {"  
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
				+ "    }" + "}");
		
		return sb.toString();
	}
	
	/**
	 * The fragment shader samples the texel and runs it through IsSkinColorByQuadraticMixed or
	 * IsSkinColorByRGBLow; only if one passes does it call Bilateral, otherwise the colour is
	 * output untouched.
	 */
	protected static String createTwoPassFragmentShaderFromString() {
		
		StringBuilder sb = new StringBuilder();
		sb.append("uniform sampler2D inputImageTexture;");
		// The Bilateral function hard-codes indices 0 to 8, so changing this count also requires
		// rewriting that function and the vertex shader constant.
		sb.append("const highp int GAUSSIAN_SAMPLES = 9;");
		// Bilateral gives the centre weight blurWeight and each neighbour a fixed tap weight
		// (0.05, 0.09, 0.12, 0.15 on each side) times 1 - min(distance*factor, 1), then divides by
		// the weight total. With factor 4, a neighbour at RGBA distance 0.25 or more gets weight
		// 0; if all do, the result is centralColor*0.5/0.5, the centre itself. IsSkinColorByRGBLow
		// accepts, for example, (0.8, 0.5, 0.4): every channel is above its floor, and |r-b| = 0.4
		// and |r-g| = 0.3 both exceed 0.066.
		sb.append("varying highp vec2 textureCoordinate;"
				+ "varying highp vec2 blurCoordinates[GAUSSIAN_SAMPLES];"

				+ "uniform highp float distanceNormalizationFactor;"
				+ "uniform highp float blurWeight;"
				+ "uniform highp float skinColorThresholdRGB;"
				+ "uniform highp float skinColorThresholdQuadraticMixture;"
				+ "//双边滤波磨皮\n"
				+ "highp vec4 Bilateral() {"
				+ "\thighp vec4 sampleColor; "
				+ "\thighp float distanceFromCentralColor; "
				+ "\thighp float gaussianWeight;"
			    + "\thighp vec4 centralColor = texture2D(inputImageTexture, blurCoordinates[4]);"
			    + "\thighp float gaussianWeightTotal = blurWeight;"
			    + "\thighp vec4 sum = centralColor * blurWeight;"
			    + "\tsampleColor = texture2D(inputImageTexture, blurCoordinates[0]);"
				+ "\tdistanceFromCentralColor = min(distance(centralColor, sampleColor) * distanceNormalizationFactor, 1.0);"
				+ "\tgaussianWeight = 0.05 * (1.0 - distanceFromCentralColor);"
				+ "\tgaussianWeightTotal += gaussianWeight;"
				+ "\tsum += sampleColor * gaussianWeight;"
				+ "\tsampleColor = texture2D(inputImageTexture, blurCoordinates[1]);"
				+ "\tdistanceFromCentralColor = min(distance(centralColor, sampleColor) * distanceNormalizationFactor, 1.0);"
				+ "\tgaussianWeight = 0.09 * (1.0 - distanceFromCentralColor);"
				+ "\tgaussianWeightTotal += gaussianWeight;"
				+ "\tsum += sampleColor * gaussianWeight;"
				+ "\tsampleColor = texture2D(inputImageTexture, blurCoordinates[2]);"
				+ "\tdistanceFromCentralColor = min(distance(centralColor, sampleColor) * distanceNormalizationFactor, 1.0);"
				+ "\tgaussianWeight = 0.12 * (1.0 - distanceFromCentralColor);"
				+ "\tgaussianWeightTotal += gaussianWeight;"
				+ "\tsum += sampleColor * gaussianWeight;"
				+ "\tsampleColor = texture2D(inputImageTexture, blurCoordinates[3]);"
				+ "\tdistanceFromCentralColor = min(distance(centralColor, sampleColor) * distanceNormalizationFactor, 1.0);"
				+ "\tgaussianWeight = 0.15 * (1.0 - distanceFromCentralColor);"
				+ "\tgaussianWeightTotal += gaussianWeight;"
				+ "\tsum += sampleColor * gaussianWeight;"
			    + "\tsampleColor = texture2D(inputImageTexture, blurCoordinates[5]);"
				+ "\tdistanceFromCentralColor = min(distance(centralColor, sampleColor) * distanceNormalizationFactor, 1.0);"
				+ "\tgaussianWeight = 0.15 * (1.0 - distanceFromCentralColor);"
				+ "\tgaussianWeightTotal += gaussianWeight;"
				+ "\tsum += sampleColor * gaussianWeight;"
				+ "\tsampleColor = texture2D(inputImageTexture, blurCoordinates[6]);"
				+ "\tdistanceFromCentralColor = min(distance(centralColor, sampleColor) * distanceNormalizationFactor, 1.0);"
				+ "\tgaussianWeight = 0.12 * (1.0 - distanceFromCentralColor);"
				+ "\tgaussianWeightTotal += gaussianWeight;"
				+ "\tsum += sampleColor * gaussianWeight;"
				+ "\tsampleColor = texture2D(inputImageTexture, blurCoordinates[7]);"
				+ "\tdistanceFromCentralColor = min(distance(centralColor, sampleColor) * distanceNormalizationFactor, 1.0);"
				+ "\tgaussianWeight = 0.09 * (1.0 - distanceFromCentralColor);"
				+ "\tgaussianWeightTotal += gaussianWeight;"
				+ "\tsum += sampleColor * gaussianWeight;"
				+ "\tsampleColor = texture2D(inputImageTexture, blurCoordinates[8]);"
				+ "\tdistanceFromCentralColor = min(distance(centralColor, sampleColor) * distanceNormalizationFactor, 1.0);"
				+ "\tgaussianWeight = 0.05 * (1.0 - distanceFromCentralColor);"
				+ "\tgaussianWeightTotal += gaussianWeight;"
				+ "\tsum += sampleColor * gaussianWeight;"
				+ "\treturn sum / gaussianWeightTotal;"
				+ "}"
				+ "vec3 Brightness(vec3 color)"
				+ "{"
				+ "\tfloat bfi = 0.1 * 1.0;"
				+ "\tif (bfi != 0.0) {"
				+ "\t\tfloat ri = color.r + bfi;"
				+ "\t\tfloat gi = color.g + bfi;"
				+ "\t\tfloat bi = color.b + bfi;"
				+ "\t\tcolor.r = ri > 1.0 ? 1.0 : (ri < 0.0 ? 0.0 : ri);"
				+ "\t\tcolor.g = gi > 1.0 ? 1.0 : (gi < 0.0 ? 0.0 : gi);"
				+ "\t\tcolor.b = bi > 1.0 ? 1.0 : (bi < 0.0 ? 0.0 : bi);"
				+ "\t}"
				+ "\treturn color;"
				+ "}"
				+ "bool IsSkinColorByRGBHight(vec3 color)"
				+ "{"
				+ "\tbool isSkinColor = false;\t"
				+ "\thighp float Max; "
				+ "\thighp float Min; "
			    + "\thighp float absRG = color.r - color.g; "
			    + "\tif (absRG < 0.0){ "
			    + "\t\tabsRG = 0.0 - absRG; "
			    + "\t} "
			    + "\tif (color.r > 0.3725 && color.g > 0.1568 && color.b > 0.0784 && "
				+ "\t\tcolor.r > color.b && color.r > color.g && "
				+ "\t\tabsRG > skinColorThresholdRGB) {"
				+ "\t\tif (color.b >= color.g) { "
				+ "\t\t\tMax = color.b; "
				+ "\t\t\tMin = color.g; "
			    + "\t\t} else { "
				+ "\t\t\tMax = color.g; "
				+ "\t\t\tMin = color.b; "
			    + "\t\t} "
			    + "\t\tif (color.r > Max) { "
				+ "\t\t\tMax = color.r; "
			    + "\t\t} else if (color.r < Min) { "
				+ "\t\t\tMin = color.r; "
			    + "\t\t} "
				+ "\t\tif (Max - Min > skinColorThresholdRGB) {"
				+ "\t\t\tisSkinColor = true;"
				+ "\t\t} "
			    + "\t}"
				+ "\treturn isSkinColor;"
				+ "}"
				+ "bool IsSkinColorByRGBLow(vec3 color)"
				+ "{"
				+ "\tbool isSkinColor = false;\t"
				+ "\tlowp float absRB = color.r - color.b; "
				+ "\tif (absRB < 0.0) {"
				+ "\t\tabsRB = 0.0 - absRB;"
				+ "\t}"
				+ "\tlowp float absRG = color.r - color.g; "
				+ "\tif (absRG < 0.0) {"
				+ "\t\tabsRG = 0.0 - absRG;"
				+ "\t}"
				+ "\tif ((color.r > 0.3725 && color.g > 0.1568 && color.b > 0.0784 && absRB > skinColorThresholdRGB && absRG > skinColorThresholdRGB) ||"
				+ "\t\t(color.r > 0.7843 && color.g > 0.8235 && color.b > 0.6666 && color.r > color.b && color.g > color.b && absRG <= skinColorThresholdRGB)) { "
				+ "\t\t\tisSkinColor = true;"
				+ "\t}"
				+ "\treturn isSkinColor;"
				+ "}"
				+ "bool IsSkinColorByQuadraticMixed(vec3 color)"
				+ "{"
				+ "\tbool isSkinColor = false;"
				+ "\thighp float Max; "
				+ "\thighp float Min; "
				+ "\tif (color.r - color.g >= skinColorThresholdQuadraticMixture) {"
				+ "\t\tif (color.g > color.b)"
				+ "\t{"
				+ "\t\t\thighp float Sum = color.r + color.g + color.b;"
				+ "\t\t\thighp float T1 = color.r - 0.3333 * Sum;"
				+ "\t\t\thighp float T2 = color.g - 0.3333 * Sum;"
				+ "\t\t\thighp float T = T1 * T1 + T2 * T2;"
				+ "\t\t\thighp float SumS = 0.0004 * Sum * Sum;"
				+ "\t\t\tif (T >= SumS)"
				+ "\t{"
				+ "\t\t\t\tT1 = color.g * Sum;"
				+ "\t\t\t\tMin = -0.776 * color.r * color.r + 0.5601 * color.r * Sum + 0.1766 * Sum * Sum;"
				+ "\t\t\t\tif (T1 > Min)"
				+ "\t{"
				+ "\t\t\t\t\tMax = -1.3767 * color.r * color.r +  1.0743 * color.r * Sum + 0.1452 * Sum * Sum;"
				+ "\t\t\t\t\tif (T1 < Max) {"
				+ "\t\t\t\t\t\tisSkinColor = true;"
				+ "\t\t\t\t\t}"
				+ "\t\t\t\t}"
				+ "\t\t\t}"
				+ "\t\t}"
				+ "\t}"
				+ "\treturn isSkinColor;"
				+ "}"

				+ "void main()"
				+ "{"

			    + "\thighp vec4 texture = texture2D(inputImageTexture, textureCoordinate); "
				+ "\thighp vec3 color = texture.rgb;"

				+ "\tif (IsSkinColorByQuadraticMixed(color) || IsSkinColorByRGBLow(color)) {"
				+ "\t\t\ttexture = Bilateral();"
				+ "\t}"

				+ "\tgl_FragColor = texture;" 
				+ "}");

		// Both passes get this same source, so each pass re-tests skin on its own input and blurs
		// along its own offset direction.
		return sb.toString();
	}
	
	
	@Override
	public void onInit() {
		// The superclass must build and link the pass programs first, because the location lookups
		// below read filterOne and filterTwo's program handles.
		super.onInit();
		distanceNormalizationLocationOne = GLES20.glGetUniformLocation(
				filterOne.getProgram(), "distanceNormalizationFactor");
		distanceNormalizationLocationTwo = GLES20.glGetUniformLocation(filterTwo.getProgram(),
				"distanceNormalizationFactor");

		skinColorThresholdRGBLocationOne = GLES20.glGetUniformLocation(
				filterOne.getProgram(), "skinColorThresholdRGB");
		skinColorThresholdRGBLocationTwo = GLES20.glGetUniformLocation(
				filterTwo.getProgram(), "skinColorThresholdRGB");

		skinColorThresholdQuadraticMixtureLocationOne = GLES20.glGetUniformLocation(
				filterOne.getProgram(), "skinColorThresholdQuadraticMixture");
		skinColorThresholdQuadraticMixtureLocationTwo = GLES20.glGetUniformLocation(
				filterTwo.getProgram(), "skinColorThresholdQuadraticMixture");

		blurWeightLocationOne = GLES20.glGetUniformLocation(
				filterOne.getProgram(), "blurWeight");
		blurWeightLocationTwo = GLES20.glGetUniformLocation(filterTwo.getProgram(),
				"blurWeight");
		// Set before the update calls so that the setFloat uploads that follow act on the
		// now-linked programs.
		this.initialized = true;
		this.updateDistanceNormalization();
		this.updateSkinColorThresholds();
		this.updateBlurWeight();
	}
	
	/**
	 * Each value goes to both programs because each pass has its own copy of every uniform;
	 * updating only one would leave the passes out of step.
	 */
	private void updateDistanceNormalization()
	{
		filterOne.setFloat(distanceNormalizationLocationOne, distanceNormalizationFactor);
		filterTwo.setFloat(distanceNormalizationLocationTwo, distanceNormalizationFactor);
	}

	private void updateSkinColorThresholds()
	{
		filterOne.setFloat(skinColorThresholdRGBLocationOne, skinColorThresholdRGB);
		filterTwo.setFloat(skinColorThresholdRGBLocationTwo, skinColorThresholdRGB);
		filterOne.setFloat(skinColorThresholdQuadraticMixtureLocationOne, skinColorThresholdQuadraticMixture);
		filterTwo.setFloat(skinColorThresholdQuadraticMixtureLocationTwo, skinColorThresholdQuadraticMixture);
	}

	private void updateBlurWeight()
	{
		filterOne.setFloat(blurWeightLocationOne, blurWeight);
		filterTwo.setFloat(blurWeightLocationTwo, blurWeight);
	}
	
	/**
	 * After the superclass reacts to the new size, all shader values are pushed again to both
	 * programs.
	 */
	@Override
	public void onOutputSizeChanged(final int width, final int height) {
		super.onOutputSizeChanged(width, height);
		updateDistanceNormalization();
		updateSkinColorThresholds();
		updateBlurWeight();
	}
	
	@Override
	public float getVerticalTexelOffsetRatio() {
		return blurSize;
	}
	
	@Override
	public float getHorizontalTexelOffsetRatio() {
		return blurSize;
	}
	
	/**
	 * Created once, on the first call, from the field values at that moment, with ranges BlurSize
	 * 0 to 10, BlurWeight 0 to 1, SkinColorThresholdRGB 0 to 0.66 and DistanceNormalizationFactor
	 * 0 to 10.
	 */
	@Override
	public FilterParameter getParameter()
	{
		if (filterParameter == null) 
		{
			filterParameter = new FilterParameter();
			
			filterParameter.appendFloatArg("BlurSize", blurSize, 0, 10);
			filterParameter.appendFloatArg("BlurWeight", blurWeight, 0f, 1f);
			filterParameter.appendFloatArg("SkinColorThresholdRGB", skinColorThresholdRGB, 0f, 0.66f);
			filterParameter.appendFloatArg("DistanceNormalizationFactor", distanceNormalizationFactor, 0f, 10f);
		}
		return filterParameter;
	}
	
	@Override
	public void setParameter(FilterParameter parameter)
	{
		// A null parameter, or one not equal to the object getParameter returns (creating it if
		// needed), is ignored. Otherwise it becomes the stored parameter and all its args are
		// applied, not just the changed ones.
		if (parameter == null || !getParameter().equals(parameter)) return;
		filterParameter = parameter;
		this.applyArgs(filterParameter.getArgs());
	}
	
	@Override
	public void submitParameter()
	{
		// Applies only the args that FilterParameter reports in changedArgs, so unchanged values
		// cause no GL uploads.
		this.applyArgs(getParameter().changedArgs());
	}
	
	/**
	 * Keys are matched without regard to case, and unknown keys are skipped. A null list returns
	 * at once, with nothing to apply.
	 */
	private void applyArgs(ArrayList<FilterParameter.FilterArg> args)
	{
		if (args == null) return;
		
		for (FilterParameter.FilterArg arg : args) 
		{
			if (arg.getKey().equalsIgnoreCase("BlurSize")) 
			{
				// The field changes at once, but initTexelOffsets runs later inside runOnDraw, so
				// the new step size applies only from the next draw on the GL thread.
				blurSize = arg.getValue();
				runOnDraw(new Runnable()
				{
					@Override
					public void run() 
					{
						initTexelOffsets();
					}
				});
			}else 
			if (arg.getKey().equalsIgnoreCase("BlurWeight")) 
			{
				// Queued rather than run here because setFloat issues GL uniform uploads, which
				// need the draw thread's GL context.
				blurWeight = arg.getValue();
				runOnDraw(new Runnable()
				{
					@Override
					public void run()
					{
						updateBlurWeight();
					}
				});
			}else 
			if (arg.getKey().equalsIgnoreCase("SkinColorThresholdRGB")) 
			{
				// The queued task re-uploads all four threshold uniforms from the fields as they
				// are when the task runs.
				skinColorThresholdRGB = arg.getValue();
				runOnDraw(new Runnable()
				{
					@Override
					public void run() 
					{
						updateSkinColorThresholds();
					}
				});
				
				skinColorThresholdQuadraticMixture = arg.getValue();
				runOnDraw(new Runnable()
				{
					@Override
					public void run() 
					{
						updateSkinColorThresholds();
					}
				});
			}else 
			if (arg.getKey().equalsIgnoreCase("DistanceNormalizationFactor")) 
			{
				// Only the distance uniform is re-sent; a value of 0 gives every neighbour its
				// full tap weight, so Bilateral becomes a plain weighted blur.
				distanceNormalizationFactor = arg.getValue();
				runOnDraw(new Runnable()
				{
					@Override
					public void run() 
					{
						updateDistanceNormalization();
					}
				});
			}
			
		}
	}
	
	

}
