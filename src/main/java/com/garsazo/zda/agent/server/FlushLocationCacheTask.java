package com.garsazo.zda.agent.server;

import com.garsazo.common.util.CacheManager;
import com.garsazo.platform.debug.Log;
import com.garsazo.zda.agent.Agent;

/**
 * Posts the location reports kept in the cache, oldest first, and removes each one the server
 * took. On the first failure the rest stay and another flush is scheduled.
 */
public class FlushLocationCacheTask extends BaseTask
{
  /** How many reports are read from the cache at a time. */
  private static final int BATCH_SIZE = 10;

  public void execute()
  {
    Log.Message("FlushLocationCacheTask: execute() called");

    try
    {
      getConnectionParameters();

      if ( useHttp )
      {
        CacheManager cache = Agent.sharedInstance().getLocationCache();
        int[] ids = new int[BATCH_SIZE];
        byte[][] reports = new byte[BATCH_SIZE][];
        int count;
        while ( (count = cache.getItems(ids, reports, false)) > 0 )
        {
          for ( int i = 0; i < count; i++ )
          {
            if ( !XMLHelper.isOk( postRequest(new String(reports[i], "UTF-8")) ) )
            {
              Log.Warning("FlushLocationCacheTask: report not taken, trying again later");
              Agent.sharedInstance().getEventScheduler().scheduleFlushLocationCache(
                  Agent.sharedInstance().getConfiguration().getIntSetting("FLUSH_CACHE_DELAY"));
              return;
            }
            cache.removeItem(ids[i]);
          }
        }
      }
      else
      {
        Log.Warning("FlushLocationCacheTask: Can't flush, HTTP is disabled");
      }
    }
    catch (Exception ex)
    {
      Log.Exception("FlushLocationCacheTask: exception - " + ex.getMessage());
    }

    Log.Debug("FlushLocationCacheTask: execute() completed");
  }
}
// end of file
