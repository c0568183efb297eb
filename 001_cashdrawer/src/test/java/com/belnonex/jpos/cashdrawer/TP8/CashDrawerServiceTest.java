/*
 * Exercises the cash drawer service the way JavaPOS clients reach it: JposServiceLoader finds a
 * logical name in the loaded registry and connects, and the test casts the service to
 * CashDrawerService114 before it opens, claims and enables it. Every service opened through
 * enable, or opened directly, goes into opened, so the @After method can wait for each drawer to
 * read closed and then close it. Events collects the status codes of one service. errorCode turns
 * an expected JposException into its code. register clones the CashDrawer1 entry with one property
 * changed, and beepBytes measures the sound written under the BEEP_FILE environment variable.
 */
package com.belnonex.jpos.cashdrawer.TP8;

import static jpos.CashDrawerConst.CASH_SUE_DRAWERCLOSED;
import static jpos.CashDrawerConst.CASH_SUE_DRAWEROPEN;
import static jpos.JposConst.*;
import static org.junit.Assert.*;

import com.belnonex.jpos.cashdrawer.FujitsuJposServiceInstanceFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.BaseControl;
import jpos.JposException;
import jpos.config.JposEntryRegistry;
import jpos.config.simple.SimpleEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceLoader;
import jpos.services.CashDrawerService114;
import jpos.services.EventCallbacks;

import org.junit.After;
import org.junit.Test;

/**
 * Drives the service through JCL and jpos.xml as shipped, down to the drawer library stand-in.
 */
public class CashDrawerServiceTest {
    /**
     * Services this test opened, in order. Services whose open fails are not added, because they
     * stay closed.
     */
    private final List<CashDrawerService114> opened = new ArrayList<>();

    /** Records the status of each StatusUpdateEvent that reaches one service. */
    static class Events implements EventCallbacks {
        /**
         * A copy-on-write list, so events fired on another thread than the test's can be added
         * while the test reads the list.
         */
        final List<Integer> status = new CopyOnWriteArrayList<>();
        public void fireStatusUpdateEvent(StatusUpdateEvent e) { status.add(e.getStatus()); }
        public void fireDataEvent(DataEvent e) { }
        public void fireDirectIOEvent(DirectIOEvent e) { }
        public void fireErrorEvent(ErrorEvent e) { }
        public void fireOutputCompleteEvent(OutputCompleteEvent e) { }
        /**
         * No control sits in front of the service in these tests, so there is no source to return.
         */
        public BaseControl getEventSource() { return null; }
    }

    /**
     * Implements JposServiceInstance but does not extend DeviceService, so the factory must reject
     * it just as it rejects an entry with no serviceClass at all.
     */
    public static class NotADeviceService implements JposServiceInstance {
        public void deleteInstance() { }
    }

    interface Call { void run() throws Exception; }

    /**
     * Returns the code only when the call throws a JposException. If the call returns normally the
     * AssertionError fails the test, and any other exception passes through unchanged.
     */
    static int errorCode(Call call) throws Exception {
        try {
            call.run();
        } catch(JposException e) {
            return e.getErrorCode();
        }
        throw new AssertionError("no JposException");
    }

    /**
     * Connects but does not open. It is package-visible and static so that DummyCashDrawerTest can
     * reuse it.
     */
    static CashDrawerService114 connect(String logicalName) throws JposException {
        JposServiceConnection connection = JposServiceLoader.findService(logicalName);
        connection.connect();
        return (CashDrawerService114) connection.getService();
    }

    private CashDrawerService114 enable(String logicalName, Events events) throws JposException {
        CashDrawerService114 drawer = connect(logicalName);
        drawer.open(logicalName, events);
        // Recorded right after open succeeds and before claim, so the @After method still closes
        // the service if claim or enable throws.
        opened.add(drawer);
        drawer.claim(1000);
        drawer.setDeviceEnabled(true);
        return drawer;
    }

    /** Registers CashDrawer1 under another name with one property set, or removed when value is null. */
    private static void register(String logicalName, String property, String value) {
        JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
        // Works on a copy, so the CashDrawer1 entry itself keeps its properties. Removing first
        // means a null value leaves the property absent, as NoClosePollInterval needs.
        SimpleEntry entry = (SimpleEntry) ((SimpleEntry) registry.getJposEntry("CashDrawer1")).copy();
        entry.removeProperty(property);
        if(value != null) {
            entry.addProperty(property, value);
        }
        registry.addJposEntry(logicalName, entry);
    }

    /** The sound stand-in writes each beep to BEEP_FILE, or to BEEP_FILE.0001 and on once that exists. */
    private static long beepBytes(boolean delete) {
        // new File throws NullPointerException when BEEP_FILE is not set in the environment.
        File beepFile = new File(System.getenv("BEEP_FILE"));
        long bytes = 0;
        // Matches by name prefix in BEEP_FILE's folder, so with a BEEP_FILE named beep.raw, both
        // beep.raw and beep.raw.0001 are counted.
        for(File file : beepFile.getParentFile().listFiles((dir, name) -> name.startsWith(beepFile.getName()))) {
            bytes += file.length();
            if(delete) {
                file.delete();
            }
        }
        return bytes;
    }

    @After
    public void closeOnceTheDrawersAreShut() throws Exception {
        for(CashDrawerService114 drawer : opened) {
            // getDeviceEnabled is checked first because getDrawerOpened throws JPOS_E_DISABLED on
            // a disabled device. The loop has no time limit, so a drawer that never reads closed
            // hangs the test run.
            while(drawer.getDeviceEnabled() && drawer.getDrawerOpened()) {
                Thread.sleep(100);
            }
            // Tests that close a drawer themselves leave it in opened, so only services still open
            // are closed here.
            if(drawer.getState() != JPOS_S_CLOSED) {
                drawer.close();
            }
        }
    }

    @Test
    public void openDrawerOpensThatDrawerAndFiresItsEvent() throws Exception {
        Events events1 = new Events();
        Events events2 = new Events();
        CashDrawerService114 drawer1 = enable("CashDrawer1", events1);
        CashDrawerService114 drawer2 = enable("CashDrawer2", events2);
        assertFalse(drawer1.getDrawerOpened());

        drawer1.openDrawer();

        assertTrue(drawer1.getDrawerOpened());
        // Opening CashDrawer1 must not change CashDrawer2 or send it any event.
        assertFalse(drawer2.getDrawerOpened());
        assertEquals(List.of(CASH_SUE_DRAWEROPEN), events1.status);
        assertEquals(List.of(), events2.status);
    }

    @Test
    public void waitForDrawerCloseBeepsUntilTheDrawerIsShut() throws Exception {
        // Deletes the output of earlier runs, so the count below measures only this wait.
        beepBytes(true);
        Events events = new Events();
        CashDrawerService114 drawer = enable("CashDrawer2", events);
        drawer.openDrawer();
        // Snapshot of the threads alive before the wait, so the threads it starts can be picked
        // out afterwards.
        Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();

        // Arguments are beep timeout 200 ms, frequency 1000, duration 100 ms and delay 100 ms.
        drawer.waitForDrawerClose(200, 1000, 100, 100);

        assertFalse(drawer.getDrawerOpened());
        // Both events must have arrived by the time waitForDrawerClose returns.
        assertEquals(List.of(CASH_SUE_DRAWEROPEN, CASH_SUE_DRAWERCLOSED), events.status);
        // The bound is 8000 * 100 / 1000 = 800 bytes, which scales 8000 by the 100 ms beep
        // duration passed above.
        assertTrue(beepBytes(false) >= 8000 * 100 / 1000);
        // The waiting and beeping threads end with the wait.
        for(Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only non-daemon threads started since the snapshot count, and each gets 5 s to
            // finish before it is reported by name.
            if(!threadsBefore.contains(thread) && !thread.isDaemon()) {
                thread.join(5000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    @Test
    public void aStatusCheckThatTimesOutFailsWithAJposException() throws Exception {
        // The first event holds the device thread past the status check's 2 s wait.
        CashDrawerService114 drawer = enable("CashDrawer2", new Events() {
            // Only the first event sleeps, so later events are not delayed.
            boolean slept;
            public void fireStatusUpdateEvent(StatusUpdateEvent e) {
                if(!slept) {
                    slept = true;
                    try {
                        Thread.sleep(3000);
                    } catch(InterruptedException ignored) { }
                }
            }
        });
        assertEquals(1, errorCode(drawer::openDrawer)); // JPOS_E_LIB_ERROR
    }

    @Test
    public void factoryNeedsADeviceServiceClass() throws Exception {
        SimpleEntry entry = new SimpleEntry();
        FujitsuJposServiceInstanceFactory factory = new FujitsuJposServiceInstanceFactory();
        // The first call passes an entry with no serviceClass property; the second names a class
        // that is not a device service. Both must fail with the same code.
        assertEquals(104, errorCode(() -> factory.createInstance("CashDrawer1", entry)));
        entry.addProperty("serviceClass", NotADeviceService.class.getName());
        assertEquals(104, errorCode(() -> factory.createInstance("CashDrawer1", entry)));
    }

    @Test
    public void badConfigurationFailsOpenAndLeavesTheServiceClosed() throws Exception {
        // Three broken configurations: a DrawerNumber of 2, a DrawerNumber that is not a number,
        // and no ClosePollInterval at all.
        register("DrawerNumber2", "DrawerNumber", "2");
        register("DrawerNumberX", "DrawerNumber", "x");
        register("NoClosePollInterval", "ClosePollInterval", null);
        for(String name : List.of("DrawerNumber2", "DrawerNumberX", "NoClosePollInterval")) {
            CashDrawerService114 drawer = connect(name);
            // The logical name is the assertion message, so a failure shows which configuration
            // was accepted.
            assertEquals(name, JPOS_E_ILLEGAL, errorCode(() -> drawer.open(name, new Events())));
            assertEquals(name, JPOS_S_CLOSED, drawer.getState());
        }
    }

    @Test
    public void callsOutOfStateAreRefused() throws Exception {
        CashDrawerService114 drawer = connect("CashDrawer1");
        // Before open, even checkHealth is refused with JPOS_E_CLOSED.
        assertEquals(JPOS_E_CLOSED, errorCode(() -> drawer.checkHealth(JPOS_CH_INTERNAL)));
        drawer.open("CashDrawer1", new Events());
        opened.add(drawer);
        assertEquals(JPOS_E_ILLEGAL, errorCode(() -> drawer.open("CashDrawer1", new Events())));
        // Enabling needs a claim, and a claim alone does not enable, as the two JPOS_E_DISABLED
        // checks below show.
        assertEquals(JPOS_E_NOTCLAIMED, errorCode(() -> drawer.setDeviceEnabled(true)));
        drawer.claim(1000);
        assertEquals(JPOS_E_DISABLED, errorCode(drawer::openDrawer));
        assertEquals(JPOS_E_DISABLED, errorCode(drawer::getDrawerOpened));
    }

    @Test
    public void frozenEventsAreWithheld() throws Exception {
        Events events = new Events();
        CashDrawerService114 drawer = enable("CashDrawer1", events);
        // Frozen before openDrawer, so its open event must be withheld from events.
        drawer.setFreezeEvents(true);

        drawer.openDrawer();

        assertTrue(drawer.getDrawerOpened());
        assertEquals(List.of(), events.status);
        // The next service on the drawer starts unfrozen.
        drawer.close();
        Events later = new Events();
        CashDrawerService114 reopened = enable("CashDrawer1", later);
        // Polls until the drawer reads closed, which lets the reopened service report the close.
        while(reopened.getDrawerOpened()) {
            Thread.sleep(100);
        }
        // Only the close reaches the new service; the open event withheld from the frozen service
        // never appears here.
        assertEquals(List.of(CASH_SUE_DRAWERCLOSED), later.status);
    }

    @Test
    public void invertedStatusReadsAClosedDrawerAsOpen() throws Exception {
        // Same settings as CashDrawer1 except OpenCloseStatusInverted is 1, so the one drawer must
        // read opposite ways through the two names.
        register("Inverted", "OpenCloseStatusInverted", "1");
        CashDrawerService114 inverted = enable("Inverted", new Events());
        assertTrue(inverted.getDrawerOpened());
        inverted.close();
        assertFalse(enable("CashDrawer1", new Events()).getDrawerOpened());
    }
}
