/*
 * Carries a needed flag, fixed at construction, which isNeeded returns unchanged.
 */
package com.alvavia.purifylcd.events;

public class StmCheckIfUpdateNeeded {
    private boolean needed;

    public StmCheckIfUpdateNeeded(boolean isNeeded) {
        this.needed = isNeeded;
    }

    public boolean isNeeded() {
        return needed;
    }
}
