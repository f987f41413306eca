/*
 * Supplies a default library loader whose load step passes each library name straight to
 * System.loadLibrary.
 */
package com.mapbox.mapboxsdk.module.b;

import com.mapbox.mapboxsdk.LibraryLoader;
import com.mapbox.mapboxsdk.LibraryLoaderProvider;

public class a_2 implements LibraryLoaderProvider {
  @Override
  public LibraryLoader getDefaultLibraryLoader() {
    return new a_3();
  }


  private static class a_3 extends LibraryLoader {
    @Override
    public void load(String library) {
      System.loadLibrary(library);
    }
  }
}
