/*
 * Holds the library's version number as a compile-time integer constant.
 */
package com.calvovo.common.utils;

public class VersionCode {
    public final static int COMMON_LIBS_VERSION = 112;
}
