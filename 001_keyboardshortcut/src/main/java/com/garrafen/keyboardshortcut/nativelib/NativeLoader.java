/*
 * Picks an OS name, a library extension and an architecture once from system properties. On load()
 * it copies the matching library resource from the classpath into a fresh temporary directory and
 * loads it with System.load. Both the copied file and the directory are marked for deletion when
 * the JVM exits.
 */
package com.garrafen.keyboardshortcut.nativelib;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Detects OS family and architecture in order to load the right native dynamic library for native keyboard shortcuts.
 * 
 * Usage:  call NativeLoader.load() as soon as possible.
 */
public class NativeLoader {

    private static String OS_NAME;
    private static String DYNLIB_EXT;
    private static String ARCHITECTURE;
    private static final String JNIBINDINGS_NAME = "libkeyboard-shortcut";

    static {
        // Detecting Operating System
        String os = System.getProperty("os.name").toLowerCase();
        // Matching is by substring of the lowercased os.name; an unrecognised OS gets the name
        // unknown and the .so extension.
        if (os.contains("win")) { // Windows
            OS_NAME = "windows";
            DYNLIB_EXT = ".dll";

        } else if (os.contains("mac")) { // MacOS
            OS_NAME = "mac";
            DYNLIB_EXT = ".dylib";

        } else if (os.contains("nux")) {
            OS_NAME = "linux";
            DYNLIB_EXT = ".so";
        } else {
            OS_NAME = "unknown";
            DYNLIB_EXT = ".so";
        }

        // Detecting Architecture
        if (System.getProperty("os.arch").toLowerCase().contains("arm")) {
            ARCHITECTURE = "armhf";

        } else if (System.getProperty("os.arch").contains("64")) {
            ARCHITECTURE = "x64";

        } else {
            ARCHITECTURE = "x32";
        }
    }

    /**
     * Loads shortcut dynamic library.
     *
     * @throws IOException if cannot create temporary files or the library resource is missing
     */
    public static void load() throws IOException {
        // Example: 64-bit Linux gives libkeyboard-shortcut-linux-x64.so.
        String jniName = JNIBINDINGS_NAME + "-" + OS_NAME + "-" + ARCHITECTURE + DYNLIB_EXT;
        InputStream jni = null;
        try {

            // A name with no leading slash is resolved relative to this class's package folder on
            // the classpath.
            jni = NativeLoader.class.getResourceAsStream(jniName); // JNI bindings
            File tempDir = createTemporaryDirectory();
            // deleteOnExit deletes in reverse order of registration, so the library file,
            // registered later, goes first and the directory is already empty when its turn comes.
            tempDir.deleteOnExit(); // auto-delete
            File jniFile = new File(tempDir + System.getProperty("file.separator") + jniName);

            if (jni == null) {
                throw new FileNotFoundException("Could not find file: " + jniName);
            }

            {
                byte[] buffer = new byte[2048];
                OutputStream jniOut = null;

                try {
                    jniOut = new FileOutputStream(jniFile);

                    int read;
                    // read returns -1 only at end of stream, so every chunk is written, including
                    // a final partial one.
                    while ((read = jni.read(buffer)) >= 0) {
                        jniOut.write(buffer, 0, read);
                    }

                    jniFile.deleteOnExit(); // auto-delete              

                } finally {
                    if (jniOut != null) {
                        try {
                            jniOut.close();
                        } catch (IOException ex) {
                        }
                    }
                }
            }

            System.load(jniFile.getAbsolutePath());

        } finally {
            if (jni != null) {
                try {
                    jni.close();
                } catch (IOException ex) {
                }
            }
        }

    }

    private static File createTemporaryDirectory() throws IOException {
        // createTempFile reserves a unique name; deleting that file and making a directory under
        // the same name yields a new empty directory.
        File tmp = File.createTempFile("scriptelshortcut", System.currentTimeMillis() + "");
        if (!tmp.delete()) {
            throw new IOException("Couldn't create temporary file at: " + tmp.getAbsolutePath());
        }
        if (!tmp.mkdir()) {
            throw new IOException("Couldn't create temporary directory at: " + tmp.getAbsolutePath());
        }
        return tmp;
    }
}
