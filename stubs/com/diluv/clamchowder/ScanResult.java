/*
 * Stand-in for the Clam-Chowder scan result: the status and the signature clamd reported.
 */
package com.diluv.clamchowder;

public class ScanResult {

    public enum Status {
        OK, FOUND, ERROR
    }

    private final Status status;
    private final String found;

    public ScanResult(Status status, String found) {
        this.status = status;
        this.found = found;
    }

    /**
     * Reads clamd's reply, e.g. "stream: OK" or "stream: Some-Signature FOUND".
     */
    static ScanResult parse(String reply) {
        String text = reply.startsWith("stream:") ? reply.substring("stream:".length()).trim() : reply;
        if (text.endsWith(" FOUND")) {
            return new ScanResult(Status.FOUND, text.substring(0, text.length() - " FOUND".length()));
        }
        return new ScanResult("OK".equals(text) ? Status.OK : Status.ERROR, null);
    }

    public Status getStatus() {
        return status;
    }

    public String getFound() {
        return found;
    }
}
