/*
 * Carries a list of homes, the uids sh and sr, and a rev number, typed as the HR request. A null
 * home list marks a get-type request. getCurrentRoom looks through every home for the room whose
 * uid is sr. getRooms flattens all rooms into a map from uid to name. initializeHomesIfEmpty makes
 * sure at least one home exists and points sh at it.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class HrRequest extends MessageSuperObject {

    private String sh;
    private String sr;
    private List<Home> p;
    private int rev;


    public HrRequest(String sh, String sr, List<Home> p, int rev) {
        this.sh = sh;
        this.sr = sr;
        this.p = p;
        this.rev = rev;
    }

    public HrRequest() {
    }

    public boolean isGetTypeRequest() {
        return p == null;
    }

    @Override
    protected JsonType setObjectType() {
        return JsonType.HR_REQUEST;
    }

    public Room getCurrentRoom() {
        if (p != null) {
            for (Home home : p) {
                if (home.getRoom(sr) != null) {
                    return home.getRoom(sr);
                }
            }
        }
        return null;
    }

    public void initializeHomesIfEmpty() {
        if (getP() == null) {
            setP(new ArrayList<>());
        }
        // Runs after the null check so that a list created just above also gets the default home.
        if (getP().size() == 0) {
            Home home = new Home("Home", new ArrayList<>(), UUID.randomUUID().toString());
            p.add(home);
            setSh(home.getUid());
        }
    }

    public HashMap<String, String> getRooms() {
        HashMap<String, String> rooms = new HashMap<>();
        if (p != null) {
            for (Home home : p) {
                if (home.getR() != null) {
                    for (Room room : home.getR()) {
                        // If two homes share a room uid, the name seen last wins; a null room uid
                        // is still stored, since HashMap accepts a null key.
                        rooms.put(room.getUid(), room.getN());
                    }
                }
            }
        }
        return rooms;
    }
}
