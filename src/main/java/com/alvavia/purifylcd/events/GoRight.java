package com.alvavia.purifylcd.events;

public class GoRight {
    //Event to handle go right
}
