package com.alvavia.purifylcd.events;

public class GoUp {
    //Event to handle go(scroll) up
}
