/*
 * Callback that reports a position and its new checked state.
 */
package com.dralario.pogodowyalert;

public interface OnTabChecked
{
	public void setChecked(int position, boolean checked);
}
