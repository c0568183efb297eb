/*
 * Native driver operations used by TP8CashDrawer: load check, library name, opening a numbered
 * drawer, and reading or inverting its status.
 */
package com.belnonex.jpos.cashdrawer;

public interface NativeCashDrawer {
    public boolean isLoaded();
    public void setNativeLibName(String libName);
    public void openDrawer(int drawerNumber) throws Exception;
    public boolean getDrawerStatus(int drawerNumber) throws Exception;
    public void setDrawerStatusInverted(int drawerNumber, boolean inverted);
}
