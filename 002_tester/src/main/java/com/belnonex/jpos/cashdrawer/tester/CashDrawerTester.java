package com.belnonex.jpos.cashdrawer.tester;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.border.BevelBorder;

public class CashDrawerTester extends javax.swing.JMenuBar {
   public static final String version= "v1.14.0"; 
   private javax.swing.JMenuBar menubar = new JMenuBar();
   private javax.swing.JMenuItem Exit;
     
    public CashDrawerTester() {
          JMenu fileMenu = new JMenu("File");
          menubar.add(fileMenu);
          menubar.setBorder(new BevelBorder(BevelBorder.RAISED));
       
          Exit     = new JMenuItem("Exit");
          fileMenu.add(Exit);
           
        // Adding fileMenu to this bar removes it from menubar, since a Swing component has only
        // one parent.
        add(fileMenu);
           
        hookUpEvents();
    }

 /**
  * <p> 
  * Description: This method defines what happens when the user pulls down a menu and selects an item.
  * 
  * </p>
  */
    private void hookUpEvents() {
       Exit.addActionListener(new ActionListener() {
             public void actionPerformed(ActionEvent event) {
                    // Exits the JVM with status 0, closing every window.
                    System.exit(0);
            }
        });

    }
   
 /**
  * <p> 
  * Description: This methods sets up window, menu, and panel to use 
  * 
  * </p>
  * 
  * @param args not used
  */
    public static void main(String args[]){
        CashDrawerTestGUI testGUI = new CashDrawerTestGUI();
        JFrame aFrame = new JFrame();
        aFrame.setTitle("JavaPOStester in Progress"); 
        // Closing the window also ends the JVM.
        aFrame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE ); 
        // The frame uses a CashDrawerTester menu bar: File > Exit.
        javax.swing.JMenuBar menuBar = new CashDrawerTester();
        aFrame.setJMenuBar( menuBar );
        aFrame.getContentPane().add(testGUI, BorderLayout.CENTER);
        aFrame.pack(); 
        // Overrides the size pack computed, so the frame opens at 850 by 700 pixels.
        aFrame.setSize(850,700);
        aFrame.setVisible(true);
    }
  
}
