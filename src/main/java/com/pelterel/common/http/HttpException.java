/*
 * Checked exception with an extra package-private message field.
 */
package com.pelterel.common.http;

public class HttpException extends Exception {
    String message;
}
