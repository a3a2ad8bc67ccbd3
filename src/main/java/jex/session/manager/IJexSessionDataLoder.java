package jex.session.manager;

import jex.exception.JexBIZException;
import jex.exception.JexException;
import jex.json.JSONArray;
import jex.json.JSONObject;

/**
 * 사용자 세션 Load 인터페이스 정의
 * 
 * 
 */
public interface IJexSessionDataLoder {
	/**
	 * 등록된 사용자 세션 정보 반환
	 * 
	 * @param prjId
	 * @param usrId
	 * @return
	 * @throws JexException
	 * @throws JexBIZException
	 */
	JSONArray getSessionInfo(String prjId, String usrId) throws JexException, JexBIZException;

	/**
	 * 사용자 세션 등록
	 * 
	 * @param prjId
	 * @param boxId
	 * @param agentId
	 * @param json
	 * @throws JexException
	 * @throws JexBIZException
	 */
	void insertSession(String prjId, String boxId, String agentId, JSONObject json) throws JexException, JexBIZException;

	/**
	 * 로그아웃처리
	 * 
	 * @param prjId
	 * @param boxId
	 * @param agentId
	 * @param json
	 * @throws JexException
	 * @throws JexBIZException
	 */
	void deleteSession(String prjId, String boxId, String agentId, JSONObject json) throws JexException, JexBIZException;

	/**
	 * 대량자료 Sync 시작
	 * 
	 * @param prjId
	 * @param boxId
	 * @param agentId
	 * @throws JexException
	 * @throws JexBIZException
	 */
	void initInsert(String prjId, String boxId, String agentId) throws JexException, JexBIZException;

	/**
	 * 대량자료 Sync
	 * 
	 * @param prjId
	 * @param boxId
	 * @param agentId
	 * @param records
	 * @throws JexException
	 * @throws JexBIZException
	 */
	void insert(String prjId, String boxId, String agentId, JSONArray records) throws JexException, JexBIZException;

	/**
	 * 대량자료 Sync 종료
	 * 
	 * @param prjId
	 * @param boxId
	 * @param agentId
	 * @throws JexException
	 * @throws JexBIZException
	 */
	void endInsert(String prjId, String boxId, String agentId) throws JexException, JexBIZException;

	/**
	 * 대량자료 Sync 종료
	 * 
	 * @param prjId
	 * @param boxId
	 * @param agentId
	 * @param t
	 * @throws JexException
	 * @throws JexBIZException
	 */
	void endInsert(String prjId, String boxId, String agentId, Throwable t) throws JexException, JexBIZException;
}
