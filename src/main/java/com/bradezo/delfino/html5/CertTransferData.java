/*
 * Holds one transferred certificate record: the authCodeHash key, the p12 payload, a status taken
 * from the byte constants and a creation time in milliseconds. A record is built either directly,
 * starting as valid and stamped with the current time, or from a JSON object read back from the
 * store.
 */
package com.bradezo.delfino.html5;

import org.json.simple.JSONObject;

public class CertTransferData {

	public final static byte Status_Valid = 0;//저장된 이후 처음 조회를 하지 않은 값
	public final static byte Status_Deleted = 1;//삭제됨 
	public final static byte Status_Cancelled = 2;//취소됨 
	public final static byte Status_NotFound = 3;//조회 실패, 아직 값이 포스팅되지 않음 
	
	private String authCodeHash;
	private String p12;
	private int status = Status_Valid;
	private long createTime = System.currentTimeMillis();
	
	public CertTransferData(String authCodeHash, String p12) {
		this.authCodeHash = authCodeHash;
		this.p12 = p12;
	}
	
	@SuppressWarnings("unchecked")
	public CertTransferData(JSONObject json) {
		// json-simple parses integers as Long, hence the casts. A missing status or createTime
		// becomes -1, which matches none of the status constants.
		Long val = (Long)json.get("status");
		status = val != null ? val.intValue() : -1;
		val = (Long)json.get("createTime");
		createTime = val != null ? val.longValue() : -1;
		authCodeHash = (String)json.get("authCodeHash");
		p12 = (String)json.get("p12");
	}
	
	public String getP12() {
		return p12;
	}
	public int getStatus() {
		return status;
	}
	public String getAuthCodeHash() {
		return authCodeHash;
	}
	public long getCreateTime() {
		return createTime;
	}
	public void setAuthCodeHash(String authCodeHash) {
		this.authCodeHash = authCodeHash;
	}
	public void setP12(String p12) {
		this.p12 = p12;
	}
	public void setStatus(byte status) {
		this.status = status;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
}
