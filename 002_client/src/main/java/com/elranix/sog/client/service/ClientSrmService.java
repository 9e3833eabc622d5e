/*
 * Wraps remote REST endpoints for stakeholders, shared locks, transactions, schedules and key
 * transfers, with one method per call. Each method builds a request on the session's client and
 * base URL, sends JSON and accepts JSON, reads the reply as a string, and deserializes it with the
 * session's mapper into a Result or ServiceResult of the expected type. Calls go to a "/srm" root
 * or a "/srmtosrm" root, apart from autoDiscover, which uses "/login". No state is kept between
 * calls. Parse failures surface as IOException, and HTTP statuses of 300 or above surface as
 * Jersey's unchecked UniformInterfaceException.
 */
package com.elranix.sog.client.service;

import com.elranix.glam.api.Key;
import com.elranix.glam.api.SrmKeyTransfer;
import com.elranix.glam.api.SrmLockOperation;
import com.elranix.glam.api.Stakeholder;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.glam.api.srm.SrmAction;
import com.elranix.glam.api.srm.SrmKey;
import com.elranix.glam.api.srm.SrmLog;
import com.elranix.glam.api.srm.SrmSchedule;
import com.elranix.glam.api.srm.SrmTransaction;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.client.session.GlamSession;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.util.Date;

import org.codehaus.jackson.type.TypeReference;

public class ClientSrmService extends BaseService{

	public ClientSrmService(GlamSession session) {
		super(session);
	}

	/**
	 * Announces sh with a POST to "/login/stakeholder/auto" and returns the parsed reply. A reply
	 * body of JSON null yields a null result rather than an exception.
	 */
	public ServiceResult<Stakeholder, ServiceErrorList> autoDiscover(Stakeholder sh) throws IOException {
		ServiceResult<Stakeholder, ServiceErrorList> result = null;
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/login").path("/stakeholder/auto");
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		String json = builder.post(String.class, sh);
		// The anonymous TypeReference subclass keeps the nested generic types at runtime, so
		// Jackson builds a Stakeholder and a ServiceErrorList instead of plain maps. Every method
		// below uses the same pattern with its own types.
		result = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<Stakeholder, ServiceErrorList>>(){});
		return result;
	}

	/**
	 * Confirms an auto-discovered stakeholder by sending the whole Stakeholder with a PUT to
	 * "/srm/auto/confirm".
	 */
	public ServiceResult<Stakeholder, ServiceErrorList> confirmAutoStakeholder(Stakeholder sh) throws IOException {
		ServiceResult<Stakeholder, ServiceErrorList> result = null;
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/srm").path("/auto/confirm");
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		String json = builder.put(String.class, sh);
		result = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<Stakeholder, ServiceErrorList>>(){});
		return result;
	}

	/**
	 * Sends the schedule with a PUT to "/srm/schedule/confirm" and returns the SrmSchedule the
	 * reply carries.
	 */
	public ServiceResult<SrmSchedule, ServiceErrorList> updateScheduleConfirmation(SrmSchedule schedule) throws IOException {
		ServiceResult<SrmSchedule, ServiceErrorList> result = null;
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/srm").path("/schedule/confirm");
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		String json = builder.put(String.class, schedule);
		result = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<SrmSchedule, ServiceErrorList>>(){});
		return result;
	}

	public ServiceResult<DLock, ServiceErrorList> transferRollback(String lockId) throws IOException {
		ServiceResult<DLock, ServiceErrorList> result = null;
		// lockId becomes the final path segment, so it must be non-null. The POST carries no body,
		// so the id in the path is all the server receives.
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/srm").path("/transfer/rollback").path(lockId);
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		String json = builder.post(String.class);
		result = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<DLock, ServiceErrorList>>(){});
		return result;
	}
	
	/**
	 * Reads stakeholders with a GET on the bare "/srm" root. The reply is a plain Result, not a
	 * ServiceResult, so it has no ServiceErrorList to inspect.
	 */
	public Result<Stakeholder> getStakeholders() throws IOException {
		Result<Stakeholder> result = null;
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/srm");
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		String json = builder.get(String.class);
		result = m_Session.getMapper().readValue(json, new TypeReference<Result<Stakeholder>>(){});
		return result;
	}

	public ServiceResult<Stakeholder, ServiceErrorList> confirmStakeholder(Stakeholder stakeholder) throws IOException {
		ServiceResult<Stakeholder, ServiceErrorList> result = null;
		// The body and verb match confirmOurStakeholder. Only the path root differs: "/srmtosrm"
		// here, "/srm" there.
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/srmtosrm").path("/confirm");
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		String json = builder.put(String.class, stakeholder);
		result = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<Stakeholder, ServiceErrorList>>(){});
		return result;
	}

	public ServiceResult<Stakeholder, ServiceErrorList> confirmOurStakeholder(Stakeholder stakeholder) throws IOException {
		ServiceResult<Stakeholder, ServiceErrorList> result = null;
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/srm").path("/confirm");
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		String json = builder.put(String.class, stakeholder);
		result = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<Stakeholder, ServiceErrorList>>(){});
		return result;
	}

	public Result<PaginationList<SrmAction>> getLogsForStakeholder(String shId) throws IOException {
		Result<PaginationList<SrmAction>> result = null;
		// shId is appended as the last path segment. The reply is a Result wrapping a
		// PaginationList of SrmAction entries.
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/srm").path("/logs").path(shId);
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		String json = builder.get(String.class);
		// The raw reply is printed to standard output before it is parsed.
		System.out.println(json);
		result = m_Session.getMapper().readValue(json, new TypeReference<Result<PaginationList<SrmAction>>>(){});
		return result;
	}
	
	/**
	 * Shares a lock by POSTing the whole DLock to "/srmtosrm/share/lock".
	 */
	public ServiceResult<SrmLockOperation, ServiceErrorList> shareLockWithStakeholder(DLock lock) throws IOException {
		ServiceResult<SrmLockOperation, ServiceErrorList> result = null;
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/srmtosrm").path("/share/lock");
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		String json = builder.post(String.class, lock);
		System.out.println(json);
		result = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<SrmLockOperation, ServiceErrorList>>(){});
		return result;
	}
	
	public ServiceResult<SrmLockOperation, ServiceErrorList> unShareLockWithStakeholder(DLock lock) throws IOException {
		ServiceResult<SrmLockOperation, ServiceErrorList> result = null;
		// Only lock.getLockId() is used, appended to the same path that sharing POSTs to, and the
		// verb is DELETE instead. A null lock fails here with NullPointerException, before any
		// request is sent.
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/srmtosrm").path("/share/lock").path(lock.getLockId());
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		String json = builder.delete(String.class);
		result = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<SrmLockOperation, ServiceErrorList>>(){});
		return result;
	}	
	
	public ServiceResult<SrmLockOperation, ServiceErrorList> transferLockToStakeholder(DLock lock) throws IOException {
		ServiceResult<SrmLockOperation, ServiceErrorList> result = null;
		// The whole DLock is POSTed to "/srmtosrm/share/transfer" and the reply is an
		// SrmLockOperation.
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/srmtosrm").path("/share/transfer");
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		String json = builder.post(String.class, lock);
		result = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<SrmLockOperation, ServiceErrorList>>(){});
		return result;
	}	

	public ServiceResult<SrmLockOperation, ServiceErrorList> confirmUnShareLockWithStakeholder(SrmLockOperation shareOperation) throws IOException {
		ServiceResult<SrmLockOperation, ServiceErrorList> result = null;
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/srmtosrm").path("/share/confirm");
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		// The request goes out as a POST carrying the SrmLockOperation body, while the override
		// header asks a server that honours it to treat the call as DELETE.
		builder = builder.header("X-HTTP-Method-Override", "DELETE");
		String json = builder.post(String.class, shareOperation);
		result = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<SrmLockOperation, ServiceErrorList>>(){});
		return result;
	}
	
	public ServiceResult<SrmLockOperation, ServiceErrorList> confirmLockSharedWithStakeholder(SrmLockOperation shareOperation) throws IOException {
		ServiceResult<SrmLockOperation, ServiceErrorList> result = null;
		// Sends the SrmLockOperation with a PUT to "/srm/share/confirm".
		// failedLockSharedWithStakeholder sends the same kind of body to "/srm/share/failed".
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/srm").path("/share/confirm");
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		String json = builder.put(String.class, shareOperation);
		result = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<SrmLockOperation, ServiceErrorList>>(){});
		return result;
	}
	
	public ServiceResult<SrmLockOperation, ServiceErrorList> failedLockSharedWithStakeholder(SrmLockOperation shareOperation) throws IOException {
		ServiceResult<SrmLockOperation, ServiceErrorList> result = null;
		// Same verb, body and reply type as confirmLockSharedWithStakeholder; only the last path
		// segment is "failed" instead of "confirm".
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/srm").path("/share/failed");
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		String json = builder.put(String.class, shareOperation);
		result = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<SrmLockOperation, ServiceErrorList>>(){});
		return result;
	}	

	public ServiceResult<DLock, ServiceErrorList> ownerBroadcastLockChange(DLock lock) throws IOException {
		ServiceResult<DLock, ServiceErrorList> result = null;
		// POSTs the whole DLock. This method and nonOwnerBroadcastLockChange differ only in the
		// "owner" or "nonowner" path segment, and the caller chooses which one to use.
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/srmtosrm").path("/share/lock/owner/change");
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		String json = builder.post(String.class, lock);
		result = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<DLock, ServiceErrorList>>(){});
		return result;
	}
	
	public ServiceResult<DLock, ServiceErrorList> nonOwnerBroadcastLockChange(DLock lock) throws IOException {
		ServiceResult<DLock, ServiceErrorList> result = null;
		// Same body and reply type as ownerBroadcastLockChange; only the "nonowner" segment
		// differs.
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/srmtosrm").path("/share/lock/nonowner/change");
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		String json = builder.post(String.class, lock);
		result = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<DLock, ServiceErrorList>>(){});
		return result;
	}	

	public ServiceResult<DLock, ServiceErrorList> lockDetailsUpdated(DLock lock) throws IOException {
		ServiceResult<DLock, ServiceErrorList> result = null;
		// Uses PUT, unlike the POSTs of the neighbouring lock calls, and the path segment is
		// "shared" rather than "share".
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/srmtosrm").path("/shared/lock/updated");
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		String json = builder.put(String.class, lock);
		result = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<DLock, ServiceErrorList>>(){});
		return result;
	}
	
	public ServiceResult<SrmTransaction, ServiceErrorList> lockOwnerCreateTransaction(SrmTransaction trans) throws IOException {
		ServiceResult<SrmTransaction, ServiceErrorList> result = null;
		// POSTs the SrmTransaction to "/srmtosrm/share/owner/transaction/" and returns the
		// transaction from the reply.
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/srmtosrm").path("/share/owner/transaction/");
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		String json = builder.post(String.class, trans);
		result = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<SrmTransaction, ServiceErrorList>>(){});
		return result;
	}
	
	public ServiceResult<SrmTransaction, ServiceErrorList> deleteTransactionSchedule(SrmTransaction trans) throws IOException {
		ServiceResult<SrmTransaction, ServiceErrorList> result = null;
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/srmtosrm").path("/schedule/");
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		// The path "/srmtosrm/schedule/" is also used by updateSchedule, so the verb is what sets
		// the two apart. This method POSTs with a DELETE override header, and updateSchedule uses
		// PUT.
		builder = builder.header("X-HTTP-Method-Override", "DELETE");
		String json = builder.post(String.class, trans);
		result = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<SrmTransaction, ServiceErrorList>>(){});
		return result;
	}	

	public ServiceResult<SrmTransaction, ServiceErrorList> confirmTransactionSchedule(SrmTransaction trans) throws IOException {
		ServiceResult<SrmTransaction, ServiceErrorList> result = null;
		// A plain POST to the "confirm" sub-path of the schedule route. Unlike
		// deleteTransactionSchedule, it has no override header.
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/srmtosrm").path("/schedule/confirm");
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		String json = builder.post(String.class, trans);
		result = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<SrmTransaction, ServiceErrorList>>(){});
		return result;
	}
	
	public ServiceResult<SrmTransaction, ServiceErrorList> logEvent(SrmLog log) throws IOException {
		ServiceResult<SrmTransaction, ServiceErrorList> result = null;
		// POSTs the SrmLog to "/srmtosrm/log/", but the reply is parsed with the same
		// SrmTransaction result type as the schedule calls.
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/srmtosrm").path("/log/");
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		String json = builder.post(String.class, log);
		result = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<SrmTransaction, ServiceErrorList>>(){});
		return result;
	}
	
	public ServiceResult<SrmTransaction, ServiceErrorList> updateSchedule(SrmTransaction  transaction) throws IOException {
		ServiceResult<SrmTransaction, ServiceErrorList> result = null;
		// Shares its path with deleteTransactionSchedule; PUT marks this call as an update.
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/srmtosrm").path("/schedule/");
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		String json = builder.put(String.class, transaction);
		result = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<SrmTransaction, ServiceErrorList>>(){});
		return result;
	}
	
	public ServiceResult<Stakeholder, ServiceErrorList> deleteStakeholder( ) throws IOException {
		ServiceResult<Stakeholder, ServiceErrorList> result = null;
		// A DELETE with no body and no id, so the request itself names no stakeholder.
		// confirmDeleteStakeholder instead puts an id in the path under "/srm".
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/srmtosrm").path("/delete");
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		String json = builder.delete(String.class);
		result = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<Stakeholder, ServiceErrorList>>(){});
		return result;
	}
	
	public ServiceResult<Stakeholder, ServiceErrorList> confirmDeleteStakeholder(String id) throws IOException {
		ServiceResult<Stakeholder, ServiceErrorList> result = null;
		// id is appended as the last path segment and must be non-null. The reply carries the
		// affected Stakeholder.
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/srm").path("/confirm/delete/").path(id);
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		String json = builder.delete(String.class);
		result = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<Stakeholder, ServiceErrorList>>(){});
		return result;
	}
	
	public ServiceResult<SrmLockOperation, ServiceErrorList> replaceLock(DLock lock) throws IOException {
		ServiceResult<SrmLockOperation, ServiceErrorList> result = null;
		// POSTs the DLock to "/share/replace/lock". replaceLatch sends the same body to
		// "/share/replace/latch", and both print the raw reply before parsing it.
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/srmtosrm").path("/share/replace/lock");
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		String json = builder.post(String.class, lock);
		System.out.println(json);
		result = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<SrmLockOperation, ServiceErrorList>>(){});
		return result;
	}
	
	public ServiceResult<SrmLockOperation, ServiceErrorList> replaceLatch(DLock lock) throws IOException {
		ServiceResult<SrmLockOperation, ServiceErrorList> result = null;
		// Differs from replaceLock only in the final "latch" segment.
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/srmtosrm").path("/share/replace/latch");
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		String json = builder.post(String.class, lock);
		System.out.println(json);
		result = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<SrmLockOperation, ServiceErrorList>>(){});
		return result;
	}
	
	/**
	 * Hands the key over to the stakeholder the session points at.
	 */
	public ServiceResult<SrmKeyTransfer, ServiceErrorList> transferKey(SrmKey key) throws IOException {
		ServiceResult<SrmKeyTransfer, ServiceErrorList> result = null;
		// The reply type is SrmKeyTransfer, not SrmKey. transferKeySuccess and transferKeyRollback
		// take only the key id and return a Key.
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/srmtosrm").path("/transfer/key");
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		String json = builder.post(String.class, key);
		result = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<SrmKeyTransfer, ServiceErrorList>>(){});
		return result;
	}

	/**
	 * Confirms on our own service that the key was handed over; keyId must be non-null.
	 */
	public ServiceResult<Key, ServiceErrorList> transferKeySuccess(String keyId) throws IOException {
		ServiceResult<Key, ServiceErrorList> result = null;
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/srm").path("/transfer/key/success").path(keyId);
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		// A PUT with no body; the key id in the path is all the server receives.
		String json = builder.put(String.class);
		result = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<Key, ServiceErrorList>>(){});
		return result;
	}

	/**
	 * POST with no body, as transferRollback; keyId must be non-null.
	 */
	public ServiceResult<Key, ServiceErrorList> transferKeyRollback(String keyId) throws IOException {
		ServiceResult<Key, ServiceErrorList> result = null;
		// The key id is the last path segment, under "/srm/transfer/key/rollback".
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/srm").path("/transfer/key/rollback").path(keyId);
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		String json = builder.post(String.class);
		result = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<Key, ServiceErrorList>>(){});
		return result;
	}

	/**
	 * Pings "/srmtosrm/ping" and reads the reply as a ServiceResult holding a Date. The method
	 * returns true only when the body's result code is OK. NOT_ACCEPTABLE with service code
	 * "SH_NOT_ACTIVE" is the explicit inactive answer and gives false. A null reply or any other
	 * code also gives false.
	 */
	public boolean srmActive() throws IOException{
		boolean active = false;
		ServiceResult<Date, ServiceErrorList> result = null;
		WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("/srmtosrm").path("/ping");
		WebResource.Builder builder = webresource.type("application/json").accept("application/json");
		String json = builder.get(String.class);
		result = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<Date, ServiceErrorList>>(){});
		// The codes checked here come from the JSON body. An HTTP status of 300 or above makes
		// Jersey throw UniformInterfaceException before this point, so that case ends in an
		// exception rather than false.
		if ( result != null ){
			if (result.getResultCode() == StatusCode.OK.getStatusCode() ){
				active  = true;
			}else if ( result.getResultCode() == StatusCode.NOT_ACCEPTABLE.getStatusCode() && result.getServiceResultCode().equals( "SH_NOT_ACTIVE" ) ){
				active  = false;
			}
		}
		return active;
	}

}
