/*
 * Holds a weather reply parsed into nested metadata and observation objects, with the message type
 * fixed to the weather-data id by the base constructor. Lombok generates the accessors. getNumbers
 * reads the units from the metadata and returns the matching metric or imperial value set, so both
 * parts must be filled before it is called.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

import lombok.Data;

@Data
public class GetWeatherData extends MessageSuperObject {

    WeatherMetadata metadata;
    Observation observation;
    public GetWeatherData() {
    }

    @Override
    protected JsonType setObjectType() {
        return JsonType.GET_WEATHER_DATA;
    }

    public ObservationValues getNumbers() {
        // Any units other than m, including null, fall through to the imperial values; a null
        // metadata or observation throws a NullPointerException.
        return metadata.getUnits() == MetricImperial.m
                ? observation.getMetric()
                : observation.getImperial();
    }

    public enum MetricImperial {
        m,
        i
    }

    @Data
    public static class WeatherMetadata {
        double latitude;
        double longitude;
        int status_code;
        String language;
        MetricImperial units;

        public WeatherMetadata() {
        }
    }

    @Data
    public static class Observation {
        ObservationValues metric;
        ObservationValues imperial;
        int icon_code;
        String phrase_32char;

        String dow;
        String sunrise;
        String sunset;
        String uv_desc;
        Integer expire_time_gmt;

        public Observation() {
        }
    }

    @Data
    public static class ObservationValues {
        int temp;
        int rh;
        int feels_like;

        public ObservationValues() {
        }
    }
}
