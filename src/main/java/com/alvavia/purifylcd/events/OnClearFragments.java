package com.alvavia.purifylcd.events;

//Event to clean up all fragments
//Pass true to skip removing the Get App dialog
public class OnClearFragments {
    private boolean skipGetAppDialogRemoval;

    public OnClearFragments(boolean skipGetAppDialogRemoval) {
        this.skipGetAppDialogRemoval = skipGetAppDialogRemoval;
    }

    //Clear all attached fragments
    public OnClearFragments() {
    }

    public boolean isSkipGetAppDialogRemoval() {
        return skipGetAppDialogRemoval;
    }
}
