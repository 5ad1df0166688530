package com.zalteto.epos.services;

import androidx.annotation.StringRes;

import com.zalteto.epos.services.data.ErrorInfo;
import com.zalteto.epos.services.data.ErrorStatus;

import okhttp3.Request;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

/**
 * An exception-wrapper that covers both pre-processed cases and runtime errors.
 * May be represented as ErrorInfo or contain information about details from original exception such as:
 * class name and message.
 * Cases that are caught and preprocessed are stored as ErrorInfo, containing the initiator request and Info type.
 */
public class ServiceLayerException extends Exception {

    /**
     * Final and assigned once in each constructor. The Exception message and cause stay unset, so
     * details live only here.
     */
    private final ErrorInfo mErrorInfo;

    public ServiceLayerException(ErrorInfo errorInfo) {
        mErrorInfo = errorInfo;
    }

    public ServiceLayerException(Request request, ErrorStatus errorStatus, @StringRes int errorMessage) {
        mErrorInfo = new ErrorInfo.Builder(errorStatus)
                .request(request)
                .messageId(errorMessage)
                .build();
    }

    public ServiceLayerException(Request request, ErrorStatus errorStatus, @StringRes int errorMessage,
            String details) {
        mErrorInfo = new ErrorInfo.Builder(errorStatus)
                .request(request)
                .messageId(errorMessage)
                .extraDetails(details)
                .build();
    }

    /**
     * JSON and IllegalStateException failures become an ERROR labelled Bad JSON. A wrapped
     * ServiceLayerException is passed through as-is. Anything else counts as a network WARNING
     * with the IO flag.
     */
    public ServiceLayerException(Request request, Exception cause) {
        if (cause instanceof JSONException || cause instanceof IllegalStateException) {
            mErrorInfo = new ErrorInfo.Builder(ErrorStatus.ERROR)
                    .request(request)
                    .messageId(R.string.msg_unexpected_error)
                    .extraDetails("Bad JSON " + cause.getMessage())
                    .build();
        } else if (cause instanceof ServiceLayerException) {
            // Reuses the inner ErrorInfo, so re-wrapping keeps the original status and request.
            // The request argument is ignored here.
            mErrorInfo = (((ServiceLayerException) cause).errorInfo());
        } else {
            // The defaultString call turns a null message into an empty string, so details read
            // like "SocketTimeoutException: ".
            mErrorInfo = new ErrorInfo.Builder(ErrorStatus.WARNING)
                    .setIOExceptionFlag()
                    .request(request)
                    .messageId(R.string.msg_network_error)
                    .extraDetails(cause.getClass().getSimpleName() + ": " +
                            StringUtils.defaultString(cause.getMessage()))
                    .build();
        }
    }

    public ErrorInfo errorInfo() {
        return mErrorInfo;
    }
}
