#!/usr/bin/env python3
# Builds src/main/assets/bible: a zip whose only entry, "profile", is the SQLite
# database made from data/bible-db.sql (App.initStrongsDatabase extracts it).
# Run from anywhere: python3 scripts/make-bible-db.py
import os
import sqlite3
import tempfile
import zipfile

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
sql_file = os.path.join(base, "data", "bible-db.sql")
zip_file = os.path.join(base, "src", "main", "assets", "bible")

with tempfile.TemporaryDirectory() as tmp:
    db_file = os.path.join(tmp, "profile")
    connection = sqlite3.connect(db_file)
    with open(sql_file, encoding="utf-8") as f:
        connection.executescript(f.read())
    connection.commit()
    connection.execute("VACUUM")
    connection.close()

    os.makedirs(os.path.dirname(zip_file), exist_ok=True)
    # A fixed entry date keeps the zip the same from one build to the next.
    entry = zipfile.ZipInfo("profile", date_time=(2020, 1, 1, 0, 0, 0))
    entry.compress_type = zipfile.ZIP_DEFLATED
    with open(db_file, "rb") as f, zipfile.ZipFile(zip_file, "w") as z:
        z.writestr(entry, f.read())

print("wrote " + zip_file)
