package com.calnefen.smsgateway

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Created lazily, so no preferences are read until a zone is first needed.
     */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences("GatewayPrefs", Context.MODE_PRIVATE)
    }

    /**
     * Lit le code zone actif directement depuis les SharedPreferences.
     * Retourne "" si aucune zone n'est encore configurée.
     */
    fun getActiveZoneCode(): String {
        // Always returns a non-null, trimmed string, and an empty result means no zone is set.
        // This reads preferences rather than the database, so onUpgrade can call it while the
        // database is still being opened.
        return prefs.getString("zone_code", "")?.trim() ?: ""
    }

    companion object {
        private const val DATABASE_NAME = "calnefen_gateway.db"
        /**
         * Raising this needs a matching `oldVersion < N` block in onUpgrade. onCreate must produce
         * the same schema that the chain of migrations ends with.
         */
        private const val DATABASE_VERSION = 6

        // --- TICKETS ---
        const val TABLE_TICKETS = "tickets"
        const val COL_TICKET_ID = "id"
        const val COL_TICKET_CODE = "code"
        const val COL_TICKET_PLAN = "plan"
        const val COL_TICKET_STATUS = "status" // AVAILABLE, SOLD
        // v5: zone_code isole les tickets par cyber café / zone
        const val COL_TICKET_ZONE = "zone_code"

        // --- SALES ---
        const val TABLE_SALES = "sales"
        const val COL_SALE_ID = "id"
        const val COL_SALE_PHONE = "phone"
        const val COL_SALE_AMOUNT = "amount"
        const val COL_SALE_PLAN = "plan"
        const val COL_SALE_TICKET = "ticket_code"
        const val COL_SALE_REF = "om_reference"
        const val COL_SALE_VENDOR = "vendor_name" // v2 : Vendeur A / Vendeur B
        const val COL_SALE_TIMESTAMP = "timestamp"
        // v3 : statut SMS de la vente
        const val COL_SALE_SMS_STATUS = "sms_status"
        // v4 : synchronisation offline-first vers le cloud
        const val COL_SALE_SYNCED = "synced_cloud"   // 0 = en attente, 1 = synchronisé
        // v5 : zone_code isole les ventes par cyber café / zone
        const val COL_SALE_ZONE = "zone_code"

        // --- USERS/VENDORS (PINs) ---
        const val TABLE_VENDORS = "vendors"
        const val COL_VENDOR_ID = "id"
        const val COL_VENDOR_NAME = "name"   // e.g. "Vendeur A", "Vendeur B"
        const val COL_VENDOR_PIN = "pin"     // e.g. "1234", "5678"

        // --- SETTINGS (key-value) : brand_name, currency... ---
        const val TABLE_SETTINGS = "settings"
        const val COL_SETTING_KEY = "key"
        const val COL_SETTING_VALUE = "value"
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Table for Wi-Fi ticket codes
        // v5 : ajout zone_code pour isoler les tickets par cyber café / zone
        db.execSQL("""
            CREATE TABLE $TABLE_TICKETS (
                $COL_TICKET_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_TICKET_CODE TEXT NOT NULL,
                $COL_TICKET_PLAN TEXT NOT NULL,
                $COL_TICKET_STATUS TEXT NOT NULL DEFAULT 'AVAILABLE',
                $COL_TICKET_ZONE TEXT NOT NULL DEFAULT '',
                UNIQUE($COL_TICKET_CODE, $COL_TICKET_ZONE)
            );
        """.trimIndent())

        // Table for recording sales
        db.execSQL("""
            CREATE TABLE $TABLE_SALES (
                $COL_SALE_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_SALE_PHONE TEXT NOT NULL,
                $COL_SALE_AMOUNT REAL NOT NULL,
                $COL_SALE_PLAN TEXT NOT NULL,
                $COL_SALE_TICKET TEXT NOT NULL,
                $COL_SALE_REF TEXT,
                $COL_SALE_VENDOR TEXT NOT NULL DEFAULT 'ORANGE_MONEY',
                $COL_SALE_TIMESTAMP INTEGER NOT NULL,
                $COL_SALE_SMS_STATUS TEXT NOT NULL DEFAULT 'SENT',
                $COL_SALE_SYNCED INTEGER NOT NULL DEFAULT 1,
                $COL_SALE_ZONE TEXT NOT NULL DEFAULT '',
                UNIQUE($COL_SALE_REF, $COL_SALE_ZONE)
            );
        """.trimIndent())

        // Table for sub-vendors / PIN authentication
        db.execSQL("""
            CREATE TABLE $TABLE_VENDORS (
                $COL_VENDOR_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_VENDOR_NAME TEXT UNIQUE NOT NULL,
                $COL_VENDOR_PIN TEXT NOT NULL
            );
        """.trimIndent())

        // Table for local settings
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $TABLE_SETTINGS (
                $COL_SETTING_KEY TEXT PRIMARY KEY,
                $COL_SETTING_VALUE TEXT NOT NULL
            );
        """.trimIndent())

        // Default vendors
        db.execSQL("INSERT OR IGNORE INTO $TABLE_VENDORS ($COL_VENDOR_NAME, $COL_VENDOR_PIN) VALUES ('Vendeur A', '1234')")
        db.execSQL("INSERT OR IGNORE INTO $TABLE_VENDORS ($COL_VENDOR_NAME, $COL_VENDOR_PIN) VALUES ('Vendeur B', '5678')")

        // Default settings
        db.execSQL("INSERT OR IGNORE INTO $TABLE_SETTINGS ($COL_SETTING_KEY, $COL_SETTING_VALUE) VALUES ('brand_name', 'Wi-Fi Zone')")
        db.execSQL("INSERT OR IGNORE INTO $TABLE_SETTINGS ($COL_SETTING_KEY, $COL_SETTING_VALUE) VALUES ('currency', 'GNF')")
    }

    /**
     * Blocks are cumulative, so a database at version 1 runs every step in order. Each ADD COLUMN
     * is wrapped because the column may already exist.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Ajout de la colonne vendor_name si elle n'existe pas (migration v1 → v2)
        if (oldVersion < 2) {
            try {
                db.execSQL("ALTER TABLE $TABLE_SALES ADD COLUMN $COL_SALE_VENDOR TEXT NOT NULL DEFAULT 'ORANGE_MONEY'")
            } catch (_: Exception) { /* colonne déjà présente */ }
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS $TABLE_VENDORS (
                    $COL_VENDOR_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                    $COL_VENDOR_NAME TEXT UNIQUE NOT NULL,
                    $COL_VENDOR_PIN TEXT NOT NULL
                );
            """.trimIndent())
            db.execSQL("INSERT OR IGNORE INTO $TABLE_VENDORS ($COL_VENDOR_NAME, $COL_VENDOR_PIN) VALUES ('Vendeur A', '1234')")
            db.execSQL("INSERT OR IGNORE INTO $TABLE_VENDORS ($COL_VENDOR_NAME, $COL_VENDOR_PIN) VALUES ('Vendeur B', '5678')")
        }
        // Migration v2 → v3 : statut SMS
        // Les ventes existantes sont considérées comme SENT.
        if (oldVersion < 3) {
            try {
                db.execSQL("ALTER TABLE $TABLE_SALES ADD COLUMN $COL_SALE_SMS_STATUS TEXT NOT NULL DEFAULT 'SENT'")
            } catch (_: Exception) { /* colonne déjà présente */ }
        }
        // Migration v3 → v4 : synchronisation offline-first vers le cloud
        // Les ventes existantes sont considérées comme déjà synchronisées (synced_cloud=1).
        if (oldVersion < 4) {
            try {
                // Existing sales become synced. onCreate uses the same default, so rows inserted
                // without a value are not queued for sync.
                db.execSQL("ALTER TABLE $TABLE_SALES ADD COLUMN $COL_SALE_SYNCED INTEGER NOT NULL DEFAULT 1")
            } catch (_: Exception) { /* colonne déjà présente */ }
        }
        // Migration v4 → v5 : isolation des tickets et ventes par zone/cyber café
        // Les anciens enregistrements reçoivent zone_code = ''.
        if (oldVersion < 5) {
            try {
                db.execSQL("ALTER TABLE $TABLE_TICKETS ADD COLUMN $COL_TICKET_ZONE TEXT NOT NULL DEFAULT ''")
            } catch (_: Exception) { /* colonne déjà présente */ }
            try {
                db.execSQL("ALTER TABLE $TABLE_SALES ADD COLUMN $COL_SALE_ZONE TEXT NOT NULL DEFAULT ''")
            } catch (_: Exception) { /* colonne déjà présente */ }
        }
        // Migration v5 → v6 : recréation de la table des tickets.
        if (oldVersion < 6) {
            // Any failure in the rebuild falls through to the catch. The catch only assigns orphan
            // tickets in the existing table to the active zone, and does nothing if no zone is
            // set.
            try {
                // --- TICKETS ---
                // Nouvelle table qui recevra les tickets existants
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS tickets_v6 (
                        $COL_TICKET_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                        $COL_TICKET_CODE TEXT NOT NULL,
                        $COL_TICKET_PLAN TEXT NOT NULL,
                        $COL_TICKET_STATUS TEXT NOT NULL DEFAULT 'AVAILABLE',
                        $COL_TICKET_ZONE TEXT NOT NULL DEFAULT '',
                        UNIQUE($COL_TICKET_CODE, $COL_TICKET_ZONE)
                    )
                """.trimIndent())
                // Copier les données existantes avec la zone actuelle (ou '' si introuvable)
                val activeZone = getActiveZoneCode()
                // Rows with an empty or NULL zone take the active zone, and other rows keep their
                // own. INSERT OR IGNORE drops any row that would repeat a (code, zone) pair. For
                // example, with active zone 'Z1', the rows ('ABC','') and ('ABC','Z1') collapse
                // into a single row. Ids are not copied, so every ticket gets a new id.
                db.execSQL("""
                    INSERT OR IGNORE INTO tickets_v6 ($COL_TICKET_CODE, $COL_TICKET_PLAN, $COL_TICKET_STATUS, $COL_TICKET_ZONE)
                    SELECT $COL_TICKET_CODE, $COL_TICKET_PLAN, $COL_TICKET_STATUS,
                           CASE WHEN ($COL_TICKET_ZONE IS NULL OR $COL_TICKET_ZONE = '') THEN ? ELSE $COL_TICKET_ZONE END
                    FROM $TABLE_TICKETS
                """.trimIndent(), arrayOf(activeZone))
                // The old table has to be dropped before the rename, because the rename needs the
                // name tickets to be free.
                db.execSQL("DROP TABLE IF EXISTS $TABLE_TICKETS")
                db.execSQL("ALTER TABLE tickets_v6 RENAME TO $TABLE_TICKETS")
            } catch (_: Exception) {
                // Si la migration échoue, au moins mettre à jour les tickets orphelins
                // avec la zone actuelle pour qu'ils soient visibles
                try {
                    val zone = getActiveZoneCode()
                    if (zone.isNotEmpty()) {
                        db.execSQL("UPDATE $TABLE_TICKETS SET $COL_TICKET_ZONE = ? WHERE $COL_TICKET_ZONE = '' OR $COL_TICKET_ZONE IS NULL", arrayOf(zone))
                    }
                } catch (_: Exception) { /* ignore */ }
            }
        }
    }

    // --- TICKET MANAGEMENT METHODS ---

    /**
     * Add an array of ticket codes to the database for a specific plan and zone.
     * Enforces a strict maximum of 30 tickets per PLAN PER ZONE.
     * @param zone  code zone/cyber café. Par défaut, la zone active depuis les prefs.
     */
    fun addTickets(plan: String, codes: List<String>, zone: String = getActiveZoneCode()): Pair<Int, Int> {
        val db = this.writableDatabase
        // The count is taken before the transaction and includes orphan tickets when a zone is
        // given. For example, with 25 available and 10 codes passed in, at most 5 are inserted and
        // the remaining codes are neither inserted nor counted.
        val currentCount = getAvailableCount(plan, zone)

        if (currentCount >= 30) {
            return Pair(0, 0) // 0 ajouté, 0 dupliqué
        }

        val availableSpace = 30 - currentCount
        var successCount = 0
        var duplicatesCount = 0

        // All inserts in the batch commit together, or none do if an exception escapes.
        db.beginTransaction()
        try {
            for (code in codes) {
                // Blank codes are skipped without using up any of the free space.
                if (successCount >= availableSpace) break
                val cleanCode = code.trim()
                if (cleanCode.isEmpty()) continue

                val values = ContentValues().apply {
                    put(COL_TICKET_CODE, cleanCode)
                    put(COL_TICKET_PLAN, plan)
                    put(COL_TICKET_STATUS, "AVAILABLE")
                    put(COL_TICKET_ZONE, zone)
                }
                // Only an insert that returns -1 is counted in the second value of the pair.
                val row = db.insertWithOnConflict(TABLE_TICKETS, null, values, SQLiteDatabase.CONFLICT_IGNORE)
                if (row != -1L) {
                    successCount++
                } else {
                    duplicatesCount++
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return Pair(successCount, duplicatesCount)
    }

    /**
     * Safeguard to strictly enforce max book limit of [maxAllowed] tickets per PLAN per ZONE.
     * @param zone  code zone/cyber café. Par défaut, la zone active ; si vide, sans filtre zone.
     */
    fun trimExcessAvailableTickets(plan: String, maxAllowed: Int = 30, zone: String = getActiveZoneCode()): Int {
        // Uses the same zone rule as getAvailableCount, so the count and the delete look at the
        // same rows.
        val currentCount = getAvailableCount(plan, zone)
        if (currentCount <= maxAllowed) return 0

        val toDeleteCount = currentCount - maxAllowed
        val db = this.writableDatabase
        if (zone.isNotEmpty()) {
            // Deletes the highest ids first, which keeps the oldest tickets. For example, with 34
            // available and a maximum of 30, the four newest rows are removed.
            db.execSQL(
                "DELETE FROM $TABLE_TICKETS WHERE $COL_TICKET_ID IN " +
                "(SELECT $COL_TICKET_ID FROM $TABLE_TICKETS " +
                "WHERE $COL_TICKET_PLAN = ? AND $COL_TICKET_STATUS = 'AVAILABLE' " +
                "AND ($COL_TICKET_ZONE = ? OR $COL_TICKET_ZONE = '' OR $COL_TICKET_ZONE IS NULL) " +
                "ORDER BY $COL_TICKET_ID DESC LIMIT ?)",
                arrayOf(plan, zone, toDeleteCount.toString())
            )
        } else {
            db.execSQL(
                "DELETE FROM $TABLE_TICKETS WHERE $COL_TICKET_ID IN " +
                "(SELECT $COL_TICKET_ID FROM $TABLE_TICKETS " +
                "WHERE $COL_TICKET_PLAN = ? AND $COL_TICKET_STATUS = 'AVAILABLE' " +
                "ORDER BY $COL_TICKET_ID DESC LIMIT ?)",
                arrayOf(plan, toDeleteCount.toString())
            )
        }
        // The returned value is the computed excess, not the number of rows the DELETE reported.
        return toDeleteCount
    }

    /**
     * Get currently available count for a specific plan in a specific zone.
     * @param zone  code zone active ; si vide, compte sans filtre zone.
     */
    fun getAvailableCount(plan: String, zone: String = getActiveZoneCode()): Int {
        val db = this.readableDatabase
        val query = if (zone.isNotEmpty())
            "SELECT COUNT(*) FROM $TABLE_TICKETS WHERE $COL_TICKET_PLAN = ? AND $COL_TICKET_STATUS = 'AVAILABLE' " +
            "AND ($COL_TICKET_ZONE = ? OR $COL_TICKET_ZONE = '' OR $COL_TICKET_ZONE IS NULL)"
        else
            "SELECT COUNT(*) FROM $TABLE_TICKETS WHERE $COL_TICKET_PLAN = ? AND $COL_TICKET_STATUS = 'AVAILABLE'"
        val cursor = db.rawQuery(query, if (zone.isNotEmpty()) arrayOf(plan, zone) else arrayOf(plan))
        var count = 0
        if (cursor.moveToFirst()) count = cursor.getInt(0)
        cursor.close()
        return count
    }

    /**
     * Get available counts for all plans at once (capped at 30; excess tickets are trimmed).
     * @param zone  code zone active ; si vide, compte toutes zones confondues.
     */
    fun getAllAvailableCounts(zone: String = getActiveZoneCode()): Map<String, Int> {
        val db = this.readableDatabase
        val counts = mutableMapOf<String, Int>()

        val query = if (zone.isNotEmpty())
            "SELECT $COL_TICKET_PLAN, COUNT(*) FROM $TABLE_TICKETS " +
            "WHERE $COL_TICKET_STATUS = 'AVAILABLE' " +
            "AND ($COL_TICKET_ZONE = ? OR $COL_TICKET_ZONE = '' OR $COL_TICKET_ZONE IS NULL) " +
            "GROUP BY $COL_TICKET_PLAN"
        else
            "SELECT $COL_TICKET_PLAN, COUNT(*) FROM $TABLE_TICKETS " +
            "WHERE $COL_TICKET_STATUS = 'AVAILABLE' GROUP BY $COL_TICKET_PLAN"

        // rawQuery takes null selection args when the query has no placeholder.
        val cursor = db.rawQuery(query, if (zone.isNotEmpty()) arrayOf(zone) else null)
        val overflowPlans = mutableListOf<String>()
        while (cursor.moveToNext()) {
            val plan = cursor.getString(0)
            val count = cursor.getInt(1)
            // The returned count is capped at 30, which matches the state after the trim below.
            counts[plan] = minOf(30, count)
            if (count > 30) overflowPlans.add(plan)
        }
        cursor.close()

        // This read method also writes: each plan above 30 is trimmed after the cursor has been
        // closed.
        for (p in overflowPlans) trimExcessAvailableTickets(p, 30, zone)
        return counts
    }

    /** Supprime tous les tickets disponibles pour la zone active. */
    fun clearAllAvailableTickets(zone: String = getActiveZoneCode()): Int {
        val db = this.writableDatabase
        return if (zone.isNotEmpty())
            db.delete(TABLE_TICKETS,
                "$COL_TICKET_STATUS = 'AVAILABLE' AND ($COL_TICKET_ZONE = ? OR $COL_TICKET_ZONE = '' OR $COL_TICKET_ZONE IS NULL)",
                arrayOf(zone))
        else
            db.delete(TABLE_TICKETS, "$COL_TICKET_STATUS = 'AVAILABLE'", null)
    }

    /** Réinitialise complètement la base pour la zone active. */
    fun clearAllData(zone: String = getActiveZoneCode()): Int {
        val db = this.writableDatabase
        val deletedTickets: Int
        val deletedSales: Int
        if (zone.isNotEmpty()) {
            // With a zone, orphan tickets and sales are deleted too. With no zone, every row is
            // deleted. Vendors and settings are never touched. Returns tickets plus sales deleted.
            deletedTickets = db.delete(TABLE_TICKETS,
                "$COL_TICKET_ZONE = ? OR $COL_TICKET_ZONE = '' OR $COL_TICKET_ZONE IS NULL", arrayOf(zone))
            deletedSales = db.delete(TABLE_SALES,
                "$COL_SALE_ZONE = ? OR $COL_SALE_ZONE = '' OR $COL_SALE_ZONE IS NULL", arrayOf(zone))
        } else {
            deletedTickets = db.delete(TABLE_TICKETS, null, null)
            deletedSales = db.delete(TABLE_SALES, null, null)
        }
        return deletedTickets + deletedSales
    }

    /**
     * Assign orphan tickets (zone_code = '' or NULL) to current zone.
     */
    fun fixOrphanTickets(zone: String) {
        // An empty zone does nothing, and any SQL error is swallowed.
        if (zone.isEmpty()) return
        try {
            val db = writableDatabase
            db.execSQL(
                "UPDATE $TABLE_TICKETS SET $COL_TICKET_ZONE = ? WHERE $COL_TICKET_ZONE = '' OR $COL_TICKET_ZONE IS NULL",
                arrayOf(zone)
            )
            // Also fix orphan sales
            db.execSQL(
                "UPDATE $TABLE_SALES SET $COL_SALE_ZONE = ? WHERE $COL_SALE_ZONE = '' OR $COL_SALE_ZONE IS NULL",
                arrayOf(zone)
            )
        } catch (_: Exception) {}
    }

    /**
     * Retrieves an available ticket for a specific plan and zone, and immediately marks it as SOLD.
     * @param zone  code zone active; si vide, cherche sans filtre zone.
     */
    @Synchronized
    fun popAvailableTicket(plan: String, zone: String = getActiveZoneCode()): String? {
        // @Synchronized on this helper, together with the transaction, keeps the SELECT and the
        // SOLD update together. Two callers on the same instance therefore never receive the same
        // code. Returns null when no ticket matches.
        val db = this.writableDatabase
        db.beginTransaction()
        var code: String? = null
        try {
            // A non-empty zone also matches orphan rows whose zone is '' or NULL, so tickets from
            // before zones existed can still be sold. There is no ORDER BY, so SQL does not define
            // which matching ticket is chosen.
            val query = if (zone.isNotEmpty())
                "SELECT $COL_TICKET_ID, $COL_TICKET_CODE FROM $TABLE_TICKETS " +
                "WHERE $COL_TICKET_PLAN = ? AND $COL_TICKET_STATUS = 'AVAILABLE' " +
                "AND ($COL_TICKET_ZONE = ? OR $COL_TICKET_ZONE = '' OR $COL_TICKET_ZONE IS NULL) LIMIT 1"
            else
                "SELECT $COL_TICKET_ID, $COL_TICKET_CODE FROM $TABLE_TICKETS " +
                "WHERE $COL_TICKET_PLAN = ? AND $COL_TICKET_STATUS = 'AVAILABLE' LIMIT 1"
            val cursor = db.rawQuery(query, if (zone.isNotEmpty()) arrayOf(plan, zone) else arrayOf(plan))
            if (cursor.moveToFirst()) {
                val id = cursor.getLong(0)
                code = cursor.getString(1)
                val updateValues = ContentValues().apply {
                    put(COL_TICKET_STATUS, "SOLD")
                }
                db.update(TABLE_TICKETS, updateValues, "$COL_TICKET_ID = ?", arrayOf(id.toString()))
            }
            cursor.close()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return code
    }

    // --- SALES RECORD METHODS ---

    /**
     * Check if the transaction reference has already been successfully processed
     */
    fun isReferenceProcessed(reference: String): Boolean {
        // An empty reference never counts as processed. The lookup ignores zone, even though
        // uniqueness in the sales table is per (reference, zone).
        if (reference.isEmpty()) return false
        val db = this.readableDatabase
        val cursor = db.rawQuery(
            "SELECT COUNT(*) FROM $TABLE_SALES WHERE $COL_SALE_REF = ?",
            arrayOf(reference)
        )
        var exists = false
        if (cursor.moveToFirst()) {
            exists = cursor.getInt(0) > 0
        }
        cursor.close()
        return exists
    }

    /**
     * Record a successful sale
     */
    fun recordSale(
        phone: String,
        amount: Double,
        plan: String,
        ticketCode: String,
        reference: String,
        vendorName: String = "ORANGE_MONEY",
        smsStatus: String = "PENDING",
        syncedCloud: Int = 1,
        zone: String = getActiveZoneCode()
    ): Boolean {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(COL_SALE_PHONE, phone)
            put(COL_SALE_AMOUNT, amount)
            put(COL_SALE_PLAN, plan)
            put(COL_SALE_TICKET, ticketCode)
            if (reference.isEmpty()) putNull(COL_SALE_REF) else put(COL_SALE_REF, reference)
            put(COL_SALE_VENDOR, vendorName)
            put(COL_SALE_TIMESTAMP, System.currentTimeMillis())
            put(COL_SALE_SMS_STATUS, smsStatus)
            put(COL_SALE_SYNCED, syncedCloud)
            put(COL_SALE_ZONE, zone)
        }
        // insert returns -1 when (reference, zone) already exists, so recording the same reference
        // twice in one zone gives false. An empty reference is stored as NULL, which never clashes.
        val rowId = db.insert(TABLE_SALES, null, values)
        return rowId != -1L
    }

    /**
     * Retourne les ventes non encore synchronisées vers le cloud (synced_cloud = 0),
     * les plus anciennes d'abord.
     */
    fun getUnsyncedSales(limit: Int = 50): List<SaleRecord> {
        val list = mutableListOf<SaleRecord>()
        val db = this.readableDatabase
        val cursor = db.rawQuery(
            "SELECT $COL_SALE_PHONE, $COL_SALE_AMOUNT, $COL_SALE_PLAN, $COL_SALE_TICKET, " +
            "$COL_SALE_REF, $COL_SALE_VENDOR, $COL_SALE_TIMESTAMP, $COL_SALE_SMS_STATUS, $COL_SALE_ID " +
            "FROM $TABLE_SALES WHERE $COL_SALE_SYNCED = 0 ORDER BY $COL_SALE_TIMESTAMP ASC LIMIT $limit",
            null
        )
        while (cursor.moveToNext()) {
            list.add(
                SaleRecord(
                    phone = cursor.getString(0),
                    amount = cursor.getDouble(1),
                    plan = cursor.getString(2),
                    ticketCode = cursor.getString(3),
                    omReference = cursor.getString(4) ?: "",
                    vendorName = cursor.getString(5) ?: "ORANGE_MONEY",
                    timestamp = cursor.getLong(6),
                    smsStatus = cursor.getString(7) ?: "SENT",
                    localId = cursor.getLong(8)
                )
            )
        }
        cursor.close()
        return list
    }

    /**
     * Marque des ventes comme synchronisées dans le cloud (synced_cloud = 1).
     * @param saleIds liste des IDs primaires locaux (COL_SALE_ID) à marquer.
     */
    fun markSalesAsSynced(saleIds: List<Long>) {
        // Returning early on an empty list avoids building the invalid SQL "IN ()".
        if (saleIds.isEmpty()) return
        val db = this.writableDatabase
        val ids = saleIds.joinToString(",")
        db.execSQL(
            "UPDATE $TABLE_SALES SET $COL_SALE_SYNCED = 1 WHERE $COL_SALE_ID IN ($ids)"
        )
    }

    /**
     * Met à jour le statut SMS des ventes portant ce code ticket.
     */
    fun updateSaleSmsStatus(ticketCode: String, newStatus: String): Boolean {
        return try {
            val db = this.writableDatabase
            val values = ContentValues().apply { put(COL_SALE_SMS_STATUS, newStatus) }
            // Every sale carrying this ticket code is updated, whatever its zone. Returns false
            // when no row matched or when an error was thrown.
            val rows = db.update(TABLE_SALES, values, "$COL_SALE_TICKET = ?", arrayOf(ticketCode))
            rows > 0
        } catch (_: Exception) { false }
    }

    /** Retourne le statut SMS actuellement enregistré pour un ticket, ou null si inconnu. */
    fun getSaleSmsStatus(ticketCode: String): String? {
        return try {
            val db = this.readableDatabase
            val cursor = db.rawQuery(
                "SELECT $COL_SALE_SMS_STATUS FROM $TABLE_SALES WHERE $COL_SALE_TICKET = ? LIMIT 1",
                arrayOf(ticketCode)
            )
            val status = if (cursor.moveToFirst()) cursor.getString(0) else null
            cursor.close()
            status
        } catch (_: Exception) { null }
    }

    /** Get recent sales history filtered by zone */
    fun getRecentSales(limit: Int = 30, zone: String = getActiveZoneCode()): List<SaleRecord> {
        val list = mutableListOf<SaleRecord>()
        val db = this.readableDatabase
        val query = if (zone.isNotEmpty())
            "SELECT $COL_SALE_PHONE, $COL_SALE_AMOUNT, $COL_SALE_PLAN, $COL_SALE_TICKET, " +
            "$COL_SALE_REF, $COL_SALE_VENDOR, $COL_SALE_TIMESTAMP, $COL_SALE_SMS_STATUS " +
            "FROM $TABLE_SALES WHERE $COL_SALE_ZONE = ? ORDER BY $COL_SALE_TIMESTAMP DESC LIMIT $limit"
        else
            "SELECT $COL_SALE_PHONE, $COL_SALE_AMOUNT, $COL_SALE_PLAN, $COL_SALE_TICKET, " +
            "$COL_SALE_REF, $COL_SALE_VENDOR, $COL_SALE_TIMESTAMP, $COL_SALE_SMS_STATUS " +
            "FROM $TABLE_SALES ORDER BY $COL_SALE_TIMESTAMP DESC LIMIT $limit"
        val cursor = db.rawQuery(query, if (zone.isNotEmpty()) arrayOf(zone) else null)
        while (cursor.moveToNext()) {
            list.add(
                SaleRecord(
                    phone = cursor.getString(0),
                    amount = cursor.getDouble(1),
                    plan = cursor.getString(2),
                    ticketCode = cursor.getString(3),
                    omReference = cursor.getString(4) ?: "",
                    vendorName = cursor.getString(5) ?: "ORANGE_MONEY",
                    timestamp = cursor.getLong(6),
                    smsStatus = cursor.getString(7) ?: "SENT"
                )
            )
        }
        cursor.close()
        return list
    }

    fun getRecentSalesByVendor(vendorName: String, limit: Int = 30): List<SaleRecord> {
        val list = mutableListOf<SaleRecord>()
        val db = this.readableDatabase
        val cursor = db.rawQuery(
            "SELECT $COL_SALE_PHONE, $COL_SALE_AMOUNT, $COL_SALE_PLAN, $COL_SALE_TICKET, " +
            "$COL_SALE_REF, $COL_SALE_VENDOR, $COL_SALE_TIMESTAMP, $COL_SALE_SMS_STATUS " +
            "FROM $TABLE_SALES WHERE $COL_SALE_VENDOR = ? ORDER BY $COL_SALE_TIMESTAMP DESC LIMIT $limit",
            arrayOf(vendorName)
        )
        while (cursor.moveToNext()) {
            list.add(
                SaleRecord(
                    phone = cursor.getString(0),
                    amount = cursor.getDouble(1),
                    plan = cursor.getString(2),
                    ticketCode = cursor.getString(3),
                    omReference = cursor.getString(4) ?: "",
                    vendorName = cursor.getString(5) ?: vendorName,
                    timestamp = cursor.getLong(6),
                    smsStatus = cursor.getString(7) ?: "SENT"
                )
            )
        }
        cursor.close()
        return list
    }

    // --- VENDORS / PIN METHODS ---

    fun validateVendorPin(pin: String): VendorModel? {
        val db = this.readableDatabase
        val cursor = db.rawQuery(
            "SELECT $COL_VENDOR_ID, $COL_VENDOR_NAME, $COL_VENDOR_PIN FROM $TABLE_VENDORS WHERE $COL_VENDOR_PIN = ?",
            arrayOf(pin.trim())
        )
        var vendor: VendorModel? = null
        if (cursor.moveToFirst()) {
            vendor = VendorModel(
                id = cursor.getLong(0),
                name = cursor.getString(1),
                pin = cursor.getString(2)
            )
        }
        cursor.close()
        return vendor
    }

    fun getAllVendors(): List<VendorModel> {
        val list = mutableListOf<VendorModel>()
        val db = this.readableDatabase
        val cursor = db.rawQuery("SELECT $COL_VENDOR_ID, $COL_VENDOR_NAME, $COL_VENDOR_PIN FROM $TABLE_VENDORS ORDER BY $COL_VENDOR_NAME ASC", null)
        while (cursor.moveToNext()) {
            list.add(VendorModel(cursor.getLong(0), cursor.getString(1), cursor.getString(2)))
        }
        cursor.close()
        return list
    }

    fun addVendor(name: String, pin: String): Boolean {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(COL_VENDOR_NAME, name.trim())
            put(COL_VENDOR_PIN, pin.trim())
        }
        // The vendor name is unique. REPLACE deletes the existing row with that name and inserts a
        // new one with a new id and the new PIN.
        val row = db.insertWithOnConflict(TABLE_VENDORS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        return row != -1L
    }

    // --- LOCAL SETTINGS ---

    fun setSetting(key: String, value: String) {
        val db = this.writableDatabase
        // The settings table is created only in onCreate, never in onUpgrade. This line creates it
        // on databases that were upgraded from an earlier version.
        db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_SETTINGS (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        val values = ContentValues().apply {
            put(COL_SETTING_KEY, key.trim())
            put(COL_SETTING_VALUE, value.trim())
        }
        db.insertWithOnConflict(TABLE_SETTINGS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getSetting(key: String, defaultVal: String = ""): String {
        return try {
            val db = this.readableDatabase
            val cursor = db.rawQuery(
                "SELECT $COL_SETTING_VALUE FROM $TABLE_SETTINGS WHERE $COL_SETTING_KEY = ?",
                arrayOf(key)
            )
            // A missing key, a missing table or any other error returns defaultVal.
            val result = if (cursor.moveToFirst()) cursor.getString(0) else defaultVal
            cursor.close()
            result
        } catch (_: Exception) { defaultVal }
    }

}
