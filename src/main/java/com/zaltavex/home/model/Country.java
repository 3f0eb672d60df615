package com.zaltavex.home.model;

import java.util.Comparator;

/**
 * A country: its ISO code and its name in the current language.
 */
public class Country {

    private String code;
    private String name;

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Orders countries by name.
     */
    public static class SortByName implements Comparator<Country> {
        @Override
        public int compare(Country o1, Country o2) {
            return o1.name.compareTo(o2.name);
        }
    }
}
