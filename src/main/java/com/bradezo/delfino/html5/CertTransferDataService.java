/*
 * Handles one servlet request by reading cmd, authCodeHash and p12 and acting on a single static
 * repository shared by all requests. It returns a JSON string, except for "size", which returns
 * plain text. A get is one-shot: it returns the stored p12, then clears it and marks the entry
 * deleted. Cancel changes only a valid entry. An empty result becomes NotFound once the server has
 * run longer than one removal period.
 */
package com.bradezo.delfino.html5;

import org.json.simple.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

public class CertTransferDataService {

	/**
	 * Created when the class loads, which also starts the repository's purge timer.
	 */
	private static CertTransferDataRepository repository = new CertTransferDataRepository(); 
	
	public static void setConfig(long savePeriod, long removeTimerPeriod){
		repository.setRemoveConfig(savePeriod, removeTimerPeriod);
	}
	
	/**
	 * 서비스 요청 파라미터 정의
	 * save
	 * - cmd="save"
	 * - authCodeHash="1234567890"
	 * - p12="" // base64 encoded p12
	 * 
	 * get
	 * - cmd="get"
	 * - authCodeHash="1234567890"
	 * 
	 * status
	 * - cmd="status"
	 * - authCodeHash="1234567890"
	 * 
	 * cancel
	 * - cmd="cancel"
	 * - authCodeHash="1234567890"
	 * 
	 * @param req
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static String service(HttpServletRequest req){
		String cmd = req.getParameter("cmd");
		String authCodeHash = req.getParameter("authCodeHash"); 
		String p12 = req.getParameter("p12"); 
		JSONObject retPayload = new JSONObject();

		CertTransferData cert = null;
		if("save".equals(cmd)){
			cert = repository.save(authCodeHash, p12);
			retPayload.put("status", cert.getStatus());
		}else if("get".equals(cmd)){
			cert = repository.get(authCodeHash);
			if(cert != null){
				retPayload.put("authCodeHash", cert.getAuthCodeHash());
				retPayload.put("p12", cert.getP12());
				retPayload.put("status", cert.getStatus());
				
				// These run after the payload is built, so this reply still carries the p12. A
				// later get finds the entry with a null p12 and deleted status.
				cert.setP12(null);
				cert.setStatus(CertTransferData.Status_Deleted);
			}
		}else if("status".equals(cmd)){
			cert = repository.get(authCodeHash);
			if(cert != null){
				retPayload.put("status", cert.getStatus());
			}
		}else if("cancel".equals(cmd)){
			cert = repository.get(authCodeHash);
			if(cert != null){
				//삭제된 경우는 cancel 상태로 변경 되지 않게 함. 
				if(cert.getStatus() == CertTransferData.Status_Valid){
					cert.setStatus(CertTransferData.Status_Cancelled);
				}
				retPayload.put("status", cert.getStatus());
			}
		}else if("size".equals(cmd)){
			// Diagnostic reply: the repository's creation time, formatted, followed by the current
			// entry count.
			Date startDate = new Date();
			startDate.setTime(repository.getStartTime());
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return format.format(startDate) + " : " + repository.size();
		}
		
		//아직 토근이 생성되지 않아서 조회가 되지 않는 것으로 간주한다.
		if(retPayload.size() == 0 && (System.currentTimeMillis() - repository.getStartTime() > repository.getRemoveTimerPeriod())){
			retPayload.put("status", CertTransferData.Status_NotFound);
		}
		
		return retPayload.toJSONString();
	}

	
	
}
