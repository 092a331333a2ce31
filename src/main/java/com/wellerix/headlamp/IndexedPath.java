/*
 * Splits an absolute path at its last slash into parent directory and file name, treating an empty
 * input as the root "/" with an empty name.
 */
package com.wellerix.headlamp;

/**
 * file path class for parents, for now only deal with absolute path
 *
 */
public class IndexedPath {
  private final String path;
  private final String fileName;
  private final String parent;

  public IndexedPath(String fsImageInodePath) {
    if (fsImageInodePath.equals("")) {
      path = "/";
      fileName = "";
      parent = "/";
      return;
    }
    path = fsImageInodePath;
    int lastSlash = path.lastIndexOf('/');
    if (lastSlash == -1) {
      parent = "/";
      fileName = path;
    } else {
      // A slash at index 0 keeps "/" as the parent, so "/foo" gives parent "/" and name "foo",
      // while "/a/b" gives parent "/a" and name "b".
      parent = path.substring(0, lastSlash == 0 ? 1 : lastSlash);
      fileName = path.substring(lastSlash + 1);
    }
  }

  public String getPath() {
    return path;
  }

  public String getFileName() {
    return fileName;
  }

  public String getParent() {
    return parent;
  }

}
