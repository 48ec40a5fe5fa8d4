package com.alvavia.purifylcd.events;

public class GoDown {
    //Event to handle go(scroll) down
}
