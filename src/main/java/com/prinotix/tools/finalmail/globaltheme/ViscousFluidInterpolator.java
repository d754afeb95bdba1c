package com.prinotix.tools.finalmail.globaltheme;

import android.view.animation.Interpolator;

/**
 * 
 * to be used as an Interpolator with scroller
 *
 */
public class ViscousFluidInterpolator implements Interpolator {
    static final float VISCOUS_FLUID_SCALE  = 8.0f;
    /** 1 / v(1) */
    static float mViscousFluidNormalize = 1.0f;
    /**
     * At scaled x = 1 the first branch gives 1 - (1 - exp(-1)), about 0.3679, so this value lets
     * the second branch start there without a jump.
     */
    static final float MIDVALUE = 0.367879441f;
    
    static {
        // must be set to 1.0 (used in viscousFluid())
        mViscousFluidNormalize = 1.0f / viscousFluid(1.0f);  
    }
    
    /**
     * 粘滞流体曲线：起步加速，末段减速，结果按 v(1) 归一化。
     * 
     * @param x
     * @return
     */
    public static float viscousFluid(float x) {
        // 8f
        x *= VISCOUS_FLUID_SCALE;

        float y; 
        if (x < 1.0f) {
            y = x - (1.0f - (float) Math.exp(-x));
        } else {
            y = 1.0f - (float) Math.exp(1.0f - x);
            y = MIDVALUE + y * (1.0f - MIDVALUE);
        }
        
        // After the static block has run, input 0 maps to 0 and input 1 to about 1; inputs outside
        // 0..1 are not clamped.
        return y * mViscousFluidNormalize;
    }

    @Override
    public float getInterpolation(float input) {
        return viscousFluid(input);
    }
}
