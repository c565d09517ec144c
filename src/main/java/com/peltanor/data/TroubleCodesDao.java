/*
 * Persists vehicle trouble codes in the trouble_codes SQLite table through ORMLite. A row with
 * end_date 0 counts as open, and lookups can be narrowed to one vin or, with a null vin, span all
 * vehicles. Reads use the shared connection source built when the class loads, while each write
 * opens and closes its own source from the DatabaseHelper. Failures are printed and turned into
 * empty lists, null, false or no effect instead of being thrown.
 */
package com.peltanor.data;

import com.peltanor.AutomaticApplication;
import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.util.ALog;
import com.peltanor.util.TimeUtils;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

public class TroubleCodesDao
{
  private static final ConnectionSource connectionSource;
  
  static
  {
    // Built from the DatabaseHelper when the class loads. The table is created here if absent,
    // which is the only place in this code that creates it.
    connectionSource = new AndroidConnectionSource(OpenHelperManager.getHelper(AutomaticApplication.getAppContext(), DatabaseHelper.class));
    try
    {
      TableUtils.createTableIfNotExists(connectionSource, TroubleCodeData.class);
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }
  }
  
  public static List<TroubleCodeData> queryOpenCodes(String vin)
  {
    // Starts empty so that a failed query still yields an empty list rather than null.
    List list = new ArrayList();
    try
    {
      Dao dao = DaoManager.createDao(connectionSource, TroubleCodeData.class);
      // A null vin returns open codes for every vehicle; otherwise only that vin's open codes are
      // returned.
      if (vin == null) {
        list = dao.query(dao.queryBuilder().where().eq("end_date", 0).prepare());
      } else {
        list = dao.query(dao.queryBuilder().where().eq("end_date", 0).and().eq("vin", vin).prepare());
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    ALog.logInfo("TroubleCodesDao: Found " + list.size() + " open codes in SQLite for vin " + vin);
    return list;
  }
  
  /**
   * Writes every code in one transaction, so if any createOrUpdate throws, the whole batch is
   * rolled back. Errors are only printed, and the caller gets no result.
   */
  public void saveAll(final Collection<TroubleCodeData> codesToSave)
  {
    final AndroidConnectionSource source = new AndroidConnectionSource(OpenHelperManager.getHelper(AutomaticApplication.getAppContext(), DatabaseHelper.class));
    try
    {
      TransactionManager.callInTransaction(source, new Callable<Void>()
      {
        @Override
        public Void call()
          throws SQLException
        {
          Dao dao = DaoManager.createDao(source, TroubleCodesDao.TroubleCodeData.class);
          for (TroubleCodesDao.TroubleCodeData data : codesToSave) {
            dao.createOrUpdate(data);
          }
          return null;
        }
      });
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        source.close();
      }
      catch (Exception ignored) {}
    }
  }
  
  /**
   * Returns the first open row for the code, narrowed to the vin when one is given. If none exists
   * and createIfMissing is set, a new open row is saved and returned; for example, code P0420 with
   * vin V1 and no open match creates P0420 for V1 with start and end 0. Returns null when the save
   * or any query fails, or when nothing matches and creation is off.
   */
  public TroubleCodeData findOrCreateCode(String code, String vin, boolean createIfMissing)
  {
    TroubleCodeData data;
    try
    {
      Dao dao = DaoManager.createDao(connectionSource, TroubleCodeData.class);
      if (vin == null) {
        data = (TroubleCodeData)dao.queryForFirst(dao.queryBuilder().where().eq("code", code).and().eq("end_date", 0).prepare());
      } else {
        data = (TroubleCodeData)dao.queryForFirst(dao.queryBuilder().where().eq("code", code).and().eq("vin", vin).and().eq("end_date", 0).prepare());
      }
      if ((data == null) && (createIfMissing))
      {
        data = new TroubleCodeData(code, 0L, 0L);
        if (vin != null) {
          data.setVin(vin);
        }
        if (!save(data)) {
          return null;
        }
        ALog.logInfo("TroubleCodesDao: TroubleCodesDao.createIfNotExists() created code: " + data.toString());
      }
      else if (data != null)
      {
        ALog.logInfo("TroubleCodesDao: Already had this code stored: " + data.toString());
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      data = null;
    }
    return data;
  }
  
  /**
   * Opens a fresh source for the write and closes it in finally, and returns false instead of
   * throwing on any error.
   */
  public boolean save(TroubleCodeData data)
  {
    AndroidConnectionSource source = new AndroidConnectionSource(OpenHelperManager.getHelper(AutomaticApplication.getAppContext(), DatabaseHelper.class));
    try
    {
      DaoManager.createDao(source, TroubleCodeData.class).createOrUpdate(data);
      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
    finally
    {
      try
      {
        source.close();
      }
      catch (Exception ignored) {}
    }
  }
  
  public boolean clearAllCodes()
  {
    AndroidConnectionSource source = new AndroidConnectionSource(OpenHelperManager.getHelper(AutomaticApplication.getAppContext(), DatabaseHelper.class));
    boolean cleared;
    try
    {
      // Deletes every row, open or closed, for all vehicles.
      TableUtils.clearTable(source, TroubleCodeData.class);
      cleared = true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      cleared = false;
    }
    finally
    {
      try
      {
        source.close();
      }
      catch (Exception ignored) {}
      // Releases the helper obtained through OpenHelperManager once the source is closed, whether
      // or not the clear succeeded.
      OpenHelperManager.releaseHelper();
    }
    return cleared;
  }
  
  /**
   * ORMLite maps these fields to columns: code and vin are indexed for the lookups above, and id
   * is filled in by the database on insert.
   */
  @DatabaseTable(tableName="trouble_codes")
  public static class TroubleCodeData
    implements AutomaticDevice.TroubleCode
  {
    @DatabaseField(columnName="code", index=true)
    private String code;
    @DatabaseField(columnName="end_date")
    private long endDate;
    @DatabaseField(generatedId=true)
    private int id;
    @DatabaseField(columnName="problem")
    private String problem;
    @DatabaseField(columnName="solution")
    private String solution;
    @DatabaseField(columnName="start_date")
    private long startDate;
    @DatabaseField(columnName="vin", index=true)
    private String vin;
    
    /**
     * No-argument constructor that ORMLite uses when it builds rows from query results.
     */
    public TroubleCodeData() {}
    
    /**
     * Takes only the code and dates; vin, problem and solution start null, and an endDate of 0
     * marks the code as open.
     */
    public TroubleCodeData(String code, long startDate, long endDate)
    {
      this.startDate = startDate;
      this.endDate = endDate;
      this.code = code;
    }
    
    @Override
    public String code()
    {
      return this.code;
    }
    
    @Override
    public long endDate()
    {
      return this.endDate;
    }
    
    public Integer id()
    {
      return Integer.valueOf(this.id);
    }
    
    public String problem()
    {
      return this.problem;
    }
    
    public void setCode(String code)
    {
      this.code = code;
    }
    
    /**
     * Unboxes its argument, so endDate must not be null; setStartDate behaves the same way.
     */
    public void setEndDate(Long endDate)
    {
      this.endDate = endDate.longValue();
    }
    
    public void setProblem(String problem)
    {
      this.problem = problem;
    }
    
    public void setSolution(String solution)
    {
      this.solution = solution;
    }
    
    public void setStartDate(Long startDate)
    {
      this.startDate = startDate.longValue();
    }
    
    public void setVin(String vin)
    {
      this.vin = vin;
    }
    
    @Override
    public long startDate()
    {
      return this.startDate;
    }
    
    public String solution()
    {
      return this.solution;
    }
    
    @Override
    public String toString()
    {
      return this.code + " (start: " + TimeUtils.formatDateDefault(Long.valueOf(this.startDate)) + ", end: " + TimeUtils.formatDateDefault(Long.valueOf(this.endDate)) + ")";
    }
    
    public String vin()
    {
      return this.vin;
    }
  }
}
