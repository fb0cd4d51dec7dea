/*
 * Stand-in for the native crypto toolkit's start (cryptokit.jni.JNIInit), which can't be had here.
 * The Java stand-ins need no native library, so there is nothing to start.
 */
package cryptokit.jni;

public final class JNIInit {

    private JNIInit() {
    }

    public static void initOpenSSL() {
    }
}
