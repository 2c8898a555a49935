/*
 * Cross-process lock kept in a file. acquire opens the file for appending, blocks on an exclusive
 * channel lock, then empties the file and writes the current process id. release closes the
 * stream, which frees the lock. The stream field links the two calls, so release must follow
 * acquire on the same instance; a release with no open stream only logs an error. Any failure in
 * acquire is rethrown unchanged through sneakyThrow.
 */
package com.apptimize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class PidFileLock extends ProcessLock{
    private File file;
    private FileOutputStream stream;
    private static final String LOG_MESSAGE = decode("");

    public PidFileLock(File file){
        this.file = file;
    }

    @Override
    public void acquire(){
        try {
            // Opened without truncating: the holder's pid is only replaced once the lock is ours.
            stream = new FileOutputStream(file, true);
            // FileChannel.lock() blocks until no other process holds a lock on this file, so a
            // second process waits here.
            stream.getChannel().lock();
            // Truncating only after the lock is held removes the previous holder's pid without
            // racing a live holder.
            stream.getChannel().truncate(0);
            // The writer is flushed but not closed, because closing it would close the stream and
            // drop the lock.
            OutputStreamWriter writer = new OutputStreamWriter(stream);
            writer.write(String.valueOf(android.os.Process.myPid()));
            writer.flush();
        }catch(Throwable e){
            // sneakyThrow never returns; the throw keyword only lets Java treat acquire as ending
            // here.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void release() throws IOException {
        if(stream == null){
            Logger.error(TAG, LOG_MESSAGE);
            return;
        }
        // Closing the stream closes its channel, which releases the file lock taken in acquire.
        stream.close();
        // Clearing the field makes a repeated release log an error rather than close the stream
        // twice.
        stream = null;
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter has no effect at run time, so a checked exception leaves
        // without being declared or wrapped.
        throw (T) thrown;
    }

    // Reverses the XOR masking applied to string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 70;
                    break;
                case 1:
                    mask = 101;
                    break;
                case 2:
                    mask = 120;
                    break;
                case 3:
                    mask = 56;
                    break;
                default:
                    mask = 5;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
