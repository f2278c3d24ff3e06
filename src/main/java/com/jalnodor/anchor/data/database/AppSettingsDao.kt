package com.jalnodor.anchor.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.jalnodor.anchor.domain.model.AppSettings
import kotlinx.coroutines.flow.Flow

@Dao
interface AppSettingsDao {

    /**
     * Settings live in a single row with id 1; the Flow emits again whenever that row changes, and
     * null until the row has been saved.
     */
    @Query("SELECT * FROM app_settings WHERE id = 1")
    fun getSettings(): Flow<AppSettings?>

    /**
     * Null when the row has not been saved yet, as in the Flow variant.
     */
    @Query("SELECT * FROM app_settings WHERE id = 1")
    suspend fun getSettingsSync(): AppSettings?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveSettings(settings: AppSettings)

    /**
     * Updates only row 1; if that row does not exist yet, nothing is written.
     */
    @Query("UPDATE app_settings SET notifications_paused = :paused WHERE id = 1")
    suspend fun setNotificationsPaused(paused: Boolean)

    /**
     * Same single-row rule: a no-op until saveSettings has created row 1.
     */
    @Query("UPDATE app_settings SET start_day_at_3am = :startAtThree WHERE id = 1")
    suspend fun setStartDayAtThreeAm(startAtThree: Boolean)
}
