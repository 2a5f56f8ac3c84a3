package com.raltetra.bible.model;

/**
 * A reading plan: its record and, per day, the readings as start/end ari pairs.
 */
public class Plan {
    public PlanRecord record = new PlanRecord();
    public String description;
    public int[][] verses = new int[0][];

    /** The key the plan's reading progress is stored under. */
    public static String keyOf(String planCode) {
        return "plan.progress." + planCode;
    }

    public static class PlanRecord {
        public int id;
        /** 0 while the plan has not been started. */
        public long startTime;
        public int dayCount;
        /** The plan's file name, e.g. "esv_everyday_in_the_word.rp". */
        public String planCode;
        public String title;
        /** 0 when no reminder is set. */
        public long alarmTime;
    }
}
