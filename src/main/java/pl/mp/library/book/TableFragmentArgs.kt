/*
 * Holds the table screen's navigation arguments: a required table name, an id that defaults to 0
 * and an optional query. It converts them to and from a Bundle and a SavedStateHandle using the
 * same three keys. Both readers apply the constructor's defaults and reject a missing or null
 * table name, so a value written by toBundle reads back as an equal object.
 */
package pl.mp.library.book

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class TableFragmentArgs(
    val tableName: String,
    val tableId: Int = 0,
    val query: String? = null
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("tableName", this.tableName)
        result.putInt("tableId", this.tableId)
        // A null query is still stored under its key, and fromBundle reads it back as null.
        result.putString("query", this.query)
        return result
    }

    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        // The keys match toBundle, so either reader accepts what its matching writer produced.
        result.set("tableName", this.tableName)
        result.set("tableId", this.tableId)
        result.set("query", this.query)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): TableFragmentArgs {
            // The bundle is given this class's loader before any value is read from it.
            bundle.classLoader = pl.mp.library.book.TableFragmentArgs::class.java.classLoader
            val __tableName : String?
            if (bundle.containsKey("tableName")) {
                __tableName = bundle.getString("tableName")
                // A key that is present but holds null fails just as a missing key does, unlike
                // query.
                if (__tableName == null) {
                    throw IllegalArgumentException("Argument \"tableName\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"tableName\" is missing and does not have an android:defaultValue")
            }
            val __tableId : Int
            if (bundle.containsKey("tableId")) {
                __tableId = bundle.getInt("tableId")
            } else {
                // An absent id falls back to 0, matching the constructor default.
                __tableId = 0
            }
            val __query : String?
            if (bundle.containsKey("query")) {
                __query = bundle.getString("query")
            } else {
                // An absent query becomes null, the same result as a stored null.
                __query = null
            }
            return pl.mp.library.book.TableFragmentArgs(__tableName, __tableId, __query)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): TableFragmentArgs {
            val __tableName : String?
            if (savedStateHandle.contains("tableName")) {
                __tableName = savedStateHandle.get<String?>("tableName")
                if (__tableName == null) {
                    throw IllegalArgumentException("Argument \"tableName\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException("Required argument \"tableName\" is missing and does not have an android:defaultValue")
            }
            val __tableId : Int?
            if (savedStateHandle.contains("tableId")) {
                // Unlike a Bundle int, a SavedStateHandle entry can hold null, and that case is
                // rejected rather than defaulted to 0.
                __tableId = savedStateHandle.get<Int>("tableId")
                if (__tableId == null) {
                    throw IllegalArgumentException("Argument \"tableId\" of type integer does not support null values")
                }
            } else {
                __tableId = 0
            }
            val __query : String?
            if (savedStateHandle.contains("query")) {
                // The query may be null whether its key is present or absent.
                __query = savedStateHandle.get<String?>("query")
            } else {
                __query = null
            }
            return pl.mp.library.book.TableFragmentArgs(__tableName, __tableId, __query)
        }
    }
}
