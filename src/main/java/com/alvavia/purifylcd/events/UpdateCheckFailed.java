package com.alvavia.purifylcd.events;

//Event sent when an update check fails
public class UpdateCheckFailed {
}
