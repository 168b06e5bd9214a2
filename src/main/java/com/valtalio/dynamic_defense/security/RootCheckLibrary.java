/*
 * Declares the native check_not_rooted function that JNA maps into Java.
 */
package com.valtalio.dynamic_defense.security;

import com.sun.jna.Library;

/**
 * JNA binding to the native root checking library.
 */

public interface RootCheckLibrary extends Library {
    int check_not_rooted();
}
