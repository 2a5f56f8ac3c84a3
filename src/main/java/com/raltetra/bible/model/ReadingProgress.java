package com.raltetra.bible.model;

import com.raltetra.bible.App;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import yuku.alkitab.util.IntArrayList;

/**
 * Reads plan files and keeps the readings marked as read. A reading is stored as
 * (day << 8) | index, index being its pair position within the day.
 */
public class ReadingProgress {

    /**
     * The .rp format: "title=...", "description=..." and one "day=" line per day holding
     * space-separated "0xSTART-0xEND" ari pairs.
     */
    public static Plan parsePlan(InputStream in, String filename) throws IOException {
        Plan plan = new Plan();
        plan.record.planCode = filename;
        ArrayList<int[]> days = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("title=")) {
                plan.record.title = line.substring(6);
            } else if (line.startsWith("description=")) {
                plan.description = line.substring(12);
            } else if (line.startsWith("day=")) {
                String body = line.substring(4).trim();
                String[] pairs = body.isEmpty() ? new String[0] : body.split("\\s+");
                int[] aris = new int[pairs.length * 2];
                for (int i = 0; i < pairs.length; i++) {
                    String[] ends = pairs[i].split("-");
                    aris[i * 2] = Integer.decode(ends[0]);
                    aris[i * 2 + 1] = Integer.decode(ends[1]);
                }
                days.add(aris);
            }
        }
        plan.verses = days.toArray(new int[0][]);
        plan.record.dayCount = plan.verses.length;
        return plan;
    }

    /** Sets out[index] for every reading of the day found in progress. */
    public static void applyProgress(IntArrayList progress, boolean[] out, int day) {
        if (progress == null) return;
        for (int i = 0; i < progress.size(); i++) {
            int value = progress.get(i);
            int index = value & 0xff;
            if (value >> 8 == day && index < out.length) out[index] = true;
        }
    }

    public static void markVerse(String planCode, int day, int index, boolean read) {
        App.Companion.getInstance().getRepository().setProgress(Plan.keyOf(planCode), (day << 8) | index, read);
    }
}
