/*
 * Stand-in for the Exit tab of the POStest tester tool, which no registry serves: a button that
 * ends the program.
 */
package com.jpos.POStest;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ExitPanel {
    public Component make() {
        JPanel panel = new JPanel();
        JButton exit = new JButton("Exit");
        exit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                System.exit(0);
            }
        });
        panel.add(exit);
        return panel;
    }
}
