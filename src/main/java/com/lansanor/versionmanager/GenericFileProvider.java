/*
 * Subclasses FileProvider with no changes of its own.
 */
package com.lansanor.versionmanager;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
