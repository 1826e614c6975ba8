/*
 * One worker thread saves queued records one at a time. At startup it decides whether caching
 * persists, then hands each registered handler to the persistent store or the memory sink.
 * Handlers are read only once, in startQueue, which also starts the thread, so startQueue can run
 * just once.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class RequestQueue extends Thread {
  private final DelayedSaveStore store;
  private final AdaptiveMemoryCache sink;

  private boolean stopRequested = false;
  /**
   * A circular list linked through parent: head.parent is dequeued next, and head is null when the
   * list is empty.
   */
  private Record head = null;
  private CacheLoader loader;

  public boolean cachingEnabled = true;

  /**
   * The record is linked just after head. With true it becomes the new head and runs last, so A
   * then B dequeues A first. With false it runs next, ahead of all waiting records.
   */
  public final synchronized void enqueue(Record record, boolean method) {
    if (this.head != null) {
      record.parent = this.head.parent;
    } else {
      this.head = record;
    }
    this.head.parent = record;
    if (method) {
      this.head = record;
    }
    notifyAll();
  }

  public RequestQueue(DelayedSaveStore store, AdaptiveMemoryCache sink) {
    this.store = store;
    this.sink = sink;

    store.scheduler = this;
    sink.scheduler = this;
  }

  public final void halveMemoryQuota() {
    this.sink.halveQuota();
  }

  /**
   * Unlinks head.parent; if that was the only record, the list becomes empty.
   */
  private synchronized Record dequeue() {
    if (this.head != null) {
      Record tail = this.head.parent;
      if (this.head != tail) {
        this.head.parent = tail.parent;
      } else {
        this.head = null;
      }
      tail.parent = null;
      return tail;
    }
    return null;
  }

  private final Hashtable handlers = new Hashtable();

  public final synchronized CacheStore getHandler(String handlerName) {
    return (CacheStore) handlers.get(handlerName);
  }

  public final synchronized void registerHandler(CacheStore handler) {
    // A second handler with the same name throws.
    if (handlers.containsKey(handler.name)) {
      throw new IllegalArgumentException("Conflicting handlers");
    }
    handlers.put(handler.name, handler);
  }

  /**
   * The worker exits only on an empty queue, so pending records are saved before both stores stop.
   */
  public final void stopAndWait() {
    synchronized (this) {
      stopRequested = true;
      notifyAll();
    }
    try {
      setPriority(Thread.currentThread().getPriority());
      join();
    } catch (InterruptedException e) {
    }
    if (false && cachingEnabled && !store.writesFastEnough()) {
      store.storage.write("PersistentCaching", FALSE_VALUE);
      store.storage.flush();
    }
    sink.onStop();
    store.onStop();
    ready = false;
  }

  /**
   * A pending self test runs first, and startQueue waits on it. Save failures, including out of
   * memory, are swallowed so that one bad record does not end the worker.
   */
  public final void run() {
    if (loader != null) {
      loader.runSelfTest();
    }
    setPriority(MIN_PRIORITY + 1);
    try {
      for (; ; ) {
        Record record;
        synchronized (this) {
          for (; ; ) {
            record = dequeue();
            if (record != null || stopRequested == true) {
              break;
            }
            wait();
          }
        }
        if (record == null) {
          return;
        }
        try {
          record.save();
        } catch (RuntimeException ignore) {
        } catch (OutOfMemoryError ignore) {
        }
      }
    } catch (InterruptedException ie) {
    }
  }

  public static final byte[] FALSE_VALUE = {0};
  public static final byte[] TRUE_VALUE = {1};

  /**
   * A stored byte of 1 enables caching. Without that flag, the self test decides (0 means enabled)
   * and its result is saved, so the test runs only on the first start.
   */
  public final void startQueue(int maxCacheItemSize) {
    byte[] data = store.storage.readAll("PersistentCaching");
    if (data != null) {
      cachingEnabled = data[0] == 1;
    } else {
      loader = new CacheLoader(store.storage, maxCacheItemSize);
    }
    start();
    if (loader != null) {
      cachingEnabled = loader.awaitResult() == 0;
      loader = null;
      store.storage.write("PersistentCaching", cachingEnabled ? TRUE_VALUE : FALSE_VALUE);
      store.storage.flush();
    }
    Enumeration handlersEnumeration = handlers.elements();
    Vector persisted = new Vector(), notPersisted = new Vector();
    CacheStore handler;
    while (handlersEnumeration.hasMoreElements()) {
      handler = (CacheStore) handlersEnumeration.nextElement();
      int kind = handler.kind;
      // kind 2 is always persisted, kind 1 only while caching is enabled
      if (kind == 2 || (kind == 1 && cachingEnabled)) {
        persisted.addElement(handler);
      } else {
        notPersisted.addElement(handler);
      }
    }
    ready = true;
    sink.setItems(notPersisted);
    store.setItems(persisted);
  }

  public boolean ready = false;
}
