/*
 * Holds one speed-dial entry. blfState is a bit set: setBlfState adds bits and clearBlfState
 * removes them, so 1 followed by set 2 gives 3, and then clear 1 gives 2.
 */
package com.evvevo.partnerlibrary;

public class SpeedDial {

    public String   number;
    public String   name;
    public String   shortcode;
    public String   blfName;
    public int      blfState;
    public int      status;
    public boolean  nopickup;

    public SpeedDial() {
        number      = "";
        name        = "";
        shortcode   = "";
        status      = 0;
        blfState    = 0;
        blfName     = "";
        nopickup    = false;
    }

    public void setBlfState(int state) {
        blfState |= state;
    }

    public void clearBlfState(int state) {
        blfState &= ~state;
    }
}
