package pl.mp.library.book.room

import android.annotation.SuppressLint
import androidx.room.TypeConverter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BookConverters {
  // A new format for each call: Room's queries for one page run at once on its threads, and a shared SimpleDateFormat is not thread-safe
  @get:SuppressLint("SimpleDateFormat")
  private val df get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

  @TypeConverter
  fun fromTimestamp(value: String?): Date? = value?.let { df.parse(it) }

  @TypeConverter
  fun dateToTimestamp(date: Date): String = df.format(date)
}
