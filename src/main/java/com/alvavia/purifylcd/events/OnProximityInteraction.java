package com.alvavia.purifylcd.events;

public class OnProximityInteraction {
    //Event sent on proximity interaction
}
