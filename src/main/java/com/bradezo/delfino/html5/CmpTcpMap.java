/*
 * Registry of CmpTcp objects keyed by session key, in a Hashtable. Each add may also sweep the
 * table, closing and removing entries created more than a minute earlier. The sweep runs at most
 * about once a minute and only when add is called, so entries are not purged while no adds happen.
 */
package com.bradezo.delfino.html5;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CmpTcpMap {

	private Map<String, CmpTcp> cmpTcpMap = new Hashtable<String, CmpTcp>();
	/**
	 * Starts at 0, so the first add always runs a sweep.
	 */
	long lastRemoveTime = 0;
	
	public CmpTcp get(String sessionKey){
		return cmpTcpMap.get(sessionKey); 
	}
	public void add(String sessionKey, CmpTcp cmp){
		cmpTcpMap.put(sessionKey, cmp);

		long current = System.currentTimeMillis();
		//remove 를 주기적으로 실행한다.
		if(current - lastRemoveTime > 60*1000L){
			synchronized (cmpTcpMap) {
				if(current - lastRemoveTime > 60*1000L){
					this.lastRemoveTime = current;
					
					// Removing while iterating the key set would make its fail-fast iterator throw
					// ConcurrentModificationException.
					List<String> removeList = new ArrayList<String>();  
					Iterator<String> keys = cmpTcpMap.keySet().iterator();
					while(keys.hasNext()){
						String key = keys.next();
						CmpTcp tcp = cmpTcpMap.get(key);
						//1분 이상 경과되면 삭제처리 한다.
						if(current - tcp.getCreateTime() > 60*1000L){
							tcp.close();
							removeList.add(key);
						}
					}
					
					//삭제 대상을 먼저 모은 후 삭제한다.
					for(String key : removeList){
						cmpTcpMap.remove(key);
					}
				}
			}
		}
	}
	
	public void remove(String sessionKey){
		cmpTcpMap.remove(sessionKey);
	}
	
	public List<String> info(){
		List<String> infoList = new ArrayList<String>();
		// Holding the Hashtable's own monitor keeps other callers' map operations out while the
		// keys are iterated.
		synchronized (cmpTcpMap) {
			Iterator<String> keys = cmpTcpMap.keySet().iterator();
			while(keys.hasNext()){
				String key = keys.next();
				CmpTcp tcp = cmpTcpMap.get(key);
				infoList.add(key+":"+tcp.toString());
			}
		}
		return infoList;
	}
	
	public int size(){
		return cmpTcpMap.size();
	}
}
