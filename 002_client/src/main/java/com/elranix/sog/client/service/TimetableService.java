/*
 * Client-side wrapper for the timetable REST endpoints, built on the session's Jersey client, base
 * URL and JSON mapper, plus a helper that turns batch packing failures into readable text. Each
 * call builds a fresh WebResource, exchanges JSON, logs the raw reply only at debug level and
 * deserializes it into a typed result wrapper. findActiveTimetables filters its reply through
 * success, while generateTimetable hands the whole ServiceResult back to the caller.
 */
package com.elranix.sog.client.service;

import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.exam.BatchPackingFailure;
import com.elranix.sog.exam.BatchPackingResult;
import com.elranix.sog.exam.TimeTable;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimetableService extends BaseService {
    private static final Logger logger = LoggerFactory.getLogger(TimetableService.class);

    public TimetableService(GlamSession session) {
        super(session);
    }

    /**
     * GETs timetable/in/range with the four ints sent as query strings, so start 100 and end 200
     * become startTime=100&endTime=200. Returns null when the decoded result code is not one that
     * success accepts.
     */
    public PaginationList<TimeTable> findActiveTimetables(int start, int end, int limit, int offset)
            throws IOException {
        Result<PaginationList<TimeTable>> result = null;
        WebResource webResource = m_Session.getClient().resource(m_Session.getUrl())
                .path("timetable").path("in").path("range")
                .queryParam("startTime", Integer.toString(start))
                .queryParam("endTime", Integer.toString(end))
                .queryParam("limit", Integer.toString(limit))
                .queryParam("offset", Integer.toString(offset));
        String response = webResource.type(MediaType.APPLICATION_JSON)
                                     .accept(MediaType.APPLICATION_JSON)
                                     .get(String.class);
        if (logger.isDebugEnabled()) {
            logger.debug(response);
        }
        // The anonymous TypeReference subclass keeps the nested generic type, so Jackson can build
        // TimeTable items rather than plain maps.
        result = m_Session.getMapper().readValue(response,
                                                 new TypeReference<Result<PaginationList<TimeTable>>>() { });
        if (success(result)) {
            return result.getResult();
        }
        return null;
    }

    /**
     * POSTs with no body to timetable/create/{tableId} and returns the decoded ServiceResult
     * unchecked, leaving the caller to inspect its status and error list.
     */
    public ServiceResult<BatchPackingResult, ServiceErrorList> generateTimetable(String tableId) throws IOException {
        ServiceResult<BatchPackingResult, ServiceErrorList> result = null;
        WebResource webResource = m_Session.getClient().resource(m_Session.getUrl())
                                           .path("timetable").path("create").path(tableId);
        String response = webResource.type(MediaType.APPLICATION_JSON)
                                     .accept(MediaType.APPLICATION_JSON)
                                     .post(String.class);
        if (logger.isDebugEnabled()) {
            logger.debug(response);
        }
        result = m_Session.getMapper().readValue(response,
                new TypeReference<ServiceResult<BatchPackingResult, ServiceErrorList>>() { });
        return result;
    }

    /**
     * Four failure types get their own message and any other type falls to "Unknown". failure and
     * its type must be non-null, since a switch on a null enum throws.
     */
    public String getBatchErrorString(BatchPackingFailure failure) {
        String errMessage = "Unknown";
        switch (failure.getFailureType()) {
            case NO_APS_DEFINED:
                errMessage = "No lock defined";
                break;
            case NO_OHS_DEFINED:
                errMessage = "No keyholder defined";
                break;
            case NO_PENDING_SCHEDULES:
                errMessage = "No pending schedule";
                break;
            case NO_POINT_LINKED:
                errMessage = "No examcenter defined";
                break;
            default:
                errMessage = "Unknown";
        }
        return errMessage;
    }

    /**
     * Counts OK, ACCEPTED and CREATED as success and every other code as failure.
     */
    @Override
    public boolean success(Result result) {
        boolean success = false;
        if (result.getResultCode() == StatusCode.OK.getStatusCode() ||
                result.getResultCode() == StatusCode.ACCEPTED.getStatusCode() ||
                result.getResultCode() == StatusCode.CREATED.getStatusCode()) {
            success = true;
        }
        return success;
    }

}
