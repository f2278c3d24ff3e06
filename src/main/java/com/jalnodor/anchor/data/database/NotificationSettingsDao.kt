/*
 * Room access to the notification_settings table, looked up per group through group_id or per row
 * through id. LiveData reads re-emit whenever the table changes, while the Sync variant is a
 * one-shot suspend read for coroutine callers.
 */
package com.jalnodor.anchor.data.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.jalnodor.anchor.domain.model.NotificationSettings

@Dao
interface NotificationSettingsDao {

    /**
     * LIMIT 1 yields a single row even if several share the group, and with no ORDER BY which one
     * is not fixed; null when the group has none.
     */
    @Query("SELECT * FROM notification_settings WHERE group_id = :groupId LIMIT 1")
    fun getSettingsByGroup(groupId: String): LiveData<NotificationSettings?>

    @Query("SELECT * FROM notification_settings WHERE group_id = :groupId LIMIT 1")
    suspend fun getSettingsByGroupSync(groupId: String): NotificationSettings?

    @Query("SELECT * FROM notification_settings WHERE enabled = 1")
    fun getEnabledSettings(): LiveData<List<NotificationSettings>>

    /**
     * REPLACE overwrites a row with a conflicting key instead of failing; the Long is a SQLite
     * rowid, not the string id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSettings(settings: NotificationSettings): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSettingsList(settings: List<NotificationSettings>): List<Long>

    /**
     * Matches by primary key and returns how many rows changed, so 0 means no stored row had that
     * key.
     */
    @Update
    suspend fun updateSettings(settings: NotificationSettings): Int

    @Update
    suspend fun updateSettingsList(settings: List<NotificationSettings>): Int

    @Delete
    suspend fun deleteSettings(settings: NotificationSettings): Int

    @Query("DELETE FROM notification_settings WHERE group_id = :groupId")
    suspend fun deleteSettingsByGroup(groupId: String): Int

    @Query("DELETE FROM notification_settings WHERE id = :settingsId")
    suspend fun deleteSettingsById(settingsId: String): Int

    @Query("UPDATE notification_settings SET enabled = :enabled WHERE id = :settingsId")
    suspend fun updateSettingsEnabled(settingsId: String, enabled: Boolean)
}
