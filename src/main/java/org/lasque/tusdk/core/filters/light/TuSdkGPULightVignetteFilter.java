/*
 * Applies a vignette effect by holding its center, color, start and end values in fields and
 * uploading them to shader uniforms. onInit looks up the uniform locations, then onInitialized
 * pushes the cached values, so changes made earlier still reach the shader. Only the start value
 * can be tuned through the FilterParameter interface, under the key "vignette"; getParameter,
 * setParameter and submitParameter all route its value through applyArgs into setStart.
 */
package org.lasque.tusdk.core.filters.light;

import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;

import java.util.List;

import org.lasque.tusdk.core.gpuimage.extend.FilterParameter;
import org.lasque.tusdk.core.gpuimage.extend.TuSdkGPUImageFilter;

/**
 * 晕影
 */
public class TuSdkGPULightVignetteFilter extends TuSdkGPUImageFilter implements
        FilterParameter.FilterParameterInterface
{
    /**
     * Each location field is filled in onInit and pairs with the value field below it.
     */
    private int centerLocation;
    private PointF center = new PointF(0.5f, 0.5f);

    private int colorLocation;
    private float[] color = new float[] { 0.0f, 0.0f, 0.0f };

    private int startLocation;
    private float start = 0.0f;

    private int endLocation;
    private float end = 1.0f;

    /** 滤镜参数 */
    private FilterParameter parameter;

    public TuSdkGPULightVignetteFilter()
    {
        super("-sc2");
    }

    @Override
    public void onInit()
    {
        super.onInit();
        // Runs after super.onInit so that getProgram() refers to the program whose uniforms are
        // being looked up.
        this.centerLocation = GLES20.glGetUniformLocation(getProgram(), "vignetteCenter");
        this.colorLocation = GLES20.glGetUniformLocation(getProgram(), "vignetteColor");
        this.startLocation = GLES20.glGetUniformLocation(getProgram(), "vignetteStart");
        this.endLocation = GLES20.glGetUniformLocation(getProgram(), "vignetteEnd");
    }

    @Override
    public void onInitialized()
    {
        super.onInitialized();
        // Replays the cached values; end has no setter here, so it stays 1.0.
        this.setPoint(this.centerLocation, this.center);
        this.setColor(this.color);
        this.setStart(this.start);
        this.setFloat(this.endLocation, this.end);
    }

    /***
     * 设置晕影颜色
     * 
     * @param value
     *            颜色值
     */
    public void setVignetteColor(int value)
    {
        // Alpha is dropped and each channel is scaled to 0..1; for example, 0xFFFF8000 gives 1.0,
        // about 0.502 and 0.0.
        float[] color = new float[3];
        color[0] = Color.red(value) / 255.f;
        color[1] = Color.green(value) / 255.f;
        color[2] = Color.blue(value) / 255.f;
        this.setColor(color);
    }

    /**
     * 设置颜色
     * 
     * @param color
     *            the color to set
     */
    private void setColor(float[] color)
    {
        this.color = color;
        this.setFloatVec3(colorLocation, this.color);
    }

    /**
     * 开始值
     * 
     * @param start
     *            the start to set
     */
    private void setStart(float start)
    {
        this.start = start;
        this.setFloat(startLocation, this.start);
    }

    /**
     * 配置滤镜所有参数
     */
    private FilterParameter appendVignetteArgs(FilterParameter config)
    {
        if (config == null) config = new FilterParameter();
        // Ties the "vignette" arg to the current start value; this key is the only one applyArgs
        // acts on.
        config.appendFloatArg("vignette", this.start, 1.0f, 0.0f);
        return config;
    }

    /**
     * 获取滤镜当前参数
     */
    @Override
    public FilterParameter getParameter()
    {
        // Built lazily on first use and then reused.
        if (this.parameter == null)
        {
            this.parameter = this.appendVignetteArgs(null);
        }
        return this.parameter;
    }

    /**
     * 更新滤镜参数
     */
    @Override
    public void setParameter(FilterParameter parameter)
    {
        if (parameter == null) return;
        // A parameter that is not yet initialized is first given the vignette arg.
        if (!parameter.isInited())
        {
            this.parameter = this.appendVignetteArgs(parameter);
        }
        else
        {
            // An initialized parameter is ignored without notice unless it equals the current one.
            if (!this.getParameter().equals(parameter)) return;
            this.parameter = parameter;
        }

        this.applyArgs(this.parameter.getArgs());
    }

    /**
     * 提交滤镜参数
     */
    @Override
    public void submitParameter()
    {
        // Applies only the changed args, not every arg.
        this.applyArgs(this.getParameter().changedArgs());
    }

    /**
     * 应用参数改变
     */
    private void applyArgs(List<FilterParameter.FilterArg> args)
    {
        if (args == null) return;

        for (FilterParameter.FilterArg arg : args)
        {
            if (arg == null) continue;

            // The key match ignores case, other keys are skipped, and the value becomes the new
            // start.
            if (arg.getKey().equalsIgnoreCase("vignette"))
            {
                this.setStart(arg.getValue());
            }
        }
    }
}
