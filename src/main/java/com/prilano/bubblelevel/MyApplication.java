/*
 * Application subclass whose onCreate only delegates to BaseApplication's startup.
 */
package com.prilano.bubblelevel;

import base.BaseApplication;

public class MyApplication extends BaseApplication {

  @Override
  public final void onCreate() {
    super.onCreate();
  }
}
