/*
 * Process-wide singleton that owns both drawers: the native driver, one device thread, and
 * per-drawer open flags, callbacks and freeze flags. Native calls run on deviceThreadScheduler, so
 * native access is serialized on one thread. They run either as one-off tasks the caller waits for
 * or as the self-rescheduling PollRunner. Public request methods first take the static deviceLock
 * within 2 s, then check that the library is loaded. A status change found on either path updates
 * isDrawerOpen and fires a StatusUpdateEvent to that drawer's callbacks unless its events are
 * frozen.
 */
package com.belnonex.jpos.cashdrawer.TP8;

import com.belnonex.jpos.cashdrawer.FujLogger;
import com.belnonex.jpos.cashdrawer.NativeCashDrawer;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

public class TP8CashDrawer  {
    /**
     * Created when the class loads, so the constructor's choice of native driver happens once per
     * class loader.
     */
    private static final TP8CashDrawer ourInstance = new TP8CashDrawer();

    private NativeCashDrawer nativeCashDrawer;
    /**
     * Volatile because caller threads set and cancel it in requestStatusPoll and stopStatusPoll,
     * while PollRunner replaces it on the device thread.
     */
    private volatile ScheduledFuture pollFuture;
    private static final ReentrantLock deviceLock = new ReentrantLock();
    /**
     * Milliseconds each request waits for deviceLock before failing with JPOS_E_FAILURE.
     */
    private static final int deviceLockTimeout = 2000;
    /**
     * Number of services that joined the poll; the first starts PollRunner and the last to leave
     * cancels it. For example, with drawers 0 and 1 open the count is 2, and closing one leaves 1
     * so polling continues.
     */
    private int deviceServiceCount = 0;

    //polling time while any drawer is open
    private int openPollInterval = 500;
    //polling time while both drawers are closed
    private int closePollInterval = 1000;

    //initial polling time
    private int pollInterval = openPollInterval;

    public static TP8CashDrawer getInstance() {
        return ourInstance;
    }

    public int getOpenPollInterval() {
        return openPollInterval;
    }

    /**
     * The new value is used from the next pollStatus run; a poll that is already scheduled keeps
     * its delay.
     */
    public void setOpenPollInterval(int openPollInterval) {
        this.openPollInterval = openPollInterval;
    }

    public int getClosePollInterval() {
        return closePollInterval;
    }

    public void setClosePollInterval(int closePollInterval) {
        this.closePollInterval = closePollInterval;
    }

    private class PollRunner implements Runnable {
        public void run(){

            pollStatus();
            // Reschedules itself with the interval chosen by pollStatus, giving a variable-rate
            // loop. The reference is replaced each time so stopStatusPoll cancels the pending run;
            // a run that stopStatusPoll cancelled while it executed does not reschedule.
            if(!pollFuture.isCancelled()) {
                pollFuture = deviceThreadScheduler.schedule(this, pollInterval, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Error code used for native library failures and for failed device-thread tasks.
     */
    private final int JPOS_E_LIB_ERROR = 1;
    private final String JPOS_E_LIB_ERROR_MSG = "Error on native library";
    private final String JPOS_E_LOCK_ERROR_MSG = "Lock error";

    /**
     * Cached open state for drawer indexes 0 and 1, read directly by services. Only checkStatus
     * writes it, and it runs on the device thread.
     */
    public final AtomicBoolean[] isDrawerOpen = new AtomicBoolean[2];
    private final int DRAWER_A = 0;
    private final int DRAWER_B = 1;
    /**
     * One thread runs every native call and the poll, so a status read never overlaps an open
     * command.
     */
    private final ScheduledExecutorService deviceThreadScheduler = Executors.newScheduledThreadPool(1);
    private final EventCallbacks[] eventCallbacks = new EventCallbacks[2];
    /**
     * Boolean objects, so each slot is set here before statusUpdateCallback unboxes it.
     */
    private Boolean[] freezeEvents = new Boolean[2];

    private TP8CashDrawer() {
        isDrawerOpen[0] = new AtomicBoolean(false);
        isDrawerOpen[1] = new AtomicBoolean(false);
        freezeEvents[0] = false;
        freezeEvents[1] = false;
        // Any set value of the dummycashdrawer environment variable selects a stub that reports
        // loaded, always reads closed and ignores open requests.
        final String dummyCashDrawer = System.getenv("dummycashdrawer");
        System.out.println("dummyCashDrawer - " + dummyCashDrawer);
        if(dummyCashDrawer == null) {
            nativeCashDrawer = WindowsNativeCashDrawerImpl.getInstance();
        }
        else {
            nativeCashDrawer = new NativeCashDrawer() {
                @Override
                public boolean isLoaded() {
                    return true;
                }

                @Override
                public void setNativeLibName(String nativeLibName){}

                @Override
                public void openDrawer(int drawerNumber) {}

                @Override
                public boolean getDrawerStatus(int drawerNumber) {return false;}

                @Override
                public void setDrawerStatusInverted(int drawerNumber, boolean inverted) {}
            };
        }
    }

    public synchronized void setNativeLibName(String libName) {
        nativeCashDrawer.setNativeLibName(libName);
    }

    public void requestOpenDrawer(final int drawerNumber) throws JposException {
        try {
            // Throws JPOS_E_FAILURE if deviceLock is not free within 2 s or the wait is
            // interrupted; the unlock in the finally below is reached only once the lock is held.
            if(!deviceLock.tryLock(deviceLockTimeout, TimeUnit.MILLISECONDS)) {
                throw new JposException(JposConst.JPOS_E_FAILURE, JPOS_E_LOCK_ERROR_MSG);
            }
        } catch (InterruptedException ex) {
            throw new JposException(JposConst.JPOS_E_FAILURE, JPOS_E_LOCK_ERROR_MSG);
        }

        try{
            FujLogger.LogInfo("Calling requestOpenDrawer...");
            if(!nativeCashDrawer.isLoaded()){
                FujLogger.LogError(JPOS_E_LIB_ERROR_MSG);
                throw new JposException(JPOS_E_LIB_ERROR, JPOS_E_LIB_ERROR_MSG);
            }

            // The open runs on the device thread, and get waits with no timeout. A native failure
            // returns as an ExecutionException whose cause message is reported.
            Future<?> openDrawerFuture = deviceThreadScheduler.schedule(new Runnable() {
                public void run() {
                    openDrawer(drawerNumber);
                }
            }, 0, TimeUnit.SECONDS);

            openDrawerFuture.get();
            FujLogger.LogInfo("Finished Calling requestOpenDrawer...");
        } catch (JposException e) {
            throw e;
        }
        catch (Exception e) {
            FujLogger.LogInfo("Exception thrown " + causeMessage(e));
            throw new JposException(JPOS_E_LIB_ERROR, causeMessage(e));
        }
        finally {
            deviceLock.unlock();
        }
    }


    /**
     * Native failures are rethrown as RuntimeException so the Runnable can pass them to its
     * Future.
     */
    private void openDrawer(int drawerNumber) throws RuntimeException{
        try {
            FujLogger.LogInfo("Calling openDrawer...");
            nativeCashDrawer.openDrawer(drawerNumber);
        }
        catch (Exception e) {
            FujLogger.LogError(e.getMessage());
            throw new RuntimeException(causeMessage(e));
        }
        finally {
            FujLogger.LogInfo("Finished Calling openDrawer...");
        }
    }

    public void requestStatusPoll() throws JposException {
        try {
            if(!deviceLock.tryLock(deviceLockTimeout, TimeUnit.MILLISECONDS)) {
                throw new JposException(JposConst.JPOS_E_FAILURE, JPOS_E_LOCK_ERROR_MSG);
            }
        } catch (InterruptedException ex) {
            throw new JposException(JposConst.JPOS_E_FAILURE, JPOS_E_LOCK_ERROR_MSG);
        }

        try{
            // Post-increment: only the call that finds the count at 0 starts the poll, while later
            // services just raise it.
            if(deviceServiceCount++ > 0) return;
            if(!nativeCashDrawer.isLoaded()){
                FujLogger.LogError(JPOS_E_LIB_ERROR_MSG);
                // Not counted, so the next open tries to start the poll again.
                deviceServiceCount--;
                throw new JposException(JPOS_E_LIB_ERROR, JPOS_E_LIB_ERROR_MSG);
            }

            FujLogger.LogInfo("Status poll thread started.");
            // The first run waits pollInterval. That is 500 ms from construction on the first
            // start, or the last interval pollStatus chose on a later start.
            pollFuture = deviceThreadScheduler.schedule(new PollRunner(), pollInterval, TimeUnit.MILLISECONDS);
        } catch (JposException e) {
            throw e;
        }catch (Exception ex) {
            FujLogger.LogInfo(ex.getMessage());
            throw new JposException(JposConst.JPOS_E_FAILURE, ex.getMessage());
        } finally {
            deviceLock.unlock();
        }
    }

    public void stopStatusPoll() throws JposException {
        try {
            if(!deviceLock.tryLock(deviceLockTimeout, TimeUnit.MILLISECONDS)) {
                throw new JposException(JposConst.JPOS_E_FAILURE, JPOS_E_LOCK_ERROR_MSG);
            }
        } catch (InterruptedException ex) {
            throw new JposException(JposConst.JPOS_E_FAILURE, JPOS_E_LOCK_ERROR_MSG);
        }

        try{
            // The zero check keeps a stop with no matching start from driving the count negative.
            if(deviceServiceCount == 0) return;
            if(--deviceServiceCount > 0) return;
            // cancel(true) interrupts a run in progress, and PollRunner then sees isCancelled and
            // does not reschedule.
            pollFuture.cancel(true);
            FujLogger.LogInfo("Status poll thread stopped.");

        } catch (Exception ex){
            FujLogger.LogInfo(ex.getMessage());
            throw new JposException(JposConst.JPOS_E_FAILURE, ex.getMessage());
        } finally{
            deviceLock.unlock();
        }
    }


    /**
     * Both drawers are read on each tick, whichever services are open. For example, with 500 and
     * 1000 as the settings, drawer A open sets the next tick to 500 ms, while both closed sets
     * 1000 ms. A failed read keeps the previous interval, and the loop goes on.
     */
    private void pollStatus(){
        try {
            //pollStatus is to check status for both drawers.
            boolean drawerAStatus = checkStatus(DRAWER_A);
            boolean drawerBStatus = checkStatus(DRAWER_B);

            //if both drawers are closed
            if(!drawerAStatus && !drawerBStatus){
                //slow down the polling rate
                pollInterval = closePollInterval;
            }
            else{
                //speed up the polling rate
                pollInterval = openPollInterval;
            }
        } catch (Exception e) {
            FujLogger.LogError(e.getMessage());
        }
    }

    public void requestStatusCheck(final int drawerNumber) throws JposException {
        try {
            if (!deviceLock.tryLock(deviceLockTimeout, TimeUnit.MILLISECONDS)) {
                throw new JposException(JposConst.JPOS_E_FAILURE, JPOS_E_LOCK_ERROR_MSG);
            }
        } catch (InterruptedException ex) {
            throw new JposException(JposConst.JPOS_E_FAILURE, JPOS_E_LOCK_ERROR_MSG);
        }

        try {
            if (!nativeCashDrawer.isLoaded()) {
                FujLogger.LogError(JPOS_E_LIB_ERROR_MSG);
                throw new JposException(JPOS_E_LIB_ERROR, JPOS_E_LIB_ERROR_MSG);
            }

            FujLogger.LogInfo("Requesting status check ...");
            ScheduledFuture<?> statusResult = deviceThreadScheduler.schedule(new Runnable() {
                public void run() {
                    checkStatus(drawerNumber);
                }
            }, 0, TimeUnit.SECONDS);
            // Waits up to 2 s for the device thread; a timeout or a failed read becomes a JposException.
            statusResult.get(2, TimeUnit.SECONDS);
            FujLogger.LogInfo(String.format("Drawer %d status: %s", drawerNumber, isDrawerOpen[drawerNumber].get() ? "open" : "close"));
        } catch (JposException ex) {
            throw ex;
        }catch( Exception e){
            FujLogger.LogInfo("Requesting status check exception:" + causeMessage(e));
            throw new JposException(JPOS_E_LIB_ERROR, causeMessage(e));
        }finally {
            deviceLock.unlock();
        }
    }

    // Reads the drawer status and fires a status update event when it changed
    // @return true if the drawer is open
    private boolean checkStatus(int drawerNumber) throws RuntimeException {
        try {
            boolean newDrawerStatus = nativeCashDrawer.getDrawerStatus(drawerNumber);
            // Events fire only on a change. For example, a cached false with a native true sets
            // the flag and sends CASH_SUE_DRAWEROPEN, while repeated open readings send nothing.
            if(isDrawerOpen[drawerNumber].get() != newDrawerStatus) {
                isDrawerOpen[drawerNumber].set(newDrawerStatus);
                statusUpdateCallback(drawerNumber,newDrawerStatus);
            }

            return newDrawerStatus;
        } catch( Exception e){
            FujLogger.LogError(e.getMessage());
            throw new RuntimeException(causeMessage(e));
        }
    }

    // The message of the underlying cause, or of the exception itself when it has none, as an
    // interrupted or timed-out wait does.
    private static String causeMessage(Exception e) {
        return (e.getCause() == null ? e : e.getCause()).getMessage();
    }

    private void statusUpdateCallback(int drawerNumber, boolean drawerStatus) {
        // The singleton, not the service, is the event source.
        StatusUpdateEvent statusUpdateEvent = new StatusUpdateEvent(this,drawerStatus ?
                jpos.CashDrawerConst.CASH_SUE_DRAWEROPEN:jpos.CashDrawerConst.CASH_SUE_DRAWERCLOSED);
        if(eventCallbacks[drawerNumber] != null && !freezeEvents[drawerNumber]) {
            eventCallbacks[drawerNumber].fireStatusUpdateEvent(statusUpdateEvent);
        }
    }

    /**
     * Passing null unregisters the drawer, as close does.
     */
    public synchronized void setEventCallbacks(EventCallbacks ecb, int drawerNumber){
        eventCallbacks[drawerNumber] = ecb;
    }

    public synchronized void setFreezeEvents(int drawerNumber, boolean freezeEvents){
        this.freezeEvents[drawerNumber]=freezeEvents;
    }

    public synchronized void setDrawerStatusInverted(int drawerNumber,boolean inverted) {
        nativeCashDrawer.setDrawerStatusInverted(drawerNumber,inverted);
    }


}
