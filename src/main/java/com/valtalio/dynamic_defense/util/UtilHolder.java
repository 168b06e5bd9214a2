/*
 * Declares a package-private class with no members.
 */
package com.valtalio.dynamic_defense.util;

class UtilHolder {
}
