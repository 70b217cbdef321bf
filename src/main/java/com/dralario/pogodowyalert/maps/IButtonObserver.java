/*
 * Declares one callback, enableButton, which implementers supply for a notifier to call.
 */
package com.dralario.pogodowyalert.maps;

public interface IButtonObserver {
    public void enableButton();
}
