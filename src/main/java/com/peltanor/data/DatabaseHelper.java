/*
 * ORMLite open helper for the SQLite file automatic.db at schema version 3. Creation only logs,
 * since the trouble_codes table is created by TroubleCodesDao when that class loads.
 */
package com.peltanor.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.peltanor.util.ALog;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper
  extends OrmLiteSqliteOpenHelper
{
  public DatabaseHelper(Context context)
  {
    // Raising the version above 3 makes Android call onUpgrade on existing installs.
    super(context, "automatic.db", null, 3);
  }
  
  @Override
  public void close()
  {
    super.close();
  }
  
  @Override
  public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource)
  {
    ALog.logInfoTag(DatabaseHelper.class.getName(), "onCreate");
  }
  
  @Override
  public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
  {
    ALog.logInfoTag(DatabaseHelper.class.getName(), "onUpgrade from version " + oldVersion + " to version " + newVersion);
    try
    {
      // The true flag ignores a missing table; all stored trouble codes are lost on upgrade.
      TableUtils.dropTable(connectionSource, TroubleCodesDao.TroubleCodeData.class, true);
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }
    onCreate(database, connectionSource);
  }
}
