/*
 * In-memory store of CertTransferData keyed by authCodeHash, held in a Hashtable. A Timer started
 * in the constructor periodically drops entries whose age exceeds savePeriod. setRemoveConfig
 * changes the retention at once, but rebuilds the timer only when the sweep interval actually
 * changes. startTime is fixed at construction and used by callers to judge uptime.
 */
package com.bradezo.delfino.html5;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CertTransferDataRepository {

	private Hashtable<String, CertTransferData> db = new Hashtable<String, CertTransferData>();
	private long startTime = System.currentTimeMillis();
	/**
	 * Since sweeps run only every removeTimerPeriod, an entry can outlive savePeriod by up to one
	 * interval. With the defaults it lives at most about 10 + 5 = 15 minutes.
	 */
	private long savePeriod = 600000L;// 저장기간 10분
	private long removeTimerPeriod = 300000L;//5분
	
	Timer timer = new Timer();
	RemoveTimerTask task = new RemoveTimerTask();

	CertTransferDataRepository(){
        // The first sweep runs one full period after construction, then one runs every period.
        timer.scheduleAtFixedRate(task, removeTimerPeriod, removeTimerPeriod);
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public long getRemoveTimerPeriod() {
		return removeTimerPeriod;
	}
	
	public int size(){
		return db.size();
	}
	
	public CertTransferData get(String authCodeHash){
		return db.get(authCodeHash);
	}
	
	public CertTransferData save(String authCodeHash, String p12){
		CertTransferData cert = new CertTransferData(authCodeHash, p12);
		// An existing entry with the same hash is replaced.
		db.put(cert.getAuthCodeHash(), cert);
		return cert;
	}
	
	public void remove(String authCodeHash){
		db.remove(authCodeHash);
	}
	
	/**
	 * 주어진 데이터를 authCodeHash 키로 저장한다.
	 * @param data
	 */
	public void save(CertTransferData data) {
		this.db.put(data.getAuthCodeHash(), data);
	}
	
	/**
	 * The new savePeriod is used from the next sweep, since the task reads the field each run. A
	 * cancelled TimerTask cannot be scheduled again, so a new Timer and task are created.
	 * Cancelling the old timer ends its thread.
	 */
	public void setRemoveConfig(long savePeriod, long removePeriod){
		this.savePeriod = savePeriod;
		if(removeTimerPeriod == removePeriod)
			return;
		this.removeTimerPeriod = removePeriod;
		this.task.cancel();
		
		this.timer.cancel();
		this.timer = new Timer();
		this.task = new RemoveTimerTask();
        this.timer.scheduleAtFixedRate(task, removePeriod, removePeriod);
	}
	
	// 타이머에 의해서 저장기간이 지난 데이터 자동 삭제 
	class RemoveTimerTask extends TimerTask {
        @Override
        public void run() {
            // Hashtable methods lock on the table itself, so holding its monitor here blocks get,
            // put and remove while the iterator walks the entries.
            synchronized (db) {
                Iterator<Map.Entry<String, CertTransferData>> itr = db.entrySet().iterator();
                while (itr.hasNext()) {
                    Map.Entry<String, CertTransferData> entry = itr.next();
                    long curTime = System.currentTimeMillis();
                    long createTime = entry.getValue().getCreateTime();
                    // Strictly greater: an entry exactly savePeriod old survives until the next
                    // sweep.
                    if (curTime - createTime > savePeriod) {
                        itr.remove();
                    }
                }
            }
        }
	}
}
