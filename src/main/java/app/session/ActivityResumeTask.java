/*
 * Runnable that updates the shared session in SessionHolder when an activity resumes at a given
 * time. With no session, it creates one and reports its start. If the gap since the last recorded
 * time exceeds the configured timeout, it reports the old session, starts a new one and stores it.
 * A gap over one second only increments the count. Every run then records the resume time and
 * touches the session.
 */
package app.session;

import android.content.Context;

import app.info.AppInfo;
import app.settings.ConfigProvider;
import app.settings.SessionConfig;

public final class ActivityResumeTask
  implements Runnable
{
  public final long time;
  public final String activityName;
  public final Context context;
  
  public ActivityResumeTask(Context context, String activityName, long time)
  {
    this.time = time;
    this.activityName = activityName;
    this.context = context;
  }
  
  @Override
  public final void run()
  {
    long now = this.time;
    String name = this.activityName;
    Context appContext = this.context;
    SessionInfo current = SessionHolder.session;
    Long lastTime;
    if (current == null) {
      lastTime = null;
    } else {
      lastTime = current.startTime;
    }
    if (SessionHolder.session == null)
    {
      SessionHolder.session = new SessionInfo(now, null);
      SessionReporter.start(name, SessionHolder.sessionId, appContext);
    }
    else if (lastTime != null)
    {
      long elapsed = now - lastTime;
      SessionConfig sessionConfig = ConfigProvider.getSessionConfig(AppInfo.current());
      // a new session starts once the configured timeout (60 seconds without a config) has passed
      if (elapsed > (sessionConfig == null ? 60 : sessionConfig.timeoutSeconds) * 1000)
      {
        SessionReporter.report(name, SessionHolder.session, SessionHolder.sessionId);
        SessionReporter.start(name, SessionHolder.sessionId, appContext);
        SessionHolder.session = new SessionInfo(now, null);
      }
      else if (elapsed > 1000L)
      {
        SessionInfo session = SessionHolder.session;
        if (session != null) {
          session.count += 1;
        }
      }
    }
    SessionInfo session = SessionHolder.session;
    if (session != null) {
      // startTime is overwritten on every resume, so the timeout measures the gap since the last
      // resume, not since the session began.
      session.startTime = now;
    }
    SessionInfo touched = SessionHolder.session;
    if (touched != null) {
      touched.touch();
    }
  }
}
