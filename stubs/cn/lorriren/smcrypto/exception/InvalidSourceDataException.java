/*
 * Stand-in for the maker's SM3 library's exception: thrown when there is no data to digest.
 */
package cn.lorriren.smcrypto.exception;

public class InvalidSourceDataException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidSourceDataException(String message) {
        super(message);
    }
}
