package io.elletec.app;

/** The page bundle that LocalServer serves. */
interface AssetSource {
  /** The bytes of the file at this relative path, or null when there is none. */
  byte[] read(String path);
}
