/*
 * Stores and reads `NotificationSettings` rows in the `notification_settings` table of a
 * `RoomDatabase`, mapping each object to ten columns and back. Writes are suspend functions run
 * through `CoroutinesRoom.execute`, and each one opens, marks successful and ends its own
 * transaction. Reads either return `LiveData` that re-runs its query whenever the table is
 * invalidated, or perform a single suspend lookup. Entity-based insert, update and delete go
 * through adapters built once in the constructor, while delete-by-id, delete-by-group and the
 * enabled toggle reuse shared statements that must be acquired and released around each use.
 */
package com.jalnodor.anchor.data.database;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.jalnodor.anchor.domain.model.NotificationPriority;
import com.jalnodor.anchor.domain.model.NotificationSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NotificationSettingsDao_Impl implements NotificationSettingsDao {
  // Database handle shared by every adapter, statement and query below; all transactions and
  // invalidation tracking run against it.
  private final RoomDatabase __db;

  // Uses INSERT OR REPLACE, so inserting an object whose id already exists replaces that row
  // instead of failing with a constraint error.
  private final EntityInsertionAdapter<NotificationSettings> __insertionAdapterOfNotificationSettings;

  // Matches rows on id alone, so every other field of the object passed to delete is ignored.
  private final EntityDeletionOrUpdateAdapter<NotificationSettings> __deletionAdapterOfNotificationSettings;

  // Rewrites every column of the row whose id matches the object's uuid.
  private final EntityDeletionOrUpdateAdapter<NotificationSettings> __updateAdapterOfNotificationSettings;

  // Shared statements keep one compiled SQL statement for reuse; callers must pair each acquire
  // with a release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteSettingsById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteSettingsByGroup;

  private final SharedSQLiteStatement __preparedStmtOfUpdateSettingsEnabled;

  public NotificationSettingsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNotificationSettings = new EntityInsertionAdapter<NotificationSettings>(__db) {
      @Override
      protected String createQuery() {
        // Column order here fixes the bind indexes 1 to 10 used in `bind`, so adding a column
        // means changing both together.
        return "INSERT OR REPLACE INTO `notification_settings` (`id`,`group_id`,`enabled`,`channel_name`,`vibration_enabled`,`sound_enabled`,`led_enabled`,`led_color`,`priority`,`created_date`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, NotificationSettings value) {
        // The object's uuid is written to the `id` column, which is also the key that the delete
        // and update adapters match on.
        stmt.bindString(1, value.getUuid());
        stmt.bindString(2, value.getGroupId());
        // Booleans are stored as 1 or 0; the readers treat any nonzero value as true.
        final int _tmp = value.getEnabled() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        stmt.bindString(4, value.getChannelName());
        final int _tmp_1 = value.getVibrationEnabled() ? 1 : 0;
        stmt.bindLong(5, _tmp_1);
        final int _tmp_2 = value.getSoundEnabled() ? 1 : 0;
        stmt.bindLong(6, _tmp_2);
        final int _tmp_3 = value.getLedEnabled() ? 1 : 0;
        stmt.bindLong(7, _tmp_3);
        stmt.bindString(8, value.getLedColor());
        // Priority is stored as its constant name, for example HIGH becomes the text "HIGH", via
        // the private converter at the end of the class.
        stmt.bindString(9, __NotificationPriority_enumToString(value.getPriority()));
        stmt.bindLong(10, value.getCreatedDate());
      }
    };
    this.__deletionAdapterOfNotificationSettings = new EntityDeletionOrUpdateAdapter<NotificationSettings>(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM `notification_settings` WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, NotificationSettings value) {
        stmt.bindString(1, value.getUuid());
      }
    };
    this.__updateAdapterOfNotificationSettings = new EntityDeletionOrUpdateAdapter<NotificationSettings>(__db) {
      @Override
      protected String createQuery() {
        // Eleven placeholders: the first ten set every column and the eleventh selects the row by
        // id. If no row has that id, nothing changes and the adapter reports 0.
        return "UPDATE OR REPLACE `notification_settings` SET `id` = ?,`group_id` = ?,`enabled` = ?,`channel_name` = ?,`vibration_enabled` = ?,`sound_enabled` = ?,`led_enabled` = ?,`led_color` = ?,`priority` = ?,`created_date` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, NotificationSettings value) {
        stmt.bindString(1, value.getUuid());
        stmt.bindString(2, value.getGroupId());
        final int _tmp = value.getEnabled() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        stmt.bindString(4, value.getChannelName());
        final int _tmp_1 = value.getVibrationEnabled() ? 1 : 0;
        stmt.bindLong(5, _tmp_1);
        final int _tmp_2 = value.getSoundEnabled() ? 1 : 0;
        stmt.bindLong(6, _tmp_2);
        final int _tmp_3 = value.getLedEnabled() ? 1 : 0;
        stmt.bindLong(7, _tmp_3);
        stmt.bindString(8, value.getLedColor());
        stmt.bindString(9, __NotificationPriority_enumToString(value.getPriority()));
        stmt.bindLong(10, value.getCreatedDate());
        // The uuid is bound a second time for the WHERE clause, so slot 1 rewrites id to the same
        // value it is matched on.
        stmt.bindString(11, value.getUuid());
      }
    };
    this.__preparedStmtOfDeleteSettingsById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes by a raw id string, so the caller does not have to build a full entity as
        // `deleteSettings` requires.
        final String _query = "DELETE FROM notification_settings WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteSettingsByGroup = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row sharing the group id, which may be several rows, not just one.
        final String _query = "DELETE FROM notification_settings WHERE group_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateSettingsEnabled = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Flips only the enabled column and leaves the other nine columns as stored.
        final String _query = "UPDATE notification_settings SET enabled = ? WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insertSettings(final NotificationSettings settings,
      final Continuation<? super Long> $completion) {
    // The true argument tells Room this block runs inside a transaction, and the surrounding
    // begin/end calls open that transaction.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // `endTransaction` commits only if `setTransactionSuccessful` was reached; an exception
        // from the insert skips it, so the write is rolled back.
        __db.beginTransaction();
        try {
          // Returns the SQLite rowid of the written row, not the text id stored in the `id`
          // column.
          final Long _result = __insertionAdapterOfNotificationSettings.insertAndReturnId(settings);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertSettingsList(final List<NotificationSettings> settings,
      final Continuation<? super List<Long>> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        __db.beginTransaction();
        try {
          // All items are written in one transaction, so a failure on any item rolls back the
          // whole list. The returned ids follow the input order.
          final List<Long> _result = __insertionAdapterOfNotificationSettings.insertAndReturnIdsList(settings);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteSettings(final NotificationSettings settings,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        __db.beginTransaction();
        try {
          // `handle` returns the number of rows removed: 1 if a row with that id existed, 0
          // otherwise.
          final int _total = __deletionAdapterOfNotificationSettings.handle(settings);
          __db.setTransactionSuccessful();
          return _total;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateSettings(final NotificationSettings settings,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        __db.beginTransaction();
        try {
          // Returns 1 when a row with the object's id was rewritten and 0 when no such row exists;
          // no row is inserted in that case.
          final int _total = __updateAdapterOfNotificationSettings.handle(settings);
          __db.setTransactionSuccessful();
          return _total;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateSettingsList(final List<NotificationSettings> settings,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        __db.beginTransaction();
        try {
          // `handleMultiple` sums the per-item counts; for example, three objects of which two ids
          // exist in the table give 2.
          final int _total = __updateAdapterOfNotificationSettings.handleMultiple(settings);
          __db.setTransactionSuccessful();
          return _total;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteSettingsById(final String settingsId,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // `acquire` hands out the shared compiled statement, or a fresh one if the shared one is
        // in use. The outer finally releases it even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSettingsById.acquire();
        // Index 1 binds the single placeholder in the WHERE clause.
        int _argIndex = 1;
        _stmt.bindString(_argIndex, settingsId);
        try {
          __db.beginTransaction();
          try {
            // The row count is 0 or 1 here, because the delete matches on the key column alone.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // The statement is released after the transaction has ended, so the next caller can bind
          // new arguments to it.
          __preparedStmtOfDeleteSettingsById.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteSettingsByGroup(final String groupId,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSettingsByGroup.acquire();
        int _argIndex = 1;
        // Binding happens before the transaction opens, so a failed bind never leaves a
        // transaction open.
        _stmt.bindString(_argIndex, groupId);
        try {
          __db.beginTransaction();
          try {
            // The row count can be greater than 1 when several rows share the group id.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Releasing in this outer finally returns the statement to its holder on both the
          // success and the failure path.
          __preparedStmtOfDeleteSettingsByGroup.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateSettingsEnabled(final String settingsId, final boolean enabled,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSettingsEnabled.acquire();
        int _argIndex = 1;
        // Same 0/1 encoding as the insert adapter, so the row still matches the `enabled = 1`
        // filter in `getEnabledSettings` when true.
        final int _tmp = enabled ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        // Index 2 is the id placeholder in the WHERE clause, after the enabled value at index 1.
        _argIndex = 2;
        _stmt.bindString(_argIndex, settingsId);
        try {
          __db.beginTransaction();
          try {
            // The affected-row count is discarded, so a missing id does nothing and still returns
            // `Unit`.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateSettingsEnabled.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public LiveData<NotificationSettings> getSettingsByGroup(final String groupId) {
    // LIMIT 1 with no ORDER BY: if several rows share the group id, the query does not fix which
    // one is returned.
    final String _sql = "SELECT * FROM notification_settings WHERE group_id = ? LIMIT 1";
    // The pooled query object is sized for one argument and bound once here; every later re-run of
    // the `LiveData` query reuses this binding.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, groupId);
    // The table list tells the invalidation tracker which writes trigger a re-query; false means
    // the query does not run inside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"notification_settings"}, false, new Callable<NotificationSettings>() {
      @Override
      public NotificationSettings call() throws Exception {
        // Runs once each time the `LiveData` is active and the table has changed since the last
        // run.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // `getColumnIndexOrThrow` throws if a column is missing, rather than returning -1 and
          // failing later on a read.
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
          final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
          final int _cursorIndexOfChannelName = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_name");
          final int _cursorIndexOfVibrationEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "vibration_enabled");
          final int _cursorIndexOfSoundEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "sound_enabled");
          final int _cursorIndexOfLedEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "led_enabled");
          final int _cursorIndexOfLedColor = CursorUtil.getColumnIndexOrThrow(_cursor, "led_color");
          final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
          final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "created_date");
          final NotificationSettings _result;
          // When no row matches, `moveToFirst` is false and the `LiveData` emits null.
          if(_cursor.moveToFirst()) {
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final String _tmpGroupId;
            _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            final boolean _tmpEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEnabled);
            _tmpEnabled = _tmp != 0;
            final String _tmpChannelName;
            _tmpChannelName = _cursor.getString(_cursorIndexOfChannelName);
            final boolean _tmpVibrationEnabled;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfVibrationEnabled);
            _tmpVibrationEnabled = _tmp_1 != 0;
            final boolean _tmpSoundEnabled;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfSoundEnabled);
            _tmpSoundEnabled = _tmp_2 != 0;
            final boolean _tmpLedEnabled;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfLedEnabled);
            _tmpLedEnabled = _tmp_3 != 0;
            final String _tmpLedColor;
            _tmpLedColor = _cursor.getString(_cursorIndexOfLedColor);
            final NotificationPriority _tmpPriority;
            // An unrecognised priority text in the table makes the converter throw, which fails
            // this read.
            _tmpPriority = __NotificationPriority_stringToEnum(_cursor.getString(_cursorIndexOfPriority));
            final long _tmpCreatedDate;
            _tmpCreatedDate = _cursor.getLong(_cursorIndexOfCreatedDate);
            // Constructor arguments follow the table's column order, from id through
            // `created_date`.
            _result = new NotificationSettings(_tmpUuid,_tmpGroupId,_tmpEnabled,_tmpChannelName,_tmpVibrationEnabled,_tmpSoundEnabled,_tmpLedEnabled,_tmpLedColor,_tmpPriority,_tmpCreatedDate);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed after each run; the statement stays bound for the next
          // invalidation.
          _cursor.close();
        }
      }

      // The statement goes back to the pool only when this `Callable` is garbage-collected,
      // because the `LiveData` may re-run the query any number of times before then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getSettingsByGroupSync(final String groupId,
      final Continuation<? super NotificationSettings> $completion) {
    final String _sql = "SELECT * FROM notification_settings WHERE group_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, groupId);
    // The signal lets cancelling the calling coroutine abort a query that is still running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // False skips the transaction wrapper, which a single read does not need.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<NotificationSettings>() {
      @Override
      public NotificationSettings call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
          final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
          final int _cursorIndexOfChannelName = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_name");
          final int _cursorIndexOfVibrationEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "vibration_enabled");
          final int _cursorIndexOfSoundEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "sound_enabled");
          final int _cursorIndexOfLedEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "led_enabled");
          final int _cursorIndexOfLedColor = CursorUtil.getColumnIndexOrThrow(_cursor, "led_color");
          final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
          final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "created_date");
          final NotificationSettings _result;
          // Returns null when no row has this group id.
          if(_cursor.moveToFirst()) {
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final String _tmpGroupId;
            _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            final boolean _tmpEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEnabled);
            _tmpEnabled = _tmp != 0;
            final String _tmpChannelName;
            _tmpChannelName = _cursor.getString(_cursorIndexOfChannelName);
            final boolean _tmpVibrationEnabled;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfVibrationEnabled);
            _tmpVibrationEnabled = _tmp_1 != 0;
            final boolean _tmpSoundEnabled;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfSoundEnabled);
            _tmpSoundEnabled = _tmp_2 != 0;
            final boolean _tmpLedEnabled;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfLedEnabled);
            _tmpLedEnabled = _tmp_3 != 0;
            final String _tmpLedColor;
            _tmpLedColor = _cursor.getString(_cursorIndexOfLedColor);
            final NotificationPriority _tmpPriority;
            _tmpPriority = __NotificationPriority_stringToEnum(_cursor.getString(_cursorIndexOfPriority));
            final long _tmpCreatedDate;
            _tmpCreatedDate = _cursor.getLong(_cursorIndexOfCreatedDate);
            _result = new NotificationSettings(_tmpUuid,_tmpGroupId,_tmpEnabled,_tmpChannelName,_tmpVibrationEnabled,_tmpSoundEnabled,_tmpLedEnabled,_tmpLedColor,_tmpPriority,_tmpCreatedDate);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // This lookup runs only once, so the statement is released right after the run, unlike
          // the `LiveData` readers that release it in `finalize`.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public LiveData<List<NotificationSettings>> getEnabledSettings() {
    // Matches only rows stored as exactly 1, which is what the bindings write for true; results
    // are sorted by channel name, A before B.
    final String _sql = "SELECT * FROM notification_settings WHERE enabled = 1 ORDER BY channel_name ASC";
    // Zero arguments, because the filter value is part of the SQL text.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[] {"notification_settings"}, false, new Callable<List<NotificationSettings>>() {
      @Override
      public List<NotificationSettings> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
          final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
          final int _cursorIndexOfChannelName = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_name");
          final int _cursorIndexOfVibrationEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "vibration_enabled");
          final int _cursorIndexOfSoundEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "sound_enabled");
          final int _cursorIndexOfLedEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "led_enabled");
          final int _cursorIndexOfLedColor = CursorUtil.getColumnIndexOrThrow(_cursor, "led_color");
          final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
          final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "created_date");
          // The list capacity is preset to the row count, so filling it never triggers a resize.
          final List<NotificationSettings> _result = new ArrayList<NotificationSettings>(_cursor.getCount());
          // `moveToNext` from the before-first position visits every row once; an empty result
          // gives an empty list, never null.
          while(_cursor.moveToNext()) {
            final NotificationSettings _item;
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final String _tmpGroupId;
            _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
            final boolean _tmpEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEnabled);
            _tmpEnabled = _tmp != 0;
            final String _tmpChannelName;
            _tmpChannelName = _cursor.getString(_cursorIndexOfChannelName);
            final boolean _tmpVibrationEnabled;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfVibrationEnabled);
            _tmpVibrationEnabled = _tmp_1 != 0;
            final boolean _tmpSoundEnabled;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfSoundEnabled);
            _tmpSoundEnabled = _tmp_2 != 0;
            final boolean _tmpLedEnabled;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfLedEnabled);
            _tmpLedEnabled = _tmp_3 != 0;
            final String _tmpLedColor;
            _tmpLedColor = _cursor.getString(_cursorIndexOfLedColor);
            final NotificationPriority _tmpPriority;
            _tmpPriority = __NotificationPriority_stringToEnum(_cursor.getString(_cursorIndexOfPriority));
            final long _tmpCreatedDate;
            _tmpCreatedDate = _cursor.getLong(_cursorIndexOfCreatedDate);
            _item = new NotificationSettings(_tmpUuid,_tmpGroupId,_tmpEnabled,_tmpChannelName,_tmpVibrationEnabled,_tmpSoundEnabled,_tmpLedEnabled,_tmpLedColor,_tmpPriority,_tmpCreatedDate);
            // Each row is decoded with the same column mapping as the single-row readers above.
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled statement once nothing can run this query again.
        _statement.release();
      }
    });
  }

  // No custom type converters are declared, so the list is empty.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Maps each constant to its exact name; for example, MAX becomes "MAX". Adding a constant to
  // `NotificationPriority` without a case here reaches the default branch and makes any write of
  // that value throw.
  private String __NotificationPriority_enumToString(
      @NonNull final NotificationPriority _value) {
    switch (_value) {
      case MIN: return "MIN";
      case LOW: return "LOW";
      case DEFAULT: return "DEFAULT";
      case HIGH: return "HIGH";
      case MAX: return "MAX";
      default: throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
    }
  }

  // Inverse of the converter above. The match is case-sensitive, so "high" throws, and a null
  // string makes the Java string switch throw `NullPointerException`.
  private NotificationPriority __NotificationPriority_stringToEnum(@NonNull final String _value) {
    switch (_value) {
      case "MIN": return NotificationPriority.MIN;
      case "LOW": return NotificationPriority.LOW;
      case "DEFAULT": return NotificationPriority.DEFAULT;
      case "HIGH": return NotificationPriority.HIGH;
      case "MAX": return NotificationPriority.MAX;
      default: throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
    }
  }
}
