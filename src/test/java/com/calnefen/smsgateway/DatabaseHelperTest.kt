/*
 * Robolectric tests of DatabaseHelper, each run after activate(): the per-plan ticket cap, popping
 * tickets from several threads, unique sale references, and the upgrade of a hand-built
 * version-one file to version 6.
 */
package com.calnefen.smsgateway

import android.database.sqlite.SQLiteDatabase
import java.util.Collections
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseHelperTest {
    @Before
    fun setUp() = activate()

    @Test
    fun eachPlanAndZoneHoldsThirtyTicketsAtMostAndDuplicatesAreCounted() {
        val db = DatabaseHelper(context)
        val codes = (1..35).map { "C$it" }
        // Pairs read as added then duplicates: 35 codes add only 30, one more code is refused with
        // 0 to 0, zone WZ-OTHER gets its own 30, and D1 twice plus a blank adds 1 with 1
        // duplicate.
        assertEquals(30 to 0, db.addTickets("24h", codes))
        assertEquals(0 to 0, db.addTickets("24h", listOf("C99")))
        assertEquals(30 to 0, db.addTickets("24h", codes, "WZ-OTHER"))
        assertEquals(1 to 1, db.addTickets("7j", listOf("D1", "D1", " ")))
        // Counts cover only the active zone, so the 30 tickets of WZ-OTHER are left out.
        assertEquals(mapOf("24h" to 30, "7j" to 1), db.getAllAvailableCounts())
    }

    @Test
    fun popAvailableTicketNeverGivesOneCodeTwice() {
        val db = DatabaseHelper(context)
        db.addTickets("24h", (1..20).map { "P$it" })
        val got = Collections.synchronizedList(mutableListOf<String?>())
        (1..4).map { thread { repeat(6) { got.add(db.popAvailableTicket("24h")) } } }.forEach { it.join() }
        assertEquals(20, got.filterNotNull().toSet().size)
        assertEquals(4, got.count { it == null })
    }

    @Test
    fun aReferenceIsRecordedOnceButSalesWithoutOneAllAre() {
        val db = DatabaseHelper(context)
        // A repeated non-empty reference is refused, while empty references never block each
        // other.
        assertEquals(listOf(true, false, true, true), listOf("R-1", "R-1", "", "").map { db.recordSale("+224620000001", 5000.0, "24h", "T-$it", it) })
    }

    private fun columns(db: SQLiteDatabase, table: String) =
        db.rawQuery("PRAGMA table_info($table)", null).use { c -> generateSequence { if (c.moveToNext()) c.getString(1) else null }.toSet() }

    @Test
    fun aVersionOneDatabaseUpgradesToTheCurrentSchemaAndZone() {
        val fresh = DatabaseHelper(context).writableDatabase
        // Expected columns are read from a freshly created database, so the check follows the
        // current schema without listing it.
        val expected = listOf("tickets", "sales").associateWith { columns(fresh, it) }
        fresh.close()
        context.deleteDatabase("calnefen_gateway.db")

        // The version-one tables are built by hand with one ticket and one sale, then marked
        // version 1 so opening the helper runs the upgrade.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("calnefen_gateway.db"), null).use { v1 ->
            v1.execSQL("CREATE TABLE tickets (id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT NOT NULL UNIQUE, plan TEXT NOT NULL, status TEXT NOT NULL DEFAULT 'AVAILABLE')")
            v1.execSQL("CREATE TABLE sales (id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT NOT NULL, amount REAL NOT NULL, plan TEXT NOT NULL, ticket_code TEXT NOT NULL, om_reference TEXT, timestamp INTEGER NOT NULL)")
            v1.execSQL("INSERT INTO tickets (code, plan) VALUES ('OLD-1', '24h')")
            v1.execSQL("INSERT INTO sales (phone, amount, plan, ticket_code, om_reference, timestamp) VALUES ('+224620000001', 5000, '24h', 'OLD-0', 'REF-OLD', 1)")
            v1.version = 1
        }

        val helper = DatabaseHelper(context)
        val db = helper.writableDatabase
        assertEquals(6, db.version)
        expected.forEach { (table, cols) -> assertEquals(cols, columns(db, table)) }
        assertEquals("WZ-TEST1", db.rawQuery("SELECT zone_code FROM tickets WHERE code = 'OLD-1'", null).use { it.moveToFirst(); it.getString(0) })
        // After the upgrade the old ticket belongs to zone WZ-TEST1 and is still sellable, the old
        // sale reads as SENT and counts as already synced, and a vendor with PIN 1234 exists.
        val sale = helper.getRecentSales(zone = "").single()
        assertEquals("SENT" to "ORANGE_MONEY", sale.smsStatus to sale.vendorName)
        assertTrue(helper.getUnsyncedSales().isEmpty())
        assertNotNull(helper.validateVendorPin("1234"))
        assertEquals("OLD-1", helper.popAvailableTicket("24h"))
    }
}
