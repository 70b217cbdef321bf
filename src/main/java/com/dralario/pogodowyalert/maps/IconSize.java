/*
 * Icon sizes whose val indexes ikonki columns; matchSize picks L above 14, M above 12, otherwise
 * S.
 */
package com.dralario.pogodowyalert.maps;

enum IconSize
{
    S(0), M(1), L(2);

    public final int val;

    IconSize(int i){ val=i; }

    public static IconSize matchSize(double f)
    {
        if (f > 14.0) return L;
        if (f > 12.0) return M;
        return S;
    }
}
