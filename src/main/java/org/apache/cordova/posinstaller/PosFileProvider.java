/*
 * Registers this package's own FileProvider subclass that shares APK files through content URIs.
 */
package org.apache.cordova.posinstaller;

import android.support.v4.content.FileProvider;

public class PosFileProvider extends FileProvider {
}
