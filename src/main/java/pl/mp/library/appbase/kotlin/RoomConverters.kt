/*
 * Gives Room the conversions it needs to store int lists as JSON, string lists as ";"-joined text,
 * and dates as epoch milliseconds. Each pair is symmetric apart from the edge cases noted on the
 * methods. A single Gson instance serves both JSON directions.
 */
package pl.mp.library.appbase.kotlin

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Collections
import java.util.Date

class RoomConverters {

    /**
     * Shared by both int-list converters.
     */
    internal var gson = Gson()

    @TypeConverter
    fun stringToIntList(data: String?): List<Int> {
        if (data == null) {
            return Collections.emptyList<Int>()
        }

        // The anonymous TypeToken subclass keeps the List<Int> generic type at runtime, which a
        // plain class literal would lose.
        val listType = object : TypeToken<List<Int>>() {

        }.type

        return gson.fromJson<List<Int>>(data, listType)
    }

    @TypeConverter
    fun intListToString(someObjects: List<Int>?): String? {
        // A null list is stored as a NULL column, which stringToIntList then reads back as an
        // empty list, not null.
        return if (someObjects == null) {
            null
        } else gson.toJson(someObjects)
    }

    /**
     * Elements containing ";" split into extra items on read; an empty stored string comes back as
     * an empty list.
     */
    @TypeConverter
    fun stringToStringList(data: String?): List<String> {
        return if (data.isNullOrEmpty()) {
            Collections.emptyList()
        } else
            data.split(";")

    }

    @TypeConverter
    fun stringListToString(items: List<String>?): String? {
        return if (items == null) {
            null
        } else
            items.joinToString(";")
    }

    /**
     * The stored Long is milliseconds since the epoch, the same unit dateToLong writes.
     */
    @TypeConverter
    fun longToDate(date_long: Long): Date {
        val date = Date()
        date.time = date_long
        return date
    }

    @TypeConverter
    fun dateToLong(date: Date): Long {
        return date.time
    }
}
