package com.mivorio.dev230101.app214381;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Runs the services the app started: Robolectric records startService() but never runs it. */
public final class Services {
  private final Application app = RuntimeEnvironment.getApplication();
  private final Map<String, Service> live = new HashMap<>();
  private final Set<Intent.FilterComparison> binds = new HashSet<>();
  private int startId;

  /**
   * Creates c now; bindService(new Intent(action, null, ctx, c), ...) then hands out its onBind() binder, for no
   * action and for each action given (Robolectric matches a bind by action and component, not by extras).
   */
  public <T extends Service> T bindable(Class<T> c, String... actions) {
    Intent i = new Intent(app, c);
    T s = Robolectric.buildService(c, i).create().get();
    live.put(c.getName(), s);
    IBinder binder = s.onBind(i);
    for (String action : actions) register(new Intent(action, null, app, c), binder);
    register(i, binder);
    return s;
  }

  private void register(Intent i, IBinder binder) {
    binds.add(new Intent.FilterComparison(i));
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, i.getComponent(), binder);
  }

  /** Delivers started-service intents to onStartCommand until none is left; returns how many. */
  public int drain() throws ClassNotFoundException {
    int n = 0;
    for (shadowOf(Looper.getMainLooper()).idle(); ; n++) {
      Intent i = shadowOf(app).getNextStartedService();
      while (i != null && i.getExtras() == null && binds.contains(new Intent.FilterComparison(i))) {
        i = shadowOf(app).getNextStartedService();  // bindService() records its intent here too: skip it
      }
      if (i == null) return n;
      String cls = i.getComponent().getClassName();
      Service s = live.get(cls);
      if (s == null) live.put(cls, s = Robolectric.buildService(Class.forName(cls).asSubclass(Service.class), i).create().get());
      s.onStartCommand(i, 0, ++startId);
      for (Looper l : ShadowLooper.getAllLoopers()) {  // background loopers run on real threads:
        if (l != Looper.getMainLooper()) shadowOf(l).idle();  // idle() blocks until e.g. onHandleIntent returned
      }
      shadowOf(Looper.getMainLooper()).idle();  // then deliver what the work posted to the main thread
    }
  }

  public <T extends Service> T get(Class<T> c) { return c.cast(live.get(c.getName())); }

  public void destroyAll() {  // quits IntentService worker threads
    for (Service s : live.values()) s.onDestroy();
    live.clear();
  }
}
