/*
 * Room entity stored in table local_specs, keyed by the integer id.
 */
package pl.mp.library.appbase.network.user

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_specs")
data class SpecDescription(@PrimaryKey var id: Int, var name: String, var description: String? = null)
