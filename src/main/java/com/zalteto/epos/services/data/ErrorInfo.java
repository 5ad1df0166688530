/*
 * Error description holding a severity ErrorStatus, message text or a message resource id, extra
 * details, the raw response, the HTTP request involved, an I/O-exception flag and an optional
 * title and colours. ErrorInfo.Builder requires a status up front; newBuilder() copies every field
 * so an existing error can be adjusted and rebuilt.
 */
package com.zalteto.epos.services.data;

import java.io.Serializable;

import okhttp3.Request;

public class ErrorInfo implements Serializable {
    private String title;
    private final ErrorStatus errorStatus;
    /**
     * Transient, so the request is not serialized and is null in any deserialized copy.
     */
    private final transient Request request;
    private final String response;
    private final String message;
    private final int messageResId;
    private final String extraDetails;
    private final boolean ioException;
    /**
     * textColor and backgroundColor are 0 when the builder never sets them.
     */
    private int textColor;
    private int backgroundColor;

    private ErrorInfo(ErrorInfo.Builder b) {
        errorStatus = b.errorStatus;
        request = b.request;
        response = b.response;
        messageResId = b.messageResId;
        message = b.message;
        extraDetails = b.extraDetails;
        ioException = b.ioException;
        textColor = b.textColor;
        backgroundColor = b.backgroundColor;
        title = b.title;
    }

    public ErrorInfo.Builder newBuilder() {
        return new ErrorInfo.Builder(this);
    }

    public ErrorStatus errorStatus() {
        return errorStatus;
    }

    public boolean isIOException() {
        return ioException;
    }

    public int messageResId() {
        return messageResId;
    }

    public String message() {return this.message; }

    public Request request() {return this.request; }

    public String response() {return this.response; }

    public String extraDetails() {
        return extraDetails;
    }

    public int textColor() { return this.textColor; }

    public int backgroundColor() { return this.backgroundColor; }

    public String title() { return this.title; }

    /**
     * Appends extra details after one space when present, e.g. message "Timeout" with details
     * "code 7" gives "Timeout code 7"; otherwise only the message.
     */
    public String toString() {
        return extraDetails != null ? message() + " " + extraDetails : message();
    }

    /**
     * Only errorStatus is set at construction; strings and the request start null, ints 0 and the
     * I/O flag false.
     */
    public static class Builder {
        private ErrorStatus errorStatus;
        private Request request;
        private String response;
        private String message;
        private int messageResId;
        private String extraDetails;
        private boolean ioException;
        private int textColor;
        private int backgroundColor;
        private String title;

        public Builder(ErrorStatus s) {
            this.errorStatus = s;
        }

        private Builder(ErrorInfo e) {
            this.errorStatus = e.errorStatus;
            this.request = e.request;
            this.response = e.response;
            this.message = e.message;
            this.messageResId = e.messageResId;
            this.extraDetails = e.extraDetails;
            this.ioException = e.ioException;
            this.textColor = e.textColor;
            this.backgroundColor = e.backgroundColor;
            this.title = e.title;
        }

        public ErrorInfo build() {
            return new ErrorInfo(this);
        }

        /**
         * A null status is ignored, so the builder keeps the status it already had.
         */
        public Builder errorStatus(ErrorStatus status) {
            if(status != null) this.errorStatus = status;
            return this;
        }

        public Builder extraDetails(String details) {
            this.extraDetails = details;
            return this;
        }

        public Builder setIOExceptionFlag() {
            this.ioException = true;
            return this;
        }

        /**
         * Stores an int resource id read back by messageResId(); the String message is a separate
         * field.
         */
        public Builder messageId(int resId) {
            this.messageResId = resId;
            return this;
        }

        @Deprecated
        public Builder message(String msg) {
            this.message = msg;
            return this;
        }

        /**
         * Builds an OkHttp request for the URL with a fixed User-Agent header, replacing any
         * request set earlier; a URL OkHttp cannot parse throws from url() before this builder is
         * changed.
         */
        public Builder query(String url) {
            Request.Builder request = new Request.Builder();
            request.url(url);
            request.header("User-Agent","MIRIBEX");
            this.request = request.build();
            return this;
        }

        public Builder request(Request r) {
            this.request = r;
            return this;
        }

        public Builder response(String r) {
            this.response = r;
            return this;
        }

        /**
         * Puts the code in parentheses before the text, e.g. 404 and "Not Found" give "(404) Not
         * Found", replacing any earlier response.
         */
        public Builder response(int responseCode, String responseText) {
            this.response = "(" + responseCode + ") " + responseText;
            return this;
        }

        public Builder textColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder backgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }
    }
}
