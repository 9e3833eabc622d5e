/*
 * Transfers an SRM key as one undoable step of a larger action sequence. execute sends the key
 * through a service bound to the caller's session, and on CREATED acknowledges the transfer by key
 * id on a freshly created session. It returns true only when both calls succeed. rollback reports
 * the undo by key id, also on a fresh session. The key must be set with setKey before either
 * method runs.
 */
package com.elranix.sog.srm;

import com.elranix.glam.api.Key;
import com.elranix.glam.api.SrmKeyTransfer;
import com.elranix.glam.api.srm.SrmKey;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.ServiceError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.client.service.ClientSrmService;
import com.elranix.sog.client.session.GlamSession;

import java.io.IOException;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class SrmActionTransferKey extends SrmAction implements Serializable
{
	private static final long serialVersionUID = 20190618L;
	private static final Logger logger = Logger.getLogger(SrmActionTransferKey.class);

	/**
	 * The key being transferred; rollback always reads its id, and execute reads it once the
	 * transfer returns CREATED.
	 */
	private SrmKey m_Key;
	
	
	public SrmActionTransferKey()
	{
		super();
	}

	/**
	 * @return the key to transfer
	 */
	public SrmKey getKey()
	{
		return m_Key;
	}

	/**
	 * @param value the key to transfer
	 */
	public void setKey(SrmKey value)
	{
		this.m_Key = value;
	}

	
	@Override
	public boolean execute(GlamSession session) throws IOException
	{
		boolean success = false;
		
		final ClientSrmService service = new ClientSrmService(session);
		final ServiceResult<SrmKeyTransfer, ServiceErrorList> result = service.transferKey(m_Key);
		 
		// Only CREATED, with the transfer acknowledged on our own service, counts as a
		// transfer. Codes other than CREATED, 500 and 418 return false without logging.
		if (result.getResultCode() == StatusCode.CREATED.getStatusCode())
		{
			if (logger.isDebugEnabled()) logger.debug("Transferred key successfully.");
			
			// Acknowledge the successful transfer through a new session.
			final ClientSrmService ownService = new ClientSrmService(GlamSession.GlamSessionFactory.createSession());
			final ServiceResult<Key, ServiceErrorList> successResult = ownService.transferKeySuccess(m_Key.getKeyId());
			
			// A 201 or 202 acknowledgement counts as success; any other code makes execute return
			// false even though the transfer itself already returned CREATED.
			if (successResult.getResultCode() == StatusCode.CREATED.getStatusCode() ||
				successResult.getResultCode() == StatusCode.ACCEPTED.getStatusCode())
			{
				if (logger.isDebugEnabled()) 
					logger.debug("Key transfer successully.");
				
				success = true;
			}
		}
		else if (result.getResultCode() == StatusCode.INTERNAL_SERVER_ERROR.getStatusCode()) 
		{
			logger.error("Internal service error received. Service status code: " + result.getServiceResultCode());
		}
		else if (result.getResultCode() == StatusCode.IM_A_TEAPOT.getStatusCode()) 
		{
			// Errors validating entity.
			logger.error("Could not find an entity required to create share.");

			// The error list may be null for a 418 response, in which case only the general error
			// is logged.
			final ServiceErrorList errors = result.getServiceResult();
			if (errors != null)
			{
				for(ServiceError err : errors)
				{
					if (err.getErrorType() == ServiceError.eServiceErrorType.ENTITY_NOT_FOUND)
					{
						// The cast relies on an ENTITY_NOT_FOUND error type always being an
						// EntityNotFoundError; another subclass with that type would throw
						// ClassCastException.
						EntityNotFoundError enf = (EntityNotFoundError)err;
						logger.warn("Field not found: " + enf.getFieldName());
					}
				}
			}
		}
		
		return success;
	}

	@Override
	public boolean rollback(GlamSession session) throws IOException
	{
		boolean success = false;
		
		// Report the rollback of the transfer through a new session.
		final ClientSrmService service = new ClientSrmService(GlamSession.GlamSessionFactory.createSession());
		final ServiceResult<Key, ServiceErrorList> result = service.transferKeyRollback(m_Key.getKeyId());
		
		// Uses the same 201 or 202 rule as the acknowledgement in execute; any other code returns
		// false without logging.
		if (result.getResultCode() == StatusCode.CREATED.getStatusCode() ||
			result.getResultCode() == StatusCode.ACCEPTED.getStatusCode())
		{
			if (logger.isDebugEnabled()) 
				logger.debug("Key transfer rolled back successfully.");
			
			success = true;
		}
		
		return success;
	}
	
}
