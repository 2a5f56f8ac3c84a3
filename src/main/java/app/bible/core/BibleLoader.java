/*
 * Builds the lists of Bible objects shown to the user by merging repository entries, the Bibles
 * the app already holds, and presets from the version config. getBibles makes three passes over
 * one growing list and checks for duplicates by name or key before each addition. It can stop
 * after the second pass. getAvailableBibles returns only installed, enabled entries in their
 * configured order. Both methods read the repository through the App singleton.
 */
package app.bible.core;

import com.raltetra.bible.App;
import com.raltetra.bible.Bible;
import com.raltetra.bible.BibleMetadata;
import com.raltetra.bible.model.BibleEntry;
import com.raltetra.bible.model.VersionConfig;
import com.raltetra.bible.model.VersionPreset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import data.BibleRepository;

public class BibleLoader {

    /**
     * When skip is true the result holds only repository entries and the app's own Bibles; presets
     * are appended only when skip is false.
     */
    public static ArrayList<Bible> getBibles(boolean skip) {

        App ctx = App.Companion.getInstance();
        BibleRepository repo = ctx.getRepository();
        List<BibleEntry> modern = repo.getEntries();
        ArrayList<Bible> list = new ArrayList<>();

        // Puts entries that are not installed before installed ones; Collections.sort is stable,
        // so repository order is kept inside each group.
        Collections.sort(modern, (o1, o2) -> {
            if (o1.isInstalled()) return o2.isInstalled() ? 0 : 1;
            else return o2.isInstalled() ? -1 : 0;
        });

        // 1. Add Bibles explicitly defined in modern List
        for (BibleEntry cfg : modern) {
            // Entries whose region is ethiopia, in any case, reuse the Bible object the app
            // already holds under the exact same name instead of getting a new placeholder.
            boolean ethiopian = cfg.region != null && cfg.region.equalsIgnoreCase("ethiopia");
            boolean entryFound = false;

            if (ethiopian) {
                Bible legacy = ctx.findBibleExact(cfg.name);
                if (legacy != null) {
                    legacy.setInfo(cfg);
                    // Copies the subtitle back into the entry after setInfo, so the entry and the
                    // reused Bible end up with the same subtitle.
                    cfg.subtitle = legacy.getSubtitle();
                    list.add(legacy);
                    entryFound = true;
                }
            }

            if (!entryFound) {
                // Placeholder Bible with an empty list and the yescom source, carrying only the
                // entry's name, title and description.
                BibleMetadata metadata = new BibleMetadata(cfg.name, cfg.title, 1, "", "yescom", "", "", cfg.description);
                Bible bi = new Bible(cfg.name, "yescom", new ArrayList<>(), metadata, false);
                bi.setInfo(cfg);
                list.add(bi);
            }
        }

        // Insertion index for the app's Bibles; incrementing it keeps them at the front in their
        // own order, e.g. app Bibles X and Y go to index 0 and 1, ahead of every entry from the
        // first pass.
        int position = 0;
        // 2. Put the app's Bibles that aren't listed yet at the front
        for (Bible b : ctx.getBibles()) {
            boolean skipBible = false;
            for (Bible listed : list) {
                // Names match ignoring case, so an app Bible already reused in the first pass is
                // not listed twice.
                if (listed.getName().equalsIgnoreCase(b.getName())) {
                    skipBible = true;
                    break;
                }
            }
            if (skipBible) continue;

            list.add(position, b);
            position++;
        }

        if (skip) {
            return list;
        }


        boolean showHiddenVersions = App.Companion.getInstance().getPref().getBoolean(App.Companion.getPREF_SHOW_HIDDEN_BIBLE(), false);
        VersionConfig config = VersionConfig.get();

        // 3. Add presets from the version config that aren't listed yet
        for (VersionPreset preset : config.presets) {
            // Hidden presets are dropped unless the show-hidden preference is on; that preference
            // defaults to false.
            if (!showHiddenVersions && preset.hidden) continue;

            boolean keyTaken = false;
            for (BibleEntry cfg : modern) {
                // A preset whose key equals any repository entry's key is skipped, because every
                // entry was already turned into a Bible in the first pass.
                if (cfg.key != null && cfg.key.equals(preset.key)) {
                    keyTaken = true;
                    break;
                }
            }
            if (keyTaken) continue;

            boolean alreadyPresent = false;
            // prevent duplicate Ethiopians
            if (preset.region.equalsIgnoreCase("ethiopia")) {
                Bible existing = ctx.findBibleExact(preset.name);
                if (existing != null) {
                    alreadyPresent = true;
                }
            }
            if (alreadyPresent) continue;

            BibleMetadata metadata = new BibleMetadata(preset.name, preset.title, 1, "", "yescom", "", "", preset.description);
            Bible bi = new Bible(preset.name, "yescom", new ArrayList<>(), metadata, false);
            // Preset-based Bibles get their data through setExtra, while entry-based ones use
            // setInfo.
            bi.setExtra(preset);
            list.add(bi);
        }

        return list;
    }

    public static List<Bible> getAvailableBibles() {
        List<BibleEntry> modern = new ArrayList<>();
        List<Bible> list = new ArrayList<>();
        BibleRepository repo = App.Companion.getInstance().getRepository();

        for (BibleEntry cfg : repo.getEntries()) {
            if (cfg.isInstalled() && cfg.isEnabled()) {
                modern.add(cfg);
            }
        }

        // Ascending by order, so an entry with order 1 comes before one with order 3.
        Collections.sort(modern, (o1, o2) -> o1.order - o2.order);


        for (BibleEntry cfg : modern) {
            // Unlike getBibles, the metadata description is left empty here.
            BibleMetadata metadata = new BibleMetadata(cfg.name, cfg.title, 1, "", "yescom", "", "", "");
            Bible bi = new Bible(cfg.name, "yescom", new ArrayList<>(), metadata, false);
            bi.setInfo(cfg);
            list.add(bi);
        }
        return list;
    }

    public static BibleRepository getRepository() {
        return App.Companion.getInstance().getRepository();
    }

}
