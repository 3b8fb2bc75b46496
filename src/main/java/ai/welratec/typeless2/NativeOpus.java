/*
 * Wraps a native encoder handle from a library loaded when the class initialises: the handle is
 * created at construction, encode and preSkip pass it to native code, and close destroys it and
 * sets it to 0.
 */
package ai.welratec.typeless2;

final class NativeOpus implements DictationAudio.Encoder {
    static { System.loadLibrary("typeless2_chewing"); }
    private static native long create();
    private static native byte[] encode(long handle, byte[] pcm);
    private static native int lookahead(long handle);
    private static native void destroy(long handle);
    public long handle = create();
    public NativeOpus() {}
    @Override public byte[] encode(byte[] pcm) { return encode(handle, pcm); }
    @Override public void close() { destroy(handle); handle = 0; }
    @Override public int preSkip() { return lookahead(handle); }
}
