/*
 * JavaPOS cash drawer service for one of two drawers, handing all device work to the shared
 * TP8CashDrawer singleton. open validates the JposEntry settings and pushes them into the
 * singleton. It then registers this service's callbacks for its drawer and joins the shared status
 * poll; close unregisters, unfreezes and leaves the poll. Drawer state is read from the
 * singleton's cached isDrawerOpen flags, which requestStatusCheck refreshes synchronously before a
 * read and after an open. waitForDrawerClose blocks the caller until the cached flag for this
 * drawer shows closed, and starts TP8Sound beeping if that takes longer than the timeout.
 */
package com.belnonex.jpos.cashdrawer.TP8;

import com.belnonex.jpos.DeviceService;
import com.belnonex.jpos.cashdrawer.FujLogger;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jpos.JposException;
import jpos.services.CashDrawerService114;
import jpos.services.EventCallbacks;

public class CashDrawerService extends DeviceService implements CashDrawerService114 {

    /**
     * JposEntry property names. Every one except NativeLibrary must be present and parse as an
     * integer, or open fails through readIntJposEntry.
     */
    private static final String DRAWER_NUMBER_NAME = "DrawerNumber";
    private static final String NATIVE_LIB_NAME = "NativeLibrary";
    private static final String DRAWER_STATUS_INVERTED = "OpenCloseStatusInverted";
    /**
     * Index into the singleton's two-slot per-drawer arrays, set by open.
     */
    private int drawerNumber = 0;
    private static final String OPEN_POLL_INTERVAL = "OpenPollInterval";
    private static final String CLOSE_POLL_INTERVAL = "ClosePollInterval";

    /**
     * Every service instance shares this one object, so both drawers share its device thread, lock
     * and poll intervals.
     */
    private final TP8CashDrawer tp8CashDrawer = TP8CashDrawer.getInstance();

    @Override
    public void open(String logicalName, EventCallbacks eventCallbacks) throws JposException {
        if(state != JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_ILLEGAL, "Cash drawer device is already opened.");
        }

        // NativeLibrary is optional; when it is absent, setNativeLibName is not called.
        if(jposEntry.hasPropertyWithName(NATIVE_LIB_NAME)) {
            String nativeLibName = (String) jposEntry.getPropertyValue(NATIVE_LIB_NAME);
            tp8CashDrawer.setNativeLibName(nativeLibName);
        }

        drawerNumber = readIntJposEntry(DRAWER_NUMBER_NAME);
        // Only 0 and 1 are accepted because the singleton keeps two-element per-drawer arrays; for
        // example, DrawerNumber 2 fails here instead of indexing past them.
        if(drawerNumber != 0 && drawerNumber != 1){
            String errorMsg = "Invalid configuration for drawer number: " + drawerNumber + " . Valid values are 0 or 1.";
            FujLogger.LogInfo(errorMsg);
            throw new JposException(JPOS_E_ILLEGAL, errorMsg);
        }

        //initialize drawer status reading inverted setting
        tp8CashDrawer.setDrawerStatusInverted(drawerNumber, readIntJposEntry(DRAWER_STATUS_INVERTED) == 1);

        //initialize the polling time
        tp8CashDrawer.setOpenPollInterval(readIntJposEntry(OPEN_POLL_INTERVAL));
        // These intervals go to the shared singleton, so with both drawers open, the values from
        // the later open apply to both.
        tp8CashDrawer.setClosePollInterval(readIntJposEntry(CLOSE_POLL_INTERVAL));

        // All configuration is checked and applied before the base open runs, so a bad entry
        // throws before it.
        super.open(logicalName,eventCallbacks);

        deviceServiceDescription = "JavaPOS Cash Drawer Service, (C) 2018 Example Vendor";
        deviceServiceVersion = 1014000;
        physicalDeviceDescription = "TP8 Cash Drawer";
        physicalDeviceName = "TP8 Cash Drawer";

        // Callbacks are registered before the poll is requested so that the first poll's changes
        // can reach this service. requestStatusPoll starts the poll thread only for the first open
        // service.
        tp8CashDrawer.setEventCallbacks(eventCallbacks,drawerNumber);
        tp8CashDrawer.requestStatusPoll();
    }

    @Override
    public void close() throws JposException {
        // Clearing the callbacks first stops events to this service while the shared poll may keep
        // running for the other drawer.
        tp8CashDrawer.setEventCallbacks(null,drawerNumber);
        // The next service on this drawer starts with events not frozen.
        tp8CashDrawer.setFreezeEvents(drawerNumber,false);
        tp8CashDrawer.stopStatusPoll();
        super.close();
    }

    @Override
    public boolean getCapCompareFirmwareVersion() throws JposException {
        return false; // not implemented yet
    }

    @Override
    public boolean getCapUpdateFirmware() throws JposException {
        return false; // not implemented yet
    }


    @Override
    public void compareFirmwareVersion(String firmwareFileName,int[] result) throws JposException {
        // not implemented yet
    }
    @Override
    public void updateFirmware(String firmwareFileName) throws JposException {
        // not implemented yet
    }

    public boolean getCapStatisticsReporting() throws JposException {
        return false; // not implemented yet
    }

    public boolean getCapUpdateStatistics() throws JposException {
        return false; // not implemented yet
    }

    public void resetStatistics(String statisticsBuffer) throws JposException {
        // not implemented yet
    }

    public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
        // not implemented yet
    }

    public void updateStatistics(String statisticsBuffer) throws JposException {
        // not implemented yet
    }

    public boolean getCapStatusMultiDrawerDetect() throws JposException {
        return true;
    }

    public int getCapPowerReporting() throws JposException {
        return JPOS_PR_NONE;
    }

    public int getPowerNotify() throws JposException {
        return JPOS_PN_DISABLED;
    }

    public void setPowerNotify(int powerNotify) throws JposException {
        // not implemented yet
    }

    public int getPowerState() throws JposException {
        return 0;
    }

    @Override
    public boolean getCapStatus() throws JposException {
        return true;
    }

    @Override
    public void setFreezeEvents(boolean freezeEvents) throws JposException {
        // The freeze state is kept both by the base class and per drawer in the singleton, whose
        // event dispatch drops events while frozen.
        super.setFreezeEvents(freezeEvents);
        tp8CashDrawer.setFreezeEvents(drawerNumber,freezeEvents);
    }

    @Override
    public void checkHealth(int level) throws JposException {
        if(getState() == JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_CLOSED, "Device service is not opened.");
        }
    }

    @Override
    public void setDeviceEnabled(boolean deviceEnabled) throws JposException {

        // Enabling needs only a prior claim; no hardware access happens here.
        if(!getClaimed()){
            throw new JposException(JPOS_E_NOTCLAIMED,"Device is not claimed.");
        }

        this.deviceEnabled = deviceEnabled;
    }

    public boolean getDrawerOpened() throws JposException {
        if(!deviceEnabled) {
            throw new JposException(JPOS_E_DISABLED, "Device is not enabled.");
        }

        // A synchronous read on the device thread refreshes the cached flag before it is returned,
        // and may fire a status update event.
        tp8CashDrawer.requestStatusCheck(drawerNumber);
        return tp8CashDrawer.isDrawerOpen[drawerNumber].get();
    }

    public void openDrawer() throws JposException {
        if(!deviceEnabled) {
            throw new JposException(JPOS_E_DISABLED,"Device is not enabled.");
        }

        // Blocks until the native open call finishes on the singleton's device thread; failures
        // arrive as JposException.
        tp8CashDrawer.requestOpenDrawer(drawerNumber);

        // Make sure drawer get open correctly
        tp8CashDrawer.requestStatusCheck(drawerNumber);

    }

    /**
     * beepTimeout is in milliseconds. For example, with beepTimeout 5000, a drawer closed after 3
     * s returns with no sound, while a drawer still open at 5 s beeps until it closes. An
     * interruption or any exception makes the method return quietly.
     */
    public void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration, int beepDelay) throws JposException {
        FujLogger.LogInfo("Start waiting for drawer close, on drawer number: " + drawerNumber);

        // A private scheduler per call runs the watcher so the calling thread can block on the
        // latch.
        ScheduledExecutorService waitingForDrawerScheduler = Executors.newScheduledThreadPool(1);
        final CountDownLatch drawerCloseSig = new CountDownLatch(1);

        //make sure we are having latest drawer status.
        tp8CashDrawer.requestStatusCheck(drawerNumber);

        waitingForDrawerScheduler.schedule(new Callable<Object>() {
            public Object call() throws Exception {
                // Only the cached flag is read, once per second, so a close is seen after the
                // shared poll or another status check updates it.
                while(tp8CashDrawer.isDrawerOpen[drawerNumber].get()){
                    Thread.sleep(1000);
                }

                drawerCloseSig.countDown();
                return null;
            }
        }, 0, TimeUnit.SECONDS);

        try {
            if(drawerCloseSig.await(beepTimeout, TimeUnit.MILLISECONDS)){
                FujLogger.LogInfo("Drawer is closed upon waiting before beep time out, on drawer number: " + drawerNumber);
            }else{
                FujLogger.LogInfo("Drawer is NOT closed upon waiting before beep time out, on drawer number: " + drawerNumber);
                // The same latch is the beep loop's stop signal, so one countdown ends both the
                // wait and the beeping.
                TP8Sound.ContinuousBeep(beepFrequency, beepDuration, beepDelay,drawerCloseSig);

                drawerCloseSig.await();
                FujLogger.LogInfo("Drawer is closed upon continue to wait, on drawer number: " + drawerNumber);
            }
        } catch (InterruptedException e) {
            return;
        } catch (Exception e) {
            return;
        }finally {
            // Counting down on every exit stops any beeping even after an interruption, and
            // shutdownNow interrupts a watcher that is still sleeping.
            drawerCloseSig.countDown();
            waitingForDrawerScheduler.shutdownNow();
        }
    }

    /**
     * A missing or non-integer value fails with JPOS_E_ILLEGAL; for example, "500" gives 500 while
     * "abc" fails. The value is cast to String, so the entry must hold it as a string.
     */
    private int readIntJposEntry(String entryName) throws JposException {
        if(jposEntry.hasPropertyWithName(entryName)) {
            try {
                String entryStr = (String) jposEntry.getPropertyValue(entryName);
                return Integer.parseInt(entryStr);
            }catch (NumberFormatException e){
                String errorMsg = "Invalid configuration for "+entryName + ", value must be an integer.";
                FujLogger.LogInfo(errorMsg);
                throw new JposException(JPOS_E_ILLEGAL, errorMsg);
            }
        }
        else {
            throw new JposException(JPOS_E_ILLEGAL, "JPOS property " + entryName + " is not present!");
        }
    }
}
