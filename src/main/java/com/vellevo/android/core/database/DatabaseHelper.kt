/*
 * Serves the bundled fish data from a SQLite file that OpenHelper creates and fills from the
 * companion's lists when the file is first opened. Every query goes through read, which runs raw
 * SQL on the database and maps each cursor row with a lambda. fishes and fish mark each Fish as
 * owned by checking its pack id against InventoryManager.ownedPacks, so results depend on the
 * purchases stored at call time.
 */
package com.vellevo.android.core.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.fishes.lib.app.data.Category
import com.fishes.lib.app.data.Fish
import com.vellevo.android.core.MpFishApplication
import com.vellevo.android.core.billing.InventoryManager

/** The fish database shipped with the app: categories, packs and species with their seasons. */
class DatabaseHelper {
    private var helper: OpenHelper? = null

    private val database: SQLiteDatabase
        get() {
            val application = MpFishApplication.instance
            // The comparison is by identity: the helper is rebuilt only when
            // MpFishApplication.instance is a different object from the context it was built with.
            if (helper?.context !== application) {
                helper = OpenHelper(application)
            }
            // The first access creates and fills the file through onCreate; later accesses get the
            // helper's already open database.
            return helper!!.readableDatabase
        }

    /**
     * Category ids run from 1 in CATEGORIES order.
     */
    fun categories(): List<Category> =
        read("SELECT id, name FROM categories ORDER BY id", emptyArray()) { Category(it.getInt(0), it.getString(1)) }

    /**
     * The base pack is stored with id 0 and an empty sku, so it never appears here;
     * InventoryManager.ownedPacks adds BASE_PACK back as always owned.
     */
    fun packs(): List<InventoryManager.Pack> =
        read("SELECT id, sku, name FROM packs WHERE sku <> '' ORDER BY id", emptyArray()) {
            InventoryManager.Pack(it.getLong(0), it.getString(1), it.getString(2))
        }

    /** The fishes of a category (0: all), or those whose name contains the filter. */
    fun fishes(context: Context, category: Int, filter: String?): List<Fish> {
        val owned = InventoryManager.ownedPacks(context)
        // A non-blank filter takes precedence and the category is ignored. The filter matches a
        // substring of either name, e.g. "trout" finds Brown trout.
        return if (!filter.isNullOrBlank()) {
            fishes(owned, "name LIKE ? OR scientific_name LIKE ?", arrayOf("%$filter%", "%$filter%"))
        } else if (category != 0) {
            fishes(owned, "category_id = ?", arrayOf(category.toString()))
        } else {
            // "1 = 1" gives the shared query a WHERE clause that matches every row.
            fishes(owned, "1 = 1", emptyArray())
        }
    }

    /**
     * Looks up a single fish by row id; returns null when no row has that id.
     */
    fun fish(context: Context, baseId: Long): Fish? =
        fishes(InventoryManager.ownedPacks(context), "id = ?", arrayOf(baseId.toString())).firstOrNull()

    /**
     * where is inserted as SQL text, and the values belong in args, bound in order to its ?
     * placeholders.
     */
    private fun fishes(owned: Set<Long>, where: String, args: Array<String>) = read(
        "SELECT id, name, scientific_name, category_id, pack_id, season_from, season_to, spawning_from, spawning_to, " +
                "activity FROM fishes WHERE $where ORDER BY id", args
    ) {
        // Indexes follow the SELECT list. pack_id, at index 4, is read twice: once as the pack and
        // once for ownership. E.g. Zander, with pack 1, is available only when 1 is in owned.
        Fish(it.getInt(0), it.getString(1), it.getString(2), it.getInt(3), it.getLong(4), it.getInt(5), it.getInt(6),
            it.getInt(7), it.getInt(8), it.getInt(9), it.getLong(4) in owned)
    }

    /**
     * Reads all rows eagerly and closes the cursor through use, even if the row mapper throws;
     * generateSequence ends at the first null, which moveToNext returning false produces.
     */
    private fun <T> read(sql: String, args: Array<String>, row: (Cursor) -> T): List<T> =
        database.rawQuery(sql, args).use { cursor -> generateSequence { if (cursor.moveToNext()) row(cursor) else null }.toList() }

    /**
     * Opens fishes.db at version 1; raising the version runs onUpgrade.
     */
    class OpenHelper(val context: Context) : SQLiteOpenHelper(context, "fishes.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE categories (id INTEGER PRIMARY KEY, name TEXT NOT NULL)")
            db.execSQL("CREATE TABLE packs (id INTEGER PRIMARY KEY, sku TEXT NOT NULL, name TEXT NOT NULL)")
            db.execSQL(
                "CREATE TABLE fishes (id INTEGER PRIMARY KEY, name TEXT NOT NULL, scientific_name TEXT NOT NULL, " +
                        "category_id INTEGER NOT NULL REFERENCES categories(id), pack_id INTEGER NOT NULL REFERENCES packs(id), " +
                        "season_from INTEGER, season_to INTEGER, spawning_from INTEGER, spawning_to INTEGER, activity INTEGER)"
            )
            // Category ids start at 1, matching the category numbers in FISHES.
            CATEGORIES.forEachIndexed { index, name ->
                db.insert("categories", null, ContentValues().apply { put("id", index + 1); put("name", name) })
            }
            // Pack ids start at 0, so the first pack takes BASE_PACK's id and FISHES refer to
            // packs 0 to 2.
            PACKS.forEachIndexed { index, (sku, name) ->
                db.insert("packs", null, ContentValues().apply { put("id", index); put("sku", sku); put("name", name) })
            }
            // Fish ids start at 1 in list order; fish(baseId) looks these ids up.
            FISHES.forEachIndexed { index, fish ->
                db.insert("fishes", null, ContentValues().apply {
                    put("id", index + 1)
                    put("name", fish[0] as String)
                    put("scientific_name", fish[1] as String)
                    // FISH_COLUMNS names positions 2 to 8 of each row in order. E.g. Pike's 1, 0,
                    // 9, 11, 3, 4, DAY become category 1, pack 0, season 9–11, spawning 3–4,
                    // activity DAY. The as Int cast throws if an entry is not an Int.
                    FISH_COLUMNS.forEachIndexed { column, key -> put(key, fish[column + 2] as Int) }
                })
            }
        }

        /**
         * Drops fishes first because it references the other two tables, then rebuilds all three,
         * so every row comes from the lists again.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL("DROP TABLE IF EXISTS fishes")
            db.execSQL("DROP TABLE IF EXISTS packs")
            db.execSQL("DROP TABLE IF EXISTS categories")
            onCreate(db)
        }
    }

    companion object {
        private val CATEGORIES = listOf("Predators", "Carp family", "Cold-water fish")
        private val PACKS = listOf("" to "Base", "pack_night" to "Zander, catfish and burbot", "pack_salmonids" to "Trout and grayling")
        /**
         * The order must match positions 2 onward of each FISHES row, because onCreate pairs them
         * by index.
         */
        private val FISH_COLUMNS = listOf("category_id", "pack_id", "season_from", "season_to", "spawning_from", "spawning_to", "activity")

        // name, scientific name, category, pack, best season (months), spawning (months), feeding time
        private val FISHES = listOf(
            listOf("Pike", "Esox lucius", 1, 0, 9, 11, 3, 4, Fish.DAY),
            listOf("Perch", "Perca fluviatilis", 1, 0, 6, 10, 4, 5, Fish.DAY),
            listOf("Zander", "Sander lucioperca", 1, 1, 9, 11, 4, 5, Fish.TWILIGHT),
            listOf("Wels catfish", "Silurus glanis", 1, 1, 6, 9, 5, 6, Fish.NIGHT),
            listOf("Common carp", "Cyprinus carpio", 2, 0, 6, 9, 5, 6, Fish.TWILIGHT),
            listOf("Common bream", "Abramis brama", 2, 0, 7, 9, 5, 6, Fish.NIGHT),
            listOf("Roach", "Rutilus rutilus", 2, 0, 9, 11, 4, 5, Fish.DAY),
            listOf("Tench", "Tinca tinca", 2, 0, 7, 9, 6, 6, Fish.TWILIGHT),
            listOf("Chub", "Squalius cephalus", 2, 0, 7, 10, 5, 6, Fish.DAY),
            listOf("Brown trout", "Salmo trutta", 3, 2, 4, 9, 10, 11, Fish.TWILIGHT),
            listOf("Grayling", "Thymallus thymallus", 3, 2, 8, 10, 4, 5, Fish.DAY),
            listOf("Burbot", "Lota lota", 3, 1, 10, 3, 1, 2, Fish.NIGHT)
        )
    }
}
