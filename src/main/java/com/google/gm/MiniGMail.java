/*
 * Ties the midlet lifecycle to a single host object, which is created and started on the first
 * start and shut down on destroy.
 */
package com.google.gm;

import javax.microedition.midlet.MIDlet;

import unnamed.GmailMidlet;
import unnamed.DrawSurface;

public class MiniGMail extends MIDlet {

  public static volatile boolean started = true;

  @Override
  public void destroyApp(boolean unconditional) {
    DrawSurface.getHost().shutdown();
    notifyDestroyed();
    started = true;
  }

  @Override
  public void pauseApp() {
    DrawSurface.getHost();
  }

  @Override
  public void startApp() {
    // When the app resumes from a pause this is skipped, so the existing host is kept.
    if (started) {
      started = false;
      DrawSurface.setHost(new GmailMidlet(this));
      DrawSurface.getHost().start();
    }
  }
}
