/*
 * Room access to the records table, where rows are read, replaced and deleted by the pair of kind
 * and id.
 */
package ro.priledex.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/** Reads and writes the records table; RecordDao_Impl holds Room's generated body. */
@Dao
interface RecordDao {
    /**
     * REPLACE turns a conflicting insert into an overwrite, so put serves for both new and changed
     * records.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(record: StoredRecord)

    /**
     * Room emits the list again whenever the table changes, with the newest updatedAt first.
     */
    @Query("SELECT * FROM records WHERE kind = :kind ORDER BY updatedAt DESC")
    fun observe(kind: String): Flow<List<StoredRecord>>

    @Query("SELECT * FROM records WHERE kind = :kind AND id = :id LIMIT 1")
    suspend fun get(kind: String, id: String): StoredRecord?

    @Query("DELETE FROM records WHERE kind = :kind AND id = :id")
    suspend fun delete(kind: String, id: String)

    @Query("DELETE FROM records")
    suspend fun deleteAll()
}
