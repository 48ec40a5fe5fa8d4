package com.alvavia.purifylcd.events;

public class GoLeft {
    //Event to handle go left
}
