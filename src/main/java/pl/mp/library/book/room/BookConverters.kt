package pl.mp.library.book.room

import android.annotation.SuppressLint
import androidx.room.TypeConverter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BookConverters {
  @SuppressLint("SimpleDateFormat")
  private val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

  @TypeConverter
  fun fromTimestamp(value: String?): Date? = value?.let { df.parse(it) }

  @TypeConverter
  fun dateToTimestamp(date: Date): String = df.format(date)
}
