/*
 * Decides whether a caller identified by a base key and a sub key is blocked for calling too often
 * within a time window. deny() joins the two keys into one map key, runs an occasional sweep of
 * stale entries and then asks that key's DenyCheckerEntry to record the call. Each entry keeps its
 * recent call times, a deny flag and the time the flag was set, and reads the limits from the
 * enclosing checker. The map is shared by all callers, and deny() holds the checker's lock for
 * every lookup.
 */
package com.bradezo.delfino.html5;

import java.util.ArrayList;
import java.util.Hashtable;

public class DenyChecker {
    int denyCount;
    int checkTimeSec;
    int denyingTimeSec;
    int clearTimeSec;
    Hashtable<String, DenyCheckerEntry> data;
    long lastClearTime;

    public DenyChecker(int checkTimeSec, int denyCount, int denyingTimeSec, int clearTimeSec){
        this.checkTimeSec = checkTimeSec;
        this.denyCount = denyCount;
        this.denyingTimeSec = denyingTimeSec;
        this.clearTimeSec = clearTimeSec;

        data = new Hashtable<String, DenyChecker.DenyCheckerEntry>();
    }

    /**
     * Returns true while the joined key is in its blocking period or has just passed the limit.
     * Keys are joined with "-", so ("a-b","c") and ("a","b-c") share one entry.
     */
    synchronized boolean deny(String baseKey, String subKey){
        String key = baseKey +"-"+subKey;
        clear();
        DenyCheckerEntry e = data.get(key);
        if(e == null){
            e = new DenyCheckerEntry();
            data.put(key, e);
        }

        return e.deny();
    }

    /**
     * Removes entries that are not blocked and whose newest call is older than checkTimeSec
     * seconds. The sweep runs only once now - lastClearTime exceeds clearTimeSec, and that test is
     * repeated under the lock on data. Keys are gathered first and removed after the loop, so the
     * map is not changed while its key set is being walked.
     */
    private void clear(){
        long now = System.currentTimeMillis();
        if(now - lastClearTime > clearTimeSec){
            synchronized(data){
                if(now - lastClearTime > clearTimeSec){
                    lastClearTime = now;
                    ArrayList<String> list = new ArrayList<String>();
                    for(String k : data.keySet()){
                        DenyCheckerEntry e = data.get(k);
                        if(e.isDeny(now)) continue;
                        // An entry with no times reports 0 as its last time, so it is always
                        // removed here.
                        if(now - e.getLastTime() > checkTimeSec * 1000){
                            list.add(k);
                        }
                    }
                    for(String k : list){
                        data.remove(k);
                    }
                }
            }
        }
    }

    /**
     * Call history for one key, and whether that key is blocked.
     */
    class DenyCheckerEntry {
        ArrayList<Long> times;

        boolean deny;
        long deniedTime;

        public DenyCheckerEntry(){
            times = new ArrayList<Long>();
        }
        /**
         * A call made during the blocking period returns true and is not recorded. Otherwise its
         * time is added and the flag is cleared. When denyCount times are held, the newest and
         * oldest are compared. Example with denyCount 3 and checkTimeSec 10: calls at 0 s, 2 s and
         * 4 s give a gap of 4000 ms, under 10000 ms, so the key is blocked.
         */
        boolean deny(){
            long now = System.currentTimeMillis();
            if(isDeny(now)) return true;

            times.add(now);

            deny = false;
            if(times.size() >= denyCount){
                long last = times.get(times.size()-1);
                long first = times.get(0);
                if(last - first < checkTimeSec * 1000){
                    deniedTime = System.currentTimeMillis();
                    deny = true;
                }
                // Dropping the oldest time keeps the list at denyCount - 1 entries between calls,
                // so every check covers a sliding window of denyCount calls.
                times.remove(0);
            }
            return deny;
        }
        long getLastTime(){
            if(times.size() == 0) return 0;
            return times.get(times.size()-1);
        }

        boolean isDeny(long now){
            // Stays blocked for denyingTimeSec seconds after deniedTime. After that the flag no
            // longer counts, even though it stays set until the next recorded call.
            if(deny && now - this.deniedTime < denyingTimeSec * 1000) return true;
            else return false;
        }
    }

}
