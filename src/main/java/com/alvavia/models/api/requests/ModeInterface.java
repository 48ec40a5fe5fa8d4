/*
 * Declares an empty interface with no methods or constants, usable only as a type.
 */
package com.alvavia.models.api.requests;

public interface ModeInterface {
}
