/*
 * Only forwards onCreate to the superclass and adds no startup work.
 */
package me.allevan.cjt;

import j.a.c.a;

public class MyApp extends a {

  @Override
  public void onCreate() {
    super.onCreate();
  }
}
