package com.alvavia.purifylcd.events;

//Event to clean up whole screen before show Popup with QR Get App
public class ClearGetAppScreen {
}
