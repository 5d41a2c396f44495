/*
 * Jackson binding for a tariff document under the root key ops-gsl-tariffs, nesting tariff tables,
 * fines, a commission, a timetable and a fine notice. The annotations fix each JSON key, so
 * renaming a Java field does not change what it reads.
 */
package app.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TariffResponse {

    @SuppressWarnings("unused")
    @JsonProperty("ops-gsl-tariffs")
    public OpsGslTariffs opsGslTariffs;

    @SuppressWarnings("unused")
    public static class OpsGslTariffs {

        @JsonProperty("tariffs")
        public TariffTable tariffs;

        @JsonProperty("fine")
        public FineItem[] fines;

        @JsonProperty("commission")
        public TariffEntry commission;

        @JsonProperty("timetable")
        public Timetable timetable;

        @JsonProperty("finenotice")
        public String fineNotice;
    }

    @SuppressWarnings("unused")
    public static class TariffEntry {

        @JsonProperty("t")
        public String text;

        @JsonProperty("q")
        public Integer quantity;
    }

    /**
     * Inherits the t and q keys from TariffEntry, so each fine element carries text, quantity and
     * id.
     */
    @SuppressWarnings("unused")
    public static class FineItem extends TariffEntry {

        @JsonProperty("id")
        public Integer fineId;
    }

    /**
     * Each of the four keys holds an array of fine items; a key absent from the JSON leaves its
     * field null.
     */
    @SuppressWarnings("unused")
    public static class TariffTable {

        @JsonProperty("ESRO")
        public FineItem[] esro;

        @JsonProperty("ESRO-RES")
        public FineItem[] esroRes;

        @JsonProperty("ESRE")
        public FineItem[] esre;

        @JsonProperty("ESRE-RES")
        public FineItem[] esreRes;
    }

    @SuppressWarnings("unused")
    public static class Timetable {

        @JsonProperty("days")
        public String days;

        @JsonProperty("hours")
        public String hours;

        @JsonProperty("note")
        public String note;
    }
}
