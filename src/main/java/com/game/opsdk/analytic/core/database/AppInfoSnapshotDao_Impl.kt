package com.game.opsdk.analytic.core.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated("androidx.room.RoomProcessor")
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppInfoSnapshotDao_Impl(
  __db: RoomDatabase,
) : AppInfoSnapshotDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfAppInfoSnapshotEntity: EntityInsertAdapter<AppInfoSnapshotEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfAppInfoSnapshotEntity = object :
        EntityInsertAdapter<AppInfoSnapshotEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `app_info_snapshots` (`fingerprint`,`snapshotJson`,`createdAt`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AppInfoSnapshotEntity) {
        statement.bindText(1, entity.fingerprint)
        statement.bindText(2, entity.snapshotJson)
        statement.bindLong(3, entity.createdAt)
      }
    }
  }

  public override suspend fun insert(snapshot: AppInfoSnapshotEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAppInfoSnapshotEntity.insert(_connection, snapshot)
  }

  public override suspend fun getByFingerprint(fingerprint: String): AppInfoSnapshotEntity? {
    val _sql: String = "SELECT * FROM app_info_snapshots WHERE fingerprint = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, fingerprint)
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfSnapshotJson: Int = getColumnIndexOrThrow(_stmt, "snapshotJson")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: AppInfoSnapshotEntity?
        if (_stmt.step()) {
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpSnapshotJson: String
          _tmpSnapshotJson = _stmt.getText(_columnIndexOfSnapshotJson)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = AppInfoSnapshotEntity(_tmpFingerprint,_tmpSnapshotJson,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteOlderThan(cutoffTime: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM app_info_snapshots WHERE createdAt < ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, cutoffTime)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
