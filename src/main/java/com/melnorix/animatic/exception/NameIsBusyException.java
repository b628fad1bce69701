/*
 * Checked throwable with no fields, extending Throwable directly, so Exception catches miss it.
 */
package com.melnorix.animatic.exception;

public class NameIsBusyException extends Throwable {
}
