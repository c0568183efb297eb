/*
 * Stand-in for the JavaPOS control jpos.CashDrawer of org.javapos:javapos-controls, which the
 * registry does not serve: only the members the tester calls. It finds the service through JCL,
 * hands each call on to it and each status event on to the listeners.
 */
package jpos;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.CashDrawerService114;
import jpos.services.EventCallbacks;

public class CashDrawer {
    private final List<StatusUpdateListener> statusUpdateListeners = new CopyOnWriteArrayList<>();
    private JposServiceConnection connection;
    private CashDrawerService114 service;

    public void open(String logicalName) throws JposException {
        connection = JposServiceLoader.findService(logicalName);
        connection.connect();
        service = (CashDrawerService114) connection.getService();
        // getEventSource gives null in this stub, unlike the javapos-controls CashDrawer, whose
        // callbacks give the control itself as the source of the events.
        service.open(logicalName, new EventCallbacks() {
            public void fireStatusUpdateEvent(StatusUpdateEvent e) {
                for(StatusUpdateListener listener : statusUpdateListeners) {
                    listener.statusUpdateOccurred(e);
                }
            }
            public void fireDataEvent(DataEvent e) { }
            public void fireDirectIOEvent(DirectIOEvent e) { }
            public void fireErrorEvent(ErrorEvent e) { }
            public void fireOutputCompleteEvent(OutputCompleteEvent e) { }
            public BaseControl getEventSource() { return null; }
        });
    }

    public void close() throws JposException {
        service().close();
        connection.disconnect();
        service = null;
    }

    private CashDrawerService114 service() throws JposException {
        if(service == null) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
        }
        return service;
    }

    public void addStatusUpdateListener(StatusUpdateListener listener) {
        statusUpdateListeners.add(listener);
    }

    public void claim(int timeout) throws JposException { service().claim(timeout); }
    public void release() throws JposException { service().release(); }
    public void setDeviceEnabled(boolean deviceEnabled) throws JposException { service().setDeviceEnabled(deviceEnabled); }
    public void setFreezeEvents(boolean freezeEvents) throws JposException { service().setFreezeEvents(freezeEvents); }
    public void checkHealth(int level) throws JposException { service().checkHealth(level); }
    public String getPhysicalDeviceName() throws JposException { return service().getPhysicalDeviceName(); }
    public String getDeviceServiceDescription() throws JposException { return service().getDeviceServiceDescription(); }
    public void openDrawer() throws JposException { service().openDrawer(); }
    public boolean getDrawerOpened() throws JposException { return service().getDrawerOpened(); }

    public void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration, int beepDelay) throws JposException {
        service().waitForDrawerClose(beepTimeout, beepFrequency, beepDuration, beepDelay);
    }
}
