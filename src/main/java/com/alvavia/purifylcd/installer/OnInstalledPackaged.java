package com.alvavia.purifylcd.installer;

/**
 * Receives the package name and state of an APK install.
 */
public interface OnInstalledPackaged {
    /**
     * @param packageName - package name of installed APK
     * @param state - installation state
     */
    public void packageInstalled(String packageName, int state);

}
