package com.alvavia.models.api.eventinterface;

/**
 * Marks the SRP authentication messages (register, step 1, step 2).
 */
public interface SrpInterface {
}
