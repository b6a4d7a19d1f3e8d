package com.belvitec.innotechgamesdk.model;

/**
 * How many times the app has started.
 */
public class AppStartModel {

    private int startCount;

    public int getStartCount() {
        return startCount;
    }

    public void setStartCount(int startCount) {
        this.startCount = startCount;
    }
}
