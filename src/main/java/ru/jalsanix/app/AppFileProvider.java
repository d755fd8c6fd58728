/*
 * Subclass of FileProvider with no members of its own, so all of its behaviour is inherited.
 */
package ru.jalsanix.app;

import androidx.core.content.FileProvider;

public class AppFileProvider extends FileProvider {
}
