/*
 * Builds the tester's window, picks the CashDrawer1 tab and clicks its controls by their text, as
 * a user would. Open Drawer is pressed first before the device is enabled and must show the
 * disabled message; after enabling, the drawer must open and both the status event and the query
 * must report it. shown runs an empty invokeAndWait before reading the text area, because the
 * panel appends its output later through invokeLater.
 */
package com.belnonex.jpos.cashdrawer.tester;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Presses the CashDrawer1 tab's controls as a user would, headless, down to the drawer library
 * stand-in.
 */
public class CashDrawerTestGUITest {
    @Test
    public void cashDrawer1TabOpensItsDrawer() throws Exception {
        // The window's first child is expected to be the tab pane holding one tab per logical
        // name.
        JTabbedPane tabs = (JTabbedPane) new CashDrawerTestGUI().getComponent(0);
        Container tab = (Container) tabs.getComponentAt(tabs.indexOfTab("CashDrawer1"));

        press(tab, "Open");
        press(tab, "Claim");
        press(tab, "Open Drawer");
        assertTrue(shown(tab).contains("Open Drawer: Device is not enabled."));
        // doClick toggles the box and fires its action, so this enables the device.
        press(tab, "Device enabled");
        press(tab, "Open Drawer");
        press(tab, "Drawer opened?");

        String shown = shown(tab);
        assertTrue(shown, shown.contains("StatusUpdateEvent: drawer open"));
        assertTrue(shown, shown.contains("Drawer opened: true"));
    }

    /**
     * A missing control makes find return null, and the cast call then throws
     * NullPointerException.
     */
    private static void press(Container tab, String text) {
        ((AbstractButton) find(tab, AbstractButton.class, text)).doClick();
    }

    private static String shown(Container tab) throws Exception {
        // Runs only after every append already queued has run, so the text read next is complete.
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
        return ((JTextArea) find(tab, JTextArea.class, null)).getText();
    }

    /**
     * Searches depth first in component order and returns the first match. A null text matches any
     * component of the type; otherwise the component is cast to AbstractButton to compare texts.
     */
    private static Component find(Container container, Class<?> type, String text) {
        for(Component component : container.getComponents()) {
            if(type.isInstance(component)
                    && (text == null || text.equals(((AbstractButton) component).getText()))) {
                return component;
            }
            if(component instanceof Container) {
                Component found = find((Container) component, type, text);
                if(found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
