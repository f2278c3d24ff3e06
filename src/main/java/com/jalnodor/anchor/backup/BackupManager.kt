/*
 * Backs up the app's Room data (task groups, tasks, categories, reminders and the settings row) as
 * one Gson-serialized JSON snapshot, and restores it. backupAll writes through the Storage Access
 * Framework into a given or persisted tree URI, and falls back to the app's internal files
 * directory. The string it returns is either a content URI or an absolute path. restoreFromBackup,
 * deleteBackup and moveBackup accept either form and pick a branch by the "content:" prefix.
 * getBackupFiles lists both locations by the shared filename pattern.
 */
package com.jalnodor.anchor.backup

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jalnodor.anchor.data.database.AppDatabase
import com.jalnodor.anchor.domain.model.AppSettings
import java.io.BufferedReader
import java.io.File
import java.io.FileWriter
import java.io.InputStreamReader
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BackupManager(private val context: Context) {
    
    private val gson = Gson()
    
    companion object {
        private const val BACKUP_DIR = "task_backups"
        private const val BACKUP_FILENAME_PREFIX = "backup_"
        private const val BACKUP_FILENAME_SUFFIX = ".json"
        private const val TAG = "BackupManager"
        // File names carry local time to the second. In the internal directory, a second backup
        // made within the same second overwrites the first, because FileWriter truncates an
        // existing file.
        private val DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss")
    }
    

    /**
     * Any failure while reading settings or parsing yields null, so callers fall back to internal
     * storage instead of failing.
     */
    private suspend fun getPersistedDirectoryUri(): Uri? {
        return try {
            val db = AppDatabase.getDatabase(context)
            val settings = db.appSettingsDao().getSettingsSync()
            settings?.backupDirectoryUri?.let { 
                try { Uri.parse(it) } catch (e: Exception) { null } 
            }
        } catch (e: Throwable) {
            null
        }
    }
    

    /**
     * Returns null when no directory URI is persisted; the caller checks whether the DocumentFile
     * exists and is a directory.
     */
    private suspend fun getBackupDirectoryDocument(): androidx.documentfile.provider.DocumentFile? {
        val uri = getPersistedDirectoryUri() ?: return null
        return androidx.documentfile.provider.DocumentFile.fromTreeUri(context, uri)
    }
    

    /**
     * Returns the SAF document URI string, or the internal absolute path, or null if any exception
     * occurs while reading, serializing or writing.
     */
    suspend fun backupAll(customDirectoryUri: Uri? = null): String? = withContext(Dispatchers.IO) {
        try {
            val database = AppDatabase.getDatabase(context)
            
            // Null DAO results become empty lists, so the snapshot always holds a list for each
            // table.
            val groups = database.taskGroupDao().getAllGroupsSync() ?: emptyList()
            val tasks = database.taskDao().getAllTasksSync() ?: emptyList()
            val categories = database.taskCategoryDao().getAllCategoriesSync() ?: emptyList()
            val reminders = database.taskReminderDao().getAllRemindersSync() ?: emptyList()
            // With no settings row, a default AppSettings is written into the backup.
            val settings = database.appSettingsDao().getSettingsSync() ?: AppSettings()
            
            val backupData = BackupData(
                version = 1,
                timestamp = System.currentTimeMillis(),
                groups = groups,
                tasks = tasks,
                categories = categories,
                reminders = reminders,
                settings = settings
            )
            
            val json = gson.toJson(backupData)
            val timestamp = LocalDateTime.now().format(DATE_FORMAT)
            val filename = "$BACKUP_FILENAME_PREFIX$timestamp$BACKUP_FILENAME_SUFFIX"
            

            // An explicit argument takes precedence over the persisted directory, and either takes
            // precedence over internal storage.
            val targetDirUri = customDirectoryUri ?: getPersistedDirectoryUri()
            
            if (targetDirUri != null) {
                val docDir = androidx.documentfile.provider.DocumentFile.fromTreeUri(context, targetDirUri)
                // If the tree is missing, is not a directory or cannot be written, or if
                // createFile returns null, control falls through to the internal directory rather
                // than returning null.
                if (docDir != null && docDir.isDirectory && docDir.canWrite()) {
                    val newFile = docDir.createFile("application/json", filename)
                    if (newFile != null && newFile.uri != null) {
                        context.contentResolver.openOutputStream(newFile.uri)?.use { outputStream ->
                            outputStream.write(json.toByteArray(Charsets.UTF_8))
                        }
                        Log.d(TAG, "SAF backup saved: ${newFile.uri}")
                        return@withContext newFile.uri.toString()
                    }
                }
            }
            

            val dir = File(context.filesDir, BACKUP_DIR)
            // Checking exists first keeps mkdirs returning false for an already existing directory
            // from being treated as a failure.
            if (!dir.exists() && !dir.mkdirs()) {
                Log.e(TAG, "Failed to create internal backup directory: ${dir.absolutePath}")
                return@withContext null
            }
            
            val backupFile = File(dir, filename)
            FileWriter(backupFile).use { writer ->
                writer.write(json)
            }
            
            Log.d(TAG, "Internal backup saved: ${backupFile.absolutePath}")
            return@withContext backupFile.absolutePath
            
        } catch (e: Exception) {
            Log.e(TAG, "Backup failed", e)
            null
        }
    }
    

    /**
     * Takes either location form produced by backupAll or getBackupFiles and returns false on a
     * missing file, an unreadable URI or any exception.
     */
    suspend fun restoreFromBackup(backupFilePath: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // A null stream from the content resolver makes the elvis branch return false before
            // any data is touched.
            val jsonString = if (backupFilePath.startsWith("content:")) {
                context.contentResolver.openInputStream(Uri.parse(backupFilePath))?.use { inputStream ->
                    BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { reader ->
                        reader.readText()
                    }
                } ?: return@withContext false
            } else {
                val backupFile = File(backupFilePath)
                if (!backupFile.exists()) {
                    Log.e(TAG, "Backup file not found: $backupFilePath")
                    return@withContext false
                }
                java.io.FileReader(backupFile).use { reader ->
                    reader.readText()
                }
            }
            
            // JSON is parsed before any table is cleared, so malformed input throws into the catch
            // and leaves current data in place.
            val backupData: BackupData = gson.fromJson<BackupData>(jsonString, object : TypeToken<BackupData>() {}.type)
            
            val database = AppDatabase.getDatabase(context)
            
            // Four tables are cleared here, but settings are not: they are only overwritten by the
            // save below.
            database.taskDao().deleteAllTasks()
            database.taskGroupDao().deleteAllGroups()
            database.taskCategoryDao().deleteAllCategories()
            database.taskReminderDao().deleteAllReminders()
            
            // Insert order is groups, then categories, then tasks, then reminders.
            backupData.groups.forEach { database.taskGroupDao().insertGroup(it) }
            backupData.categories.forEach { database.taskCategoryDao().insertCategory(it) }
            backupData.tasks.forEach { database.taskDao().insertTask(it) }
            backupData.reminders.forEach { database.taskReminderDao().insertReminder(it) }
            
            // Settings are saved only when the backed-up row has id 1. A backup whose settings id
            // is, say, 0 leaves the current settings unchanged.
            if (backupData.settings.id == 1) {
                database.appSettingsDao().saveSettings(backupData.settings)
            }
            
            Log.d(TAG, "Restore completed from: $backupFilePath")
            return@withContext true
            
        } catch (e: Exception) {
            Log.e(TAG, "Restore failed", e)
            false
        }
    }
    

    /**
     * Merges backups from the persisted SAF directory and from the internal directory into one
     * list, newest first.
     */
    suspend fun getBackupFiles(): List<BackupFile> = withContext(Dispatchers.IO) {
        val backups = mutableListOf<BackupFile>()
        
        val docDir = getBackupDirectoryDocument()
        // The SAF part is skipped entirely when no directory is persisted or it no longer resolves
        // to an existing directory.
        if (docDir != null && docDir.exists() && docDir.isDirectory) {
            docDir.listFiles().forEach { file ->
                val name = file.name
                if (name != null && name.startsWith(BACKUP_FILENAME_PREFIX) && name.endsWith(BACKUP_FILENAME_SUFFIX)) {
                    // Strips the name down to its date part, for example
                    // "backup_yyyy-MM-dd_HHmmss.json" becomes the yyyy-MM-dd_HHmmss text that
                    // DATE_FORMAT parses.
                    val timestamp = name
                        .removePrefix(BACKUP_FILENAME_PREFIX)
                        .removeSuffix(BACKUP_FILENAME_SUFFIX)
                        
                    // The name's timestamp is read as system-default local time and converted to
                    // epoch milliseconds.
                    val date = try {
                        LocalDateTime.parse(timestamp, DATE_FORMAT)
                            .atZone(java.time.ZoneId.systemDefault())
                            .toInstant()
                            .toEpochMilli()
                    } catch (e: Exception) {
                        // A name that does not match DATE_FORMAT gets the current time, so it
                        // sorts at the top of the list.
                        System.currentTimeMillis()
                    }
                    // The location stored is the document URI string, which sends later calls down
                    // the "content:" branches.
                    backups.add(BackupFile(file.uri.toString(), date, file.name ?: "backup.json"))
                }
            }
        }
        
        val dir = File(context.filesDir, BACKUP_DIR)
        if (dir.exists()) {
            dir.listFiles()?.forEach { file ->
                if (file.name.startsWith(BACKUP_FILENAME_PREFIX) && file.name.endsWith(BACKUP_FILENAME_SUFFIX)) {
                    // nameWithoutExtension already drops ".json", so only the prefix is removed;
                    // "backup_2000-01-02_030405.json" yields "2000-01-02_030405".
                    val timestamp = file.nameWithoutExtension
                        .removePrefix(BACKUP_FILENAME_PREFIX)
                    
                    val date = try {
                        LocalDateTime.parse(timestamp, DATE_FORMAT)
                            .atZone(java.time.ZoneId.systemDefault())
                            .toInstant()
                            .toEpochMilli()
                    } catch (e: Exception) {
                        // Internal files with an unparseable name fall back to the file's
                        // last-modified time.
                        file.lastModified()
                    }
                    
                    backups.add(BackupFile(file.absolutePath, date, file.name))
                }
            }
        }
        
        // Sorting is by the derived timestamp, not by name: a file with an unparseable SAF name,
        // stamped with the current time, sorts before every correctly named backup.
        backups.sortedByDescending { it.timestamp }
    }
    

    /**
     * Deletes through DocumentFile for content URIs and through File otherwise; false if the
     * document cannot be resolved or deletion fails.
     */
    suspend fun deleteBackup(backupFilePath: String): Boolean = withContext(Dispatchers.IO) {
        if (backupFilePath.startsWith("content:")) {
            val file = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, Uri.parse(backupFilePath))
            file?.delete() ?: false
        } else {
            File(backupFilePath).delete()
        }
    }
    
    /**
     * Copies the backup into the destination tree and then deletes the source; the result is the
     * delete's result, and false on any earlier failure or exception.
     */
    suspend fun moveBackup(backupFilePath: String, destinationDirUri: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val destDir = androidx.documentfile.provider.DocumentFile.fromTreeUri(context, Uri.parse(destinationDirUri)) ?: return@withContext false
            // The destination must exist, be a directory and be writable before anything is read.
            if (!destDir.exists() || !destDir.isDirectory || !destDir.canWrite()) return@withContext false
            
            // For a content URI whose name cannot be resolved, a name with the current epoch
            // milliseconds is used.
            val filename = if (backupFilePath.startsWith("content:")) {
                androidx.documentfile.provider.DocumentFile.fromSingleUri(context, Uri.parse(backupFilePath))?.name ?: "backup_${System.currentTimeMillis()}.json"
            } else {
                File(backupFilePath).name
            }
            
            val inputStream = if (backupFilePath.startsWith("content:")) {
                context.contentResolver.openInputStream(Uri.parse(backupFilePath))
            } else {
                File(backupFilePath).inputStream()
            } ?: return@withContext false
            
            // The input stream is opened before the target file is created, and use closes it even
            // on the early returns inside.
            inputStream.use { input ->
                val newFile = destDir.createFile("application/json", filename) ?: return@withContext false
                
                val outputStream = context.contentResolver.openOutputStream(newFile.uri) ?: return@withContext false
                outputStream.use { output ->
                    input.copyTo(output)
                }
            }
            
            // The source is deleted only after the copy has finished. If that delete fails, the
            // result is false even though the copy exists.
            deleteBackup(backupFilePath)
        } catch (e: Exception) {
            Log.e(TAG, "Move backup failed", e)
            false
        }
    }


    
    /**
     * Triggers an automatic backup if enabled in settings
     */
    suspend fun triggerAutoBackupIfEnabled(): Boolean {
        val db = AppDatabase.getDatabase(context)
        // With no settings row this returns false without backing up, even though backupAll itself
        // would use default settings.
        val settings = db.appSettingsDao().getSettingsSync() ?: return false
        
        // The backup goes to the persisted directory when set, otherwise to internal storage,
        // since no custom URI is passed.
        if (settings.autoBackupEnabled) {
            val path = backupAll()
            if (path != null) {
                // autoBackupLastRun is updated only after a backup path was returned.
                db.appSettingsDao()
                    .saveSettings(
                        settings.copy(
                            autoBackupLastRun = System.currentTimeMillis()
                        )
                    )
                // True only when the backup produced a location and the last-run time was saved.
                return true
            }
        }
        return false
    }
    
}
