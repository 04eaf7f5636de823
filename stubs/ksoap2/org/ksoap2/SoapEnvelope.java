/*
 * Stand-in for the part of the ksoap2 library that Mporaba calls; no registry here serves the
 * library. See README.md.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;

    public final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
