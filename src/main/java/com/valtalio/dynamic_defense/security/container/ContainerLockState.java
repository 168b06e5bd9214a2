/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.valtalio.dynamic_defense.security.container;

class ContainerLockState {
}
