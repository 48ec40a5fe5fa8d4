/*
 * Holds a list of Company entries that starts empty; getCompanies returns that same list, so
 * callers add to it directly.
 */
package com.alvavia.purifylcd.db.models;

import java.util.ArrayList;
import java.util.List;

public class MacCompanies {
    private List<Company> companies;

    public MacCompanies() {
        this.companies = new ArrayList<>();
    }

    public List<Company> getCompanies() {
        return this.companies;
    }
}
