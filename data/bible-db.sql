-- The database that ships zipped as the entry "profile" of src/main/assets/bible.
-- Built by scripts/make-bible-db.py. All content is made up for the sample Bibles
-- under src/main/assets/bibles (Genesis 1-3, Exodus 1-2, Matthew 1-2, Mark 1-2).
-- An ari is (book << 16) | (chapter << 8) | verse, book 0-based over the whole
-- canon (Genesis 0, Exodus 1, Matthew 39, Mark 40).

-- BibleDatabase opens this file as version 1.
PRAGMA user_version = 1;

-- Daily verse (App.getRandomVerse): "book@chapter@verse", book 1-based (1-39 Old
-- Testament, 40 and up New Testament). It picks _id 1..730 at random, so every id
-- from 1 to 730 is filled by cycling through the references below.
CREATE TABLE verses (_id INTEGER PRIMARY KEY, verse TEXT);
CREATE TEMP TABLE daily (k INTEGER PRIMARY KEY, ref TEXT);
INSERT INTO daily (k, ref) VALUES
    (0, '1@1@1'), (1, '40@1@2'), (2, '1@2@3'), (3, '41@1@3'), (4, '2@1@4'),
    (5, '40@2@4'), (6, '1@3@2'), (7, '41@2@5'), (8, '2@2@1'), (9, '1@1@4');
WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 730)
INSERT INTO verses (_id, verse)
    SELECT i, (SELECT ref FROM daily WHERE k = (i - 1) % (SELECT count(*) FROM daily)) FROM n;

-- Strong's entries (StrongsActivity.search, BibleSearch): looked up by number
-- ('H' or 'G' and digits). In description, "KJV Usage::", "--" and "+" mark the
-- parts StrongsActivity.formatDescription lays out, and <strong>N</strong> links
-- another entry.
CREATE TABLE strongs2 (number TEXT PRIMARY KEY, lemma TEXT, xlit TEXT, pronounce TEXT, description TEXT);
INSERT INTO strongs2 (number, lemma, xlit, pronounce, description) VALUES
    ('H1', 'lumo', 'lumo', 'LOO-mo', 'A made-up sample word for a lamp; see <strong>H2</strong>. KJV Usage:: lamp, light -- sample lamp + a second sense'),
    ('H2', 'farun', 'farun', 'fah-ROON', 'A made-up sample word for a field; see <strong>H1</strong>. KJV Usage:: field -- sample field'),
    ('H3', 'welda', 'welda', 'WEL-dah', 'A made-up sample word for a well. KJV Usage:: well, spring -- sample well'),
    ('G1', 'odira', 'odira', 'oh-DEE-rah', 'A made-up sample word for a road; see <strong>G2</strong>. KJV Usage:: road, way -- sample road'),
    ('G2', 'panos', 'panos', 'PAH-nos', 'A made-up sample word for bread. KJV Usage:: bread -- sample bread + a loaf'),
    ('G3', 'stelo', 'stelo', 'STEH-lo', 'A made-up sample word for a star; see <strong>G1</strong>. KJV Usage:: star -- sample star');

-- Where each Strong's number occurs (StrongsActivity: strong_index like '%G1,%'):
-- strong_index lists the numbers of the verse, each followed by a comma.
-- They are the numbers in the verse text of the Strong's sample Bible, bibles/strongs
-- (written there as @[H1@]).
CREATE TABLE strongs_occ (ari INTEGER, strong_index TEXT);
INSERT INTO strongs_occ (ari, strong_index) VALUES
    ((0 << 16) | (1 << 8) | 1, 'H1,H2,'),
    ((0 << 16) | (1 << 8) | 4, 'H2,H3,'),
    ((1 << 16) | (1 << 8) | 2, 'H3,H1,'),
    ((39 << 16) | (1 << 8) | 1, 'G1,'),
    ((39 << 16) | (2 << 8) | 3, 'G1,G2,'),
    ((40 << 16) | (1 << 8) | 1, 'G3,');

-- Cross references (AnnotationQueries.queryIndex, VerseAdapter.buildXrefText): the
-- verse from_start..from_end refers to to_start..to_end (to_end 0: one verse);
-- rows of one verse are shown by weight, highest first.
CREATE TABLE indexr (from_start INTEGER, from_end INTEGER, to_start INTEGER, to_end INTEGER, weight INTEGER);
INSERT INTO indexr (from_start, from_end, to_start, to_end, weight) VALUES
    ((0 << 16) | (1 << 8) | 1, (0 << 16) | (1 << 8) | 1, (39 << 16) | (1 << 8) | 1, (39 << 16) | (1 << 8) | 2, 10),
    ((0 << 16) | (1 << 8) | 1, (0 << 16) | (1 << 8) | 1, (40 << 16) | (1 << 8) | 1, 0, 5),
    ((1 << 16) | (1 << 8) | 1, (1 << 16) | (1 << 8) | 1, (40 << 16) | (2 << 8) | 1, (40 << 16) | (2 << 8) | 3, 7),
    ((39 << 16) | (1 << 8) | 1, (39 << 16) | (1 << 8) | 1, (0 << 16) | (1 << 8) | 1, (0 << 16) | (1 << 8) | 3, 9);

-- Verses that have cross references (AnnotationQueries.countIndexEntries,
-- queryIndex with currentBibleMode): one row per from_end of indexr.
CREATE TABLE indexr_availablity (from_end INTEGER);
INSERT INTO indexr_availablity (from_end) SELECT DISTINCT from_end FROM indexr;
