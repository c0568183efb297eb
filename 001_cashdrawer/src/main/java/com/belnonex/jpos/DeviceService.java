/*
 * Keeps the JavaPOS life cycle shared by device services: open moves state from closed to idle,
 * claim sets the claimed flag once state is no longer closed, release clears that flag along with
 * deviceEnabled, and close releases first if claimed, then returns state to closed. Subclasses
 * read and write the protected fields directly, while claimed and freezeEvents change only through
 * these methods. directIO always fails with JPOS_E_ILLEGAL and the check health text is always
 * empty.
 */
package com.belnonex.jpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

/**
 * Common part of a JavaPOS device service: the JposEntry it was created from, and the state,
 * claim, enable and freeze rules. open leaves the device idle, claim needs an open device, release
 * needs a claim and disables, close releases and returns to closed.
 */
public abstract class DeviceService implements BaseService, JposServiceInstance, JposConst {
    /**
     * Stays null until setJposEntry is called; this class itself never reads it.
     */
    protected JposEntry jposEntry;
    /**
     * Within this class only open and close change it, between JPOS_S_CLOSED and JPOS_S_IDLE.
     */
    protected int state = JPOS_S_CLOSED;
    protected boolean deviceEnabled = false;
    protected String deviceServiceDescription = "";
    protected int deviceServiceVersion = 0;
    protected String physicalDeviceDescription = "";
    protected String physicalDeviceName = "";
    /**
     * Private, so subclasses learn the claim only through getClaimed and change it only through
     * claim and release.
     */
    private boolean claimed = false;
    private boolean freezeEvents = false;

    public void setJposEntry(JposEntry jposEntry) {
        this.jposEntry = jposEntry;
    }

    public void open(String logicalName, EventCallbacks eventCallbacks) throws JposException {
        // Does not look at the current state, and keeps neither the logical name nor the
        // callbacks.
        state = JPOS_S_IDLE;
    }

    public void close() throws JposException {
        // release throws JPOS_E_NOTCLAIMED when nothing is claimed, so this guard lets close
        // succeed on a device that is open but unclaimed.
        if(claimed) {
            release();
        }
        state = JPOS_S_CLOSED;
    }

    public void claim(int timeout) throws JposException {
        if(state == JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_CLOSED, "Device service is not opened.");
        }
        claimed = true;
    }

    public void release() throws JposException {
        if(!claimed) {
            throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed.");
        }
        // Disabling here means the next claimant always starts disabled and must enable again.
        deviceEnabled = false;
        claimed = false;
    }

    public void directIO(int command, int[] data, Object object) throws JposException {
        throw new JposException(JPOS_E_ILLEGAL, "directIO is not supported.");
    }

    public void deleteInstance() throws JposException {
    }

    public int getState() throws JposException {
        return state;
    }

    public boolean getClaimed() throws JposException {
        return claimed;
    }

    public boolean getDeviceEnabled() throws JposException {
        return deviceEnabled;
    }

    public boolean getFreezeEvents() throws JposException {
        return freezeEvents;
    }

    /**
     * Only stored; nothing in this class holds events back, so withholding them is left to code
     * that reads getFreezeEvents.
     */
    public void setFreezeEvents(boolean freezeEvents) throws JposException {
        this.freezeEvents = freezeEvents;
    }

    public String getCheckHealthText() throws JposException {
        return "";
    }

    public String getDeviceServiceDescription() throws JposException {
        return deviceServiceDescription;
    }

    public int getDeviceServiceVersion() throws JposException {
        return deviceServiceVersion;
    }

    public String getPhysicalDeviceDescription() throws JposException {
        return physicalDeviceDescription;
    }

    public String getPhysicalDeviceName() throws JposException {
        return physicalDeviceName;
    }
}
