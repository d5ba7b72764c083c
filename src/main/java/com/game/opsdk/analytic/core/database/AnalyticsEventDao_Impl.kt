/*
 * Persists analytics events in the SQLite table analytics_events through Room, and reads them
 * back. Entity objects go in through three statement adapters for insert-or-replace, delete and
 * full-row update, which the init block builds once over the shared RoomDatabase. The targeted
 * methods prepare their own SQL to move rows between integer uploadStatus values, count and stamp
 * attempts, and prune rows by age. Each read binds its filters, finds every column index by name
 * and rebuilds entities row by row through one fixed constructor order. Writes run as transactions
 * on a writable connection and reads on read-only connections, and getAllEvents emits again after
 * the table changes.
 */
package com.game.opsdk.analytic.core.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements AnalyticsEventDao against one RoomDatabase. Every suspend method hands its work to
 * performSuspending, which runs the lambda on a pooled connection. The boolean pair picks
 * read-only versus writable and whether the body runs inside a transaction. Writes pass (false,
 * true) and reads pass (true, false). The adapters are created once in init and reused by every
 * call, so their SQL and their bind order stay in step with the entity's field order for the life
 * of the object.
 */
@Suppress("ClassName", "LocalVariableName")
class AnalyticsEventDao_Impl(
  __db: RoomDatabase,
) : AnalyticsEventDao {
  /**
   * The database every method runs against; getAllEvents also registers it for table invalidation
   * so its Flow re-queries after writes.
   */
  private val __db: RoomDatabase

  /**
   * Shared by insert and insertAll; its SQL is fixed when the adapter is built, and the same
   * adapter binds each entity in turn.
   */
  private val __insertAdapterOfAnalyticsEventEntity: EntityInsertAdapter<AnalyticsEventEntity>

  /**
   * Shared by delete; it reads only the entity's id, so the other field values of the passed
   * entity play no part in which row is removed.
   */
  private val __deleteAdapterOfAnalyticsEventEntity: EntityDeleteOrUpdateAdapter<AnalyticsEventEntity>

  /**
   * Shared by update and updateAll; it rewrites all fifteen columns of the row whose id matches
   * the entity's id.
   */
  private val __updateAdapterOfAnalyticsEventEntity: EntityDeleteOrUpdateAdapter<AnalyticsEventEntity>
  /**
   * Assigns the database and builds the three adapters in order; none of them touches the database
   * until a DAO method calls it with a connection.
   */
  init {
    this.__db = __db
    // Writes one entity per row, mapping the fifteen entity fields onto the fifteen listed columns
    // by position.
    this.__insertAdapterOfAnalyticsEventEntity = object : EntityInsertAdapter<AnalyticsEventEntity>() {
      // INSERT OR REPLACE means that, under SQLite's REPLACE conflict rule, a row that clashes on
      // any uniqueness constraint is deleted before the new row goes in. nullif(?, 0) turns an id
      // of 0 into NULL, so SQLite chooses the row id itself. Example: an entity with id 0 gets a
      // fresh id such as 42, while an entity with id 7 replaces any existing row 7 and keeps id 7.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `analytics_events` (`id`,`eventId`,`eventName`,`src`,`eventTimestamp`,`eventParams`,`eventProperty`,`createdAt`,`uploadStatus`,`uploadAttempts`,`lastUploadTime`,`priority`,`maxRetries`,`retryCount`,`appInfoFingerprint`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Positions 1 to 15 must follow the column list in the query exactly. Adding, removing or
      // reordering a field means changing the query string and this method together, or values
      // land in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: AnalyticsEventEntity) {
        // The raw id is bound here; the nullif in the SQL, not this code, is what makes 0 mean
        // that a new id is wanted.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.eventId)
        statement.bindText(3, entity.eventName)
        // src, uploadStatus, uploadAttempts, priority, maxRetries and retryCount are Ints on the
        // entity and are widened to Long, because SQLite binds integers only as 64-bit values.
        statement.bindLong(4, entity.src.toLong())
        statement.bindLong(5, entity.eventTimestamp)
        statement.bindText(6, entity.eventParams)
        statement.bindText(7, entity.eventProperty)
        statement.bindLong(8, entity.createdAt)
        statement.bindLong(9, entity.uploadStatus.toLong())
        statement.bindLong(10, entity.uploadAttempts.toLong())
        // lastUploadTime is nullable, so a missing value is stored as SQL NULL rather than some
        // sentinel number. That NULL later sorts first in the retry queries' ascending order.
        val _tmpLastUploadTime: Long? = entity.lastUploadTime
        if (_tmpLastUploadTime == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpLastUploadTime)
        }
        statement.bindLong(12, entity.priority.toLong())
        statement.bindLong(13, entity.maxRetries.toLong())
        statement.bindLong(14, entity.retryCount.toLong())
        // A null fingerprint is stored as SQL NULL. tagAllPendingWithFingerprint fills such rows
        // later, together with rows holding an empty string.
        val _tmpAppInfoFingerprint: String? = entity.appInfoFingerprint
        if (_tmpAppInfoFingerprint == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpAppInfoFingerprint)
        }
      }
    }
    // Removes rows by primary id only.
    this.__deleteAdapterOfAnalyticsEventEntity = object : EntityDeleteOrUpdateAdapter<AnalyticsEventEntity>() {
      // If no row has this id, the statement changes nothing and raises no error.
      protected override fun createQuery(): String = "DELETE FROM `analytics_events` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AnalyticsEventEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    // Overwrites an existing row with every field of the entity.
    this.__updateAdapterOfAnalyticsEventEntity = object : EntityDeleteOrUpdateAdapter<AnalyticsEventEntity>() {
      // Fifteen SET placeholders plus one WHERE placeholder make sixteen parameters. id is set to
      // itself, so the row keeps its identity, and an entity whose id matches no row updates
      // nothing rather than inserting.
      protected override fun createQuery(): String = "UPDATE `analytics_events` SET `id` = ?,`eventId` = ?,`eventName` = ?,`src` = ?,`eventTimestamp` = ?,`eventParams` = ?,`eventProperty` = ?,`createdAt` = ?,`uploadStatus` = ?,`uploadAttempts` = ?,`lastUploadTime` = ?,`priority` = ?,`maxRetries` = ?,`retryCount` = ?,`appInfoFingerprint` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AnalyticsEventEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.eventId)
        statement.bindText(3, entity.eventName)
        statement.bindLong(4, entity.src.toLong())
        statement.bindLong(5, entity.eventTimestamp)
        statement.bindText(6, entity.eventParams)
        statement.bindText(7, entity.eventProperty)
        statement.bindLong(8, entity.createdAt)
        statement.bindLong(9, entity.uploadStatus.toLong())
        statement.bindLong(10, entity.uploadAttempts.toLong())
        val _tmpLastUploadTime: Long? = entity.lastUploadTime
        if (_tmpLastUploadTime == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpLastUploadTime)
        }
        statement.bindLong(12, entity.priority.toLong())
        statement.bindLong(13, entity.maxRetries.toLong())
        statement.bindLong(14, entity.retryCount.toLong())
        val _tmpAppInfoFingerprint: String? = entity.appInfoFingerprint
        if (_tmpAppInfoFingerprint == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpAppInfoFingerprint)
        }
        // The sixteenth parameter feeds the WHERE clause and must be the same id as position 1.
        // Binding a different value here would rewrite one row's contents under another row's id.
        statement.bindLong(16, entity.id)
      }
    }
  }

  /**
   * Inserts one entity in a write transaction and returns the row id SQLite assigned or kept. Per
   * the nullif rule, an id of 0 yields a newly chosen id and a non-zero id is returned as given.
   */
  public override suspend fun insert(event: AnalyticsEventEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAnalyticsEventEntity.insertAndReturnId(_connection, event)
  }

  /**
   * Inserts all entities inside one transaction and returns their row ids in input order. An empty
   * list writes nothing and returns an empty list. A failure on any element rolls back the whole
   * batch, because all inserts share the transaction.
   */
  public override suspend fun insertAll(events: List<AnalyticsEventEntity>): List<Long> = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAnalyticsEventEntity.insertAndReturnIdsList(_connection, events)
  }

  /**
   * Deletes the row whose id equals event.id, inside a write transaction.
   */
  public override suspend fun delete(event: AnalyticsEventEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfAnalyticsEventEntity.handle(_connection, event)
  }

  /**
   * Rewrites the full row matching event.id with the entity's current field values. Counters such
   * as uploadAttempts are replaced with whatever the entity holds, not incremented.
   */
  public override suspend fun update(event: AnalyticsEventEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfAnalyticsEventEntity.handle(_connection, event)
  }

  /**
   * Applies the update adapter to each entity in one transaction, so either all rows are rewritten
   * or, on failure, none are.
   */
  public override suspend fun updateAll(events: List<AnalyticsEventEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfAnalyticsEventEntity.handleMultiple(_connection, events)
  }

  /**
   * Sets uploadStatus and lastUploadTime for one row id and adds one to uploadAttempts in the same
   * statement. Example: a row with uploadAttempts 2, updated with status 3 and time 500, ends with
   * status 3, attempts 3 and lastUploadTime 500.
   */
  public override suspend fun updateUploadStatus(
    id: Long,
    status: Int,
    uploadTime: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE analytics_events SET uploadStatus = ?, uploadAttempts = uploadAttempts + 1, lastUploadTime = ? WHERE id = ?"
    // use closes the prepared statement when the block ends, even if binding or stepping throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, status.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, uploadTime)
      _argIndex = 3
      _stmt.bindLong(_argIndex, id)
      // For an UPDATE, a single step runs the statement to completion; no rows are read back.
      _stmt.step()
    }
  }

  /**
   * Same change as updateUploadStatus but matched on eventId text. Every row carrying that eventId
   * is updated, and each one's uploadAttempts goes up by one.
   */
  public override suspend fun updateUploadStatusByEventId(
    eventId: String,
    status: Int,
    uploadTime: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE analytics_events SET uploadStatus = ?, uploadAttempts = uploadAttempts + 1, lastUploadTime = ? WHERE eventId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, status.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, uploadTime)
      _argIndex = 3
      _stmt.bindText(_argIndex, eventId)
      _stmt.step()
    }
  }

  /**
   * Same change for every row whose eventId appears in the list. The SQL is rebuilt on each call,
   * because the number of placeholders depends on the list size.
   */
  public override suspend fun updateUploadStatusByEventIds(
    eventIds: List<String>,
    status: Int,
    uploadTime: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE analytics_events SET uploadStatus = ?, uploadAttempts = uploadAttempts + 1, lastUploadTime = ? WHERE eventId IN (")
    val _inputSize: Int = eventIds.size
    // Appends one question mark per element, separated by commas. Three ids give "IN (?,?,?)". An
    // empty list gives "IN ()", which SQLite accepts and which matches no rows, so the update
    // touches nothing.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, status.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, uploadTime)
      _argIndex = 3
      // List elements take positions 3 onward, after status at 1 and uploadTime at 2. Example:
      // ["a","b","c"] binds a, b and c at 3, 4 and 5. The list size is bounded by SQLite's
      // host-parameter limit minus these two.
      for (_item: String in eventIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    }
  }

  /**
   * Sets uploadStatus and an explicit retryCount, adds one to uploadAttempts and stamps
   * lastUploadTime, for every row with the given eventId. retryCount is taken from the caller
   * rather than incremented here, so the caller decides its next value.
   */
  public override suspend fun updateUploadStatusAndRetryCountByEventId(
    eventId: String,
    status: Int,
    retryCount: Int,
    uploadTime: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE analytics_events SET uploadStatus = ?, retryCount = ?, uploadAttempts = uploadAttempts + 1, lastUploadTime = ? WHERE eventId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, status.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, retryCount.toLong())
      _argIndex = 3
      _stmt.bindLong(_argIndex, uploadTime)
      _argIndex = 4
      _stmt.bindText(_argIndex, eventId)
      _stmt.step()
    }
  }

  /**
   * The id-list version of updateUploadStatus: each matching row gets the status and time and one
   * more uploadAttempts. The bind layout is the same as the eventId-list variant, with ids bound
   * as integers.
   */
  public override suspend fun updateUploadStatusBatch(
    ids: List<Long>,
    status: Int,
    uploadTime: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE analytics_events SET uploadStatus = ?, uploadAttempts = uploadAttempts + 1, lastUploadTime = ? WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, status.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, uploadTime)
      _argIndex = 3
      for (_item: Long in ids) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    }
  }

  /**
   * Deletes every row whose id is in the list, with the SQL built from one placeholder per id. Ids
   * bind from position 1 because there are no other parameters. An empty list deletes nothing.
   */
  public override suspend fun deleteByIds(ids: List<Long>): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM analytics_events WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      for (_item: Long in ids) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    }
  }

  /**
   * Deletes every row carrying this eventId, which may be more than one row if eventId values
   * repeat.
   */
  public override suspend fun deleteByEventId(eventId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM analytics_events WHERE eventId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, eventId)
      _stmt.step()
    }
  }

  /**
   * Deletes rows by a list of eventIds, with one placeholder per element starting at position 1.
   * An empty list produces "IN ()" and removes nothing.
   */
  public override suspend fun deleteByEventIds(eventIds: List<String>): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM analytics_events WHERE eventId IN (")
    val _inputSize: Int = eventIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      for (_item: String in eventIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    }
  }

  /**
   * Removes only rows with uploadStatus 2 created strictly before the cutoff. Example with cutoff
   * 1000: a status-2 row created at 999 is deleted, one created at 1000 stays, and a status-0 row
   * created at 10 stays.
   */
  public override suspend fun deleteOldUploadedEvents(cutoffTime: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM analytics_events WHERE createdAt < ? AND uploadStatus = 2"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, cutoffTime)
      _stmt.step()
    }
  }

  /**
   * Removes every row created strictly before the cutoff, whatever its uploadStatus. This includes
   * rows with status 0, 3 or 4 that the outstanding count would otherwise report.
   */
  public override suspend fun deleteOlderThan(cutoffTime: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM analytics_events WHERE createdAt < ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, cutoffTime)
      _stmt.step()
    }
  }

  /**
   * Returns up to limit rows with uploadStatus 0. They are sorted by priority ascending and then
   * createdAt ascending, so a lower priority number comes first. Example rows (priority 1, created
   * 50), (0, 90) and (1, 10) come back in the order (0, 90), (1, 10), (1, 50). A negative limit in
   * SQLite means no limit.
   */
  public override suspend fun getUnuploadedEvents(limit: Int): List<AnalyticsEventEntity> {
    val _sql: String = "SELECT * FROM analytics_events WHERE uploadStatus = 0 ORDER BY priority ASC, createdAt ASC LIMIT ?"
    // The SQL string is built outside the lambda; the lambda runs on a read-only connection
    // without a transaction and returns the mapped list.
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions are looked up by name once per query, not assumed, so SELECT * order
        // does not matter. A renamed or dropped column makes this throw before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "eventName")
        val _columnIndexOfSrc: Int = getColumnIndexOrThrow(_stmt, "src")
        val _columnIndexOfEventTimestamp: Int = getColumnIndexOrThrow(_stmt, "eventTimestamp")
        val _columnIndexOfEventParams: Int = getColumnIndexOrThrow(_stmt, "eventParams")
        val _columnIndexOfEventProperty: Int = getColumnIndexOrThrow(_stmt, "eventProperty")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUploadStatus: Int = getColumnIndexOrThrow(_stmt, "uploadStatus")
        val _columnIndexOfUploadAttempts: Int = getColumnIndexOrThrow(_stmt, "uploadAttempts")
        val _columnIndexOfLastUploadTime: Int = getColumnIndexOrThrow(_stmt, "lastUploadTime")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfMaxRetries: Int = getColumnIndexOrThrow(_stmt, "maxRetries")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfAppInfoFingerprint: Int = getColumnIndexOrThrow(_stmt, "appInfoFingerprint")
        val _result: MutableList<AnalyticsEventEntity> = mutableListOf()
        // Each step advances to the next result row and returns false once rows are exhausted. No
        // match leaves the list empty rather than null.
        while (_stmt.step()) {
          val _item: AnalyticsEventEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpSrc: Int
          // SQLite returns integers as Long, so integer fields are narrowed back to Int. A stored
          // value outside the Int range wraps instead of failing.
          _tmpSrc = _stmt.getLong(_columnIndexOfSrc).toInt()
          val _tmpEventTimestamp: Long
          _tmpEventTimestamp = _stmt.getLong(_columnIndexOfEventTimestamp)
          val _tmpEventParams: String
          _tmpEventParams = _stmt.getText(_columnIndexOfEventParams)
          val _tmpEventProperty: String
          _tmpEventProperty = _stmt.getText(_columnIndexOfEventProperty)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUploadStatus: Int
          _tmpUploadStatus = _stmt.getLong(_columnIndexOfUploadStatus).toInt()
          val _tmpUploadAttempts: Int
          _tmpUploadAttempts = _stmt.getLong(_columnIndexOfUploadAttempts).toInt()
          // isNull is checked before reading, so a NULL column becomes a Kotlin null rather than
          // the 0 that getLong would give.
          val _tmpLastUploadTime: Long?
          if (_stmt.isNull(_columnIndexOfLastUploadTime)) {
            _tmpLastUploadTime = null
          } else {
            _tmpLastUploadTime = _stmt.getLong(_columnIndexOfLastUploadTime)
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpMaxRetries: Int
          _tmpMaxRetries = _stmt.getLong(_columnIndexOfMaxRetries).toInt()
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpAppInfoFingerprint: String?
          if (_stmt.isNull(_columnIndexOfAppInfoFingerprint)) {
            _tmpAppInfoFingerprint = null
          } else {
            _tmpAppInfoFingerprint = _stmt.getText(_columnIndexOfAppInfoFingerprint)
          }
          // Arguments are positional and must match the AnalyticsEventEntity constructor's
          // parameter order. Swapping two same-typed fields, such as priority and maxRetries,
          // would compile but mix up the values.
          _item = AnalyticsEventEntity(_tmpId,_tmpEventId,_tmpEventName,_tmpSrc,_tmpEventTimestamp,_tmpEventParams,_tmpEventProperty,_tmpCreatedAt,_tmpUploadStatus,_tmpUploadAttempts,_tmpLastUploadTime,_tmpPriority,_tmpMaxRetries,_tmpRetryCount,
              _tmpAppInfoFingerprint)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Same filter and order as getUnuploadedEvents, with an OFFSET that skips rows first. Example:
   * limit 20 and offset 40 return the 41st to 60th matching rows. Offsets count over the rows that
   * match when each call runs, so status changes between pages shift which rows a given offset
   * reaches.
   */
  public override suspend fun getUnuploadedEventsPaged(limit: Int, offset: Int): List<AnalyticsEventEntity> {
    val _sql: String = "SELECT * FROM analytics_events WHERE uploadStatus = 0 ORDER BY priority ASC, createdAt ASC LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 2
        // OFFSET binds at position 2, after LIMIT, following their order in the SQL text.
        _stmt.bindLong(_argIndex, offset.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "eventName")
        val _columnIndexOfSrc: Int = getColumnIndexOrThrow(_stmt, "src")
        val _columnIndexOfEventTimestamp: Int = getColumnIndexOrThrow(_stmt, "eventTimestamp")
        val _columnIndexOfEventParams: Int = getColumnIndexOrThrow(_stmt, "eventParams")
        val _columnIndexOfEventProperty: Int = getColumnIndexOrThrow(_stmt, "eventProperty")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUploadStatus: Int = getColumnIndexOrThrow(_stmt, "uploadStatus")
        val _columnIndexOfUploadAttempts: Int = getColumnIndexOrThrow(_stmt, "uploadAttempts")
        val _columnIndexOfLastUploadTime: Int = getColumnIndexOrThrow(_stmt, "lastUploadTime")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfMaxRetries: Int = getColumnIndexOrThrow(_stmt, "maxRetries")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfAppInfoFingerprint: Int = getColumnIndexOrThrow(_stmt, "appInfoFingerprint")
        val _result: MutableList<AnalyticsEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AnalyticsEventEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpSrc: Int
          _tmpSrc = _stmt.getLong(_columnIndexOfSrc).toInt()
          val _tmpEventTimestamp: Long
          _tmpEventTimestamp = _stmt.getLong(_columnIndexOfEventTimestamp)
          val _tmpEventParams: String
          _tmpEventParams = _stmt.getText(_columnIndexOfEventParams)
          val _tmpEventProperty: String
          _tmpEventProperty = _stmt.getText(_columnIndexOfEventProperty)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUploadStatus: Int
          _tmpUploadStatus = _stmt.getLong(_columnIndexOfUploadStatus).toInt()
          val _tmpUploadAttempts: Int
          _tmpUploadAttempts = _stmt.getLong(_columnIndexOfUploadAttempts).toInt()
          val _tmpLastUploadTime: Long?
          if (_stmt.isNull(_columnIndexOfLastUploadTime)) {
            _tmpLastUploadTime = null
          } else {
            _tmpLastUploadTime = _stmt.getLong(_columnIndexOfLastUploadTime)
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpMaxRetries: Int
          _tmpMaxRetries = _stmt.getLong(_columnIndexOfMaxRetries).toInt()
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpAppInfoFingerprint: String?
          if (_stmt.isNull(_columnIndexOfAppInfoFingerprint)) {
            _tmpAppInfoFingerprint = null
          } else {
            _tmpAppInfoFingerprint = _stmt.getText(_columnIndexOfAppInfoFingerprint)
          }
          _item = AnalyticsEventEntity(_tmpId,_tmpEventId,_tmpEventName,_tmpSrc,_tmpEventTimestamp,_tmpEventParams,_tmpEventProperty,_tmpCreatedAt,_tmpUploadStatus,_tmpUploadAttempts,_tmpLastUploadTime,_tmpPriority,_tmpMaxRetries,_tmpRetryCount,
              _tmpAppInfoFingerprint)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Like getUnuploadedEvents but restricted to src 102 and ordered by createdAt alone, so priority
   * has no effect on the order. Example: two src-102 rows with priorities 5 and 0, created at 10
   * and 20, return in creation order: the priority-5 row first.
   */
  public override suspend fun getUnuploadedBatchEvents(limit: Int): List<AnalyticsEventEntity> {
    val _sql: String = "SELECT * FROM analytics_events WHERE uploadStatus = 0 AND src IN (102) ORDER BY createdAt ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "eventName")
        val _columnIndexOfSrc: Int = getColumnIndexOrThrow(_stmt, "src")
        val _columnIndexOfEventTimestamp: Int = getColumnIndexOrThrow(_stmt, "eventTimestamp")
        val _columnIndexOfEventParams: Int = getColumnIndexOrThrow(_stmt, "eventParams")
        val _columnIndexOfEventProperty: Int = getColumnIndexOrThrow(_stmt, "eventProperty")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUploadStatus: Int = getColumnIndexOrThrow(_stmt, "uploadStatus")
        val _columnIndexOfUploadAttempts: Int = getColumnIndexOrThrow(_stmt, "uploadAttempts")
        val _columnIndexOfLastUploadTime: Int = getColumnIndexOrThrow(_stmt, "lastUploadTime")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfMaxRetries: Int = getColumnIndexOrThrow(_stmt, "maxRetries")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfAppInfoFingerprint: Int = getColumnIndexOrThrow(_stmt, "appInfoFingerprint")
        val _result: MutableList<AnalyticsEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AnalyticsEventEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpSrc: Int
          _tmpSrc = _stmt.getLong(_columnIndexOfSrc).toInt()
          val _tmpEventTimestamp: Long
          _tmpEventTimestamp = _stmt.getLong(_columnIndexOfEventTimestamp)
          val _tmpEventParams: String
          _tmpEventParams = _stmt.getText(_columnIndexOfEventParams)
          val _tmpEventProperty: String
          _tmpEventProperty = _stmt.getText(_columnIndexOfEventProperty)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUploadStatus: Int
          _tmpUploadStatus = _stmt.getLong(_columnIndexOfUploadStatus).toInt()
          val _tmpUploadAttempts: Int
          _tmpUploadAttempts = _stmt.getLong(_columnIndexOfUploadAttempts).toInt()
          val _tmpLastUploadTime: Long?
          if (_stmt.isNull(_columnIndexOfLastUploadTime)) {
            _tmpLastUploadTime = null
          } else {
            _tmpLastUploadTime = _stmt.getLong(_columnIndexOfLastUploadTime)
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpMaxRetries: Int
          _tmpMaxRetries = _stmt.getLong(_columnIndexOfMaxRetries).toInt()
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpAppInfoFingerprint: String?
          if (_stmt.isNull(_columnIndexOfAppInfoFingerprint)) {
            _tmpAppInfoFingerprint = null
          } else {
            _tmpAppInfoFingerprint = _stmt.getText(_columnIndexOfAppInfoFingerprint)
          }
          _item = AnalyticsEventEntity(_tmpId,_tmpEventId,_tmpEventName,_tmpSrc,_tmpEventTimestamp,_tmpEventParams,_tmpEventProperty,_tmpCreatedAt,_tmpUploadStatus,_tmpUploadAttempts,_tmpLastUploadTime,_tmpPriority,_tmpMaxRetries,_tmpRetryCount,
              _tmpAppInfoFingerprint)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Status-0 rows with src 101 or 103, oldest createdAt first, up to limit. Rows with src 102 or
   * any other src value never appear here. Together with the src-102 query this covers only those
   * three src values.
   */
  public override suspend fun getUnuploadedRealTimeEvents(limit: Int): List<AnalyticsEventEntity> {
    val _sql: String = "SELECT * FROM analytics_events WHERE uploadStatus = 0 AND src IN (101,103) ORDER BY createdAt ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "eventName")
        val _columnIndexOfSrc: Int = getColumnIndexOrThrow(_stmt, "src")
        val _columnIndexOfEventTimestamp: Int = getColumnIndexOrThrow(_stmt, "eventTimestamp")
        val _columnIndexOfEventParams: Int = getColumnIndexOrThrow(_stmt, "eventParams")
        val _columnIndexOfEventProperty: Int = getColumnIndexOrThrow(_stmt, "eventProperty")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUploadStatus: Int = getColumnIndexOrThrow(_stmt, "uploadStatus")
        val _columnIndexOfUploadAttempts: Int = getColumnIndexOrThrow(_stmt, "uploadAttempts")
        val _columnIndexOfLastUploadTime: Int = getColumnIndexOrThrow(_stmt, "lastUploadTime")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfMaxRetries: Int = getColumnIndexOrThrow(_stmt, "maxRetries")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfAppInfoFingerprint: Int = getColumnIndexOrThrow(_stmt, "appInfoFingerprint")
        val _result: MutableList<AnalyticsEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AnalyticsEventEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpSrc: Int
          _tmpSrc = _stmt.getLong(_columnIndexOfSrc).toInt()
          val _tmpEventTimestamp: Long
          _tmpEventTimestamp = _stmt.getLong(_columnIndexOfEventTimestamp)
          val _tmpEventParams: String
          _tmpEventParams = _stmt.getText(_columnIndexOfEventParams)
          val _tmpEventProperty: String
          _tmpEventProperty = _stmt.getText(_columnIndexOfEventProperty)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUploadStatus: Int
          _tmpUploadStatus = _stmt.getLong(_columnIndexOfUploadStatus).toInt()
          val _tmpUploadAttempts: Int
          _tmpUploadAttempts = _stmt.getLong(_columnIndexOfUploadAttempts).toInt()
          val _tmpLastUploadTime: Long?
          if (_stmt.isNull(_columnIndexOfLastUploadTime)) {
            _tmpLastUploadTime = null
          } else {
            _tmpLastUploadTime = _stmt.getLong(_columnIndexOfLastUploadTime)
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpMaxRetries: Int
          _tmpMaxRetries = _stmt.getLong(_columnIndexOfMaxRetries).toInt()
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpAppInfoFingerprint: String?
          if (_stmt.isNull(_columnIndexOfAppInfoFingerprint)) {
            _tmpAppInfoFingerprint = null
          } else {
            _tmpAppInfoFingerprint = _stmt.getText(_columnIndexOfAppInfoFingerprint)
          }
          _item = AnalyticsEventEntity(_tmpId,_tmpEventId,_tmpEventName,_tmpSrc,_tmpEventTimestamp,_tmpEventParams,_tmpEventProperty,_tmpCreatedAt,_tmpUploadStatus,_tmpUploadAttempts,_tmpLastUploadTime,_tmpPriority,_tmpMaxRetries,_tmpRetryCount,
              _tmpAppInfoFingerprint)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Returns rows with uploadStatus exactly 3 whose uploadAttempts is below the caller's
   * maxAttempts, oldest first. The bound comes from the argument, not from the row's own
   * maxRetries column. Status 4 is not included here, unlike in the retryable queries.
   */
  public override suspend fun getFailedEvents(maxAttempts: Int, limit: Int): List<AnalyticsEventEntity> {
    val _sql: String = "SELECT * FROM analytics_events WHERE uploadStatus = 3 AND uploadAttempts < ? ORDER BY createdAt ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        // Example with maxAttempts 5: a status-3 row with 4 attempts is returned, one with 5 is
        // not. Each updateUploadStatus call raises that count by one.
        _stmt.bindLong(_argIndex, maxAttempts.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "eventName")
        val _columnIndexOfSrc: Int = getColumnIndexOrThrow(_stmt, "src")
        val _columnIndexOfEventTimestamp: Int = getColumnIndexOrThrow(_stmt, "eventTimestamp")
        val _columnIndexOfEventParams: Int = getColumnIndexOrThrow(_stmt, "eventParams")
        val _columnIndexOfEventProperty: Int = getColumnIndexOrThrow(_stmt, "eventProperty")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUploadStatus: Int = getColumnIndexOrThrow(_stmt, "uploadStatus")
        val _columnIndexOfUploadAttempts: Int = getColumnIndexOrThrow(_stmt, "uploadAttempts")
        val _columnIndexOfLastUploadTime: Int = getColumnIndexOrThrow(_stmt, "lastUploadTime")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfMaxRetries: Int = getColumnIndexOrThrow(_stmt, "maxRetries")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfAppInfoFingerprint: Int = getColumnIndexOrThrow(_stmt, "appInfoFingerprint")
        val _result: MutableList<AnalyticsEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AnalyticsEventEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpSrc: Int
          _tmpSrc = _stmt.getLong(_columnIndexOfSrc).toInt()
          val _tmpEventTimestamp: Long
          _tmpEventTimestamp = _stmt.getLong(_columnIndexOfEventTimestamp)
          val _tmpEventParams: String
          _tmpEventParams = _stmt.getText(_columnIndexOfEventParams)
          val _tmpEventProperty: String
          _tmpEventProperty = _stmt.getText(_columnIndexOfEventProperty)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUploadStatus: Int
          _tmpUploadStatus = _stmt.getLong(_columnIndexOfUploadStatus).toInt()
          val _tmpUploadAttempts: Int
          _tmpUploadAttempts = _stmt.getLong(_columnIndexOfUploadAttempts).toInt()
          val _tmpLastUploadTime: Long?
          if (_stmt.isNull(_columnIndexOfLastUploadTime)) {
            _tmpLastUploadTime = null
          } else {
            _tmpLastUploadTime = _stmt.getLong(_columnIndexOfLastUploadTime)
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpMaxRetries: Int
          _tmpMaxRetries = _stmt.getLong(_columnIndexOfMaxRetries).toInt()
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpAppInfoFingerprint: String?
          if (_stmt.isNull(_columnIndexOfAppInfoFingerprint)) {
            _tmpAppInfoFingerprint = null
          } else {
            _tmpAppInfoFingerprint = _stmt.getText(_columnIndexOfAppInfoFingerprint)
          }
          _item = AnalyticsEventEntity(_tmpId,_tmpEventId,_tmpEventName,_tmpSrc,_tmpEventTimestamp,_tmpEventParams,_tmpEventProperty,_tmpCreatedAt,_tmpUploadStatus,_tmpUploadAttempts,_tmpLastUploadTime,_tmpPriority,_tmpMaxRetries,_tmpRetryCount,
              _tmpAppInfoFingerprint)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Returns rows with status 3 or 4 whose retryCount is still below their own maxRetries.
   * Ascending lastUploadTime puts NULLs first in SQLite, so rows never stamped come before any
   * stamped row, and createdAt then breaks ties. Example: retryCount 2 with maxRetries 3
   * qualifies, 3 with 3 does not.
   */
  public override suspend fun getRetryableEvents(limit: Int): List<AnalyticsEventEntity> {
    val _sql: String = "SELECT * FROM analytics_events WHERE uploadStatus IN (3, 4) AND retryCount < maxRetries ORDER BY lastUploadTime ASC, createdAt ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "eventName")
        val _columnIndexOfSrc: Int = getColumnIndexOrThrow(_stmt, "src")
        val _columnIndexOfEventTimestamp: Int = getColumnIndexOrThrow(_stmt, "eventTimestamp")
        val _columnIndexOfEventParams: Int = getColumnIndexOrThrow(_stmt, "eventParams")
        val _columnIndexOfEventProperty: Int = getColumnIndexOrThrow(_stmt, "eventProperty")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUploadStatus: Int = getColumnIndexOrThrow(_stmt, "uploadStatus")
        val _columnIndexOfUploadAttempts: Int = getColumnIndexOrThrow(_stmt, "uploadAttempts")
        val _columnIndexOfLastUploadTime: Int = getColumnIndexOrThrow(_stmt, "lastUploadTime")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfMaxRetries: Int = getColumnIndexOrThrow(_stmt, "maxRetries")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfAppInfoFingerprint: Int = getColumnIndexOrThrow(_stmt, "appInfoFingerprint")
        val _result: MutableList<AnalyticsEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AnalyticsEventEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpSrc: Int
          _tmpSrc = _stmt.getLong(_columnIndexOfSrc).toInt()
          val _tmpEventTimestamp: Long
          _tmpEventTimestamp = _stmt.getLong(_columnIndexOfEventTimestamp)
          val _tmpEventParams: String
          _tmpEventParams = _stmt.getText(_columnIndexOfEventParams)
          val _tmpEventProperty: String
          _tmpEventProperty = _stmt.getText(_columnIndexOfEventProperty)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUploadStatus: Int
          _tmpUploadStatus = _stmt.getLong(_columnIndexOfUploadStatus).toInt()
          val _tmpUploadAttempts: Int
          _tmpUploadAttempts = _stmt.getLong(_columnIndexOfUploadAttempts).toInt()
          val _tmpLastUploadTime: Long?
          if (_stmt.isNull(_columnIndexOfLastUploadTime)) {
            _tmpLastUploadTime = null
          } else {
            _tmpLastUploadTime = _stmt.getLong(_columnIndexOfLastUploadTime)
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpMaxRetries: Int
          _tmpMaxRetries = _stmt.getLong(_columnIndexOfMaxRetries).toInt()
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpAppInfoFingerprint: String?
          if (_stmt.isNull(_columnIndexOfAppInfoFingerprint)) {
            _tmpAppInfoFingerprint = null
          } else {
            _tmpAppInfoFingerprint = _stmt.getText(_columnIndexOfAppInfoFingerprint)
          }
          _item = AnalyticsEventEntity(_tmpId,_tmpEventId,_tmpEventName,_tmpSrc,_tmpEventTimestamp,_tmpEventParams,_tmpEventProperty,_tmpCreatedAt,_tmpUploadStatus,_tmpUploadAttempts,_tmpLastUploadTime,_tmpPriority,_tmpMaxRetries,_tmpRetryCount,
              _tmpAppInfoFingerprint)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * The OFFSET form of getRetryableEvents with the same filter and order. A row leaves this set
   * once its retryCount reaches maxRetries or its status moves off 3 and 4, which shifts the rows
   * that later offsets reach.
   */
  public override suspend fun getRetryableEventsPaged(limit: Int, offset: Int): List<AnalyticsEventEntity> {
    val _sql: String = "SELECT * FROM analytics_events WHERE uploadStatus IN (3, 4) AND retryCount < maxRetries ORDER BY lastUploadTime ASC, createdAt ASC LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, offset.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "eventName")
        val _columnIndexOfSrc: Int = getColumnIndexOrThrow(_stmt, "src")
        val _columnIndexOfEventTimestamp: Int = getColumnIndexOrThrow(_stmt, "eventTimestamp")
        val _columnIndexOfEventParams: Int = getColumnIndexOrThrow(_stmt, "eventParams")
        val _columnIndexOfEventProperty: Int = getColumnIndexOrThrow(_stmt, "eventProperty")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUploadStatus: Int = getColumnIndexOrThrow(_stmt, "uploadStatus")
        val _columnIndexOfUploadAttempts: Int = getColumnIndexOrThrow(_stmt, "uploadAttempts")
        val _columnIndexOfLastUploadTime: Int = getColumnIndexOrThrow(_stmt, "lastUploadTime")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfMaxRetries: Int = getColumnIndexOrThrow(_stmt, "maxRetries")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfAppInfoFingerprint: Int = getColumnIndexOrThrow(_stmt, "appInfoFingerprint")
        val _result: MutableList<AnalyticsEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AnalyticsEventEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpSrc: Int
          _tmpSrc = _stmt.getLong(_columnIndexOfSrc).toInt()
          val _tmpEventTimestamp: Long
          _tmpEventTimestamp = _stmt.getLong(_columnIndexOfEventTimestamp)
          val _tmpEventParams: String
          _tmpEventParams = _stmt.getText(_columnIndexOfEventParams)
          val _tmpEventProperty: String
          _tmpEventProperty = _stmt.getText(_columnIndexOfEventProperty)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUploadStatus: Int
          _tmpUploadStatus = _stmt.getLong(_columnIndexOfUploadStatus).toInt()
          val _tmpUploadAttempts: Int
          _tmpUploadAttempts = _stmt.getLong(_columnIndexOfUploadAttempts).toInt()
          val _tmpLastUploadTime: Long?
          if (_stmt.isNull(_columnIndexOfLastUploadTime)) {
            _tmpLastUploadTime = null
          } else {
            _tmpLastUploadTime = _stmt.getLong(_columnIndexOfLastUploadTime)
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpMaxRetries: Int
          _tmpMaxRetries = _stmt.getLong(_columnIndexOfMaxRetries).toInt()
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpAppInfoFingerprint: String?
          if (_stmt.isNull(_columnIndexOfAppInfoFingerprint)) {
            _tmpAppInfoFingerprint = null
          } else {
            _tmpAppInfoFingerprint = _stmt.getText(_columnIndexOfAppInfoFingerprint)
          }
          _item = AnalyticsEventEntity(_tmpId,_tmpEventId,_tmpEventName,_tmpSrc,_tmpEventTimestamp,_tmpEventParams,_tmpEventProperty,_tmpCreatedAt,_tmpUploadStatus,_tmpUploadAttempts,_tmpLastUploadTime,_tmpPriority,_tmpMaxRetries,_tmpRetryCount,
              _tmpAppInfoFingerprint)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Retryable rows limited to src 102, ordered the same as getRetryableEvents. A row qualifies
   * only if it meets all three conditions: status 3 or 4, retryCount below maxRetries, and src
   * 102.
   */
  public override suspend fun getRetryableBatchEvents(limit: Int): List<AnalyticsEventEntity> {
    val _sql: String = "SELECT * FROM analytics_events WHERE uploadStatus IN (3, 4) AND retryCount < maxRetries AND src IN (102) ORDER BY lastUploadTime ASC, createdAt ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "eventName")
        val _columnIndexOfSrc: Int = getColumnIndexOrThrow(_stmt, "src")
        val _columnIndexOfEventTimestamp: Int = getColumnIndexOrThrow(_stmt, "eventTimestamp")
        val _columnIndexOfEventParams: Int = getColumnIndexOrThrow(_stmt, "eventParams")
        val _columnIndexOfEventProperty: Int = getColumnIndexOrThrow(_stmt, "eventProperty")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUploadStatus: Int = getColumnIndexOrThrow(_stmt, "uploadStatus")
        val _columnIndexOfUploadAttempts: Int = getColumnIndexOrThrow(_stmt, "uploadAttempts")
        val _columnIndexOfLastUploadTime: Int = getColumnIndexOrThrow(_stmt, "lastUploadTime")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfMaxRetries: Int = getColumnIndexOrThrow(_stmt, "maxRetries")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfAppInfoFingerprint: Int = getColumnIndexOrThrow(_stmt, "appInfoFingerprint")
        val _result: MutableList<AnalyticsEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AnalyticsEventEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpSrc: Int
          _tmpSrc = _stmt.getLong(_columnIndexOfSrc).toInt()
          val _tmpEventTimestamp: Long
          _tmpEventTimestamp = _stmt.getLong(_columnIndexOfEventTimestamp)
          val _tmpEventParams: String
          _tmpEventParams = _stmt.getText(_columnIndexOfEventParams)
          val _tmpEventProperty: String
          _tmpEventProperty = _stmt.getText(_columnIndexOfEventProperty)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUploadStatus: Int
          _tmpUploadStatus = _stmt.getLong(_columnIndexOfUploadStatus).toInt()
          val _tmpUploadAttempts: Int
          _tmpUploadAttempts = _stmt.getLong(_columnIndexOfUploadAttempts).toInt()
          val _tmpLastUploadTime: Long?
          if (_stmt.isNull(_columnIndexOfLastUploadTime)) {
            _tmpLastUploadTime = null
          } else {
            _tmpLastUploadTime = _stmt.getLong(_columnIndexOfLastUploadTime)
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpMaxRetries: Int
          _tmpMaxRetries = _stmt.getLong(_columnIndexOfMaxRetries).toInt()
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpAppInfoFingerprint: String?
          if (_stmt.isNull(_columnIndexOfAppInfoFingerprint)) {
            _tmpAppInfoFingerprint = null
          } else {
            _tmpAppInfoFingerprint = _stmt.getText(_columnIndexOfAppInfoFingerprint)
          }
          _item = AnalyticsEventEntity(_tmpId,_tmpEventId,_tmpEventName,_tmpSrc,_tmpEventTimestamp,_tmpEventParams,_tmpEventProperty,_tmpCreatedAt,_tmpUploadStatus,_tmpUploadAttempts,_tmpLastUploadTime,_tmpPriority,_tmpMaxRetries,_tmpRetryCount,
              _tmpAppInfoFingerprint)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Retryable rows with src 101 or 103, using the same lastUploadTime-then-createdAt order, with
   * NULL lastUploadTime first.
   */
  public override suspend fun getRetryableRealTimeEvents(limit: Int): List<AnalyticsEventEntity> {
    val _sql: String = "SELECT * FROM analytics_events WHERE uploadStatus IN (3, 4) AND retryCount < maxRetries AND src IN (101,103) ORDER BY lastUploadTime ASC, createdAt ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "eventName")
        val _columnIndexOfSrc: Int = getColumnIndexOrThrow(_stmt, "src")
        val _columnIndexOfEventTimestamp: Int = getColumnIndexOrThrow(_stmt, "eventTimestamp")
        val _columnIndexOfEventParams: Int = getColumnIndexOrThrow(_stmt, "eventParams")
        val _columnIndexOfEventProperty: Int = getColumnIndexOrThrow(_stmt, "eventProperty")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUploadStatus: Int = getColumnIndexOrThrow(_stmt, "uploadStatus")
        val _columnIndexOfUploadAttempts: Int = getColumnIndexOrThrow(_stmt, "uploadAttempts")
        val _columnIndexOfLastUploadTime: Int = getColumnIndexOrThrow(_stmt, "lastUploadTime")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfMaxRetries: Int = getColumnIndexOrThrow(_stmt, "maxRetries")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfAppInfoFingerprint: Int = getColumnIndexOrThrow(_stmt, "appInfoFingerprint")
        val _result: MutableList<AnalyticsEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AnalyticsEventEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpSrc: Int
          _tmpSrc = _stmt.getLong(_columnIndexOfSrc).toInt()
          val _tmpEventTimestamp: Long
          _tmpEventTimestamp = _stmt.getLong(_columnIndexOfEventTimestamp)
          val _tmpEventParams: String
          _tmpEventParams = _stmt.getText(_columnIndexOfEventParams)
          val _tmpEventProperty: String
          _tmpEventProperty = _stmt.getText(_columnIndexOfEventProperty)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUploadStatus: Int
          _tmpUploadStatus = _stmt.getLong(_columnIndexOfUploadStatus).toInt()
          val _tmpUploadAttempts: Int
          _tmpUploadAttempts = _stmt.getLong(_columnIndexOfUploadAttempts).toInt()
          val _tmpLastUploadTime: Long?
          if (_stmt.isNull(_columnIndexOfLastUploadTime)) {
            _tmpLastUploadTime = null
          } else {
            _tmpLastUploadTime = _stmt.getLong(_columnIndexOfLastUploadTime)
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpMaxRetries: Int
          _tmpMaxRetries = _stmt.getLong(_columnIndexOfMaxRetries).toInt()
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpAppInfoFingerprint: String?
          if (_stmt.isNull(_columnIndexOfAppInfoFingerprint)) {
            _tmpAppInfoFingerprint = null
          } else {
            _tmpAppInfoFingerprint = _stmt.getText(_columnIndexOfAppInfoFingerprint)
          }
          _item = AnalyticsEventEntity(_tmpId,_tmpEventId,_tmpEventName,_tmpSrc,_tmpEventTimestamp,_tmpEventParams,_tmpEventProperty,_tmpCreatedAt,_tmpUploadStatus,_tmpUploadAttempts,_tmpLastUploadTime,_tmpPriority,_tmpMaxRetries,_tmpRetryCount,
              _tmpAppInfoFingerprint)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * The complement of getRetryableEvents within statuses 3 and 4: rows whose retryCount has
   * reached or passed maxRetries. Both columns are bound as integers by the adapters, so such a
   * row falls in exactly one of the two sets. Example: retryCount 3 with maxRetries 3 appears here
   * and not in the retryable query.
   */
  public override suspend fun getExceededRetryEvents(limit: Int): List<AnalyticsEventEntity> {
    val _sql: String = "SELECT * FROM analytics_events WHERE uploadStatus IN (3, 4) AND retryCount >= maxRetries ORDER BY lastUploadTime ASC, createdAt ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "eventName")
        val _columnIndexOfSrc: Int = getColumnIndexOrThrow(_stmt, "src")
        val _columnIndexOfEventTimestamp: Int = getColumnIndexOrThrow(_stmt, "eventTimestamp")
        val _columnIndexOfEventParams: Int = getColumnIndexOrThrow(_stmt, "eventParams")
        val _columnIndexOfEventProperty: Int = getColumnIndexOrThrow(_stmt, "eventProperty")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUploadStatus: Int = getColumnIndexOrThrow(_stmt, "uploadStatus")
        val _columnIndexOfUploadAttempts: Int = getColumnIndexOrThrow(_stmt, "uploadAttempts")
        val _columnIndexOfLastUploadTime: Int = getColumnIndexOrThrow(_stmt, "lastUploadTime")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfMaxRetries: Int = getColumnIndexOrThrow(_stmt, "maxRetries")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfAppInfoFingerprint: Int = getColumnIndexOrThrow(_stmt, "appInfoFingerprint")
        val _result: MutableList<AnalyticsEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AnalyticsEventEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpSrc: Int
          _tmpSrc = _stmt.getLong(_columnIndexOfSrc).toInt()
          val _tmpEventTimestamp: Long
          _tmpEventTimestamp = _stmt.getLong(_columnIndexOfEventTimestamp)
          val _tmpEventParams: String
          _tmpEventParams = _stmt.getText(_columnIndexOfEventParams)
          val _tmpEventProperty: String
          _tmpEventProperty = _stmt.getText(_columnIndexOfEventProperty)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUploadStatus: Int
          _tmpUploadStatus = _stmt.getLong(_columnIndexOfUploadStatus).toInt()
          val _tmpUploadAttempts: Int
          _tmpUploadAttempts = _stmt.getLong(_columnIndexOfUploadAttempts).toInt()
          val _tmpLastUploadTime: Long?
          if (_stmt.isNull(_columnIndexOfLastUploadTime)) {
            _tmpLastUploadTime = null
          } else {
            _tmpLastUploadTime = _stmt.getLong(_columnIndexOfLastUploadTime)
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpMaxRetries: Int
          _tmpMaxRetries = _stmt.getLong(_columnIndexOfMaxRetries).toInt()
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpAppInfoFingerprint: String?
          if (_stmt.isNull(_columnIndexOfAppInfoFingerprint)) {
            _tmpAppInfoFingerprint = null
          } else {
            _tmpAppInfoFingerprint = _stmt.getText(_columnIndexOfAppInfoFingerprint)
          }
          _item = AnalyticsEventEntity(_tmpId,_tmpEventId,_tmpEventName,_tmpSrc,_tmpEventTimestamp,_tmpEventParams,_tmpEventProperty,_tmpCreatedAt,_tmpUploadStatus,_tmpUploadAttempts,_tmpLastUploadTime,_tmpPriority,_tmpMaxRetries,_tmpRetryCount,
              _tmpAppInfoFingerprint)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * The OFFSET form of getExceededRetryEvents. limit and offset bind at positions 1 and 2, in SQL
   * text order.
   */
  public override suspend fun getExceededRetryEventsPaged(limit: Int, offset: Int): List<AnalyticsEventEntity> {
    val _sql: String = "SELECT * FROM analytics_events WHERE uploadStatus IN (3, 4) AND retryCount >= maxRetries ORDER BY lastUploadTime ASC, createdAt ASC LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, offset.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "eventName")
        val _columnIndexOfSrc: Int = getColumnIndexOrThrow(_stmt, "src")
        val _columnIndexOfEventTimestamp: Int = getColumnIndexOrThrow(_stmt, "eventTimestamp")
        val _columnIndexOfEventParams: Int = getColumnIndexOrThrow(_stmt, "eventParams")
        val _columnIndexOfEventProperty: Int = getColumnIndexOrThrow(_stmt, "eventProperty")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUploadStatus: Int = getColumnIndexOrThrow(_stmt, "uploadStatus")
        val _columnIndexOfUploadAttempts: Int = getColumnIndexOrThrow(_stmt, "uploadAttempts")
        val _columnIndexOfLastUploadTime: Int = getColumnIndexOrThrow(_stmt, "lastUploadTime")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfMaxRetries: Int = getColumnIndexOrThrow(_stmt, "maxRetries")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfAppInfoFingerprint: Int = getColumnIndexOrThrow(_stmt, "appInfoFingerprint")
        val _result: MutableList<AnalyticsEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AnalyticsEventEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpSrc: Int
          _tmpSrc = _stmt.getLong(_columnIndexOfSrc).toInt()
          val _tmpEventTimestamp: Long
          _tmpEventTimestamp = _stmt.getLong(_columnIndexOfEventTimestamp)
          val _tmpEventParams: String
          _tmpEventParams = _stmt.getText(_columnIndexOfEventParams)
          val _tmpEventProperty: String
          _tmpEventProperty = _stmt.getText(_columnIndexOfEventProperty)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUploadStatus: Int
          _tmpUploadStatus = _stmt.getLong(_columnIndexOfUploadStatus).toInt()
          val _tmpUploadAttempts: Int
          _tmpUploadAttempts = _stmt.getLong(_columnIndexOfUploadAttempts).toInt()
          val _tmpLastUploadTime: Long?
          if (_stmt.isNull(_columnIndexOfLastUploadTime)) {
            _tmpLastUploadTime = null
          } else {
            _tmpLastUploadTime = _stmt.getLong(_columnIndexOfLastUploadTime)
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpMaxRetries: Int
          _tmpMaxRetries = _stmt.getLong(_columnIndexOfMaxRetries).toInt()
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpAppInfoFingerprint: String?
          if (_stmt.isNull(_columnIndexOfAppInfoFingerprint)) {
            _tmpAppInfoFingerprint = null
          } else {
            _tmpAppInfoFingerprint = _stmt.getText(_columnIndexOfAppInfoFingerprint)
          }
          _item = AnalyticsEventEntity(_tmpId,_tmpEventId,_tmpEventName,_tmpSrc,_tmpEventTimestamp,_tmpEventParams,_tmpEventProperty,_tmpCreatedAt,_tmpUploadStatus,_tmpUploadAttempts,_tmpLastUploadTime,_tmpPriority,_tmpMaxRetries,_tmpRetryCount,
              _tmpAppInfoFingerprint)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Exceeded-retry rows limited to src 102, oldest lastUploadTime first, with NULLs ahead of
   * stamped rows.
   */
  public override suspend fun getExceededRetryBatchEvents(limit: Int): List<AnalyticsEventEntity> {
    val _sql: String = "SELECT * FROM analytics_events WHERE uploadStatus IN (3, 4) AND retryCount >= maxRetries AND src IN (102) ORDER BY lastUploadTime ASC, createdAt ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "eventName")
        val _columnIndexOfSrc: Int = getColumnIndexOrThrow(_stmt, "src")
        val _columnIndexOfEventTimestamp: Int = getColumnIndexOrThrow(_stmt, "eventTimestamp")
        val _columnIndexOfEventParams: Int = getColumnIndexOrThrow(_stmt, "eventParams")
        val _columnIndexOfEventProperty: Int = getColumnIndexOrThrow(_stmt, "eventProperty")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUploadStatus: Int = getColumnIndexOrThrow(_stmt, "uploadStatus")
        val _columnIndexOfUploadAttempts: Int = getColumnIndexOrThrow(_stmt, "uploadAttempts")
        val _columnIndexOfLastUploadTime: Int = getColumnIndexOrThrow(_stmt, "lastUploadTime")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfMaxRetries: Int = getColumnIndexOrThrow(_stmt, "maxRetries")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfAppInfoFingerprint: Int = getColumnIndexOrThrow(_stmt, "appInfoFingerprint")
        val _result: MutableList<AnalyticsEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AnalyticsEventEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpSrc: Int
          _tmpSrc = _stmt.getLong(_columnIndexOfSrc).toInt()
          val _tmpEventTimestamp: Long
          _tmpEventTimestamp = _stmt.getLong(_columnIndexOfEventTimestamp)
          val _tmpEventParams: String
          _tmpEventParams = _stmt.getText(_columnIndexOfEventParams)
          val _tmpEventProperty: String
          _tmpEventProperty = _stmt.getText(_columnIndexOfEventProperty)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUploadStatus: Int
          _tmpUploadStatus = _stmt.getLong(_columnIndexOfUploadStatus).toInt()
          val _tmpUploadAttempts: Int
          _tmpUploadAttempts = _stmt.getLong(_columnIndexOfUploadAttempts).toInt()
          val _tmpLastUploadTime: Long?
          if (_stmt.isNull(_columnIndexOfLastUploadTime)) {
            _tmpLastUploadTime = null
          } else {
            _tmpLastUploadTime = _stmt.getLong(_columnIndexOfLastUploadTime)
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpMaxRetries: Int
          _tmpMaxRetries = _stmt.getLong(_columnIndexOfMaxRetries).toInt()
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpAppInfoFingerprint: String?
          if (_stmt.isNull(_columnIndexOfAppInfoFingerprint)) {
            _tmpAppInfoFingerprint = null
          } else {
            _tmpAppInfoFingerprint = _stmt.getText(_columnIndexOfAppInfoFingerprint)
          }
          _item = AnalyticsEventEntity(_tmpId,_tmpEventId,_tmpEventName,_tmpSrc,_tmpEventTimestamp,_tmpEventParams,_tmpEventProperty,_tmpCreatedAt,_tmpUploadStatus,_tmpUploadAttempts,_tmpLastUploadTime,_tmpPriority,_tmpMaxRetries,_tmpRetryCount,
              _tmpAppInfoFingerprint)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Exceeded-retry rows with src 101 or 103. This mirrors getRetryableRealTimeEvents with the
   * retry comparison flipped from < to >=.
   */
  public override suspend fun getExceededRetryRealTimeEvents(limit: Int): List<AnalyticsEventEntity> {
    val _sql: String = "SELECT * FROM analytics_events WHERE uploadStatus IN (3, 4) AND retryCount >= maxRetries AND src IN (101,103) ORDER BY lastUploadTime ASC, createdAt ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "eventName")
        val _columnIndexOfSrc: Int = getColumnIndexOrThrow(_stmt, "src")
        val _columnIndexOfEventTimestamp: Int = getColumnIndexOrThrow(_stmt, "eventTimestamp")
        val _columnIndexOfEventParams: Int = getColumnIndexOrThrow(_stmt, "eventParams")
        val _columnIndexOfEventProperty: Int = getColumnIndexOrThrow(_stmt, "eventProperty")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUploadStatus: Int = getColumnIndexOrThrow(_stmt, "uploadStatus")
        val _columnIndexOfUploadAttempts: Int = getColumnIndexOrThrow(_stmt, "uploadAttempts")
        val _columnIndexOfLastUploadTime: Int = getColumnIndexOrThrow(_stmt, "lastUploadTime")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfMaxRetries: Int = getColumnIndexOrThrow(_stmt, "maxRetries")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfAppInfoFingerprint: Int = getColumnIndexOrThrow(_stmt, "appInfoFingerprint")
        val _result: MutableList<AnalyticsEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AnalyticsEventEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpSrc: Int
          _tmpSrc = _stmt.getLong(_columnIndexOfSrc).toInt()
          val _tmpEventTimestamp: Long
          _tmpEventTimestamp = _stmt.getLong(_columnIndexOfEventTimestamp)
          val _tmpEventParams: String
          _tmpEventParams = _stmt.getText(_columnIndexOfEventParams)
          val _tmpEventProperty: String
          _tmpEventProperty = _stmt.getText(_columnIndexOfEventProperty)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUploadStatus: Int
          _tmpUploadStatus = _stmt.getLong(_columnIndexOfUploadStatus).toInt()
          val _tmpUploadAttempts: Int
          _tmpUploadAttempts = _stmt.getLong(_columnIndexOfUploadAttempts).toInt()
          val _tmpLastUploadTime: Long?
          if (_stmt.isNull(_columnIndexOfLastUploadTime)) {
            _tmpLastUploadTime = null
          } else {
            _tmpLastUploadTime = _stmt.getLong(_columnIndexOfLastUploadTime)
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpMaxRetries: Int
          _tmpMaxRetries = _stmt.getLong(_columnIndexOfMaxRetries).toInt()
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpAppInfoFingerprint: String?
          if (_stmt.isNull(_columnIndexOfAppInfoFingerprint)) {
            _tmpAppInfoFingerprint = null
          } else {
            _tmpAppInfoFingerprint = _stmt.getText(_columnIndexOfAppInfoFingerprint)
          }
          _item = AnalyticsEventEntity(_tmpId,_tmpEventId,_tmpEventName,_tmpSrc,_tmpEventTimestamp,_tmpEventParams,_tmpEventProperty,_tmpCreatedAt,_tmpUploadStatus,_tmpUploadAttempts,_tmpLastUploadTime,_tmpPriority,_tmpMaxRetries,_tmpRetryCount,
              _tmpAppInfoFingerprint)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Looks up one row by id and maps it the same way as the list queries. It steps once, so only
   * the first matching row is read.
   */
  public override suspend fun getById(id: Long): AnalyticsEventEntity? {
    val _sql: String = "SELECT * FROM analytics_events WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "eventName")
        val _columnIndexOfSrc: Int = getColumnIndexOrThrow(_stmt, "src")
        val _columnIndexOfEventTimestamp: Int = getColumnIndexOrThrow(_stmt, "eventTimestamp")
        val _columnIndexOfEventParams: Int = getColumnIndexOrThrow(_stmt, "eventParams")
        val _columnIndexOfEventProperty: Int = getColumnIndexOrThrow(_stmt, "eventProperty")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUploadStatus: Int = getColumnIndexOrThrow(_stmt, "uploadStatus")
        val _columnIndexOfUploadAttempts: Int = getColumnIndexOrThrow(_stmt, "uploadAttempts")
        val _columnIndexOfLastUploadTime: Int = getColumnIndexOrThrow(_stmt, "lastUploadTime")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfMaxRetries: Int = getColumnIndexOrThrow(_stmt, "maxRetries")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfAppInfoFingerprint: Int = getColumnIndexOrThrow(_stmt, "appInfoFingerprint")
        // Declared without a value and assigned on both branches, so a missing row becomes null
        // rather than an exception.
        val _result: AnalyticsEventEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpSrc: Int
          _tmpSrc = _stmt.getLong(_columnIndexOfSrc).toInt()
          val _tmpEventTimestamp: Long
          _tmpEventTimestamp = _stmt.getLong(_columnIndexOfEventTimestamp)
          val _tmpEventParams: String
          _tmpEventParams = _stmt.getText(_columnIndexOfEventParams)
          val _tmpEventProperty: String
          _tmpEventProperty = _stmt.getText(_columnIndexOfEventProperty)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUploadStatus: Int
          _tmpUploadStatus = _stmt.getLong(_columnIndexOfUploadStatus).toInt()
          val _tmpUploadAttempts: Int
          _tmpUploadAttempts = _stmt.getLong(_columnIndexOfUploadAttempts).toInt()
          val _tmpLastUploadTime: Long?
          if (_stmt.isNull(_columnIndexOfLastUploadTime)) {
            _tmpLastUploadTime = null
          } else {
            _tmpLastUploadTime = _stmt.getLong(_columnIndexOfLastUploadTime)
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpMaxRetries: Int
          _tmpMaxRetries = _stmt.getLong(_columnIndexOfMaxRetries).toInt()
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpAppInfoFingerprint: String?
          if (_stmt.isNull(_columnIndexOfAppInfoFingerprint)) {
            _tmpAppInfoFingerprint = null
          } else {
            _tmpAppInfoFingerprint = _stmt.getText(_columnIndexOfAppInfoFingerprint)
          }
          _result = AnalyticsEventEntity(_tmpId,_tmpEventId,_tmpEventName,_tmpSrc,_tmpEventTimestamp,_tmpEventParams,_tmpEventProperty,_tmpCreatedAt,_tmpUploadStatus,_tmpUploadAttempts,_tmpLastUploadTime,_tmpPriority,_tmpMaxRetries,_tmpRetryCount,
              _tmpAppInfoFingerprint)
        } else {
          _result = null
        }
        _result
      }
    }
  }

  /**
   * Returns a cold Flow of every row, newest createdAt first. It is not suspend because nothing
   * runs until the Flow is collected.
   */
  public override fun getAllEvents(): Flow<List<AnalyticsEventEntity>> {
    val _sql: String = "SELECT * FROM analytics_events ORDER BY createdAt DESC"
    // createFlow watches analytics_events and re-runs the lambda each time Room marks that table
    // changed, so each write through this DAO leads to a fresh full list. The false argument means
    // the read is not wrapped in a transaction.
    return createFlow(__db, false, arrayOf("analytics_events")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "eventName")
        val _columnIndexOfSrc: Int = getColumnIndexOrThrow(_stmt, "src")
        val _columnIndexOfEventTimestamp: Int = getColumnIndexOrThrow(_stmt, "eventTimestamp")
        val _columnIndexOfEventParams: Int = getColumnIndexOrThrow(_stmt, "eventParams")
        val _columnIndexOfEventProperty: Int = getColumnIndexOrThrow(_stmt, "eventProperty")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUploadStatus: Int = getColumnIndexOrThrow(_stmt, "uploadStatus")
        val _columnIndexOfUploadAttempts: Int = getColumnIndexOrThrow(_stmt, "uploadAttempts")
        val _columnIndexOfLastUploadTime: Int = getColumnIndexOrThrow(_stmt, "lastUploadTime")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfMaxRetries: Int = getColumnIndexOrThrow(_stmt, "maxRetries")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfAppInfoFingerprint: Int = getColumnIndexOrThrow(_stmt, "appInfoFingerprint")
        val _result: MutableList<AnalyticsEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AnalyticsEventEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpSrc: Int
          _tmpSrc = _stmt.getLong(_columnIndexOfSrc).toInt()
          val _tmpEventTimestamp: Long
          _tmpEventTimestamp = _stmt.getLong(_columnIndexOfEventTimestamp)
          val _tmpEventParams: String
          _tmpEventParams = _stmt.getText(_columnIndexOfEventParams)
          val _tmpEventProperty: String
          _tmpEventProperty = _stmt.getText(_columnIndexOfEventProperty)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUploadStatus: Int
          _tmpUploadStatus = _stmt.getLong(_columnIndexOfUploadStatus).toInt()
          val _tmpUploadAttempts: Int
          _tmpUploadAttempts = _stmt.getLong(_columnIndexOfUploadAttempts).toInt()
          val _tmpLastUploadTime: Long?
          if (_stmt.isNull(_columnIndexOfLastUploadTime)) {
            _tmpLastUploadTime = null
          } else {
            _tmpLastUploadTime = _stmt.getLong(_columnIndexOfLastUploadTime)
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpMaxRetries: Int
          _tmpMaxRetries = _stmt.getLong(_columnIndexOfMaxRetries).toInt()
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpAppInfoFingerprint: String?
          if (_stmt.isNull(_columnIndexOfAppInfoFingerprint)) {
            _tmpAppInfoFingerprint = null
          } else {
            _tmpAppInfoFingerprint = _stmt.getText(_columnIndexOfAppInfoFingerprint)
          }
          _item = AnalyticsEventEntity(_tmpId,_tmpEventId,_tmpEventName,_tmpSrc,_tmpEventTimestamp,_tmpEventParams,_tmpEventProperty,_tmpCreatedAt,_tmpUploadStatus,_tmpUploadAttempts,_tmpLastUploadTime,_tmpPriority,_tmpMaxRetries,_tmpRetryCount,
              _tmpAppInfoFingerprint)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Returns all rows with the given src, newest first, with no limit, so the result grows with the
   * table. Any src value can be passed, not only those used by the fixed-filter queries.
   */
  public override suspend fun getEventsBySrc(src: Int): List<AnalyticsEventEntity> {
    val _sql: String = "SELECT * FROM analytics_events WHERE src = ? ORDER BY createdAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, src.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "eventName")
        val _columnIndexOfSrc: Int = getColumnIndexOrThrow(_stmt, "src")
        val _columnIndexOfEventTimestamp: Int = getColumnIndexOrThrow(_stmt, "eventTimestamp")
        val _columnIndexOfEventParams: Int = getColumnIndexOrThrow(_stmt, "eventParams")
        val _columnIndexOfEventProperty: Int = getColumnIndexOrThrow(_stmt, "eventProperty")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUploadStatus: Int = getColumnIndexOrThrow(_stmt, "uploadStatus")
        val _columnIndexOfUploadAttempts: Int = getColumnIndexOrThrow(_stmt, "uploadAttempts")
        val _columnIndexOfLastUploadTime: Int = getColumnIndexOrThrow(_stmt, "lastUploadTime")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfMaxRetries: Int = getColumnIndexOrThrow(_stmt, "maxRetries")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfAppInfoFingerprint: Int = getColumnIndexOrThrow(_stmt, "appInfoFingerprint")
        val _result: MutableList<AnalyticsEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AnalyticsEventEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpSrc: Int
          _tmpSrc = _stmt.getLong(_columnIndexOfSrc).toInt()
          val _tmpEventTimestamp: Long
          _tmpEventTimestamp = _stmt.getLong(_columnIndexOfEventTimestamp)
          val _tmpEventParams: String
          _tmpEventParams = _stmt.getText(_columnIndexOfEventParams)
          val _tmpEventProperty: String
          _tmpEventProperty = _stmt.getText(_columnIndexOfEventProperty)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUploadStatus: Int
          _tmpUploadStatus = _stmt.getLong(_columnIndexOfUploadStatus).toInt()
          val _tmpUploadAttempts: Int
          _tmpUploadAttempts = _stmt.getLong(_columnIndexOfUploadAttempts).toInt()
          val _tmpLastUploadTime: Long?
          if (_stmt.isNull(_columnIndexOfLastUploadTime)) {
            _tmpLastUploadTime = null
          } else {
            _tmpLastUploadTime = _stmt.getLong(_columnIndexOfLastUploadTime)
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpMaxRetries: Int
          _tmpMaxRetries = _stmt.getLong(_columnIndexOfMaxRetries).toInt()
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpAppInfoFingerprint: String?
          if (_stmt.isNull(_columnIndexOfAppInfoFingerprint)) {
            _tmpAppInfoFingerprint = null
          } else {
            _tmpAppInfoFingerprint = _stmt.getText(_columnIndexOfAppInfoFingerprint)
          }
          _item = AnalyticsEventEntity(_tmpId,_tmpEventId,_tmpEventName,_tmpSrc,_tmpEventTimestamp,_tmpEventParams,_tmpEventProperty,_tmpCreatedAt,_tmpUploadStatus,_tmpUploadAttempts,_tmpLastUploadTime,_tmpPriority,_tmpMaxRetries,_tmpRetryCount,
              _tmpAppInfoFingerprint)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * Counts every row regardless of status.
   */
  public override suspend fun getTotalEventCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM analytics_events"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _result: Int
        // COUNT(*) returns exactly one row even on an empty table, so the first step succeeds and
        // an empty table reads as 0 from the column. The else branch is a guard that yields 0 if
        // no row comes back.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      }
    }
  }

  /**
   * Counts rows with uploadStatus 0 across all src values. This is the same set
   * getUnuploadedEvents pages through, without its limit.
   */
  public override suspend fun getPendingEventCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM analytics_events WHERE uploadStatus = 0"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      }
    }
  }

  /**
   * Counts rows with status 0, 3 or 4, including those that have used up their retries. Example:
   * two status-0 rows, one status-3 row with retryCount equal to maxRetries and one status-2 row
   * give 3.
   */
  public override suspend fun getOutstandingUploadEventCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM analytics_events WHERE uploadStatus IN (0, 3, 4)"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      }
    }
  }

  /**
   * Counts status-0 rows with src 102, the same set getUnuploadedBatchEvents reads.
   */
  public override suspend fun getBatchEventCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM analytics_events WHERE uploadStatus = 0 AND src IN (102)"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      }
    }
  }

  /**
   * Counts status-0 rows with src 101 or 103, matching the filter of getUnuploadedRealTimeEvents.
   * Rows in statuses 3 and 4 are not counted here.
   */
  public override suspend fun getRealTimeEventCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM analytics_events WHERE uploadStatus = 0 AND src IN (101,103)"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      }
    }
  }

  /**
   * Stamps the fingerprint onto rows with status 0, 3 or 4 that have no fingerprint yet (NULL or
   * empty) and were created strictly before upgradeTime. Example with upgradeTime 5000: a status-3
   * row created at 4999 with a NULL fingerprint is tagged, while a row already holding a
   * fingerprint, a row created at 5000 and a status-2 row are left unchanged. trimMargin strips
   * the margin characters, and the leftover blank lines do not affect SQLite parsing.
   */
  public override suspend fun tagAllPendingWithFingerprint(fingerprint: String, upgradeTime: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE analytics_events
        |        SET appInfoFingerprint = ?
        |        WHERE uploadStatus IN (0, 3, 4)
        |          AND (appInfoFingerprint IS NULL OR appInfoFingerprint = '')
        |          AND createdAt < ?
        |        
        """.trimMargin()
    // fingerprint binds at position 1 and upgradeTime at position 2, matching the SET and
    // createdAt placeholders in text order.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, fingerprint)
      _argIndex = 2
      _stmt.bindLong(_argIndex, upgradeTime)
      _stmt.step()
    }
  }

  /**
   * Room looks up this companion to learn which type converters the DAO needs.
   */
  public companion object {
    /**
     * Returns an empty list because every column maps to a Long, an Int widened to Long, or a
     * String, so no type converters are involved.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
