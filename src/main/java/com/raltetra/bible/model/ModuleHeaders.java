/*
 * Reads the header block of a module file and keeps its four name fields. read stops at the end of
 * the file or at the first empty line, which is the same boundary that BibleStorage.openIndex
 * skips past. Because of that, the verse lines are never scanned.
 */
package com.raltetra.bible.model;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The names a module file carries in its header: "key=value" lines up to the first empty line.
 */
public class ModuleHeaders {
    private String abbreviation;
    private String title;
    private String name;
    private String description;

    /** Null when the file cannot be read or names no module. */
    public static ModuleHeaders read(String path) {
        ModuleHeaders h = new ModuleHeaders();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                int eq = line.indexOf('=');
                // A single header line without '=' rejects the whole file as not a module. Unknown
                // keys are skipped.
                if (eq < 0) return null;
                String value = line.substring(eq + 1);
                switch (line.substring(0, eq)) {
                    case "abbreviation": h.abbreviation = value; break;
                    case "title": h.title = value; break;
                    case "name": h.name = value; break;
                    case "description": h.description = value; break;
                }
            }
        } catch (IOException e) {
            return null;
        }
        // A readable header with no name line still gives null, and installModule treats that as
        // "not a module".
        return h.name == null ? null : h;
    }

    public String getAbbreviation() { return abbreviation; }

    public String getTitle() { return title; }

    public String getName() { return name; }

    public String getDescription() { return description; }
}
