package com.belnonex.jpos.cashdrawer.TP8;

import static org.junit.Assert.assertFalse;

import jpos.services.CashDrawerService114;

import org.junit.Test;

/**
 * Runs in its own JVM with the dummycashdrawer environment variable set, see the pom.
 */
public class DummyCashDrawerTest {
    @Test
    public void dummyDrawerOpensAndKeepsReadingClosed() throws Exception {
        CashDrawerService114 drawer = CashDrawerServiceTest.connect("CashDrawer1");
        drawer.open("CashDrawer1", new CashDrawerServiceTest.Events());
        drawer.claim(1000);
        drawer.setDeviceEnabled(true);

        drawer.openDrawer();

        // In dummy mode openDrawer succeeds, but the drawer never reads open, so close needs no
        // wait.
        assertFalse(drawer.getDrawerOpened());
        drawer.close();
    }
}
