/*
 * Stores and reads one application-settings record in the SQLite table app_settings through Room.
 * Writes either replace a whole AppSettings row through saveSettings, or change a single flag on
 * the row with id 1 through two UPDATE statements. Each write runs inside a database transaction
 * that the calling coroutine suspends on through CoroutinesRoom.execute. Reads select only the row
 * with id 1 and map its 22 columns back into an AppSettings, either once through getSettingsSync
 * or as a Flow that queries again whenever the table changes. Booleans are stored as 0/1 integers,
 * and the reminder-interval list goes through the shared TypeConverter in both directions.
 */
package com.jalnodor.anchor.data.database;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.jalnodor.anchor.domain.model.AppSettings;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements AppSettingsDao against the given RoomDatabase. The insert adapter and the two update
 * statements are built once in the constructor and reused by every call, while each read method
 * acquires its own query object.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppSettingsDao_Impl implements AppSettingsDao {
  // Supplies the connections and transactions, and the invalidation tracking that makes the
  // getSettings Flow query again after writes.
  private final RoomDatabase __db;

  // Serializes quickReminderIntervals to one string and back. It is created here in a field rather
  // than taken from the database builder, and getRequiredConverters accordingly lists no
  // converters.
  private final TypeConverter __typeConverter = new TypeConverter();

  // Holds the INSERT OR REPLACE statement and its bind logic, which saveSettings uses to write
  // every column of an AppSettings at once.
  private final EntityInsertionAdapter<AppSettings> __insertionAdapterOfAppSettings;

  // Reusable compiled UPDATE for the notificationsPaused flag. Each acquire() must be paired with
  // a release() so that later calls can reuse the statement.
  private final SharedSQLiteStatement __preparedStmtOfSetNotificationsPaused;

  // Reusable compiled UPDATE for the startDayAtThreeAm flag, with the same acquire/release pairing
  // rule as the statement above.
  private final SharedSQLiteStatement __preparedStmtOfSetStartDayAtThreeAm;

  // Only stores the database and creates the statement holders. The SQL text is supplied through
  // createQuery when a statement is actually acquired.
  public AppSettingsDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppSettings = new EntityInsertionAdapter<AppSettings>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column order here fixes the 1-based placeholder positions that bind() uses: id is
        // ?1, quickReminderIntervals is ?5, backupDirectoryUri is ?20 and lastUpdated is ?22. If
        // the new row collides with an existing one on a unique constraint, SQLite deletes the old
        // row and inserts this one, so all 22 columns are rewritten.
        return "INSERT OR REPLACE INTO `app_settings` (`id`,`notificationsPaused`,`startDayAtThreeAm`,`themeMode`,`quickReminderIntervals`,`use24HourFormat`,`open_recurring_on_launch`,`vibrationPattern`,`important_vibration_interval_ms`,`important_vibration_duration_ms`,`important_double_pulse_enabled`,`important_double_pulse_gap_ms`,`alarm_duration`,`important_snooze_minutes`,`autoBackupEnabled`,`autoBackupInterval`,`autoBackupIntervalUnit`,`autoBackupTimeOfDay`,`auto_backup_last_run`,`backupDirectoryUri`,`autoLaunchConfigured`,`lastUpdated`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AppSettings entity) {
        // Indices must stay in step with the column list in createQuery. Shifting one index writes
        // every later value into the wrong column.
        statement.bindLong(1, entity.getId());
        // Booleans are bound as integers, with true becoming 1 and false becoming 0. The readers
        // below treat any nonzero stored value as true.
        final int _tmp = entity.getNotificationsPaused() ? 1 : 0;
        statement.bindLong(2, _tmp);
        final int _tmp_1 = entity.getStartDayAtThreeAm() ? 1 : 0;
        statement.bindLong(3, _tmp_1);
        statement.bindString(4, entity.getThemeMode());
        // The list is turned into one string by TypeConverter. When the converter returns null,
        // the column is written as SQL NULL instead of being passed to bindString.
        final String _tmp_2 = __typeConverter.fromIntList(entity.getQuickReminderIntervals());
        if (_tmp_2 == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _tmp_2);
        }
        final int _tmp_3 = entity.getUse24HourFormat() ? 1 : 0;
        statement.bindLong(6, _tmp_3);
        final int _tmp_4 = entity.getOpenRecurringOnLaunch() ? 1 : 0;
        statement.bindLong(7, _tmp_4);
        statement.bindString(8, entity.getVibrationPattern());
        // Int-valued getters are widened to long by bindLong, and the readers narrow them back
        // with getInt.
        statement.bindLong(9, entity.getImportantVibrationIntervalMs());
        statement.bindLong(10, entity.getImportantVibrationDurationMs());
        final int _tmp_5 = entity.getImportantDoublePulseEnabled() ? 1 : 0;
        statement.bindLong(11, _tmp_5);
        statement.bindLong(12, entity.getImportantDoublePulseGapMs());
        statement.bindLong(13, entity.getAlarmDuration());
        statement.bindLong(14, entity.getImportantSnoozeMinutes());
        final int _tmp_6 = entity.getAutoBackupEnabled() ? 1 : 0;
        statement.bindLong(15, _tmp_6);
        statement.bindLong(16, entity.getAutoBackupInterval());
        statement.bindString(17, entity.getAutoBackupIntervalUnit());
        statement.bindLong(18, entity.getAutoBackupTimeOfDay());
        // The last-run value and lastUpdated are the columns read back with getLong; the other
        // numeric columns are read with getInt.
        statement.bindLong(19, entity.getAutoBackupLastRun());
        // Of the plain string getters, only this one is checked for null. themeMode,
        // vibrationPattern and autoBackupIntervalUnit go straight to bindString.
        if (entity.getBackupDirectoryUri() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getBackupDirectoryUri());
        }
        final int _tmp_7 = entity.getAutoLaunchConfigured() ? 1 : 0;
        statement.bindLong(21, _tmp_7);
        statement.bindLong(22, entity.getLastUpdated());
      }
    };
    this.__preparedStmtOfSetNotificationsPaused = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Affects only the row with id 1. If that row does not exist, the update changes nothing
        // and no row is created.
        final String _query = "UPDATE app_settings SET notificationsPaused = ? WHERE id = 1";
        return _query;
      }
    };
    this.__preparedStmtOfSetStartDayAtThreeAm = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Also limited to the row with id 1, so it has no effect before a row with that id has
        // been saved.
        final String _query = "UPDATE app_settings SET startDayAtThreeAm = ? WHERE id = 1";
        return _query;
      }
    };
  }

  // Suspends until the insert has committed. The true flag makes CoroutinesRoom run the block in
  // its transaction context, and the explicit begin/end pair below wraps the insert so that a
  // thrown exception leaves no partial write.
  @Override
  public Object saveSettings(final AppSettings settings,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // endTransaction in the finally block commits only if setTransactionSuccessful was
        // reached. An exception from insert skips that call, and the insert is rolled back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfAppSettings.insert(settings);
          // Marks the transaction for commit. It must come after the insert and before
          // endTransaction.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes only the notificationsPaused column of row 1 and leaves every other setting, including
  // lastUpdated, as it was, whereas saveSettings rewrites the whole row.
  @Override
  public Object setNotificationsPaused(final boolean paused,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Borrows the shared compiled statement. The outer finally returns it through release even
        // if the update throws, so the next call can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetNotificationsPaused.acquire();
        int _argIndex = 1;
        // Example: paused = true binds 1 to the single placeholder, so the statement runs as
        // UPDATE app_settings SET notificationsPaused = 1 WHERE id = 1.
        final int _tmp = paused ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        try {
          __db.beginTransaction();
          try {
            // Returns the number of changed rows, which is 0 when row 1 is absent. That count is
            // discarded, so the call completes normally either way.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetNotificationsPaused.release(_stmt);
        }
      }
    }, $completion);
  }

  // Follows the same acquire, bind, transaction and release sequence as setNotificationsPaused,
  // but for the startDayAtThreeAm column of row 1.
  @Override
  public Object setStartDayAtThreeAm(final boolean startAtThree,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetStartDayAtThreeAm.acquire();
        int _argIndex = 1;
        final int _tmp = startAtThree ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetStartDayAtThreeAm.release(_stmt);
        }
      }
    }, $completion);
  }

  // Each collector runs the query once and then again each time Room reports a write to
  // app_settings. Each run emits the mapped row, or null when row 1 is absent. The false flag
  // means the query is not wrapped in a transaction.
  @Override
  public Flow<AppSettings> getSettings() {
    final String _sql = "SELECT * FROM app_settings WHERE id = 1";
    // The query object is acquired once per getSettings call and shared by every run of the flow.
    // For that reason it is not released after each query; it is released in finalize below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Listing app_settings ties new runs to writes on that table. saveSettings and both setters
    // write it, so each of them causes a fresh emission after it commits.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"app_settings"}, new Callable<AppSettings>() {
      @Override
      @Nullable
      public AppSettings call() throws Exception {
        // No copy is requested and no cancellation signal is passed, so the cursor comes back
        // directly and must be closed in the finally block.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name rather than assumed from SELECT *, so the
          // table's physical column order does not matter. A missing column makes
          // getColumnIndexOrThrow throw before any row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNotificationsPaused = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationsPaused");
          final int _cursorIndexOfStartDayAtThreeAm = CursorUtil.getColumnIndexOrThrow(_cursor, "startDayAtThreeAm");
          final int _cursorIndexOfThemeMode = CursorUtil.getColumnIndexOrThrow(_cursor, "themeMode");
          final int _cursorIndexOfQuickReminderIntervals = CursorUtil.getColumnIndexOrThrow(_cursor, "quickReminderIntervals");
          final int _cursorIndexOfUse24HourFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "use24HourFormat");
          final int _cursorIndexOfOpenRecurringOnLaunch = CursorUtil.getColumnIndexOrThrow(_cursor, "open_recurring_on_launch");
          final int _cursorIndexOfVibrationPattern = CursorUtil.getColumnIndexOrThrow(_cursor, "vibrationPattern");
          final int _cursorIndexOfImportantVibrationIntervalMs = CursorUtil.getColumnIndexOrThrow(_cursor, "important_vibration_interval_ms");
          final int _cursorIndexOfImportantVibrationDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "important_vibration_duration_ms");
          final int _cursorIndexOfImportantDoublePulseEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "important_double_pulse_enabled");
          final int _cursorIndexOfImportantDoublePulseGapMs = CursorUtil.getColumnIndexOrThrow(_cursor, "important_double_pulse_gap_ms");
          final int _cursorIndexOfAlarmDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_duration");
          final int _cursorIndexOfImportantSnoozeMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "important_snooze_minutes");
          final int _cursorIndexOfAutoBackupEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "autoBackupEnabled");
          final int _cursorIndexOfAutoBackupInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "autoBackupInterval");
          final int _cursorIndexOfAutoBackupIntervalUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "autoBackupIntervalUnit");
          final int _cursorIndexOfAutoBackupTimeOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "autoBackupTimeOfDay");
          final int _cursorIndexOfAutoBackupLastRun = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_backup_last_run");
          final int _cursorIndexOfBackupDirectoryUri = CursorUtil.getColumnIndexOrThrow(_cursor, "backupDirectoryUri");
          final int _cursorIndexOfAutoLaunchConfigured = CursorUtil.getColumnIndexOrThrow(_cursor, "autoLaunchConfigured");
          final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
          final AppSettings _result;
          // The filter WHERE id = 1 yields at most one row. An empty table, or one without row 1,
          // leaves moveToFirst false and the result null.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final boolean _tmpNotificationsPaused;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfNotificationsPaused);
            // Any nonzero stored integer reads as true, and only 0 reads as false; for example, a
            // stored 1 yields true.
            _tmpNotificationsPaused = _tmp != 0;
            final boolean _tmpStartDayAtThreeAm;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfStartDayAtThreeAm);
            _tmpStartDayAtThreeAm = _tmp_1 != 0;
            final String _tmpThemeMode;
            _tmpThemeMode = _cursor.getString(_cursorIndexOfThemeMode);
            final List<Integer> _tmpQuickReminderIntervals;
            final String _tmp_2;
            // A SQL NULL is handed to the converter as null rather than read through getString.
            if (_cursor.isNull(_cursorIndexOfQuickReminderIntervals)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfQuickReminderIntervals);
            }
            final List<Integer> _tmp_3 = __typeConverter.toIntList(_tmp_2);
            // The converted list must not be null. A null result, for example if toIntList maps a
            // NULL column to null, aborts the read with IllegalStateException, which reaches the
            // Flow collector.
            if (_tmp_3 == null) {
              throw new IllegalStateException("Expected NON-NULL 'java.util.List<java.lang.Integer>', but it was NULL.");
            } else {
              _tmpQuickReminderIntervals = _tmp_3;
            }
            final boolean _tmpUse24HourFormat;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfUse24HourFormat);
            _tmpUse24HourFormat = _tmp_4 != 0;
            final boolean _tmpOpenRecurringOnLaunch;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfOpenRecurringOnLaunch);
            _tmpOpenRecurringOnLaunch = _tmp_5 != 0;
            final String _tmpVibrationPattern;
            _tmpVibrationPattern = _cursor.getString(_cursorIndexOfVibrationPattern);
            final int _tmpImportantVibrationIntervalMs;
            _tmpImportantVibrationIntervalMs = _cursor.getInt(_cursorIndexOfImportantVibrationIntervalMs);
            final int _tmpImportantVibrationDurationMs;
            _tmpImportantVibrationDurationMs = _cursor.getInt(_cursorIndexOfImportantVibrationDurationMs);
            final boolean _tmpImportantDoublePulseEnabled;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfImportantDoublePulseEnabled);
            _tmpImportantDoublePulseEnabled = _tmp_6 != 0;
            final int _tmpImportantDoublePulseGapMs;
            _tmpImportantDoublePulseGapMs = _cursor.getInt(_cursorIndexOfImportantDoublePulseGapMs);
            final int _tmpAlarmDuration;
            _tmpAlarmDuration = _cursor.getInt(_cursorIndexOfAlarmDuration);
            final int _tmpImportantSnoozeMinutes;
            _tmpImportantSnoozeMinutes = _cursor.getInt(_cursorIndexOfImportantSnoozeMinutes);
            final boolean _tmpAutoBackupEnabled;
            final int _tmp_7;
            _tmp_7 = _cursor.getInt(_cursorIndexOfAutoBackupEnabled);
            _tmpAutoBackupEnabled = _tmp_7 != 0;
            final int _tmpAutoBackupInterval;
            _tmpAutoBackupInterval = _cursor.getInt(_cursorIndexOfAutoBackupInterval);
            final String _tmpAutoBackupIntervalUnit;
            _tmpAutoBackupIntervalUnit = _cursor.getString(_cursorIndexOfAutoBackupIntervalUnit);
            final int _tmpAutoBackupTimeOfDay;
            _tmpAutoBackupTimeOfDay = _cursor.getInt(_cursorIndexOfAutoBackupTimeOfDay);
            final long _tmpAutoBackupLastRun;
            _tmpAutoBackupLastRun = _cursor.getLong(_cursorIndexOfAutoBackupLastRun);
            final String _tmpBackupDirectoryUri;
            // Stays null when the column is NULL, matching the null binding in the insert adapter.
            if (_cursor.isNull(_cursorIndexOfBackupDirectoryUri)) {
              _tmpBackupDirectoryUri = null;
            } else {
              _tmpBackupDirectoryUri = _cursor.getString(_cursorIndexOfBackupDirectoryUri);
            }
            final boolean _tmpAutoLaunchConfigured;
            final int _tmp_8;
            _tmp_8 = _cursor.getInt(_cursorIndexOfAutoLaunchConfigured);
            _tmpAutoLaunchConfigured = _tmp_8 != 0;
            final long _tmpLastUpdated;
            _tmpLastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
            // Arguments follow the same field order as the insert's column list. A new AppSettings
            // is built on every run of the query.
            _result = new AppSettings(_tmpId,_tmpNotificationsPaused,_tmpStartDayAtThreeAm,_tmpThemeMode,_tmpQuickReminderIntervals,_tmpUse24HourFormat,_tmpOpenRecurringOnLaunch,_tmpVibrationPattern,_tmpImportantVibrationIntervalMs,_tmpImportantVibrationDurationMs,_tmpImportantDoublePulseEnabled,_tmpImportantDoublePulseGapMs,_tmpAlarmDuration,_tmpImportantSnoozeMinutes,_tmpAutoBackupEnabled,_tmpAutoBackupInterval,_tmpAutoBackupIntervalUnit,_tmpAutoBackupTimeOfDay,_tmpAutoBackupLastRun,_tmpBackupDirectoryUri,_tmpAutoLaunchConfigured,_tmpLastUpdated);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closes the cursor after every run, including when mapping throws partway through.
          _cursor.close();
        }
      }

      // Returns the shared query to RoomSQLiteQuery's pool only when this callable is
      // garbage-collected, because the Flow may run the callable any number of times while it is
      // being collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot suspending read of row 1 that returns null when the row is absent. It repeats the
  // column mapping of getSettings, so a change to the table's columns must be applied to both
  // readers.
  @Override
  public Object getSettingsSync(final Continuation<? super AppSettings> $completion) {
    final String _sql = "SELECT * FROM app_settings WHERE id = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Gives CoroutinesRoom a handle it can signal if the calling coroutine is cancelled while the
    // read is running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag runs this read without a transaction, just like the Flow query.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AppSettings>() {
      @Override
      @Nullable
      public AppSettings call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNotificationsPaused = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationsPaused");
          final int _cursorIndexOfStartDayAtThreeAm = CursorUtil.getColumnIndexOrThrow(_cursor, "startDayAtThreeAm");
          final int _cursorIndexOfThemeMode = CursorUtil.getColumnIndexOrThrow(_cursor, "themeMode");
          final int _cursorIndexOfQuickReminderIntervals = CursorUtil.getColumnIndexOrThrow(_cursor, "quickReminderIntervals");
          final int _cursorIndexOfUse24HourFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "use24HourFormat");
          final int _cursorIndexOfOpenRecurringOnLaunch = CursorUtil.getColumnIndexOrThrow(_cursor, "open_recurring_on_launch");
          final int _cursorIndexOfVibrationPattern = CursorUtil.getColumnIndexOrThrow(_cursor, "vibrationPattern");
          final int _cursorIndexOfImportantVibrationIntervalMs = CursorUtil.getColumnIndexOrThrow(_cursor, "important_vibration_interval_ms");
          final int _cursorIndexOfImportantVibrationDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "important_vibration_duration_ms");
          final int _cursorIndexOfImportantDoublePulseEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "important_double_pulse_enabled");
          final int _cursorIndexOfImportantDoublePulseGapMs = CursorUtil.getColumnIndexOrThrow(_cursor, "important_double_pulse_gap_ms");
          final int _cursorIndexOfAlarmDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_duration");
          final int _cursorIndexOfImportantSnoozeMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "important_snooze_minutes");
          final int _cursorIndexOfAutoBackupEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "autoBackupEnabled");
          final int _cursorIndexOfAutoBackupInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "autoBackupInterval");
          final int _cursorIndexOfAutoBackupIntervalUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "autoBackupIntervalUnit");
          final int _cursorIndexOfAutoBackupTimeOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "autoBackupTimeOfDay");
          final int _cursorIndexOfAutoBackupLastRun = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_backup_last_run");
          final int _cursorIndexOfBackupDirectoryUri = CursorUtil.getColumnIndexOrThrow(_cursor, "backupDirectoryUri");
          final int _cursorIndexOfAutoLaunchConfigured = CursorUtil.getColumnIndexOrThrow(_cursor, "autoLaunchConfigured");
          final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
          final AppSettings _result;
          // Applies the same single-row rule as getSettings: when there is no row 1, the result is
          // null.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final boolean _tmpNotificationsPaused;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfNotificationsPaused);
            _tmpNotificationsPaused = _tmp != 0;
            final boolean _tmpStartDayAtThreeAm;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfStartDayAtThreeAm);
            _tmpStartDayAtThreeAm = _tmp_1 != 0;
            final String _tmpThemeMode;
            _tmpThemeMode = _cursor.getString(_cursorIndexOfThemeMode);
            final List<Integer> _tmpQuickReminderIntervals;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfQuickReminderIntervals)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfQuickReminderIntervals);
            }
            // Applies the same non-null requirement on the converted list as getSettings, and
            // throws IllegalStateException if it fails.
            final List<Integer> _tmp_3 = __typeConverter.toIntList(_tmp_2);
            if (_tmp_3 == null) {
              throw new IllegalStateException("Expected NON-NULL 'java.util.List<java.lang.Integer>', but it was NULL.");
            } else {
              _tmpQuickReminderIntervals = _tmp_3;
            }
            final boolean _tmpUse24HourFormat;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfUse24HourFormat);
            _tmpUse24HourFormat = _tmp_4 != 0;
            final boolean _tmpOpenRecurringOnLaunch;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfOpenRecurringOnLaunch);
            _tmpOpenRecurringOnLaunch = _tmp_5 != 0;
            final String _tmpVibrationPattern;
            _tmpVibrationPattern = _cursor.getString(_cursorIndexOfVibrationPattern);
            final int _tmpImportantVibrationIntervalMs;
            _tmpImportantVibrationIntervalMs = _cursor.getInt(_cursorIndexOfImportantVibrationIntervalMs);
            final int _tmpImportantVibrationDurationMs;
            _tmpImportantVibrationDurationMs = _cursor.getInt(_cursorIndexOfImportantVibrationDurationMs);
            final boolean _tmpImportantDoublePulseEnabled;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfImportantDoublePulseEnabled);
            _tmpImportantDoublePulseEnabled = _tmp_6 != 0;
            final int _tmpImportantDoublePulseGapMs;
            _tmpImportantDoublePulseGapMs = _cursor.getInt(_cursorIndexOfImportantDoublePulseGapMs);
            final int _tmpAlarmDuration;
            _tmpAlarmDuration = _cursor.getInt(_cursorIndexOfAlarmDuration);
            final int _tmpImportantSnoozeMinutes;
            _tmpImportantSnoozeMinutes = _cursor.getInt(_cursorIndexOfImportantSnoozeMinutes);
            final boolean _tmpAutoBackupEnabled;
            final int _tmp_7;
            _tmp_7 = _cursor.getInt(_cursorIndexOfAutoBackupEnabled);
            _tmpAutoBackupEnabled = _tmp_7 != 0;
            final int _tmpAutoBackupInterval;
            _tmpAutoBackupInterval = _cursor.getInt(_cursorIndexOfAutoBackupInterval);
            final String _tmpAutoBackupIntervalUnit;
            _tmpAutoBackupIntervalUnit = _cursor.getString(_cursorIndexOfAutoBackupIntervalUnit);
            final int _tmpAutoBackupTimeOfDay;
            _tmpAutoBackupTimeOfDay = _cursor.getInt(_cursorIndexOfAutoBackupTimeOfDay);
            final long _tmpAutoBackupLastRun;
            _tmpAutoBackupLastRun = _cursor.getLong(_cursorIndexOfAutoBackupLastRun);
            final String _tmpBackupDirectoryUri;
            if (_cursor.isNull(_cursorIndexOfBackupDirectoryUri)) {
              _tmpBackupDirectoryUri = null;
            } else {
              _tmpBackupDirectoryUri = _cursor.getString(_cursorIndexOfBackupDirectoryUri);
            }
            final boolean _tmpAutoLaunchConfigured;
            final int _tmp_8;
            _tmp_8 = _cursor.getInt(_cursorIndexOfAutoLaunchConfigured);
            _tmpAutoLaunchConfigured = _tmp_8 != 0;
            final long _tmpLastUpdated;
            _tmpLastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
            _result = new AppSettings(_tmpId,_tmpNotificationsPaused,_tmpStartDayAtThreeAm,_tmpThemeMode,_tmpQuickReminderIntervals,_tmpUse24HourFormat,_tmpOpenRecurringOnLaunch,_tmpVibrationPattern,_tmpImportantVibrationIntervalMs,_tmpImportantVibrationDurationMs,_tmpImportantDoublePulseEnabled,_tmpImportantDoublePulseGapMs,_tmpAlarmDuration,_tmpImportantSnoozeMinutes,_tmpAutoBackupEnabled,_tmpAutoBackupInterval,_tmpAutoBackupIntervalUnit,_tmpAutoBackupTimeOfDay,_tmpAutoBackupLastRun,_tmpBackupDirectoryUri,_tmpAutoLaunchConfigured,_tmpLastUpdated);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Unlike getSettings, this query is used only once, so it is released together with the
          // cursor as soon as the read ends, even on failure.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Lists the converter classes the database must be given for this DAO. The list is empty, and
  // the TypeConverter used here is created in its own field.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
