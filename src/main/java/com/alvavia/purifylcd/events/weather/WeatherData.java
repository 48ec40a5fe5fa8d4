package com.alvavia.purifylcd.events.weather;

import com.alvavia.models.api.requests.GetWeatherData;
import com.google.gson.Gson;

/**
 * Outside weather to show: the observation a phone sent, with the place name and the language of
 * that name (GeoData lca and lng); the place is shown only when its language is null or matches
 * the device language.
 */
public class WeatherData {
    private Observation observation;
    private String place;
    private String language;

    /**
     * The request's observation is copied through Gson: its keys (metric, icon_code, ...) are the
     * same as those of Observation, so every key the two have in common is kept.
     */
    public WeatherData(GetWeatherData request, String place, String language) {
        if (request.getObservation() != null) {
            Gson gson = new Gson();
            this.observation = gson.fromJson(gson.toJsonTree(request.getObservation()), Observation.class);
        }
        this.place = place;
        this.language = language;
    }

    public Observation getObservation() {
        return observation;
    }

    public String getPlace() {
        return place;
    }

    public String getLanguage() {
        return language;
    }
}
