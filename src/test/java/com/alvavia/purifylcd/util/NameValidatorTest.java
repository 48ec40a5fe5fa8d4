/*
 * Checks NameValidator's two entry points. validateString returns null for an accepted name, or
 * one of the class's error constants. validateHomeRoomRequest checks a SaveDbRoomsRequest's
 * mandatory fields and the names inside it. The homes helper builds a single home holding two
 * rooms, so one bad home or room name can be placed into an otherwise valid request.
 */
package com.alvavia.purifylcd.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alvavia.purifylcd.db.models.DbHome;
import com.alvavia.purifylcd.db.models.DbRoom;
import com.alvavia.purifylcd.db.models.SaveDbRoomsRequest;

import io.realm.RealmList;

import org.junit.Test;

/**
 * The rules a home or room name from a phone must pass (HrRequest), each branch once.
 */
public class NameValidatorTest {

    @Test
    public void eachNameRuleRejectsItsCase() {
        // Commas, spaces and digits inside a name are all accepted, as are letters outside ASCII.
        assertNull(NameValidator.validateString("Living room, 2"));
        assertNull(NameValidator.validateString("Küche 3"));
        assertEquals(NameValidator.NULL_ERROR, NameValidator.validateString(null));
        // A name of only spaces gives SHORT_ERROR rather than PROHIBITED_CHARACTERS_START, so the
        // length check is reached first.
        assertEquals(NameValidator.SHORT_ERROR, NameValidator.validateString("   "));
        // 25 characters pass and 26 fail, so 25 is the longest allowed name.
        assertNull(NameValidator.validateString("abcdefghijklmnopqrstuvwxy"));
        assertEquals(NameValidator.LONG_ERROR, NameValidator.validateString("abcdefghijklmnopqrstuvwxyz"));
        assertEquals(NameValidator.PROHIBITED_CHARACTERS, NameValidator.validateString("Kid's room"));
        assertEquals(NameValidator.PROHIBITED_CHARACTERS_START, NameValidator.validateString(" Hall"));
        // A comma is allowed inside a name but not as its last character.
        assertEquals(NameValidator.PROHIBITED_CHARACTERS_END, NameValidator.validateString("Hall,"));
    }

    @Test
    public void aRequestNeedsItsSelectedHomeAndHomesAndValidRoomNames() {
        // A null request, a null first field and an empty homes list each give MANDATORY_FIELDS.
        assertEquals(NameValidator.MANDATORY_FIELDS, NameValidator.validateHomeRoomRequest(null));
        assertEquals(NameValidator.MANDATORY_FIELDS, NameValidator.validateHomeRoomRequest(
                new SaveDbRoomsRequest(null, "r1", homes("Home", "Bedroom"))));
        assertEquals(NameValidator.MANDATORY_FIELDS, NameValidator.validateHomeRoomRequest(
                new SaveDbRoomsRequest("h1", "r1", new RealmList<DbHome>())));
        assertNull(NameValidator.validateHomeRoomRequest(new SaveDbRoomsRequest("h1", "r1", homes("Home", "Bedroom"))));
        // Errors from the names inside come back unchanged: a leading space in the home name, or a
        // slash in a room name.
        assertEquals(NameValidator.PROHIBITED_CHARACTERS_START,
                NameValidator.validateHomeRoomRequest(new SaveDbRoomsRequest("h1", "r1", homes(" Home", "Bedroom"))));
        assertEquals(NameValidator.PROHIBITED_CHARACTERS,
                NameValidator.validateHomeRoomRequest(new SaveDbRoomsRequest("h1", "r1", homes("Home", "Bed/room"))));
    }

    private static RealmList<DbHome> homes(String home, String room) {
        RealmList<DbRoom> rooms = new RealmList<>();
        // The ids h1 and r1 match the ids the tests put in the request, and the room whose name a
        // test can change is r1.
        rooms.add(new DbRoom("Kitchen", "r0"));
        rooms.add(new DbRoom(room, "r1"));
        RealmList<DbHome> homes = new RealmList<>();
        homes.add(new DbHome(home, rooms, "h1"));
        return homes;
    }
}
