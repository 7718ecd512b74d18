/*
 * Maps positions in [minp, maxp] to values between minValue and maxValue on a logarithmic scale
 * and back. It stores the logs of both bounds and the log step per position; updateMaxValue
 * recomputes that step for a new upper bound while keeping the lower one.
 */
package com.zalnero.android.utils;

import com.zalnero.Constants;

public class LogScaleConverter {
    double scale;
    int maxValue=0;
    int minp;
    int maxp;
    double minv;
    double maxv;

    public LogScaleConverter(int minp, int maxp, int minValue, int maxValue)
    {
        this.minp = minp;
        this.maxp = maxp;
        this.maxValue=maxValue;
        minv = Math.log(minValue);
        maxv = Math.log(maxValue);

        // Example: positions 0 to 100 over values 10 to 10000 give scale = ln(1000)/100 ≈ 0.0691;
        // position 50 maps to about 316.
        scale = (maxv - minv) / (maxp - minp);
    }

    public void updateMaxValue(int newmaxvalue) {
        this.maxv = Math.log(newmaxvalue);
        maxValue=newmaxvalue;
        scale = (maxv - minv) / (maxp - minp);
    }

    public int getmaxRange() {
        return this.maxValue;
    }

    //converts a position on the log scale back to a linear value,
    // rounded to coarser steps for larger values
    public float convertfromlogscale(float value)
    {
        // Rounds to the nearest hundred: 316 becomes 300, and anything below 50 becomes 0, which
        // then falls to Constants.minRange.
        float currentvalue=(100 * Math.round(Math.exp(minv + scale * (value-minp))/100));
        if (currentvalue<5) {
            currentvalue = Constants.minRange;
        }
        // Above 1000 the step becomes 500 (1300 becomes 1500), and above 5000 it becomes 1000.
        if (currentvalue>1000) {
            if (currentvalue>5000){
                currentvalue=(1000 * Math.round((currentvalue) / 1000));
            }
            else {
                currentvalue=(500 * Math.round((currentvalue) / 500));
            }
        }
        return currentvalue;
    }

    public float converttologscale(float value)
    {
        // Exact inverse without rounding; the value must be positive for the log.
        return (float)((Math.log(value) - minv) / scale + minp);
    }
}
