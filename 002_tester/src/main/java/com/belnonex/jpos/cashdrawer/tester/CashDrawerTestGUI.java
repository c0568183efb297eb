package com.belnonex.jpos.cashdrawer.tester;

import com.jpos.POStest.ExitPanel;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

/**
 * <p>Module: CashDrawerTestGUI.java</p>
 *
 * <p>Description: Builds the tabbed test panel with two cash drawer
 *    tabs (CashDrawer1, CashDrawer2) and an Exit tab. It also establishes
 *    the presentation layout for the tester.  </p>
 *
 * @see         CashDrawerPanelEx
 * @see         ExitPanel
 *
 */

public class CashDrawerTestGUI extends JPanel implements ActionListener {
    public CashDrawerTestGUI() {

        JTabbedPane tabbedPane = new JTabbedPane();

        // Each tab gets its own CashDrawerPanelEx instance, and make receives the same name as the
        // tab title.
        CashDrawerPanelEx cashDrawer1Panel = new CashDrawerPanelEx();
        tabbedPane.addTab("CashDrawer1", null, cashDrawer1Panel.make("CashDrawer1"),"CashDrawer1");

        CashDrawerPanelEx cashDrawer2Panel = new CashDrawerPanelEx();
        tabbedPane.addTab("CashDrawer2", null, cashDrawer2Panel.make("CashDrawer2"),"CashDrawer2");

        ExitPanel exitPanel = new ExitPanel();
        tabbedPane.addTab("Exit", null, exitPanel.make(),"Exit");

        // Index 0 is CashDrawer1, the first tab added.
        tabbedPane.setSelectedIndex(0);

        // A 1x1 grid makes the tabbed pane fill the whole panel.
        setLayout(new GridLayout(1, 1));
        add(tabbedPane);
        // Registers a keystroke for this panel while its window has focus;
        // the listener below does nothing with it.
        char k = 225;
        KeyStroke ks = KeyStroke.getKeyStroke(k);
        this.registerKeyboardAction(this, ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    public void actionPerformed(ActionEvent ae) { }

}
