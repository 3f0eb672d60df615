/*
 * Builds a list of every ISO country code paired with its name in the default locale's language,
 * sorted by Country.SortByName.
 */
package com.zaltavex.home.util;

import com.zaltavex.home.model.Country;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LocaleUtil {

    public static List<Country> getAllCountries() {
        List<Country> countries = new ArrayList<>();

        String[] isoCountryCodes = Locale.getISOCountries();

        for (String isoCountryCode : isoCountryCodes) {
            // An empty language with only a country code yields a locale whose display country is
            // named in the default locale.
            Locale locale = new Locale("", isoCountryCode);
            String countryName = locale.getDisplayCountry();
            Country country = new Country();
            country.setCode(isoCountryCode);
            country.setName(countryName);
            countries.add(country);
        }

        Collections.sort(countries, new Country.SortByName());

        return countries;
    }
}
