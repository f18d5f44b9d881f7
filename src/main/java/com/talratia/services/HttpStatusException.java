package com.talratia.services;

/**
 * A server error. The server answers an error with a text body that ends in the HTTP status in
 * parentheses, for example "Ticket not found (404)".
 */
public class HttpStatusException extends Exception {
    public static final Factory factory = new Factory();

    private final int statusCode;

    public HttpStatusException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public static final class Factory {
        private Factory() {
        }

        /** The message is the body without the status; a status that can't be read gives 0. */
        public HttpStatusException parse(String body) {
            int open = body.lastIndexOf('(');
            if (open < 0) {
                return new HttpStatusException(body, 0);
            }
            int status;
            try {
                status = Integer.parseInt(body.substring(open + 1, body.length() - 1).trim());
            } catch (NumberFormatException e) {
                status = 0;
            }
            return new HttpStatusException(body.substring(0, open).trim(), status);
        }
    }
}
