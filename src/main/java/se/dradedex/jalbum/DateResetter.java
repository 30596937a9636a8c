/*
 * Keeps retrying to set the modification time of queued files until each attempt succeeds. addFile
 * records a file and its wanted time and starts a worker thread if none is recorded as running.
 * The worker wakes every 500 ms, tries every queued file under the map's lock, drops those that
 * succeed, and clears its thread reference once the map is empty, which ends its loop on the next
 * pass.
 */
package se.dradedex.jalbum;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class DateResetter implements Runnable {
    Map files;
    Thread resetThread;
    
    DateResetter() {
        files = new HashMap();
        resetThread = null;
    }
    /**
     * Returns false when the file is already queued, keeping the first timestamp given for it.
     */
    public boolean addFile(File f, long lastModified) {
        synchronized(files) {
            if(files.containsKey(f))
                return false;
            files.put(f, new Long(lastModified));
        }
        if(resetThread==null) {
            resetThread = new Thread(this, "FileDateResetter");
            resetThread.start();
            System.out.println("Starting thread");
        }
	return true;
    }
    public void run() {
        try {
            while(true) {
                // The loop ends only once a pass has emptied the map and cleared resetThread, or
                // the thread is interrupted during its sleep.
                if(this.resetThread==null) break;
                Thread.sleep(500);
                synchronized(files) {
                    for(Iterator it = files.entrySet().iterator(); it.hasNext();) {
                        Map.Entry e = (Map.Entry)it.next();
                        File f = (File)e.getKey();
                        Long l = (Long)e.getValue();
                        System.out.println("Attempting on "+f.getName());
                        if(f.setLastModified(l.longValue())) {
                            it.remove();
                            System.out.println("We succeeded");
                        }
                    }
                    if(files.size()==0) {
                        this.resetThread = null;
                    }
                }
            }
        } catch(InterruptedException ex) {
        } finally {
        // Clears the reference only if it still names this thread.
        if(resetThread==Thread.currentThread()) resetThread = null;
            System.out.println("Quitting thread");
        }
    }
}
