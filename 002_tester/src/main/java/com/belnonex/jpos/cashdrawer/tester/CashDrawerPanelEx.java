/*
 * Builds one Swing tab for a logical name and sends every button and check box to actionPerformed,
 * which calls the matching method of the jpos.CashDrawer control and writes the outcome to the
 * text area. The panel is also the control's StatusUpdateListener, so status events land in the
 * same area. All output goes through show, which appends on the Swing event thread, because the
 * wait thread, and event callbacks from any thread, call it too. waitForDrawerClose runs on its
 * own thread so that the blocking call does not hold up the tab.
 */
package com.belnonex.jpos.cashdrawer.tester;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import jpos.CashDrawer;
import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

/**
 * <p>Module: CashDrawerPanelEx.java</p>
 *
 * <p>Description: One cash drawer tab. Drives the logical name from jpos.xml
 *    through the JavaPOS control jpos.CashDrawer, and shows the result of
 *    each call, the message of each JposException and each status event.</p>
 */
public class CashDrawerPanelEx implements ActionListener, StatusUpdateListener {
    /**
     * One control per tab. The Open and Close buttons open and close it, and every other call goes
     * through it.
     */
    private final CashDrawer cashDrawer = new CashDrawer();
    private final JTextField logicalName = new JTextField(12);
    /**
     * Defaults for the four waitForDrawerClose arguments, kept in the same order: beep timeout
     * 5000, frequency 1000, duration 200 and delay 500.
     */
    private final JTextField beepTimeout = new JTextField("5000", 5);
    private final JTextField beepFrequency = new JTextField("1000", 5);
    private final JTextField beepDuration = new JTextField("200", 5);
    private final JTextField beepDelay = new JTextField("500", 5);
    private final JTextArea output = new JTextArea(20, 60);

    public Component make(String logicalDeviceName) {
        logicalName.setText(logicalDeviceName);
        // Registered once, before any open, so status events from every later open of this control
        // reach the tab.
        cashDrawer.addStatusUpdateListener(this);

        // Button and check box texts double as their action commands, which actionPerformed
        // matches exactly, so renaming a control here means changing the matching branch there.
        JPanel open = row(new JLabel("Logical name:"), logicalName,
                new JButton("Open"), new JButton("Claim"), new JButton("Release"), new JButton("Close"));
        JPanel device = row(new JCheckBox("Device enabled"), new JCheckBox("Freeze events"), new JButton("Check Health"));
        JPanel drawer = row(new JButton("Open Drawer"), new JButton("Drawer opened?"));
        JPanel wait = row(new JLabel("Beep timeout:"), beepTimeout, new JLabel("frequency:"), beepFrequency,
                new JLabel("duration:"), beepDuration, new JLabel("delay:"), beepDelay, new JButton("Wait For Drawer Close"));

        // Zero rows means one column that grows as the four rows are added.
        JPanel controls = new JPanel(new GridLayout(0, 1));
        controls.add(open);
        controls.add(device);
        controls.add(drawer);
        controls.add(wait);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(controls, BorderLayout.NORTH);
        output.setEditable(false);
        panel.add(new JScrollPane(output), BorderLayout.CENTER);
        return panel;
    }

    private JPanel row(Component... components) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for(Component component : components) {
            // Only buttons and check boxes get this panel as listener. Labels and text fields are
            // added without one.
            if(component instanceof AbstractButton) {
                ((AbstractButton) component).addActionListener(this);
            }
            row.add(component);
        }
        return row;
    }

    public void actionPerformed(ActionEvent ae) {
        String command = ae.getActionCommand();
        try {
            if(command.equals("Open")) {
                cashDrawer.open(logicalName.getText());
                // Returns early so the generic OK line at the end is not printed as well.
                show("Open: OK, physical device: " + cashDrawer.getPhysicalDeviceName()
                        + ", service: " + cashDrawer.getDeviceServiceDescription());
                return;
            }
            else if(command.equals("Claim")) {
                cashDrawer.claim(1000);
            }
            else if(command.equals("Release")) {
                cashDrawer.release();
            }
            else if(command.equals("Close")) {
                cashDrawer.close();
            }
            else if(command.equals("Device enabled")) {
                // By the time the action fires, the check box has already toggled, so isSelected
                // is the state the user asked for.
                cashDrawer.setDeviceEnabled(((JCheckBox) ae.getSource()).isSelected());
            }
            else if(command.equals("Freeze events")) {
                cashDrawer.setFreezeEvents(((JCheckBox) ae.getSource()).isSelected());
            }
            else if(command.equals("Check Health")) {
                cashDrawer.checkHealth(JposConst.JPOS_CH_INTERNAL);
            }
            else if(command.equals("Open Drawer")) {
                cashDrawer.openDrawer();
            }
            else if(command.equals("Drawer opened?")) {
                show("Drawer opened: " + cashDrawer.getDrawerOpened());
                return;
            }
            else if(command.equals("Wait For Drawer Close")) {
                // A field that is not a number throws NumberFormatException here, which is shown
                // below, e.g. "Wait For Drawer Close: For input string: "abc"".
                waitForDrawerClose(Integer.parseInt(beepTimeout.getText()), Integer.parseInt(beepFrequency.getText()),
                        Integer.parseInt(beepDuration.getText()), Integer.parseInt(beepDelay.getText()));
                return;
            }
            show(command + ": OK");
        }
        catch(JposException | NumberFormatException e) {
            show(command + ": " + e.getMessage());
            // Undoes the toggle after a failure, so the box keeps matching the device. For
            // example, ticking Device enabled before Claim fails and unticks the box. setSelected
            // fires no ActionEvent, so this does not call back in.
            if(ae.getSource() instanceof JCheckBox) {
                JCheckBox checkBox = (JCheckBox) ae.getSource();
                checkBox.setSelected(!checkBox.isSelected());
            }
        }
    }

    // Waits on its own thread, so the tab stays live and shows the status events meanwhile.
    private void waitForDrawerClose(final int timeout, final int frequency, final int duration, final int delay) {
        show("Wait For Drawer Close: waiting...");
        // A new thread per press, so repeated presses wait at the same time on the same control.
        new Thread(new Runnable() {
            public void run() {
                try {
                    cashDrawer.waitForDrawerClose(timeout, frequency, duration, delay);
                    show("Wait For Drawer Close: OK");
                }
                catch(JposException e) {
                    show("Wait For Drawer Close: " + e.getMessage());
                }
            }
        }).start();
    }

    public void statusUpdateOccurred(StatusUpdateEvent sue) {
        int status = sue.getStatus();
        // Status codes other than drawer open and closed are shown as their number.
        show("StatusUpdateEvent: " + (status == CashDrawerConst.CASH_SUE_DRAWEROPEN ? "drawer open"
                : status == CashDrawerConst.CASH_SUE_DRAWERCLOSED ? "drawer closed" : String.valueOf(status)));
    }

    private void show(final String text) {
        // Appends on the event thread, keeping Swing access there whatever thread called show.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                output.append(text + "\n");
            }
        });
    }
}
