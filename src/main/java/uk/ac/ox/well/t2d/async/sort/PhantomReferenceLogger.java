/*
 * Registers objects under numbered tags and prints each tag once the garbage collector enqueues
 * the object's phantom reference. The first call to addReference starts one QueuePoller on a
 * daemon thread. That thread blocks on deadQueue and looks up the tag in referenceMap. It holds
 * the logger's lock while doing so, the same lock addReference uses. GcCaller is a separate
 * runnable that requests a collection every ten seconds.
 */
package uk.ac.ox.well.t2d.async.sort;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * THIS IS A DEBUG UTILITY CLASS.<br/>
 * used to log phantom references.<br/>
 * A tag is printed whenever the object registered under it has been collected.
 *
 */
public class PhantomReferenceLogger {

    public static final PhantomReferenceLogger INSTANCE = new PhantomReferenceLogger();
    
    /**
     * The collector places each registered PhantomReference here after its referent becomes
     * phantom reachable.
     */
    public ReferenceQueue deadQueue = new ReferenceQueue();
    
    /**
     * Keys are the PhantomReference objects and values are their tags; holding the reference here
     * keeps it reachable so it can be enqueued at all.
     */
    public HashMap referenceMap = new HashMap();
    public HashMap counterMap = new HashMap();
    
    public QueuePoller poller = null;
    
    public synchronized PhantomReferenceLogger addReference(String label, Object o) {
        return addReference(label, o, null);
    }
    
    public synchronized PhantomReferenceLogger addReference(String label, Object o, String info) {
        // Under the method lock, so at most one poller is started; it is a daemon so it never
        // keeps the JVM alive.
        if (null == poller) {
            poller = new QueuePoller();
            Thread t = new Thread(poller);
            t.setDaemon(true);
            t.start();
        }
        String tag = createTag(label);
        // For example, the third "row" registration with info "x" gets tag "row~3: x".
        if (null != info) tag += ": " + info;
        PhantomReference pr = new PhantomReference(o, deadQueue);
        referenceMap.put(pr, tag);
        return this;
    }

    /**
     * Not synchronized itself; both addReference overloads call it under their lock. Counters
     * start at 0, so "sort" yields "sort~1", then "sort~2".
     */
    public String createTag(String label) {
        AtomicInteger ai = (AtomicInteger) counterMap.get(label);
        if (null == ai) {
            ai = new AtomicInteger(0);
            counterMap.put(label, ai);
        }
        int i = ai.incrementAndGet();
        return label + "~" + i;
    }
    
    

    public class QueuePoller implements Runnable {

        int c = 0;
        
        @Override
        public void run() {
            try {
                while (true) {
                    // Blocks until the collector enqueues a reference.
                    PhantomReference pr = (PhantomReference) deadQueue.remove();
                    c++;
                    synchronized (PhantomReferenceLogger.this) {
                        String tag = (String) referenceMap.get(pr);
                        System.out.println("Removed Reference#" + c + ", Tag=" + tag);
                        referenceMap.remove(pr);
                    }
                }
            } catch (InterruptedException ex) {
                // An interrupt ends the poller thread with an unchecked exception.
                throw new RuntimeException(ex);
            }
        }
    }
    
    public class GcCaller implements Runnable {

        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
                System.gc();
                System.out.println("GC Called");
            }
        }
    }
}
