package com.dralario.pogodowyalert.Utils;

import com.dralario.pogodowyalert.R;

/**
 * @apiNote Enum to specify types of alerts, it holds corresponding icons of the enum
 */
public enum IconType {
    /**
     * These vals are what matchType, toInt and parseAlert's arrays use, so keep them in step.
     */
    PIORUN(0),
    BURZA_DESZCZ(1),
    OPAD(2),
    NONE(3);

    public final int val;

    IconType(int id){
        this.val = id;
    }

    /**
     *
     * @param val - simple id of type IconType
     * @return IconType enum
     */
    public static IconType matchType(int val){
        switch (val){
            case 0: return IconType.PIORUN;
            case 1: return IconType.BURZA_DESZCZ;
            case 2: return IconType.OPAD;
            case 3: return IconType.NONE;
            // Unknown values give null.
            default: return null;
        }
    }
    /**
     *
     * @return id of R map to particular corresponding icon
     */
    public Integer toInt(){
        switch (this.val){
            case 0: return R.drawable.piorun;
            case 1: return R.drawable.burza_deszcz;
            case 2: return R.drawable.opad;
            // NONE has no icon and returns null, so unboxing the result would throw.
            default: return null;
        }
    }
}
