/*
 * Reads a plan file whole and parses it with ReadingProgress.parsePlan for its title and day
 * count. It then stores those values together with the raw bytes: add creates the repository
 * entry, and update rewrites it.
 */
package com.raltetra.bible.model

import com.raltetra.bible.App
import java.io.Reader

/** Stores plan files (assets rp/) in the repository under their file name. */
object ReadingPlanImporter {
    fun add(reader: Reader, name: String) {
        // The same UTF-8 bytes are both parsed and stored.
        val data = reader.use { it.readText() }.toByteArray(Charsets.UTF_8)
        val plan = ReadingProgress.parsePlan(data.inputStream(), name)
        App.instance.getRepository()!!.addPlan(name, plan.record.title, plan.record.dayCount, data)
    }

    fun update(reader: Reader, name: String) {
        val data = reader.use { it.readText() }.toByteArray(Charsets.UTF_8)
        val plan = ReadingProgress.parsePlan(data.inputStream(), name)
        App.instance.getRepository()!!.updatePlan(name, plan.record.title, plan.record.dayCount, data)
    }
}
