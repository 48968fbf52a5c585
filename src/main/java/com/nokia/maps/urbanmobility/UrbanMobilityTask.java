/*
 * Runs one transit-service request from permission check to listener callback and turns failures
 * into the urban-mobility error codes. When request ids are given, start first asks a
 * MapController about them. doExecute then either parses response text already stored on the
 * request or, if online, runs the request URL on the shared executor; otherwise it fails with a
 * network error. Parsed responses reach onResult and failures reach fail, and both hand the
 * listener call to runOnMainThread and mark the task completed. Subclasses supply the parser, the
 * conversion to the SDK result type and finish, which runs before each error callback.
 */
package com.nokia.maps.urbanmobility;

import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.urbanmobility.AbstractRequest;
import com.here.android.mpa.urbanmobility.ErrorCode;
import com.here.android.mpa.urbanmobility.RequestManager;
import com.nokia.maps.Accessor;
import com.nokia.maps.AsyncRequestTask;
import com.nokia.maps.ClassRegistry;
import com.nokia.maps.Creator;
import com.nokia.maps.ExecutorProvider;
import com.nokia.maps.LocaleUtils;
import com.nokia.maps.MainThreadHandler;
import com.nokia.maps.MapSettings;
import com.nokia.maps.ResponseParseException;

import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicBoolean;

import transit.client.mobility.api.core.InvalidResponseException;
import transit.client.mobility.api.core.MalformedResponseException;
import transit.client.mobility.api.core.Parser;
import transit.client.mobility.api.core.Request;
import transit.client.mobility.api.core.model.Response;
import transit.client.mobility.api.core.model.Status;

public abstract class UrbanMobilityTask<SDKType, UMType, UMReqType extends Request> extends AsyncRequestTask<Void, Response<UMType>> {
    static {
        ClassRegistry.register(AbstractRequest.class);
    }

    public static final String TAG = UrbanMobilityTask.class.getSimpleName();

    public final RequestManager.ResponseListener<SDKType> listener;
    public UMReqType request;
    /**
     * These ids go to the permission check in start; a null array skips the check.
     */
    public final int[] requestIds;

    /**
     * Set after a result or failure has been handed to runOnMainThread, which with main-thread
     * callbacks only posts it, so the flag can be true before the listener has run.
     */
    public AtomicBoolean completed;

    public UrbanMobilityTask(int requestId, UMReqType request, RequestManager.ResponseListener<SDKType> listener) {
        this(new int[] {requestId}, request, listener);
    }

    public UrbanMobilityTask(int[] requestIds, UMReqType request, RequestManager.ResponseListener<SDKType> listener) {
        super(false);
        this.requestIds = requestIds;
        this.request = request;
        this.listener = listener;
        this.completed = new AtomicBoolean(false);
        // Replaces whatever language the request was built with by the current locale's language.
        this.request.language = LocaleUtils.getLocale().getLanguage();
    }

    /**
     * Starts the execution of this task.
     */
    public void start() {
        // Without ids there is nothing to check, so the request runs at once.
        if (requestIds != null) {
            MapController controller = new MapController(requestIds) {
                @Override
                public void onDenied() {
                    deliverError(ErrorCode.OPERATION_NOT_ALLOWED, null);
                }

                @Override
                public void onGranted() {
                    doExecute();
                }
            };

            controller.check();
        } else {
            doExecute();
        }
    }

    private void doExecute() {
        // Stored response text is parsed locally and no network call is made; this path runs even
        // when online access is disabled.
        if (request.responseText != null) {
            parseResponse();
        } else if (MapEngine.isOnlineEnabled()) {
            executeOnExecutor(ExecutorProvider.get(), request.getUrl());
        } else {
            // mapSdkError later maps NETWORK_REQUIRED to NETWORK_COMMUNICATION.
            fail(com.here.android.mpa.search.ErrorCode.NETWORK_REQUIRED);
        }
    }

    private void parseResponse() {
        Response<UMType> parsed;
        try{
            String resp = request.responseText;
            // The text is encoded to UTF-8 bytes only so it can go through parse, which decodes it
            // again with the same charset.
            byte[] respBytes = resp.getBytes(Charset.forName("UTF-8"));
            parsed = parse(respBytes);
        } catch(ResponseParseException noContent) {
            fail(com.here.android.mpa.search.ErrorCode.NO_CONTENT);
            return;
        } catch(Exception e) {
            fail(com.here.android.mpa.search.ErrorCode.UNKNOWN);
            return;
        }

        onResult(parsed);
    }

    public abstract void finish();

    public static void registerRequest(Accessor<AbstractRequest, UrbanMobilityTask> accessor, Creator<AbstractRequest, UrbanMobilityTask> creator) {}

    public void setLabel(String label) {
        request.label = label;
    }

    @Override
    public Response<UMType> parse(byte[] raw) throws ResponseParseException {
        try {
            // Both parser exception types are rethrown as ResponseParseException with the same
            // message, so callers handle a single checked type.
            return getParser().parse(new String(raw, Charset.forName("UTF-8")), request);
        } catch (MalformedResponseException e) {
            throw new ResponseParseException(e.getMessage());
        } catch (InvalidResponseException e) {
            throw new ResponseParseException(e.getMessage());
        }
    }

    @Override
    public void onResult(final Response<UMType> response) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A service error is mapped through mapStatus, and its detail message is passed
                // on, or an empty string when the message is absent; a success without a result
                // body is treated as INVALID_RESPONSE.
                if (response.isError()) {
                    ErrorCode error = mapStatus(response.error.get());
                    Object message = response.error.get().details.message;
                    deliverError(error, (String) (message == null ? "" : message));
                } else {
                    if (response.result.isPresent()) {
                        listener.onSuccess(convertResult(response.result.get()));
                    } else {
                        deliverError(ErrorCode.INVALID_RESPONSE, null);
                    }
                }
            }
        });
        completed.set(true);
    }

    @Override
    public void fail(final com.here.android.mpa.search.ErrorCode error) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                deliverError(mapSdkError(error), null);
            }
        });
        completed.set(true);
    }

    public void setQuery(String query) {
        request.setQuery(query);
    }

    public void setSource(String source) {
        request.source = source;
    }

    public abstract SDKType convertResult(UMType result);

    public abstract Parser<UMType, UMReqType> getParser();

    /**
     * finish runs before the listener hears of the error, on every error path in this class; the
     * success path in onResult does not call it.
     */
    private void deliverError(ErrorCode error, String message) {
        finish();
        listener.onError(error, message);
    }

    /**
     * Posts to the main thread when the settings ask for main-thread callbacks, otherwise runs on
     * the calling thread at once.
     */
    public static void runOnMainThread(Runnable r) {
        if (MapSettings.useMainThreadCallbacks()) {
            MainThreadHandler.post(r);
        } else {
            r.run();
        }
    }

    /**
     * Example: ROUTING_NOT_POSSIBLE with reason NO_COVERAGE gives NO_COVERAGE, and with no reason
     * or another reason it gives ROUTING_NOT_POSSIBLE; any status type not listed gives UNKNOWN.
     */
    private ErrorCode mapStatus(Status status) {
        switch(status.type) {
            case UNAUTHORIZED:
                return ErrorCode.INVALID_CREDENTIALS;
            case INVALID_PARAMETERS:
                return ErrorCode.INVALID_PARAMETERS;
            case NOT_FOUND:
                return ErrorCode.NOT_FOUND;
            case UNAVAILABLE_API:
                return ErrorCode.UNAVAILABLE_API;
            case INVALID_PERIOD:
                return ErrorCode.INVALID_PERIOD;
            case ROUTING_NOT_POSSIBLE:
                if (status.reason.isPresent()) {
                    switch (status.reason.get()) {
                        case NO_STATION_NEARBY:
                            return ErrorCode.NO_STATION_NEARBY;
                        case NO_COVERAGE:
                            return ErrorCode.NO_COVERAGE;
                        case DEP_ARR_TOO_CLOSE:
                            return ErrorCode.START_DESTINATION_TOO_CLOSE;
                        default:
                            return ErrorCode.ROUTING_NOT_POSSIBLE;
                    }
                } else {
                    return ErrorCode.ROUTING_NOT_POSSIBLE;
                }
            default:
                return ErrorCode.UNKNOWN;
        }
    }

    /**
     * Folds the search error codes into fewer urban-mobility codes. For example, HTTP and
     * SERVER_CONNECTION both become NETWORK_COMMUNICATION and NO_CONTENT becomes INVALID_RESPONSE;
     * unlisted codes give UNKNOWN.
     */
    private ErrorCode mapSdkError(com.here.android.mpa.search.ErrorCode sdkError) {
        switch(sdkError) {
            case NETWORK_UNKNOWN:
            case NETWORK_REQUIRED:
            case NETWORK_COMMUNICATION:
            case SERVER_CONNECTION:
            case HTTP:
            case NETWORK_SERVER:
                return ErrorCode.NETWORK_COMMUNICATION;
            case NOT_FOUND:
                return ErrorCode.NOT_FOUND;
            case CANCEL:
            case CANCELLED:
                return ErrorCode.CANCELLED;
            case UNAUTHORIZED:
            case INVALID_CREDENTIALS:
                return ErrorCode.INVALID_CREDENTIALS;
            case OUT_OF_MEMORY:
                return ErrorCode.OUT_OF_MEMORY;
            case SERVICE_UNAVAILABLE:
                return ErrorCode.SERVICE_UNAVAILABLE;
            case OPERATION_NOT_ALLOWED:
            case FORBIDDEN:
                return ErrorCode.OPERATION_NOT_ALLOWED;
            case NO_CONTENT:
            case NOT_ACCEPTABLE:
                return ErrorCode.INVALID_RESPONSE;
            case INVALID_PARAMETER:
                return ErrorCode.INVALID_PARAMETERS;
            default:
                return ErrorCode.UNKNOWN;
        }
    }
}
