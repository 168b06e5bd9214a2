/*
 * Three outcomes of checking an attestation: passed, unusable, or failed.
 */
package com.valtalio.dynamic_defense.security;

enum AttestationResult {
    PASS,
    INVALID,
    FAIL
}
