/*
 * Stores the dimension × period care matrix as a single JSON array of MatrixCell in MMKVStore.
 * getAll parses it and substitutes a persisted 16-cell seed when the data is missing, unparsable
 * or too short. upsert writes a whole new list in which the given cell has replaced any cell at
 * the same coordinates.
 */
package com.privifen.eldercaremanager.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 照護矩陣儲存層
 * 四象限 × 四時段 = 16 格
 */
object CareMatrixStore {

    private const val KEY = "care_matrix_cells"
    private val gson = Gson()

    fun getAll(): List<MatrixCell> {
        val json = MMKVStore.getString(KEY, "[]")
        return try {
            // Any parsed list with fewer than 8 cells is discarded: for example, a stored list of
            // 5 cells makes getAll return, and store, the 16 seed cells.
            gson.fromJson<List<MatrixCell>>(json, object : TypeToken<List<MatrixCell>>() {}.type)
                ?.takeIf { it.isNotEmpty() && it.size >= 8 } ?: seed()
        } catch (e: Exception) { seed() }
    }

    fun upsert(cell: MatrixCell) {
        val list = getAll().toMutableList()
        // Removal followed by add moves the updated cell to the end, so list order is not grid
        // order.
        list.removeAll { it.dimension == cell.dimension && it.period == cell.period }
        list.add(cell)
        MMKVStore.putString(KEY, gson.toJson(list))
    }

    private fun seed(): List<MatrixCell> {
        val data = listOf(
            MatrixCell("饮水", "早", "200ml"), MatrixCell("饮水", "午", "150ml"),
            MatrixCell("饮水", "晚", "100ml"), MatrixCell("饮水", "夜", "50ml"),
            MatrixCell("服药", "早", "已服"), MatrixCell("服药", "午", "—"),
            MatrixCell("服药", "晚", "已服"), MatrixCell("服药", "夜", "—"),
            MatrixCell("血压", "早", "120/76"), MatrixCell("血压", "午", "128/78"),
            MatrixCell("血压", "晚", "125/80"), MatrixCell("血压", "夜", "—"),
            MatrixCell("情绪", "早", "平稳"), MatrixCell("情绪", "午", "愉快"),
            MatrixCell("情绪", "晚", "平稳"), MatrixCell("情绪", "夜", "疲累")
        )
        // Persisting the seed means later reads return this stored copy instead of reseeding.
        MMKVStore.putString(KEY, gson.toJson(data))
        return data
    }
}
