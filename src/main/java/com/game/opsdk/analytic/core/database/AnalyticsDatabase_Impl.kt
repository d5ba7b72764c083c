/*
 * Implements AnalyticsDatabase for Room. It supplies the open delegate that creates, drops and
 * validates the two tables, an invalidation tracker over them, and the DAO accessors. Room opens
 * the file with the delegate's version 2 and identity hash: a new file gets createAllTables, while
 * an existing one goes through migrations and then onValidateSchema. That check compares the
 * expected column layout with what is read from the file. DAO instances are created on first use
 * and reused afterwards.
 */
package com.game.opsdk.analytic.core.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
internal class AnalyticsDatabase_Impl : AnalyticsDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls share one
   * AnalyticsEventDao_Impl built on this database.
   */
  private val _analyticsEventDao: Lazy<AnalyticsEventDao> = lazy {
    AnalyticsEventDao_Impl(this)
  }

  private val _appInfoSnapshotDao: Lazy<AppInfoSnapshotDao> = lazy {
    AppInfoSnapshotDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    // 2 is the schema version; the first hash is the one createAllTables writes into
    // room_master_table for comparison on later opens.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "bafb84ed00d449d228c49c115761b3e8", "e0b372d8052957259a26cd6b671719a7") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // id autoincrements as primary key; lastUploadTime and appInfoFingerprint are the only
        // nullable columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `analytics_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventId` TEXT NOT NULL, `eventName` TEXT NOT NULL, `src` INTEGER NOT NULL, `eventTimestamp` INTEGER NOT NULL, `eventParams` TEXT NOT NULL, `eventProperty` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `uploadStatus` INTEGER NOT NULL, `uploadAttempts` INTEGER NOT NULL, `lastUploadTime` INTEGER, `priority` INTEGER NOT NULL, `maxRetries` INTEGER NOT NULL, `retryCount` INTEGER NOT NULL, `appInfoFingerprint` TEXT)")
        // fingerprint is the primary key, so each fingerprint has at most one snapshot row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_info_snapshots` (`fingerprint` TEXT NOT NULL, `snapshotJson` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`fingerprint`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Row 42 holds the identity hash, which must equal the first hash passed to the delegate
        // or Room treats the schema as changed.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bafb84ed00d449d228c49c115761b3e8')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only the two entity tables are dropped; room_master_table is left in place.
        connection.execSQL("DROP TABLE IF EXISTS `analytics_events`")
        connection.execSQL("DROP TABLE IF EXISTS `app_info_snapshots`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking on this connection so observers of the two tables are notified.
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step, removing full-text-search sync triggers from the
      // connection.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit =
          dropFtsSyncTriggers(connection)

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // Each Column gives name, type, notNull, position in the primary key (1 for id, 0
        // otherwise), default value and origin.
        val _columnsAnalyticsEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAnalyticsEvents.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalyticsEvents.put("eventId", TableInfo.Column("eventId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalyticsEvents.put("eventName", TableInfo.Column("eventName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalyticsEvents.put("src", TableInfo.Column("src", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalyticsEvents.put("eventTimestamp", TableInfo.Column("eventTimestamp", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalyticsEvents.put("eventParams", TableInfo.Column("eventParams", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalyticsEvents.put("eventProperty", TableInfo.Column("eventProperty", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalyticsEvents.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalyticsEvents.put("uploadStatus", TableInfo.Column("uploadStatus", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalyticsEvents.put("uploadAttempts", TableInfo.Column("uploadAttempts", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // false here and for appInfoFingerprint must match the nullable columns in the CREATE
        // statement, or validation fails.
        _columnsAnalyticsEvents.put("lastUploadTime", TableInfo.Column("lastUploadTime", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalyticsEvents.put("priority", TableInfo.Column("priority", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalyticsEvents.put("maxRetries", TableInfo.Column("maxRetries", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalyticsEvents.put("retryCount", TableInfo.Column("retryCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalyticsEvents.put("appInfoFingerprint",
            TableInfo.Column("appInfoFingerprint", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAnalyticsEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAnalyticsEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAnalyticsEvents: TableInfo = TableInfo("analytics_events",
            _columnsAnalyticsEvents, _foreignKeysAnalyticsEvents, _indicesAnalyticsEvents)
        // Reads the actual layout of the table from the open connection.
        val _existingAnalyticsEvents: TableInfo = read(connection, "analytics_events")
        // Any difference in columns, nullability, keys or indices returns a failure listing
        // expected and found layouts, and app_info_snapshots is then not checked.
        if (!_infoAnalyticsEvents.equals(_existingAnalyticsEvents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |analytics_events(com.game.opsdk.analytic.core.database.AnalyticsEventEntity).
              | Expected:
              |""".trimMargin() + _infoAnalyticsEvents + """
              |
              | Found:
              |""".trimMargin() + _existingAnalyticsEvents)
        }
        // Same check for app_info_snapshots, with fingerprint as the only primary-key column.
        val _columnsAppInfoSnapshots: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAppInfoSnapshots.put("fingerprint", TableInfo.Column("fingerprint", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppInfoSnapshots.put("snapshotJson", TableInfo.Column("snapshotJson", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppInfoSnapshots.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAppInfoSnapshots: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAppInfoSnapshots: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAppInfoSnapshots: TableInfo = TableInfo("app_info_snapshots",
            _columnsAppInfoSnapshots, _foreignKeysAppInfoSnapshots, _indicesAppInfoSnapshots)
        val _existingAppInfoSnapshots: TableInfo = read(connection, "app_info_snapshots")
        if (!_infoAppInfoSnapshots.equals(_existingAppInfoSnapshots)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |app_info_snapshots(com.game.opsdk.analytic.core.database.AppInfoSnapshotEntity).
              | Expected:
              |""".trimMargin() + _infoAppInfoSnapshots + """
              |
              | Found:
              |""".trimMargin() + _existingAppInfoSnapshots)
        }
        // Reached only when both tables match.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // With no shadow tables or views, the tracker watches just the two named tables.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "analytics_events",
        "app_info_snapshots")
  }

  public override fun clearAllTables() {
    // Deletes rows from both tables; false matches the empty foreign-key sets declared in
    // onValidateSchema.
    super.performClear(false, "analytics_events", "app_info_snapshots")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Each DAO reports the converter classes it needs, keyed by its interface.
    _typeConvertersMap.put(AnalyticsEventDao::class, AnalyticsEventDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AppInfoSnapshotDao::class,
        AppInfoSnapshotDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // No auto-migration specs, so upgrades rely on manual migrations such as MIGRATION_1_2 from
    // getDatabase.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    // No automatic migrations are produced.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the lazily built DAO, the same instance on every call.
   */
  public override fun analyticsEventDao(): AnalyticsEventDao = _analyticsEventDao.value

  public override fun appInfoSnapshotDao(): AppInfoSnapshotDao = _appInfoSnapshotDao.value
}
