/*
 * Declares an empty public class with no fields or methods.
 */
package org.branefen.usfd.asr;

public class AsrGAMP {

}
