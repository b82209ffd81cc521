/*
 * Enum with one constant, STREAM; nothing else is declared here.
 */
package com.evririx.surahalwaqia;

public enum PlayerType {
    STREAM
}
