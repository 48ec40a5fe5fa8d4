package com.alvavia.purifylcd.events;

//Delete User data
public class DeleteUserData {
}
