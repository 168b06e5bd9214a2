package com.valtalio.dynamic_defense.util;

/**
 * Empty package-private class with no fields, constructors or methods.
 */
class Placeholder {

}
