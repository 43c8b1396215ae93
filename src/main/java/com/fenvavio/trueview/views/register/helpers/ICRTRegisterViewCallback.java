package com.fenvavio.trueview.views.register.helpers;

import com.fenvavio.trueview.views.register.CRTRegisterManager;

/**
 * Callbacks from provider of values to the CRT register breakdown views
 *
 */
public interface ICRTRegisterViewCallback {

    public boolean isRunning();
    /**
     * Source of the register groups walked by the format-all action.
     */
    public CRTRegisterManager getRegisterManager();
}
