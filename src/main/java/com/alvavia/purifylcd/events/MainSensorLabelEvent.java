/*
 * An immutable pair of labels; the constructor takes the sub label first and the main label
 * second, which is the opposite of how the fields are read.
 */
package com.alvavia.purifylcd.events;

public class MainSensorLabelEvent {
    private String subLabel;
    private String mainLabel;

    public MainSensorLabelEvent(String subLabel, String mainLabel) {
        this.subLabel = subLabel;
        this.mainLabel = mainLabel;
    }

    public String getSubLabel() {
        return subLabel;
    }

    public String getMainLabel() {
        return mainLabel;
    }
}
