package ro.priledex.app.data

import androidx.room.RoomDatabase

/** Baza de date locala Room. */
abstract class NavDatabase : RoomDatabase() {
    /**
     * Room generates this body, so the DAO comes from a built database instance.
     */
    abstract fun records(): RecordDao
}
