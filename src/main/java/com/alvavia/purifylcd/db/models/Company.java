/*
 * Plain holder pairing a name with an int mac, outside Realm; the empty constructor leaves them
 * null and 0.
 */
package com.alvavia.purifylcd.db.models;

public class Company {

    private String company;
    private int mac;

    public Company(String company, int mac) {
        this.company = company;
        this.mac = mac;
    }

    public Company() {}

    public String getCompany() {
        return company;
    }

    public int getMac() {
        return mac;
    }
}
