/*
 * Lets a page fragment report its page type and its Fragment instance.
 */
package com.dralario.pogodowyalert.ui.main;

import androidx.fragment.app.Fragment;

import com.dralario.pogodowyalert.pageEnum;

public interface IFrag {


    pageEnum getType();

    Fragment getFragment();
}
