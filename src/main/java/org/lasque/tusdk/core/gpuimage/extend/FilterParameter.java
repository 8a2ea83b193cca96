/*
 * Holds an ordered list of named float filter arguments, each with a default, a minimum and a
 * maximum. Callers set an argument as a fraction from 0 to 1, which is mapped into its range and
 * marks it dirty. changedArgs hands back the dirty arguments and clears their flags, so each
 * change is reported once. The nested interface lets a filter accept, expose and submit such a
 * parameter set.
 */
package org.lasque.tusdk.core.gpuimage.extend;

import java.util.ArrayList;

/**
 * 滤镜参数
 */
public class FilterParameter {
    private ArrayList<FilterArg> args;

    public ArrayList<FilterArg> getArgs() {
        return args;
    }

    public FilterParameter() {
        args = new ArrayList<FilterParameter.FilterArg>();
    }

    public int size() {
        if (args == null) return 0;
        return args.size();
    }

    /**
     * A null key is silently ignored. A duplicate key is appended as a separate entry. The
     * argument starts at its default value and is not dirty.
     */
    public void appendFloatArg(String key, float defaultValue, float minValue, float maxValue) {
        if (key == null) return;

        FilterArg arg = new FilterArg();
        arg.key = key;
        arg.value = defaultValue;
        arg.defaultValue = defaultValue;
        arg.minValue = minValue;
        arg.maxValue = maxValue;
        args.add(arg);
    }

    /** 获取变更过的滤镜参数 */
    public ArrayList<FilterArg> changedArgs() {
        // Clearing the flag while collecting means a second call with no new changes returns an
        // empty list.
        ArrayList<FilterArg> arrayList = new ArrayList<FilterParameter.FilterArg>();
        for (FilterArg arg : args) {
            if (arg.dirty) {
                arg.dirty = false;
                arrayList.add(arg);
            }
        }
        return arrayList;
    }
    
    @Override
    public boolean equals (Object obj) {
        if (obj == null || !(obj instanceof FilterParameter)) return false;
        // Equality looks only at keys, compared in order and ignoring case. Values and ranges are
        // not compared.
        if (args.size() != ((FilterParameter) obj).getArgs().size()) return false;
        ArrayList<FilterParameter.FilterArg> sourceList = ((FilterParameter) obj).getArgs();
        
        int index = 0;
        for (FilterParameter.FilterArg arg : sourceList) {
            if (!arg.key.equalsIgnoreCase(args.get(index).key)) return false;
            index++;
        }
        return true;
    }

    public class FilterArg {
        private String key;
        private float value;
        private float defaultValue;
        private float minValue;
        private float maxValue;
        private boolean dirty;

        /**
         * 设置百分比值
         */
        public void setPrecentValue(float value) {
            // Input is clamped to 0..1. With min 0 and max 2, a fraction of 0.25 stores 0.5.
            if (value < 0) {
                value = 0;
            } else if (value > 1) {
                value = 1;
            }

            // Setting the same fraction again leaves dirty unchanged, so no change is reported.
            if (getPrecentValue() != value) {
                dirty = true;
                this.value = ((maxValue - minValue) * value) + minValue;
            }
        }

        /**
         * 获取百分比值
         */
        public float getPrecentValue() {
            return (value - minValue) / (maxValue - minValue);
        }

        /**
         * 获取参数值
         */
        public float getValue() {
            return value;
        }

        /**
         * 重置到默认值
         */
        public void reset() {
            // The argument is flagged only when the value actually moves back to the default.
            if (value != defaultValue) {
                value = defaultValue;
                dirty = true;
            }
        }

        /**
         * 获取参数key
         */
        public String getKey() {
            return key;
        }
    }

    /**
     * 滤镜参数接口
     */
    public interface FilterParameterInterface {
        /**
         * 设置滤镜参数
         * 
         * @param parameter
         *            滤镜参数
         */
        void setParameter(FilterParameter parameter);

        /**
         * 获取滤镜参数
         * 
         * @return FilterParameter
         */
        FilterParameter getParameter();

        /** 提交滤镜参数 */
        void submitParameter();
    }
}
